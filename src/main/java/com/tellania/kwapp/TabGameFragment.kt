/*
 * Lists game products in two tabs fed by two endpoints: apiUrlG2A for tab 1 and apiUrlKinguin for
 * tab 2. Tab 1 is requested when the view is first created, and it pages in more rows through a
 * footer row at the end of the list. Tab 2 is requested on its first switch when
 * gObj.isKinguinAvailable. Otherwise it shows items picked out of tab 1 responses. The search
 * dialog resets the current tab's list and counters and requests again with a keyword. Each
 * response callback appends to listArrTab1 or listArrTab2 and then either rebuilds the adapter or,
 * for a paging request, hands the grown list to the existing adapter.
 */
package com.tellania.kwapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tellania.kwapp.common.CommonActivity
import com.tellania.kwapp.model.ItemInfo
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.views.RecyclerViewGameAdapter

import org.json.JSONException
import org.json.JSONObject

class TabGameFragment : Fragment() {
    private val TAG = "TabGameFragment"

    // the fragment initialization parameters
    private var param1: String? = null
    private var param2: String? = null

    private lateinit var gObj: GlobalSingleton

    private lateinit var recyclerViewTab1: RecyclerView
    private lateinit var recyclerViewTab2: RecyclerView
    private var listArrTab1 = ArrayList<ItemInfo>()
    private var listArrTab2 = ArrayList<ItemInfo>()
    private var recyclerViewGameAdapterTab1: RecyclerViewGameAdapter? = null
    private var recyclerViewGameAdapterTab2: RecyclerViewGameAdapter? = null

    private var btnGameTab1: Button? = null
    private var btnGameTab2: Button? = null

    private var progressBar: ProgressBar? = null

    private var tvListTitleTab: TextView? = null
    private var btnSearchTab: ImageButton? = null
    private var btnOtherLayoutTab2: LinearLayout? = null

    private var tabIndex = 0

    private var errorTitle = ""
    private var errorMsg = ""

    private var resultCode = 0

    private var isRefresh = false
    private var isEnterBackground = false

    private var searchKeywordTab1 = ""
    private var searchKeywordTab2 = ""

    /**
     * The page size constant as a string, because the request body sends pageSize and pageNum as
     * strings.
     */
    private var pageSize = "${AppConstant.MAX_G2A_PAGE_SIZE}"
    private var apiUrlG2A: String = ""
    private var apiUrlKinguin: String = ""

    /**
     * Index of the last page requested for tab 1; the footer handler advances it.
     */
    private var nowPageNum = 0
    private var nowPageSize = 0
    /**
     * Total count reported by the server for the current tab 1 query.
     */
    private var totalItemCount = 0
    /**
     * Rows requested so far for tab 1, capped at MAX_G2A_PAGE_SIZE_TOTAL. A value of 0 tells the
     * response handler that this is a fresh list.
     */
    private var showItemCount = 0
    private var remainItemCount = 0

    /**
     * The same paging counters for tab 2.
     */
    private var nowPageNumTab2 = 0
    private var nowPageSizeTab2 = 0
    private var totalItemCountTab2 = 0
    private var showItemCountTab2 = 0
    private var isInitTab2 = false

    /**
     * Set once tab 2 holds picked items; checked only while gObj.isKinguinAvailable is false.
     */
    private var isSpecialItemListup = false
    private var specialItemNum = 0

    /**
     * Makes the first tab 1 request run once per fragment instance.
     */
    private var isRunComplete = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }

        gObj = GlobalSingleton.getInstance()
        // Both URLs are resolved once here. The response handlers also compare the requested URL
        // with apiUrlG2A to choose each item's seller type.
        apiUrlG2A = gObj.getServiceUrlWithApi(AppConstant.URL_TAB_GAME_G2A_LIST)
        apiUrlKinguin = gObj.getServiceUrlWithApi(AppConstant.URL_TAB_GAME_KINGUIN_LIST)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_tab_game, container, false)

        recyclerViewTab1 = view.findViewById<RecyclerView>(R.id.tab_game_tab1_recyclerview)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerViewTab1.layoutManager = layoutManager
        recyclerViewTab1.setHasFixedSize(true)
        recyclerViewTab1.adapter = null

        recyclerViewTab2 = view.findViewById<RecyclerView>(R.id.tab_game_tab2_recyclerview)
        val layoutManager2 = LinearLayoutManager(context)
        layoutManager2.orientation = LinearLayoutManager.VERTICAL
        recyclerViewTab2.layoutManager = layoutManager2
        recyclerViewTab2.setHasFixedSize(true)
        recyclerViewTab2.adapter = null

        btnGameTab1 = view.findViewById<Button>(R.id.tab_game_btn_tab1)
        btnGameTab2 = view.findViewById<Button>(R.id.tab_game_btn_tab2)

        tvListTitleTab = view.findViewById<TextView>(R.id.tab_game_tab_tv_title)
        btnSearchTab = view.findViewById<ImageButton>(R.id.tab_game_tab_btn_search)
        btnOtherLayoutTab2 = view.findViewById<LinearLayout>(R.id.tab_game_tab2_btn_layout)

        initializeGameTab(view)
        // First tab 1 request: no keyword, one page, page "0", and a full adapter rebuild rather
        // than a paging update.
        if( !isRunComplete ) {
            isRunComplete = true
            // tab1 의 리스트 리퀘스트 서비스 call
            requestTabGameTab1WithServerCall(apiUrlG2A, "", pageSize, "0", false)
        }

        return view
    }

    private fun initializeGameTab(rootView: View) {
        setupViews(rootView)
    }

    /**
     * Colours the selected tab button, shows its list and sets the title to the tab's search
     * keyword or its default text. For tab 2 without gObj.isKinguinAvailable, the search button is
     * hidden and the add-item layout is shown in its place.
     */
    private fun setupTabButton(tabIndex: Int) {
        this.tabIndex = tabIndex
        if (tabIndex == 0) {
            btnGameTab1!!.setTextColor(gObj.getColor(context!!, android.R.color.white))
            btnGameTab1!!.setBackgroundResource(R.drawable.shape_rounded_left_sel)

            btnGameTab2!!.setTextColor(gObj.getColor(context!!, R.color.colorAccent))
            btnGameTab2!!.setBackgroundResource(R.drawable.shape_rounded_right)

            recyclerViewTab1.visibility = View.VISIBLE
            recyclerViewTab2.visibility = View.GONE

            btnOtherLayoutTab2!!.visibility = View.GONE

            btnSearchTab!!.visibility = View.VISIBLE

            if( searchKeywordTab1.length > 0 ) {
                tvListTitleTab!!.setText(searchKeywordTab1)
            } else{
                tvListTitleTab!!.setText(R.string.popular_game_list_title)
            }
        } else if (tabIndex == 1) {
            btnGameTab2!!.setTextColor(gObj.getColor(context!!, android.R.color.white))
            btnGameTab2!!.setBackgroundResource(R.drawable.shape_rounded_right_sel)

            btnGameTab1!!.setTextColor(gObj.getColor(context!!, R.color.colorAccent))
            btnGameTab1!!.setBackgroundResource(R.drawable.shape_rounded_left)

            recyclerViewTab1.visibility = View.GONE
            recyclerViewTab2.visibility = View.VISIBLE

            if( gObj.isKinguinAvailable ) {
                btnOtherLayoutTab2!!.visibility = View.GONE

                btnSearchTab!!.visibility = View.VISIBLE

                if( searchKeywordTab2.length > 0 ) {
                    tvListTitleTab!!.setText(searchKeywordTab2)
                } else{
                    tvListTitleTab!!.setText("Special List")
                }
            } else {
                btnOtherLayoutTab2!!.visibility = View.VISIBLE

                btnSearchTab!!.visibility = View.GONE
                tvListTitleTab!!.setText("Special List")
            }
        }
    }

    private fun setupViews(rootView: View) {
        // Tab buttons, search dialog and add-item button are wired here once per view.
        btnGameTab1!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                setupTabButton(0)
            }
        })

        btnGameTab2!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                setupTabButton(1)

                // tab2 의 리스트 리퀘스트 서비스 call
                if( !isInitTab2 ) {
                    isInitTab2 = true
                    if (gObj.isKinguinAvailable) {
                        requestTabGameTab2WithServerCall(apiUrlKinguin, "", pageSize, "0", false)
                    } else {
                        setupRecyclerViewTab2()
                    }
                }
            }
        })

        tvListTitleTab!!.setText(R.string.popular_game_list_title)

        btnSearchTab!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Tab 2 has no search of its own unless gObj.isKinguinAvailable.
                if( !gObj.isKinguinAvailable && tabIndex == 1 ) {
                    return
                }

                val inflater = activity!!.layoutInflater
                val v = inflater.inflate(R.layout.view_popup_search, null)

                val searchKeyword = v.findViewById<EditText>(R.id.popup_search_edit_keyword)

                // build alert dialog
                val dialogBuilder = AlertDialog.Builder(activity, R.style.MyDialogTheme)
                dialogBuilder.setView(v)
                dialogBuilder.setCancelable(false)
                dialogBuilder.setPositiveButton(getString(R.string.search),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            // With gObj.isKinguinAvailable, the search applies to whichever tab is
                            // shown. Without it, it always searches tab 1.
                            if (gObj.isKinguinAvailable) {
                                if (tabIndex == 0) {
                                    if (searchKeyword.text.isNotEmpty()) {
                                        searchKeywordTab1 = searchKeyword.text.toString()
                                        tvListTitleTab!!.setText(searchKeywordTab1)
                                    } else {
                                        searchKeywordTab1 = ""
                                        tvListTitleTab!!.setText(R.string.popular_game_list_title)
                                    }
                                    // Resetting first sets showItemCount to 0, so the response
                                    // handler takes the new query's total and page size from the
                                    // server.
                                    initRecyclerViewTab1()
                                    requestTabGameTab1WithServerCall(apiUrlG2A, searchKeywordTab1, pageSize, "0", false)
                                } else if (tabIndex == 1) {
                                    if (searchKeyword.text.isNotEmpty()) {
                                        searchKeywordTab2 = searchKeyword.text.toString()
                                        tvListTitleTab!!.setText(searchKeywordTab2)
                                    } else {
                                        searchKeywordTab2 = ""
                                        tvListTitleTab!!.setText("Special List")
                                    }
                                    initRecyclerViewTab2()
                                    requestTabGameTab2WithServerCall(apiUrlKinguin, searchKeywordTab2, pageSize, "0", false)
                                }
                            } else {
                                if (searchKeyword.text.isNotEmpty()) {
                                    searchKeywordTab1 = searchKeyword.text.toString()
                                    tvListTitleTab!!.setText(searchKeywordTab1)
                                } else {
                                    searchKeywordTab1 = ""
                                    tvListTitleTab!!.setText(R.string.popular_game_list_title)
                                }
                                initRecyclerViewTab1()
                                requestTabGameTab1WithServerCall(apiUrlG2A, searchKeywordTab1, pageSize, "0", false)
                            }
                        }
                    })
                dialogBuilder.setNegativeButton(getString(R.string.cancel),
                    DialogInterface.OnClickListener { di, _ -> di.cancel() })
                val alertDialog = dialogBuilder.create()
                alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                alertDialog.show()
            }

        })

        val btnAddItem = btnOtherLayoutTab2!!.findViewById<Button>(R.id.tab_game_tab2_btn_reg_item)
        btnAddItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // The add-item button acts only while tab 2's list is visible.
                if (recyclerViewTab2.visibility == View.VISIBLE) {
                    showDialogAddProduct()
                }
            }

        })
    }

    /**
     * Empties tab 1's list, drops its adapter and resets its paging counters. showItemCount of 0
     * makes the next response treated as a fresh list.
     */
    fun initRecyclerViewTab1() {
        if( listArrTab1.size > 0 ) {
            listArrTab1.clear()
        }
        recyclerViewGameAdapterTab1 = null
        recyclerViewTab1.adapter = null

        showItemCount = 0
        totalItemCount = 0
        nowPageNum = 0
        nowPageSize = 0
    }

    /**
     * Same reset for tab 2.
     */
    fun initRecyclerViewTab2() {
        if( listArrTab2.size > 0 ) {
            listArrTab2.clear()
        }
        recyclerViewGameAdapterTab2 = null
        recyclerViewTab2.adapter = null

        showItemCountTab2 = 0
        totalItemCountTab2 = 0
        nowPageNumTab2 = 0
        nowPageSizeTab2 = 0
    }

    /**
     * Rebuilds tab 1's adapter from listArrTab1. isPaged is true when the server total exceeds one
     * page; for a page size of 20, a total of 45 gives true and a total of 20 gives false. The
     * click handler treats a tap at position listArrTab1.size as the footer row, and any other
     * position as an item.
     */
    private fun setupRecyclerViewTab1() {
        if( recyclerViewGameAdapterTab1 != null ) {
            recyclerViewGameAdapterTab1 = null
            recyclerViewTab1.adapter = null
        }

        val isPaged = totalItemCount > AppConstant.MAX_G2A_PAGE_SIZE
        if( listArrTab1.size > 0 ) {
            val rcyvItemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppConstant.RCYV_ITEM_HEIGHT_G2A, resources.displayMetrics).toInt()
            recyclerViewGameAdapterTab1 = RecyclerViewGameAdapter(context!!, listArrTab1,  rcyvItemHeight, AppConstant.CORNER_ROUNDED_LV_2, isPaged)
            recyclerViewTab1.adapter = recyclerViewGameAdapterTab1
            recyclerViewGameAdapterTab1!!.setItemClick(object : RecyclerViewGameAdapter.ItemClick {
                override fun onClick(view: View?, position: Int) {
                    if( recyclerViewGameAdapterTab1!!.isFooter() ) {
                        // footer 인 경우

                        if( position == listArrTab1.size ) {
                            // footer button click event
                            var newAddCountG2A = AppConstant.MAX_G2A_PAGE_SIZE
                            val maxAddCountG2A: Int = AppConstant.MAX_G2A_PAGE_SIZE
                            val maxAddSizeG2A: Int = AppConstant.MAX_G2A_PAGE_SIZE_TOTAL

                            // Worked example with a page size of 20, a cap of 100 and a total of
                            // 45. The first response sets showItemCount to 20. The first footer
                            // tap asks for page 1 with 20 items and sets showItemCount to 40. The
                            // next tap finds 40 + 20 > 45, so it asks for page 2 with 5 items and
                            // sets showItemCount to 45. After that no footer is added back.
                            if( showItemCount < totalItemCount  ) {
                                if( showItemCount < maxAddSizeG2A ) {
                                    nowPageNum++
                                    recyclerViewGameAdapterTab1!!.removeFooterView()

                                    if( showItemCount + maxAddCountG2A > totalItemCount ) {
                                        newAddCountG2A = totalItemCount - showItemCount
                                        showItemCount = totalItemCount
                                    } else if( showItemCount + maxAddCountG2A > maxAddSizeG2A ) {
                                        newAddCountG2A = maxAddSizeG2A - showItemCount
                                        showItemCount = maxAddSizeG2A
                                    } else {
                                        showItemCount += maxAddCountG2A
                                    }

                                    // isPagingUpdate is true here, so when the page arrives the
                                    // adapter keeps its rows and scroll position, takes the grown
                                    // listArrTab1 and gets the footer back only while more remain.
                                    requestTabGameTab1WithServerCall(apiUrlG2A, searchKeywordTab1, "${newAddCountG2A}", "${nowPageNum}", true)
                                }
                            } else {
                                // Everything has been shown, so the footer goes away without a
                                // request.
                                recyclerViewGameAdapterTab1!!.removeFooterView()
                            }
                        } else {
                            // normal row
                            val itemGame: ItemInfo = listArrTab1.get(position)
                            CommonActivity.open(activity!!, AppConstant.AT_ITEM_DETAIL, "0", "0", itemGame, true)
                        }
                    } else {
                        // footer 가 아닌 경우 item click event
                        val itemGame: ItemInfo = listArrTab1.get(position)
                        CommonActivity.open(activity!!, AppConstant.AT_ITEM_DETAIL, "0", "0", itemGame, true)
                    }
                }
            })
        } else {
            // Empty-state adapter: a null list with zero sizes, and no paging.
            recyclerViewGameAdapterTab1 = RecyclerViewGameAdapter(context!!, null, 0, 0, false)
            recyclerViewTab1.adapter = recyclerViewGameAdapterTab1
        }
    }

    /**
     * Tab 2's adapter never pages, and every row opens the item detail screen.
     */
    private fun setupRecyclerViewTab2() {
        if( recyclerViewGameAdapterTab2 != null ) {
            recyclerViewGameAdapterTab2 = null
            recyclerViewTab2.adapter = null
        }

        if( listArrTab2.size > 0 ) {
            val rcyvItemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppConstant.RCYV_ITEM_HEIGHT_G2A, resources.displayMetrics).toInt()
            recyclerViewGameAdapterTab2 = RecyclerViewGameAdapter(context!!, listArrTab2,  rcyvItemHeight, AppConstant.CORNER_ROUNDED_LV_2, false)
            recyclerViewTab2.adapter = recyclerViewGameAdapterTab2
            recyclerViewGameAdapterTab2!!.setItemClick(object : RecyclerViewGameAdapter.ItemClick {
                override fun onClick(view: View?, position: Int) {
                    // item click event
                    val itemGame: ItemInfo = listArrTab2.get(position)
                    CommonActivity.open(activity!!, AppConstant.AT_ITEM_DETAIL, "0", "0", itemGame, true)
                }
            })
        } else {
            recyclerViewGameAdapterTab2 = RecyclerViewGameAdapter(context!!, null, 0, 0, false)
            recyclerViewTab2.adapter = recyclerViewGameAdapterTab2
        }
    }

    /**
     * Shows a dialog with game, top-up and gift radio buttons. The OK handler branches on
     * whichever one is checked.
     */
    private fun showDialogAddProduct() {
        val inflater = activity!!.layoutInflater
        val v = inflater.inflate(R.layout.view_add_product, null)

        val rbtnGame = v.findViewById<AppCompatRadioButton>(R.id.add_product_rbtn_game)
        val rbtnTopup = v.findViewById<AppCompatRadioButton>(R.id.add_product_rbtn_topup)
        val rbtnGift = v.findViewById<AppCompatRadioButton>(R.id.add_product_rbtn_gift)

        // build alert dialog
        val dialogBuilder = AlertDialog.Builder(activity, R.style.MyDialogTheme)
        dialogBuilder.setView(v)
        dialogBuilder.setCancelable(false)
        dialogBuilder.setPositiveButton(getString(R.string.ok),
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    if (rbtnGame.isChecked) {
                        // game item add

                    } else if (rbtnTopup.isChecked) {
                        // topup item add

                    } else if (rbtnGift.isChecked) {
                        // gift card item add

                    }
                }
            })
        dialogBuilder.setNegativeButton(getString(R.string.cancel),
            DialogInterface.OnClickListener { di, _ -> di.cancel() })
        val alertDialog = dialogBuilder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
    }

    /**
     * Posts the keyword, page size and page number, then appends the returned products to
     * listArrTab1. A network error only shows an error dialog and leaves the list and adapter as
     * they were. A parse error or failure status still reaches the view update below.
     */
    fun requestTabGameTab1WithServerCall(gameUrl: String, keyword: String, pageSize: String, pageNum: String, isPagingUpdate: Boolean) {
        val data = JSONObject()
        try {
            data.put("keyword", keyword)
            data.put("pageSize", pageSize)
            data.put("pageNum", pageNum)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, data.toString())

        val msg = getString(R.string.requesting_msg) + "..."
        val asyncTask = HttpAsyncTask(activity!!, true, msg, null)
        asyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, urlPath: String) {
                // 응답 값에 대한 처리
                if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                } else {
                    try {
                        val responseJson = JSONObject(result)
                        Log.d(TAG, responseJson.toString())

                        val statusCode = responseJson.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            // 성공인 경우의 처리
                            val dataJson = responseJson.getJSONObject("data")

                            val suTotalCount = dataJson.getString("totalcount")
                            val suPageSize = dataJson.getString("pagesize")
                            val suPageNum = dataJson.getString("pagenum")

                            // Only a fresh list takes the total and page size from the server. For
                            // paging requests, the footer handler has already advanced
                            // showItemCount.
                            if( showItemCount == 0 ) {
                                totalItemCount = suTotalCount.toInt()
                                showItemCount = suPageSize.toInt()
                                nowPageNum = 0
                            }

                            val productList = dataJson.getJSONArray("productList")

                            val plLength = productList.length()
                            for (idx in 0 until plLength) {
                                val plJson = productList.getJSONObject(idx)
                                val id = plJson.getString("id")
                                val name = plJson.getString("name")
                                val price = plJson.getString("price")
                                val imgUrl = plJson.getString("url")

                                val item = ItemInfo()
                                item.id = id
                                item.name = name
                                item.priceUsd = price
                                item.imgLink = imgUrl
                                // Items from apiUrlG2A are marked SELLER_TYPE_G2A; any other URL
                                // gives SELLER_TYPE_KINGUIN.
                                if( gameUrl == apiUrlG2A ) {
                                    item.sellerType = AppConstant.SELLER_TYPE_G2A
                                } else {
                                    item.sellerType = AppConstant.SELLER_TYPE_KINGUIN
                                }

                                listArrTab1.add(item)

                                // Without gObj.isKinguinAvailable, tab 2 is filled from tab 1
                                // responses. Positions 6, 8, 10 and so on are picked, up to eight
                                // items, so a 20-item response supplies seven (6 through 18).
                                if( !gObj.isKinguinAvailable ) {
                                    if( !isSpecialItemListup ) {
                                        // 스페셜 아이템 리스트 생성
                                        if( idx > 5 && idx%2 == 0 ) {
                                            if( specialItemNum < 8 ) {
                                                listArrTab2.add(item)
                                                specialItemNum += 1
                                            }
                                        }
                                    }
                                }
                            }
                            // Locks the picks after the first response that produced any, so later
                            // pages and searches add nothing to tab 2.
                            if( !gObj.isKinguinAvailable ) {
                                if( !isSpecialItemListup ) {
                                    if( listArrTab2.size > 0 ) {
                                        isSpecialItemListup = true
                                    }
                                }
                            }
                        } else {
                            // 실패인 경우 처리
                            val message = responseJson.getString("message")
                            val failMsg = "statusCode: ${statusCode}\nmessage: ${message}"

                            Log.d(TAG, failMsg)
                            gObj.showSnackBar(activity!!, failMsg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(activity!!, e.message!!)
                    }

                    // A paging update keeps the existing adapter. A fresh request rebuilds it.
                    if( isPagingUpdate ) {
                        Log.d(TAG, "isPagingUpdate == true")
                        if( showItemCount < totalItemCount && showItemCount < AppConstant.MAX_G2A_PAGE_SIZE_TOTAL ) {
                            recyclerViewGameAdapterTab1!!.setFooter(true)
                        }
                        recyclerViewGameAdapterTab1!!.updateRecyclerViewAdapterData(listArrTab1)
                    } else {
                        setupRecyclerViewTab1()
                    }
                }
            }
        })
        asyncTask.execute(gameUrl, "POST", data.toString())
    }

    /**
     * Same request and parsing as tab 1, with the results appended to listArrTab2. There is no
     * picking of items here, and tab 2's own paging counters are used.
     */
    fun requestTabGameTab2WithServerCall(gameUrl: String, keyword: String, pageSize: String, pageNum: String, isPagingUpdate: Boolean) {
        val data = JSONObject()
        try {
            data.put("keyword", keyword)
            data.put("pageSize", pageSize)
            data.put("pageNum", pageNum)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, data.toString())

        val msg = getString(R.string.requesting_msg) + "..."
        val asyncTask = HttpAsyncTask(activity!!, true, msg, null)
        asyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, urlPath: String) {
                // 응답 값에 대한 처리
                if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                } else {
                    try {
                        val responseJson = JSONObject(result)
                        Log.d(TAG, responseJson.toString())

                        val statusCode = responseJson.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            // 성공인 경우의 처리
                            val dataJson = responseJson.getJSONObject("data")

                            val suTotalCount = dataJson.getString("totalcount")
                            val suPageSize = dataJson.getString("pagesize")
                            val suPageNum = dataJson.getString("pagenum")

                            if( showItemCountTab2 == 0 ) {
                                totalItemCountTab2 = suTotalCount.toInt()
                                showItemCountTab2 = suPageSize.toInt()
                                nowPageNumTab2 = 0
                            }

                            val productList = dataJson.getJSONArray("productList")

                            val plLength = productList.length()
                            for (idx in 0 until plLength) {
                                val plJson = productList.getJSONObject(idx)
                                val id = plJson.getString("id")
                                val name = plJson.getString("name")
                                val price = plJson.getString("price")
                                val imgUrl = plJson.getString("url")

                                val item = ItemInfo()
                                item.id = id
                                item.name = name
                                item.priceUsd = price
                                item.imgLink = imgUrl
                                if( gameUrl == apiUrlG2A ) {
                                    item.sellerType = AppConstant.SELLER_TYPE_G2A
                                } else {
                                    item.sellerType = AppConstant.SELLER_TYPE_KINGUIN
                                }

                                listArrTab2.add(item)
                            }
                        } else {
                            // 실패인 경우 처리
                            val message = responseJson.getString("message")
                            val failMsg = "statusCode: ${statusCode}\nmessage: ${message}"

                            Log.d(TAG, failMsg)
                            gObj.showSnackBar(activity!!, failMsg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(activity!!, e.message!!)
                    }

                    // The paging branch needs an existing tab 2 adapter. The shown callers always
                    // pass false, which rebuilds it.
                    if( isPagingUpdate ) {
                        Log.d(TAG, "isPagingUpdate == true")
                        if( showItemCountTab2 < totalItemCountTab2 && showItemCountTab2 < AppConstant.MAX_G2A_PAGE_SIZE_TOTAL ) {
                            recyclerViewGameAdapterTab2!!.setFooter(true)
                        }
                        recyclerViewGameAdapterTab2!!.updateRecyclerViewAdapterData(listArrTab2)
                    } else {
                        setupRecyclerViewTab2()
                    }
                }
            }
        })
        asyncTask.execute(gameUrl, "POST", data.toString())
    }

    /**
     * Nothing is reloaded when MainActivity hides or shows this tab.
     */
    override fun onHiddenChanged(hidden: Boolean) {
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment TabGameFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            TabGameFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
