/*
 * Creates a wallet off the UI thread and reports the outcome as the string "true" or "false".
 * doInBackground calls the wallet's keystore or BIP39 generator according to the second parameter.
 * onPostExecute passes the string once to the listener and then dismisses the spinner if one
 * exists. The dialog is built in the constructor from the given activity, so this task does not
 * need a current activity when it runs.
 */
package com.tellania.kwapp.wallet

import android.app.Activity
import android.app.ProgressDialog
import android.os.AsyncTask
import android.util.Log

import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.views.MyProgressDialog

class GenerateWalletTask: AsyncTask<String, Void, String>
{
    private val TAG = "GenerateWalletTask"
    private var progressDialog: MyProgressDialog? = null
    private var isShowProgress:Boolean = false
    private var loadingMsg: String = ""
    private var listener: OnPostExecuteCompleteListener? = null
    /**
     * Set on the first onPostExecute so the listener sees a single result.
     */
    private var isExecuteListener:Boolean = false
    private val ethereumWallet: EthereumWallet

        constructor(activity: Activity,
                ethereumWallet: EthereumWallet,
                isShowProgress:Boolean,
                loadingMsg:String,
                listener: OnPostExecuteCompleteListener?) : super()
    {
        this.ethereumWallet = ethereumWallet
        this.isShowProgress = isShowProgress
        this.loadingMsg = loadingMsg
        this.listener = listener
        // The dialog is created even when isShowProgress is false; it is then never shown but is
        // still dismissed in onPostExecute.
        progressDialog = MyProgressDialog(activity)
    }

    constructor(ethereumWallet: EthereumWallet) : super()
    {
        this.ethereumWallet = ethereumWallet
        this.isShowProgress = false
        this.progressDialog = null
        this.listener = null
    }

    fun setOnPostExecuteCompleteListener(listener: OnPostExecuteCompleteListener) {
        this.listener = listener
    }

    interface OnPostExecuteCompleteListener {
        fun onPostExecuteComplete(response : String)
    }

    override fun onPreExecute() {
        Log.d(TAG, "onPreExecute")

        if (isShowProgress) {
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog!!.setMessage(loadingMsg)
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }

        super.onPreExecute()
    }

    // param: password, wallet type (keystore or BIP39)
    override fun doInBackground(vararg param: String): String {
        Log.d(TAG, "doInBackground - Working...")



        val generateResult:String
        try {

            var isSuccess:Boolean

            // Only an exact match with WALLET_KEYSTORE takes the keystore path; any other type,
            // including an unknown one, generates a BIP39 wallet from the same password.
            if (param[1] == AppConstant.WALLET_KEYSTORE) {
                isSuccess = ethereumWallet.generateWallet(param[0])
            }
            else {
                isSuccess = ethereumWallet.generateBip39Wallet(param[0])
            }

            if (isSuccess)
            {
                generateResult = "true"
            }
            else
            {
                generateResult = "false"
            }
        } catch (e: Exception) {
            // The indexing sits inside the try, so a missing parameter and any generator exception
            // both report "false", just like a failed generation.
            e.printStackTrace()
            Log.d(TAG, e.toString())
            return "false"
        }

        return generateResult
    }

    override fun onPostExecute(result: String) {
        Log.d(TAG, "onPostExecute - $result")
        if (this.listener != null) {
            if (!isExecuteListener) {
                isExecuteListener = true

                // The listener receives the result before the dialog closes.
                listener!!.onPostExecuteComplete(result)
            }
        }
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
        super.onPostExecute(result)
    }

}
