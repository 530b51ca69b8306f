/*
 * Sends ERC-20 token transfers off the UI thread: onPreExecute can show a spinner on the current
 * activity, doInBackground builds, signs and broadcasts a contract call, and onPostExecute hands
 * the result to a listener and then dismisses the dialog. The wallet supplies the network client,
 * address, credentials and encoded transfer call. The task itself sets only the nonce, gas price
 * and gas limit. The result is the transaction hash, or an empty string when any step of the send
 * throws.
 */
package com.tellania.kwapp.wallet

import android.app.ProgressDialog
import android.os.AsyncTask
import android.util.Log

import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.views.MyProgressDialog

import java.math.BigInteger

import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.utils.Convert
import org.web3j.utils.Numeric

class ERC20TransferTask: AsyncTask<String, Void, String>
{
    private var progressDialog: MyProgressDialog? = null
    private var isShowProgress:Boolean = false
    private var loadingMsg: String = ""
    private var listener: OnPostExecuteCompleteListener? = null
    /**
     * Set on the first onPostExecute so the listener is called at most once for this task.
     */
    private var isExecuteListener:Boolean = false

    private val ethereumWallet: EthereumWallet
    /**
     * Gas price in wei, 5,000,000,000 (5 gwei) unless the gwei constructor replaces it.
     */
    private var gasPriceWei:Long = 5000000000L
    private val gObj: GlobalSingleton?

    private var web3j: Web3j? = null


    companion object {
        private const val TAG = "ERC20TransferTask"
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
        gasPriceWei = 5000000000L
    }


    constructor(ethereumWallet: EthereumWallet,
                isShowProgress:Boolean,
                loadingMsg:String,
                gwei:Int,
                listener: OnPostExecuteCompleteListener?) : super()
    {
        this.ethereumWallet = ethereumWallet
        this.web3j = null
        this.gObj = GlobalSingleton.getInstance()
        this.isShowProgress = isShowProgress
        this.loadingMsg = loadingMsg
        this.listener = listener
        // Multiplying by a Long keeps the product in Long, so gwei 20 gives 20,000,000,000 wei
        // without Int overflow.
        gasPriceWei = (gwei * 1000000000L)
    }

    fun setOnPostExecuteCompleteListener(listener: OnPostExecuteCompleteListener) {
        this.listener = listener
    }

    interface OnPostExecuteCompleteListener {
        fun onPostExecuteComplete(response : String)
    }

    override fun onPreExecute() {
        Log.d(ERC20TransferTask.TAG, "onPreExecute")

        if (isShowProgress) {
            // Requires GlobalSingleton to hold a current activity. The dialog cannot be cancelled
            // by the user, so only onPostExecute closes it.
            progressDialog = MyProgressDialog(gObj!!.getCurrentActivity()!!)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog!!.setMessage(loadingMsg)
            progressDialog!!.setCancelable(false)
            progressDialog!!.show()

        }
        super.onPreExecute()
    }

    // param: contract address, recipient address, amount in ether, crypto type
    override fun doInBackground(vararg param: String):String {
        Log.d(ERC20TransferTask.TAG, "doInBackground - Working...")
        var txHash = ""

        // The parameters are read before the try block, so fewer than four of them throws instead
        // of returning an empty hash. CRYPTO_GST selects the wallet's plasma client and any other
        // type selects the main client.
        if(param[3] == AppConstant.CRYPTO_GST) {
            web3j = ethereumWallet.plasmaWeb3j
        }
        else {
            web3j = ethereumWallet.web3j
        }

        val walletAddress = ethereumWallet.walletAddress
        val contractAddress = param[0]
        val addressTo = param[1]
        val amount = param[2]
        try {

            // The count at PENDING includes sends not yet in a block, so a second send gets the
            // next nonce.
            val ethGetTransactionCount  = web3j!!.ethGetTransactionCount(
                    walletAddress, DefaultBlockParameterName.PENDING).send()

            val nonce = ethGetTransactionCount.transactionCount
            Log.d(ERC20TransferTask.TAG, "nonce - " + nonce)

            // The amount string is scaled by 10^18, so "1.5" becomes 1500000000000000000 wei;
            // toBigInteger drops any fraction below one wei.
            val amountWei = Convert.toWei(amount, Convert.Unit.ETHER).toBigInteger()
            Log.d(ERC20TransferTask.TAG, "amountWei - " + amountWei)

            // Hex digits with no 0x prefix, for example 1 ether gives de0b6b3a7640000, in the form
            // erc20TransferEncodeABI receives for the amount.
            val amountHex = amountWei.toString(16)

            val encodedFunction = ethereumWallet.erc20TransferEncodeABI(addressTo, amountHex)

            Log.d(TAG, "encodedFunction - "  + encodedFunction)

            // The transaction is addressed to the token contract, not the recipient, carries no
            // ether value and has a fixed limit of 200000 gas; the recipient and amount travel
            // only in the encoded call data.
            val rawTransaction =
                    RawTransaction.createTransaction(nonce,
                                                BigInteger.valueOf(gasPriceWei),
                            BigInteger.valueOf(200000),
                            contractAddress,
                            encodedFunction)

            // Signing happens locally with the wallet's credentials, so the node receives only the
            // finished raw transaction as a hex string.
            val signedMessage = TransactionEncoder.signMessage(rawTransaction, ethereumWallet.credentials)
            val hexValue = Numeric.toHexString(signedMessage)

            Log.d(ERC20TransferTask.TAG, "hexValue - " + hexValue)
            val ethSendTransaction = web3j!!.ethSendRawTransaction(hexValue).send()

            txHash = ethSendTransaction.transactionHash

        } catch (e: Exception) {
            // Any failure while querying, signing or sending is logged and reported as an empty
            // string, which the listener receives in place of a hash.
            e.printStackTrace()
            Log.d(ERC20TransferTask.TAG, e.toString())
            return ""
        }

        return txHash
    }

    override fun onPostExecute(result: String) {
        Log.d(ERC20TransferTask.TAG, "onPostExecute - $result")
        if (listener != null) {
            if (!isExecuteListener) {
                isExecuteListener = true

                // The listener runs before the dialog is dismissed, so the spinner is still
                // showing during the callback.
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
