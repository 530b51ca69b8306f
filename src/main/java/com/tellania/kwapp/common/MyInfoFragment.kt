/*
 * Shows the logged-in account's profile fields, held in the shared GlobalSingleton, and then
 * refreshes the buyer and seller levels from the server. onCreate reads two string arguments and
 * takes the singleton; onCreateView inflates the layout, sets up the toolbar and, when logged in,
 * fills the views and starts a one-time POST level check. The response callback writes the new
 * levels into the shared loginAccount and calls setupViews again to redraw the level icons. The
 * toolbar back arrow either pops back or finishes the activity, depending on param2.
 */
package com.tellania.kwapp.common

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.util.HttpAsyncTask

import org.json.JSONException
import org.json.JSONObject

/**
 * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [MyInfoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MyInfoFragment : Fragment() {
    private val TAG = "MyInfoFragment"
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Assigned in onCreateView and read by setupViews, so setupViews must not run before the view
     * is inflated.
     */
    private lateinit var rootView : View
    /**
     * This field outlives the view, so when onCreateView runs again on the same fragment instance
     * the level request is not sent a second time.
     */
    private var isRunComplete = false
    private lateinit var gObj: GlobalSingleton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        // Taken here so that onCreateView, which runs after onCreate, can use it for colours,
        // login state and snackbars.
        gObj = GlobalSingleton.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_my_info, container, false)
        val toolbar = rootView.findViewById<Toolbar>(R.id.my_info_toolbar)
        toolbar.setTitle(R.string.account_setting_list1)
        toolbar.setTitleTextColor(
            gObj.getColor(
                context!!,
                android.R.color.white
            )
        )
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { backAndCloseProcedure() }

        // When not logged in, the views keep their layout defaults and no request is made.
        if(gObj.loginAccount.isLogin){
            setupViews()
            if(!isRunComplete) {
                isRunComplete = true
                requestLevelCheckWithServerCall()
            }
        }else{
            gObj.showSnackBar(activity!!, "Error - Not login")
        }

        return rootView
    }

    private fun setupViews() {
        val tvId : TextView = rootView.findViewById(R.id.my_info_tv_id)
        tvId.text = gObj.loginAccount.accountStorage.userId

        val tvEmail : TextView = rootView.findViewById(R.id.my_info_tv_email)
        tvEmail.text = gObj.loginAccount.accountStorage.email

        val tvMobile : TextView = rootView.findViewById(R.id.my_info_tv_mobile)
        tvMobile.text = gObj.loginAccount.mobile

        val tvName : TextView = rootView.findViewById(R.id.my_info_tv_firstname)
        tvName.text = gObj.loginAccount.name

        val tvBirthday : TextView = rootView.findViewById(R.id.my_info_tv_birthday)
        tvBirthday.text = gObj.loginAccount.birthday

        val tvCountry : TextView = rootView.findViewById(R.id.my_info_tv_country)
        tvCountry.text = gObj.loginAccount.countryName

        val tvCity : TextView = rootView.findViewById(R.id.my_info_tv_city)
        tvCity.text = gObj.loginAccount.cityName

        val ivBuyer : ImageView = rootView.findViewById(R.id.my_info_iv_buyerlevel)
        val levelBuyer = gObj.loginAccount.buyerLevel
        // Maps the level text to a drawable, so "Very Good" or "VeryGood" gives buyer_vg; any
        // value not listed leaves the image as it was.
        if(levelBuyer.isNotEmpty()) {
            when(levelBuyer) {
                "Verified" -> ivBuyer.setImageResource(R.drawable.buyer_ve)
                "Good" -> ivBuyer.setImageResource(R.drawable.buyer_gd)
                "VeryGood","Very Good" -> ivBuyer.setImageResource(R.drawable.buyer_vg)
                "Excellent" -> ivBuyer.setImageResource(R.drawable.buyer_ex)
            }
        }

        val ivSeller : ImageView = rootView.findViewById(R.id.my_info_iv_sellerlevel)
        val levelSeller = gObj.loginAccount.sellerLevel
        // Uses the same mapping as the buyer level, but with the seller drawables.
        if(levelSeller.isNotEmpty()) {
            when(levelSeller) {
                "Verified" -> ivSeller.setImageResource(R.drawable.seller_ve)
                "Good" -> ivSeller.setImageResource(R.drawable.seller_gd)
                "VeryGood","Very Good" -> ivSeller.setImageResource(R.drawable.seller_vg)
                "Excellent" -> ivSeller.setImageResource(R.drawable.seller_ex)
            }
        }

        val tvGstPointBalance : TextView = rootView.findViewById(R.id.my_info_tv_gstp_balance)
        tvGstPointBalance.text = gObj.getMyGstPointBalance()

    }

    /**
     * Posts {"UserID": <id>} to the level-check endpoint. If put throws, the exception is only
     * printed and the request is still sent with the params built so far.
     */
    private fun requestLevelCheckWithServerCall(){
        val params = JSONObject()
        try {
            params.put("UserID", gObj.loginAccount.accountStorage.userId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, params.toString())

        val loadingMsg = getString(R.string.requesting_msg) + "..."
        val asyncTask = HttpAsyncTask(activity!!, true, loadingMsg, null)
        asyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                // A network-error marker or an empty body goes to the error dialog instead of
                // being parsed.
                if (response != AppConstant.NETWORK_ERROR && response.isNotEmpty()) {
                    try {
                        val responseData = JSONObject(response)
                        Log.d(TAG, responseData.toString())

                        val statusCode : String = responseData.getString("statusCode")

                        // Status codes other than the success and error constants are ignored,
                        // with no message shown.
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            val data =  responseData.getJSONArray("data")
                            // Only the first element of data is used; an empty array or a missing
                            // key throws JSONException, which the catch below shows as a snackbar.
                            val jsonObj = data.getJSONObject(0)
                            jsonObj.getString("buy_amount")
                            jsonObj.getString("sell_amount")
                            val buyerLevel = jsonObj.getString("buyerLevel")
                            val sellerLevel = jsonObj.getString("sellerLevel")
                            // The new levels are stored in the shared loginAccount first, because
                            // setupViews reads the levels from there and not from this response.
                            gObj.loginAccount.buyerLevel = buyerLevel
                            gObj.loginAccount.sellerLevel = sellerLevel
                            // update display
                            setupViews()
                        }else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                            val errorMsg = responseData.getString("message")
                            Log.d(TAG, errorMsg)
                            gObj.showSnackBar(activity!!, errorMsg)
                        }
                    } catch (err: JSONException) {
                        err.printStackTrace()
                        gObj.showSnackBar(activity!!, err.message!!)
                    }
                } else {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                }
            }
        })
        asyncTask.execute(GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_MY_LEVEL_CHECK), "POST", params.toString())
    } //[END] requestLevelCheckWithServerCall

    /**
     * Only a param2 of "1" triggers onBackPressed; any other value, including null when the
     * fragment was built without arguments, finishes the activity with animation.
     */
    private fun backAndCloseProcedure() {
        if(param2 == "1"){
            activity!!.onBackPressed()
        }else{
            gObj.finishActivityWithAnimation(activity!!)
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment MyInfoFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MyInfoFragment().apply {
                // These arguments outlive the instance, so onCreate can read them again when the
                // fragment is recreated.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
