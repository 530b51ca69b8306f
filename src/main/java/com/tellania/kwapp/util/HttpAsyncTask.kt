/*
 * Runs one HTTP request per task. onPreExecute may show a non-cancelable progress dialog, and
 * doInBackground sends the request and reads the whole body as UTF-8 text. onPostExecute then
 * closes the dialog and hands the text and the URL to whichever listener is set at that moment.
 */
package com.tellania.kwapp.util

import android.app.Activity
import android.os.AsyncTask
import android.util.Log
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.views.MyProgressDialog
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends one request on a background thread: execute(url, "POST", jsonBody) or execute(url, "GET").
 * The listener gets the response body on the main thread, or AppConstant.NETWORK_ERROR on failure.
 */
class HttpAsyncTask(
    private val activity: Activity,
    private val showProgressDialog: Boolean,
    private val progressMsg: String,
    listener: AsyncTaskListener?
) : AsyncTask<String, Void, String>() {
    private val TAG = "HttpAsyncTask"

    interface AsyncTaskListener {
        fun onPostExecuteComplete(result: String, url: String)
    }

    /**
     * Renames the generated setter on the JVM; without it, that setter would clash with
     * setAsyncTaskListener below, which has the same signature.
     */
    @set:JvmName("assignAsyncTaskListener")
    var asyncTaskListener: AsyncTaskListener? = listener

    private var progressDialog: MyProgressDialog? = null
    /**
     * Written in doInBackground and read back in onPostExecute; it stays empty until the request
     * starts.
     */
    private var requestUrl = ""

    fun setAsyncTaskListener(listener: AsyncTaskListener?) {
        asyncTaskListener = listener
    }

    override fun onPreExecute() {
        // No dialog is created for a finishing activity, so progressDialog stays null and the
        // dismiss step skips it.
        if (showProgressDialog && !activity.isFinishing) {
            progressDialog = MyProgressDialog(activity)
            progressDialog!!.setMessage(progressMsg)
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()
        }
    }

    override fun doInBackground(vararg params: String): String {
        requestUrl = params[0]
        val method = if (params.size > 1) params[1] else "GET"
        return try {
            val conn = URL(requestUrl).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            // A third parameter is sent as a UTF-8 JSON body; with only two parameters nothing is
            // written, even for POST.
            if (params.size > 2) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(params[2].toByteArray(Charsets.UTF_8)) }
            }
            // Only status 200 counts as success: a 201 or a 404 also returns NETWORK_ERROR, and
            // the body is then not read.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) AppConstant.NETWORK_ERROR
            else conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            Log.d(TAG, "$requestUrl: $e")
            AppConstant.NETWORK_ERROR
        }
    }

    override fun onPostExecute(result: String) {
        if (progressDialog?.isShowing == true) progressDialog!!.dismiss()
        asyncTaskListener?.onPostExecuteComplete(result, requestUrl)
    }
}
