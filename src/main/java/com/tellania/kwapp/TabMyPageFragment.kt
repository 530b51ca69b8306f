/*
 * Shows either a sign-in panel or the signed-in user's page in one layout, switching on the shared
 * login state in gObj.loginAccount. The sign-in panel is driven by ViewSignIn and has links for
 * sign-up, ID lookup by email and password reset. The user page shows the ID, buyer and seller
 * level badges, a point balance that GlobalSingleton fills in, and a menu of account screens, web
 * pages and logout. EventBus messages for sign-up, sign-in, point updates and account withdrawal
 * switch the panels or refresh the data. The fragment registers for them in onCreateView and
 * unregisters in onDestroyView. Pull-to-refresh requests the level and points again.
 */
package com.tellania.kwapp

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.tellania.kwapp.common.CommonActivity
import com.tellania.kwapp.model.MessageRoute
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.views.ListviewRightDetailAdapter
import com.tellania.kwapp.views.ViewSignIn

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class TabMyPageFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private lateinit var gObj: GlobalSingleton

    private var loginLayout: RelativeLayout? = null
    private var mypageLayout: LinearLayout? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var viewSignIn: ViewSignIn? = null
    val TAG = "TabMyPageFragment"
    private var tvInputId: AutoCompleteTextView? = null
    private var tvInputPw: AutoCompleteTextView? = null
    /**
     * Set by a pull-to-refresh. The level callback clears it and stops the spinner.
     */
    private var isRefresh: Boolean = false
    private var isRunComplete: Boolean = false

    private var ivSellerLv: ImageView? = null
    private var ivBuyerLv: ImageView? = null
    private var listView: ListView? = null

    /**
     * Balance view that the GlobalSingleton point request fills; set by setupViewsForMypage.
     */
    private var tvMyGstpValue: TextView? = null

    private val myPageList = arrayOf("계정설정", "주문내역", "카트", "이용약관", "개인정보 취급방침", "공지사항", "신고하기", "로그아웃")
    /**
     * Menu rows shown on the user page. The click handler relies on this order.
     */
    private val myPageListArr = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
        gObj = GlobalSingleton.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_tab_my_page, container, false)

        loginLayout = rootView.findViewById<RelativeLayout>(R.id.view_tab_login_layout)
        mypageLayout = rootView.findViewById<LinearLayout>(R.id.view_tab_mypage_layout)
        swipeRefreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.tab_mypage_swipe_refresh)
        // A pull-to-refresh requests the level and the point balance again.
        swipeRefreshLayout!!.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                isRefresh = true
                requestLevelCheckWithServerCall()
                gObj.requestPointCheckWithServerCall(this@TabMyPageFragment.activity!!, tvMyGstpValue)
            }
        })

        // ViewSignIn runs the sign-in form inside loginLayout.
        viewSignIn = ViewSignIn(activity!!, loginLayout!!)

        // The user counts as signed in only when the flag, the key pin and the user ID are all
        // present. Otherwise the flag is forced off and the sign-in panel is shown.
        if(gObj.loginAccount.isLogin && gObj.loginAccount.keypin.length > 0 && gObj.loginAccount.accountStorage.userId.length > 0) {
            loginLayout!!.visibility = View.GONE
            mypageLayout!!.visibility = View.VISIBLE
            setupViewsForMypage()
            requestLevelCheckWithServerCall()
            gObj.requestPointCheckWithServerCall(this@TabMyPageFragment.activity!!, tvMyGstpValue)
        } else {
            gObj.loginAccount.isLogin = false
            loginLayout!!.visibility = View.VISIBLE
            mypageLayout!!.visibility = View.GONE
            setupViews(rootView)
            // Tries an automatic sign-in through ViewSignIn.
            viewSignIn!!.autoLogin()
        }
        isRunComplete = true

        EventBus.getDefault().register(this)

        return rootView
    }

    override fun onDestroyView() {
        // Pairs with the register in onCreateView, so a rebuilt view does not register twice.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * Runs on the main thread. Sign-up and sign-in completion switch to the user page and load its
     * data. A point update reloads the level and the points. Withdrawal signs the user out.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageRoute: MessageRoute) {
        Log.d(TAG, "onMessageEvent: " + messageRoute.messageParam1)
        if (messageRoute.messageParam1 == AppConstant.EB_SIGN_UP_COMPLETED) {
            loginLayout!!.visibility = View.GONE
            mypageLayout!!.visibility = View.VISIBLE
            setupViewsForMypage()
            requestLevelCheckWithServerCall()
            gObj.requestPointCheckWithServerCall(this@TabMyPageFragment.activity!!, tvMyGstpValue)
        } else if (messageRoute.messageParam1 == AppConstant.EB_SIGN_IN_COMPLETED) {
            loginLayout!!.visibility = View.GONE
            mypageLayout!!.visibility = View.VISIBLE
            setupViewsForMypage()
            requestLevelCheckWithServerCall()
            gObj.requestPointCheckWithServerCall(this@TabMyPageFragment.activity!!, tvMyGstpValue)
        } else if (messageRoute.messageParam1 == AppConstant.EB_CHECK_GSTP_UPDATE) {
            requestLevelCheckWithServerCall()
            gObj.requestPointCheckWithServerCall(this@TabMyPageFragment.activity!!, tvMyGstpValue)
        } else if (messageRoute.messageParam1 == AppConstant.EB_WITHDRAW_ACCOUNT) {
            // A withdrawn account is cleared the same way as an explicit logout: flag off, key
            // pin, user ID, password and the saved auto-login emptied.
            gObj.loginAccount.isLogin = false
            gObj.loginAccount.keypin = ""
            gObj.loginAccount.accountStorage.userId = ""
            gObj.loginAccount.accountStorage.pw = ""
            KeenApp.get()!!.sharedPreferences.edit().putString(AppConstant.PREF_AUTO_LOGIN, "").apply()

            loginLayout!!.visibility = View.VISIBLE
            mypageLayout!!.visibility = View.GONE
            // The sign-in links are looked up inside loginLayout here, rather than in the
            // fragment's root view.
            setupViews(loginLayout!!)
        }
    }

    /**
     * Sets up the sign-in panel. ViewSignIn is created if needed, and the sign-up, find-ID and
     * reset-password links are bound to rootView, which may be the fragment root or loginLayout.
     */
    fun setupViews(rootView: View) {
        if (viewSignIn == null) {
            viewSignIn = ViewSignIn(activity!!, loginLayout!!)
        }
        viewSignIn!!.setupViews()

        val tvSignupMsg = rootView.findViewById<TextView>(R.id.tab_login_tv_signup_msg)
        val tvSignUp = rootView.findViewById<TextView>(R.id.tab_login_btn_signup)
        tvSignUp.setOnClickListener {
            CommonActivity.open(activity!!, AppConstant.AT_SIGN_UP, "", "", false)
        }

        // Screens narrower than 1080 pixels get 17 sp text on the sign-up line.
        if (gObj.screenWidth < 1080) {
            tvSignupMsg.textSize = 17f
            tvSignUp.textSize = 17f
        }

        val tvIdSearch = rootView.findViewById<TextView>(R.id.tab_login_id_search)
        tvIdSearch.setOnClickListener { showDialogSearchID() }

        val tvPwSearch = rootView.findViewById<TextView>(R.id.tab_login_pw_search)
        tvPwSearch.setOnClickListener { CommonActivity.open(
            activity!!,
            AppConstant.AT_RESET_PW,
            "0", "0", true) }
    }

    /**
     * Fills the user page: the user ID, the level image views, the point balance view and the menu
     * list. It runs again on every sign-in.
     */
    private fun setupViewsForMypage() {
        val tvMyId = mypageLayout!!.findViewById<TextView>(R.id.tab_mypage_tv_userid)
        tvMyId.text = gObj.loginAccount.accountStorage.userId
        ivSellerLv = mypageLayout!!.findViewById<ImageView>(R.id.tab_mypase_iv_seller)
        ivBuyerLv = mypageLayout!!.findViewById<ImageView>(R.id.tab_mypase_iv_buyer)

        tvMyGstpValue = mypageLayout!!.findViewById<TextView>(R.id.tab_mypage_tv_gstp_value)

        // The menu is built once, so repeated sign-ins do not duplicate rows.
        if(myPageListArr.size == 0) {
            myPageListArr.add(getString(R.string.mypage_account))
            myPageListArr.add(getString(R.string.mypage_trst_history))
            myPageListArr.add(getString(R.string.mypage_charge_gstpoint))
            myPageListArr.add(getString(R.string.mypage_terms))
            myPageListArr.add(getString(R.string.mypage_privacy))
            myPageListArr.add(getString(R.string.mypage_notice))
            myPageListArr.add(getString(R.string.mypage_report))
            myPageListArr.add(getString(R.string.access_permission_title))
            myPageListArr.add(getString(R.string.mypage_logout))
        }

        listView = mypageLayout!!.findViewById<ListView>(R.id.tab_mypage_listview)
        listView!!.adapter = null
        val listAdapter = ListviewRightDetailAdapter(activity!!, R.layout.listview_right_detail, myPageListArr)
        listView!!.adapter = listAdapter
        listView!!.onItemClickListener = object: AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions follow the order of myPageListArr: 0 account settings, 1 order
                // history, 2 point charge, 3 terms, 4 privacy, 5 notice, 6 report, 7 permission
                // info, 8 logout. A new row has to be added in both places at the same index.
                when (position) {
                    0 -> CommonActivity.open(activity!!, AppConstant.AT_ACCOUNT_SETTING, "0", "0", true)
                    1 -> CommonActivity.open(activity!!, AppConstant.AT_ORDER_HISTORY, "0", "0", true)
                    2 -> CommonActivity.open(activity!!, AppConstant.AT_CHARGE_GST_POINT, "0", "0", true)
                    3 -> CommonActivity.open(activity!!, AppConstant.AT_WEBVIEW,
                        "0", "0",
                        getString(R.string.mypage_terms),
                        AppConstant.URL_TERM_OF_USE, true)
                    4 -> CommonActivity.open(activity!!, AppConstant.AT_WEBVIEW,
                        "0", "0",
                        getString(R.string.mypage_privacy),
                        AppConstant.URL_PRIVACY_POLICY, true)
                    5 -> gObj.jumpToBrowser(this@TabMyPageFragment.activity!!, "https://help.example/hc/en-us")
                    6 -> gObj.jumpToBrowser(this@TabMyPageFragment.activity!!, "https://help.example/hc/en-us/requests/new")
                    7 -> showPermissionInfo()
                    8 -> {
                        val builder = AlertDialog.Builder(this@TabMyPageFragment.activity!!, R.style.MyDialogTheme)
                        builder.setTitle(R.string.notice)
                        builder.setMessage(R.string.log_out_qestion_msg)
                        builder.setCancelable(false)
                        // Clears the login state and the saved auto-login, then shows the sign-in
                        // panel again with its links bound inside loginLayout.
                        builder.setPositiveButton(R.string.ok) { dialog, which ->
                            gObj.loginAccount.isLogin = false
                            gObj.loginAccount.keypin = ""
                            gObj.loginAccount.accountStorage.userId = ""
                            gObj.loginAccount.accountStorage.pw = ""
                            KeenApp.get()!!.sharedPreferences.edit().putString(AppConstant.PREF_AUTO_LOGIN, "").apply()

                            loginLayout!!.visibility = View.VISIBLE
                            mypageLayout!!.visibility = View.GONE
                            setupViews(loginLayout!!)

                            gObj.showSnackBar(this@TabMyPageFragment.activity!!, "Log out completed!")
                        }
                        builder.setNegativeButton(R.string.cancel) { dialog, which -> dialog.cancel() }
                        val dialog: AlertDialog = builder.create()
                        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        dialog.show()
                    }
                }
            }
        }
    }

    /**
     * Asks for an email in a dialog and looks up the account ID. An empty entry closes the dialog
     * without a request.
     */
    private fun showDialogSearchID() {
        val factory = activity!!.layoutInflater
        val searchView: View = factory.inflate(R.layout.view_popup_search, null)
        val editSearch = searchView.findViewById<EditText>(R.id.popup_search_edit_keyword)
        editSearch.hint = "Email"
        val tvDesc = searchView.findViewById<TextView>(R.id.popup_search_tv_desc)
        tvDesc.setText(R.string.search_id_desc)

        val searchDialog: AlertDialog.Builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
        searchDialog.setTitle(R.string.search_id_title)
        searchDialog.setView(searchView)
        searchDialog.setCancelable(false)
        searchDialog.setPositiveButton(getString(R.string.search)) { dialog, which ->
            if (editSearch.text.length>0) {
                requestFindIDWithServerCall(editSearch.text.toString())
            }
        }
        searchDialog.setNegativeButton(getString(R.string.cancel)) { dialog, which -> dialog.cancel() }
        val dialog: AlertDialog = searchDialog.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Shows the permission information view. OK only closes the dialog.
     */
    fun showPermissionInfo() {
        val factory = activity!!.layoutInflater
        val infoView: View = factory.inflate(R.layout.view_permission_info, null)

        val infoDialog: AlertDialog.Builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
        infoDialog.setView(infoView)
        infoDialog.setCancelable(false)
        infoDialog.setPositiveButton(getString(R.string.ok)) { dialog, which ->

        }
        val dialog: AlertDialog = infoDialog.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Posts the user ID with no progress dialog and reads the first element of data. The buyer and
     * seller levels are saved to loginAccount and mapped to badge images. "Very Good" and
     * "VeryGood" are both accepted, and an unknown level leaves the image unchanged.
     */
    private fun requestLevelCheckWithServerCall() {
        val data = JSONObject()
        try {
            data.put("UserID", gObj.loginAccount.accountStorage.userId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Log.d(TAG, data.toString())
        // false and an empty message: this request runs without a loading dialog.
        val httpAsyncTask = HttpAsyncTask(activity!!, false, "", null)
        httpAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {

                if (response == AppConstant.NETWORK_ERROR || response.length == 0) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    return
                }

                try {
                    val jsonData = JSONObject(response)
                    Log.d(TAG, jsonData.toString())
                    val statusCode = jsonData.getString("statusCode")
                    if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                        val dataArray = jsonData.getJSONArray("data")
                        val dataObj: JSONObject = dataArray.getJSONObject(0)

                        // getString throws JSONException when either amount key is missing, so
                        // both keys are required even though the values are not kept.
                        dataObj.getString("buy_amount")
                        dataObj.getString("sell_amount")
                        val buyerLevel = dataObj.getString("buyerLevel")
                        val sellerLevel = dataObj.getString("sellerLevel")

                        gObj.loginAccount.buyerLevel = buyerLevel
                        gObj.loginAccount.sellerLevel = sellerLevel
                        if (buyerLevel.length > 0) {
                            if (buyerLevel == "Verified") {
                                ivBuyerLv!!.setImageResource(R.drawable.buyer_ve)
                            } else if (buyerLevel == "Good") {
                                ivBuyerLv!!.setImageResource(R.drawable.buyer_gd)
                            } else if (buyerLevel == "Very Good" || buyerLevel == "VeryGood") {
                                ivBuyerLv!!.setImageResource(R.drawable.buyer_vg)
                            } else if (buyerLevel == "Excellent") {
                                ivBuyerLv!!.setImageResource(R.drawable.buyer_ex)
                            }
                        }

                        if (sellerLevel.length > 0) {
                            if (sellerLevel == "Verified") {
                                ivSellerLv!!.setImageResource(R.drawable.seller_ve)
                            } else if (sellerLevel == "Good") {
                                ivSellerLv!!.setImageResource(R.drawable.seller_gd)
                            } else if (sellerLevel == "Very Good" || sellerLevel == "VeryGood") {
                                ivSellerLv!!.setImageResource(R.drawable.seller_vg)
                            } else if (sellerLevel == "Excellent") {
                                ivSellerLv!!.setImageResource(R.drawable.seller_ex)
                            }
                        }
                    } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                        val resultMessage = jsonData.getString("message")

                        Log.d(TAG, resultMessage)
                        gObj.showSnackBar(activity!!, resultMessage)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    gObj.showSnackBar(activity!!, e.message!!)
                }

                // Stops the refresh spinner only when this call came from a pull-to-refresh.
                if (isRefresh) {
                    isRefresh = false
                    swipeRefreshLayout!!.isRefreshing = false
                }
            }
        })

        httpAsyncTask.execute(GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_MY_LEVEL_CHECK), "POST", data.toString())
    }


    /**
     * Looks up the account ID for an email and shows it in a dialog. Its OK button puts the ID
     * into the sign-in form's ID field.
     */
    private fun requestFindIDWithServerCall(email: String) {
        val data = JSONObject()
        try {
            data.put("email", email)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Log.d(TAG, data.toString())
        val msg = getString(R.string.requesting_msg) + "..."
        val httpAsyncTask = HttpAsyncTask(activity!!, true, msg, null)
        httpAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {

                if (response == AppConstant.NETWORK_ERROR || response.length == 0) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    return
                }

                try {
                    val jsonData = JSONObject(response)
                    Log.d(TAG, jsonData.toString())
                    val statusCode = jsonData.getString("statusCode")
                    if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                        val dataArray = jsonData.getJSONArray("data")
                        val dataObj: JSONObject = dataArray.getJSONObject(0)
                        val userId = dataObj.getString("userid")

                        val dialog: AlertDialog.Builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
                        dialog.setTitle(R.string.notice)
                        dialog.setMessage("ID Found\n\n" + userId)
                        dialog.setCancelable(false)
                        dialog.setPositiveButton(R.string.ok) { dialog, which ->
                            viewSignIn?.setTvInputId(userId)
                        }
                        val dLog: AlertDialog = dialog.create()
                        dLog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        dLog.show()
                    } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                        val resultMessage = jsonData.getString("message")

                        Log.d(TAG, resultMessage)
                        gObj.showSnackBar(activity!!, resultMessage)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    gObj.showSnackBar(activity!!, e.message!!)
                }
            }
        })

        httpAsyncTask.execute(GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_FIND_ID), "POST", data.toString())
    }



    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment TabMyPageFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            TabMyPageFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
