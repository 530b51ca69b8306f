/*
 * Shows the detail screen for one item passed in through the fragment arguments, and lets the user
 * start a purchase. For the two seller types checked in onCreateView, it first POSTs the item id
 * to a detail endpoint, builds itemInfoDetail from the JSON reply and only then fills the views.
 * For the other seller types, setupViews builds itemInfoDetail directly from itemInfo. setupViews
 * picks one of three view builders by seller type. Each builder wires the buy button to
 * checkLoginAndBuyOrderPayment, which opens the order screen with itemInfoDetail or asks the user
 * to sign in. isRunComplete keeps the request from being sent again when the view is recreated.
 */
package com.tellania.kwapp.common

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.ItemInfo
import com.tellania.kwapp.model.ItemInfoDetail
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.views.ViewThemeButton
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds itemInfo and itemInfoDetail across view recreations, so they outlive a single rootView
 * when the fragment is replaced and later popped back from the back stack.
 */
class ItemDetailFragment : Fragment() {

    private val TAG: String = "ItemDetailFragment"

    /**
     * Read from the arguments but not used by any code in this class.
     */
    private var param1: String? = null
    /**
     * Decides how the toolbar back arrow leaves the screen: "1" goes back through the activity,
     * and any other value or null finishes the activity.
     */
    private var param2: String? = null
    /**
     * Every view builder dereferences this with !!, so the fragment must be created through
     * newInstance with a non-null ItemInfo.
     */
    private var itemInfo: ItemInfo? = null
    /**
     * Assigned in onCreate, which the fragment lifecycle runs before onCreateView, where it is
     * first used.
     */
    private lateinit var gObj: GlobalSingleton
    /**
     * Reassigned on every onCreateView. The view builders and the network callback all look views
     * up through it, so they must run after inflation.
     */
    private lateinit var rootView: View

    /**
     * Set to true on the first onCreateView. A later onCreateView, such as after returning from
     * the back stack, calls setupViews with the itemInfoDetail already held and sends no new
     * request.
     */
    private var isRunComplete: Boolean = false
    /**
     * Filled either by the server reply or inside setupViews, and handed to BuyOrderFragment when
     * the user buys.
     */
    private var itemInfoDetail: ItemInfoDetail? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If there are no arguments, all three fields stay null. If there are arguments but
        // "param3" is missing, the non-null cast throws.
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
            itemInfo = it.getSerializable("param3") as ItemInfo
        }
        /************************************************************************************************
         *  1. Get Global Object
         ************************************************************************************************/
        gObj = GlobalSingleton.getInstance()
    }

    /**
     * Inflates the layout, sets up the toolbar, then either fills the views at once or waits for
     * the detail request to finish before filling them.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_item_detail, container, false)


        /************************************************************************************************
         *  2. Init Toolbar
         ************************************************************************************************/
        val mToolbar = rootView.findViewById<Toolbar>(R.id.item_detail_toolbar)
        mToolbar.setTitle("Detail")
        // context!! holds here because onCreateView runs only while the fragment is attached.
        mToolbar.setTitleTextColor(gObj.getColor(context!!, android.R.color.white))
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // The navigation arrow does not pop anything itself; backAndCloseProcedure chooses between
        // popping and finishing based on param2.
        mToolbar.setNavigationOnClickListener {
            backAndCloseProcedure()
        }


        /************************************************************************************************
         *  3. Title TextView Setting
         ************************************************************************************************/
        if (isRunComplete) {
            // This is the view-recreation path: the new rootView is refilled from the
            // itemInfoDetail kept from the first run.
            setupViews()
        } else {
            // The flag is set before the request starts, so a recreated view takes the reuse path
            // even if the reply has not arrived yet.
            isRunComplete = true

            // These two seller types have no local detail data. Their views are filled from the
            // server reply callback instead of here.
            if (itemInfo!!.sellerType == AppConstant.SELLER_TYPE_G2A || itemInfo!!.sellerType == AppConstant.SELLER_TYPE_KINGUIN) {
                // G2A or KINGUIN
                requestDetailInfoWithServerCall(itemInfo!!.id, "20", "0")
            } else {
                // Other Types
                setupViews()
            }
        }

        // Return
        return rootView
    }

    /**
     * The keys written here must match the ones read in onCreate. putSerializable requires
     * ItemInfo to be Serializable.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String, param3: ItemInfo) =
            ItemDetailFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                    putSerializable("param3", param3)
                }
            }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * Showing or hiding this fragment triggers no refresh of its views.
     */
    override fun onHiddenChanged(hidden: Boolean) {
    }

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Chooses how to build itemInfoDetail and which view builder to call. The two server-backed
     * types reuse the fetched detail. Gift and all other types rebuild it from itemInfo every time
     * this runs.
     */
    private fun setupViews() {
        if (itemInfo!!.sellerType == AppConstant.SELLER_TYPE_G2A || itemInfo!!.sellerType == AppConstant.SELLER_TYPE_KINGUIN) {
            // G2A Views
            if (itemInfoDetail!!.discountRate.startsWith("0.")) {
                itemInfoDetail!!.discountRate = itemInfoDetail!!.discountRate.toBigDecimal().movePointRight(2).toPlainString()
            }

            setupViews_G2A()
        } else if (itemInfo!!.sellerType == AppConstant.SELLER_TYPE_GIFT) {
            // GIFT Views
            itemInfoDetail = null
            itemInfoDetail = ItemInfoDetail()
            itemInfoDetail!!.apply {
                countryCode = itemInfo!!.countryCode
                productId = itemInfo!!.productId
                catalogId = itemInfo!!.catalogId
                name = itemInfo!!.name
                qty = itemInfo!!.baseAmount
                sellerType = itemInfo!!.sellerType
                desc = itemInfo!!.desc
                region = itemInfo!!.region
                discountRate = "0"
                price = itemInfo!!.priceUsd
                fullPrice = itemInfo!!.basePrice
                paymentHash = itemInfo!!.paymentHash
                imgLink_t = itemInfo!!.imgLink
                imgLink_s = itemInfo!!.imgLink
                imgLink_c = itemInfo!!.imgLink
                imgLink_b = itemInfo!!.imgLink
                amountLists = itemInfo!!.amountLists
            }

            setupViews_GIFT()

        } else {
            // Other Views
            itemInfoDetail = null
            itemInfoDetail = ItemInfoDetail()

            itemInfoDetail!!.apply {
                itemId = itemInfo!!.code
                name = itemInfo!!.name
                qty = "1"
                sellerType = itemInfo!!.sellerType
                price = itemInfo!!.priceUsd
                fullPrice = itemInfo!!.priceUsd
                discountRate = "0"
                desc = itemInfo!!.desc
                region = itemInfo!!.region
                minAmount = itemInfo!!.minAmount
                maxAmount = itemInfo!!.maxAmount
                imgLink_t = itemInfo!!.imgLink
                imgLink_s = itemInfo!!.imgLink
                imgLink_c = itemInfo!!.imgLink
                imgLink_b = itemInfo!!.imgLink
                amountLists = itemInfo!!.amountLists
                hashLists = itemInfo!!.hashLists
                paymentHash = itemInfo!!.paymentHash
            }

            setupViews_TOPUP()
        }
    }

    /**
     * Fills the layout for the server-backed types. The header image still comes from
     * itemInfo.imgLink, not from the image URLs in the reply.
     */
    private fun setupViews_G2A() {
        val viewObj_IV_head_icon = rootView.findViewById<ImageView>(R.id.item_detail_iv_head_icon)

        // The rounded drawable becomes the background. setClipToOutline then clips the loaded
        // picture to that rounded outline.
        val gDrawable = context!!.getDrawable(R.drawable.shape_rectangle_rounded) as GradientDrawable?
        viewObj_IV_head_icon.apply {
            background = gDrawable
            setClipToOutline(true)
            // An empty link falls back to the bundled game image instead of handing an empty path
            // to Picasso.
            if (itemInfo!!.imgLink.isNotEmpty()) {
                Picasso.get().load(itemInfo!!.imgLink).into(viewObj_IV_head_icon)
            } else {
                setImageResource(R.drawable.img_default_game)
            }
        }

        // TextView
        rootView.findViewById<TextView>(R.id.item_detail_tv_head_title).apply {
            text = itemInfoDetail!!.name
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_head_desc).apply {
            text = "Region: " + itemInfoDetail!!.region
            setTextColor(gObj.getColor(this@ItemDetailFragment.context!!, R.color.colorAccent))
        }

        // The header price is hidden. Prices appear in the price rows below instead.
        rootView.findViewById<TextView>(R.id.item_detail_tv_head_price).apply {
            setVisibility(View.GONE)
        }

        // Price
        rootView.findViewById<TextView>(R.id.item_detail_tv_price).apply {
            // Both prices are server strings shown with the point unit appended, with no number
            // formatting. For example, "12.5" shows as "12.5 GST POINT".
            text = itemInfoDetail!!.price + " GST POINT"
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_full_price).apply {
            text = itemInfoDetail!!.fullPrice + " GST POINT"
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_delivery).apply {
            text = "Email"
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_discount).apply {
            // By this point the rate is in percent, so "15" shows as "15%".
            text = itemInfoDetail!!.discountRate + "%"
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_desc_title).apply {
            setVisibility(View.GONE)
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_desc).apply {
            // The description is treated as HTML, so markup in the server text renders as styled
            // text instead of raw tags.
            text = HtmlCompat.fromHtml(itemInfoDetail!!.desc, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }

        // Buy Button
        rootView.findViewById<ViewThemeButton>(R.id.item_detail_btn_buy).apply {
            setOnClickListener {
                // buy button click
                checkLoginAndBuyOrderPayment()
            }
        }

        // AddToCart Button
        rootView.findViewById<Button>(R.id.item_detail_btn_addtocart).apply {
            // The add-to-cart button gets an empty listener and is hidden, so the buy button is
            // the only action.
            setOnClickListener {

            }
            setVisibility(View.GONE)
        }
    }

    /**
     * Fills the layout for the non-gift local types. The price row shows a range, a list of
     * amounts, or a single price.
     */
    private fun setupViews_TOPUP() {
        val viewObj_IV_head_icon = rootView.findViewById<ImageView>(R.id.item_detail_iv_head_icon)
        viewObj_IV_head_icon.apply {
            if (itemInfo!!.imgLink.isNotEmpty()) {
                Picasso.get().load(itemInfo!!.imgLink).into(viewObj_IV_head_icon)
            } else {
                setImageResource(R.drawable.img_default_mobile)
            }
        }

        // TextView
        rootView.findViewById<TextView>(R.id.item_detail_tv_head_title).apply {
            text = itemInfoDetail!!.name
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_head_desc).apply {
            text = "Region: " + itemInfoDetail!!.region
            setTextColor(gObj.getColor(this@ItemDetailFragment.context!!, R.color.colorAccent))
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_head_price).apply {
            setVisibility(View.GONE)
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_price).apply {
            var tempStr = StringBuilder()

            // For range input the row reads "min GST POINT ~ max GST POINT". For example, min "5"
            // and max "50" give "5 GST POINT ~ 50 GST POINT".
            if (itemInfoDetail!!.sellerType == AppConstant.SELLER_TYPE_MOBILE_RANGE_INPUT) {
                tempStr.append(itemInfoDetail!!.minAmount)
                tempStr.append(" GST POINT")
                tempStr.append(" ~ ")
                tempStr.append(itemInfoDetail!!.maxAmount)
                tempStr.append(" GST POINT")
            } else {
                // Amounts are joined with ", " and the unit is added once at the end. For example,
                // ["10", "20", "30"] gives "10, 20, 30 GST POINT". An empty list falls back to the
                // single price.
                if (itemInfoDetail!!.amountLists.size > 0) {
                    for (i: Int in 0 until itemInfoDetail!!.amountLists.size) {
                        tempStr.append(itemInfoDetail!!.amountLists[i])

                        if (i < itemInfoDetail!!.amountLists.size - 1) {
                            tempStr.append(", ")
                        }
                    }

                    tempStr.append(" GST POINT")
                } else {
                    tempStr.append(itemInfoDetail!!.price + " GST POINT")
                }
            }

            text = tempStr.toString()
        }

        // The whole full-price row is hidden, because setupViews set fullPrice equal to price for
        // these types.
        rootView.findViewById<LinearLayout>(R.id.item_detail_full_price_layout).apply {
            setVisibility(View.GONE)
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_discount).apply {
            text = itemInfoDetail!!.discountRate + "%"
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_delivery).apply {
            text = "MobilePhone"
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_desc_title).apply {
            setVisibility(View.GONE)
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_desc).apply {
            // The description area shows the item name, not the desc copied from itemInfo.
            text = itemInfoDetail!!.name
        }

        rootView.findViewById<ViewThemeButton>(R.id.item_detail_btn_buy).apply {
            setOnClickListener {
                // buy button click
                checkLoginAndBuyOrderPayment()
            }
        }

        rootView.findViewById<Button>(R.id.item_detail_btn_addtocart).apply {
            setOnClickListener {

            }
            setVisibility(View.GONE)
        }
    }

    /**
     * Fills the layout for gift items. It is like the top-up builder, but with a different default
     * image and a different way of showing amounts.
     */
    private fun setupViews_GIFT() {
        val viewObj_IV_head_icon = rootView.findViewById<ImageView>(R.id.item_detail_iv_head_icon)
        viewObj_IV_head_icon.apply {
            if (itemInfo!!.imgLink.isNotEmpty()) {
                Picasso.get().load(itemInfo!!.imgLink).into(viewObj_IV_head_icon)
            } else {
                setImageResource(R.drawable.img_default_giftcard)
            }
        }

        // TextView
        rootView.findViewById<TextView>(R.id.item_detail_tv_head_title).apply {
            text = itemInfoDetail!!.name
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_head_desc).apply {
            text = "Region: " + itemInfoDetail!!.region
            setTextColor(gObj.getColor(this@ItemDetailFragment.context!!, R.color.colorAccent))
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_head_price).apply {
            setVisibility(View.GONE)
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_price).apply {
            var tempStr = StringBuilder()

            // Each amount is followed by a single space and no unit is added. For example, ["10",
            // "25"] gives "10 25 ". Only the fallback price gets " GST POINT".
            if (itemInfoDetail!!.amountLists.size > 0) {
                for (i: Int in 0 until itemInfoDetail!!.amountLists.size) {
                    tempStr.append(itemInfoDetail!!.amountLists[i]).append(" ")
                }
            } else {
                tempStr.append(itemInfoDetail!!.price + " GST POINT")
            }

            text = tempStr.toString()
        }

        rootView.findViewById<LinearLayout>(R.id.item_detail_full_price_layout).apply {
            setVisibility(View.GONE)
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_discount).apply {
            text = itemInfoDetail!!.discountRate + "%"
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_delivery).apply {
            text = "Email"
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_desc_title).apply {
            setVisibility(View.GONE)
        }

        rootView.findViewById<TextView>(R.id.item_detail_tv_desc).apply {
            // Here the description is set as plain text, unlike the HTML parsing in
            // setupViews_G2A.
            text = itemInfoDetail!!.desc
        }

        rootView.findViewById<ViewThemeButton>(R.id.item_detail_btn_buy).apply {
            setOnClickListener {
                // buy button click
                checkLoginAndBuyOrderPayment()
            }
        }

        rootView.findViewById<Button>(R.id.item_detail_btn_addtocart).apply {
            setOnClickListener {

            }
            setVisibility(View.GONE)
        }
    }

    /**
     * Buying needs both the login flag and a non-empty user id. If either fails, the sign-in
     * prompt is shown instead.
     */
    private fun checkLoginAndBuyOrderPayment() {
        // buy button click
        if (gObj.loginAccount.isLogin) {
            if (gObj.loginAccount.accountStorage.userId.isNotEmpty()) {
                val fragmentActivity = activity!!

                val nextFragment: Fragment
                nextFragment = BuyOrderFragment.newInstance("", "1", itemInfoDetail!!)

                val manager = fragmentActivity.supportFragmentManager
                val transaction = manager.beginTransaction()
                // replace plus addToBackStack keeps this fragment instance. Pressing back
                // recreates its view, and the isRunComplete path then refills it.
                transaction.replace(R.id.content_fragment_layout, nextFragment)
                transaction.addToBackStack(null)
                transaction.commit()
                return
            }
        }

        // The dialog cannot be dismissed by back or by tapping outside, so the user must choose
        // sign in or cancel.
        val builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
        builder.setTitle(getString(R.string.notice))
        builder.setMessage(getString(R.string.sign_in_request_msg))
        builder.setCancelable(false)
        builder.setPositiveButton(
            R.string.ok,
            DialogInterface.OnClickListener { _: DialogInterface, _: Int ->
                val fragmentActivity = activity!!

                val nextFragment: Fragment
                // Sign-in opens in the same container and is added to the back stack, so back
                // returns to this detail screen.
                nextFragment = SigninFragment.newInstance("", "")

                val manager = fragmentActivity.supportFragmentManager
                val transaction = manager.beginTransaction()
                transaction.replace(R.id.content_fragment_layout, nextFragment)
                transaction.addToBackStack(null)
                transaction.commit()
            })

        builder.setNegativeButton(getString(R.string.cancel), DialogInterface.OnClickListener { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.cancel()
        })

        val alertDialog = builder.create()
        // window is non-null once create() returns. Clearing its background lets the dialog
        // theme's own shape show without the default window frame.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
    }

    /**
     * Builds the JSON body, sends it with the progress message, and on success builds
     * itemInfoDetail and calls setupViews. The endpoint depends on the seller type.
     */
    private fun requestDetailInfoWithServerCall(itemId: String, pageSize: String, pageNum: String) {
        var jsonObject = JSONObject()

        try {
            jsonObject.apply {
                put("id", itemId)
                put("pageSize", pageSize)
                put("pageNum", pageNum)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, jsonObject.toString())

        val progressMsg: String = getString(R.string.loading_msg) + "..."
        val gHttpAsyncTask = HttpAsyncTask(activity!!, true, progressMsg, null)
        gHttpAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, urlAct: String) {
                // The reply can arrive after the fragment is detached. Returning here avoids the
                // activity!! calls below.
                if (!isAdded) return
                // A network failure or an empty body shows the error dialog, and the screen stays
                // unfilled.
                if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                } else {
                    try {
                        var jsonObject: JSONObject = JSONObject(result)
                        Log.d(TAG, jsonObject.toString())

                        val statusCode: String = jsonObject.getString("statusCode")
                        // Only the success and error codes are handled. Any other status code
                        // leaves the screen unfilled with only a log; a JSONException from a
                        // missing key or bad body is shown in a snackbar.
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            val jsonObjectTemp = jsonObject.getJSONObject("data")

                            // Each getString throws JSONException when its key is missing. That
                            // skips the rest of the parsing and ends in the snackbar below.
                            val id: String = jsonObjectTemp.getString("id")
                            val name: String = jsonObjectTemp.getString("name")
                            val qty: String = jsonObjectTemp.getString("qty")
                            val price: String = jsonObjectTemp.getString("price")
                            val fullPrice: String = jsonObjectTemp.getString("listprice")
                            val discountRate: String = jsonObjectTemp.getString("discountRate")
                            val desc: String = jsonObjectTemp.getString("description")
                            val region: String = jsonObjectTemp.getString("region")

                            var imageType_t: String = ""
                            var imageType_s: String = ""
                            var imageType_c: String = ""
                            var imageType_b: String = ""

                            // Each image entry has a type and a url. A later entry with the same
                            // type overwrites an earlier one, unknown types are ignored, and
                            // missing types stay "".
                            val jsonArrImgLists = jsonObjectTemp.getJSONArray("images")
                            if (jsonArrImgLists.length() > 0) {
                                for (i: Int in 0 until jsonArrImgLists.length()) {
                                    val jsonObjectTemp_Sub = jsonArrImgLists.getJSONObject(i)
                                    val type = jsonObjectTemp_Sub.getString("type")
                                    if (type == "t") {
                                        imageType_t = jsonObjectTemp_Sub.getString("url")
                                    } else if (type == "s") {
                                        imageType_s = jsonObjectTemp_Sub.getString("url")
                                    } else if (type == "c") {
                                        imageType_c = jsonObjectTemp_Sub.getString("url")
                                    } else if (type == "b") {
                                        imageType_b = jsonObjectTemp_Sub.getString("url")
                                    }
                                }
                            }

                            itemInfoDetail = null
                            itemInfoDetail = ItemInfoDetail()
                            itemInfoDetail!!.apply {
                                this.itemId = id
                                this.name = name
                                this.qty = qty
                                this.price = price
                                this.fullPrice = fullPrice
                                this.discountRate = discountRate
                                this.desc = desc
                                this.region = region
                                // sellerType comes from itemInfo so that setupViews takes the
                                // server-backed branch again.
                                sellerType = itemInfo!!.sellerType
                                imgLink_t = imageType_t
                                imgLink_s = imageType_s
                                imgLink_c = imageType_c
                                imgLink_b = imageType_b
                            }

                            // The server gives the rate as a fraction. Moving the point two places
                            // turns "0.15" into "15" and "0.5" into "50", shown as "15%" and "50%".
                            // setupViews runs the same check again, but "15" no longer starts with
                            // "0.", so it is left alone.
                            if (itemInfoDetail!!.discountRate.startsWith("0.")) {
                                itemInfoDetail!!.discountRate = itemInfoDetail!!.discountRate.toBigDecimal().movePointRight(2).toPlainString()
                            }

                            setupViews()
                        } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                            val errorMessage: String = jsonObject.getString("message")
                            Log.d(TAG, errorMessage)

                            // The snackbar is anchored to the activity content view, not rootView.
                            Snackbar.make(activity!!.findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_LONG).show()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(activity!!, e.message!!)
                    }
                }
            }
        })

        val detailUrl: String
        // Only the two server-backed types reach this method. SELLER_TYPE_KINGUIN uses its own
        // detail endpoint, and the other type uses the remaining one.
        if (itemInfo!!.sellerType == AppConstant.SELLER_TYPE_KINGUIN) {
            detailUrl = GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_TAB_GAME_KINGUIN_DETAIL)
        } else {
            detailUrl = GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_TAB_GAME_G2A_DETAIL)
        }

        // The listener is attached before execute, so the reply is always routed to the callback
        // above.
        gHttpAsyncTask.execute(detailUrl, "POST", jsonObject.toString())
    }

    private fun backAndCloseProcedure() {
        // "1" means the screen sits on a back stack, so back pops it. Otherwise the hosting
        // activity is finished with an animation.
        if (param2 == "1") {
            activity!!.onBackPressed()
        } else {
            gObj.finishActivityWithAnimation(activity!!)
        }
    }
}
