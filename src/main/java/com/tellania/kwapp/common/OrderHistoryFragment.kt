/*
 * Shows the signed-in user's order history in one of three categories, Game, Mobile top-up or
 * Gift, chosen from the toolbar menu. Each request method posts the user id as JSON through
 * HttpAsyncTask and parses the reply into OrderHistory objects. It refills the shared orderHstyArr
 * list and then calls setupRecyclerView, which puts a fresh adapter over that list. The list, the
 * selected category and the first-load flag live in fragment fields rather than in the view, so a
 * rebuilt view redraws the last results without a new request. Tapping a row opens
 * OrderHstyDetailFragment on the back stack, and the toolbar's back arrow either goes back or
 * finishes the activity, depending on param2.
 */
package com.tellania.kwapp.common

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.OrderHistory
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.views.RecyclerViewOrderHstyAdapter
import org.json.JSONException
import org.json.JSONObject

// Parameters
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
private const val ARG_PARAM3 = "param3"

class OrderHistoryFragment : Fragment() {
    private val TAG = "OrderHistoryFragment"
    private var param1: String? = null
    /**
     * Read only by backAndCloseProcedure. Exactly "1" sends the back arrow through the activity's
     * back handling; any other value, including null when no arguments were given, finishes the
     * activity.
     */
    private var param2: String? = null
    private var param3: String? = null
    /**
     * Set on the first onCreateView, so only that first view creation fires the initial Game
     * request. Later view rebuilds of the same instance, such as returning from the detail screen,
     * reuse orderHstyArr instead of fetching again.
     */
    private var isRunComplete = false

    private lateinit var gObj: GlobalSingleton
    private var tvSelCategory: TextView? = null
    /**
     * Category code shared by the menu handler and setupViews: 0 is Game, 1 is Mobile, 2 is Gift.
     */
    private var selectMenuItem = 0
    private var recyclerView: RecyclerView? = null
    private var orderHstyAdapter: RecyclerViewOrderHstyAdapter? = null
    /**
     * One list shared by every request callback and by setupRecyclerView. Each successful reply
     * clears it and refills it in place, and the item-click handler reads rows from it by
     * position.
     */
    private val orderHstyArr = ArrayList<OrderHistory>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
            param3 = it.getString(ARG_PARAM3)
        }
        // Must be set before onCreateView, which uses gObj for the toolbar colour; the fragment
        // lifecycle calls onCreate first.
        gObj = GlobalSingleton.getInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_order_history, container, false)
        val toolbar = view.findViewById<Toolbar>(R.id.order_history_toolbar)
        toolbar.setTitle(R.string.mypage_trst_history)
        toolbar.setTitleTextColor(gObj.getColor(requireContext(), android.R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // The back arrow goes through backAndCloseProcedure, so it follows the param2 rule.
        toolbar.setNavigationOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                backAndCloseProcedure()
            }

        })
        toolbar.inflateMenu(R.menu.order_history_menu)
        toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Each branch stores the category before starting the request, so a view rebuild
                // while the request is still running shows the right label. The label text must
                // match the one setupViews sets for the same selectMenuItem. The list is emptied
                // first, so a failed request leaves no orders of the previous category shown.
                orderHstyArr.clear()
                // Rebuilds the adapter over the now empty list, so the old rows disappear at once
                // while the new request is running.
                setupRecyclerView()
                when (item.itemId) {
                    R.id.order_history_menu_game -> {
                        selectMenuItem = 0
                        requestOrderHistoryGameAllWithServerCall()
                        tvSelCategory!!.text = "Game"
                    }
                    R.id.order_history_menu_gift -> {
                        selectMenuItem = 2
                        requestOrderHistoryGiftWithServerCall()
                        tvSelCategory!!.text = "Gift"
                    }
                    R.id.order_history_menu_topup -> {
                        selectMenuItem = 1
                        requestOrderHistoryTopupWithServerCall()
                        tvSelCategory!!.text = "Mobile"
                    }
                }
                return false
            }
        })

        // Set up RecyclerView
        recyclerView = view.findViewById(R.id.order_history_recyclerview)
        val llManager = LinearLayoutManager(requireContext())
        llManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView!!.layoutManager = llManager
        recyclerView!!.setHasFixedSize(true)
        // setupViews below attaches the real adapter, either empty or filled from orderHstyArr.
        recyclerView!!.adapter = null

        // Must come after the RecyclerView setup, because setupViews calls setupRecyclerView,
        // which dereferences recyclerView with !!.
        setupViews(view)

        // The flag is set before the call, so if the first request fails it is not retried on
        // later view rebuilds; the user must pick a menu item instead.
        if (!isRunComplete) {
            isRunComplete = true
            requestOrderHistoryGameAllWithServerCall()
        }

        return view
    }

    /**
     * Restores the category label from selectMenuItem and redraws the list from the retained
     * orderHstyArr. A value outside 0 to 2 leaves the label as the layout defines it.
     */
    private fun setupViews(rootView: View) {
        tvSelCategory = rootView.findViewById(R.id.order_history_tv_sel_category)
        if (selectMenuItem == 0) {
            tvSelCategory!!.text = "Game"
        } else if (selectMenuItem == 1) {
            tvSelCategory!!.text = "Mobile"
        } else if (selectMenuItem == 2) {
            tvSelCategory!!.text = "Gift"
        }

        setupRecyclerView()
    }

    /**
     * Always drops the old adapter and builds a new one instead of updating it. Callers therefore
     * only need to change orderHstyArr and then call this method.
     */
    private fun setupRecyclerView() {
        if (orderHstyAdapter != null) {
            orderHstyAdapter = null
            recyclerView!!.adapter = null
        }

        if (orderHstyArr.size > 0) {
            // Converts 130 dp to pixels for the current screen, for example 260 px at a density of
            // 2.0 or 390 px at 3.0; toInt drops any fraction.
            val w = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130F, resources.displayMetrics).toInt()
            orderHstyAdapter = RecyclerViewOrderHstyAdapter(requireContext(), orderHstyArr, w,
                AppConstant.CORNER_ROUNDED_LV_2)
            recyclerView!!.adapter = orderHstyAdapter

            orderHstyAdapter!!.setItemClick(object : RecyclerViewOrderHstyAdapter.ItemClick {
                override fun onClick(view: View?, position: Int) {

                    // Reads orderHstyArr at click time, by the clicked position.
                    val order: OrderHistory = orderHstyArr[position]
                    val fm: FragmentManager = requireActivity().supportFragmentManager
                    val ft: FragmentTransaction = fm.beginTransaction()
                    // Replaces content_fragment_layout in the host activity and adds the change to
                    // the back stack. Going back recreates this fragment's view, which is the case
                    // isRunComplete and setupViews handle.
                    ft.replace(R.id.content_fragment_layout,
                        OrderHstyDetailFragment.newInstance(order.sellerType, "1", order))
                    ft.addToBackStack(null)
                    ft.commit()


                }
            })
        } else {
            // With an empty list the view still gets an adapter, built with a null list and zero
            // sizes.
            orderHstyAdapter = RecyclerViewOrderHstyAdapter(requireContext(), null, 0, 0)
            recyclerView!!.adapter = orderHstyAdapter
        }
    }



    /**
     * Game request that picks its endpoint from gObj.isKinguinAvailable and tags every row as G2A.
     * It reads each field from whichever of two seller-specific keys is present.
     */
    private fun requestOrderHistoryGameWithServerCall() {
        val msgJson = JSONObject()
        try {
            msgJson.put("userid", gObj.loginAccount.accountStorage.userId)
            msgJson.put("gp_status", "")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, msgJson.toString())
        val requestMsg = getString(R.string.requesting_msg) + "..."
        val asyncTask = HttpAsyncTask(requireActivity(), true, requestMsg, null)
        asyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, cmd: String) {
                if (!isAdded) return
                if (result == AppConstant.NETWORK_ERROR || result.length == 0) {
                    gObj.showAlertDialogNetworkError(requireActivity(), "Network Error", 999)
                } else { // result.length > 0
                    try {
                        val jsonRoot = JSONObject(result)
                        Log.d(TAG, jsonRoot.toString())
                        val statusCode = jsonRoot.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            if (orderHstyArr.size > 0) {
                                orderHstyArr.clear()
                            }
                            val jsonDataArr = jsonRoot.getJSONArray("data")
                            if (jsonDataArr.length() > 0) {
                                for (i in 0 until jsonDataArr.length()) {
                                    val jsonData = jsonDataArr.getJSONObject(i)

                                    val order = OrderHistory()
                                    order.sellerType = AppConstant.SELLER_TYPE_G2A
                                    // In each key pair the first key wins when both are present.
                                    // When neither is present, the field keeps its OrderHistory
                                    // default.
                                    if (jsonData.has("gp_tran_no")) {
                                        order.transNo = jsonData.getString("gp_tran_no")
                                    } else if (jsonData.has("tran_no")) {
                                        order.transNo = jsonData.getString("tran_no")
                                    }
                                    order.productId = jsonData.getString("product_id")
                                    order.productName = jsonData.getString("product_name")
                                    order.qty = jsonData.getInt("qty").toString() + ""
                                    val fPrice = jsonData.getDouble("price").toFloat()
                                    order.price = fPrice.toString() + ""

                                    order.email = jsonData.getString("email")
                                    if (jsonData.has("gp_status")) {
                                        order.status = jsonData.getString("gp_status")
                                    } else if (jsonData.has("kp_status")) {
                                        order.status = jsonData.getString("kp_status")
                                    }
                                    order.date = jsonData.getString("reg_date")
                                    if (jsonData.has("g2A_SerialKey")) {
                                        order.serialKey = jsonData.getString("g2A_SerialKey")
                                    } else if (jsonData.has("Kinguin_SerialKey")) {
                                        order.serialKey = jsonData.getString("Kinguin_SerialKey")
                                    }

                                    orderHstyArr.add(order)
                                }
                            }
                        } else { // error
                            val sMsg = "statusCode: " + statusCode + "\n" +
                                    "message: " + jsonRoot.getString("message")
                            Log.d(TAG, sMsg)
                            gObj.showSnackBar(requireActivity(), sMsg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(requireActivity(), e.message!!)
                    }

                    setupRecyclerView()
                }
            }
        })
        // The Kinguin endpoint is used when available and the plain game endpoint otherwise;
        // either one is then expanded by getServiceUrlWithApi.
        var serviceUrl = AppConstant.URL_ORDER_HSTY_GAME
        if (gObj.isKinguinAvailable) {
            serviceUrl = AppConstant.URL_ORDER_HSTY_GAME_KINGUIN
        }
        serviceUrl = GlobalSingleton.getInstance().getServiceUrlWithApi(serviceUrl)
        asyncTask.execute(serviceUrl, "POST", msgJson.toString())
    }



    /**
     * Loads all game orders as one list; it is the request behind both the first load and the Game
     * menu item. It sends userid and an empty status. The keys type, tran_no, status and serialKey
     * are optional, while every other key read from a row is required.
     */
    private fun requestOrderHistoryGameAllWithServerCall() {
        val msgJson = JSONObject()
        try {
            msgJson.put("userid", gObj.loginAccount.accountStorage.userId)
            msgJson.put("status", "")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, msgJson.toString())
        val requestMsg = getString(R.string.requesting_msg) + "..."
        val asyncTask = HttpAsyncTask(requireActivity(), true, requestMsg, null)
        asyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, cmd: String) {
                // A reply can arrive after the fragment is detached. Returning here avoids
                // requireActivity throwing and leaves the list untouched.
                if (!isAdded) return
                // On a network error or an empty body, only an alert is shown. The list is not
                // touched and setupRecyclerView is not called, so the screen keeps what it showed
                // before, which is empty after a menu pick.
                if (result == AppConstant.NETWORK_ERROR || result.length == 0) {
                    gObj.showAlertDialogNetworkError(requireActivity(), "Network Error", 999)
                } else { // result.length > 0
                    try {
                        val jsonRoot = JSONObject(result)
                        Log.d(TAG, jsonRoot.toString())
                        val statusCode = jsonRoot.getString("statusCode")
                        // Only the success code replaces the list. With any other code the list
                        // keeps its current contents, and the server's message is shown in a
                        // snackbar.
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            if (orderHstyArr.size > 0) {
                                orderHstyArr.clear()
                            }
                            // A missing required key throws JSONException partway through the
                            // loop, and rows parsed before it stay in the list. For example, with
                            // five rows where the third lacks email, two orders are shown along
                            // with a snackbar.
                            val jsonDataArr = jsonRoot.getJSONArray("data")
                            if (jsonDataArr.length() > 0) {
                                for (i in 0 until jsonDataArr.length()) {
                                    val jsonData = jsonDataArr.getJSONObject(i)

                                    val order = OrderHistory()
                                    // Any "type" other than exactly "G2A", including different
                                    // case, is tagged Kinguin. A missing "type" leaves sellerType
                                    // at the OrderHistory default.
                                    if (jsonData.has("type")) {
                                        val selleyType = jsonData.getString("type")
                                        if (selleyType == "G2A") {
                                            order.sellerType = AppConstant.SELLER_TYPE_G2A
                                        } else {
                                            order.sellerType = AppConstant.SELLER_TYPE_KINGUIN
                                        }
                                    }
                                    if (jsonData.has("tran_no")) {
                                        order.transNo = jsonData.getString("tran_no")
                                    }

                                    order.productId = jsonData.getString("product_id")
                                    order.productName = jsonData.getString("product_name")
                                    order.qty = jsonData.getInt("qty").toString() + ""
                                    // qty 3 becomes "3". The price goes through Float before
                                    // toString, so 10 becomes "10.0" and 12.5 stays "12.5".
                                    val fPrice = jsonData.getDouble("price").toFloat()
                                    order.price = fPrice.toString() + ""

                                    order.email = jsonData.getString("email")
                                    if (jsonData.has("status")) {
                                        order.status = jsonData.getString("status")
                                    }
                                    order.date = jsonData.getString("reg_date")
                                    if (jsonData.has("serialKey")) {
                                        order.serialKey = jsonData.getString("serialKey")
                                    }

                                    orderHstyArr.add(order)
                                }
                            }
                        } else { // error
                            val sMsg = "statusCode: " + statusCode + "\n" +
                                    "message: " + jsonRoot.getString("message")
                            Log.d(TAG, sMsg)
                            gObj.showSnackBar(requireActivity(), sMsg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(requireActivity(), e.message!!)
                    }

                    // Runs after a success, an error status and a parse failure alike, so once a
                    // reply has been read the view matches orderHstyArr.
                    setupRecyclerView()
                }
            }
        })
        // The request body is built before this point and sent as the POST payload to the expanded
        // all-games endpoint.
        val serviceUrl = GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ORDER_HSTY_GAME_ALL)
        asyncTask.execute(serviceUrl, "POST", msgJson.toString())
    }

    /**
     * Gift orders, sent with only userid. Every field is read with getString, so one missing key
     * ends the loop with a JSONException. qty and price are kept as the server's text, not
     * reformatted as in the game parsers.
     */
    private fun requestOrderHistoryGiftWithServerCall() {
        val msgJson = JSONObject()
        try {
            msgJson.put("userid", gObj.loginAccount.accountStorage.userId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, msgJson.toString())
        val requestMsg = getString(R.string.requesting_msg) + "..."
        val asyncTask = HttpAsyncTask(requireActivity(), true, requestMsg, null)
        asyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, cmd: String) {
                if (!isAdded) return
                if (result == AppConstant.NETWORK_ERROR || result.length == 0) {
                    gObj.showAlertDialogNetworkError(requireActivity(), "Network Error", 999)
                } else { // result.length > 0
                    try {
                        val jsonRoot = JSONObject(result)
                        Log.d(TAG, jsonRoot.toString())
                        val statusCode = jsonRoot.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            if (orderHstyArr.size > 0) {
                                orderHstyArr.clear()
                            }
                            val jsonDataArr = jsonRoot.getJSONArray("data")
                            if (jsonDataArr.length() > 0) {
                                for (i in 0 until jsonDataArr.length()) {
                                    val jsonData = jsonDataArr.getJSONObject(i)

                                    val order = OrderHistory()
                                    order.sellerType = AppConstant.SELLER_TYPE_GIFT
                                    order.transNo = jsonData.getString("tranID")
                                    order.countryCode = jsonData.getString("country_code")
                                    order.productId = jsonData.getString("product_id")
                                    order.productName = jsonData.getString("product_name")
                                    // The orgPrice read below is required here, and the detail
                                    // screen receives it through the OrderHistory object.
                                    order.qty = jsonData.getString("qty")
                                    order.price = jsonData.getString("price")
                                    order.orgPrice = jsonData.getString("orgPrice")
                                    order.email = jsonData.getString("email")
                                    order.status = jsonData.getString("status")
                                    order.date = jsonData.getString("reg_date")
                                    order.serialKey = jsonData.getString("serial")

                                    orderHstyArr.add(order)
                                }
                            }
                        } else { // error
                            val sMsg = "statusCode: " + statusCode + "\n" +
                                    "message: " + jsonRoot.getString("message")
                            Log.d(TAG, sMsg)
                            gObj.showSnackBar(requireActivity(), sMsg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(requireActivity(), e.message!!)
                    }

                    setupRecyclerView()
                }
            }
        })
        val serviceUrl = GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ORDER_HSTY_GIFT)
        asyncTask.execute(serviceUrl, "POST", msgJson.toString())
    }

    /**
     * Mobile top-up history. The reply has no quantity or status, so each row gets fixed values
     * for both. Every other field is required.
     */
    private fun requestOrderHistoryTopupWithServerCall() {
        val msgJson = JSONObject()
        try {
            msgJson.put("userid", gObj.loginAccount.accountStorage.userId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, msgJson.toString())
        val requestMsg = getString(R.string.requesting_msg) + "..."
        val asyncTask = HttpAsyncTask(requireActivity(), true, requestMsg, null)
        asyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, cmd: String) {
                if (!isAdded) return
                if (result == AppConstant.NETWORK_ERROR || result.length == 0) {
                    gObj.showAlertDialogNetworkError(requireActivity(), "Network Error", 999)
                } else { // result.length > 0
                    try {
                        val jsonRoot = JSONObject(result)
                        Log.d(TAG, jsonRoot.toString())
                        val statusCode = jsonRoot.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            if (orderHstyArr.size > 0) {
                                orderHstyArr.clear()
                            }
                            val jsonDataArr = jsonRoot.getJSONArray("data")
                            if (jsonDataArr.length() > 0) {
                                for (i in 0 until jsonDataArr.length()) {
                                    val jsonData = jsonDataArr.getJSONObject(i)

                                    val order = OrderHistory()
                                    // Operator code and name fill productId and productName. The
                                    // delivered amount becomes price, the requested amount becomes
                                    // orgPrice, and pinDetail is stored as the serial key.
                                    order.sellerType = AppConstant.SELLER_TYPE_MOBILE_FIXED
                                    order.transNo = jsonData.getString("tranID")
                                    order.mobile = jsonData.getString("recipientPhone")
                                    order.countryCode = jsonData.getString("country_code")
                                    order.productId = jsonData.getString("operator_code") // mobile
                                    order.productName = jsonData.getString("operator_name") // mobile
                                    order.price = jsonData.getString("deliveredAmount")
                                    order.orgPrice = jsonData.getString("requestedAmount")
                                    order.date = jsonData.getString("transactionDate")
                                    order.serialKey = jsonData.getString("pinDetail")

                                    // Fixed values, because the top-up reply has no qty or status
                                    // keys to read.
                                    order.qty = "1"
                                    order.status = "C"

                                    orderHstyArr.add(order)
                                }
                            }
                        } else { // error
                            val sMsg = "statusCode: " + statusCode + "\n" +
                                    "message: " + jsonRoot.getString("message")
                            Log.d(TAG, sMsg)
                            gObj.showSnackBar(requireActivity(), sMsg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(requireActivity(), e.message!!)
                    }

                    setupRecyclerView()
                }
            }
        })
        val serviceUrl = GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ORDER_HSTY_MOBILE)
        asyncTask.execute(serviceUrl, "POST", msgJson.toString())
    }

    /**
     * Exactly "1" calls the activity's back handling, which pops the fragment back stack when it
     * has entries and otherwise finishes the activity. Any other value finishes the host activity
     * through gObj's animated finish.
     */
    private fun backAndCloseProcedure() {
        if (param2 == "1") {
            requireActivity().onBackPressed()
        } else {
            gObj.finishActivityWithAnimation(requireActivity())
        }
    }

    /**
     * Stores the three strings under the ARG_ keys so that onCreate can read them back, including
     * after the system recreates the fragment from its arguments.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String, param3: String) =
            OrderHistoryFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                    putString(ARG_PARAM3, param3)
                }
            }
    }
}
