/*
 * Shows the gift products of one brand in one country as a vertical list, fetched from the server
 * with a POST search. newInstance packs the brand, catalog and country into the arguments, and
 * onCreate reads them back. onCreateView builds the toolbar and the list, and starts the search
 * only the first time it runs on this instance. The response listener turns each product into an
 * ItemInfo, refills listArr and rebuilds the adapter. Tapping a row opens ItemDetailFragment for
 * that item, and the toolbar's back arrow either pops back a step or finishes the activity,
 * depending on param2.
 */
package com.tellania.kwapp.common

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.CountryInfo
import com.tellania.kwapp.model.ItemInfo
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.views.RecyclerViewGiftAdapter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GiftDetailListFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Set on the first onCreateView so the search runs once per instance; when the view is rebuilt
     * later, for example on returning from ItemDetailFragment, the list is rebuilt from the items
     * already held in listArr.
     */
    private var isRunComplete = false
    private val TAG = "GiftDetailListFrgmt"

    private var recyclerView: RecyclerView? = null
    private var recyclerViewGiftAdapter: RecyclerViewGiftAdapter? = null
    private lateinit var gObj: GlobalSingleton
    /**
     * Filled only by the server response; setupRecyclerView hands it to the adapter and the click
     * handler indexes it by position, so both must see the same order.
     */
    private val listArr = ArrayList<ItemInfo>()

    private var catalogId: String = ""
    private var catalogName: String = ""
    private var productGroupName: String = ""
    private var productId: String = ""
    private var brandName: String = ""
    private var brandId: String = ""
    private var selCountry: CountryInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
            // These keys must match the ones newInstance writes; the !! and the cast throw if any
            // value is absent, so the fragment is meant to be built through newInstance.
            brandId = it.getString("param3")!!
            brandName = it.getString("param4")!!
            catalogId = it.getString("param5")!!
            selCountry = it.getSerializable("param6") as CountryInfo
        }

        gObj = GlobalSingleton.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View
        view = inflater.inflate(R.layout.fragment_gift_detail_list, container, false)
        val toolbar: Toolbar = view.findViewById(R.id.gift_detail_list_toolbar)
        toolbar.setTitle(brandName)
        toolbar.setTitleTextColor(gObj.getColor(context!!, android.R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            backAndCloseProcedure()
        }

        recyclerView = view.findViewById<RecyclerView>(R.id.gift_detail_list_recyclerview)
        val layoutManager = LinearLayoutManager(getContext())
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.adapter = null

        setupViews()
        if (!isRunComplete) {
            isRunComplete = true
            // Passes an empty product id so the search covers the whole brand; selCountry!! needs
            // the country from the arguments.
            requestGiftCardSearchWithServerCall(selCountry!!.countryCode, brandId, "")

        }

        return view
    }

    private fun setupViews() {
        setupRecyclerView()

    }

    /**
     * Discards any old adapter and builds a new one from listArr instead of notifying the existing
     * one; it runs on each view creation and again after each successful response.
     */
    private fun setupRecyclerView() {
        recyclerViewGiftAdapter = null
        recyclerView!!.adapter = null

        if (listArr.size > 0) {
            // Converts the dp constant to pixels for the current screen density; for example, at a
            // density of 2.0, 100 dp becomes 200 px.
            val itemHeightPx: Int = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                AppConstant.RCYV_ITEM_HEIGHT_GIFT, resources.displayMetrics
            ).toInt()
            val cornerLevel = AppConstant.CORNER_ROUNDED_LV_2
            recyclerViewGiftAdapter = RecyclerViewGiftAdapter(
                context!!, listArr, itemHeightPx,
                cornerLevel
            )
            recyclerView!!.adapter = recyclerViewGiftAdapter

            // OnItemClickListener for list items
            recyclerViewGiftAdapter!!.setItemClick(object :
                RecyclerViewGiftAdapter.ItemClick {
                override fun onClick(
                    view: View,
                    position: Int
                ) {

                    // The position maps straight into listArr; replace plus addToBackStack lets
                    // the back button return to this list.
                    var selItem: ItemInfo = listArr[position]
                    activity!!.supportFragmentManager.beginTransaction()
                        .replace(
                            R.id.content_fragment_layout, ItemDetailFragment.newInstance(
                                "0",
                                "1",
                                selItem
                            )
                        )
                        .addToBackStack(null).commit()
                }

            })
        } else {
            // With no items, an adapter with a null list, zero height and zero corner level is
            // still attached, so the list is never left without one.
            recyclerViewGiftAdapter = RecyclerViewGiftAdapter(
                context!!, null, 0, 0
            ) // add dummy adapter
            recyclerView!!.adapter = recyclerViewGiftAdapter
        }
    }

    /**
     * Builds the JSON body, then runs HttpAsyncTask with a progress message; every result is
     * handled in the listener, which is registered before execute is called.
     */
    private fun requestGiftCardSearchWithServerCall(countryCode: String, brandId: String, productId: String) {
        val jsonRequest = JSONObject()
        try {
            jsonRequest.put("country_code", countryCode)
            jsonRequest.put("brand_id", brandId)
            jsonRequest.put("product_id", productId)

            Log.d(TAG, jsonRequest.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Log.d(TAG, jsonRequest.toString())
        val msgStr = getString(R.string.gift_card_searching) + "..."
        val httpAsyncTask = HttpAsyncTask(activity!!, true, msgStr, null)
        httpAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, url: String) {
                // The response can arrive after the fragment has been detached; returning here
                // keeps the code from using an activity that is gone.
                if (!isAdded) return
                // A network-error marker or an empty body shows the network error dialog and
                // leaves the list as it is.
                if (result == AppConstant.NETWORK_ERROR || result.length == 0) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                } else {
                    try {
                        val jsonMainObj = JSONObject(result)
                        val statusCode = jsonMainObj.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            val subArray: JSONArray? = jsonMainObj.getJSONArray("data")
                            // An empty data array leaves the current items and adapter untouched,
                            // while a non-empty one replaces every item.
                            if (subArray != null && subArray.length() > 0) {
                                val count = subArray.length()
                                if (listArr.size > 0) listArr.clear()
                                for (i in 0 until count) {
                                    val jsonSubObj = subArray.getJSONObject(i)
                                    val productId = jsonSubObj.getString("product_id")
                                    val name = jsonSubObj.getString("product_name")
                                    val desc = jsonSubObj.getString("description")
                                    val brandId = jsonSubObj.getString("brand_id")
                                    val imgLink = jsonSubObj.getString("product_image")
                                    var amount = jsonSubObj.getString("amount")
                                    val paymentHash = jsonSubObj.getString("paymentHash")

                                    // Strips the thousands separators, so "1,250" is stored as
                                    // "1250".
                                    if (amount.contains(",")) {
                                        amount = amount.replace(",", "")
                                    }
                                    val itemData = ItemInfo()
                                    itemData.productId = productId
                                    itemData.name = name
                                    itemData.catalogId = catalogId
                                    itemData.desc = desc
                                    itemData.imgLink = imgLink
                                    // Each product gets a base amount of "1", and the same cleaned
                                    // amount is used as both the base price and the USD price.
                                    itemData.baseAmount = "1"
                                    itemData.sellerType = AppConstant.SELLER_TYPE_GIFT
                                    itemData.basePrice = amount
                                    itemData.priceUsd = amount
                                    itemData.paymentHash = paymentHash
                                    // Region and country code come from the selected country;
                                    // without one, only the region is set, to a fixed fallback.
                                    if (selCountry != null) {
                                        itemData.region = selCountry!!.name
                                        itemData.countryCode = selCountry!!.countryCode
                                    } else  itemData.region = "SINGAPORE"

                                    listArr.add(itemData)
                                }
                                setupRecyclerView()
                            }
                        } else {
                            // A non-success status is logged and shown in a snackbar together with
                            // the server's message.
                            val retMsg =
                                "statusCode: $statusCode\nmessage: ${jsonMainObj.getString("message")}"
                            Log.d(TAG, retMsg)

                            gObj.showSnackBar(activity!!, retMsg)
                        }

                    } catch (e: JSONException) {
                        // A JSON failure partway through the loop stops parsing; items added
                        // before it stay in listArr, but setupRecyclerView is not called.
                        e.printStackTrace()
                        gObj.showSnackBar(activity!!, e.message!!)

                    }
                }
            }
        })

            val urlServer =
                gObj.getServiceUrlWithApi(AppConstant.URL_TAB_CARD_GIFT_LIST)
            // Starts the POST with the URL, the method and the serialized request body as
            // arguments.
            httpAsyncTask.execute(urlServer, "POST", jsonRequest.toString())

    }

    private fun backAndCloseProcedure() {
        // When param2 is "1", this goes back one step inside the activity; any other value
        // finishes the hosting activity with an animation.
        if (param2 == "1")
            activity!!.onBackPressed()
        else
            gObj.finishActivityWithAnimation(activity!!)
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * Stores all six values in the arguments bundle, so they survive when the fragment is
         * re-created; onCreate reads param3 to param6 as brand id, brand name, catalog id and
         * country.
         */
        @JvmStatic
        fun newInstance(
            param1: String,
            param2: String,
            param3: String,
            param4: String,
            param5: String,
            param6: CountryInfo
        ) =
            GiftDetailListFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                    putString("param3", param3)
                    putString("param4", param4)
                    putString("param5", param5)
                    putSerializable("param6", param6)
                }
            }
    }
}
