/*
 * Sends plain ether from the wallet through the same three AsyncTask phases as the token transfer:
 * an optional spinner, a background sign-and-broadcast, then a single listener callback and
 * dismissal of the dialog. The value moves in the transaction itself with no call data. Gas price
 * and limit come from web3j's DefaultGasProvider constants rather than from the caller. The
 * background step returns the transaction hash, or an empty string if anything in the send throws.
 */
package com.tellania.kwapp.wallet

import android.app.ProgressDialog
import android.os.AsyncTask
import android.util.Log

import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.views.MyProgressDialog

import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.tx.gas.DefaultGasProvider
import org.web3j.utils.Convert
import org.web3j.utils.Numeric

class EtherTransferTask: AsyncTask<String, Void, String>
{
    private var progressDialog: MyProgressDialog? = null
    private var isShowProgress:Boolean = false
    private var loadingMsg: String = ""
    private var listener: OnPostExecuteCompleteListener? = null
    /**
     * Guards the callback so the listener fires at most once for this task.
     */
    private var isExecuteListener:Boolean = false

    private val ethereumWallet: EthereumWallet
    private val gObj: GlobalSingleton?

    private var web3j: Web3j? = null

    companion object {
        private const val TAG = "EtherTransferTask"
    }
    constructor(ethereumWallet: EthereumWallet) : super()
    {
        this.ethereumWallet = ethereumWallet
        this.web3j = null
        this.gObj = GlobalSingleton.getInstance()
    }

    constructor(ethereumWallet: EthereumWallet,
                isShowProgress:Boolean,
                loadingMsg:String,
                listener: OnPostExecuteCompleteListener?) : super()
    {
        this.ethereumWallet = ethereumWallet
        this.web3j = null
        this.gObj = GlobalSingleton.getInstance()
        this.isShowProgress = isShowProgress
        this.loadingMsg = loadingMsg
        this.listener = listener
    }

    fun setOnPostExecuteCompleteListener(listener: OnPostExecuteCompleteListener) {
        this.listener = listener
    }

    interface OnPostExecuteCompleteListener {
        fun onPostExecuteComplete(response : String?)
    }

    override fun onPreExecute() {
        Log.d(TAG, "onPreExecute")

        if (isShowProgress) {
            // Needs a current activity in GlobalSingleton; if there is none, the !! throws here,
            // before any background work starts.
            progressDialog = MyProgressDialog(gObj!!.getCurrentActivity()!!)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog!!.setMessage(loadingMsg)
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()

        }
        super.onPreExecute()
    }

    // param: recipient address, amount in ether, unused, crypto type
    override fun doInBackground(vararg param: String):String {
        Log.d(TAG, "doInBackground - Working...")
        var txHash = ""

        // The parameters are read outside the try block, so fewer than four of them throws rather
        // than returning an empty hash. CRYPTO_GST routes to the plasma client and any other type
        // to the main one.
        if(param[3] == AppConstant.CRYPTO_GST) {
            web3j = ethereumWallet.plasmaWeb3j
        }
        else {
            web3j = ethereumWallet.web3j
        }

        val walletAddress = ethereumWallet.walletAddress
        val addressTo = param[0]
        // param[2] is never read; only the recipient, amount and crypto type are used.
        val amount = param[1]
        try {

            // The nonce counts pending transactions too, so a send while another is pending follows it.
            val ethGetTransactionCount  = web3j!!.ethGetTransactionCount(
                                                walletAddress, DefaultBlockParameterName.PENDING).send()

            val nonce = ethGetTransactionCount.transactionCount

            // The ether amount is scaled by 10^18, so "0.01" gives 10000000000000000 wei.
            val amountWei = Convert.toWei(amount, Convert.Unit.ETHER).toBigInteger()

            // An ether transfer goes straight to the recipient with amountWei as its value, unlike
            // the token path, which addresses the contract.
            val rawTransaction =
                    RawTransaction.createEtherTransaction(nonce,
                        DefaultGasProvider.GAS_PRICE,
                        DefaultGasProvider.GAS_LIMIT,
                        addressTo,
                        amountWei)

            val signedMessage = TransactionEncoder.signMessage(rawTransaction, ethereumWallet.credentials)
            val hexValue = Numeric.toHexString(signedMessage)

            Log.d(TAG, "hexed - " + hexValue)
            val ethSendTransaction = web3j!!.ethSendRawTransaction(hexValue).send()

            txHash = ethSendTransaction.transactionHash

        } catch (e: Exception) {
            // Any failure while querying, signing or sending becomes an empty string for the
            // listener.
            e.printStackTrace()
            Log.d(TAG, e.toString())
            return ""
        }

        return txHash
    }

    override fun onPostExecute(result: String) {
        Log.d(TAG, "onPostExecute - $result")
        if (listener != null) {
            if (!isExecuteListener) {
                isExecuteListener = true

                // The callback type accepts null, but this path always passes a non-null string,
                // which is empty on failure.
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
