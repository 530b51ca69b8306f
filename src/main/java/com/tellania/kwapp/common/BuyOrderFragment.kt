/*
 * Runs a two-step purchase screen for one item passed in as an ItemInfoDetail, with seller type
 * deciding which inputs appear. Step 1 collects quantity, value and a delivery phone or email. It
 * also fetches country lists on demand for the country picker dialog. Step 2 shows a summary,
 * compares the price with the point balance and hands payment to a PayButtonClickListener. All
 * server calls go through HttpAsyncTask, and their listener callbacks write shared fields such as
 * fGstPoint, the country lists and serialKeyBase64. onCreate must read the arguments before
 * onCreateView. Step 1 validation must pass before step 2 is built. A successful payment ends in
 * the done popup and an EventBus balance-update post.
 */
package com.tellania.kwapp.common

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.CountryInfo
import com.tellania.kwapp.model.ItemInfoDetail
import com.tellania.kwapp.model.MessageRoute
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.util.HttpAsyncTask.AsyncTaskListener
import com.tellania.kwapp.views.ViewThemeButton

import java.util.Locale
import java.util.regex.Pattern

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
 * constant for a value to survive.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
private const val ARG_PARAM3 = "param3"

/**
 * State lives in fields because the step-1 handlers, the step-2 builder, the payment requests and
 * the done popup all read what earlier steps wrote; internal members are visible across the
 * module, including to the listener attached to the pay button.
 */
class BuyOrderFragment : Fragment() {
    private val TAG = "BuyOrderFragment"
    private var param1: String? = null
    /**
     * Read by backAndCloseProcedure: the value "1" pops back through the activity, and any other
     * value, including null, finishes the activity.
     */
    private var param2: String? = null

    /**
     * The two step panels; the next and previous buttons keep exactly one of them visible.
     */
    private var buyOrderLayoutStep1: RelativeLayout? = null
    private var buyOrderLayoutStep2: RelativeLayout? = null

    /**
     * Selected quantity as a string, taken from the quantity spinner and sent as qty; it keeps "1"
     * if the spinner never reports a selection.
     */
    private var itemEA: String = "1"

    /**
     * The three delivery fields are filled by the step-1 next handler, then read by the step-2
     * summary, the payment request bodies and the done popup.
     */
    private var countryCode: String = ""
    private var mobilePhone: String = ""
    private var emailAddress: String = ""

    /**
     * Supplied through the arguments; price and paymentHash are overwritten by the value spinner
     * and by the range input, so later payment requests send the chosen value rather than the one
     * passed in.
     */
    internal var itemInfoDetail: ItemInfoDetail? = null
    /**
     * Assigned in onCreate; any access before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var gObj: GlobalSingleton

    private var deliveryPhoneLayout: LinearLayout? = null
    private var emailLayout: LinearLayout? = null
    private var editCountryCode: EditText? = null

    /**
     * Current country selection: reset by init(), filled from the item for top-up sellers, or
     * copied from the dialog pick through initWithCountryInfo.
     */
    private val selCodeCountry = CountryInfo()
    /**
     * countryInfoArr and countryListArr are parallel: the name at index i belongs to the
     * CountryInfo at index i; the two Srch lists hold the filtered subset with the same pairing.
     */
    private val countryInfoArr = ArrayList<CountryInfo>()
    private val countryListArr = ArrayList<String>()
    private val countryInfoSrchArr = ArrayList<CountryInfo>()   // For Search Country Code
    private val countryListSrchArr = ArrayList<String>()
    /**
     * Pending pick inside the country dialog, copied into selCodeCountry only when the positive
     * button is pressed.
     */
    private var tempSelCodeCountry: CountryInfo? = null
    /**
     * Built over countryListSrchArr in showDialogCodeCountryList; searchCodeCountry needs it to
     * exist because it calls notifyDataSetChanged on it.
     */
    private var listArrayAdapter: ArrayAdapter<String>? = null

    /**
     * Delivery mode sent to the game and gift requests: "0" until a radio button is clicked, "1"
     * after using the signed-in account's details, "2" after choosing manual entry.
     */
    private var sendType = "0"

    private var valueOptionLayout: LinearLayout? = null
    private var editValue: EditText? = null

    private var isRangeInputValue: Boolean = false

    /**
     * Set by the game payment when the response's serialType is not text/plain; the done popup
     * decodes it to a bitmap when no text key is given.
     */
    private var serialKeyBase64 = ""

    /**
     * Point balance as a float, written by the point-check response; it is 0 until that reply
     * arrives, and step 2 compares fPriceUsd against it.
     */
    internal var fGstPoint: Float = 0.toFloat()
    private var fGstCash: Float = 0.toFloat()
    internal var fPriceUsd: Float = 0.toFloat()
    /**
     * Sent as user_pass by requestPaymentGiftWithServerCall; nothing in this class assigns it, and
     * internal visibility lets code elsewhere in the module set it.
     */
    internal var inputPw: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
            // The unchecked cast throws if ARG_PARAM3 is absent while arguments exist; without any
            // arguments itemInfoDetail stays null and the !! uses in onCreateView throw, so the
            // fragment has to be built through newInstance.
            itemInfoDetail = it.getSerializable(ARG_PARAM3) as ItemInfoDetail
        }

        gObj = GlobalSingleton.getInstance()
    }

    /**
     * Builds the toolbar and decides whether the value section is shown, then builds step 1 and
     * starts the balance check; step 2 is not built here.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_buy_order, container, false)

        val toolbar = view.findViewById<Toolbar>(R.id.buy_order_toolbar)
        toolbar.setTitle(R.string.deal_order)
        toolbar.setTitleTextColor(gObj.getColor(context!!, android.R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { backAndCloseProcedure() }

        buyOrderLayoutStep1 = view.findViewById(R.id.buy_order_layout_step1)
        buyOrderLayoutStep2 = view.findViewById(R.id.buy_order_layout_step2)
        valueOptionLayout = view.findViewById(R.id.buy_order_step1_gift_option_layout)
        // This visibility must be set before setupViews, because setupViewStep1 branches on it;
        // the section is hidden for G2A and Kinguin and shown for every other seller type.
        if (itemInfoDetail!!.sellerType != AppConstant.SELLER_TYPE_G2A &&
            itemInfoDetail!!.sellerType != AppConstant.SELLER_TYPE_KINGUIN) {
            valueOptionLayout!!.visibility = View.VISIBLE
        } else {
            valueOptionLayout!!.visibility = View.GONE
        }

        setupViews()
        // Runs on every view creation; its reply arrives asynchronously and updates fGstPoint,
        // which step 2 reads later.
        requestPointCheckWithServerCall()

        return view
    }

    /**
     * Builds step 1 only; step 2 is built in the next-step handler because it shows values
     * gathered in step 1.
     */
    private fun setupViews() {
        setupViewStep1()
    }

    /**
     * Wires every step-1 control according to seller type: the quantity spinner, the value
     * section, the phone or email fields, the delivery radio buttons, the country picker button
     * and the next-step validation.
     */
    private fun setupViewStep1() {
        val tv_name = buyOrderLayoutStep1!!.findViewById<TextView>(R.id.buy_order_step1_tv_name)
        tv_name.text = itemInfoDetail!!.name

        val spinnerEA = buyOrderLayoutStep1!!.findViewById<Spinner>(R.id.buy_order_step1_spinner_ea)
        val spinnerList = mutableListOf<String>()
        // Quantity choices: G2A and Kinguin always get the single choice "1". Other seller types
        // get 1 through qty, so a qty of "3" gives "1","2","3", and an empty qty gives "1". A qty
        // that is not an integer makes parseInt throw.
        if (itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_G2A ||
            itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_KINGUIN) {
            spinnerList.add("1")
        }
        else {
            if (itemInfoDetail!!.qty.length > 0) {
                val qty = Integer.parseInt(itemInfoDetail!!.qty)
                for (i in 0 until qty) {
                    spinnerList.add((i + 1).toString())
                }
            }
            else {
                spinnerList.add("1")
            }
        }

        val adapter = ArrayAdapter(
            activity!!, android.R.layout.simple_spinner_item,
            spinnerList
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerEA.adapter = adapter
        spinnerEA.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Recolours the selected row white each time; the cast relies on
                // simple_spinner_item having a TextView as its root.
                val tv = spinnerEA.selectedView as TextView
                tv.setTextColor(gObj.getColor(context!!, android.R.color.white))
                val selectedItem = parent.getItemAtPosition(position).toString()

                itemEA = selectedItem
            }

            override fun onNothingSelected(parent: AdapterView<*>) {

            }
        }

        val tv_price = buyOrderLayoutStep1!!.findViewById<TextView>(R.id.buy_order_step1_tv_price)
        tv_price.text = itemInfoDetail!!.price + " GST POINT(VAT Included)"
        // Chooses among three value modes when the section is shown. Gift shows its fixed price in
        // the text field. Range input enables free entry within min and max. Every other type
        // picks from amountLists.
        if (valueOptionLayout!!.visibility == View.VISIBLE) {
            editValue =
                valueOptionLayout!!.findViewById<EditText>(R.id.buy_order_step1_gift_option_edit_enter_value)
            // Gift items keep their fixed price; the field shows it with a dollar sign prefix, for
            // example price "25" displays as "$25".
            if (itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_GIFT) {
                editValue!!.setText("$" + itemInfoDetail!!.price)

                val rangeOptionLayout =
                    buyOrderLayoutStep1!!.findViewById<LinearLayout>(R.id.buy_order_step1_price_layout)
                rangeOptionLayout.visibility = View.GONE

                val giftRangeOptionLayout =
                    valueOptionLayout!!.findViewById<RelativeLayout>(R.id.buy_order_step1_gift_range_option_layout)
                giftRangeOptionLayout.visibility = View.GONE

                val selectOptionLayout =
                    valueOptionLayout!!.findViewById<LinearLayout>(R.id.buy_order_step1_select_value_layout)
                selectOptionLayout.visibility = View.GONE
            } else if (itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_MOBILE_RANGE_INPUT) {
                val rangeOptionLayout =
                    buyOrderLayoutStep1!!.findViewById<LinearLayout>(R.id.buy_order_step1_price_layout)
                rangeOptionLayout.visibility = View.GONE

                val giftRangeOptionLayout =
                    valueOptionLayout!!.findViewById<RelativeLayout>(R.id.buy_order_step1_gift_range_option_layout)
                giftRangeOptionLayout.visibility = View.VISIBLE
                editValue!!.isEnabled = true

                val tvEnterValue =
                    valueOptionLayout!!.findViewById<TextView>(R.id.buy_order_step1_gift_option_tv_enter_value)
                // Hint of the allowed range: minAmount "5" and maxAmount "100" give "$5-$100".
                tvEnterValue.text =
                    "$" + itemInfoDetail!!.minAmount + "-$" + itemInfoDetail!!.maxAmount

                val selectOptionLayout =
                    valueOptionLayout!!.findViewById<LinearLayout>(R.id.buy_order_step1_select_value_layout)
                selectOptionLayout.visibility = View.GONE
            } else {
                val rangeOptionLayout =
                    buyOrderLayoutStep1!!.findViewById<LinearLayout>(R.id.buy_order_step1_price_layout)
                rangeOptionLayout.visibility = View.GONE

                val giftRangeOptionLayout =
                    valueOptionLayout!!.findViewById<RelativeLayout>(R.id.buy_order_step1_gift_range_option_layout)
                giftRangeOptionLayout.visibility = View.GONE

                editValue!!.visibility = View.GONE

                val selectOptionLayout =
                    valueOptionLayout!!.findViewById<LinearLayout>(R.id.buy_order_step1_select_value_layout)
                selectOptionLayout.visibility = View.VISIBLE

                val spinnerValue =
                    valueOptionLayout!!.findViewById<Spinner>(R.id.buy_order_step1_gift_option_spn_select_value)
                val adapterValue = ArrayAdapter(
                    activity!!, android.R.layout.simple_spinner_item,
                    itemInfoDetail!!.amountLists
                )
                adapterValue.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                spinnerValue.adapter = adapterValue
                spinnerValue.setSelection(0)
                // Seeds price and paymentHash from entry 0 so a value is set even if the spinner
                // never reports a selection; an empty amountLists makes this index throw.
                itemInfoDetail!!.price = itemInfoDetail!!.amountLists[0]
                itemInfoDetail!!.paymentHash =
                    itemInfoDetail!!.hashLists[0]
                spinnerValue.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                    override fun onItemSelected(
                        parent: AdapterView<*>,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        val tv = spinnerValue.selectedView as TextView
                        tv.setTextColor(gObj.getColor(context!!, android.R.color.white))
                        val selectedItem = parent.getItemAtPosition(position).toString()
                        itemInfoDetail!!.price = selectedItem
                        // The same position picks the hash, keeping paymentHash aligned with the
                        // chosen amount.
                        itemInfoDetail!!.paymentHash = itemInfoDetail!!.hashLists[position]
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }
            }
        }

        deliveryPhoneLayout = buyOrderLayoutStep1!!.findViewById<LinearLayout>(R.id.buy_order_step1_delivery_phone_layout)
        emailLayout = buyOrderLayoutStep1!!.findViewById<LinearLayout>(R.id.buy_order_step1_email_layout)
        editCountryCode = buyOrderLayoutStep1!!.findViewById<EditText>(R.id.buy_order_step1_edit_country)
        val editPhone = buyOrderLayoutStep1!!.findViewById<EditText>(R.id.buy_order_step1_edit_phone)
        val editEmail = buyOrderLayoutStep1!!.findViewById<EditText>(R.id.buy_order_step1_edit_email)

        // Contact mode by seller type: G2A, Kinguin and gift need an email; every other type needs
        // a phone. The visibility set here is what the next-step validation and step 2 later test.
        if (itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_G2A ||
            itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_KINGUIN) {
            deliveryPhoneLayout!!.visibility = View.GONE
            emailLayout!!.visibility = View.VISIBLE
        } else {
            if (itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_GIFT) {
                deliveryPhoneLayout!!.visibility = View.GONE
                emailLayout!!.visibility = View.VISIBLE
            } else {
                deliveryPhoneLayout!!.visibility = View.VISIBLE
                emailLayout!!.visibility = View.GONE

                // Top-up items are bound to the item's region, so the country field shows
                // region(desc) and is disabled.
                editCountryCode!!.setText(itemInfoDetail!!.region + '(' + itemInfoDetail!!.desc + ')')
                editCountryCode!!.isEnabled = false
                // Presetting selCodeCountry from the item lets the next-step country check pass
                // without opening the picker; the name comes from the item's name.
                selCodeCountry.countryCode = itemInfoDetail!!.region
                selCodeCountry.name = itemInfoDetail!!.name
            }
        }

        /* Selected 번호사용 or 입력사용 */
        val radioButton1 =
            buyOrderLayoutStep1!!.findViewById<RadioButton>(R.id.buy_order_step1_rb_delivery_option1)
        radioButton1.setOnClickListener {
            if (radioButton1.isChecked) {
                // Account details are used only for a signed-in user with a non-empty userId;
                // otherwise a snackbar asks for sign-in and sendType is left unchanged.
                if (gObj.loginAccount.isLogin && gObj.loginAccount.accountStorage.userId.length > 0) {
                    sendType = "1"
                    if (itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_G2A ||
                        itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_KINGUIN
                    ) {
                        // For email types the country code is later taken from the login account
                        // in the next-step handler, so clearing the selection does not affect
                        // them.
                        selCodeCountry.init()
                        editEmail.setText(gObj.loginAccount.accountStorage.email)
                    } else {
                        if (itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_GIFT) {
                            selCodeCountry.init()
                            editEmail.setText(gObj.loginAccount.accountStorage.email)
                        } else {
                            // Phone types get the account's mobile number and the item's region
                            // again, and the email field is cleared.
                            editPhone.setText(gObj.loginAccount.mobile)

                            editCountryCode!!.setText(itemInfoDetail!!.region + '(' + itemInfoDetail!!.desc + ')')
                            editCountryCode!!.isEnabled = false
                            selCodeCountry.countryCode = itemInfoDetail!!.region
                            selCodeCountry.name = itemInfoDetail!!.name
                            editEmail.setText("")
                        }
                    }
                } else {
                    val view = activity!!.findViewById<View>(android.R.id.content)
                    Snackbar.make(view, getString(R.string.need_sign_in_msg), Snackbar.LENGTH_LONG).show()
                }
            }
        }

        val radioButton2 =
            buyOrderLayoutStep1!!.findViewById<RadioButton>(R.id.buy_order_step1_rb_delivery_option2)
        // Manual entry clears both fields so the user types fresh values; sendType becomes "2".
        radioButton2.setOnClickListener {
            if (radioButton2.isChecked) {
                sendType = "2"
                editPhone.setText("")
                editEmail.setText("")
            }
        }

        val button = buyOrderLayoutStep1!!.findViewById<ViewThemeButton>(R.id.buy_order_step1_btn_country_code)
        button.setOnClickListener {
            // A country list fetched earlier is reused. Both full lists are copied into the search
            // lists first so a filter from a previous dialog does not carry over.
            if (countryInfoArr.size > 0) {
                tempSelCodeCountry = null

                countryListSrchArr.clear()
                countryInfoSrchArr.clear()
                countryListSrchArr.addAll(countryListArr)
                countryInfoSrchArr.addAll(countryInfoArr)

                showDialogCodeCountryList()
            } else {
                // With no cached list, the fetch endpoint depends on seller type. Each response
                // handler opens the dialog itself after filling the lists.
                if (itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_G2A ||
                    itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_KINGUIN ||
                    itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_GIFT) {
                    requestCodeCountryForServerCall()
                } else {
                    requestTopupCodeCountryForServerCall_New("")
                }
            }
        }

        val buttonPayment = buyOrderLayoutStep1!!.findViewById<Button>(R.id.buy_order_step1_btn_next_step)
        // Next-step handler: validates in a fixed order and stops at the first failure with a
        // snackbar, staying on step 1. Passing every check switches to step 2.
        buttonPayment.setOnClickListener(View.OnClickListener {

            if (itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_G2A ||
                itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_KINGUIN) {
                countryCode = gObj.loginAccount.countryCode
                mobilePhone = ""
            } else {
                if (itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_GIFT) {
                    countryCode = gObj.loginAccount.countryCode
                    mobilePhone = ""
                } else {
                    // Range input must parse as a float inside the inclusive bounds. With min 5
                    // and max 100, "50" is accepted and becomes price, while "150" and "abc" are
                    // rejected.
                    if (itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_MOBILE_RANGE_INPUT) {
                        val amount = editValue!!.text.toString()
                        if (!checkRangeAmountInputValue(amount)) {
                            gObj.showSnackBar(this@BuyOrderFragment.activity!!, "Invalid Value Range Amount")
                            return@OnClickListener
                        } else {
                            itemInfoDetail!!.price = amount
                        }
                    }
                    countryCode = selCodeCountry.countryCode
                    mobilePhone = editPhone.text.toString()
                }
            }

            // For email types this code comes from the login account, so an account without one
            // blocks the purchase here.
            if (countryCode.length == 0) {
                gObj.showSnackBar(this@BuyOrderFragment.activity!!, "Invalid CountryCode")
                return@OnClickListener
            }

            // The visibility chosen in setupViewStep1 is the mode flag: a phone is required only
            // when the phone section is shown.
            if (deliveryPhoneLayout!!.visibility == View.VISIBLE) {
                if (mobilePhone.length == 0) {
                    gObj.showSnackBar(this@BuyOrderFragment.activity!!, "Invalid MobilePhone")
                    return@OnClickListener
                }
            }

            // emailAddress is read only in email mode; in phone mode it keeps its earlier value,
            // initially empty, and that value is still sent in the request bodies.
            if (emailLayout!!.visibility == View.VISIBLE) {
                emailAddress = editEmail.text.toString()
                if (emailAddress.length == 0) {
                    gObj.showSnackBar(this@BuyOrderFragment.activity!!, "Invalid Emailaddress")
                    return@OnClickListener
                }
            }

            buyOrderLayoutStep1!!.visibility = View.GONE
            buyOrderLayoutStep2!!.visibility = View.VISIBLE
            // toFloat throws NumberFormatException if price is not numeric; the resulting
            // fPriceUsd is what step 2 compares with the balance.
            fPriceUsd = itemInfoDetail!!.price.toFloat()
            setupViewStep2()
        })
    }

    /**
     * Fills the summary from the fields set in step 1. It runs on each successful next press, so
     * the texts and listeners are rebuilt every time.
     */
    private fun setupViewStep2() {
        val tv_name = buyOrderLayoutStep2!!.findViewById<TextView>(R.id.buy_order_step2_tv_name)
        tv_name.text = itemInfoDetail!!.name

        val tv_ea = buyOrderLayoutStep2!!.findViewById<TextView>(R.id.buy_order_step2_tv_ea)
        tv_ea.text = itemEA

        val tv_price = buyOrderLayoutStep2!!.findViewById<TextView>(R.id.buy_order_step2_tv_price)
        tv_price.text = itemInfoDetail!!.price + " GST POINT(VAT Included)"

        // Country code and number are joined without a separator: "AB" and "123" display as
        // "AB123".
        if (deliveryPhoneLayout!!.visibility == View.VISIBLE) {
            val tv_phone = buyOrderLayoutStep2!!.findViewById<TextView>(R.id.buy_order_step2_tv_phone)
            tv_phone.text = countryCode + mobilePhone
        } else {
            val layout_phone = buyOrderLayoutStep2!!.findViewById<LinearLayout>(R.id.buy_order_step2_phone_layout)
            layout_phone.visibility = View.GONE
        }

        if (emailLayout!!.visibility == View.VISIBLE) {
            val tv_email = buyOrderLayoutStep2!!.findViewById<TextView>(R.id.buy_order_step2_tv_email)
            tv_email.text = emailAddress
        } else {
            val layout_email = buyOrderLayoutStep2!!.findViewById<LinearLayout>(R.id.buy_order_step2_email_layout)
            layout_email.visibility = View.GONE
        }

        val tv_payment_price = buyOrderLayoutStep2!!.findViewById<TextView>(R.id.buy_order_step2_tv_payment_price)
        tv_payment_price.text = itemInfoDetail!!.price + " GST POINT"

        val tv_my_gstpoint = buyOrderLayoutStep2!!.findViewById<TextView>(R.id.buy_order_step2_tv_my_gst_point)
        tv_my_gstpoint.text = gObj.getMyGstPointBalance()

        val tv_notice = buyOrderLayoutStep2!!.findViewById<TextView>(R.id.buy_order_step2_tv_notice)
        // The notice appears when the price exceeds the balance: price 10 with balance 7.5 shows
        // it, while equal values hide it. If the point check has not replied yet, the balance is 0
        // and any positive price shows it.
        if (fPriceUsd > fGstPoint) {
            tv_notice.setText(R.string.deal_not_enough_point)
            tv_notice.visibility = View.VISIBLE
        } else {
            tv_notice.visibility = View.GONE
        }

        val textToLinkify = getString(R.string.buy_order_payment_warning)
        val tv_terms_privacy_linkable =
            buyOrderLayoutStep2!!.findViewById<TextView>(R.id.buy_order_step2_tv_terms_privacy_linkable)
        // The warning text must be set before the addLinks calls, which scan the TextView's
        // current text.
        tv_terms_privacy_linkable.text = textToLinkify

        // Links the matched words to the fixed URL given as scheme
        val transformFilter = Linkify.TransformFilter { _, _ -> "" }
        val pattern1 = Pattern.compile("\uc11c\ube44\uc2a4\uc57d\uad00")
        val pattern2 = Pattern.compile("Terms of Use")
        val pattern3 = Pattern.compile("\uac1c\uc778\uc815\ubcf4\ucde8\uae09\ubc29\uce68")
        val pattern4 = Pattern.compile("Privacy Policy")

        // Each of the four patterns is linked separately; wording that matches none of them stays
        // plain text.
        Linkify.addLinks(tv_terms_privacy_linkable, pattern1, AppConstant.URL_TERM_OF_USE, null, transformFilter)
        Linkify.addLinks(tv_terms_privacy_linkable, pattern2, AppConstant.URL_TERM_OF_USE, null, transformFilter)
        Linkify.addLinks(tv_terms_privacy_linkable, pattern3, AppConstant.URL_PRIVACY_POLICY, null, transformFilter)
        Linkify.addLinks(tv_terms_privacy_linkable, pattern4, AppConstant.URL_PRIVACY_POLICY, null, transformFilter)

        val editPw = buyOrderLayoutStep2!!.findViewById<EditText>(R.id.buy_order_step2_edit_pw)

        val button = buyOrderLayoutStep2!!.findViewById<ViewThemeButton>(R.id.buy_order_step2_btn_payment)
        // Payment itself is delegated to the listener, which receives this fragment and the
        // password field.
        button.setOnClickListener(PayButtonClickListener(this, editPw))

        val buttonPrev = buyOrderLayoutStep2!!.findViewById<Button>(R.id.buy_order_step2_btn_prev_step)
        // Going back only swaps visibility, so step-1 inputs keep their values; the next press
        // rebuilds step 2 from them.
        buttonPrev.setOnClickListener(View.OnClickListener {
            buyOrderLayoutStep1!!.visibility = View.VISIBLE
            buyOrderLayoutStep2!!.visibility = View.GONE
        })
    }

    /**
     * Shows the receipt in a non-cancelable dialog whose OK button finishes the activity, then
     * posts an EventBus message so subscribers can refresh the point balance. The timestamp is the
     * device's current time.
     */
    private fun setupPaymentDonePopup(tran_id: String, serialKey: String) {
        val date = gObj.getDate("yyyy-MM-dd HH:mm:ss")

        val inflater = this.activity!!.layoutInflater
        @SuppressLint("InflateParams") val dialogLayout = inflater.inflate(R.layout.view_buy_order_done, null)
        val tvDate = dialogLayout.findViewById<TextView>(R.id.buy_order_done_tv_date)
        tvDate.text = date

        val tvTranID = dialogLayout.findViewById<TextView>(R.id.buy_order_done_tv_number)
        // An empty transaction id leaves the layout's default text in place.
        if (tran_id.length > 0) {
            tvTranID.text = tran_id
        }

        val tvName = dialogLayout.findViewById<TextView>(R.id.buy_order_done_tv_name)
        tvName.text = itemInfoDetail!!.name


        val tvDelivery = dialogLayout.findViewById<TextView>(R.id.buy_order_done_tv_delivery)
        // When a phone was given, the phone and the email appear on two lines; otherwise only the
        // email appears.
        if (mobilePhone.length > 0) {
            tvDelivery.text = mobilePhone + "\n" + emailAddress
        } else {
            tvDelivery.text = emailAddress
        }

        val tvPrice = dialogLayout.findViewById<TextView>(R.id.buy_order_done_tv_price)
        tvPrice.text = itemInfoDetail!!.price + "GST POINT(" + itemInfoDetail!!.price + "USD)(Fees will be added)"

        val tvPriceDone = dialogLayout.findViewById<TextView>(R.id.buy_order_done_tv_price_done)
        tvPriceDone.text = itemInfoDetail!!.price + "GST POINT"

        // Three serial cases: a text key shows with a copy button. Failing that, a stored base64
        // image is decoded and shown with the copy button hidden. With neither, the whole serial
        // section is hidden.
        if (serialKey.length > 0) {
            val tvSerialKey = dialogLayout.findViewById<TextView>(R.id.buy_order_done_tv_serialkey)
            tvSerialKey.text = serialKey

            val buttonSerialKey = dialogLayout.findViewById<ViewThemeButton>(R.id.buy_order_done_btn_serialkey_copy)
            buttonSerialKey.setOnClickListener {
                gObj.setClipboardCopy(context!!, "SerialKey", serialKey)
                gObj.showSnackBar(activity!!, "Copy complete!")
            }
        } else {
            // The top-up flows pass an empty key, so for them this branch depends on whatever
            // serialKeyBase64 already holds.
            if (serialKeyBase64.length > 0) {
                val imageView = dialogLayout.findViewById<ImageView>(R.id.buy_order_done_iv_serialkey)
                imageView.visibility = View.VISIBLE

                val buttonSerialKey =
                    dialogLayout.findViewById<ViewThemeButton>(R.id.buy_order_done_btn_serialkey_copy)
                buttonSerialKey.visibility = View.GONE

                val bmp = gObj.base64ToBitmap(serialKeyBase64)
                imageView.setImageBitmap(bmp)
            } else {
                val rl = dialogLayout.findViewById<RelativeLayout>(R.id.buy_order_done_serialkey_layout)
                rl.visibility = View.GONE
            }
        }

        // Cancelable is false, so OK is the only way out of the dialog, and OK finishes the
        // activity.
        val builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
            .setView(dialogLayout)
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.ok)
            ) { _, _ -> gObj.finishActivityWithAnimation(this@BuyOrderFragment.activity!!) }
        val alert = builder.create()
        alert.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alert.show()

        // Posted right after the dialog is shown, before the user presses OK.
        EventBus.getDefault().post(MessageRoute(AppConstant.EB_CHECK_GSTP_UPDATE, ""))
    }

    /**
     * Filters the country names by case-insensitive substring. Each match adds the name and its
     * CountryInfo at the same index, so the pairing holds. For example, "IA" keeps every name
     * containing "ia" in any case.
     */
    private fun searchCodeCountry(charText: String) {
        Log.d(TAG, "searchCodeCountry - $charText")
        countryListSrchArr.clear()
        countryInfoSrchArr.clear()
        // An empty query restores the full lists.
        if (charText.length == 0) {
            countryListSrchArr.addAll(countryListArr)
            countryInfoSrchArr.addAll(countryInfoArr)
        } else {
            val count = countryListArr.size
            for (i in 0 until count) {
                val temp = countryListArr[i].lowercase(Locale.getDefault())
                if (temp.contains(charText.lowercase(Locale.getDefault()))) {
                    countryListSrchArr.add(countryListArr[i])
                    countryInfoSrchArr.add(countryInfoArr[i])
                }
            }
        }
        // The adapter wraps countryListSrchArr itself, so refreshing it is enough to show the new
        // contents.
        listArrayAdapter!!.notifyDataSetChanged()
    }

    /**
     * Builds the country picker dialog with a search box and a list over countryListSrchArr. A tap
     * stores a pending pick, and only the yes button commits it to selCodeCountry and the country
     * field.
     */
    private fun showDialogCodeCountryList() {
        val inflater = this.activity!!.layoutInflater
        @SuppressLint("InflateParams") val dialogLayout = inflater.inflate(R.layout.view_select_list, null)

        val layout2 = dialogLayout.findViewById<LinearLayout>(R.id.view_select_list_layout2)
        layout2.visibility = View.GONE

        val editText = dialogLayout.findViewById<EditText>(R.id.view_select_list_edit)
        editText.setHint(R.string.search_country)
        editText.isEnabled = true
        // afterTextChanged filters on every edit, while onTextChanged also filters when the text
        // becomes empty, so clearing the box runs the empty filter twice.
        editText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val filterText = editText.text.toString()
                if (filterText.length == 0) {
                    searchCodeCountry("")
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                val filterText = editText.text.toString()
                searchCodeCountry(filterText)
            }
        })

        val listView = dialogLayout.findViewById<ListView>(R.id.view_select_list_listview)
        listView.adapter = null
        listArrayAdapter = null
        // A new adapter is made for each dialog, but it wraps the same countryListSrchArr list
        // that searchCodeCountry edits in place.
        listArrayAdapter = object : ArrayAdapter<String>(
            this.context!!, android.R.layout.simple_list_item_1, countryListSrchArr
        ) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // Get the Item from ListView`
                val view = super.getView(position, convertView, parent)
                // Initialize a TextView for ListView each Item`
                val tv = view.findViewById<TextView>(android.R.id.text1)
                tv.setTextColor(Color.WHITE)
                return view
            }
        }

        listView.adapter = listArrayAdapter
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // The tapped position indexes the filtered list, which is what the ListView shows;
                // the full list is used when the filtered list is empty.
                if (countryInfoSrchArr.size > 0) {
                    tempSelCodeCountry = countryInfoSrchArr[position]
                } else {
                    if (countryInfoArr.size > 0) {
                        tempSelCodeCountry = countryInfoArr[position]
                    }
                }
                // Writing into the search box fires the TextWatcher, so the list is filtered again
                // by this code(name) text.
                editText.setText(tempSelCodeCountry!!.countryCode + "(" + tempSelCodeCountry!!.name + ")")
            }
        }

        val builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
            .setView(dialogLayout)
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.yes)
            ) { _, _ ->
                if (tempSelCodeCountry != null) {
                    // Commits the pending pick and shows it as code(name) in the step-1 country
                    // field; with no pick, the yes button changes nothing.
                    selCodeCountry.initWithCountryInfo(tempSelCodeCountry!!)
                    Log.d(TAG, "selCodeCountry.countryCode - " + selCodeCountry.countryCode)
                    editCountryCode!!.setText(selCodeCountry.countryCode + "(" + selCodeCountry.name + ")")
                }
            }
            .setNegativeButton(
                R.string.no
            ) { di, _ ->
                di.cancel()
                // Cancelling drops the pending pick so a later dialog starts without one.
                tempSelCodeCountry = null
            }

        val alert = builder.create()
        alert.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alert.show()
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //                          Functions
    /////////////////////////////////////////////////////////////////////////////////////////
    /**
     * RangeOption: checks that the entered amount lies within the item's min/max amount.
     *
     */
    private fun checkRangeAmountInputValue(amount: String): Boolean {
        var ret = false
        if (amount.isNotEmpty()) {
            // A non-numeric amount returns false, while a non-numeric minAmount or maxAmount makes
            // toFloat throw; both bounds are inclusive.
            val iAmount = amount.toFloatOrNull() ?: return false
            val iMin = itemInfoDetail!!.minAmount.toFloat()
            val iMax = itemInfoDetail!!.maxAmount.toFloat()
            ret = iAmount >= iMin && iAmount <= iMax
        }
        return ret
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //                          Servers
    /////////////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////////////
    //                            Game
    ////////////////////////////////////////////////////////////////////////////////////////
    internal fun requestPaymentGameWithServerCall() {
        // Game purchase: posts the order built from the step-1 fields. On success it reads the
        // transaction id and serial key, then shows the done popup. A non-success status shows the
        // server's message in an alert.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("userid", gObj.loginAccount.accountStorage.userId)
            jsonObject.put("product_id", itemInfoDetail!!.itemId)
            jsonObject.put("qty", itemEA)
            jsonObject.put("price", itemInfoDetail!!.price)
            jsonObject.put("country_code", countryCode)
            jsonObject.put("phone", mobilePhone)
            jsonObject.put("email", emailAddress)
            jsonObject.put("sendType", sendType)
            jsonObject.put("senderEmail", gObj.loginAccount.accountStorage.email)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Log.d(TAG, jsonObject.toString())

        val message = getString(R.string.payment_msg) + "..."
        val httpAsyncTask = HttpAsyncTask(activity!!, true, message, null)

        val asyncTaskListener: AsyncTaskListener = object : AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                // The reply can arrive after the fragment is detached; returning here avoids the
                // activity!! calls below throwing.
                if (!isAdded) return
                if (response != AppConstant.NETWORK_ERROR && response.isNotEmpty()) {
                    // Response Good
                    try {
                        val jsonTemp = JSONObject(response)
                        Log.d(TAG, jsonTemp.toString())

                        // getString throws JSONException when the key is missing, so any malformed
                        // reply lands in the catch and shows a snackbar.
                        val str_statusCode = jsonTemp.getString("statusCode")
                        if (str_statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            val objData = jsonTemp.getJSONObject("data")
                            // These getString calls discard their values but still require the
                            // keys; a missing key throws and skips the popup.
                            objData.getString("userid")
                            objData.getString("product_id")
                            val tran_id = objData.getString("tran_id")
                            var serialKey = ""
                            // Serial format: serialType "text/plain" or no serialType gives a text
                            // key. Any other serialType stores the value in serialKeyBase64 and
                            // passes an empty text key, which makes the popup show an image.
                            val exist = objData.has("serialType")
                            if (exist) {
                                val serialType = objData.getString("serialType")
                                if (serialType == "text/plain") {
                                    serialKey = objData.getString("serialKey")
                                } else {
                                    serialKeyBase64 = objData.getString("serialKey")
                                }
                            } else {
                                serialKey = objData.getString("serialKey")
                            }

                            setupPaymentDonePopup(tran_id, serialKey)
                        } else {
                            val str_message = jsonTemp.getString("message")
                            val msg = "Error: $str_statusCode\n$str_message"
                            gObj.showAlertDialog(
                                activity,
                                getString(R.string.notice),
                                msg,
                                AppConstant.alertBtnOK
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(this@BuyOrderFragment.activity!!, e.message!!)
                    }

                } else {
                    // Network failures, or an empty response, show the shared network-error dialog
                    // with code 999.
                    gObj.showAlertDialogNetworkError(this@BuyOrderFragment.activity!!, "Network Error", 999)
                }
            }
        }

        httpAsyncTask.asyncTaskListener = asyncTaskListener

        // The G2A endpoint is the default, and Kinguin items switch to their own endpoint.
        var url = AppConstant.URL_TAB_GAME_G2A_PAYMENT
        if (itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_KINGUIN) {
            url = AppConstant.URL_TAB_GAME_KINGUIN_PAYMENT
        }

        Log.d(TAG, "Payment Url - $url")

        url = GlobalSingleton.getInstance().getServiceUrlWithApi(url)
        httpAsyncTask.execute(url, "POST", jsonObject.toString())
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //                          Topup
    ////////////////////////////////////////////////////////////////////////////////////////
    private fun requestPaymentTopupWithServerCall() {
        // Top-up payment without password or hash; on success the done popup shows the item id in
        // place of a transaction id, with no serial.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("userid", gObj.loginAccount.accountStorage.userId)
            jsonObject.put("countryCode", countryCode)
            jsonObject.put("number", mobilePhone)
            jsonObject.put("operatorCode", itemInfoDetail!!.itemId)
            jsonObject.put("operatorName", itemInfoDetail!!.name)
            jsonObject.put("amount", itemInfoDetail!!.price)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Log.d(TAG, jsonObject.toString())

        val message = getString(R.string.payment_msg) + "..."
        val httpAsyncTask = HttpAsyncTask(activity!!, true, message, null)

        val asyncTaskListener: AsyncTaskListener = object : AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                if (!isAdded) return
                if (response != AppConstant.NETWORK_ERROR && response.isNotEmpty()) {
                    // Response Good
                    try {
                        val jsonTemp = JSONObject(response)
                        Log.d(TAG, jsonTemp.toString())

                        val statusCode = jsonTemp.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            // The response carries no transaction data that is read here, so the
                            // item id fills the popup's number field.
                            setupPaymentDonePopup(itemInfoDetail!!.itemId, "")
                        } else {
                            val message = jsonTemp.getString("message")
                            val msg = "Error: $statusCode\n$message"
                            gObj.showAlertDialog(
                                activity,
                                getString(R.string.notice),
                                msg,
                                AppConstant.alertBtnOK
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(this@BuyOrderFragment.activity!!, e.message!!)
                    }

                } else {
                    gObj.showAlertDialogNetworkError(this@BuyOrderFragment.activity!!, "Network Error", 999)
                }
            }
        }

        httpAsyncTask.asyncTaskListener = asyncTaskListener
        var url = AppConstant.URL_TAB_TOPUP_PAYMENT
        url = GlobalSingleton.getInstance().getServiceUrlWithApi(url)
        httpAsyncTask.execute(url, "POST", jsonObject.toString())
    }

    /**
     * Top-up payment that also sends the stored account password and the paymentHash chosen
     * through the value spinner; replies are handled the same way as in
     * requestPaymentTopupWithServerCall.
     */
    internal fun requestPaymentTopupWithServerCall_New() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("userid", gObj.loginAccount.accountStorage.userId)
            jsonObject.put("user_pass", gObj.loginAccount.accountStorage.pw)
            jsonObject.put("country_code", countryCode)
            jsonObject.put("number", mobilePhone)
            jsonObject.put("operator_code", itemInfoDetail!!.itemId)
            jsonObject.put("amount", itemInfoDetail!!.price)
            // paymentHash was set in setupViewStep1 to match the selected amount.
            jsonObject.put("paymentHash", itemInfoDetail!!.paymentHash)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The password is left out of the log
        Log.d(TAG, JSONObject(jsonObject.toString()).apply { remove("user_pass") }.toString())

        val message = getString(R.string.payment_msg) + "..."
        val httpAsyncTask = HttpAsyncTask(activity!!, true, message, null)

        val asyncTaskListener: AsyncTaskListener = object : AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                if (!isAdded) return
                if (response != AppConstant.NETWORK_ERROR && response.isNotEmpty()) {
                    // Response Good
                    try {
                        val jsonTemp = JSONObject(response)
                        Log.d(TAG, jsonTemp.toString())

                        val statusCode = jsonTemp.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            setupPaymentDonePopup(itemInfoDetail!!.itemId, "")
                        } else {
                            val message = jsonTemp.getString("message")
                            val msg = "Error: $statusCode\n$message"
                            gObj.showAlertDialog(activity, getString(R.string.notice), msg, AppConstant.alertBtnOK)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(this@BuyOrderFragment.activity!!, e.message!!)
                    }

                } else {
                    gObj.showAlertDialogNetworkError(this@BuyOrderFragment.activity!!, "Network Error", 999)
                }
            }
        }

        httpAsyncTask.asyncTaskListener = asyncTaskListener
        var url = AppConstant.URL_TAB_TOPUP_PAYMENT
        url = GlobalSingleton.getInstance().getServiceUrlWithApi(url)
        httpAsyncTask.execute(url, "POST", jsonObject.toString())
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //                          Card Gift
    ////////////////////////////////////////////////////////////////////////////////////////
    internal fun requestPaymentGiftWithServerCall() {
        // Gift-card payment: the country code comes from the item rather than from the step-1
        // selection. On success the activation number is shown as the serial key.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("userid", gObj.loginAccount.accountStorage.userId)
            jsonObject.put("user_pass", inputPw)
            // Unlike the game and top-up requests, this one ignores the step-1 countryCode field.
            jsonObject.put("country_code", itemInfoDetail!!.countryCode)
            jsonObject.put("product_id", itemInfoDetail!!.productId)
            jsonObject.put("qty", itemEA)
            jsonObject.put("amount", itemInfoDetail!!.price)
            jsonObject.put("phone", mobilePhone)
            jsonObject.put("email", emailAddress)
            jsonObject.put("sendType", sendType)
            jsonObject.put("paymentHash", itemInfoDetail!!.paymentHash)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The password is left out of the log
        Log.d(TAG, JSONObject(jsonObject.toString()).apply { remove("user_pass") }.toString())

        val message = getString(R.string.payment_msg) + "..."
        val httpAsyncTask = HttpAsyncTask(activity!!, true, message, null)

        val asyncTaskListener: AsyncTaskListener = object : AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                if (!isAdded) return
                if (response != AppConstant.NETWORK_ERROR && response.isNotEmpty()) {
                    // Response Good
                    try {
                        val jsonTemp = JSONObject(response)
                        Log.d(TAG, jsonTemp.toString())

                        val str_statusCode = jsonTemp.getString("statusCode")
                        if (str_statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            // activationURL and activationPin must be present for parsing to
                            // succeed, but only transactionID and activationNumber reach the
                            // popup.
                            val objectData = jsonTemp.getJSONObject("data")
                            val transactionID = objectData.getString("transactionID")
                            objectData.getString("activationURL")
                            val activationNumber = objectData.getString("activationNumber")
                            objectData.getString("activationPin")

                            val serialKey = activationNumber
                            setupPaymentDonePopup(transactionID, serialKey)
                        } else {
                            val str_message = jsonTemp.getString("message")
                            val msg = "Error: $str_statusCode\n$str_message"
                            gObj.showAlertDialog(
                                activity,
                                getString(R.string.notice),
                                msg,
                                AppConstant.alertBtnOK
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(this@BuyOrderFragment.activity!!, e.message!!)
                    }

                } else {
                    gObj.showAlertDialogNetworkError(this@BuyOrderFragment.activity!!, "Network Error", 999)
                }
            }
        }

        httpAsyncTask.asyncTaskListener = asyncTaskListener
        var url = AppConstant.URL_TAB_CARD_GIFT_PAYMENT
        url = GlobalSingleton.getInstance().getServiceUrlWithApi(url)
        httpAsyncTask.execute(url, "POST", jsonObject.toString())
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //                         Point Check
    ////////////////////////////////////////////////////////////////////////////////////////
    private fun requestPointCheckWithServerCall() {
        // Fetches the user's GST point and cash balances, stores them as strings on the login
        // account, then derives fGstPoint from gObj. Status codes other than success and error are
        // ignored without feedback.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("userid", gObj.loginAccount.accountStorage.userId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Log.d(TAG, jsonObject.toString())

        val message = getString(R.string.point_checking_msg) + "..."
        val httpAsyncTask = HttpAsyncTask(activity!!, true, message, null)

        val asyncTaskListener: AsyncTaskListener = object : AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                if (!isAdded) return
                if (response != AppConstant.NETWORK_ERROR && response.isNotEmpty()) {
                    // Response Good
                    try {
                        val jsonTemp = JSONObject(response)
                        Log.d(TAG, jsonTemp.toString())

                        val statusCode = jsonTemp.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            // The balances come from the first element of the data array; an empty
                            // array throws JSONException and shows a snackbar.
                            val objectData = jsonTemp.getJSONArray("data")
                            val jsonObject = objectData.getJSONObject(0)

                            val gst_point = jsonObject.getString("gst_point")
                            val gst_cash = jsonObject.getString("gst_cash")

                            gObj.loginAccount.gstPoint = gst_point
                            gObj.loginAccount.gstCash = gst_cash
                            // The float balance is read back through gObj after the strings are
                            // stored, so it reflects the values just received.
                            fGstPoint = gObj.getMyGstPointBalanceWithFloat()

                        } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                            // An error status shows its message without changing the balances.
                            val message = jsonTemp.getString("message")
                            Log.d(TAG, message)
                            gObj.showSnackBar(this@BuyOrderFragment.activity!!, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(this@BuyOrderFragment.activity!!, e.message!!)
                    }

                } else {
                    gObj.showAlertDialogNetworkError(this@BuyOrderFragment.activity!!, "Network Error", 999)
                }
            }
        }

        httpAsyncTask.asyncTaskListener = asyncTaskListener
        var url = AppConstant.URL_ACCOUNT_MY_POINT_CHECK
        url = GlobalSingleton.getInstance().getServiceUrlWithApi(url)
        httpAsyncTask.execute(url, "POST", jsonObject.toString())
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //                            Code Country --> It`s country
    ////////////////////////////////////////////////////////////////////////////////////////
    private fun requestCodeCountryForServerCall() {
        // Fetches the country list used for G2A, Kinguin and gift items with a GET request. On
        // success it rebuilds the parallel lists and opens the picker dialog.
        val message = getString(R.string.loading_msg) + "..."
        val httpAsyncTask = HttpAsyncTask(activity!!, true, message, null)

        val asyncTaskListener: AsyncTaskListener = object : AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                if (!isAdded) return
                if (response != AppConstant.NETWORK_ERROR && response.isNotEmpty()) {
                    // Response Good
                    try {
                        val jsonTemp = JSONObject(response)
                        Log.d(TAG, jsonTemp.toString())

                        val statusCode = jsonTemp.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            // code
                            val mArray = jsonTemp.getJSONArray("data")
                            /**
                             * {"country_code":"AF","name_eng":"Afghanistan","tel":"+93"}
                             */
                            if (mArray != null) {
                                // The full lists are cleared before refilling, so a repeated fetch
                                // does not append duplicates.
                                countryInfoArr.clear()
                                countryListArr.clear()
                                countryListSrchArr.clear()

                                val count = mArray.length()
                                for (i in 0 until count) {
                                    val jsonObject = mArray.getJSONObject(i)
                                    val country_code = jsonObject.getString("country_code")
                                    val name_eng = jsonObject.getString("name_eng")
                                    val tel = jsonObject.getString("tel")

                                    val countryInfo = CountryInfo()
                                    // index records the entry's position in the server's array.
                                    countryInfo.index = i
                                    countryInfo.countryCode = country_code
                                    countryInfo.name = name_eng
                                    countryInfo.tel = tel

                                    countryInfoArr.add(countryInfo)
                                    countryListArr.add(name_eng)
                                    countryListSrchArr.add(name_eng)
                                }

                                showDialogCodeCountryList()
                            }
                        } else {
                            val message = jsonTemp.getString("message")
                            Log.d(TAG, message)
                            gObj.showSnackBar(this@BuyOrderFragment.activity!!, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        // Clearing countryInfoArr after a parse failure makes the next button
                        // press fetch again instead of opening a partial list.
                        countryInfoArr.clear()
                        gObj.showSnackBar(this@BuyOrderFragment.activity!!, e.message!!)
                    }

                } else {
                    gObj.showAlertDialogNetworkError(this@BuyOrderFragment.activity!!, "Network Error", 999)
                }
            }
        }

        httpAsyncTask.asyncTaskListener = asyncTaskListener
        var url = AppConstant.URL_CODE_COUNTRY
        url = GlobalSingleton.getInstance().getServiceUrlWithApi(url)
        httpAsyncTask.execute(url, "GET")
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //                            Code Country --> Topup code
    ////////////////////////////////////////////////////////////////////////////////////////
    private fun requestTopupCodeCountryForServerCall(code: String) {
        // Fetches a country list for top-ups, posting the given code; the entry keys here differ
        // from those read by requestTopupCodeCountryForServerCall_New.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("code", code)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val message = getString(R.string.loading_msg) + "..."
        val httpAsyncTask = HttpAsyncTask(activity!!, true, message, null)

        val asyncTaskListener: AsyncTaskListener = object : AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                if (!isAdded) return
                if (response != AppConstant.NETWORK_ERROR && response.isNotEmpty()) {
                    // Response Good
                    try {
                        val jsonTemp = JSONObject(response)
                        Log.d(TAG, jsonTemp.toString())

                        val statusCode = jsonTemp.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            // code
                            val mArray = jsonTemp.getJSONArray("data")
                            /**
                             * {"code":"AFG","currencyCode":"AFN","name":"Afghanistan","callingCodes":"93"}
                             */
                            if (mArray != null) {
                                countryInfoArr.clear()
                                countryListArr.clear()
                                countryListSrchArr.clear()

                                val count = mArray.length()
                                for (i in 0 until count) {
                                    val jsonObject = mArray.getJSONObject(i)
                                    // The entry's code becomes countryCode and callingCodes
                                    // becomes tel; currencyCode must be present even though it is
                                    // dropped.
                                    val code = jsonObject.getString("code")
                                    /** Ignore */
                                    jsonObject.getString("currencyCode")
                                    val name = jsonObject.getString("name")
                                    val callingCodes = jsonObject.getString("callingCodes")

                                    val countryInfo = CountryInfo()
                                    countryInfo.index = i
                                    countryInfo.countryCode = code
                                    countryInfo.name = name
                                    countryInfo.tel = callingCodes

                                    countryInfoArr.add(countryInfo)
                                    countryListArr.add(name)
                                    countryListSrchArr.add(name)
                                }

                                showDialogCodeCountryList()
                            }
                        } else {
                            val message = jsonTemp.getString("message")
                            Log.d(TAG, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                } else {
                    gObj.showAlertDialogNetworkError(this@BuyOrderFragment.activity!!, "Network Error", 999)
                }
            }
        }

        httpAsyncTask.asyncTaskListener = asyncTaskListener
        var url = AppConstant.URL_TAB_TOPUP_CODE_COUNTRY
        url = GlobalSingleton.getInstance().getServiceUrlWithApi(url)
        httpAsyncTask.execute(url, "POST", jsonObject.toString())
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    //                            Code Country --> Topup code --> New
    ////////////////////////////////////////////////////////////////////////////////////////
    private fun requestTopupCodeCountryForServerCall_New(code: String) {
        // Fetches the top-up country list used by phone-type items, posting the given code, which
        // setupViewStep1 passes as an empty string. Each entry also records its currency.
        val jsonObject = JSONObject()
        try {
            jsonObject.put("code", code)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val message = getString(R.string.loading_msg) + "..."
        val httpAsyncTask = HttpAsyncTask(activity!!, true, message, null)

        val asyncTaskListener: AsyncTaskListener = object : AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                if (!isAdded) return
                if (response != AppConstant.NETWORK_ERROR && response.isNotEmpty()) {
                    // Response Good
                    try {
                        val jsonTemp = JSONObject(response)
                        Log.d(TAG, jsonTemp.toString())

                        val status_Code = jsonTemp.getString("statusCode")
                        // Only the success and error statuses are handled; neither an error nor a
                        // parse failure shows anything to the user.
                        if (status_Code == AppConstant.STATUS_CODE_SUCCESS) {
                            // code
                            val mArray = jsonTemp.getJSONArray("data")
                            countryInfoArr.clear()
                            countryListArr.clear()
                            countryListSrchArr.clear()

                            val count = mArray.length()
                            for (i in 0 until count) {
                                val jsonObject = mArray.getJSONObject(i)
                                // Field names here use underscores, for example country_code and
                                // calling_code, so the parser must match this endpoint's format.
                                val code = jsonObject.getString("country_code")
                                val currencyCode = jsonObject.getString("currency_code")
                                val name = jsonObject.getString("country_name")
                                val callingCodes = jsonObject.getString("calling_code")

                                val countryInfo = CountryInfo()
                                countryInfo.index = i
                                countryInfo.countryCode = code
                                countryInfo.name = name
                                countryInfo.tel = callingCodes
                                countryInfo.currency = currencyCode

                                countryInfoArr.add(countryInfo)
                                countryListArr.add(name)
                                countryListSrchArr.add(name)
                            }

                            showDialogCodeCountryList()
                        } else if (status_Code == AppConstant.STATUS_CODE_ERROR) {
                            val message = jsonTemp.getString("message")
                            Log.d(TAG, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                } else {
                    gObj.showAlertDialogNetworkError(this@BuyOrderFragment.activity!!, "Network Error", 999)
                }
            }
        }

        httpAsyncTask.asyncTaskListener = asyncTaskListener
        var url = AppConstant.URL_TAB_TOPUP_CODE_COUNTRY
        url = gObj.getServiceUrlWithApi(url)
        httpAsyncTask.execute(url, "POST", jsonObject.toString())
    }

    /**
     * Shared exit for the toolbar's back arrow: param2 decides whether to pop back or to finish
     * the activity.
     */
    private fun backAndCloseProcedure() {
        if (param2 == "1") {
            activity!!.onBackPressed()
        } else {
            gObj.finishActivityWithAnimation(this.activity!!)
        }
    }

    /**
     * Factory that packs the three values into the arguments Bundle; onCreate reads them back, and
     * the third must be Serializable to go through putSerializable.
     */
    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment BuyOrderFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String, param3: ItemInfoDetail) =
            BuyOrderFragment().apply {
                // Arguments are set before the fragment is attached, so they are already present
                // when onCreate runs.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                    putSerializable(ARG_PARAM3, param3)
                }
            }
    }
}
