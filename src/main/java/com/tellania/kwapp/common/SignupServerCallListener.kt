/*
 * Handles the signup request's HTTP response on behalf of a SignupFragment, using its gObj, TAG
 * and backAndCloseProcedure. A network error or an empty body shows an error dialog. Otherwise the
 * body is parsed as JSON and statusCode selects the path. On success the account is marked logged
 * in, and a dialog's OK button posts EB_SIGN_UP_COMPLETED and closes the fragment. On error the
 * server's message is shown in a Snackbar. Any JSON parsing failure is also shown as a snackbar.
 */
package com.tellania.kwapp.common

import android.content.DialogInterface
import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.google.android.material.snackbar.Snackbar
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.R
import com.tellania.kwapp.model.MessageRoute
import com.tellania.kwapp.util.HttpAsyncTask

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

class SignupServerCallListener(private val fragment: SignupFragment):HttpAsyncTask.AsyncTaskListener {
    override fun onPostExecuteComplete(response: String, url: String) {
        // The NETWORK_ERROR value and an empty body are both treated as a network failure; 999 is
        // passed through to showAlertDialogNetworkError.
        if(response == AppConstant.NETWORK_ERROR || response.isEmpty()) {
            fragment.gObj.showAlertDialogNetworkError(
                fragment.activity!!
                ,"Network Error"
                , 999)
        }else {
            try {
                val obj = JSONObject(response)
                Log.d(fragment.TAG, obj.toString())

                // A missing statusCode throws JSONException, which is shown below.
                val scode = obj.getString("statusCode")
                if(scode == AppConstant.STATUS_CODE_SUCCESS){
                    // The logged-in flag is set before the dialog appears, so it holds even if the
                    // dialog is never confirmed.
                    fragment.gObj.loginAccount.isLogin = true
                    val builder = AlertDialog.Builder(fragment.activity!!,R.style.MyDialogTheme)
                    builder.setTitle(R.string.notice)
                    builder.setMessage(R.string.account_signup_done_msg)
                    builder.setCancelable(false)
                    builder.setPositiveButton(
                        R.string.ok,
                        object : DialogInterface.OnClickListener{
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // The completion event is posted before backAndCloseProcedure
                                // closes the fragment.
                                EventBus.getDefault().post(MessageRoute(AppConstant.EB_SIGN_UP_COMPLETED,""))
                                fragment.backAndCloseProcedure()
                            }

                        })
                    builder.show()
                }else if(scode == AppConstant.STATUS_CODE_ERROR){
                    // A missing message field also throws JSONException and ends up in the catch
                    // below.
                    val msg = obj.getString("message")
                    Log.d(fragment.TAG, msg)
                    Snackbar.make(
                        fragment.activity!!.findViewById(android.R.id.content),
                        msg,
                        Snackbar.LENGTH_SHORT
                    ).show()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                fragment.gObj.showSnackBar(fragment.activity!!, e.message!!)
            }
        }
    }

}
