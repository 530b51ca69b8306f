/*
 * Lists gift-card brands for a country in tab 1, and in tab 2 up to eight brands picked from the
 * responses that come in until it first has any. On first view creation it loads the supported
 * countries, makes the entry with code "SGP" the default and requests that country's brands. The
 * search button opens a dialog with a country spinner and a catalog spinner. Catalog lists are
 * fetched per country and cached in catalogHashMap under the country name. The spinner listeners
 * keep tentative choices in tmpSpinnerSelIndex and tmpCatalogSelIndex. The dialog's Search button
 * commits them and requests brands for that country and catalog, while Cancel restores the
 * previous country. Tapping a row opens the gift detail list with the brand, its catalog and the
 * selected country.
 */
package com.tellania.kwapp

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.tellania.kwapp.common.CommonActivity
import com.tellania.kwapp.model.Catalog
import com.tellania.kwapp.model.CountryInfo
import com.tellania.kwapp.model.ItemInfo
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.views.RecyclerViewGiftAdapter

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 * Use the [TabGiftFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class TabGiftFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private val TAG: String = "TabGiftFragment"
    private lateinit var gObj: GlobalSingleton
    private lateinit var recyclerViewTab1: RecyclerView
    private lateinit var recyclerViewTab2: RecyclerView
    private var recyclerViewGiftAdapterTab1: RecyclerViewGiftAdapter? = null
    private var recyclerViewGiftAdapterTab2: RecyclerViewGiftAdapter? = null
    private var btnCardGiftTab1: Button? = null
    private var btnCardGiftTab2: Button? = null
    private var tvListTitle: TextView? = null
    private var btnSearchTab: ImageButton? = null
    private var tabGiftLayoutTab1: LinearLayout? = null
    private var tabGiftLayoutTab2: LinearLayout? = null
    private var btnOtherLayoutTab2: LinearLayout? = null
    private val listArrTab1 = ArrayList<ItemInfo>()
    private var tabIndex: Int = 0
    private var spnCountry: Spinner? = null
    private var spnCatalogs: Spinner? = null
    /**
     * View of the search dialog, inflated once per setupViews call and reused each time the dialog
     * opens.
     */
    private var searchDialogView: View? = null
    /**
     * Countries in server order. Index i matches row i of the country spinner.
     */
    private val countryArr = ArrayList<CountryInfo>()
    /**
     * Position of the "SGP" country in countryArr.
     */
    private var singaporeIndex = 0
    /**
     * Country position committed by the last search, or the default.
     */
    private var spinnerSelIndex = 0
    /**
     * Country position to restore when the dialog is cancelled.
     */
    private var tmpSpinnerSelIndex = 0
    /**
     * Country whose brands are listed. Its name is the key into catalogHashMap.
     */
    private var selCountry: CountryInfo? = null
    private var selCatalog: Catalog? = null
    /**
     * Catalog position chosen in the spinner, committed when Search is pressed.
     */
    private var tmpCatalogSelIndex = 0
    /**
     * Catalogs of the country last set up in the catalog spinner.
     */
    private var catalogArr : List<Catalog>? = null
    /**
     * Catalog names shown by the catalog spinner, rebuilt for each country.
     */
    val categories = ArrayList<String>()
    /**
     * Catalog lists per country name. Each cached list starts with an "All catalogs" entry.
     */
    private val catalogHashMap  = HashMap<String, List<Catalog>>()
    /**
     * Set only when the first country list has been loaded, so view rebuilds before that point
     * request it again.
     */
    private var isRunComplete = false
    /**
     * Brands shown in tab 2; never cleared.
     */
    private val listArrTab2 = ArrayList<ItemInfo>()
    private var isSpecialItemListup = false
    private var specialItemNum = 0
    private var isInitTab1 = false
    private var isInitTab2 = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
         gObj = GlobalSingleton.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_tab_gift, container, false)
        recyclerViewTab1 = view.findViewById(R.id.tab_card_gift_tab1_recyclerview)
        val layoutManagerTab1 = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        recyclerViewTab1.layoutManager = layoutManagerTab1
        recyclerViewTab1.setHasFixedSize(true)
        recyclerViewTab1.adapter = null

        recyclerViewTab2 = view.findViewById(R.id.tab_card_gift_tab2_recyclerview)
        val layoutManagerTab2 = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        recyclerViewTab2.layoutManager = layoutManagerTab2
        recyclerViewTab2.setHasFixedSize(true)
        recyclerViewTab2.adapter = null

        btnCardGiftTab1 = view.findViewById(R.id.tab_card_gift_btn_tab1)
        btnCardGiftTab2 = view.findViewById(R.id.tab_card_gift_btn_tab2)
        tvListTitle = view.findViewById(R.id.tab_card_gift_tab_tv_title)
        btnSearchTab = view.findViewById(R.id.tab_card_gift_tab_btn_search)
        btnOtherLayoutTab2 = view.findViewById(R.id.tab_card_gift_tab2_btn_layout)
        // Both branches wire the views. Only before the first country load does the country
        // request go out as well.
        if (isRunComplete) {
            setupViews()
        }else {
            setupViews()
            requestCountryListWithServerCall()
        }
        return view
    }

    /**
     * Wires the tab buttons, builds the search dialog view with its spinners, hooks the search
     * button and sets up tab 1's list from whatever listArrTab1 holds.
     */
    private fun setupViews() {
        btnCardGiftTab1!!.setOnClickListener {
            setupTabButton(0)
        }

        btnCardGiftTab2!!.setOnClickListener {
            setupTabButton(1)
        }

        //Setup SpinnerView in Tab1 of CardSearch
        setupGiftSearchView()

        btnSearchTab!!.setOnClickListener {
            if (recyclerViewTab1.visibility == View.VISIBLE) {
                // A View can have only one parent, so the view is detached from the previous
                // dialog before it is put into a new one.
                if (searchDialogView!!.parent != null) {
                    (searchDialogView!!.parent as ViewGroup).removeView(searchDialogView)
                }
                // Retries the country list only when nothing has loaded yet, so countryArr is not
                // filled twice. The dialog opens on a loaded country, so it waits for the list.
                if (countryArr.size <= 0) {
                    requestCountryListWithServerCall()
                } else {
                    showGiftSearchDialog(searchDialogView!!)
                }
            }else if (recyclerViewTab2.visibility == View.VISIBLE) {

            }
        }

        setupRecyclerViewTab1()
    }

    /**
     * Colours the selected tab button and shows only that tab's list. The search button is visible
     * on tab 1 only. The tab 1 title is the selected country, or "SINGAPORE" before one is chosen.
     */
    private fun setupTabButton(index: Int) {
        tabIndex = index
        if (index == 0) {
            btnCardGiftTab1!!.setTextColor(gObj.getColor(requireContext(), android.R.color.white))
            btnCardGiftTab1!!.setBackgroundResource(R.drawable.shape_rounded_left_sel)
            btnCardGiftTab2!!.setTextColor(gObj.getColor(requireContext(), R.color.colorAccent))
            btnCardGiftTab2!!.setBackgroundResource(R.drawable.shape_rounded_right)

            recyclerViewTab1.visibility = View.VISIBLE
            recyclerViewTab2.visibility = View.GONE
            btnOtherLayoutTab2!!.visibility = View.GONE
            btnSearchTab!!.visibility = View.VISIBLE
            if (selCountry != null) {
                tvListTitle!!.text = selCountry!!.name
            }else {
                tvListTitle!!.text = "SINGAPORE"
            }

        }else if (index == 1) {
            btnCardGiftTab2!!.setTextColor(gObj.getColor(requireContext(), android.R.color.white))
            btnCardGiftTab2!!.setBackgroundResource(R.drawable.shape_rounded_right_sel)
            btnCardGiftTab1!!.setTextColor(gObj.getColor(requireContext(), R.color.colorAccent))
            btnCardGiftTab1!!.setBackgroundResource(R.drawable.shape_rounded_left)

            recyclerViewTab1.visibility = View.GONE
            recyclerViewTab2.visibility = View.VISIBLE
            btnSearchTab!!.visibility = View.GONE
            // Tab 2's adapter is built on the first switch only, and setupRecyclerViewTab2 sets
            // the title itself. Later switches only reset the title.
            if (!isInitTab2) {
                isInitTab2 = true
                setupRecyclerViewTab2()
            }else {
                tvListTitle!!.text = "Lists"
            }
        }
    }
    /**
     * Inflates the search dialog view and hooks its two spinners. Choosing a country uses its
     * cached catalogs or requests them. Choosing a catalog only records its position.
     */
    private fun setupGiftSearchView() {
        val layoutInflater = activity!!.getLayoutInflater()
        searchDialogView = layoutInflater.inflate(R.layout.view_gift_search, null)

        spnCountry = searchDialogView!!.findViewById(R.id.view_gift_search_spn_country)
        spnCountry!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?, view: View?, i: Int,
                l: Long
            ) {
                // The spinner has no row view yet while it is not on screen (the first load
                // selects before the dialog is shown).
                val selVal = spnCountry!!.getSelectedView() as TextView?
                selVal?.setTextColor(gObj.getColor(requireContext(), android.R.color.white))
                // The previous position is kept so that Cancel can put it back.
                tmpSpinnerSelIndex = spinnerSelIndex
                spinnerSelIndex = i
                // A cached catalog list fills the spinner at the country's saved catalog index.
                // Without a cache the catalog request is sent with the position reset to 0, the
                // "All catalogs" entry.
                if (countryArr.size > i) {
                    selCountry = countryArr[i]
                    if (!setupSpinnerCatalog(selCountry!!.catalogIndex)) {
                        tmpCatalogSelIndex = 0
                        requestCatalogListWithServerCall(selCountry!!.countryCode, "")
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

        spnCatalogs = searchDialogView!!.findViewById(R.id.view_gift_search_spn_catalog)
        spnCatalogs!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?, view: View?, i: Int,
                l: Long
            ) {
                val selVal = spnCatalogs!!.getSelectedView()
                if (selVal != null) {
                    (selVal as TextView).setTextColor(gObj.getColor(requireContext(), android.R.color.white))
                }
                // Looks up the selected country's cached catalogs; until they arrive, a selection
                // is not recorded.
                catalogArr = catalogHashMap[selCountry!!.name]
                catalogArr?.let {
                    if (it.size > i) {
                        Log.d(TAG, "Catalog Item Select: $i")
                        tmpCatalogSelIndex = i
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    /**
     * Aligns the spinners with the committed country before showing the dialog. selCountry and the
     * catalog spinner are updated here directly, without waiting on the country spinner's
     * listener.
     */
    private fun showGiftSearchDialog(dialogView: View) {
        if (spnCountry!!.selectedItemPosition != spinnerSelIndex) {
            spnCountry!!.setSelection(spinnerSelIndex)
            selCountry = countryArr[spinnerSelIndex]
            setupSpinnerCatalog(selCountry!!.catalogIndex)
        }else {
            spnCountry!!.setSelection(spinnerSelIndex)
            selCountry = countryArr[spinnerSelIndex]
            spnCatalogs!!.setSelection(selCountry!!.catalogIndex)
        }

        val builder = AlertDialog.Builder(requireActivity(), R.style.MyDialogTheme)
        builder.setView(dialogView)
        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.search)) { di, i ->
            if (selCountry != null) {
                tmpSpinnerSelIndex = spinnerSelIndex
                // The chosen catalog position is stored on the country, so the next dialog for
                // that country opens on it.
                countryArr[spinnerSelIndex].catalogIndex = tmpCatalogSelIndex
                // catalogArr is the list last set up for the spinner. Position 0 is the "All
                // catalogs" entry that requestCatalogListWithServerCall adds first.
                selCatalog = catalogArr!![tmpCatalogSelIndex]
                if (selCatalog != null) {
                    requestGiftListBrandWithServerCall(selCountry!!.countryCode, selCatalog!!.id, "")
                }else {
                    gObj.showSnackBar(requireActivity(), "Invalid Catalog")
                }
            }else {
                gObj.showSnackBar(requireActivity(), "Invalid CountryCode")
            }
        }

        builder.setNegativeButton(getString(R.string.cancel)){ di, i ->
            di.cancel()
            // Cancel puts the country position back to what it was before the dialog.
            spinnerSelIndex = tmpSpinnerSelIndex
        }

        val alertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        alertDialog.show()
    }


    /**
     * Rebuilds tab 1's adapter from listArrTab1, with the selected country's name as title
     * ("Region" before one is chosen). An empty list gets an adapter over null, so old rows are
     * cleared. Each click passes selCountry as it is at the moment of the click.
     */
    private fun setupRecyclerViewTab1() {
        if (selCountry != null) {
            tvListTitle!!.text = selCountry!!.name
        } else {
            tvListTitle!!.text = "Region"
        }

        recyclerViewGiftAdapterTab1 = null
        recyclerViewTab1.adapter = null
        if (listArrTab1.size > 0) {
            val itemHeightDp = AppConstant.RCYV_ITEM_HEIGHT_GIFT
            val imgHeight = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemHeightDp, resources.displayMetrics)
                .toInt()
            val cornerRadius = AppConstant.CORNER_ROUNDED_LV_2
            recyclerViewGiftAdapterTab1 = RecyclerViewGiftAdapter(requireContext(), listArrTab1, imgHeight, cornerRadius)
            recyclerViewTab1.adapter = recyclerViewGiftAdapterTab1

            recyclerViewGiftAdapterTab1!!.setItemClick(object: RecyclerViewGiftAdapter.ItemClick {
                override fun onClick(view: View, position: Int) {
                    val itemInfo = listArrTab1[position]
                    CommonActivity.open(requireActivity(),
                        AppConstant.AT_GIFT_DETAIL_LIST, "0", "0", itemInfo.brandId,
                        itemInfo.brandName, itemInfo.catalogId, selCountry, true)
                }
            })
        }else {
            recyclerViewGiftAdapterTab1 = RecyclerViewGiftAdapter(requireContext(), null, 0, 0)
            recyclerViewTab1.adapter = recyclerViewGiftAdapterTab1
        }

    }

    /**
     * Same build for tab 2 over listArrTab2, with the title "Lists".
     */
    private fun setupRecyclerViewTab2() {
        tvListTitle!!.text = "Lists"

        recyclerViewGiftAdapterTab2 = null
        recyclerViewTab2.adapter = null
        if (listArrTab2.size > 0) {
            val itemHeightDp = AppConstant.RCYV_ITEM_HEIGHT_GIFT
            val imgHeight = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, itemHeightDp, resources.displayMetrics)
                .toInt()
            val cornerRadius = AppConstant.CORNER_ROUNDED_LV_2
            recyclerViewGiftAdapterTab2 = RecyclerViewGiftAdapter(requireContext(), listArrTab2, imgHeight, cornerRadius)
            recyclerViewTab2.adapter = recyclerViewGiftAdapterTab2

            recyclerViewGiftAdapterTab2!!.setItemClick(object: RecyclerViewGiftAdapter.ItemClick {
                override fun onClick(view: View, position: Int) {
                    val itemInfo = listArrTab2[position]
                    CommonActivity.open(requireActivity(),
                        AppConstant.AT_GIFT_DETAIL_LIST, "0", "0", itemInfo.brandId,
                        itemInfo.brandName, itemInfo.catalogId, selCountry, true)
                }
            })
        }else {
            recyclerViewGiftAdapterTab2 = RecyclerViewGiftAdapter(requireContext(), null, 0, 0)
            recyclerViewTab2.adapter = recyclerViewGiftAdapterTab2
        }

    }
    
    /**
     * Fills the catalog spinner from a list the caller has just built and selects catalogIndex.
     * The catalog response callback uses this version.
     */
    private fun setupSpinnerCatalog(categories: ArrayList<String>, catalog: Catalog, catalogIndex: Int) {
        spnCatalogs!!.adapter = null
        val adapter = ArrayAdapter(requireActivity(),
            android.R.layout.simple_spinner_item, categories)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spnCatalogs!!.adapter = adapter
        spnCatalogs!!.setSelection(catalogIndex)
        selCatalog = catalog
    }


    /**
     * Fills the catalog spinner from the cache for selCountry and selects catalogIndex. It returns
     * false when the country has no cached list, and the caller then requests one. selCatalog and
     * catalogArr are cleared first, so a miss leaves both null.
     */
    private fun setupSpinnerCatalog(catalogIndex: Int): Boolean {
        selCatalog = null
        catalogArr = null
        catalogArr = catalogHashMap[selCountry!!.name]
        if (catalogArr != null) {
            categories.clear()
            for (i in catalogArr!!.indices) {
                val name = catalogArr!![i].name
                categories.add(name)
            }
            spnCatalogs!!.adapter = null
            val adapter = ArrayAdapter(requireActivity(), android.R.layout.simple_spinner_item, categories)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spnCatalogs!!.adapter = adapter
            spnCatalogs!!.setSelection(catalogIndex)
            selCatalog = catalogArr!![catalogIndex]
            return true
        }
        return false
    }

    /**
     * Loads the supported countries with an empty country_code and fills countryArr and the
     * country spinner. The first successful load selects the "SGP" entry and requests its brands.
     * A later load, through the search button retry, selects the first country. An empty data
     * array changes nothing.
     */
    private fun requestCountryListWithServerCall() {
        val jsonObject = JSONObject()
        try {

            jsonObject.put("country_code", "")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, jsonObject.toString())
        val dialogMsg: String = getString(R.string.gift_country_reqeusting) + "..."
        val httpAsyncTask = HttpAsyncTask(requireActivity(), true, dialogMsg, null)

        httpAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                if (response == AppConstant.NETWORK_ERROR || response.isEmpty()) {
                    gObj.showAlertDialogNetworkError(requireActivity(), "Network Error", 999)
                } else {
                    try {
                        val jObj = JSONObject(response)
                        Log.d(TAG, jObj.toString())
                        val statusCode = jObj.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            val resArrObj: JSONArray = jObj.getJSONArray("data")
                            if (resArrObj != null && resArrObj.length() > 0) {
                                val length: Int = resArrObj.length()
                                val supportedCountries = ArrayList<String>()
                                for (i in 0 until length) {
                                    val jObjInner = resArrObj.getJSONObject(i)
                                    val country_code = jObjInner.getString("country_code")
                                    val name_eng = jObjInner.getString("name_eng")
                                    val cc2 = jObjInner.getString("cc2")
                                    val name_original = jObjInner.getString("name_original")
                                    val currency = jObjInner.getString("currency")
                                    val coin_price = jObjInner.getInt("coin_price")
                                    val decimal_position = jObjInner.getInt("decimal_position")
                                    val countryInfo = CountryInfo()
                                    countryInfo.countryCode = country_code
                                    countryInfo.name = name_eng
                                    countryInfo.cc2 = cc2
                                    countryInfo.nameOriginal = name_original
                                    countryInfo.currency = currency
                                    countryInfo.coinPrice = coin_price
                                    countryInfo.decimalPosition = decimal_position
                                    // divisor becomes 10 raised to decimal_position for
                                    // decimal_position of 1 or more. For 0 or less the loop never
                                    // runs and divisor stays 10. With coin_price 1350 and
                                    // decimal_position 2, divisor is 100 and exchangeRate is 13.5.
                                    var divisor = 10
                                    for (j in 0 until decimal_position-1) {
                                        divisor *= 10
                                    }
                                    countryInfo.exchangeRate = coin_price.toFloat() / divisor
                                    countryArr.add(countryInfo)
                                    supportedCountries.add(name_eng)
                                    // The "SGP" entry sets the default, committed and restore
                                    // positions together. Without it they keep their values, 0 at
                                    // first.
                                    if (country_code == "SGP") {
                                        singaporeIndex = i
                                        spinnerSelIndex = i
                                        tmpSpinnerSelIndex = i
                                    }
                                }

                                val spAdapter = ArrayAdapter(
                                    requireActivity(),
                                    android.R.layout.simple_spinner_item, supportedCountries
                                )
                                spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                                spnCountry!!.adapter = spAdapter
                                // isRunComplete becomes true only here, so the default brand
                                // request is sent once.
                                if (!isRunComplete) {
                                    spnCountry!!.setSelection(spinnerSelIndex)
                                    selCountry = countryArr[spinnerSelIndex]
                                    isRunComplete = true
                                    requestGiftListBrandWithServerCall(selCountry!!.countryCode, "", "")
                                }else {
                                    spnCountry!!.setSelection(0)
                                    selCountry = countryArr[0]
                                }
                            }
                        } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                            val apiMessage = jObj.getString("message")
                            Log.d(TAG, apiMessage)
                            val snackbar = Snackbar
                                .make(
                                    requireActivity().findViewById(android.R.id.content),
                                    apiMessage, Snackbar.LENGTH_LONG
                                )
                            snackbar.show()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })

        val mUrl: String = GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_TAB_CARD_GIFT_COUNTRY)
        httpAsyncTask.execute(mUrl, "POST", jsonObject.toString())
    }

    /**
     * Requests the catalogs of one country. catalog_id is sent only when non-empty. A successful
     * response builds a list headed by "All catalogs", shows it in the spinner at position 0 and
     * caches it under selCountry's name as it is when the response arrives.
     */
    private fun requestCatalogListWithServerCall(countryCode: String, catalogId: String) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("country_code", countryCode)
            if (catalogId.isNotEmpty()) {
                jsonObject.put("catalog_id", catalogId)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, jsonObject.toString())
        val dialogMsg: String = getString(R.string.gift_catalog_reqeusting) + "..."
        val httpAsyncTask = HttpAsyncTask(requireActivity(), true, dialogMsg, null)

        httpAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                if (response == AppConstant.NETWORK_ERROR || response.isEmpty()) {
                    gObj.showAlertDialogNetworkError(requireActivity(), "Network Error", 999)
                } else {
                    try {
                        val jObj = JSONObject(response)
                        Log.d(TAG, jObj.toString())
                        val statusCode = jObj.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            val resArrObj: JSONArray = jObj.getJSONArray("data")
                            val arrSize = resArrObj.length()
                            // An empty data array changes neither the spinner nor the cache, so
                            // choosing the country again sends a new request.
                            if (arrSize > 0) {
                                val catalogArr = ArrayList<Catalog>()
                                categories.clear()
                                val allCatalogs = Catalog("", "All catalogs")
                                catalogArr.add(allCatalogs)
                                categories.add(allCatalogs.name)
                                for (i in 0 until arrSize) {
                                    val jObjInner = resArrObj.getJSONObject(i)
                                    val catalog_id = jObjInner.getString("catalog_id")
                                    val catalog_name = jObjInner.getString("catalog_name")
                                    catalogArr.add(Catalog(catalog_id, catalog_name))
                                    categories.add(catalog_name)
                                }
                                setupSpinnerCatalog(categories, catalogArr[0], 0)
                                catalogHashMap[selCountry!!.name] = catalogArr
                            }
                        } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                            val apiMessage = jObj.getString("message")
                            Log.d(TAG, apiMessage)
                            gObj.showSnackBar(requireActivity(), apiMessage)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(requireActivity(), e.message!!)
                    }
                }
            }
        })

        val mUrl: String = GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_TAB_CARD_GIFT_CATALOG)
        httpAsyncTask.execute(mUrl, "POST", jsonObject.toString())
    }

    /**
     * Searches gift-card products for a country and catalog and replaces listArrTab1 with them.
     * Each price has its commas removed and is divided by the country's exchangeRate, then cut to
     * four characters. For example, "27,000" at a rate of 13.5 gives 2000.0, shown as "2000", and
     * 30 at 13.5 gives "2.22".
     */
    private fun requestGiftCardSearchWithServerCall(countryCode: String, catalogId: String) {
        val paramObj = JSONObject()
        try {
            paramObj.put("country_code", countryCode)
            paramObj.put("catalogId", catalogId)
            Log.d(TAG, paramObj.toString())
        }catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, paramObj.toString())
        val dialogMsg: String = getString(R.string.gift_card_searching) + "..."
        val httpAsyncTask = HttpAsyncTask(requireActivity(), true, dialogMsg, null)

        httpAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                if (response == AppConstant.NETWORK_ERROR || response.isEmpty()) {
                    gObj.showAlertDialogNetworkError(requireActivity(), "Network Error", 999)
                } else {
                    try {
                        val jObj = JSONObject(response)
                        val statusCode = jObj.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            val resArrObj = jObj.getJSONArray("data")
                            if (resArrObj != null && resArrObj.length() > 0) {
                                val length: Int = resArrObj.length()
                                if (listArrTab1.size > 0) {
                                    listArrTab1.clear()
                                }
                                for (i in 0 until length) {
                                    val jObjInner = resArrObj.getJSONObject(i)
                                    val productId = jObjInner.getString("productId")
                                    val productName = jObjInner.getString("productName")
                                    val productDescription = jObjInner.getString("productDescription")
                                    val catalogId = jObjInner.getString("catalogId")
                                    val productImage = jObjInner.getString("productImage")
                                    var baseValueAmount = jObjInner.getString("baseValueAmount")
                                    // getString throws JSONException when maxValueAmount is
                                    // missing, so this key is required even though its value is
                                    // not kept.
                                    jObjInner.getString("maxValueAmount")

                                    if (baseValueAmount.contains(",")) {
                                        baseValueAmount = baseValueAmount.replace(",", "")
                                    }
                                    val itemInfo = ItemInfo()
                                    itemInfo.productId = productId
                                    itemInfo.name = productName
                                    itemInfo.catalogId = catalogId
                                    itemInfo.desc = productDescription
                                    itemInfo.imgLink = productImage
                                    itemInfo.baseAmount = "1"
                                    itemInfo.sellerType = AppConstant.SELLER_TYPE_GIFT
                                    itemInfo.basePrice = baseValueAmount
                                    if (selCountry != null) {
                                        itemInfo.region = selCountry!!.name
                                        itemInfo.countryCode = selCountry!!.countryCode
                                        val baseAmount: Float = baseValueAmount.toFloat() / selCountry!!.exchangeRate
                                        itemInfo.priceUsd = "$baseAmount"
                                        if (itemInfo.priceUsd.length > 4) {
                                            itemInfo.priceUsd = itemInfo.priceUsd.substring(0, 4)
                                        }
                                    }else {
                                        // Without a selected country, the region defaults to
                                        // "SINGAPORE" and no USD price is set.
                                        itemInfo.region = "SINGAPORE"
                                    }
                                    listArrTab1.add(itemInfo)
                                    if (!isSpecialItemListup) {
                                        // Positions 4, 6, 8 and so on go to tab 2, up to eight in
                                        // total.
                                        if (i > 2 && i%2==0 && specialItemNum < 8) {
                                            listArrTab2.add(itemInfo)
                                            specialItemNum++
                                        }
                                    }
                                }
                                setupRecyclerViewTab1()
                                if (listArrTab2.size > 0) isSpecialItemListup = true
                            }
                        }else {
                            val apiMessage = jObj.getString("message")
                            var msg = """
                                statusCode: $statusCode
                                message: $apiMessage
                                """.trimIndent()
                            Log.d(TAG, msg)
                            gObj.showSnackBar(requireActivity(), msg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(requireActivity(), e.message!!)
                    }
                }
            }
        })
        val mUrl: String = GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_TAB_CARD_GIFT_LIST)
        httpAsyncTask.execute(mUrl, "POST", paramObj.toString())
    }

    /**
     * Requests the brands of a country, optionally narrowed to one catalog and brand, and replaces
     * listArrTab1 with them. catalog_name is optional in each row. Tab 2 picks brands by the same
     * rule as the product search. An empty data array leaves the list and view untouched.
     */
    private fun requestGiftListBrandWithServerCall(countryCode: String, catalogId: String, brandId: String) {
        val paramObj = JSONObject()
        try {
            paramObj.put("country_code", countryCode)
            paramObj.put("catalog_id", catalogId)
            paramObj.put("brand_id", brandId)
            Log.d(TAG, paramObj.toString())
        }catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, paramObj.toString())
        val dialogMsg: String = getString(R.string.gift_card_searching) + "..."
        val httpAsyncTask = HttpAsyncTask(requireActivity(), true, dialogMsg, null)

        httpAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                if (response == AppConstant.NETWORK_ERROR || response.isEmpty()) {
                    gObj.showAlertDialogNetworkError(requireActivity(), "Network Error", 999)
                } else {
                    try {
                        val jObj = JSONObject(response)
                        val statusCode = jObj.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            val resArrObj = jObj.getJSONArray("data")
                            if (resArrObj != null && resArrObj.length() > 0) {
                                val length = resArrObj.length()
                                if (listArrTab1.size > 0) {
                                    listArrTab1.clear()
                                }
                                for (i in 0 until length) {
                                    val jObjInner = resArrObj.getJSONObject(i)
                                    val brand_id = jObjInner.getString("brand_id")
                                    val brand_name = jObjInner.getString("brand_name")
                                    val description = jObjInner.getString("description")
                                    val catalog_id = jObjInner.getString("catalog_id")
                                    val brand_image = jObjInner.getString("brand_image")
                                    var catalog_name = ""
                                    if (jObjInner.has("catalog_name")) {
                                        catalog_name = jObjInner.getString("catalog_name")
                                    }

                                    val itemInfo = ItemInfo()
                                    itemInfo.brandId = brand_id
                                    itemInfo.brandName = brand_name
                                    itemInfo.catalogId = catalog_id
                                    itemInfo.desc = description
                                    itemInfo.imgLink = brand_image
                                    itemInfo.baseAmount = "1"
                                    itemInfo.sellerType = AppConstant.SELLER_TYPE_GIFT
                                    if (selCountry != null) {
                                        itemInfo.region = selCountry!!.name
                                        itemInfo.countryCode = selCountry!!.countryCode
                                    }else {
                                        itemInfo.region = "SINGAPORE"
                                    }
                                    itemInfo.catalogName = catalog_name
                                    listArrTab1.add(itemInfo)

                                    if (!isSpecialItemListup) {
                                        // Positions 4, 6, 8 and so on are copied to tab 2 until it
                                        // holds eight, and the first response that adds any locks
                                        // it.
                                        if (i > 2 && i%2==0 && specialItemNum < 8) {
                                            listArrTab2.add(itemInfo)
                                            specialItemNum++
                                        }
                                    }
                                }
                                setupRecyclerViewTab1()
                                if (listArrTab2.size > 0) isSpecialItemListup = true
                            }
                        }else {
                            val apiMessage = jObj.getString("message")
                            var msg = """
                                statusCode: $statusCode
                                message: $apiMessage
                                """.trimIndent()
                            Log.d(TAG, msg)
                            gObj.showSnackBar(requireActivity(), msg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(requireActivity(), e.message!!)
                    }
                }
            }
        })
        val mUrl: String = GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_TAB_CARD_GIFT_BRAND_LIST)
        httpAsyncTask.execute(mUrl, "POST", paramObj.toString())
    }

    companion object {
        /**
         * Builds the fragment with both parameters in its arguments, which onCreate reads back.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            TabGiftFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
