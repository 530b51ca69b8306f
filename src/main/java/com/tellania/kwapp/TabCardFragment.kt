/*
 * Shows mobile top-up operators for a country in two lists. Tab 1 holds every operator returned
 * for the chosen country. Tab 2 holds up to eight of them, picked from the responses that come in
 * until it first has any. On first view creation the fragment requests operators for a fixed
 * default country. The change-country link opens a dialog with a read-only country field and an
 * optional phone number. Its country button opens a second, searchable picker filled from a server
 * country list, and Search requests operators again. Every request goes through HttpAsyncTask, and
 * the callbacks refill listArrTab1 and listArrTab2 and rebuild the adapters. Tapping a row opens
 * the item detail screen through CommonActivity.
 */
package com.tellania.kwapp

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tellania.kwapp.common.CommonActivity
import com.tellania.kwapp.model.CountryInfo
import com.tellania.kwapp.model.ItemInfo
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.views.RecyclerViewGameAdapter
import com.tellania.kwapp.views.ViewThemeButton

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

class TabCardFragment : Fragment() {
    private val TAG = "TabCardFragment"

    /**
     * Reads the two arguments stored by newInstance and looks up the shared GlobalSingleton.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments != null) {
            param1 = arguments!!.getString("param1")
            param2 = arguments!!.getString("param2")
        }

        gObj = GlobalSingleton.getInstance()
    }

    /**
     * Builds both RecyclerViews with vertical layout managers and no adapter. The adapters are
     * attached only when a response arrives, or when tab 2 is first opened.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_tab_card, container, false)
        recyclerViewTab1 = rootView.findViewById(R.id.tab_card_topup_tab1_recyclerview)
        val linearLayoutManagerTab1 = LinearLayoutManager(context)
        linearLayoutManagerTab1.orientation = LinearLayoutManager.VERTICAL
        recyclerViewTab1.layoutManager = linearLayoutManagerTab1
        recyclerViewTab1.setHasFixedSize(true)
        recyclerViewTab1.adapter = null

        recyclerViewTab2 = rootView.findViewById(R.id.tab_card_topup_tab2_recyclerview)
        val linearLayoutManagerTab2 = LinearLayoutManager(context)
        linearLayoutManagerTab2.orientation = LinearLayoutManager.VERTICAL
        recyclerViewTab2.layoutManager = linearLayoutManagerTab2
        recyclerViewTab2.setHasFixedSize(true)
        recyclerViewTab2.adapter = null

        btnCardTopupTab1 = rootView.findViewById(R.id.tab_card_topup_btn_tab1)
        btnCardTopupTab2 = rootView.findViewById(R.id.tab_card_topup_btn_tab2)
        tvListTitle = rootView.findViewById(R.id.tab_card_topup_tab_tv_title)
        tvChangeCountry = rootView.findViewById(R.id.tab_card_topup_tab1_tv_change_country)

        btnOtherLayoutTab2 = rootView.findViewById(R.id.tab_card_topup_tab2_btn_layout)

        setupViews()


        // isRunComplete is a field, so the default request runs once per fragment instance. A view
        // rebuilt later gets no new request.
        if (!isRunComplete) {
            isRunComplete = true
            // Default country used for the first request. The phone number is left empty.
            val countryName = "SINGAPORE" // Singapore
            val countryCode = "SG" // Singapore
            val phoneNum = ""
            requestTopupListWithServerCall_New(countryName, countryCode, phoneNum)
        }

        return rootView
    }

    /**
     * Wires the two tab buttons and the change-country dialog. The dialog's country button either
     * reuses the cached country list or fetches it first.
     */
    private fun setupViews() {
        btnCardTopupTab1.setOnClickListener {
            setupTabButton(0)
        }

        btnCardTopupTab2.setOnClickListener {
            setupTabButton(1)

            // Tab 2's adapter is built only on the first switch. Later switches just toggle
            // visibility.
            if (!isInitTab2) {
                isInitTab2 = true
                setupViewTab2()
            }
        }

        // Opens the change-country dialog. Its country field is filled only by the picker's Yes
        // button, through editCountryCode.
        tvChangeCountry.setOnClickListener {
            //open change country idd
            val activity = activity
            val inflater = activity!!.layoutInflater
            val customView = inflater.inflate(R.layout.view_popup_code_mobile_search, null)

            // Kept in a field so that showDialogCodeCountryList, opened on top of this dialog, can
            // write the chosen country into it.
            editCountryCode = customView.findViewById(R.id.popup_code_mobile_search_edit_country)
            editCountryCode!!.isEnabled = false // read only

            val editPhone = customView.findViewById<EditText>(R.id.popup_code_mobile_search_edit_phone)
            editPhone.hint = "MobilePhone(optional)"

            val btnCountryCode = customView.findViewById<ViewThemeButton>(R.id.popup_code_mobile_search_btn_country_code)
            btnCountryCode.setOnClickListener {
                // With countries already loaded, the search arrays are reset to the full list and
                // the picker opens at once. Otherwise the country request is sent, and its success
                // callback opens the picker.
                if (countryInfoArr != null && countryInfoArr.size > 0) {
                    // Clearing the tentative choice means pressing Yes without tapping a row keeps
                    // the previous selCodeCountry.
                    tempSelCodeCountry = null
                    countryListSrchArr.clear()
                    countryInfoSrchArr.clear()

                    countryListSrchArr.addAll(countryListArr)
                    countryInfoSrchArr.addAll(countryInfoArr)
                    showDialogCodeCountryList()
                } else {
                    requestTopupCodeCountryForServerCall_New("")
                }
            }

            val builder = AlertDialog.Builder(activity, R.style.MyDialogTheme)
            builder.setView(customView)
            builder.setCancelable(false)
            builder.setPositiveButton(getString(R.string.search), DialogInterface.OnClickListener { dialog, id ->
                val phoneNum = editPhone.text.toString()
                // selCodeCountry is set only through the picker. While its countryCode is empty,
                // Search just closes the dialog without a request.
                if (selCodeCountry.countryCode.length > 0) {
                    // The phone number is sent as operator_code in the request body.
                    requestTopupListWithServerCall_New(selCodeCountry.name, selCodeCountry.countryCode, phoneNum)
                }
            })
            builder.setNegativeButton(getString(R.string.cancel), DialogInterface.OnClickListener { dialog, id -> dialog.cancel() })

            val alert = builder.create()
            alert.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alert.show()
        }
    }

    /**
     * Colours the selected tab button and shows only that tab's list. The change-country link is
     * visible on tab 1 only. btnOtherLayoutTab2 is hidden in the tab 1 branch, and this method
     * never makes it visible.
     */
    private fun setupTabButton(tabIndex: Int) {
        this.tabIndex = tabIndex

        if (tabIndex == 0) {
            btnCardTopupTab1.setTextColor(gObj.getColor(context!!, android.R.color.white))
            btnCardTopupTab1.setBackgroundResource(R.drawable.shape_rounded_left_sel)

            btnCardTopupTab2.setTextColor(gObj.getColor(context!!, R.color.colorAccent))
            btnCardTopupTab2.setBackgroundResource(R.drawable.shape_rounded_right)

            recyclerViewTab1.visibility = View.VISIBLE
            recyclerViewTab2.visibility = View.GONE

            tvChangeCountry.visibility = View.VISIBLE
            btnOtherLayoutTab2.visibility = View.GONE

        } else if (tabIndex == 1) {
            btnCardTopupTab2.setTextColor(gObj.getColor(context!!, android.R.color.white))
            btnCardTopupTab2.setBackgroundResource(R.drawable.shape_rounded_right_sel)

            btnCardTopupTab1.setTextColor(gObj.getColor(context!!, R.color.colorAccent))
            btnCardTopupTab1.setBackgroundResource(R.drawable.shape_rounded_left)

            recyclerViewTab1.visibility = View.GONE
            recyclerViewTab2.visibility = View.VISIBLE

            // INVISIBLE, unlike GONE, keeps the link's space in the layout.
            tvChangeCountry.visibility = View.INVISIBLE
        }
    }

    /**
     * Rebuilds tab 1's adapter from listArrTab1 on every response, with the country name as the
     * list title. An empty list gets an adapter over null with zero sizes, so the list is cleared
     * rather than left showing the previous country.
     */
    private fun setupViewTab1(countryName : String) {
        tvListTitle.text = countryName

        if (recyclerViewGameAdapterTab1 != null) {
            recyclerViewGameAdapterTab1 = null
            recyclerViewTab1.adapter = null
        }

        if (listArrTab1 != null && listArrTab1.size > 0) {
            // Turns the dp item height into pixels for this screen; for example, 90 dp on a
            // density-2.0 screen gives 180 px.
            val rcyvHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppConstant.RCYV_ITEM_HEIGHT_TOPUP, resources.displayMetrics).toInt()
            recyclerViewGameAdapterTab1 = RecyclerViewGameAdapter(context!!, listArrTab1, rcyvHeight, AppConstant.CORNER_ROUNDED_LV_2, false)
            recyclerViewTab1.adapter = recyclerViewGameAdapterTab1

            recyclerViewGameAdapterTab1!!.setItemClick(object : RecyclerViewGameAdapter.ItemClick {
                override fun onClick(view: View?, position: Int) {
                    val itemInfo = listArrTab1[position]
                    // Whatever the seller type, the tapped ItemInfo is passed to CommonActivity
                    // for the item detail screen.
                    if (itemInfo.sellerType == AppConstant.SELLER_TYPE_MOBILE_RANGE_INPUT
                            && itemInfo.amountLists.size == 0)
                    {
                        CommonActivity.open(activity!!, AppConstant.AT_ITEM_DETAIL, "0", "0", itemInfo, true)
                    } else {
                        CommonActivity.open(activity!!, AppConstant.AT_ITEM_DETAIL, "0", "0", itemInfo, true)
                    }
                }
            })
        } else {
            // Empty-state adapter: a null list, zero height and zero corner radius.
            recyclerViewGameAdapterTab1 = RecyclerViewGameAdapter(context!!, null, 0, 0, false)
            recyclerViewTab1.adapter = recyclerViewGameAdapterTab1
        }
    }

    /**
     * Same build as tab 1 but over listArrTab2. That list is filled only from tab 1 responses, so
     * tab 2 shows whatever had been picked by the time of the first switch.
     */
    private fun setupViewTab2() {
        recyclerViewGameAdapterTab2 = null
        recyclerViewTab2.adapter = null

        if (listArrTab2 != null && listArrTab2.size > 0) {
            val rcyvHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppConstant.RCYV_ITEM_HEIGHT_TOPUP, resources.displayMetrics).toInt()
            recyclerViewGameAdapterTab2 = RecyclerViewGameAdapter(context!!, listArrTab2, rcyvHeight, AppConstant.CORNER_ROUNDED_LV_2, false)
            recyclerViewTab2.adapter = recyclerViewGameAdapterTab2

            recyclerViewGameAdapterTab2!!.setItemClick(object : RecyclerViewGameAdapter.ItemClick {
                override fun onClick(view: View?, position: Int) {
                    val itemInfo = listArrTab2[position]
                    if (itemInfo.sellerType == AppConstant.SELLER_TYPE_MOBILE_RANGE_INPUT
                        && itemInfo.amountLists.size == 0)
                    {
                        CommonActivity.open(activity!!, AppConstant.AT_ITEM_DETAIL, "0", "0", itemInfo, true)
                    } else {
                        CommonActivity.open(activity!!, AppConstant.AT_ITEM_DETAIL, "0", "0", itemInfo, true)
                    }
                }
            })
        } else {
            recyclerViewGameAdapterTab2 = RecyclerViewGameAdapter(context!!, null, 0, 0, false)
            recyclerViewTab2.adapter = recyclerViewGameAdapterTab2
        }
    }

    /**
     * Filters the country names by a case-insensitive substring match, so "sing" matches
     * "Singapore". countryListSrchArr and countryInfoSrchArr are filled in step, so row i of the
     * picker and entry i of the info list are the same country. Empty text restores the full
     * lists.
     */
    private fun searchCodeCountry(charText: String) {
        Log.d(TAG, "searchCodeCountry - " + charText)
        countryListSrchArr.clear()
        countryInfoSrchArr.clear()

        if (charText.length == 0) {
            countryListSrchArr.addAll(countryListArr)
            countryInfoSrchArr.addAll(countryInfoArr)
        } else {
            for (i in countryListArr.indices) {
                if (countryListArr[i].toLowerCase().contains(charText.toLowerCase())) {
                    countryListSrchArr.add(countryListArr[i])
                    countryInfoSrchArr.add(countryInfoArr[i])
                }
            }
        }

        // The picker's ArrayAdapter wraps countryListSrchArr itself, so changing that list in
        // place followed by this call refreshes the rows. Only the picker's text watcher calls
        // this, after listArrayAdapter has been assigned.
        listArrayAdapter!!.notifyDataSetChanged()
    }

    /**
     * Read-only country field of the open change-country dialog. The picker's Yes button writes
     * into it.
     */
    var editCountryCode: EditText? = null
    /**
     * Country tapped in the picker but not yet confirmed with Yes.
     */
    var tempSelCodeCountry: CountryInfo? = null
    /**
     * Adapter of the open picker, used by searchCodeCountry to refresh the rows.
     */
    private var listArrayAdapter: ArrayAdapter<String>? = null
    /**
     * Shows the searchable country picker. Typing filters the list through searchCodeCountry.
     * Tapping a row sets tempSelCodeCountry and writes it into the search box. Yes copies it into
     * selCodeCountry and into the parent dialog's country field.
     */
    fun showDialogCodeCountryList() {
        val activity = activity
        val inflater = activity!!.layoutInflater
        val customView = inflater.inflate(R.layout.view_select_list, null)

        val layout2 = customView.findViewById<LinearLayout>(R.id.view_select_list_layout2)
        layout2.visibility = View.GONE

        val editText = customView.findViewById<EditText>(R.id.view_select_list_edit)
        editText.setHint(R.string.search_country)
        editText.isEnabled = true

        editText.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // When the box is cleared the full list is restored here, and afterTextChanged
                // then filters again with the same empty text.
                if (editText.text.toString().length == 0) {
                    searchCodeCountry("")
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                val charText = editText.text.toString()
                searchCodeCountry(charText)
            }
        })

        val listView = customView.findViewById<ListView>(R.id.view_select_list_listview)
        listView.adapter = null

        listArrayAdapter = null
        // The adapter is backed by countryListSrchArr, so filtering that list in place changes the
        // rows shown.
        listArrayAdapter = object : ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_1, countryListSrchArr) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

                val view = super.getView(position, convertView, parent)
                val text = view.findViewById<TextView>(android.R.id.text1)

                text.setTextColor(Color.WHITE)
                return view
            }
        }

        listView.adapter = listArrayAdapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, which, id ->
            if (countryInfoSrchArr.size > 0) {
                tempSelCodeCountry = countryInfoSrchArr[which]
            } else if (countryInfoArr.size > 0) {
                tempSelCodeCountry = countryInfoArr[which]
            }

            // Setting the text fires the watcher, so the rows are filtered again by this
            // "code(name)" string.
            editText.setText(tempSelCodeCountry!!.countryCode + "(" + tempSelCodeCountry!!.name + ")")
        }

        val builder = AlertDialog.Builder(activity, R.style.MyDialogTheme)
        builder.setView(customView)
        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.yes), DialogInterface.OnClickListener { dialog, id ->
            if (tempSelCodeCountry != null) {
                // initWithCountryInfo copies the choice into the existing selCodeCountry object,
                // which the Search button of the parent dialog reads.
                selCodeCountry.initWithCountryInfo(tempSelCodeCountry!!)
                Log.d(TAG, "selCodeCountry.countryCode - " + selCodeCountry.countryCode)
                editCountryCode!!.setText(selCodeCountry.countryCode + "(" + selCodeCountry.name + ")")
            }
        })
        builder.setNegativeButton(R.string.no, DialogInterface.OnClickListener { dialog, id ->
            dialog.cancel()
            // No drops the tentative choice, so selCodeCountry keeps its previous value.
            tempSelCodeCountry = null
        })

        val alert = builder.create()
        alert.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alert.show()
    }

    /**
     * Requests the operator list with code and phone keys, then rebuilds listArrTab1 from the
     * response. FIXED sellers take their amounts from fixedAmounts. RANGE sellers take
     * suggestedAmounts, or are marked SELLER_TYPE_MOBILE_RANGE_INPUT when that array is empty.
     * Items at even positions from 2 on are copied to tab 2 until it holds eight.
     */
    private fun requestTopupListWithServerCall(countryName: String, countryCode: String, phoneNum: String) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("code", countryCode)
            jsonObject.put("phone", phoneNum)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, jsonObject.toString())

        val loadingMessage = getString(R.string.requesting_msg) + "..."
        val netTask = HttpAsyncTask(activity!!, true, loadingMessage, null)
        netTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, url: String) {
                // AppConstant.NETWORK_ERROR or an empty body means the request failed, and an
                // error dialog is shown instead of parsing.
                if (result != AppConstant.NETWORK_ERROR && result.isNotEmpty()) {
                    try {
                        val jObj = JSONObject(result)
                        Log.d(TAG, jObj.toString())

                        val statusCode = jObj.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            val dataArr = jObj.getJSONArray("data")
                            // Tab 1 is replaced by each response, but tab 2 keeps the items it
                            // already picked.
                            if (listArrTab1.size > 0) {
                                listArrTab1.clear()
                            }
                            val size = dataArr.length()
                            for (i in 0 until size) {
                                val data = dataArr.getJSONObject(i)
                                val code = data.getString("code")
                                val name = data.getString("name")
                                val sellerType = data.getString("sellerType")
                                val minAmount = data.getString("minAmount")
                                val maxAmount = data.getString("maxAmount")
                                val exchangeRate = data.getString("exchangeRate")
                                val logoUrlArr = data.getJSONArray("logoUrls")
                                val suggestedAmountArr = data.getJSONArray("suggestedAmounts")
                                val fixedAmountArr = data.getJSONArray("fixedAmounts")

                                val itemInfo = ItemInfo()
                                itemInfo.code = code
                                itemInfo.name = name
                                itemInfo.priceUsd = ""
                                itemInfo.sellerType = sellerType
                                itemInfo.region = countryCode
                                itemInfo.mobile = phoneNum
                                itemInfo.minAmount = minAmount
                                itemInfo.maxAmount = maxAmount
                                if (logoUrlArr.length() > 0) {
                                    // the last logo URL is used
                                    val index = logoUrlArr.length()-1
                                    val imgLink = logoUrlArr.getString(index)
                                    itemInfo.imgLink = imgLink
                                }

                                // Any other seller type is stored as it arrived, with no amounts.
                                if (sellerType.equals("FIXED")) {
                                    if (fixedAmountArr != null && fixedAmountArr.length() > 0) {
                                        val fixedSize = fixedAmountArr.length()
                                        for (j in 0 until fixedSize) {
                                            val amount = fixedAmountArr.getString(j)
                                            itemInfo.amountLists.add(amount)
                                        }
                                    }
                                } else if (sellerType.equals("RANGE")) {
                                    if (suggestedAmountArr != null && suggestedAmountArr.length() > 0) {
                                        val rangeSize = suggestedAmountArr.length()
                                        for (k in 0 until rangeSize) {
                                            val amount = suggestedAmountArr.getString(k)
                                            itemInfo.amountLists.add(amount)
                                        }
                                    } else {
                                        itemInfo.sellerType = AppConstant.SELLER_TYPE_MOBILE_RANGE_INPUT
                                    }
                                }

                                listArrTab1.add(itemInfo)

                                // show some of the items on tab2
                                if (!isSpecialItemListup) {
                                    // Positions 2, 4, 6 and so on are picked. A 20-item response
                                    // supplies 2 through 16, which reaches the cap of eight.
                                    if (i > 0 && (i)%2 == 0) {
                                        if (specialItemNum < 8) {
                                            listArrTab2.add(itemInfo)
                                            specialItemNum++
                                        }
                                    }
                                }
                            }

                            setupViewTab1(countryName)

                            // Once tab 2 holds any item, later responses stop adding to it, even
                            // when fewer than eight were picked.
                            if (listArrTab2.size > 0) {
                                isSpecialItemListup = true
                            }
                        } else {
                            // A non-success status shows the server's status code and message in a
                            // snackbar.
                            val message = jObj.getString("message")

                            val msg = "statusCode: $statusCode\nmessage: $message"
                            Log.d(TAG, msg)
                            gObj.showSnackBar(activity!!, msg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()

                        gObj.showSnackBar(activity!!, e.message!!)
                    }
                } else {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                }
            }
        })
        netTask.execute(gObj.getServiceUrlWithApi(AppConstant.URL_TAB_TOPUP_LIST),
                "POST", jsonObject.toString())
    }

    /**
     * Fetches the country list with a code key, rebuilds countryInfoArr, countryListArr and
     * countryListSrchArr together, and opens the picker. countryInfoSrchArr is left as it was. A
     * status other than success or STATUS_CODE_ERROR is silently ignored.
     */
    private fun requestTopupCodeCountryForServerCall(code: String) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("code", code)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val loadingMessage = getString(R.string.loading_msg) + "..."
        val netTask = HttpAsyncTask(activity!!, true, loadingMessage, null)
        netTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, url: String) {
                if (result != AppConstant.NETWORK_ERROR && result.isNotEmpty()) {
                    try {
                        val jObj = JSONObject(result)
                        Log.d(TAG, jObj.toString())

                        val statusCode = jObj.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            val dataArr = jObj.getJSONArray("data")

                            countryInfoArr.clear()
                            countryListArr.clear()
                            countryListSrchArr.clear()

                            val size = dataArr.length()
                            for (i in 0 until size) {
                                val data = dataArr.getJSONObject(i)
                                val code = data.getString("code")
                                val currencyCode = data.getString("currencyCode")
                                val name = data.getString("name")
                                val tel = data.getString("callingCodes")

                                val countryInfo = CountryInfo()
                                // index records the country's position in the server list.
                                countryInfo.index = i
                                countryInfo.countryCode = code
                                countryInfo.name = name
                                countryInfo.tel = tel
                                countryInfoArr.add(countryInfo)
                                countryListArr.add(name)
                                countryListSrchArr.add(name)
                            }

                            showDialogCodeCountryList()
                        } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                            val message = jObj.getString("message")

                            val msg = "statusCode: $statusCode\nmessage: $message"
                            Log.d(TAG, msg)
                            gObj.showSnackBar(activity!!, msg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                }
            }
        })
        netTask.execute(gObj.getServiceUrlWithApi(AppConstant.URL_TAB_TOPUP_CODE_COUNTRY),
                "POST", jsonObject.toString())
    }

    /**
     * Current operator request. It posts country_code, and the phone number as operator_code. Each
     * operator becomes a SELLER_TYPE_MOBILE_FIXED item with the country name in desc, minimum and
     * maximum set to "0", the currency code, the exchange rate as a Float and the logo as image
     * link. Tab 1 is replaced and tab 2 is filled with the same even-position rule as the older
     * request.
     */
    fun requestTopupListWithServerCall_New(countryName: String, countryCode: String, phoneNum: String) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("country_code", countryCode)
            jsonObject.put("operator_code", phoneNum)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, jsonObject.toString())

        val loadingMessage = getString(R.string.requesting_msg) + "..."
        val netTask = HttpAsyncTask(activity!!, true, loadingMessage, null)
        netTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, url: String) {
                if (result != AppConstant.NETWORK_ERROR && result.isNotEmpty()) {
                    try {
                        val jObj = JSONObject(result)
                        Log.d(TAG, jObj.toString())

                        val statusCode = jObj.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            val dataArr = jObj.getJSONArray("data")
                            if (listArrTab1.size > 0) {
                                listArrTab1.clear()
                            }
                            val size = dataArr.length()
                            for (i in 0 until size) {
                                val data = dataArr.getJSONObject(i)
                                val operator_code = data.getString("operator_code")
                                val operator_name = data.getString("operator_name")
                                val country_code = data.getString("country_code")//currency code
                                val exchage_rate = data.getDouble("exchage_rate")
                                val operator_logo = data.getString("operator_logo")//image link
                                val fixed_amounts_arr = data.getJSONArray("fixed_amounts")

                                val itemInfo = ItemInfo()
                                itemInfo.code = operator_code
                                itemInfo.name = operator_name
                                itemInfo.desc = countryName
                                itemInfo.priceUsd = ""
                                itemInfo.sellerType = AppConstant.SELLER_TYPE_MOBILE_FIXED
                                itemInfo.region = countryCode
                                itemInfo.mobile = phoneNum
                                itemInfo.minAmount = "0"
                                itemInfo.maxAmount = "0"

                                itemInfo.currencyCode = country_code
                                // The rate is read with getDouble and narrowed to Float for
                                // ItemInfo.
                                itemInfo.exchangeRate = exchage_rate.toFloat()
                                itemInfo.imgLink = operator_logo

                                // Each fixed amount adds its amount and its paymentHash together,
                                // so index j of amountLists and index j of hashLists describe the
                                // same amount.
                                if (fixed_amounts_arr != null && fixed_amounts_arr.length() > 0) {
                                    val fixedSize = fixed_amounts_arr.length()
                                    for (j in 0 until fixedSize) {
                                        val fixed_amount = fixed_amounts_arr.getJSONObject(j)
                                        val amount = fixed_amount.getString("amount")
                                        val paymentHash = fixed_amount.getString("paymentHash")
                                        itemInfo.amountLists.add(amount)
                                        itemInfo.hashLists.add(paymentHash)
                                    }
                                }

                                listArrTab1.add(itemInfo)

                                // show some of the items on tab2
                                if (!isSpecialItemListup) {
                                    // Same pick as the older request: positions 2, 4, 6 and so on,
                                    // up to eight items in total.
                                    if (i > 0 && i%2 == 0) {
                                        if (specialItemNum < 8) {
                                            listArrTab2.add(itemInfo)
                                            specialItemNum++
                                        }
                                    }
                                }
                            }

                            setupViewTab1(countryName)

                            // Locks tab 2 after the first response that put anything in it.
                            if (listArrTab2.size > 0) {
                                isSpecialItemListup = true
                            }
                        } else {
                            val message = jObj.getString("message")

                            val msg = "statusCode: $statusCode\nmessage: $message"
                            Log.d(TAG, msg)
                            gObj.showSnackBar(activity!!, msg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()

                        gObj.showSnackBar(activity!!, e.message!!)
                    }
                } else {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                }
            }
        })
        netTask.execute(gObj.getServiceUrlWithApi(AppConstant.URL_TAB_TOPUP_LIST),
                "POST", jsonObject.toString())
    }

    /**
     * Current country request. It maps country_code, currency_code, country_name and calling_code
     * into CountryInfo, also keeping the currency, and then opens the picker. An error status is
     * only logged, with no message to the user.
     */
    fun requestTopupCodeCountryForServerCall_New(code: String) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("code", code)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val loadingMessage = getString(R.string.loading_msg) + "..."
        val netTask = HttpAsyncTask(activity!!, true, loadingMessage, null)
        netTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, url: String) {
                if (result != AppConstant.NETWORK_ERROR && result.isNotEmpty()) {
                    try {
                        val jObj = JSONObject(result)
                        Log.d(TAG, jObj.toString())

                        val statusCode = jObj.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            val dataArr = jObj.getJSONArray("data")

                            countryInfoArr.clear()
                            countryListArr.clear()
                            countryListSrchArr.clear()

                            val size = dataArr.length()
                            for (i in 0 until size) {
                                val data = dataArr.getJSONObject(i)
                                val code = data.getString("country_code")
                                val currencyCode = data.getString("currency_code")
                                val name = data.getString("country_name")
                                val tel = data.getString("calling_code")

                                val countryInfo = CountryInfo()
                                countryInfo.index = i
                                countryInfo.countryCode = code
                                countryInfo.name = name
                                countryInfo.tel = tel
                                countryInfo.currency= currencyCode
                                countryInfoArr.add(countryInfo)
                                countryListArr.add(name)
                                countryListSrchArr.add(name)
                            }

                            showDialogCodeCountryList()
                        } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                            val message = jObj.getString("message")
                            Log.d(TAG, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                }
            }
        })
        netTask.execute(gObj.getServiceUrlWithApi(AppConstant.URL_TAB_TOPUP_CODE_COUNTRY),
                "POST", jsonObject.toString())
    }

    /**
     * Nothing is reloaded when MainActivity hides or shows this tab.
     */
    override fun onHiddenChanged(hidden: Boolean) {
    }

    private lateinit var rootView: View
    private lateinit var gObj: GlobalSingleton
    private var param1: String? = null
    private var param2: String? = null

    private lateinit var recyclerViewTab1: RecyclerView
    private lateinit var recyclerViewTab2: RecyclerView

    private var recyclerViewGameAdapterTab1: RecyclerViewGameAdapter? = null
    private var recyclerViewGameAdapterTab2: RecyclerViewGameAdapter? = null

    private lateinit var btnCardTopupTab1: Button
    private lateinit var btnCardTopupTab2: Button

    private var tabCardTopupLayoutTab1: LinearLayout? = null
    private var tabCardTopupLayoutTab2: LinearLayout? = null
    /**
     * Set by the first onCreateView so the default country request is not repeated.
     */
    private var isRunComplete = false
    /**
     * Set on the first switch to tab 2, after which its adapter is not rebuilt by tab clicks.
     */
    private var isInitTab2 = false
    private var tabIndex = 0
    private var deliveryOption = 0

    private lateinit var tvListTitle: TextView
    private lateinit var tvChangeCountry: TextView

    /**
     * Operators for the current country; cleared and refilled by each operator response.
     */
    private val listArrTab1 = arrayListOf<ItemInfo>()
    /**
     * Up to eight items copied out of tab 1 responses; never cleared.
     */
    private val listArrTab2 = arrayListOf<ItemInfo>()

    private var countryCode = ""
    private var phoneNum = ""

    /**
     * Country confirmed in the picker. It is the same object throughout and gets updated through
     * initWithCountryInfo.
     */
    val selCodeCountry = CountryInfo()
    /**
     * countryInfoArr and countryListArr are parallel: index i holds the details and the display
     * name of the same country.
     */
    val countryInfoArr = arrayListOf<CountryInfo>()
    val countryListArr = arrayListOf<String>()
    /**
     * Filtered copies of the two lists above, kept in step by searchCodeCountry.
     */
    val countryInfoSrchArr = arrayListOf<CountryInfo>()
    val countryListSrchArr = arrayListOf<String>()

    private lateinit var btnOtherLayoutTab2: LinearLayout
    private var btnSearchTab2: ImageButton? = null
    /**
     * Count of items copied into tab 2, capped at eight.
     */
    private var specialItemNum = 0
    /**
     * Set once tab 2 has items, after which responses stop adding to it.
     */
    private var isSpecialItemListup = false
    companion object {
        /**
         * Builds the fragment with both parameters in its arguments, which onCreate reads back.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                TabCardFragment().apply {
                    arguments = Bundle().apply {
                        putString("param1", param1)
                        putString("param2", param2)
                    }
                }
    }
}
