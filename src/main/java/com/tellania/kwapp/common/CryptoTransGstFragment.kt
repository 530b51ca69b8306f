/*
 * Sends an amount of the GDC token from the user's Ethereum wallet to a hot wallet address held by
 * the wallet object. For GDC, onCreateView reads the ETH and GDC balances on a background thread,
 * and a Handler on the main thread then fills the form, first asking the server whether the wallet
 * address is registered when that is not yet known. The next button checks that the input is a
 * number, that the ETH balance is at least 0.009 ether and that the token balance covers the
 * amount, then opens a confirmation dialog. Confirming either starts an ERC20TransferTask at once
 * or first registers the address with the server and then transfers. Back navigation does nothing
 * while the balance thread reference is still set.
 */
package com.tellania.kwapp.common

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.CryptoInfo
import com.tellania.kwapp.model.MessageRoute
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.wallet.ERC20TransferTask
import java.math.BigDecimal
import java.math.BigInteger
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import org.web3j.utils.Convert

/**
 * 1. CryptoInfo: GDC
 * 2. CryptoInfo: GST
 * 가상자산 송금한다.
 */
class CryptoTransGstFragment : Fragment() {
    /**
     * Log tag used for the request and response JSON written by the two server calls.
     */
    private val TAG = "CryptoTransGstFragment"

    private var param1: String? = null
    private var param2: String? = null
    private var param3: String? = null

    /**
     * Read from the arguments in onCreate and later replaced on the balance thread with the
     * wallet's GDC info; every use dereferences it with !!, so it must be set before onCreateView
     * runs.
     */
    private var cryptoInfo: CryptoInfo? = null

    private lateinit var gObj: GlobalSingleton

    private var rootView: View? = null
    private var editInputGDCAmount: EditText? = null
    private var tvGstPointInput: TextView? = null
    /**
     * Gas price in gwei, passed to ERC20TransferTask and shown in the confirmation dialog; the
     * default of 5 matches the second radio option, so it holds until the user clicks another
     * option.
     */
    private var gweiValue: Int = 5
    /**
     * Decimal wei string written by the balance thread and converted to ether by the next button;
     * while it stays "0" the minimum ETH check fails and the alert is shown.
     */
    private var ethBalanceWei: String = "0"
    private var ethBalance: String = "0"
    private var gdcBalance: String = "0"
    /**
     * Non-null from the start of a balance load until HandlerCallback clears it;
     * backAndCloseProcedure uses this to block leaving the screen mid-load.
     */
    private var taskThread: Thread? = null
    /**
     * Input amount captured when the confirmation dialog opens, so the transfer that follows
     * address registration sends the confirmed value rather than re-reading the edit field.
     */
    private var amount: String = ""
    /**
     * When non-empty, setupViews_GDC converts this USD amount to GDC with the wallet's exchange
     * rate and prefills the input field.
     */
    private var buyAmount: String = ""
    /**
     * Set once balances have been loaded, so that recreating the view on the same fragment
     * instance rebinds the form without starting another load.
     */
    private var isRunComplete: Boolean = false

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @param param3 Parameter 3.
         * @param param4 The crypto to send.
         * @return A new instance of fragment CryptoTransGstFragment.
         */
        @JvmStatic
        fun newInstance(
            param1: String,
            param2: String,
            param3: String,
            param4: CryptoInfo
        ): CryptoTransGstFragment {
            // Packs the arguments under the keys param1 to param4, which onCreate reads back; the
            // CryptoInfo travels as a Serializable.
            val fragment = CryptoTransGstFragment()
            val args = Bundle()
            args.putString("param1", param1)
            args.putString("param2", param2)
            args.putString("param3", param3)
            args.putSerializable("param4", param4)
            fragment.arguments = args
            return fragment

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // param4 must be present, because the cast to the non-null CryptoInfo type fails on a
        // missing value.
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
            param3 = it.getString("param3")
            cryptoInfo = it.getSerializable("param4") as CryptoInfo
        }
        gObj = GlobalSingleton.getInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_crypto_trans_gst, container, false)
        // Toolbar
        val toolbar: Toolbar = rootView!!.findViewById(R.id.crypto_trans_gst_toolbar)
        toolbar.setTitle(R.string.crypto_change)
        toolbar.setTitleTextColor(gObj.getColor(context!!, android.R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            backAndCloseProcedure()
        }
        setupViews()

        // Cleared first, so back navigation is allowed unless a new balance load is started below.
        taskThread = null
        if (cryptoInfo!!.symbol == AppConstant.CRYPTO_GDC) {
            if (isRunComplete) {
                setupViews_GDC()
            } else {
                // The Handler is built here on the main thread, so HandlerCallback runs on the UI
                // thread where views may be touched, even though the message is sent from the
                // worker.
                val handler = Handler(HandlerCallback())
                // The wallet balance reads are done off the main thread; the results are handed
                // back only through the fields written here and the message sent at the end.
                taskThread = Thread(Runnable {
                    ethBalanceWei = gObj.ethereumWallet!!.ethBalance
                    val gdcBalanceWei = gObj.ethereumWallet!!.GDCBalance
                    // update balance, exchange
                    gObj.ethereumWallet!!.cryptoBalanceUpdate(ethBalanceWei, gdcBalanceWei, "")
                    // Read after cryptoBalanceUpdate, so the balanceWei later compared by the next
                    // button comes from this load.
                    cryptoInfo = gObj.ethereumWallet!!.cryptoInfoGDC
                    // wei -> ether
                    ethBalance = gObj.web3UtilFromWei(ethBalanceWei, 18)
                    gdcBalance = gObj.web3UtilFromWei(gdcBalanceWei, 18)
                    // HandlerCallback does not look at the message code, so any message triggers
                    // the form setup.
                    handler.sendEmptyMessage(2)
                })
                taskThread!!.start()
            }
        } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_GST) {

        }
        return rootView
    }

    /**
     * Sets the icon and symbol text that do not depend on the balances; a symbol matching none of
     * the branches keeps the layout's default icon.
     */
    private fun setupViews() {
        // Set Crypto Symbol Icon Image
        val ivIcon: ImageView = rootView!!.findViewById(R.id.crypto_trans_gdc_icon)
        if (cryptoInfo!!.symbol == AppConstant.CRYPTO_ETH) {
            ivIcon.setImageResource(R.drawable.crypto_eth)
        } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_GST) {
            ivIcon.setImageResource(R.drawable.crypto_gst)
        } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_RBG) {
            ivIcon.setImageResource(R.drawable.crypto_rbg)
        } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_GDC) {
            ivIcon.setImageResource(R.drawable.crypto_gdc)
        }
        // Set Crypto Symbol Name
        val tvCryptoSymbol: TextView = rootView!!.findViewById(
            R.id.crypto_trans_gdc_tv_symbol
        )
        tvCryptoSymbol.text = cryptoInfo!!.symbol
    }

    /**
     * Fills the balance, address and gas fields and wires the next button; it is called after the
     * balance load and again at the end of both server callbacks, so it must be safe to run
     * repeatedly.
     */
    private fun setupViews_GDC() {
        // Set Balance
        val tvBalance: TextView = rootView!!.findViewById(R.id.crypto_trans_gdc_tv_balance)
        tvBalance.text = gdcBalance
        // Set USD Value
        val tvUsdValue: TextView = rootView!!.findViewById(R.id.crypto_trans_gdc_tv_usd)
        // The USD value comes from cryptoInfo as refreshed by the balance thread.
        tvUsdValue.text = "≈${cryptoInfo!!.usdValue} USD"
        // Set Edit Input Title
        val tvInputTitle: TextView = rootView!!.findViewById(R.id.crypto_trans_gdc_input_title)
        // The input title is chosen by symbol; other symbols keep the layout text.
        if (cryptoInfo!!.symbol == AppConstant.CRYPTO_GST) {
            tvInputTitle.setText(R.string.crypto_trans_gst_title)
        } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_GDC) {
            tvInputTitle.setText(R.string.crypto_trans_gdc_title)
        }
        // Set Balance Amount Input
        editInputGDCAmount = rootView!!.findViewById(R.id.crypto_trans_gdc_edit_send_amount)
        if (buyAmount.isNotEmpty()) {
            val cryptoBalance = gObj.getExchangeUsdToCrypto(
                buyAmount,
                gObj.ethereumWallet!!.exchangeGdc,
                18
            )
            editInputGDCAmount!!.setText(cryptoBalance)
        }
        // Set Eth or Philca Wallet Addr
        val tvAddr: TextView = rootView!!.findViewById(R.id.crypto_trans_gdc_tv_addr)
        tvAddr.text = gObj.ethereumWallet!!.walletAddress
        // Set Receive Hot Wallet Addr
        val tvReceiveAddr: TextView = rootView!!.findViewById(
            R.id.crypto_trans_gdc_tv_receive_addr
        )
        tvReceiveAddr.text = gObj.ethereumWallet!!.hotWalletAddr
        // Gas Price
        val gasOption1: RadioButton = rootView!!.findViewById(R.id.crypto_trans_gdc_rb_option1)
        gasOption1.setOnClickListener {
            if (gasOption1.isChecked) {
                gweiValue = 3
            }
        }
        val gasOption2: RadioButton = rootView!!.findViewById(R.id.crypto_trans_gdc_rb_option2)
        gasOption2.setOnClickListener {
            if (gasOption2.isChecked) {
                gweiValue = 5
            }
        }
        val gasOption3: RadioButton = rootView!!.findViewById(R.id.crypto_trans_gdc_rb_option3)
        gasOption3.setOnClickListener {
            if (gasOption3.isChecked) {
                gweiValue = 10
            }
        }
        // Button
        val btnNext: Button = rootView!!.findViewById(R.id.crypto_trans_gst_btn_next_step)
        btnNext.setOnClickListener {
            // Only that it is a number is checked here; the balance checks follow.
            if (editInputGDCAmount!!.text.toString().toBigDecimalOrNull() != null) {
                // min ether check
                val currentWeiToEther = Convert.fromWei(ethBalanceWei, Convert.Unit.ETHER)
                if (currentWeiToEther < BigDecimal("0.009")) {
                    gObj.showAlertDialog(activity, getString(R.string.notice),
                        getString(R.string.crypto_send_invalid_balance_eth), AppConstant.alertBtnOK)
                    return@setOnClickListener
                }
                // GDC Amount
                var curAmount = editInputGDCAmount!!.text.toString()
                // Token Balance Amount
                var currentBalance = cryptoInfo!!.balanceWei
                // An input of "1.5" becomes 1500000000000000000 wei; toBigInteger drops any
                // fraction left beyond 18 decimal places.
                var currentInputAmount = Convert.toWei(curAmount, Convert.Unit.ETHER)
                    .toBigInteger()
                // check Balance amount
                if (BigInteger(currentBalance) < currentInputAmount) {
                    gObj.showSnackBar(activity!!,
                        getString(R.string.crypto_send_invalid_balance))
                    return@setOnClickListener
                }
                showGDCSendConfirmDialog()
            } else {
                gObj.showSnackBar(activity!!, "Invalid GDC Amount")
            }
        }
    }

    /**
     * Builds the summary dialog from the fields loaded earlier; confirming leads to the transfer,
     * either directly or after address registration.
     */
    private fun showGDCSendConfirmDialog() {

        amount = editInputGDCAmount!!.text.toString()
        var gdcPoint:String = "0"
        // With an empty exchange rate the expected point value stays "0" instead of calling the
        // conversion.
        if (gObj.ethereumWallet!!.exchangeGdc.isNotEmpty()) {
            // The point estimate is computed with a scale of 8 from the GDC amount and the
            // wallet's exchange rate.
            gdcPoint = gObj.getExchangeCryptoToUsd(amount, gObj.ethereumWallet!!.exchangeGdc, 8)
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!,
            R.style.MyDialogTheme)
        val infoView: View = activity!!.layoutInflater.inflate(
            R.layout.view_crypto_trans_gdc_info, null)

        // Sender address
        val tvAddr: TextView = infoView.findViewById(R.id.crypto_trans_gdc_info_tv_send_addr)
        tvAddr.setText(gObj.ethereumWallet!!.walletAddress)
        // Receiver address
        val tvReceiveAddr: TextView = infoView.findViewById(R.id.crypto_trans_gdc_info_tv_rcv_addr)
        tvReceiveAddr.setText(gObj.ethereumWallet!!.hotWalletAddr)
        // Send amount
        val tvAmount: TextView = infoView.findViewById(R.id.crypto_trans_gdc_info_tv_send_amount)
        tvAmount.setText(amount)
        // GDC balance
        val tvBalance: TextView = infoView.findViewById(R.id.crypto_trans_gdc_info_tv_balance)
        tvBalance.setText("$gdcBalance")
        // Expected GST POINT
        val tvGdc: TextView = infoView.findViewById(R.id.crypto_trans_gdc_info_tv_rcv_gstp)
        tvGdc.setText("${gdcPoint}GST POINT")
        // Gas price
        val tvGas: TextView = infoView.findViewById(R.id.crypto_trans_gdc_info_tv_gasprice)
        tvGas.setText("${gweiValue.toString()} GWEI")
        // ethBalance
        val tvEthBalance: TextView = infoView.findViewById(R.id.crypto_trans_gdc_info_tv_eth_balance)
        tvEthBalance.setText(ethBalance)

        builder.setView(infoView)
        // Not cancelable, so the dialog closes only through OK or Cancel.
        builder.setCancelable(false)
        builder.setPositiveButton(
            getString(R.string.ok)
        ) { dialog, id ->
            if (gObj.isRegWalletAddress) {
                requestSendTokenWithEthereum(amount)
            } else {
                requestSetWalletAddressWithServerCall(true)
            }
        }
        builder.setNegativeButton(
            getString(R.string.cancel)
        ) { dialog, id ->
            // User cancelled the dialog
        }
        val dialog: AlertDialog = builder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * The empty and literal "0" strings are rejected before any task is created.
     */
    private fun requestSendTokenWithEthereum(amount: String) {
        if (amount.isNotEmpty() && amount != "0") {
            val task = ERC20TransferTask(
                gObj.ethereumWallet!!, true,
                getString(R.string.sending_msg), gweiValue, null
            )
            // The listener shows the task's response with a receipt note; OK on that dialog closes
            // the screen.
            task.setOnPostExecuteCompleteListener(object :
                ERC20TransferTask.OnPostExecuteCompleteListener {
                override fun onPostExecuteComplete(response: String) {
                    // The result can arrive after the fragment is detached, and activity!! below
                    // would then throw, so the callback stops here.
                    if (!isAdded) return
                    val message = response + "\n\n" +
                            getString(R.string.crypto_send_receipt_msg)
                    val builder: AlertDialog.Builder = AlertDialog.Builder(activity!!,
                        R.style.MyDialogTheme)
                    builder.setTitle(getString(R.string.notice))
                    builder.setMessage(message)
                    builder.setCancelable(false)
                    builder.setPositiveButton(R.string.ok) { dialog, id ->
                        val message = MessageRoute(
                            AppConstant.EB_CRYPTO_BALANCE_UPDATE,
                            ""
                        )
                        // Broadcasts a balance-update event on the default EventBus before closing
                        // the screen.
                        EventBus.getDefault().post(message)
                        backAndCloseProcedure()
                    }

                    val alertDialog: AlertDialog = builder.create()
                    alertDialog.window!!.setBackgroundDrawable(
                        ColorDrawable(Color.TRANSPARENT))
                    alertDialog.show()
                }
            })

            // Passed positionally to the task: GDC contract address, hot wallet address, amount,
            // then symbol.
            val params = arrayOf<String?>(
                gObj.ethereumWallet!!.gdcContractAddr,
                gObj.ethereumWallet!!.hotWalletAddr, amount, cryptoInfo!!.symbol)
            task.execute(*params)
        } else {
            gObj.showSnackBar(activity!!, "Invalid send token amount.")
        }
    }

    /**
     * Posts the user id to the wallet-address query; a success code marks the address as
     * registered in GlobalSingleton, and code 1100 or any other code only shows a snackbar.
     */
    private fun requestGetWalletAddressWithServerCall() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("userid", gObj.loginAccount.accountStorage.userId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, jsonObject.toString())

        val message = getString(R.string.requesting_msg) + "..."
        val task = HttpAsyncTask(activity!!,
            true, message, null)
        task.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(resultStr: String, requestUri: String) {
                if (!isAdded) return
                // On a network error or an empty body this returns before setupViews_GDC, so the
                // balance form is not filled.
                if (resultStr == AppConstant.NETWORK_ERROR || resultStr.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!,
                        "Network Error", 999)
                    return
                }
                try {
                    val jsonObject = JSONObject(resultStr)
                    Log.d(TAG, jsonObject.toString())
                    var toastMessage = ""
                    val statusCode = jsonObject.getString("statusCode")
                    if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                        gObj.isRegWalletAddress = true
                        toastMessage = "set walletaddress: success"
                    } else if (statusCode == "1100") {
                        // no set walletaddress
                        toastMessage = "set walletaddress: nothing"
                    } else {
                        toastMessage = "statusCode: " + statusCode + "\n" +
                                "\n" + "message: " + jsonObject.getString("message")
                    }
                    gObj.showSnackBar(activity!!, toastMessage)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A JSON parse failure is reported in a snackbar, and the code then falls
                    // through to fill the form.
                    gObj.showSnackBar(activity!!, e.message!!)
                }
                setupViews_GDC()
            }
        })
        val params = arrayOf<String?>(
            GlobalSingleton.getInstance()
                .getServiceUrlWithApi(AppConstant.URL_WALLET_ADDR_GET),
            "POST", jsonObject.toString()
        )
        task.execute(*params)
    }

        /**
         * Registers the wallet address with the server under the ETH coin key; this request uses
         * the keys UserID, Address and Coin, unlike the lowercase userid of the query.
         */
        private fun requestSetWalletAddressWithServerCall(isActionTokenTransfer: Boolean) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("UserID", gObj.loginAccount.accountStorage.userId)
            jsonObject.put(
                "Address", gObj.ethereumWallet!!.walletAddress)
            // 코인 심볼 : ETH(이더리움 관련 코인의 경우)
            jsonObject.put("Coin", "ETH")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, jsonObject.toString())

        val message = getString(R.string.requesting_msg) + "..."
        val task = HttpAsyncTask(activity!!,
            true, message, null)
        task.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(resultStr: String, requestUri: String) {
                if (!isAdded) return
                if (resultStr == AppConstant.NETWORK_ERROR || resultStr.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!,
                        "Network Error", 999)
                    return
                }
                try {
                    val jsonObject = JSONObject(resultStr)
                    Log.d(TAG, jsonObject.toString())
                    var toastMessage = ""
                    val statusCode = jsonObject.getString("statusCode")
                    if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                        gObj.showSnackBar(activity!!, "Set address sucess.")
                        // Next: Set token transfer request to Ethereum
                        if (isActionTokenTransfer) {
                            requestSendTokenWithEthereum(amount)
                        }
                    } else {
                        toastMessage = "statusCode: " + statusCode + "\n" +
                                "\n" + "message: " + jsonObject.getString("message")
                        Log.d(TAG, toastMessage)
                        gObj.showSnackBar(activity!!, toastMessage)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    gObj.showSnackBar(activity!!, e.message!!)
                }
                // Reached on success and on server or parse errors alike, but not on a network
                // error.
                setupViews_GDC()
            }
        })
        val params = arrayOf<String?>(
            GlobalSingleton.getInstance()
                .getServiceUrlWithApi(AppConstant.URL_WALLET_ADDR_SET),
                    "POST", jsonObject.toString())
        task.execute(*params)
    }

    /**
     * Runs on the main thread once the worker has posted its message: it marks the load complete,
     * fills the form or first asks the server about the address, and then releases the thread
     * reference.
     */
    inner class HandlerCallback : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            isRunComplete = true
            if (gObj.isRegWalletAddress) {
                setupViews_GDC()
            } else {
                requestGetWalletAddressWithServerCall()
            }
            if (taskThread != null) {
                // The worker sends its message as its final step, so it is normally finished;
                // interrupt only covers the case where it is still alive.
                if (taskThread!!.isAlive) {
                    taskThread!!.interrupt()
                }
                // Clearing the reference is what lets backAndCloseProcedure leave the screen
                // again.
                taskThread = null
            }
            return true
        }
    }

    /**
     * Used by the toolbar arrow and by the transfer result dialog; while a balance load is
     * pending, the request to go back is dropped rather than queued.
     */
    internal fun backAndCloseProcedure() {
        if (taskThread != null) {
            // Balance loading is still running
        } else {
            activity!!.onBackPressed()
        }
    }
}
