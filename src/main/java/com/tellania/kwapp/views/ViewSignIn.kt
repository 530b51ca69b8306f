/*
 * Shows the sign-in form and sends its ID and password to the account sign-in API through
 * HttpAsyncTask. The server's JSON reply is checked for network failure, then by status code, and
 * the first data entry goes to GlobalSingleton.parseJsonObjForLogin. If that call returns "N", the
 * check boxes decide what is written to shared preferences: an "id/pw" string for auto-login and
 * the bare ID for pre-filling. An EB_SIGN_IN_COMPLETED event is then posted on the default
 * EventBus. setupViews must run before any other public method because it binds the views those
 * methods read.
 */
package com.tellania.kwapp.views

import android.app.Activity
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.RelativeLayout

import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.KeenApp
import com.tellania.kwapp.R
import com.tellania.kwapp.model.MessageRoute
import com.tellania.kwapp.util.HttpAsyncTask

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ViewSignIn(private val activity: Activity, private val layout: RelativeLayout){

    private val TAG: String = ViewSignIn::class.java.simpleName

    private var gObj: GlobalSingleton = GlobalSingleton.getInstance()
    /**
     * May be null; pre-fill and autoLogin then skip their work, but the success handler
     * dereferences it with !! and would throw.
     */
    private val securePrefs: SharedPreferences? = KeenApp.get()!!.sharedPreferences

    /**
     * Bound only in setupViews; calling setTvInputId or autoLogin earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var tvInputId: AutoCompleteTextView
    private lateinit var tvInputPw: AutoCompleteTextView
    private lateinit var checkBoxAutoLogin: CheckBox
    private lateinit var checkBoxSaveId: CheckBox

    private var isAutoLogin: Boolean = false
    private var isSaveId: Boolean = false

    fun setupViews() {
        this.tvInputId = this.layout.findViewById(R.id.tab_login_input_field_id)
        this.tvInputId.setText("")
        this.tvInputPw = this.layout.findViewById(R.id.tab_login_input_field_pw)
        this.tvInputPw.setText("")

        this.checkBoxAutoLogin = this.layout.findViewById(R.id.tab_login_check_autologin)
        // Both boxes are re-checked each time setupViews runs, so a login stores both the ID and
        // the auto-login pair unless the user clears them first.
        this.checkBoxAutoLogin.isChecked = true
        this.checkBoxSaveId = this.layout.findViewById(R.id.tab_login_check_saveid)
        this.checkBoxSaveId.isChecked = true

        val btnLogin: ViewThemeButton = this.layout.findViewById(R.id.tab_login_btn_login)
        btnLogin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The fields are not trimmed, so a value of only spaces still counts as filled.
                if (tvInputId.length() > 0 && tvInputPw.length() > 0) {
                    requestLoginForServerCall(tvInputId.text.toString(), tvInputPw.text.toString())
                }
            }
        })

        // Pre-fill the ID field with the saved user ID, if any
        val userId: String? = securePrefs?.getString(AppConstant.PREF_SAVE_ID, null)
        // When the save-ID box is cleared, an empty string is stored, and this check keeps the
        // field blank.
        if (userId != null && userId.isNotEmpty()) {
            this.tvInputId.setText(userId)
        }
    }


    private fun getString(id: Int): String {
        return this.activity.getString(id)
    }

    fun setTvInputId(userId: String) {
        this.tvInputId.setText(userId)
    }

    // Signs in with the "id/pw" the auto-login check box saved, if any
    fun autoLogin() {
        // With limit 2, only the first slash splits, so "kim/a/b" gives ID "kim" and password
        // "a/b".
        val saved = securePrefs?.getString(AppConstant.PREF_AUTO_LOGIN, null)?.split("/", limit = 2)
        // A cleared auto-login stores "", which splits to [""], so size is 1 and no request is
        // sent.
        if (saved != null && saved.size == 2 && saved[0].isNotEmpty()) {
            this.tvInputId.setText(saved[0])
            this.tvInputPw.setText(saved[1])
            requestLoginForServerCall(saved[0], saved[1])
        }
    }

    private fun requestLoginForServerCall(userId: String, userPw: String) {
            var param: JSONObject = JSONObject()
            try {
                param.put("userid", userId)
                param.put("login_password", userPw)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val dialog_msg: String = getString(R.string.requesting_msg) + "..."

            val asyncTask: HttpAsyncTask = HttpAsyncTask(this.activity, true, dialog_msg, null)
            asyncTask.setAsyncTaskListener(object: HttpAsyncTask.AsyncTaskListener{
                override fun onPostExecuteComplete(output: String, url: String) {
                    // An empty body is treated the same as the network-error marker and ends
                    // handling before any JSON parsing.
                    if (output == AppConstant.NETWORK_ERROR || output.length == 0) {
                        gObj.showAlertDialogNetworkError(activity, "Network Error", 999)
                        return
                    }
                    try {
                        val result: JSONObject = JSONObject(output)
                        Log.d(TAG, result.toString())
                        // A missing "statusCode" key throws JSONException here, which is caught
                        // below and shown as a snackbar.
                        val statusCode: String? = result.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            val data: JSONArray = result.getJSONArray("data")
                            var msg: String
                            // An empty data array produces no dialog, no preference change and no
                            // event.
                            if (data.length() > 0) {
                                val resultData: JSONObject? = data.getJSONObject(0)
                                // The field texts are read when the reply arrives, not taken from
                                // the values that were sent.
                                msg = gObj.parseJsonObjForLogin(resultData!!, this@ViewSignIn.tvInputId.text.toString(), this@ViewSignIn.tvInputPw.text.toString())
                                if (msg == "N") {
                                    val editor: SharedPreferences.Editor = securePrefs!!.edit()
                                    if (checkBoxAutoLogin.isChecked) {
                                        isAutoLogin = true
                                        // Stores the ID and password from the parsed account
                                        // rather than the raw field text, as "userId/pw", which
                                        // autoLogin later splits.
                                        editor.putString(AppConstant.PREF_AUTO_LOGIN, gObj.loginAccount?.accountStorage!!.userId + "/" + gObj.loginAccount?.accountStorage!!.pw)
                                    } else {
                                        isAutoLogin = false
                                        editor.putString(AppConstant.PREF_AUTO_LOGIN, "")
                                    }
                                    if (checkBoxSaveId.isChecked) {
                                        isSaveId = true
                                        editor.putString(AppConstant.PREF_SAVE_ID, gObj.loginAccount?.accountStorage!!.userId)
                                    } else {
                                        isSaveId = false
                                        editor.putString(AppConstant.PREF_SAVE_ID, "")
                                    }

                                    // apply writes in the background, so the event below may be
                                    // handled before the preferences reach disk.
                                    editor.apply()
                                    EventBus.getDefault().post(MessageRoute(AppConstant.EB_SIGN_IN_COMPLETED, ""))
                                } else {
                                    gObj.showAlertDialog(activity, getString(R.string.notice), getString(R.string.account_login_error_msg), AppConstant.alertBtnOK)
                                }
                            }
                        } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                            // The server's message is shown as a snackbar; a missing "message" key
                            // throws and goes to the catch.
                            var errorMsg: String? = result.getString("message")
                            Log.d(TAG, errorMsg)
                            gObj.showSnackBar(activity, errorMsg!!)
                        } else {
                            // Any other status code is shown in a dialog with the code and the
                            // message, for example "statusCode: 500" followed by the message line.
                            var msg: String = """
                            statusCode: $statusCode
                            message: ${result.getString("message")}
                            """.trimIndent()
                            Log.d(TAG, msg)
                            gObj.showAlertDialog(activity, getString(R.string.notice), msg, AppConstant.alertBtnOK)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        gObj.showSnackBar(activity, e.message!!)
                    }
                    return
                }
            })
            // The arguments are passed as URL, HTTP method and JSON body, in that order.
            asyncTask.execute(GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_SIGN_IN), "POST", param.toString())
    }
}
