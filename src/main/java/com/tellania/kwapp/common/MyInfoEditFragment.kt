/*
 * Shows one of three account-editing forms (password, email or mobile) and sends each change to
 * the server as a JSON POST through HttpAsyncTask. The form is chosen by comparing the param3
 * argument with three string resources. Email and mobile changes go through stages: request a
 * code, verify it, and only then let the change button send the update; email also needs a format
 * and availability check before a code can be requested. The flags isCheckEmail, isEmailAuth and
 * isSMSAuth, together with authEmail and authMobile, pass each stage's result to the next click
 * handler. One CountDownTimer, shared by both flows, counts down a three-minute entry window, and
 * successful changes are copied into the login account held by GlobalSingleton.
 */
package com.tellania.kwapp.common

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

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
 * Build instances through newInstance so the arguments Bundle carries the three strings. Every
 * server callback dereferences activity with !!, so the fragment must still be attached when a
 * response arrives.
 */
class MyInfoEditFragment : Fragment() {

    private val TAG = MyInfoEditFragment::class.java.simpleName
    private var param1: String? = null
    private var param2: String? = null
    /**
     * param3 is both the toolbar title and the value compared in onCreateView to pick which form
     * to show.
     */
    private var param3: String? = null

    /**
     * Set only after the server confirms the email code. The change button also requires authEmail
     * to equal the field's current text, so editing the address after verification makes the
     * button do nothing.
     */
    private var isEmailAuth: Boolean = false //인증번호 점검
    /**
     * Becomes true only when the availability check returns statusCode "1002". The code-request
     * button is ignored until then, and no code in this class sets it back to false.
     */
    private var isCheckEmail = false // 이메일 주소 사용가능 여부 점검
    /**
     * Set only after the SMS code is confirmed. The change button also requires authMobile to
     * match the current country code plus number.
     */
    private var isSMSAuth = false //SMS인증번호 점검
    private var authEmail = "" // 인증된 이메일 주소
    private var authMobile = "" // 인증된 핸드폰번호

    private lateinit var gObj: GlobalSingleton
    /**
     * Holds the countdown as minutes and seconds. initCountDownTimer sets 3:00, and each tick
     * decrements the seconds, borrowing from the minutes.
     */
    private var timerMin = 0  // 입력대기시간: 분
    private var timerSec = 0  // 입력대기시간: 초
    /**
     * Null whenever no countdown is running. onFinish and initCountDownTimer both clear it, so
     * startCountDownTimer always builds a fresh timer.
     */
    private var countDownTimer: CountDownTimer? = null

    private lateinit var changePwLayout: LinearLayout
    private lateinit var changeEmailLayout: LinearLayout
    private lateinit var changeMobileLayout: LinearLayout
    private lateinit var btnChange: ViewThemeButton
    /**
     * editEmail, editMobile and the two remaining-time views are assigned only by their own setup
     * method. Code touching them may run only when that form was chosen; the tick handler ensures
     * this by checking which layout is visible.
     */
    private lateinit var editEmail: EditText
    private lateinit var editMobile: EditText
    private lateinit var tvRemainTimeEmail: TextView
    private lateinit var tvRemainTimeSms: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads back the strings that newInstance stored under the same keys. If arguments is
        // null, all three stay null and no form is selected later.
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
            param3 = it.getString("param3")
        }
        // Shared object that supplies the login account, dialogs, snackbars, colours and service
        // URLs used throughout this class.
        gObj = GlobalSingleton.getInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_my_info_edit, container, false)

        val toolbar = view.findViewById<Toolbar>(R.id.my_info_edit_toolbar)
        toolbar.title = param3
        // context!! requires the fragment to be attached, which holds during onCreateView.
        toolbar.setTitleTextColor(gObj.getColor(context!!, android.R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // Back navigation goes through the activity's normal back handling rather than closing
        // this fragment directly.
        toolbar.setNavigationOnClickListener { backAndCloseProcedure() }

        changePwLayout = view.findViewById(R.id.my_info_edit_change_pw_layout)
        changeEmailLayout = view.findViewById(R.id.my_info_edit_change_email_layout)
        changeMobileLayout = view.findViewById(R.id.my_info_edit_change_mobile_layout)
        // One button is shared by all three forms. Only the setup method for the selected form
        // runs, so only that form's click listener is installed.
        btnChange = view.findViewById(R.id.my_info_edit_change_btn_reset_req)
        // param3 must exactly equal one of three localized strings. If none match, the layouts
        // keep their XML visibility, no setup method runs, and btnChange has no listener.
        if (param3 == getString(R.string.account_pw_reset)) {
            changePwLayout.visibility = View.VISIBLE
            changeEmailLayout.visibility = View.GONE
            changeMobileLayout.visibility = View.GONE
            setupViewsPw()
        } else if (param3 == getString(R.string.account_email_reset)) {
            changePwLayout.visibility = View.GONE
            changeEmailLayout.visibility = View.VISIBLE
            changeMobileLayout.visibility = View.GONE
            setupViewsEmail()
        } else if (param3 == getString(R.string.account_mobile_reset)) {
            changePwLayout.visibility = View.GONE
            changeEmailLayout.visibility = View.GONE
            changeMobileLayout.visibility = View.VISIBLE
            setupViewsMobile()
        }

        return view
    }

    // 패스워드 변경 폼 셋업
    private fun setupViewsPw() {
        val editOldPw = changePwLayout.findViewById<EditText>(R.id.my_info_edit_old_pw) //기존 비밀번호
        val editPw = changePwLayout.findViewById<EditText>(R.id.my_info_edit_change_pw) // 새 비밀번호
        val editPwConfirm = changePwLayout.findViewById<EditText>(R.id.my_info_edit_change_pw_confirm)
        // Checks run in a fixed order (old password, then length, then confirmation), and each
        // failure shows its own snackbar without sending anything.
        btnChange.setOnClickListener {
            val oldPw = editOldPw.text.toString()
            val pw = editPw.text.toString()
            val pwConfirm = editPwConfirm.text.toString()
            // The old password is checked locally against the value in accountStorage; the request
            // body carries only the user ID and the new password. On success,
            // requestChangePwWithServerCall stores the new password, so the next check compares
            // against it.
            if (oldPw == gObj.loginAccount.accountStorage.pw) {
                // A length above 7 means at least eight characters: "abcdefg" (7) is rejected and
                // "abcdefgh" (8) passes.
                if (pw.length > 7) {
                    if (pw == pwConfirm) {
                        requestChangePwWithServerCall(pw)
                    } else {
                        gObj.showSnackBar(activity!!, "New Password confirm do not match.")
                    }
                } else {
                    gObj.showSnackBar(activity!!, "New Password must be at least 8 characters long.")
                }
            } else {
                gObj.showSnackBar(activity!!, "Invalid Old Password")
            }
        }
    }

    // 이메일 변경 폼 셋업
    private fun setupViewsEmail() {
        editEmail = changeEmailLayout.findViewById(R.id.my_info_edit_change_edit_email)
        val editEmailAuthCode = changeEmailLayout.findViewById<EditText>(R.id.my_info_edit_change_edit_input_email_code)
        tvRemainTimeEmail = changeEmailLayout.findViewById(R.id.my_info_edit_change_email_tv_remain_time)
        // The label shows the full window before any countdown starts; the first tick changes it
        // to 2:59.
        tvRemainTimeEmail.text = "Time 3:00"

        val checkButton = changeEmailLayout.findViewById<ViewThemeButton>(R.id.my_info_edit_change_btn_email_check)
        checkButton.setOnClickListener {
            // A format failure shows a snackbar, and no availability request is made.
            if (isEmailValid(editEmail.text.toString())) {
                requestCheckEmailForServerCall(editEmail.text.toString())
            } else {
                gObj.showSnackBar(activity!!, "Invalid Email Address")
            }
        }

        val reqCertButton = changeEmailLayout.findViewById<ViewThemeButton>(R.id.signup_step3_btn_req_email_cert)
        reqCertButton.setOnClickListener {
            // Clicks are ignored without any message until the availability check has set
            // isCheckEmail.
            if (isCheckEmail) {
                requestEmailAuthForServerCall(editEmail.text.toString())
            }
        }

        val certConfirmButton = changeEmailLayout.findViewById<ViewThemeButton>(R.id.my_info_edit_change_btn_email_code_confirm)
        certConfirmButton.setOnClickListener {
            // There is no client check here. requestEmailAuthCheckForServerCall rejects an empty
            // address or a code shorter than four characters with a snackbar.
            requestEmailAuthCheckForServerCall(editEmail.text.toString(), editEmailAuthCode.text.toString())
        }

        btnChange.setOnClickListener {
            // The update is sent only for the exact address that was verified; otherwise the click
            // does nothing.
            if (isEmailAuth && authEmail == editEmail.text.toString()) {
                requestChangeEmailWithServerCall(editEmail.text.toString())
            }
        }
    }

    // 모바일 변경 폼 셋업
    private fun setupViewsMobile() {
        editMobile = changeMobileLayout.findViewById(R.id.my_info_edit_change_input_mobile)
        val editCountryTel = changeMobileLayout.findViewById<EditText>(R.id.my_info_edit_change_edit_country_tel)
        val editSmsAuth = changeMobileLayout.findViewById<EditText>(R.id.my_info_edit_change_edit_input_sms_code)
        tvRemainTimeSms = changeMobileLayout.findViewById(R.id.my_info_edit_change_tv_remain_time)
        tvRemainTimeSms.text = "Time 3:00"

        val reqButton = changeMobileLayout.findViewById<ViewThemeButton>(R.id.my_info_edit_change_btn_req_sms_cert)
        reqButton.setOnClickListener {
            // Both the country code and the number must be non-empty. They are joined with no
            // separator, so country "1" and number "2345" give "12345".
            if (editCountryTel.length() > 0 && editMobile.length() > 0) {
                val number = editCountryTel.text.toString() + editMobile.text.toString()
                Log.d(TAG, number)
                requestSmsAuthForServerCall(number)
            }
        }

        val confirmButton = changeMobileLayout.findViewById<ViewThemeButton>(R.id.my_info_edit_change_btn_sms_code_confirm)
        confirmButton.setOnClickListener {
            // Codes shorter than four characters are ignored silently here, so the "Invalid SMS
            // Auth Code" snackbar in requestSmsAuthCheckForServerCall is not reached from this
            // path.
            if (editSmsAuth.length() >= 4) {
                val number = editCountryTel.text.toString() + editMobile.text.toString()
                requestSmsAuthCheckForServerCall(number, editSmsAuth.text.toString())
            }
        }

        btnChange.setOnClickListener {
            // Compares the verified number with the current combined fields, so any edit after
            // verification blocks the change. The request itself sends only editMobile, without
            // the country code.
            if (isSMSAuth && authMobile == editCountryTel.text.toString() + editMobile.text.toString()) {
                requestChangeMobileWithServerCall(editMobile.text.toString())
            }
        }
    }

    // 패스워드 변경을 서버에 요청한다.
    private fun requestChangePwWithServerCall(newPw: String) {
        val json = JSONObject()
        // JSONObject.put declares JSONException. A failure here is only printed, and the request
        // is still sent with whatever fields were added.
        try {
            json.put("UserID", gObj.loginAccount.accountStorage.userId)
            json.put("Login_Password", newPw)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val msg = getString(R.string.point_checking_msg) + "..."
        // The message is passed to HttpAsyncTask as its progress text; the response arrives later
        // through the listener.
        val asyncTask = HttpAsyncTask(activity!!, true, msg, null)
        asyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, resultMsg: String) {
                // Both the NETWORK_ERROR marker and an empty body count as a network failure.
                // Anything else is parsed as JSON and must contain a statusCode string.
                if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                } else {
                    try {
                        val jsonResp = JSONObject(result)
                        Log.d(TAG, jsonResp.toString())
                        val statusCode = jsonResp.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            // Storing the new password keeps the local old-password check in
                            // setupViewsPw in step with the server.
                            gObj.loginAccount.accountStorage.pw = newPw
                            gObj.showAlertDialog(activity, getString(R.string.notice), "Password change complete.", AppConstant.alertBtnOK)
                        } else {
                            // getString throws JSONException if "message" is missing, and the
                            // catch block below then shows the exception text instead.
                            val message = jsonResp.getString("message")
                            val errorMsg = "statusCode: $statusCode\n\nmessage: $message"
                            Log.d(TAG, errorMsg)
                            gObj.showSnackBar(activity!!, errorMsg)
                        }
                    } catch (exception: JSONException) {
                        exception.printStackTrace()
                        gObj.showSnackBar(activity!!, exception.message!!)
                    }
                }
            }
        })

        // Arguments are the full endpoint URL, the HTTP method and the JSON body text.
        asyncTask.execute(
                GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_CHANGE_PW),
                "POST",
                json.toString())
    }

    // 이메일변경을 서버에 요청한다.
    private fun requestChangeEmailWithServerCall(newEmail: String) {
        val json = JSONObject()
        try {
            json.put("UserID", gObj.loginAccount.accountStorage.userId)
            json.put("EMail", newEmail)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Log.d(TAG, json.toString())
        val msg = getString(R.string.point_checking_msg) + "..."
        val asyncTask = HttpAsyncTask(activity!!, true, msg, null)
        asyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, resultMsg: String) {
                if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                } else {
                    try {
                        val jsonResp = JSONObject(result)
                        Log.d(TAG, jsonResp.toString())
                        val statusCode = jsonResp.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            gObj.showAlertDialog(activity, getString(R.string.notice), "Email change complete.", AppConstant.alertBtnOK)
                            // The stored email is read from the field when the response arrives,
                            // not from newEmail.
                            gObj.loginAccount.accountStorage.email = editEmail.text.toString()
                        } else {
                            val message = jsonResp.getString("message")
                            val errorMsg = "statusCode: $statusCode\n\nmessage: $message"
                            Log.d(TAG, errorMsg)
                            gObj.showSnackBar(activity!!, errorMsg)
                        }
                    } catch (exception: JSONException) {
                        exception.printStackTrace()
                        gObj.showSnackBar(activity!!, exception.message!!)
                    }
                }
            }
        })

        asyncTask.execute(
                GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_CHANGE_EMAIL),
                "POST",
                json.toString())
    }

    // 핸드폰번호변경을 서버에 요청한다.
    private fun requestChangeMobileWithServerCall(newMobile: String) {
        val json = JSONObject()
        try {
            json.put("UserID", gObj.loginAccount.accountStorage.userId)
            json.put("Mobile", newMobile)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Log.d(TAG, json.toString())
        val msg = getString(R.string.point_checking_msg) + "..."
        val asyncTask = HttpAsyncTask(activity!!, true, msg, null)
        asyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, resultMsg: String) {
                if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                } else {
                    try {
                        val jsonResp = JSONObject(result)
                        Log.d(TAG, jsonResp.toString())
                        val statusCode = jsonResp.getString("statusCode")
                        if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                            gObj.showAlertDialog(activity, getString(R.string.notice), "Mobile change complete.", AppConstant.alertBtnOK)
                            // The new number is stored on loginAccount itself, not on
                            // accountStorage as the password and email are.
                            gObj.loginAccount.mobile = editMobile.text.toString()
                        } else {
                            val message = jsonResp.getString("message")
                            val errorMsg = "statusCode: $statusCode\n\nmessage: $message"
                            Log.d(TAG, errorMsg)
                            gObj.showSnackBar(activity!!, errorMsg)
                        }
                    } catch (exception: JSONException) {
                        exception.printStackTrace()
                        gObj.showSnackBar(activity!!, exception.message!!)
                    }
                }
            }
        })

        asyncTask.execute(
                GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_CHANGE_MOBILE),
                "POST",
                json.toString())
    }

    // 입력한 이메일 주소가 사용가능한지를 서버에 확인 요청한다.
    private fun requestCheckEmailForServerCall(checkEmail: String) {
        val json = JSONObject()
        try {
            json.put("email", checkEmail)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Log.d(TAG, json.toString())
        val msg = getString(R.string.requesting_msg) + "..."
        val asyncTask = HttpAsyncTask(activity!!, true, msg, null)
        asyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(result: String, resultMsg: String) {
                if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                } else {
                    try {
                        val jsonResp = JSONObject(result)
                        Log.d(TAG, jsonResp.toString())
                        val statusCode = jsonResp.getString("statusCode")
                        // Only "1002" and "1001" are handled. Any other statusCode shows nothing
                        // and leaves isCheckEmail unchanged, and a parse failure is only printed.
                        if (statusCode == "1002") {
                            gObj.showAlertDialog(activity, getString(R.string.notice),
                                    getString(R.string.account_enable_email), AppConstant.alertBtnOK)
                            // This unlocks the code-request button in setupViewsEmail.
                            isCheckEmail = true
                        } else if (statusCode == "1001") {
                            val message = jsonResp.getString("message")
                            Log.d(TAG, message)
                            gObj.showAlertDialog(activity, getString(R.string.notice),
                                    getString(R.string.account_exist_email), AppConstant.alertBtnOK)
                        }

                    } catch (exception: JSONException) {
                        exception.printStackTrace()
                    }
                }
            }
        })

        asyncTask.execute(
                GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_EMAIL_CHECK),
                "POST",
                json.toString())
    }

    // 입력한 핸드폰 정보로 SMS 인증 번호 요청을 서버에 한다.
    private fun requestSmsAuthForServerCall(mobile: String) {
        // Proceeds only for a non-empty string; otherwise it shows a snackbar and makes no
        // request.
        if (mobile.isNotEmpty() && mobile.isNotEmpty()) {
            val json = JSONObject()
            try {
                json.put("mobile", mobile)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            Log.d(TAG, json.toString())
            val msg = getString(R.string.requesting_msg) + "..."
            val asyncTask = HttpAsyncTask(activity!!, true, msg, null)
            asyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
                override fun onPostExecuteComplete(result: String, resultMsg: String) {
                    if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                        gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    } else {
                        try {
                            val jsonResp = JSONObject(result)
                            Log.d(TAG, jsonResp.toString())
                            val statusCode = jsonResp.getString("statusCode")
                            if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                                Snackbar.make(activity!!.findViewById(android.R.id.content),
                                        "SMS 인증 요청", Snackbar.LENGTH_LONG).show()

                                // initCountDownTimer cancels any running countdown and resets to
                                // 3:00 before the new one starts. A repeated request therefore
                                // restarts the full window instead of running two timers at once.
                                initCountDownTimer()
                                startCountDownTimer()
                            } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                                val message = jsonResp.getString("message")
                                Log.d(TAG, message)
                                Snackbar.make(activity!!.findViewById(android.R.id.content),
                                        message, Snackbar.LENGTH_LONG).show()
                            }
                        } catch (exception: JSONException) {
                            exception.printStackTrace()
                        }
                    }
                }
            })

            asyncTask.execute(
                    GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_SMS_AUTH),
                    "POST",
                    json.toString())
        } else {
            Snackbar.make(activity!!.findViewById(android.R.id.content),
                    "Invalid Mobile Phonenumber", Snackbar.LENGTH_LONG).show()
        }
    }

    // 입력한 핸폰번호와 SMS인증번호를 서버에 요청하여 인증을 확인한다.
    private fun requestSmsAuthCheckForServerCall(mobile: String, authCode: String) {
        if (mobile.isNotEmpty() && mobile.isNotEmpty()) {
            // The code must have at least four characters; the isNotEmpty test is already covered
            // by that length check.
            if (authCode.isNotEmpty() && authCode.length >= 4) {

                val json = JSONObject()
                try {
                    json.put("mobile", mobile)
                    // The verification code is sent under the key "message".
                    json.put("message", authCode)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                Log.d(TAG, json.toString())
                val msg = getString(R.string.requesting_msg) + "..."
                val asyncTask = HttpAsyncTask(activity!!, true, msg, null)
                asyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
                    override fun onPostExecuteComplete(result: String, resultMsg: String) {
                        if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                            gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                        } else {
                            try {
                                val jsonResp = JSONObject(result)
                                Log.d(TAG, jsonResp.toString())
                                val statusCode = jsonResp.getString("statusCode")
                                if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                                    gObj.showAlertDialog(activity, getString(R.string.notice), "SMS 인증 완료", AppConstant.alertBtnOK)
                                    isSMSAuth = true
                                    // Remembers exactly which combined number was verified, for
                                    // the comparison made by the change button.
                                    authMobile = mobile
                                    // This call stops the countdown without starting another, so
                                    // onFinish's timeout alert does not appear after a successful
                                    // verification. The label keeps whatever time it last showed.
                                    initCountDownTimer()
                                } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                                    val message = jsonResp.getString("message")
                                    Log.d(TAG, message)
                                    gObj.showAlertDialog(activity, getString(R.string.notice),
                                            message, AppConstant.alertBtnOK)
                                }
                            } catch (exception: JSONException) {
                                exception.printStackTrace()
                            }
                        }
                    }
                })

                asyncTask.execute(
                        GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_SMS_AUTH_CHECK),
                        "POST",
                        json.toString())
            } else {
                Snackbar.make(activity!!.findViewById(android.R.id.content),
                        "Invalid SMS Auth Code", Snackbar.LENGTH_LONG).show()

            }
        } else {
            Snackbar.make(activity!!.findViewById(android.R.id.content),
                    "Invalid Mobile Phonenumber", Snackbar.LENGTH_LONG).show()
        }
    }

    // 입력한 이메일 주소로 이메일 인증번호 요청을 서버에 한다.
    private fun requestEmailAuthForServerCall(email: String) {
        // Proceeds only for a non-empty address; otherwise it shows a snackbar and sends nothing.
        if (email.isNotEmpty() && email.isNotEmpty()) {

            val json = JSONObject()
            try {
                json.put("email", email)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            Log.d(TAG, json.toString())
            val msg = getString(R.string.requesting_msg) + "..."
            val asyncTask = HttpAsyncTask(activity!!, true, msg, null)
            asyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
                override fun onPostExecuteComplete(result: String, resultMsg: String) {
                    if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                        gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    } else {
                        try {
                            val jsonResp = JSONObject(result)
                            Log.d(TAG, jsonResp.toString())
                            val statusCode = jsonResp.getString("statusCode")
                            if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                                Snackbar.make(activity!!.findViewById(android.R.id.content),
                                        "Email 인증요청 이메일을 확인해 주세요.", Snackbar.LENGTH_LONG).show()
                                // As in the SMS flow, any running countdown is cancelled and a
                                // fresh three-minute window starts after each successful request.
                                initCountDownTimer()
                                startCountDownTimer()
                            } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                                val message = jsonResp.getString("message")
                                Log.d(TAG, message)
                                Snackbar.make(activity!!.findViewById(android.R.id.content),
                                        message, Snackbar.LENGTH_LONG).show()
                            }
                        } catch (exception: JSONException) {
                            exception.printStackTrace()
                        }
                    }
                }
            })

            // The code request and its check use the URL_ACCOUNT_EMAIL_AUTH2 and
            // URL_ACCOUNT_EMAIL_AUTH_CHECK2 endpoints.
            asyncTask.execute(
                    GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_EMAIL_AUTH2),
                    "POST",
                    json.toString())
        } else {
            Snackbar.make(activity!!.findViewById(android.R.id.content),
                    "Invalid Email Address", Snackbar.LENGTH_LONG).show()
        }
    }

    // 이메일과 이메일 인증번호를 서버에 요청하여 인증을 확인한다.
    private fun requestEmailAuthCheckForServerCall(email: String, authCode: String) {
        if (email.isNotEmpty() && email.isNotEmpty()) {
            // The code must have at least four characters before anything is sent.
            if (authCode.isNotEmpty() && authCode.length >= 4) {
                val json = JSONObject()
                try {
                    json.put("email", email)
                    json.put("message", authCode)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                Log.d(TAG, json.toString())
                val msg = getString(R.string.requesting_msg) + "..."
                val asyncTask = HttpAsyncTask(activity!!, true, msg, null)
                asyncTask.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
                    override fun onPostExecuteComplete(result: String, resultMsg: String) {
                        if (result == AppConstant.NETWORK_ERROR || result.isEmpty()) {
                            gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                        } else {
                            try {
                                val jsonResp = JSONObject(result)
                                Log.d(TAG, jsonResp.toString())
                                val statusCode = jsonResp.getString("statusCode")
                                if (statusCode == AppConstant.STATUS_CODE_SUCCESS) {
                                    gObj.showAlertDialog(activity, getString(R.string.notice), "Email 인증 완료", AppConstant.alertBtnOK)
                                    isEmailAuth = true
                                    // Stores the exact verified address, which the change button
                                    // later compares with the field.
                                    authEmail = email
                                    // Stops the countdown so the wait-time alert is not shown
                                    // after successful verification.
                                    initCountDownTimer()
                                } else if (statusCode == AppConstant.STATUS_CODE_ERROR) {
                                    val message = jsonResp.getString("message")
                                    Log.d(TAG, message)
                                    gObj.showAlertDialog(activity, getString(R.string.notice),
                                            message, AppConstant.alertBtnOK)
                                }
                            } catch (exception: JSONException) {
                                exception.printStackTrace()
                            }
                        }
                    }
                })

                asyncTask.execute(
                        GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_ACCOUNT_EMAIL_AUTH_CHECK2),
                        "POST",
                        json.toString())
            } else {
                Snackbar.make(activity!!.findViewById(android.R.id.content),
                        "Invalid Email Auth Code", Snackbar.LENGTH_LONG).show()

            }
        } else {
            Snackbar.make(activity!!.findViewById(android.R.id.content),
                    "Invalid Email Address", Snackbar.LENGTH_LONG).show()
        }
    }

    // 이메일주소 형식을 점검한다.
    private fun isEmailValid(email: CharSequence): Boolean {
        // An empty input returns false before logging or matching.
        if (email.isEmpty()) return false
        Log.d(TAG, "isEmailValid - $email")
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    // 인증번호 입력대기 시간을 처리하는 타이머를 초기환 한다.(3분)
    private fun initCountDownTimer() {
        if (countDownTimer != null) {
            // Cancelling before clearing ensures a replaced timer cannot keep ticking and editing
            // the same counters.
            countDownTimer!!.cancel()
            countDownTimer = null
        }

        // Resets the display values to 3:00 even when no new timer is started afterwards.
        timerMin = 3
        timerSec = 0
    }

    // 입력대기 타이머를 가동시킨다.
    private fun startCountDownTimer() {
        // The total is (1000+1000+1000)*60 = 180000 ms, or three minutes, ticking every 1000 ms.
        // CountDownTimer calls onTick once right after start, so the first tick happens at once.
        countDownTimer = object: CountDownTimer((1000 + 1000 + 1000) * 60.toLong(), 1000.toLong()) {
            override fun onTick(millisUntilFinished: Long) {
                // Trace: from 3:00, the seconds go to -1, so the minutes become 2 and the seconds
                // 59, giving "Time 2:59"; later ticks count down to 0:00.
                timerSec--
                if (timerSec < 0) {
                    timerMin--
                    timerSec = 59
                    // Holds at 0:00 if more ticks arrive than the window allows, so the label
                    // never shows a negative minute.
                    if (timerMin < 0) {
                        timerMin = 0
                        timerSec = 0
                    }
                }

                // Visibility decides which label to update, and only the visible form's label was
                // initialized by its setup method.
                if (changeMobileLayout.visibility == View.VISIBLE) {
                    // Single-digit seconds are zero-padded, so 2 minutes and 5 seconds show as
                    // "Time 2:05".
                    if (timerSec < 10) {
                        tvRemainTimeSms.text = "Time $timerMin:0$timerSec"
                    } else {
                        tvRemainTimeSms.text = "Time $timerMin:$timerSec"
                    }
                } else if (changeEmailLayout.visibility == View.VISIBLE) {
                    if (timerSec < 10) {
                        tvRemainTimeEmail.text = "Time $timerMin:0$timerSec"
                    } else {
                        tvRemainTimeEmail.text = "Time $timerMin:$timerSec"
                    }
                }
            }

            override fun onFinish() {
                timerMin = 0
                timerSec = 0
                // Clearing the reference means a later initCountDownTimer has nothing to cancel.
                countDownTimer = null

                gObj.showAlertDialog(activity, getString(R.string.notice),
                        "Wait time has ended", AppConstant.alertBtnOK)
            }
        }

        countDownTimer!!.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops ticks and the onFinish alert once the fragment is destroyed.
        countDownTimer?.cancel()
    }

    private fun backAndCloseProcedure() {
        // Leaving this screen depends entirely on the activity's back handling.
        activity!!.onBackPressed()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String, param3: String) =
                MyInfoEditFragment().apply {
                    arguments = Bundle().apply {
                        putString("param1", param1)
                        putString("param2", param2)
                        putString("param3", param3)
                    }
                }
    }
}
