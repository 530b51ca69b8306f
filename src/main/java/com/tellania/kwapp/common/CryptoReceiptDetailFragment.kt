/*
 * Shows the details of one Ethereum transaction receipt and asks Etherscan whether that
 * transaction succeeded. onCreate reads the Receipt and two strings from the arguments that
 * newInstance packs. onCreateView builds the toolbar, fills the views through setupViews and, once
 * per instance, starts requestGetReceiptStatusWithEtherscanApiCall. setupViews picks the sign and
 * label of the value by comparing the receipt's sender and receiver with the wallet address held
 * by GlobalSingleton, and adds up the gas fee plus any Ether sent. The status request answers
 * asynchronously and writes into tvStatus, the one view reference both paths share.
 */
package com.tellania.kwapp.common

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.Receipt
import com.tellania.kwapp.util.HttpAsyncTask

import java.math.BigDecimal

import org.json.JSONException
import org.json.JSONObject
import org.web3j.utils.Convert

class CryptoReceiptDetailFragment : Fragment() {
    private val TAG = "CryptoReceiptDetailFr"

    /**
     * Set in onCreate, so it is ready before onCreateView and setupViews read colors and the
     * wallet address from it.
     */
    private lateinit var gObj: GlobalSingleton

    private var param1: String? = null
    private var param2: String? = null
    private var receipt: Receipt? = null
    /**
     * Kept as a field because the asynchronous status callback writes to it after setupViews has
     * returned.
     */
    private var tvStatus: TextView? = null

    private var isRunComplete = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
            // Precondition: the Receipt must be stored under "param3", as newInstance does; the
            // cast is non-nullable, so a missing receipt fails here.
            receipt = it.getSerializable("param3") as Receipt
        }

        gObj = GlobalSingleton.getInstance()
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_crypto_receipt_detail, container, false)

        val toolbar = v!!.findViewById<Toolbar>(R.id.crypto_receipt_detail_toolbar)
        toolbar.title = "Detail"
        // context!! requires the fragment to be attached, which holds during onCreateView.
        toolbar.setTitleTextColor(gObj.getColor(context!!, android.R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { v -> backAndCloseProcedure() }

        setupViews(v)

        // The flag lives on the fragment instance, so a later onCreateView for the same instance
        // does not issue the status request again; setupViews carries the shown status over.
        if(!isRunComplete) {
            isRunComplete = true
            requestGetReceiptStatusWithEtherscanApiCall(receipt!!.hash)
        }

        return v
    }


    private fun setupViews(rootView: View) {
        val ivViewInEtherscan = rootView.findViewById<ImageView>(R.id.crypto_receipt_iv_view_in_eterscan)
        val ivDetailIcon = rootView.findViewById<ImageView>(R.id.crypto_receipt_detail_icon)
        val tvState = rootView.findViewById<TextView>(R.id.crypto_receipt_detail_tv_state)
        val oldStatus = tvStatus
        tvStatus = rootView.findViewById<TextView>(R.id.crypto_receipt_detail_tv_status)
        // If a view was built before, the result of the earlier status request is copied over,
        // since the request is not sent again.
        if (oldStatus != null) { tvStatus!!.text = oldStatus.text; tvStatus!!.setTextColor(oldStatus.textColors) }
        val tvValueStatus = rootView.findViewById<TextView>(R.id.crypto_receipt_detail_tv_value_status)
        val tvSender = rootView.findViewById<TextView>(R.id.crypto_receipt_detail_tv_sender)
        tvSender.setText(receipt!!.from)
        val tvReceiver = rootView.findViewById<TextView>(R.id.crypto_receipt_detail_tv_receiver)
        tvReceiver.setText(receipt!!.to)
        val tvValue = rootView.findViewById<TextView>(R.id.crypto_receipt_detail_tv_value)
        val tvAmount = rootView.findViewById<TextView>(R.id.crypto_receipt_detail_tv_amount)
        // An empty tokenSymbol marks a plain Ether transfer (isEth = 1); any symbol marks a token
        // transfer, shown with the token icon.
        var isEth = 0
        if(receipt!!.tokenSymbol.length > 0) {
            ivDetailIcon.setImageResource(R.drawable.crypto_gdc)
        } else {
            ivDetailIcon.setImageResource(R.drawable.crypto_eth)
            isEth = 1
        }

        val tvGasLimit = rootView.findViewById<TextView>(R.id.crypto_receipt_detail_tv_gaslimit)
        tvGasLimit.setText(receipt!!.gasLimit)

        val tvGasUsed = rootView.findViewById<TextView>(R.id.crypto_receipt_detail_tv_gasused)
        tvGasUsed.setText(receipt!!.gasUsed)

        val tvGasPrice = rootView.findViewById<TextView>(R.id.crypto_receipt_detail_tv_gasprice)
        // Gas price arrives in wei, e.g. "20000000000" wei becomes "20" GWEI.
        val gasPriceGwei = Convert.fromWei(receipt!!.gasPrice, Convert.Unit.GWEI).toString()
        tvGasPrice.setText(gasPriceGwei + " GWEI")

        val tvTotalEth = rootView.findViewById<TextView>(R.id.crypto_receipt_detail_tv_total_eth)
        // Fee in Ether is GWEI × 10^-9 × gasUsed, e.g. 20 × 0.000000001 × 21000 = 0.00042 ETH.
        var totalEth = BigDecimal(gasPriceGwei).multiply(BigDecimal("0.000000001")).multiply(BigDecimal(receipt!!.gasUsed))
        if(isEth == 1) {
            val eth = Convert.fromWei(receipt!!.value, Convert.Unit.ETHER).toString()
            tvValue.setText(eth + " Ether")
            tvAmount.setText("0")
            // When the wallet address matches neither sender nor receiver, the state and
            // value-status views keep their layout text.
            if(receipt!!.from == gObj.ethereumWallet!!.walletAddress) {
                // A zero-value Ether transaction is labelled as a send transaction in both
                // directions, and nothing is added to the fee total.
                if(eth == "0") {
                    tvValueStatus.setText("-0 ETH")
                    tvState.setText("Send Transaction")
                } else {
                    tvValueStatus.setText("-" + eth + " ETH")
                    tvState.setText("Ether Sent")
                    // Only outgoing Ether is added to the total; received Ether does not change
                    // what this wallet paid.
                    totalEth = totalEth.add(BigDecimal(eth))
                }
            } else if(receipt!!.to == gObj.ethereumWallet!!.walletAddress) {
                if(eth == "0") {
                    tvValueStatus.setText("+0 ETH")
                    tvState.setText("Send Transaction")
                } else {
                    tvValueStatus.setText("+" + eth + " ETH")
                    tvState.setText("Ether Received")
                }
            }
        } else {
            tvValue.setText("0 Ether")
            // Raw token units are scaled by tokenDecimal, e.g. amount "1500000000000000000" with
            // tokenDecimal 18 shows as 1.5 followed by the symbol.
            tvAmount.setText(BigDecimal(receipt!!.amount).divide(BigDecimal.TEN.pow(receipt!!.tokenDecimal.toInt())).toString() + " " + receipt!!.tokenSymbol)
            if(receipt!!.from == gObj.ethereumWallet!!.walletAddress) {
                tvValueStatus.setText("-0 ETH")
                tvState.setText("Token Sent")
            } else if(receipt!!.to == gObj.ethereumWallet!!.walletAddress) {
                tvValueStatus.setText("+0ETH")
                tvState.setText("Token Received")
            }
        }
        tvTotalEth.setText(totalEth.toString() + " ETH")


        // event handler
        ivViewInEtherscan.setOnClickListener(View.OnClickListener {
            var url = "https://etherscan.io/tx/" + receipt!!.hash
            // Debug mode opens the explorer for the test network instead of the main one.
            if(gObj.isDebugMode)
                url = "https://ropsten.etherscan.io/tx/" + receipt!!.hash
            gObj.jumpToBrowser(activity!!, url)
        })
    }


    private fun requestGetReceiptStatusWithEtherscanApiCall(txhash: String) {
        val task = HttpAsyncTask(activity!!, true, getString(R.string.requesting_msg) + "...", null)
        task.setAsyncTaskListener(object: HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                // The response can arrive after the fragment is detached, when activity and
                // context are null, so it is dropped then.
                if (!isAdded) return
                // A network failure or an empty body shows an alert instead of touching the status
                // view.
                if(response == AppConstant.NETWORK_ERROR || response.length == 0) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                } else {
                    try {
                        val serverResp = JSONObject(response)
                        Log.d(TAG, serverResp.toString())
                        // The outer status "1" means the API call itself succeeded; inside result,
                        // "1" marks a successful transaction and "0" a failed one, and any other
                        // value leaves the status text as it is.
                        if(serverResp.getString("status") == "1") {
                            val status = serverResp.getJSONObject("result").getString("status")
                            if(status == "1") {   // success
                                tvStatus!!.setText("Approved")
                                tvStatus!!.setTextColor(gObj.getColor(context!!, R.color.colorAccent))
                            } else if(status == "0") {
                                tvStatus!!.setText("Failed")
                                tvStatus!!.setTextColor(gObj.getColor(context!!, R.color.colorBadge))
                            }
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })

        // The main-network base address can be replaced through the kwapp.etherscan.url system
        // property; without it, the public Etherscan API host is used.
        var url = System.getProperty("kwapp.etherscan.url", "https://api.etherscan.io") + "/api?module=transaction&action=gettxreceiptstatus&txhash=" + txhash + "&apikey=YOUR_ETHERSCAN_API_KEY"   // main network
        // In debug mode the test-network host always wins, even if the system property is set.
        if(gObj.isDebugMode) {  // testing net
            url = "https://api-ropsten.etherscan.io/api?module=transaction&action=gettxreceiptstatus&txhash=" + txhash + "&apikey=YOUR_ETHERSCAN_API_KEY"
        }
        task.execute(url, "GET")
    }

    private fun backAndCloseProcedure() {
        // The toolbar's back arrow behaves like the system back button.
        activity!!.onBackPressed()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment CryptoReceiptDetailFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String, param3: Receipt) =
            CryptoReceiptDetailFragment().apply {
                // These keys must match the ones onCreate reads, and the Receipt must be
                // Serializable to fit in the Bundle.
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                    putSerializable("param3", param3)
                }
            }
    }
}
