/*
 * Lets a signed-in user top up GST points by typing an amount and paying either with GDC from the
 * Ethereum wallet or in USD through a browser payment page. setupViews keeps an approximate-price
 * label in step with the amount field and the radio group, and the Buy button branches on the
 * selected option. The GDC path pushes CryptoTransGstFragment. The USD path first fetches a
 * one-time user ID, then confirms in a dialog and opens the browser. When the payment finishes,
 * the host CommonActivity calls back, the transaction is confirmed with the server, a receipt
 * popup is shown and an EventBus message is posted.
 */
package com.tellania.kwapp.common

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.MessageRoute
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.views.ViewThemeButton

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

class ChargeGstPointFragment:  Fragment() {
    private val TAG = "ChargeGstPointFragment"

    /**
     * Both are filled from the arguments bundle in onCreate; backAndCloseProcedure compares param2
     * with "1" to choose between popping back and finishing the activity.
     */
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Assigned in onCreate, which the Fragment lifecycle runs before onCreateView, so the toolbar
     * and listeners below can read it without an initialization error.
     */
    private lateinit var gObj: GlobalSingleton

    /**
     * Stays null until setupViews assigns it; every listener that reads it with !! can only fire
     * from user input after that assignment.
     */
    private var editChargeAmount: EditText? = null

    /**
     * An empty string means no one-time ID has been fetched yet; once the server returns one it is
     * kept for the life of this fragment, so later USD Buy taps skip the request and go straight
     * to the payment dialog.
     */
    private var oneTimeUserID = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        gObj = GlobalSingleton.getInstance()

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_charge_gst_point, container, false)



        val _toolbar = view.findViewById<Toolbar>(R.id.charge_gst_point_toolbar)
        _toolbar.setTitle(R.string.mypage_charge_gstpoint)
        // context!! throws if the fragment is not attached when the view is created.
        _toolbar.setTitleTextColor( gObj.getColor(context!!, android.R.color.white))
        _toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        _toolbar.setNavigationOnClickListener { backAndCloseProcedure() }

        // The payment-complete listener is registered only when the host is a CommonActivity;
        // under any other host the browser payment result never reaches
        // requestPaymentTxConfirmWithServerCall.
        if (activity is CommonActivity) {
            (activity as CommonActivity).setOnCompletePaymentListener(object: CommonActivity.onCompletePaymentListener {
                override fun onCompletePayment(isSuccess: Boolean, param1: String, param2: String) {
                    Log.d(TAG, "onCompletePayment param1 - $param1 param2 - $param2")
                    // Confirmation runs for "0000" whatever param2 holds, and for "1001" only when
                    // param2 is non-empty; for example ("1001", "") and ("9999", "abc") both show
                    // the error alert, while ("0000", "") confirms with an empty tx.
                    if (param1 == "0000" || (param1 == "1001" && param2.isNotEmpty())) {
                        requestPaymentTxConfirmWithServerCall(param2)
                    }
                    else
                        gObj.showAlertDialog(activity, getString(R.string.notice), "Payment Error: $param1",
                                AppConstant.alertBtnOK)
                }
            })
        }

        // setupViews must run before the view is returned so the label, amount watcher and Buy
        // button are wired when the user first sees the screen.
        setupViews(view)
        return view
    }

    private fun setupViews(rootView: View) {

        //select payment option
        val tvPriceDesc =  rootView.findViewById<TextView>(R.id.charge_gst_point_tv_price_desc)


        val rbGst = rootView.findViewById<AppCompatRadioButton>(R.id.tab_card_topup_step1_rb_delivery_option1)
        val rbPG = rootView.findViewById<AppCompatRadioButton>(R.id.tab_card_topup_step1_rb_delivery_option2)


        val radioDeliveryOption = rootView.findViewById<RadioGroup>(R.id.tab_card_topup_step1_radiogroup)
        radioDeliveryOption.setOnCheckedChangeListener(object :RadioGroup.OnCheckedChangeListener{
            override fun onCheckedChanged(group: RadioGroup,checkedId: Int) {
                // Option 1 shows an estimate from getExchangeUsdToCrypto(amount, exchangeGdc, 18)
                // and option 2 echoes the amount as USD; an empty amount leaves the label as it
                // was.
                if(checkedId == R.id.tab_card_topup_step1_rb_delivery_option1){
                    //gstp price - /usd
                    val amount = editChargeAmount!!.text.toString()
                    if(amount.isNotEmpty()) {
                        val walletData = gObj.ethereumWallet

                        if (walletData != null) {
                            val gdcPrice = gObj.getExchangeUsdToCrypto(amount, walletData.exchangeGdc, 18)

                            tvPriceDesc.text = "\u2248" + gdcPrice + " GDC (Fees will be added)"
                        }
                        else {
                            // Without a wallet the GDC estimate cannot be computed, so the label
                            // keeps its previous text and the user is asked to log in.
                            gObj.showSnackBar(activity!!, "You need to login into your WALLET first.")
                        }
                    }

                }
                else if(checkedId == R.id.tab_card_topup_step1_rb_delivery_option2){
                    //usd price
                    val amount = editChargeAmount!!.text.toString()
                    if(amount.isNotEmpty()) {
                        tvPriceDesc.text = "\u2248" + amount + " USD (Fees will be added)"
                    }

                }

            }
        })
        // Sets the starting label from whichever button the layout checks by default; if neither
        // is checked the label keeps its layout text.
        if( rbGst.isChecked ){
            tvPriceDesc.text =  "\u22480 GDC (Fees will be added)"
        }
        else if( rbPG.isChecked ) {
            tvPriceDesc.text =   "\u22480 USD (Fees will be added)"
        }



        // Assigned after the radio listener is registered, which is fine because that listener
        // reads the field only when the user changes the selection.
        editChargeAmount = rootView.findViewById<EditText>(R.id.charge_gst_point_edit_amount)
        editChargeAmount!!.addTextChangedListener(object: TextWatcher {
            // Handles only non-empty text; the cleared-field case is reset in onTextChanged, so
            // the two callbacks split the work between them.
            override fun afterTextChanged(s: Editable?) {
                val amount = editChargeAmount!!.text.toString()
                if(amount.isNotEmpty()) {
                    //gstp price - /usd
                    if( rbGst.isChecked ){
                        //gstp price - /usd


                        val walletData = gObj.ethereumWallet

                        // Unlike the radio listener, this branch shows no snackbar when the wallet
                        // is missing, so the label simply keeps its last value while typing.
                        if (walletData != null) {
                            val gdcPrice = gObj.getExchangeUsdToCrypto(amount, walletData.exchangeGdc, 18)
                            tvPriceDesc.text = "\u2248" + gdcPrice + " GDC (Fees will be added)"
                        }
                    }
                    else if( rbPG.isChecked ){
                        //usd price
                        tvPriceDesc.text = "\u2248" + amount + " USD (Fees will be added)"
                    }
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // When the field becomes empty the label falls back to the zero estimate for the
                // selected currency, e.g. "≈0 USD (Fees will be added)".
                if(editChargeAmount!!.text.toString().isEmpty()) {
                    if( rbGst.isChecked ){
                        tvPriceDesc.text = "\u22480 GDC (Fees will be added)"
                    }
                    else if( rbPG.isChecked ){
                        tvPriceDesc.text = "\u22480 USD (Fees will be added)"
                    }
                }

            }
        })

        val btnBuy = rootView.findViewById<ViewThemeButton>(R.id.item_detail_btn_buy)
        btnBuy!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Only emptiness is checked here; the text is passed on as typed to the next
                // fragment or the payment dialog.
                if(editChargeAmount!!.text.isNotEmpty()) {
                    editChargeAmount!!.clearFocus()
                    // The GDC path needs both a wallet and its cryptoInfoGDC; either one being
                    // null shows the same "Wallet access is required." message.
                    if(rbGst.isChecked){
                        val walletData = gObj.ethereumWallet
                        if( walletData != null) {
                                val cryptoInfo = walletData.cryptoInfoGDC
                                if( cryptoInfo != null) {
                                    // Passes "0" and "1" plus the raw amount text; a "1" in a
                                    // fragment's second argument is what makes
                                    // backAndCloseProcedure pop back rather than finish.
                                    val nextFragment =
                                            CryptoTransGstFragment.newInstance("0", "1", editChargeAmount!!.text.toString(), cryptoInfo)

                                    gObj.pushFragment(activity!!, nextFragment)

                            }
                            else{
                                    gObj.showSnackBar(activity!!,   "Wallet access is required.")
                            }
                        }
                        else{
                            gObj.showSnackBar(activity!!,   "Wallet access is required.")
                        }
                    }
                    else if( rbPG.isChecked ){
                        // With no cached one-time ID the request is sent first, and its success
                        // callback opens the same payment dialog, so the user needs one tap either
                        // way.
                        if(oneTimeUserID.isNotEmpty()) {
                            //show payment dialog
                            val amount = editChargeAmount!!.text.toString()
                            showPaymentDialog(1, amount, amount)
                        }
                        else{
                            //request One-time ID
                            requestOneTimeUserIdWithServerCall(gObj.loginAccount.accountStorage.userId)
                        }
                    }
                    else{
                        // Reached only when neither radio button is checked.
                        gObj.showSnackBar(activity!!, "Please select a payment type")
                    }
                }
                else{
                    gObj.showSnackBar(activity!!, "Please enter a charge value")
                }
            }
        })


    }

    //Dialog :payment type, amount
    private fun showPaymentDialog(paymentType: Int, gstp: String, amount: String ) {

        val usdAmountVal = amount.toFloat()

        // paymentType 0 labels the currency GST and any other value USD; both callers pass 1, so
        // with gstp "10" and amount "10" this gives "GST Point: 10\nPrice: 10\nCurrency:
        // USD(Processing fee will be added)".
        val paymentInfo = "GST Point: $gstp\nPrice: $amount" + (if(paymentType == 0) "\nCurrency: GST" else "\nCurrency: USD") + "(Processing fee will be added)"
        val descVerify = paymentInfo +
                "\n\n"+getString(R.string.gst_point_charge_msg4)

        // Bold and colour spans cover only the paymentInfo prefix, so the appended
        // gst_point_charge_msg4 text keeps the dialog's normal style.
        val messageSpannable = SpannableStringBuilder(descVerify)
        messageSpannable.setSpan(StyleSpan(Typeface.BOLD), 0, paymentInfo.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val foreColorSpan = ForegroundColorSpan(Color.parseColor("#157cf6")) // specify the color
// Apply the color spannable to text
        messageSpannable.setSpan(foreColorSpan,0,paymentInfo.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


        val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
        builder.setTitle(R.string.deal_buy2)
        builder.setMessage(messageSpannable)
        // Not cancelable, so the dialog closes only through OK or Cancel.
        builder.setCancelable(false)
        // OK opens the browser payment page at the URL from the "kwapp.pg.url" system property,
        // falling back to AppConstant.URL_PG_PAYMENT_LIVE, passing the one-time ID, the points,
        // "0" and the amount; the outcome comes back through the CommonActivity listener
        // registered in onCreateView.
        builder.setPositiveButton(R.string.ok) { dialogInterface: DialogInterface, i: Int ->
            gObj.jumpToBrowserWithQuery(activity!!,
                    System.getProperty("kwapp.pg.url", AppConstant.URL_PG_PAYMENT_LIVE)!!,
                oneTimeUserID,
                gstp,
                "0",
                amount)

        }
        builder.setNegativeButton(R.string.cancel) { dialog: DialogInterface, i: Int ->
            dialog.cancel()
        }
        val alertDialog: AlertDialog = builder.create()
        // A fully transparent ColorDrawable replaces the window's default background
        // behind the themed dialog.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
    }

    /**
     * Builds the receipt popup from the fields of the confirm response; closing it with OK
     * finishes the whole activity instead of just dismissing the popup.
     */
    private fun setupPaymentDonePopup(tranId: String,
                                      tx: String,
                                      itemName: String,
                                      currency: String,
                                      price: String,
                                      pgStatus: String,
                                      regDate: String) {





        gObj.getDate("yyyy-MM-dd HH:mm:ss")

        val inflater = activity!!.layoutInflater
        val viewD = inflater.inflate(R.layout.view_buy_order_done_pg, null)

        val tvDate = viewD.findViewById<TextView>(R.id.buy_order_done_pg_tv_date)
        tvDate.text = regDate
        val tvNumber = viewD.findViewById<TextView>(R.id.buy_order_done_pg_tv_number)
        // The transaction ID and the tx value share one TextView, on two lines.
        tvNumber.text = tranId+"\nPaypalTx:"+tx
        val tvItemName = viewD.findViewById<TextView>(R.id.buy_order_done_pg_tv_name)
        tvItemName.text = itemName

        val tvCurrency = viewD.findViewById<TextView>(R.id.buy_order_done_pg_tv_currency)
        tvCurrency.text = currency

        val tvPrice = viewD.findViewById<TextView>(R.id.buy_order_done_pg_tv_price)
        tvPrice.text = price

        val tvUserId = viewD.findViewById<TextView>(R.id.buy_order_done_pg_tv_userid)
        tvUserId.text = gObj.loginAccount.accountStorage.userId

        val tvPgStatus = viewD.findViewById<TextView>(R.id.buy_order_done_pg_status_msg)
        // "S", "W" and "E" each pick a status message; any other value leaves the layout's default
        // text.
        if(pgStatus == "S"){
            tvPgStatus.setText(R.string.payment_pg_status_msg_s)
        }
        else if(pgStatus == "W"){
            tvPgStatus.setText(R.string.payment_pg_status_msg_w)
        }
        else if(pgStatus == "E"){
            tvPgStatus.setText(R.string.payment_pg_status_msg_e)
        }


        val alertDialogBuilder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)

        alertDialogBuilder.setView(viewD)
        // dialog is only closed by pressing OK button
        alertDialogBuilder.setCancelable(false)

        // set OK button
        alertDialogBuilder.setPositiveButton(getString(R.string.ok),
            DialogInterface.OnClickListener { dialog, id ->
                gObj.finishActivityWithAnimation(activity!!)

            }
        )
        // create alert dialog
        val alertDialog: AlertDialog = alertDialogBuilder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // show alert dialog
        alertDialog.show()
    }

    //==================================================================================================
    //oneTimeUserID
    //==================================================================================================
    private fun requestOneTimeUserIdWithServerCall(userId: String) {
            // A put failure is only logged, and the request is still sent with whatever postData
            // holds.
            val postData = JSONObject()
            try {
                postData.put("userid", userId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }


        val serviceURLUserData =  GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_ONETIME_ID)

        val task = HttpAsyncTask(activity!!,true,"Request One-time ID for payment",null)
        task.setAsyncTaskListener(object: HttpAsyncTask.AsyncTaskListener{
            override fun onPostExecuteComplete(result: String, resultUrl: String) {
                // Both NETWORK_ERROR and an empty body lead to the same network-error dialog.
                if( result != AppConstant.NETWORK_ERROR && result.isNotEmpty()) {
                    try {
                        val jObject = JSONObject(result)
                        val stateCode = jObject.getString("statusCode")

                        // The amount is read from the field when the response arrives, not when
                        // Buy was tapped, so edits made in between are what the dialog shows.
                        if (stateCode == AppConstant.STATUS_CODE_SUCCESS) {
                            val dataObj = jObject.getJSONObject("data")
                            oneTimeUserID = dataObj.getString("oneTimeUserID")
                            val amount = editChargeAmount!!.text.toString()
                            showPaymentDialog(1, amount, amount)
                        }
                        else if (stateCode == AppConstant.STATUS_CODE_ERROR) {
                            val message = jObject.getString("message")
                            Log.d(TAG, message)
                            gObj.showSnackBar(activity!!, message)
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // A malformed body or a missing key ends up here and is shown as the
                        // exception message.
                        gObj.showSnackBar(activity!!, e.message!!)
                    }
                }
                else{
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                }
            }
        } )
        // The JSON body is sent as a string to the one-time-ID endpoint with method "POST".
        task.execute(serviceURLUserData, "POST", postData.toString())


    }
    //==================================================================================================
    //Request payment txId confirm by payment transaction Id
    //==================================================================================================
    private fun requestPaymentTxConfirmWithServerCall(tx: String) {
        //request for POST {"userid":"","tx":""}

        val postData = JSONObject()
        // The body carries the logged-in user ID and the tx received from the payment callback.
        try {
            postData.put("userid", gObj.loginAccount.accountStorage.userId)
            postData.put("tx", tx)
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        Log.d(TAG, postData.toString())
        val loadingMsg = getString(R.string.requesting_msg)
        val task = HttpAsyncTask(activity!!,true,loadingMsg,null)
        task.setAsyncTaskListener(object: HttpAsyncTask.AsyncTaskListener{
            override fun onPostExecuteComplete(result: String, resultUrl: String) {
                if( result != AppConstant.NETWORK_ERROR && result.isNotEmpty()) {
                    try {
                        val jObject = JSONObject(result)
                        Log.d(TAG, jObject.toString())

                        val statusCode = jObject.getString("statusCode")
                        if(statusCode == AppConstant.STATUS_CODE_SUCCESS) {

                            val pgInfoAry = jObject.getJSONArray("data")

                            // Only the first element of the data array is used; an empty array
                            // shows "Error - Data is Empty" instead of the popup.
                            if( pgInfoAry != null && pgInfoAry.length() >0 ) {
                                val pgInfo = pgInfoAry.getJSONObject(0)
                                // A null first element returns without any message, so neither the
                                // popup nor the EventBus post happens.
                                if( pgInfo == null ) return
                                    val tranID: String = pgInfo.getString("tranID")
                                    val paypal_tx: String = pgInfo.getString("paypal_tx")
                                    pgInfo.getString("userid")
                                    val item_name: String = pgInfo.getString("item_name")
                                    val currency: String = pgInfo.getString("currency")
                                    val price: String = pgInfo.getString("price")
                                    pgInfo.getString("user_email")
                                    val pg_status: String = pgInfo.getString("pg_status")
                                    val reg_date: String = pgInfo.getString("reg_date")

                                // The popup is shown first, then
                                // MessageRoute(EB_CHECK_GSTP_UPDATE) is posted so EventBus
                                // subscribers elsewhere can refresh the point balance.
                                setupPaymentDonePopup(tranID, paypal_tx, item_name, currency, price, pg_status, reg_date)
                                //notify that the GST point amount needs updating
                                EventBus.getDefault().post(MessageRoute(AppConstant.EB_CHECK_GSTP_UPDATE, ""))
                            }
                            else  gObj.showSnackBar(activity!!, "Error - Data is Empty")


                        }
                        else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                            val message = jObject.getString("message")
                            Log.d(TAG, message)
                            gObj.showSnackBar(activity!!, message)
                        }


                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(activity!!, e.message!!)
                    }

                }
                else{
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                }
            }
        } )
        // The confirm endpoint URL is built by getServiceUrlWithApi and receives the POST body
        // assembled above.
        task.execute(GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_PAYMENT_TX_CONFIRM), "POST", postData.toString())


    }





    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * newInstance puts both strings into the arguments bundle so they are restored in
         * onCreate, also after the fragment is re-created.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                ChargeGstPointFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }

    /**
     * With param2 equal to "1" the fragment is treated as pushed onto a stack and the activity's
     * back handling runs; any other value, including null, finishes the activity with an
     * animation.
     */
    private fun backAndCloseProcedure() {

        if(param2=="1") activity!!.onBackPressed()
        else gObj.finishActivityWithAnimation(activity!!)
    }
}
