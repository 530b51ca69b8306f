/*
 * Shows one crypto asset's balance, symbol and USD estimate, and lists up to 20 recent
 * transactions fetched from the Etherscan API, with buttons that open the send, receive or (for
 * GST and GDC only) exchange screens. onCreate reads the CryptoInfo that newInstance put in the
 * arguments bundle, and onCreateView builds the header through setupViews. On the first view
 * creation only, onCreateView also starts one HTTP request chosen by the asset's symbol. The
 * request callback parses the JSON into Receipt objects kept in receiptArr and then calls
 * setupListView. When the view is rebuilt later on the same instance, for example after returning
 * from the back stack, the stored receiptArr is bound again without a new request.
 */
package com.tellania.kwapp.common

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.CryptoInfo
import com.tellania.kwapp.model.Receipt
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.views.ListviewTxHashLogAdapter
import com.tellania.kwapp.views.ViewThemeButton

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

class CryptoInfoDetailFragment : Fragment() {

    /**
     * Log tag used when dumping each parsed Etherscan response.
     */
    private val TAG = "CryptoInfoDetailFrgmt"

    private var param1: String? = null
    private var param2: String? = null

    /**
     * The asset being shown, read from the arguments in onCreate. It is dereferenced with !!
     * throughout, so the fragment has to be created through newInstance.
     */
    private var cryptoInfo: CryptoInfo? = null
    /**
     * Message for an empty history. setupListView hides it only once at least one receipt exists,
     * so it stays visible while loading, after errors and for GST.
     */
    private var tvNoTransMsg: TextView? = null

    /**
     * Assigned in onCreate, so nothing may touch it before onCreate has run.
     */
    private lateinit var gObj: GlobalSingleton

    private var listView: ListView? = null
    /**
     * Starts hidden in onCreateView, and nothing in this fragment makes it visible again.
     */
    private var progressBar: ProgressBar? = null

    /**
     * Becomes true after the first onCreateView. The fragment instance outlives its view on the
     * back stack, so later onCreateView calls take the else branch and reuse receiptArr instead of
     * fetching again.
     */
    private var isRunComplete = false

    /**
     * Receipts from the single history response, newest first because the request uses sort=desc.
     * At most 20 are added per response.
     */
    private val receiptArr = ArrayList<Receipt>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the arguments are missing, cryptoInfo stays null and the first cryptoInfo!! in
        // onCreateView throws.
        if (arguments != null) {
            param1 = arguments!!.getString(ARG_PARAM1)
            param2 = arguments!!.getString(ARG_PARAM2)

            // The cast throws if ARG_PARAM3 is absent or holds another type.
            cryptoInfo = arguments!!.getSerializable(ARG_PARAM3) as CryptoInfo
        }
        gObj = GlobalSingleton.getInstance()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_crypto_info_detail, container,
                false)

        val toolbar = rootView.findViewById<Toolbar>(R.id.crypto_info_detail_toolbar)
        toolbar.title = cryptoInfo!!.symbol
        toolbar.setTitleTextColor(gObj.getColor(context!!, android.R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // The back arrow is routed through the activity's back handling, so it pops this fragment
        // the same way the system back key does.
        toolbar.setNavigationOnClickListener { backAndCloseProcedure() }


        progressBar = rootView.findViewById(R.id.crypto_info_detail_progress)
        progressBar!!.visibility = View.INVISIBLE
        listView = rootView.findViewById(R.id.crypto_info_detail_listview)


        // First view creation: build the header and start at most one history request for this
        // instance.
        if (!isRunComplete) {
            setupViews(rootView)

            // GST never starts a request, so its list stays empty and the empty-history message
            // remains. A symbol not matched below also starts no request.
            if (cryptoInfo!!.symbol != AppConstant.CRYPTO_GST) {
                if (cryptoInfo!!.symbol == AppConstant.CRYPTO_ETH) {
                    // ETH asks for the wallet's normal transactions. The !! throws if the
                    // singleton holds no Ethereum wallet.
                    requestEthTxHistoryWithEtherscanApiCall(gObj.ethereumWallet!!.walletAddress)
                } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_RBG) {
                    // RBG history uses this fixed contract address and the wallet's own address.
                    requestTokenTxHistoryWithEtherscanApiCall(
                            "0x0794ce7d4459105926da230f318c1e34bc790517",
                            gObj.ethereumWallet!!.walletAddress)
                } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_GDC) {
                    // GDC token transfers are filtered by the contract address stored on the
                    // wallet itself.
                    val ethereumWallet = gObj.ethereumWallet
                    requestTokenTxHistoryWithEtherscanApiCall(
                            ethereumWallet!!.gdcContractAddr,
                            gObj.ethereumWallet!!.walletAddress)
                }
            }

            // Set as soon as the request is launched, not when it finishes. The callback still
            // appends to receiptArr and calls setupListView whenever the response arrives.
            isRunComplete = true
        } else {
            // A recreated view needs the header and button listeners wired again, because every
            // view object is new.
            setupViews(rootView)

            // Binds the receipts kept from the earlier request; no network call is made here.
            setupListView()
        }

        return rootView
    }

    /**
     * Fills the header from cryptoInfo and wires the three action buttons. Each button replaces
     * the shared content container and adds the change to the back stack, so pressing back returns
     * here through onCreateView's else branch.
     */
    private fun setupViews(rootView: View) {
        val cryptoIcon = rootView.findViewById<ImageView>(R.id.crypto_info_detail_icon)
        // An unmatched symbol keeps whatever icon the layout defines.
        if (cryptoInfo!!.symbol == AppConstant.CRYPTO_GST) {
            cryptoIcon.setImageResource(R.drawable.crypto_gst)
        } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_ETH) {
            cryptoIcon.setImageResource(R.drawable.crypto_eth)
        } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_RBG) {
            cryptoIcon.setImageResource(R.drawable.crypto_rbg)
        } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_GDC) {
            cryptoIcon.setImageResource(R.drawable.crypto_gdc)
        }

        val tvBalance = rootView.findViewById<TextView>(R.id.crypto_info_detail_tv_balance)
        tvBalance.text = cryptoInfo!!.balance

        val tvSymbol = rootView.findViewById<TextView>(R.id.crypto_info_detail_tv_symbol)
        tvSymbol.text = cryptoInfo!!.symbol

        val tvUsd = rootView.findViewById<TextView>(R.id.crypto_info_detail_tv_usd)
        // For example, a usdValue of "12.5" is shown as "≈12.5 USD".
        tvUsd.text = "\u2248" + cryptoInfo!!.usdValue + " USD"

        // Kept in a field so that setupListView can hide it later.
        tvNoTransMsg = rootView.findViewById(R.id.crypto_info_detail_tv_nothing)

        val btnChange = rootView.findViewById<ViewThemeButton>(R.id.crypto_info_detail_btn_change)
        // Only GST and GDC get the exchange screen. For other assets the button is INVISIBLE
        // rather than GONE, so it still takes up its layout space.
        if (cryptoInfo!!.symbol == AppConstant.CRYPTO_GST || cryptoInfo!!.symbol == AppConstant.CRYPTO_GDC) {
            btnChange.setOnClickListener {
                val fragmentManager = activity!!.supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()

                val cryptoTransGstFragment = CryptoTransGstFragment.newInstance("0", "1", "0", cryptoInfo!!)
                fragmentTransaction.replace(R.id.content_fragment_layout, cryptoTransGstFragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }
        } else {
            btnChange.visibility = View.INVISIBLE
        }

        val btnSend = rootView.findViewById<ViewThemeButton>(R.id.crypto_info_detail_btn_send)
        btnSend.setOnClickListener {
            val fragmentManager = activity!!.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()

            val cryptoSendFragment = CryptoSendFragment.newInstance("0", "1", cryptoInfo!!)
            fragmentTransaction.replace(R.id.content_fragment_layout, cryptoSendFragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }

        val btnReceive = rootView.findViewById<ViewThemeButton>(R.id.crypto_info_detail_btn_receive)
        btnReceive.setOnClickListener {
            val fragmentManager = activity!!.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()

            // The receive screen is given no asset, only two empty strings.
            val cryptoReceiveFragment = CryptoReceiveFragment.newInstance("", "")
            fragmentTransaction.replace(R.id.content_fragment_layout, cryptoReceiveFragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }
    }

    /**
     * Binds receiptArr to the list. With 3 receipts, for example, the message is hidden and the
     * adapter shows 3 rows; with none it returns early, and no adapter or click listener is set.
     * It needs listView and tvNoTransMsg, so it works only after onCreateView has assigned them.
     */
    private fun setupListView() {
        if (receiptArr.size > 0) {
            tvNoTransMsg!!.visibility = View.GONE
        } else {
            return
        }

        val adapter = ListviewTxHashLogAdapter(context!!, R.layout.listview_txhash_log, receiptArr)
        listView!!.adapter = adapter

        listView!!.onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>,
                                                                           _: View, position: Int,
                                                                           _: Long ->
            val receipt = receiptArr[position]

            val fragmentManager = activity!!.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            val cryptoReceiptDetailFragment = CryptoReceiptDetailFragment.newInstance("0", "1", receipt)
            fragmentTransaction.replace(R.id.content_fragment_layout, cryptoReceiptDetailFragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }
    }

    /**
     * Requests token transfers (action=tokentx) of one contract for a holder address and fills
     * receiptArr from the reply.
     */
    private fun requestTokenTxHistoryWithEtherscanApiCall(tokenContractAddr: String, tokenHolderAddr: String) {
        val task = HttpAsyncTask(activity!!, true, getString(R.string.requesting_msg) + "...", null)
        task.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                // The reply can arrive after the fragment has been detached; stopping here keeps
                // activity!! below from throwing.
                if (!isAdded) return
                // The network-error marker or an empty body shows an alert with code 999 and
                // leaves the list untouched.
                if (response == AppConstant.NETWORK_ERROR || response.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    return
                }

                try {
                    val jsonObject = JSONObject(response)
                    Log.d(TAG, jsonObject.toString())

                    // Only status "1" is parsed. Any other status leaves the list empty without an
                    // alert.
                    if (jsonObject.getString("status") == "1") {  // Success!!
                        val resultObj = jsonObject.getJSONArray("result")
                        var length = resultObj.length()
                        if (length > 0) {
                            // The request asks for up to 50 rows (offset=50), but only the first
                            // 20, which are the newest, are kept. For example, 50 results give 20
                            // receipts and 7 results give 7.
                            if (length > 20) {
                                length = 20
                            }

                            for (i in 0 until length) {
                                // getString throws JSONException when a field is missing. In that
                                // case the receipts already added stay in receiptArr, but
                                // setupListView is not reached for this response.
                                val obj = resultObj.getJSONObject(i)

                                val blockNumber = obj.getString("blockNumber")
                                val timeStamp = obj.getString("timeStamp")
                                val hash = obj.getString("hash")
                                val blockHash = obj.getString("blockHash")
                                val from = obj.getString("from")
                                val to = obj.getString("to")
                                val value = obj.getString("value")
                                val tokenSymbol = obj.getString("tokenSymbol")
                                val tokenDecimal = obj.getString("tokenDecimal")
                                val gasLimit = obj.getString("gas")
                                val gasUsed = obj.getString("gasUsed")
                                val gasPrice = obj.getString("gasPrice")

                                val receipt = Receipt()
                                receipt.blockNumber = blockNumber
                                receipt.timeStamp = timeStamp
                                receipt.hash = hash
                                receipt.blockHash = blockHash
                                receipt.from = from
                                receipt.to = to
                                receipt.value = "0"
                                // The raw token amount goes into amount, while value is fixed at
                                // "0". tokenDecimal is stored next to it so the amount can be
                                // scaled for display.
                                receipt.amount = value

                                receipt.tokenDecimal = tokenDecimal
                                receipt.tokenSymbol = tokenSymbol

                                receipt.gasPrice = gasPrice
                                receipt.gasUsed = gasUsed
                                receipt.gasLimit = gasLimit

                                receiptArr.add(receipt)
                            }

                            // Binds once after the loop, not once for each item.
                            setupListView()
                        }
                    }
                } catch (e: JSONException) {
                    // Parse errors are only printed; the user sees no alert, and the empty-history
                    // message stays.
                    e.printStackTrace()
                }
            }
        })

        val requestUrl: String
        // Debug mode queries the Ropsten test-network host. Otherwise the base URL comes from the
        // system property kwapp.etherscan.url, with api.etherscan.io as the fallback. Both URLs
        // ask for page 1, 50 rows, newest first.
        if (gObj.isDebugMode) {
            requestUrl = "https://api-ropsten.etherscan.io/api?module=account&action=tokentx&contractaddress=" + tokenContractAddr +
                    "&address=" + tokenHolderAddr + "&page=1&offset=50&sort=desc&apikey=YOUR_ETHERSCAN_API_KEY"
        } else {
            requestUrl = System.getProperty("kwapp.etherscan.url", "https://api.etherscan.io") + "/api?module=account&action=tokentx&contractaddress=" + tokenContractAddr +
                    "&address=" + tokenHolderAddr + "&page=1&offset=50&sort=desc&apikey=YOUR_ETHERSCAN_API_KEY"
        }

        task.execute(requestUrl, "GET")
    }

    /**
     * Requests the address's normal ether transactions (action=txlist). The flow is the same as
     * for tokens, with the same cap of 20 and the same error handling.
     */
    private fun requestEthTxHistoryWithEtherscanApiCall(address: String) {
        val task = HttpAsyncTask(activity!!, true, getString(R.string.requesting_msg) + "...", null)
        task.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                if (!isAdded) return
                if (response == AppConstant.NETWORK_ERROR || response.isEmpty()) {
                    gObj.showAlertDialogNetworkError(activity!!, "Network Error", 999)
                    return
                }

                try {
                    val jsonObject = JSONObject(response)
                    Log.d(TAG, jsonObject.toString())

                    if (jsonObject.getString("status") == "1") {  // Success!!
                        val resultObj = jsonObject.getJSONArray("result")
                        var length = resultObj.length()
                        if (length > 0) {
                            if (length > 20) {
                                length = 20
                            }

                            for (i in 0 until length) {
                                val obj = resultObj.getJSONObject(i)

                                val blockNumber = obj.getString("blockNumber")
                                val timeStamp = obj.getString("timeStamp")
                                val hash = obj.getString("hash")
                                val blockHash = obj.getString("blockHash")
                                val from = obj.getString("from")
                                val to = obj.getString("to")
                                val value = obj.getString("value")
                                val gasLimit = obj.getString("gas")
                                val gasUsed = obj.getString("gasUsed")
                                val gasPrice = obj.getString("gasPrice")
                                // This field exists only in txlist results. Asking for it on a
                                // token reply would throw, which is one reason the two parsers are
                                // kept apart.
                                val txreceiptStatus = obj.getString("txreceipt_status")

                                val receipt = Receipt()
                                receipt.blockNumber = blockNumber
                                receipt.timeStamp = timeStamp
                                receipt.hash = hash
                                receipt.blockHash = blockHash
                                receipt.from = from
                                receipt.to = to
                                receipt.value = value
                                receipt.txreceiptStatus = txreceiptStatus
                                receipt.gasPrice = gasPrice
                                receipt.gasUsed = gasUsed
                                receipt.gasLimit = gasLimit
                                receiptArr.add(receipt)
                            }

                            setupListView()
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })

        val requestUrl: String
        if (gObj.isDebugMode) {
            requestUrl = "https://api-ropsten.etherscan.io/api?module=account&action=txlist&address=" + address +
                    "&page=1&offset=50&sort=desc&apikey=YOUR_ETHERSCAN_API_KEY"
        } else {
            requestUrl = System.getProperty("kwapp.etherscan.url", "https://api.etherscan.io") + "/api?module=account&action=txlist&address=" + address +
                    "&page=1&offset=50&sort=desc&apikey=YOUR_ETHERSCAN_API_KEY"
        }
        task.execute(requestUrl, "GET")
    }

    /**
     * Leaving is delegated to the activity's back handling, which pops the back-stack entry that
     * opened this fragment.
     */
    private fun backAndCloseProcedure() {
        activity!!.onBackPressed()
    }

    companion object {

        /**
         * Bundle keys shared by newInstance and onCreate; renaming one means changing both sides.
         */
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
        private const val ARG_PARAM3 = "param3"

        @JvmStatic
        fun newInstance(param1: String, param2: String, param3: CryptoInfo): CryptoInfoDetailFragment {
            val fragment = CryptoInfoDetailFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            // Stored with putSerializable, so CryptoInfo must implement Serializable, and the
            // asset is carried in the arguments when the fragment is recreated.
            args.putSerializable(ARG_PARAM3, param3)
            fragment.arguments = args
            return fragment
        }
    }
}
