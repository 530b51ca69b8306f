/*
 * Loads a wallet off the UI thread through EthereumWallet and reports the outcome as the string
 * "true" or "false". The third parameter chooses between a keystore load and a BIP39 load.
 * Android's AsyncTask runs onPreExecute on the UI thread, where an optional non-cancelable spinner
 * is shown. It then runs doInBackground on a worker thread, and onPostExecute back on the UI
 * thread, where the listener is notified before the dialog is dismissed.
 */
package com.tellania.kwapp.wallet

import android.app.Activity
import android.app.ProgressDialog
import android.os.AsyncTask
import android.util.Log
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.views.MyProgressDialog

class LoadWalletTask : AsyncTask<String, Void, String> {
    private var ethereumWallet: EthereumWallet
    private var isShowProgress: Boolean
    private var progressDialog: MyProgressDialog?
    private var loadingMsg: String
    private var listener: OnPostExecuteCompleteListener? = null
    /**
     * Set just before the listener runs, so a repeated onPostExecute call cannot notify it a
     * second time.
     */
    private var isExecuteListener: Boolean

    constructor(activity: Activity, ethereumWallet: EthereumWallet, showDialog: Boolean,
                loadingMsg: String, onPostExecuteCompleteListener: OnPostExecuteCompleteListener?) {
        this.loadingMsg = ""
        this.isExecuteListener = false
        this.ethereumWallet = ethereumWallet
        this.isShowProgress = showDialog
        this.loadingMsg = loadingMsg
        this.listener = onPostExecuteCompleteListener
        progressDialog = MyProgressDialog(activity)
    }

    /**
     * Headless form: there is no dialog, and isShowProgress is false so onPreExecute never
     * dereferences the null dialog. A listener can still be attached later through the setter.
     */
    constructor(ethereumWallet: EthereumWallet) {
        this.loadingMsg = ""
        this.isExecuteListener = false
        this.ethereumWallet = ethereumWallet
        this.isShowProgress = false
        progressDialog = null
        this.listener = null
    }

    fun setOnPostExecuteCompleteListener(onPostExecuteCompleteListener: LoadWalletTask.OnPostExecuteCompleteListener) {
        this.listener = onPostExecuteCompleteListener
    }

    override fun onPreExecute() {
        Log.d(TAG, "onPreExecute")
        if (this.isShowProgress) {
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog!!.setMessage(this.loadingMsg)
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }
        super.onPreExecute()
    }

    /**
     * params[0] and params[1] are passed straight to the load call, and params[2] picks the path.
     * Any value other than AppConstant.WALLET_KEYSTORE takes the BIP39 branch. With fewer than
     * three params, the index lookup throws inside the try and the result becomes "false".
     */
    override fun doInBackground(vararg params: String): String {
        var ret = false
        var retStr: String
        Log.d(TAG, "doInBackground - Working...")
        try {
            ret = if (params[2] == AppConstant.WALLET_KEYSTORE) {
                this.ethereumWallet.loadWallet(params[0], params[1])
            } else {
                this.ethereumWallet.loadBip39Wallet(params[0], params[1])
            }
            retStr = if (ret) "true" else "false"
        } catch (e: Exception) {
            retStr = "false"
            e.printStackTrace()
            Log.d(TAG, e.toString())
        }

        return retStr
    }

    override fun onPostExecute(result: String) {
        Log.d(TAG, "onPostExecute - " + result)

        if (listener != null && !isExecuteListener) {
            isExecuteListener = true
            listener!!.onPostExecuteComplete(result)
        }

        // The dialog is dismissed only after the listener returns, so the spinner stays up during
        // the callback. Clearing the field stops a second dismiss.
        if (progressDialog != null) {
            progressDialog!!.dismiss()
            progressDialog = null
        }
        super.onPostExecute(result)
    }

    interface OnPostExecuteCompleteListener {
        fun onPostExecuteComplete(response: String)
    }

    companion object {
        private val TAG = "LoadWalletTask"
    }

}
