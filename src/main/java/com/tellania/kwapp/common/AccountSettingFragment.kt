/*
 * Shows an account settings screen with a back-button toolbar and a five-row list. The first four
 * rows swap profile or edit fragments into the activity's content container. The fifth row runs
 * two confirmation dialogs before posting a withdrawal request to the server. onCreate reads the
 * arguments that newInstance stored and fetches the shared GlobalSingleton, which onCreateView and
 * every later handler depend on. The server reply is handled in the HttpAsyncTask listener, which
 * on success posts an EventBus message and finishes the activity.
 */
package com.tellania.kwapp.common

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.MessageRoute
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.views.ListviewRightDetailAdapter
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * Bundle keys shared by newInstance and onCreate; both sides must use the same strings or the
 * arguments read back as null.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class AccountSettingFragment : Fragment() {

    private var param1: String? = null
    /**
     * Controls back navigation: "1" pops back through onBackPressed, while any other value,
     * including null when no arguments were set, finishes the whole activity.
     */
    private var param2: String? = null

    private var listView: ListView? = null

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException, so
     * onCreateView and the handlers depend on onCreate having run.
     */
    private lateinit var gObj: GlobalSingleton

    private val TAG = "AccountSettingFragment"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }

        gObj = GlobalSingleton.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.fragment_account_setting, container, false)

        // Setup view
        val toolbar = view.findViewById<Toolbar>(R.id.account_setting_toolbar)
        toolbar.title = "Account Setting"
        // context!! throws if the fragment is not attached; onCreateView is only called while it
        // is attached.
        toolbar.setTitleTextColor(gObj.getColor(context!!, android.R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { backAndCloseProcedure() }
        listView = view.findViewById(R.id.account_setting_listview)
        // Must come after listView is assigned, because setupViews dereferences it with !!.
        setupViews()

        return view
    }

    private fun setupViews() {

        // ListView
        val menuArr: ArrayList<String> = ArrayList()
        // The order of these five strings is tied to the index checks in the click listener below,
        // so reordering them changes which action each row triggers.
        menuArr.add(getString(R.string.account_setting_list1))
        menuArr.add(getString(R.string.account_setting_list2))
        menuArr.add(getString(R.string.account_setting_list3))
        menuArr.add(getString(R.string.account_setting_list4))
        menuArr.add(getString(R.string.account_setting_list5))
        listView!!.adapter = ListviewRightDetailAdapter(activity!!, R.layout.listview_right_detail, menuArr)
        listView!!.setOnItemClickListener { parent, view, i, l ->
            if (i == 0) {
                // addToBackStack(null) makes Back return to this list instead of leaving the
                // container empty.
                activity!!.supportFragmentManager.beginTransaction().apply {
                    replace(R.id.content_fragment_layout, MyInfoFragment.newInstance("0","1"))
                    addToBackStack(null)
                }.commit()
            } else if (i == 1) {
                activity!!.supportFragmentManager.beginTransaction().apply {
                    // Rows 1 to 3 open the same edit fragment and differ only in the string
                    // resource passed as the third argument.
                    replace(R.id.content_fragment_layout, MyInfoEditFragment.newInstance("0","1", getString(R.string.account_pw_reset)))
                    addToBackStack(null)
                }.commit()
            } else if (i == 2) {
                activity!!.supportFragmentManager.beginTransaction().apply {
                    replace(R.id.content_fragment_layout, MyInfoEditFragment.newInstance("0","1", getString(R.string.account_email_reset)))
                    addToBackStack(null)
                }.commit()
            } else if (i == 3) {
                activity!!.supportFragmentManager.beginTransaction().apply {
                    replace(R.id.content_fragment_layout, MyInfoEditFragment.newInstance("0","1", getString(R.string.account_mobile_reset)))
                    addToBackStack(null)
                }.commit()
            } else if (i == 4) {
                // Account Withdraw
                val dialogBuilder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
                // The first of two confirmations: OK here only opens
                // showAlertAccountWithdrawConfirm, so the request needs two OK taps.
                // setCancelable(false) means only the buttons can dismiss it.
                dialogBuilder
                    .setTitle(R.string.notice)
                    .setMessage("Would you like to withdraw your account?")
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        showAlertAccountWithdrawConfirm()
                    }
                    .setNegativeButton(R.string.cancel) { dialog, _ ->
                        dialog.cancel()
                    }
                val alertDialog = dialogBuilder.create()
                // window!! assumes create() returned a dialog with a window; the transparent
                // drawable replaces the default window background.
                alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                alertDialog.show()
            }
        }
    }

    internal fun showAlertAccountWithdrawConfirm() {
        val dialogBuilder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
        dialogBuilder
            .setTitle("Warning")
            .setMessage("Are you sure you want to withdraw your account?")
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ ->
                requestWithdrawAccountWithServerCall()
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
        val alertDialog = dialogBuilder.create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
    }

    private fun requestWithdrawAccountWithServerCall() {
        val params = JSONObject()
        // If put throws, the error is only printed and the request is still sent with whatever
        // params holds.
        try {
            params.put("UserID", gObj.loginAccount.accountStorage.userId)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, params.toString())
        val message = getString(R.string.requesting_msg)+ "..."
        // The listener must be attached before execute is called below, otherwise the result has
        // no handler.
        val task = HttpAsyncTask(activity!!, true, message, null)
        task.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {

            override fun onPostExecuteComplete(result: String, url: String) {

                // Either the NETWORK_ERROR value or an empty body sends the user to the network
                // error dialog instead of parsing.
                if (result != AppConstant.NETWORK_ERROR && result.isNotEmpty()) {
                    try {
                        val responseJson = JSONObject(result)
                        Log.d(TAG, responseJson.toString())
                        // getString throws JSONException when statusCode is missing; the catch
                        // below turns that into a snackbar.
                        val statusCode = responseJson.getString("statusCode")

                        // Only the success and error codes are handled; any other statusCode
                        // leaves the screen unchanged with no message.
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            val dialogBuilder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
                            dialogBuilder
                                    .setTitle(R.string.notice)
                                    .setMessage("Withdraw Account Complete.\nThank you for using.")
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.ok) { _, _ ->
                                        EventBus.getDefault().post(MessageRoute(AppConstant.EB_WITHDRAW_ACCOUNT, ""))
                                        // The withdrawal event is posted first, then the activity
                                        // is closed, so the event goes out while the activity is
                                        // still open.
                                        gObj.finishActivityWithAnimation(activity!!)
                                    }
                            val alertDialog = dialogBuilder.create()
                            alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            alertDialog.show()

                        } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                            // The server's own message is shown as is, so its text decides what
                            // the user reads.
                            val responseMessage = responseJson.getString("message")
                            Log.d(TAG, responseMessage)
                            gObj.showSnackBar(activity!!, responseMessage)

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
        // The URL, the HTTP method and the JSON body are passed in this order as the task's three
        // string parameters.
        task.execute(gObj.getServiceUrlWithApi(AppConstant.URL_ACCOUNT_WITHDRAW), "POST", params.toString())
    }

    private fun backAndCloseProcedure() {
        // Compares with "1" exactly, so a param2 of "1 " or null falls through to finishing the
        // activity.
        if (param2 == "1") {
            activity!!.onBackPressed()
        } else {
            gObj.finishActivityWithAnimation(activity!!)
        }
    }

    companion object {
        /**
         * Lets Java callers use AccountSettingFragment.newInstance without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                AccountSettingFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
