/*
 * Shows the details of one past order in a fragment. newInstance packs a seller-type string, a
 * back-navigation flag and a serializable OrderHistory into the arguments, and onCreate unpacks
 * them. onCreateView inflates the layout, sets up the toolbar, then picks one of three fill
 * methods by seller type. Each fill copies OrderHistory fields into the shared rootView, hides
 * rows that do not apply and wires a clipboard copy for the serial key. The private server request
 * parses a detail response into itemInfoDetail and then re-runs the G2A fill, so rootView must
 * already exist when it runs.
 */
package com.tellania.kwapp.common

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.ItemInfoDetail
import com.tellania.kwapp.model.OrderHistory
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.views.ViewThemeButton
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

/**
 * Bundle keys written by newInstance and read back in onCreate. ARG_PARAM1 carries the seller
 * type, ARG_PARAM2 the back-navigation flag and ARG_PARAM3 the OrderHistory.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
private const val ARG_PARAM3 = "param3"

/**
 * A simple [Fragment] subclass.
 * Use the [OrderHstyDetailFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class OrderHstyDetailFragment : Fragment() {
    /**
     * Seller type compared against the AppConstant SELLER_TYPE values in onCreateView; any other
     * value, null included, selects the top-up fill.
     */
    private var param1: String? = null
    /**
     * Back-navigation flag read by backAndCloseProcedure: only the exact string "1" pops through
     * the activity's back handling, and any other value finishes the activity through gObj.
     */
    private var param2: String? = null
    /**
     * Every fill method dereferences this with !!, so the fragment must be built through
     * newInstance with a non-null order, or view setup throws a NullPointerException.
     */
    private var orderHistory: OrderHistory? = null

    /**
     * Assigned at the top of onCreateView, before any fill method runs; those methods and the
     * request callback find views through it, so calling them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rootView: View
    private lateinit var gObj: GlobalSingleton
    private val TAG: String = "OrderHstyDetailFrgmt"
    /**
     * Lives as long as the fragment instance, not its view; once set, a later onCreateView on the
     * same instance calls setupViews instead of the seller-type fill.
     */
    private var isRunComplete = false
    /**
     * Written only by the success path of requestDetailInfoWithServerCall; it is replaced with a
     * fresh object on each successful response.
     */
    private var itemInfoDetail: ItemInfoDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
            // The cast is non-nullable, so arguments that lack ARG_PARAM3 make this line throw
            // rather than leave orderHistory null.
            orderHistory = it.getSerializable(ARG_PARAM3) as OrderHistory
        }

        // Shared helper used below for colors, clipboard copy, the network error dialog and
        // finishing the activity with an animation.
        gObj = GlobalSingleton.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_order_hsty_detail, container, false)

        var toolbar: Toolbar = rootView.findViewById(R.id.order_hsty_detail_toolbar)
        toolbar.setTitle(R.string.mypage_trst_history)
        // context!! relies on the fragment being attached, which holds during onCreateView.
        val white = gObj.getColor(context!!, android.R.color.white)
        toolbar.setTitleTextColor(white) // Note: Back 버튼과 같은 Material Design Icon은 색상이 변경되지 않음
        // A white drawable is set directly because the title color call above does not tint the
        // navigation icon.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                backAndCloseProcedure()
            }
        })

        // Example: with param1 equal to SELLER_TYPE_KINGUIN on the first call, the G2A fill runs,
        // because G2A and Kinguin share one layout fill.
        if (isRunComplete) {
            setupViews()
        } else {
            if (param1 == AppConstant.SELLER_TYPE_G2A || param1 == AppConstant.SELLER_TYPE_KINGUIN) {
                setupViews_G2A()
            } else if (param1 == AppConstant.SELLER_TYPE_GIFT) {
                setupViews_Gift()
            } else {
                setupViews_Topup()
            }
            // Set only after a fill has run, so the seller-type branch runs at most once per
            // fragment instance.
            isRunComplete = true
        }

        return rootView
    }

    /**
     * Fill for G2A and Kinguin orders. It labels delivery as Email, shows the order's email as the
     * contact and hides the request-amount row, region, full price, discount and description. The
     * copy button is shown only when a serial key exists.
     */
    private fun setupViews_G2A() {
        // Head Layout
        // Left Img
        var ivHeadIcon = rootView.findViewById<ImageView>(R.id.order_hsty_detail_iv_head_icon)
        // G2A orders have no separate requested amount, so that whole row is removed from the
        // layout.
        var llReqArea = rootView.findViewById<LinearLayout>(R.id.order_hsty_detail_req_amount_layout)
        llReqArea.visibility = View.GONE

        // A non-empty link gets a rounded frame and a Picasso load; an empty link hides the icon.
        if (orderHistory!!.imgLink.length > 0) {
            // Square Round Image
            val drawableBg = context!!.getDrawable(R.drawable.shape_rectangle_rounded) as GradientDrawable?
            ivHeadIcon.background = drawableBg
            // clipToOutline clips the image to the outline of the rounded-rectangle background, so
            // the loaded picture takes its rounded corners.
            ivHeadIcon.clipToOutline = true
            // Request Image from Server
            Picasso.get().load(orderHistory!!.imgLink).into(ivHeadIcon)

        } else {
            ivHeadIcon.visibility = View.GONE
        }
        // This runs after either branch above, so for this seller type the head icon always ends
        // hidden, even when a Picasso load was started.
        ivHeadIcon.visibility = View.GONE

        // Title
        val tvTitle = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_head_title)
        tvTitle.text = orderHistory!!.productName
        // Region (gone)
        val tvRegion = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_head_resion)
        tvRegion.visibility = View.GONE
        // Price
        val tvPrice = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_price)
        // The price is shown as raw text with a suffix, for example price "1500" becomes "1500 GST
        // POINT"; no number parsing or formatting takes place.
        val strPrice = orderHistory!!.price + " GST POINT"
        tvPrice.text = strPrice
        // Full price & 할인 (gone)
        val tvFullPrice = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_full_price)
        tvFullPrice.visibility = View.GONE
        val tvDiscountRate = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_discount)
        tvDiscountRate.visibility = View.GONE
        // Delivery
        val tvDeliveryType = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_delivery)
        tvDeliveryType.text = "Email"

        // DIV Left Layout
        // 주문 일자
        val tvOrderDate = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_order_date)
        tvOrderDate.text = orderHistory!!.date
        // 거래 번호
        val tvTranNo = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_order_no)
        tvTranNo.text = orderHistory!!.transNo
        // 구매수량
        val tvQty = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_order_ea)
        tvQty.text = orderHistory!!.qty
        // 전달 연락처
        val tvDelivery = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_delivery_email)
        tvDelivery.text = orderHistory!!.email
        // 결제 금액
        val tvPaymentValue = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_payment_price)
        tvPaymentValue.text = orderHistory!!.price + " GST POINT"
        // 진행 상태
        val tvStatus = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_payment_status)
        // Maps the one-letter status code to a label. A code other than W, P or C leaves the text
        // view with whatever text the layout gave it.
        if (orderHistory!!.status == "W") {
            tvStatus.text = "Waiting for payment"
        } else if (orderHistory!!.status == "P") {
            tvStatus.text = "Payment finished"
        } else if (orderHistory!!.status == "C") {
            tvStatus.text = "Order completed"
        }

        // DIV Right Layout
        val tvSerialKey = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_product_key)
        val btnCopy: ViewThemeButton = rootView.findViewById(R.id.order_hsty_detail_btn_copy)

        // The literal text "null" counts as no key, the same as an empty string, so neither case
        // shows a copy button.
        if (orderHistory!!.serialKey.length > 0 && orderHistory!!.serialKey != "null") {
            // Text
            tvSerialKey.text = orderHistory!!.serialKey
            // Copy Button Clicked event
            btnCopy.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The key is read again at click time from orderHistory and checked again
                    // before it goes to the clipboard under the label "SerialKey".
                    val order = orderHistory!!
                    if (order.serialKey.length > 0 && order.serialKey != "null") {
                        gObj.setClipboardCopy(context!!, "SerialKey", order.serialKey)
                    }
                }
            })
        } else {
            btnCopy.visibility = View.GONE
            // A single space is written so the text view keeps some content when there is no key.
            tvSerialKey.text = " "
        }

        // Description
        val tvDesc = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_desc)
        tvDesc.visibility = View.GONE
    }

    /**
     * Fill for top-up orders, the default for any unmatched seller type. It labels delivery as
     * Mobile and shows the mobile number as the contact. It shows both the requested amount
     * (orgPrice) and the paid price, and removes the whole serial-key row when no key exists.
     */
    private fun setupViews_Topup() {
        // Head Layout
        // Left Img
        var ivHeadIcon = rootView.findViewById<ImageView>(R.id.order_hsty_detail_iv_head_icon)
        // Unlike the G2A fill, the icon stays visible here whenever a link is present.
        if (orderHistory!!.imgLink.length > 0) {
            // Square Round Image
            val drawableBg = context!!.getDrawable(R.drawable.shape_rectangle_rounded) as GradientDrawable?
            ivHeadIcon.background = drawableBg
            ivHeadIcon.clipToOutline = true
            // Request Image from Server
            Picasso.get().load(orderHistory!!.imgLink).into(ivHeadIcon)

        } else {
            ivHeadIcon.visibility = View.GONE
        }
        // Title
        val tvTitle = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_head_title)
        // Falls back to the product id when the name is empty; for example, productId "123" shows
        // "Product: 123".
        if (orderHistory!!.productName.length > 0) {
            tvTitle.text = orderHistory!!.productName
        } else {
            tvTitle.text = "Product: ${orderHistory!!.productId}"
        }
        // Region
        val tvRegion = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_head_resion)
        // The region row is shown only for a non-empty country code, for example "Region: KR";
        // otherwise it is removed.
        if (orderHistory!!.countryCode.length > 0) {
            tvRegion.text = "Region: ${orderHistory!!.countryCode}"
        } else {
            tvRegion.visibility = View.GONE
        }
        // Price
        val tvPrice = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_price)
        val strPrice = orderHistory!!.price + " GST POINT"
        tvPrice.text = strPrice

        // Full price Layout & 할인 Layout (gone)
        var llFullPriceArea = rootView.findViewById<LinearLayout>(R.id.order_hsty_detail_full_price_layout)
        // The full-price and discount rows are hidden as whole layouts here, while the G2A fill
        // hides only the individual text views.
        llFullPriceArea.visibility = View.GONE
        var llDiscountArea = rootView.findViewById<LinearLayout>(R.id.order_hsty_detail_discount_layout)
        llDiscountArea.visibility = View.GONE
        // Delivery
        val tvDeliveryType = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_delivery)
        tvDeliveryType.text = "Mobile"

        // DIV Left Layout
        // 주문 일자
        val tvOrderDate = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_order_date)
        tvOrderDate.text = orderHistory!!.date
        // 거래 번호
        val tvTranNo = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_order_no)
        tvTranNo.text = orderHistory!!.transNo
        // 구매수량
        val tvQty = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_order_ea)
        tvQty.text = orderHistory!!.qty
        // 전달 연락처
        val tvDelivery = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_delivery_email)
        tvDelivery.text = orderHistory!!.mobile
        // 결제 요청 금액 (원금)
        val tvReqAmount = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_request_price)
        // orgPrice is the requested amount, shown next to price, which is the amount actually
        // paid, and both carry the same suffix.
        tvReqAmount.text = orderHistory!!.orgPrice + " GST POINT"
        // 결제 금액
        val tvPaymentValue = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_payment_price)
        tvPaymentValue.text = orderHistory!!.price + " GST POINT"
        // 진행 상태
        val tvStatus = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_payment_status)
        if (orderHistory!!.status == "W") {
            tvStatus.text = "Waiting for payment"
        } else if (orderHistory!!.status == "P") {
            tvStatus.text = "Payment finished"
        } else if (orderHistory!!.status == "C") {
            tvStatus.text = "Order completed"
        }

        // DIV Right Layout
        var llSerialKeyArea = rootView.findViewById<LinearLayout>(R.id.order_hsty_detail_product_key_layout)
        val tvSerialKey = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_product_key)
        val btnCopy: ViewThemeButton = rootView.findViewById(R.id.order_hsty_detail_btn_copy)

        if (orderHistory!!.serialKey.length > 0 && orderHistory!!.serialKey != "null") {
            // Text
            tvSerialKey.text = orderHistory!!.serialKey
            // Copy Button Clicked event
            btnCopy.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val order = orderHistory!!
                    if (order.serialKey.length > 0 && order.serialKey != "null") {
                        gObj.setClipboardCopy(context!!, "SerialKey", order.serialKey)
                    }
                }
            })
        } else {
            // Only this fill removes the whole serial-key row; the G2A and gift fills hide just
            // the copy button and blank the text.
            llSerialKeyArea.visibility = View.GONE
            btnCopy.visibility = View.GONE
            tvSerialKey.text = " "
        }

        // Description
        val tvDesc = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_desc)
        tvDesc.visibility = View.GONE
    }

    /**
     * Fill for gift orders. It matches the top-up header (image, name or id fallback, region),
     * uses Email delivery like G2A and hides the request-amount row.
     */
    private fun setupViews_Gift() {
        // Head Layout
        // Left Img
        var llReqArea = rootView.findViewById<LinearLayout>(R.id.order_hsty_detail_req_amount_layout)
        llReqArea.visibility = View.GONE
        var ivHeadIcon = rootView.findViewById<ImageView>(R.id.order_hsty_detail_iv_head_icon)
        // A non-empty link gets the rounded frame and a Picasso load; an empty link hides the
        // icon.
        if (orderHistory!!.imgLink.length > 0) {
            // Square Round Image
            val drawableBg = context!!.getDrawable(R.drawable.shape_rectangle_rounded) as GradientDrawable?
            ivHeadIcon.background = drawableBg
            ivHeadIcon.clipToOutline = true
            // Request Image from Server
            Picasso.get().load(orderHistory!!.imgLink).into(ivHeadIcon)

        } else {
            ivHeadIcon.visibility = View.GONE
        }
        // Title
        val tvTitle = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_head_title)
        if (orderHistory!!.productName.length > 0) {
            tvTitle.text = orderHistory!!.productName
        } else {
            tvTitle.text = "Product: ${orderHistory!!.productId}"
        }
        // Region
        val tvRegion = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_head_resion)
        if (orderHistory!!.countryCode.length > 0) {
            tvRegion.text = "Region: ${orderHistory!!.countryCode}"
        } else {
            tvRegion.visibility = View.GONE
        }
        // Price
        val tvPrice = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_price)
        val strPrice = orderHistory!!.price + " GST POINT"
        tvPrice.text = strPrice

        // Full price Layout & 할인 Layout (gone)
        var llFullPriceArea = rootView.findViewById<LinearLayout>(R.id.order_hsty_detail_full_price_layout)
        llFullPriceArea.visibility = View.GONE
        var llDiscountArea = rootView.findViewById<LinearLayout>(R.id.order_hsty_detail_discount_layout)
        llDiscountArea.visibility = View.GONE
        // Delivery
        val tvDeliveryType = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_delivery)
        tvDeliveryType.text = "Email"

        // DIV Left Layout
        // 주문 일자
        val tvOrderDate = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_order_date)
        tvOrderDate.text = orderHistory!!.date
        // 거래 번호
        val tvTranNo = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_order_no)
        tvTranNo.text = orderHistory!!.transNo
        // 구매수량
        val tvQty = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_order_ea)
        tvQty.text = orderHistory!!.qty
        // 전달 연락처
        val tvDelivery = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_delivery_email)
        tvDelivery.text = orderHistory!!.email
        // 결제 금액
        val tvPaymentValue = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_payment_price)
        tvPaymentValue.text = orderHistory!!.price + " GST POINT"
        // 진행 상태
        val tvStatus = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_payment_status)
        if (orderHistory!!.status == "W") {
            tvStatus.text = "Waiting for payment"
        } else if (orderHistory!!.status == "P") {
            tvStatus.text = "Payment finished"
        } else if (orderHistory!!.status == "C") {
            tvStatus.text = "Order completed"
        }

        // DIV Right Layout
        val tvSerialKey = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_product_key)
        val btnCopy: ViewThemeButton = rootView.findViewById(R.id.order_hsty_detail_btn_copy)

        // The literal text "null" and an empty string both count as no key.
        if (orderHistory!!.serialKey.length > 0 && orderHistory!!.serialKey != "null") {
            // Text
            tvSerialKey.text = orderHistory!!.serialKey
            // Copy Button Clicked event
            btnCopy.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val order = orderHistory!!
                    if (order.serialKey.length > 0 && order.serialKey != "null") {
                        gObj.setClipboardCopy(context!!, "SerialKey", order.serialKey)
                    }
                }
            })
        } else {
            btnCopy.visibility = View.GONE
            tvSerialKey.text = " "
        }

        // Description
        val tvDesc = rootView.findViewById<TextView>(R.id.order_hsty_detail_tv_desc)
        tvDesc.visibility = View.GONE
    }

    /**
     * Builds a JSON body with the item id, posts it through HttpAsyncTask to the G2A detail API,
     * and on success stores the parsed fields in a new ItemInfoDetail before calling
     * setupViews_G2A. Any failure ends in a dialog, a snackbar or a printed stack trace; nothing
     * is thrown to the caller.
     */
    private fun requestDetailInfoWithServerCall(itemId: String) {
        // 요청 Json 생성
        var requestJson: JSONObject = JSONObject()
        try {
            requestJson.put("id", itemId)
            // pageSize and pageNum are sent as empty strings rather than left out of the body.
            requestJson.put("pageSize", "")
            requestJson.put("pageNum", "")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, requestJson.toString())

        var msg = getString(R.string.loading_msg) + "..."
        // activity!! requires the fragment to be attached when the request starts; the loading
        // message is passed to the task.
        val httpAsyncTask = HttpAsyncTask(activity!!, true, msg, null)
        httpAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                // The response can arrive after the fragment is detached; returning here keeps the
                // activity!! calls below from throwing.
                if (!isAdded) return
                // Check for network error
                if (response == AppConstant.NETWORK_ERROR || response.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    return
                }
                try {
                    val jsonObj = JSONObject(response)
                    Log.d(TAG, jsonObj.toString())
                    // Any missing key in the response makes getString or getJSONObject throw
                    // JSONException, which jumps to the catch block and only prints the stack
                    // trace.
                    val statusCode = jsonObj.getString("statusCode")
                    if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                        val tObj = jsonObj.getJSONObject("data")

                        // Parse item detail
                        val tId = tObj.getString("id")
                        val tName = tObj.getString("name")
                        val tQty = tObj.getString("qty")
                        val tPrice = tObj.getString("price")
                        val tListPrice = tObj.getString("listprice")
                        val tDiscountRate = tObj.getString("discountRate")
                        val tDesc = tObj.getString("description")
                        val tRegion = tObj.getString("region")
                        // Each image entry's type letter picks one of four link slots. A later
                        // entry of the same type overwrites an earlier one, and unknown types are
                        // skipped. Example: entries t:A, s:B, t:C leave t=C, s=B, and c and b
                        // empty.
                        val tImages = tObj.getJSONArray("images")
                        val tImgCount = tImages.length()
                        var tImgLink_t: String = ""
                        var tImgLink_s: String = ""
                        var tImgLink_c: String = ""
                        var tImgLink_b: String = ""
                        if (tImgCount > 0) {
                            for (i in 0 until tImgCount) {
                                val uObj = tImages.getJSONObject(i)
                                val imgType = uObj.getString("type")
                                if (imgType == "t") {
                                    tImgLink_t = uObj.getString("url")
                                } else if (imgType == "s") {
                                    tImgLink_s = uObj.getString("url")
                                } else if (imgType == "c") {
                                    tImgLink_c = uObj.getString("url")
                                } else if (imgType == "b") {
                                    tImgLink_b = uObj.getString("url")
                                }
                            }
                        } else {
                            // These reset the links to the same empty values they were given when
                            // declared.
                            tImgLink_t = ""
                            tImgLink_s = ""
                            tImgLink_c = ""
                            tImgLink_b = ""
                        }
                        // Store item detail
                        itemInfoDetail = null
                        itemInfoDetail = ItemInfoDetail()
                        val item = itemInfoDetail!!
                        item.itemId = tId
                        item.name = tName
                        item.qty = tQty
                        item.price = tPrice
                        item.fullPrice = tListPrice
                        item.discountRate = tDiscountRate
                        item.desc = tDesc
                        item.region = tRegion
                        // The seller type is fixed to G2A whatever param1 holds, matching the G2A
                        // fill called next.
                        item.sellerType = AppConstant.SELLER_TYPE_G2A
                        item.imgLink_t = tImgLink_t
                        item.imgLink_s = tImgLink_s
                        item.imgLink_c = tImgLink_c
                        item.imgLink_b = tImgLink_b
                        setupViews_G2A()
                    } else {
                        // A non-success status is shown in a long snackbar with the server's
                        // message; if the "message" key is missing, the JSONException is caught
                        // below and no snackbar appears.
                        val statusMsg = "statusCode: $statusCode\nmessage: ${jsonObj.getString("message")}"
                        Log.d(TAG, statusMsg)
                        val snackBar = Snackbar.make(activity!!.findViewById<View>(android.R.id.content), statusMsg, Snackbar.LENGTH_LONG)
                        snackBar.show()
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
        // The listener is attached before execute, so the callback is registered before the
        // request starts; the body is sent as the string form of requestJson.
        val serviceUrl = GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_TAB_GAME_G2A_DETAIL)
        httpAsyncTask.execute(serviceUrl, "POST", requestJson.toString())
    }

    private fun backAndCloseProcedure() {
        // "1" returns through the activity's back handling, for example to an earlier fragment.
        // Any other value, null included, closes the whole activity through gObj.
        if (param2 == "1") {
            activity!!.onBackPressed()
        } else {
            gObj.finishActivityWithAnimation(activity!!)
        }
    }

    /**
     * Called in place of the seller-type fill when isRunComplete is already set. Its body is
     * empty, so on that path the views keep the text the layout inflated with.
     */
    private fun setupViews() {
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment OrderHstyDetailFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String, param3: OrderHistory) =
            OrderHstyDetailFragment().apply {
                // Arguments survive fragment re-creation, so onCreate can read these values back;
                // the order travels as a Serializable value.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                    putSerializable(ARG_PARAM3, param3)
                }
            }
    }
}
