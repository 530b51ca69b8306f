/*
 * Runs a password-reset screen where the user enters an account ID, a new password with
 * confirmation, and a verification code sent by email. Two buttons each send a POST request
 * through HttpAsyncTask. One asks the server to email a code for the ID, and the other sends the
 * ID, the new password and the code together. Each JSON reply's statusCode chooses between a
 * notice dialog and a snackbar showing the server's message, while an empty or NETWORK_ERROR reply
 * opens a network-error alert. The EditText fields are looked up in onCreateView and read later by
 * the click handlers, so those handlers depend on the view having been created first.
 */
package com.tellania.kwapp.common

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.views.ViewThemeButton
import org.json.JSONException
import org.json.JSONObject

/**
 * Bundle keys that newInstance writes and onCreate reads back into param1 and param2.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ResetPwFragment : Fragment() {

    /**
     * Assigned in onCreate, which runs before onCreateView uses it for the toolbar colour and
     * snackbars; reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var gObj: GlobalSingleton
    private var param1: String? = null
    private var param2: String? = null
    internal val TAG = "ResetPwFragment"

    /**
     * These stay null until onCreateView finds them, and every later read uses !!, so using them
     * before the view exists throws.
     */
    private var editAccountId: EditText? = null
    private var editResetPw: EditText? = null
    private var editResetPwCnfrm: EditText? = null
    private var editInputCode: EditText? = null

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
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v =  inflater.inflate(R.layout.fragment_reset_pw, container, false)

        val toolbar : Toolbar = v.findViewById(R.id.reset_pw_toolbar)
        toolbar.title = "Reset Password"
        // context!! throws if the fragment is not attached when the view is built.
        toolbar.setTitleTextColor(gObj.getColor(context!!, android.R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {backAndCloseProcedure()}

        editAccountId = v.findViewById<EditText>(R.id.reset_pw_edit_id)
        editResetPw = v.findViewById<EditText>(R.id.reset_pw_edit_pw)
        editResetPwCnfrm = v.findViewById<EditText>(R.id.reset_pw_edit_pw_confirm)
        editInputCode = v.findViewById<EditText>(R.id.reset_pw_edit_input_code)


        val btnRequest = v.findViewById<ViewThemeButton>(R.id.reset_pw_btn_req_email_cert)
        btnRequest.setOnClickListener {
            // Only an empty field is rejected here, so an ID made of spaces is still sent to the
            // server.
            if (editAccountId!!.text.length > 0) {
                requestEmailAuthForServerCall(editAccountId!!.text.toString())
            } else {
                gObj.showSnackBar(activity!!, "Invalid Account ID!")
            }
        }


        val btnReset = v.findViewById<ViewThemeButton>(R.id.reset_pw_btn_reset_pw)
        btnReset.setOnClickListener {
            // The checks run in order and the first failure wins. For example, with ID "abc" and a
            // 7-character password, the 8-character message is shown and neither the confirmation
            // nor the code is checked. A mismatch is reported only after every field is filled and
            // the password has at least 8 characters.
            if (editAccountId!!.text.length == 0) {
                gObj.showSnackBar(activity!!, "Pease Enter Account ID!")
            } else if (editResetPw!!.text.length < 8) {
                gObj.showSnackBar(activity!!, "Password must be at least 8 characters long.")
            } else if (editResetPwCnfrm!!.text.length == 0) {
                gObj.showSnackBar(activity!!, "Please Enter Password Confirm")
            } else if (editInputCode!!.text.length == 0) {
                gObj.showSnackBar(activity!!, "Please Enter Input Code")
            } else if (editResetPw!!.text.toString() == editResetPwCnfrm!!.text.toString()) {
                requestResetPasswordWithServerCall()
            } else {
                gObj.showSnackBar(activity!!, "Password confirm do not match.")
            }
        }

        return v
    }

    private fun requestEmailAuthForServerCall(accountId: String) {
        // If put fails, the catch only prints the trace, and the request still goes out with
        // whatever fields were added.
        val obj = JSONObject()
        try {
            obj.put("UserID", accountId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, obj.toString())

        val loadingMsg = getString(R.string.requesting_msg) + "..."
        // A new task is built on each tap, and activity!! throws if the fragment has been
        // detached.
        val mAsyncTask = HttpAsyncTask(activity!!, true, loadingMsg, null)
        mAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                // The NETWORK_ERROR sentinel and an empty body are handled the same way, both as a
                // network failure, and 999 is passed through unchanged.
                if (response == AppConstant.NETWORK_ERROR || response.length == 0) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    return
                }
                try {
                    val json = JSONObject(response)
                    Log.d(TAG, json.toString())
                    // getString throws if statusCode is missing, and the catch below only prints
                    // the trace. Any code other than SUCCESS or ERROR gives the user no feedback.
                    val responseCode = json.getString("statusCode")
                    if (responseCode == AppConstant.STATUS_CODE_SUCCESS) {
                        gObj.showAlertDialog(
                            activity,
                            "Notice",
                            "Please check the verification code in the registered email.",
                            AppConstant.alertBtnOK
                        )
                    } else if (responseCode == AppConstant.STATUS_CODE_ERROR) {
                        val errMsg = json.getString("message")
                        Log.d(TAG, errMsg)
                        Snackbar.make(
                            activity!!.findViewById(android.R.id.content),
                            errMsg,
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })

        // Arguments go in the order URL, HTTP method, then the JSON body as a string.
        mAsyncTask.execute(
            GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_EMAIL_AUTH),
            "POST",
            obj.toString()
        )
    }

    private fun requestResetPasswordWithServerCall() {
        val obj = JSONObject()
        // The fields are read again when the request is built, so the values sent are the ones
        // present when the tap passed validation. The confirmation field is not sent.
        val accountId = editAccountId!!.text.toString()
        val newPw = editResetPw!!.text.toString()
        val authCode = editInputCode!!.text.toString()
        try {
            obj.put("UserID", accountId)
            obj.put("NewPassword", newPw)
            obj.put("AuthCode", authCode)
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        val loadingMsg = getString(R.string.requesting_msg) + "..."
        val mAsyncTask = HttpAsyncTask(activity!!, true, loadingMsg, null)
        mAsyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                if (response == AppConstant.NETWORK_ERROR || response.length == 0) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    return
                }
                try {
                    val json = JSONObject(response)
                    Log.d(TAG, json.toString())
                    val responseCode = json.getString("statusCode")
                    if (responseCode == AppConstant.STATUS_CODE_SUCCESS) {
                        // On success the dialog cannot be cancelled, so the user can leave only
                        // through OK, which finishes the hosting activity through gObj.
                        val builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
                        builder.setTitle("Notice")
                        builder.setMessage("Reset Password Competed.")
                        builder.setCancelable(false)
                        builder.setPositiveButton(R.string.ok){_,_ ->
                            gObj.finishActivityWithAnimation(activity!!)
                        }

                        val dialog: AlertDialog = builder.create()

                        // window is non-null once create() has returned, and the transparent
                        // background lets MyDialogTheme draw the dialog's own shape.
                        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        dialog.show()

                    } else if (responseCode == AppConstant.STATUS_CODE_ERROR) {
                        val errMsg = json.getString("message")
                        Log.d(TAG, errMsg)
                        Snackbar.make(
                            activity!!.findViewById(android.R.id.content),
                            errMsg,
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        })

        mAsyncTask.execute(
            GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_RESET_PW),
            "POST",
            obj.toString()
        )
    }

    /**
     * Backs and the close procedure.
     */
    private fun backAndCloseProcedure() {
        // The toolbar's back arrow is passed to the activity's normal back handling, so it behaves
        // the same as the system Back button.
        activity!!.onBackPressed()
    }

    private fun setupViews() {

    }

    /**
     * Factory for building the fragment with its two string arguments.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ResetPwFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            ResetPwFragment().apply {
                // The Bundle set as arguments is kept by the framework when the fragment is
                // recreated, and onCreate reads the values back from it.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
