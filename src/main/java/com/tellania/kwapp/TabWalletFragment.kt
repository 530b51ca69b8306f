/*
 * Runs the wallet tab: a menu to create or load a wallet and, once one is loaded, a crypto balance
 * view and a point balance view switched by two buttons. On first view creation it fetches
 * exchange rates, and the response leads to setupViews. That wires the menu and, for a signed-in
 * user with a saved keystore path or seed marker, opens a password popup. A confirmed password
 * runs LoadWalletTask. On success, setupWallet connects the web3 provider and reads balances on a
 * worker thread, then sends a message that HandlerCallback handles on the main thread to build the
 * loaded view and close the progress dialog. EventBus messages report a loaded keystore or
 * mnemonic and ask for balance refreshes.
 */
package com.tellania.kwapp

import android.Manifest
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.tellania.kwapp.common.CommonActivity
import com.tellania.kwapp.model.CryptoInfo
import com.tellania.kwapp.model.MessageRoute
import com.tellania.kwapp.model.SearchFileInfo
import com.tellania.kwapp.model.TxHistory
import com.tellania.kwapp.util.HttpAsyncTask
import com.tellania.kwapp.views.ListviewTxHistoryAdapter
import com.tellania.kwapp.views.MyProgressDialog
import com.tellania.kwapp.views.ViewCryptoInfo
import com.tellania.kwapp.views.ViewThemeButton
import com.tellania.kwapp.wallet.EthereumWallet
import com.tellania.kwapp.wallet.LoadWalletTask

import java.io.File
import java.util.LinkedList
import java.util.Queue

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class TabWalletFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private lateinit var gObj: GlobalSingleton
    private lateinit var rootView: View

    private var walletMenuLayout: RelativeLayout? = null
    private var walletLoadLayout: ConstraintLayout? = null
    private var btnTabCrypto: Button? = null
    private var btnTabGstPoint: Button? = null
    private var viewCryptoInfo: ViewCryptoInfo? = null
    private var viewGstPointLayout: ConstraintLayout? = null
    private var listViewGstPoint: ListView? = null
    private var tvGstPointBalance: TextView? = null
    private var progressBar: ProgressBar? = null

    private var keystoreCreateBtn: ViewThemeButton? = null
    private var keystoreLoadBtn: ViewThemeButton? = null

    private val TAG = "TabWalletFragment"
    private var tabIndex = 0
    /**
     * Last segment of walletPath, shown in the keystore password popup.
     */
    private var walletFileName = ""
    /**
     * Saved keystore path, read in setupViews and reused when a keystore password is rejected.
     */
    var walletPath: String? = null
    /**
     * Saved seed marker; when non-empty and no keystore path is saved, the seed password popup
     * opens.
     */
    private var walletSeed: String? = null
    private val txHistoryArr = ArrayList<TxHistory>()
    private var exchangeEth = ""
    private var exchangeGdc = ""

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Set by the refresh button or a swipe; cleared when the balance refresh has finished.
     */
    private var isRefresh = false
    /**
     * The point balance is requested only on the first switch to the point tab.
     */
    private var isInitGstPoint = false

    /**
     * Progress dialog shown while setupWallet's worker thread runs; HandlerCallback closes it.
     */
    private var progressDialog: MyProgressDialog? = null
    /**
     * Worker thread started by setupWallet; HandlerCallback clears it.
     */
    private var taskThread: Thread? = null
    /**
     * Set by the exchange-rate callback, after which rebuilt views call setupViews directly.
     */
    private var isRunComplete = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
        gObj = GlobalSingleton.getInstance()
        // Every new instance of this fragment puts a fresh EthereumWallet into GlobalSingleton.
        gObj.ethereumWallet = EthereumWallet()
        tabIndex = 0
        // Registered in onCreate, so messages arrive for the whole life of the fragment instance,
        // not just while its view exists.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_tab_wallet, container, false)
        walletMenuLayout = rootView.findViewById<RelativeLayout>(R.id.wallet_menu_layout)
        walletLoadLayout = rootView.findViewById<ConstraintLayout>(R.id.wallet_load_done_layout)
        btnTabCrypto = rootView.findViewById<Button>(R.id.wallet_load_done_btn_crypto)
        btnTabGstPoint = rootView.findViewById<Button>(R.id.wallet_load_done_btn_gst_point)
        progressBar = rootView.findViewById<ProgressBar>(R.id.tab_wallet_progress)
        if (viewCryptoInfo == null) {
            viewCryptoInfo = ViewCryptoInfo(activity!!, rootView)
        }

        viewGstPointLayout = rootView.findViewById<ConstraintLayout>(R.id.view_wallet_gstpoint_layout)
        listViewGstPoint = rootView.findViewById<ListView>(R.id.wallet_gstpoint_listview)

        // The first view waits for the exchange-rate response, whose callback calls setupViews.
        if (isRunComplete) {
            setupViews()
        } else {
            requestGetExchangeInfoWithServerCall("", "USDT", true)
        }

        return rootView
    }

    /**
     * Only the first result is checked. When the storage read permission is granted, it is checked
     * again and the keystore search runs.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if ((grantResults.isNotEmpty()) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Log.d(TAG, "Permission Granted =================")
            if (requestCode == AppConstant.RC_READ_FILE_STORAGE) {
                if (ContextCompat.checkSelfPermission(context!!,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    searchKeystoreFile()
                }
            }
        } else {
            Log.d(TAG, "Permission Denied - RC: " + requestCode)
            val contentView = activity!!.findViewById<View>(android.R.id.content)
            Snackbar.make(contentView, R.string.permission_denied, Snackbar.LENGTH_LONG).show()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageRoute: MessageRoute) {
        Log.d(TAG, "onMessageEvent: " + messageRoute.messageParam1)
        // A confirmed keystore load sets up the wallet in keystore mode. The file info is only
        // logged.
        if (messageRoute.messageParam1 == AppConstant.EB_SEARCH_KEYSTORE_LOAD_CONFIRM) {
            val fileInfo = messageRoute.searchFileInfo
            Log.d(TAG, "keystore: " + fileInfo!!.fileName)
            setupWallet(walletType = AppConstant.WALLET_KEYSTORE)
        } else if (messageRoute.messageParam1 == AppConstant.EB_MNEMONIC_LOAD_CONFIRM) {
            setupWallet(walletType = AppConstant.WALLET_MNEMONIC)

            val app = KeenApp.get()!!
            val editor = app.sharedPreferences!!.edit()!!
            // Saved as "seed&0". setupBip39WalletLoginPopup fills the password only when the part
            // after "&" has at least 8 characters, so this entry fills the seed alone.
            val seed = gObj.ethereumWallet!!.walletSeed + "&" + "0"
            editor.putString(AppConstant.PREF_AUTO_MNEMONIC_LOAD, seed)
            editor.apply()
        } else if (messageRoute.messageParam1 == AppConstant.EB_CRYPTO_BALANCE_UPDATE) {
            // A balance refresh first fetches the rates again; the callback then updates the
            // balances off the main thread.
            requestGetExchangeInfoWithServerCall("", "USDT", false)
        }
    }

    /**
     * Wires the create, seed-load and keystore-load buttons. Each one opens its screen only for a
     * signed-in user with a user ID, and shows a sign-in notice otherwise. The loaded-wallet
     * layout stays hidden until a wallet loads. A saved keystore path takes precedence over a
     * saved seed marker.
     */
    fun setupViews() {
        keystoreCreateBtn = rootView.findViewById<ViewThemeButton>(R.id.wallet_menu_btn1)
        keystoreCreateBtn!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                if (gObj.loginAccount.isLogin && gObj.loginAccount.accountStorage.userId.isNotEmpty()) {
                    CommonActivity.open(activity!!, AppConstant.AT_WALLET_CREATE, "", "", null as String?, true)
                } else {
                    gObj.showAlertDialog(activity, getString(R.string.notice), getString(R.string.sign_in_request_msg_simple), AppConstant.alertBtnOK)
                }
            }
        })

        val seedLoadBtn = rootView.findViewById<ViewThemeButton>(R.id.wallet_menu_btn2)
        seedLoadBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                if (gObj.loginAccount.isLogin && gObj.loginAccount.accountStorage.userId.isNotEmpty()) {
                    CommonActivity.open(activity!!, AppConstant.AT_WALLET_LOAD_SEED, "", "", null as String?, true)
                } else {
                    gObj.showAlertDialog(activity, getString(R.string.notice), getString(R.string.sign_in_request_msg_simple), AppConstant.alertBtnOK)
                }
            }
        })

        this.keystoreLoadBtn = rootView.findViewById<ViewThemeButton>(R.id.wallet_menu_btn3)
        this.keystoreLoadBtn!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                if (gObj.loginAccount.isLogin && gObj.loginAccount.accountStorage.userId.isNotEmpty()) {
                    CommonActivity.open(activity!!, AppConstant.AT_WALLET_LOAD, "", "", null as String?, true)
                } else {
                    gObj.showAlertDialog(activity, getString(R.string.notice), getString(R.string.sign_in_request_msg_simple), AppConstant.alertBtnOK)
                }
            }
        })

        walletLoadLayout!!.visibility = View.INVISIBLE

        if (gObj.loginAccount.isLogin) {
            walletPath = gObj.getInfoString(activity!!, AppConstant.WALLET_PATH)
            if (walletPath != null && walletPath!!.isNotEmpty()) {
                walletFileName = ""
                // The file name is the text after the last "/", so "/data/wallets/key.json" gives
                // "key.json".
                val walletPathTokenizer = walletPath!!.split("/").toTypedArray()
                if (walletPathTokenizer.isNotEmpty()) {
                    walletFileName = walletPathTokenizer.get(walletPathTokenizer.size - 1)
                }
                setupWalletLoginPopup(walletPath!!, walletFileName)
            } else {
                walletSeed = gObj.getInfoString(activity!!, AppConstant.WALLET_SEED)
                if (walletSeed != null && walletSeed!!.isNotEmpty()) {
                    setupBip39WalletLoginPopup()
                }
            }
        }
    }

    /**
     * Asks for the keystore password, with a show-password toggle and an auto-load box that starts
     * checked. A saved "path&password" entry fills the password field. OK with a non-empty
     * password starts the keystore load; an empty password closes the dialog with no load.
     */
    private fun setupWalletLoginPopup(walletPath: String, fileName: String) {
        val inflater = activity!!.layoutInflater
        val popupView: View = inflater.inflate(R.layout.view_popup_wallet_login, null)
        val tvKeystore = popupView.findViewById<TextView>(R.id.wallet_login_tv_keystore)
        tvKeystore.setText(fileName)
        val editPw = popupView.findViewById<EditText>(R.id.wallet_login_edit_pw)

        val checkAutoLoad = popupView.findViewById<CheckBox>(R.id.wallet_login_check_auto_keystoreload)
        checkAutoLoad.setChecked(true)
        val viewCheck = popupView.findViewById<CheckBox>(R.id.wallet_login_check_show_pw)
        // Toggles between showing and masking the password
        viewCheck.setOnClickListener(View.OnClickListener { view ->
            editPw.transformationMethod = if ((view as CheckBox).isChecked)
                HideReturnsTransformationMethod.getInstance()
            else
                PasswordTransformationMethod.getInstance()
        })

        val app = KeenApp.get()!!
        val sharedPref = app.sharedPreferences
        if (sharedPref != null) {
            val keystoreFile = sharedPref.getString(AppConstant.PREF_AUTO_KEYSTORE_LOAD, null)
            if (keystoreFile != null && keystoreFile.isNotEmpty()) {
                // The saved entry is "path&password". The password field is filled only when both
                // parts are present.
                val autoTokenizer = keystoreFile.split("&").toTypedArray()
                if (autoTokenizer.size > 1)
                    editPw.setText(autoTokenizer[1])
            }
        }

        val alert = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
        alert.setView(popupView)
        alert.setCancelable(false)
        val dialog: AlertDialog = alert.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
            object: DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    if (editPw.text.isNotEmpty()) {
                        taskThread_confirmWalletKeystore(editPw.text.toString(), walletPath, checkAutoLoad.isChecked)
                    }
                }
            })
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
            DialogInterface.OnClickListener { di, _ -> di.dismiss() })
        dialog.show()
    }

    /**
     * Asks for the seed wallet password. The seed text and password come from the saved
     * "seed&password" entry, the password only when it has at least 8 characters. OK with a
     * non-empty password starts the mnemonic load.
     */
    private fun setupBip39WalletLoginPopup() {
        val inflater = activity!!.layoutInflater
        val popupView: View = inflater.inflate(R.layout.view_popup_import_wallet_seed, null)
        val tvSeed = popupView.findViewById<TextView>(R.id.import_wallet_seed_tv_seed)
        val editPw = popupView.findViewById<EditText>(R.id.import_wallet_seed_edit_pw)

        val checkAutoLoad = popupView.findViewById<CheckBox>(R.id.import_wallet_seed_check_autoload)
        checkAutoLoad.setChecked(true)
        val viewCheck = popupView.findViewById<CheckBox>(R.id.import_wallet_seed_check_show_pw)
        // Toggles between showing and masking the password
        viewCheck.setOnClickListener(View.OnClickListener { view ->
            editPw.transformationMethod = if ((view as CheckBox).isChecked)
                HideReturnsTransformationMethod.getInstance()
            else
                PasswordTransformationMethod.getInstance()
        })

        val app = KeenApp.get()!!
        val sharedPref = app.sharedPreferences
        if (sharedPref != null) {
            val keystoreFile = sharedPref.getString(AppConstant.PREF_AUTO_MNEMONIC_LOAD, null)
            if (keystoreFile != null && keystoreFile.isNotEmpty()) {
                val autoTokenizer = keystoreFile.split("&").toTypedArray()
                tvSeed.setText(autoTokenizer[0])
                if (autoTokenizer.size > 1 && autoTokenizer[1].length >= 8) {
                    editPw.setText(autoTokenizer[1])
                }
            }
        }

        val alert = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
        alert.setView(popupView)
        alert.setCancelable(false)
        val dialog: AlertDialog = alert.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
            object: DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    if (editPw.text.isNotEmpty()) {
                        taskThread_confirmBip39Wallet(tvSeed.text.toString(), editPw.text.toString(), checkAutoLoad.isChecked)
                    }
                }
            })
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
            DialogInterface.OnClickListener { di, _ -> di.dismiss() })
        dialog.show()
    }

    /**
     * Wires the loaded-wallet buttons, shows the crypto tab and records which wallet to reopen.
     * Keystore mode saves the wallet path and clears the seed marker. Mnemonic mode clears the
     * path and saves a non-empty seed marker, so that setupViews opens the seed popup the next
     * time.
     */
    private fun setupViewsForWalletLoadDone(walletType: String = AppConstant.WALLET_KEYSTORE) {
        Log.d(TAG, "============== setupViewsForWalletLoadDone - " + walletType)
        btnTabCrypto!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                setupTabButton(0)
            }
        })
        btnTabGstPoint!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                setupTabButton(1)
            }
        })

        val etherscanBtn = rootView.findViewById<Button>(R.id.wallet_crypto_btn_etherscan)
        etherscanBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                gObj.jumpToBrowser(activity!!, "https://etherscan.io/address/" + gObj.ethereumWallet!!.walletAddress)
            }
        })

        val refreshBtn = rootView.findViewById<ImageButton>(R.id.wallet_crypto_btn_wallet_refresh)
        refreshBtn.setOnClickListener(View.OnClickListener {
            isRefresh = true
            // Posts the same balance-update message that onMessageEvent in this fragment handles.
            EventBus.getDefault().post(MessageRoute(AppConstant.EB_CRYPTO_BALANCE_UPDATE, ""))
        })

        setupTabButton(0)
        viewCryptoInfo?.setupViews()

        if (walletType == AppConstant.WALLET_KEYSTORE) {
            gObj.setInfoString(activity!!, AppConstant.WALLET_SEED, "")
            gObj.setInfoString(activity!!, AppConstant.WALLET_PATH, gObj.ethereumWallet!!.walletPath)
        } else if (walletType == AppConstant.WALLET_MNEMONIC) {
            gObj.setInfoString(activity!!, AppConstant.WALLET_PATH, "")
            gObj.setInfoString(activity!!, AppConstant.WALLET_SEED, AppConstant.WALLET_SEED)
        }

        setupGSTPoint()
    }

    /**
     * Colours the selected button and shows either the crypto view or the point view. The first
     * switch to the point view requests its balance into tvGstPointBalance, which setupGSTPoint
     * has set by then.
     */
    private fun setupTabButton(tabIndex: Int) {
        if (tabIndex == 0) {
            btnTabCrypto!!.setTextColor(gObj.getColor(context!!, android.R.color.white))
            btnTabCrypto!!.setBackgroundResource(R.drawable.shape_rounded_left_sel)
            btnTabGstPoint!!.setTextColor(gObj.getColor(context!!, R.color.colorAccent))
            btnTabGstPoint!!.setBackgroundResource(R.drawable.shape_rounded_right)

            viewCryptoInfo!!.setupVisibility(View.VISIBLE)
            viewGstPointLayout!!.visibility = View.GONE
        } else if (tabIndex == 1) {
            btnTabGstPoint!!.setTextColor(gObj.getColor(context!!, android.R.color.white))
            btnTabGstPoint!!.setBackgroundResource(R.drawable.shape_rounded_right_sel)
            btnTabCrypto!!.setTextColor(gObj.getColor(context!!, R.color.colorAccent))
            btnTabCrypto!!.setBackgroundResource(R.drawable.shape_rounded_left)

            viewCryptoInfo!!.setupVisibility(View.GONE)
            viewGstPointLayout!!.visibility = View.VISIBLE
            if (!isInitGstPoint) {
                isInitGstPoint = true
                gObj.requestPointCheckWithServerCall(activity!!, tvGstPointBalance)
            }
        }
    }

    /**
     * Hides the menu, shows the loaded-wallet layout and a non-cancellable progress dialog, and
     * starts a worker thread. That thread connects the web3 provider, loads the contract and fills
     * the crypto entries, then sends message 1 for keystore mode or 3 for mnemonic mode. The
     * Handler is created here, on the main thread, so HandlerCallback runs there. Swipe refresh
     * posts a balance update.
     */
    private fun setupWallet(walletType: String = AppConstant.WALLET_KEYSTORE) {
        Log.d(TAG, "============== setupWallet - " + walletType)
        walletMenuLayout!!.visibility = View.GONE
        walletLoadLayout!!.visibility = View.VISIBLE

        progressDialog = null
        progressDialog = MyProgressDialog(activity!!)
        progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog!!.setMessage(getString(R.string.wallet_load_msg))
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()

        taskThread =  null
        val handler = Handler(HandlerCallback())

        val runnable = Runnable {
            var infura = ""
            // Debug mode uses a fixed test-network URL. Otherwise the system property
            // kwapp.web3.url is read, with a built-in default.
            if (gObj.isDebugMode)
                infura = "https://ropsten.infura.io/v3/YOUR_INFURA_PROJECT_ID"
            else
                infura = System.getProperty("kwapp.web3.url", "https://mainnet.infura.io/v3/YOUR_INFURA_PROJECT_ID")!!

            gObj.ethereumWallet!!.web3ProviderConnect(activity!!, infura)
            gObj.ethereumWallet!!.web3ContractLoad()
            setupCryptoInfo()
            if (walletType == AppConstant.WALLET_KEYSTORE) {
                handler.sendEmptyMessage(1)
            } else {
                handler.sendEmptyMessage(3)
            }
        }
        // Provider connection and contract loading run on this thread rather than the main thread.
        taskThread = Thread(runnable)
        taskThread!!.start()

        swipeRefreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.wallet_crypto_swipe_refresh)
        swipeRefreshLayout!!.setOnRefreshListener( object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                isRefresh = true
                swipeRefreshLayout!!.setColorSchemeColors(
                    resources.getColor(android.R.color.holo_blue_bright, context!!.getTheme()),
                    resources.getColor(android.R.color.holo_green_light, context!!.getTheme()),
                    resources.getColor(android.R.color.holo_orange_light, context!!.getTheme()),
                    resources.getColor(android.R.color.holo_red_light, context!!.getTheme()))
                // In this method, refresh operations are performed.
                EventBus.getDefault().post(MessageRoute(AppConstant.EB_CRYPTO_BALANCE_UPDATE, ""))
            }
        })
    }

    /**
     * With storage permission granted, it walks the folder from getFilePathHybrid breadth-first
     * through a queue, adding subfolders as they are found. It collects files whose names start
     * with "UTC--20" and logs the first one. Without permission, it asks for it under
     * AppConstant.RC_READ_FILE_STORAGE.
     */
    private fun searchKeystoreFile() {
        Log.d(TAG, "searchKeystoreFile =================================")
        if (ContextCompat.checkSelfPermission(context!!,
            Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "searchKeystoreFile : PERMISSION_GRANTED")
            try {
                val rootFolder: File? = gObj.getFilePathHybrid()
                if (rootFolder != null) {
                    val queue: Queue<File> = LinkedList<File>()
                    val devFileArr = ArrayList<SearchFileInfo>()
                    queue.addAll(rootFolder.listFiles().toList())

                    while (!queue.isEmpty()) {
                        val file = queue.remove()
                        if (file.isDirectory) {
                            file.listFiles()?.let { queue.addAll(it.toList()) }
                        } else {
                            Log.d(TAG, "file name: " + file.name)
                            Log.d(TAG, "file getPath: " + file.path)
                            if (file.name.startsWith("UTC--20")) {
                                devFileArr.add(SearchFileInfo(file.name, file.path))
                            }
                        }
                    }
                    if (devFileArr.size > 0) {
                        val (fileName) = devFileArr[0]
                        Log.d(TAG, "KeyStore File: " + fileName)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            Log.d(TAG, "searchKeystoreFile : PERMISSION_DENIED")
            ActivityCompat.requestPermissions(activity!!,
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE
                ), AppConstant.RC_READ_FILE_STORAGE)
        }
    }

    /**
     * Rebuilds the wallet's crypto entries: one for ETH and one for the token, each from the
     * wallet's balance string. A balance of "0" skips conversion. Otherwise the raw value is kept,
     * converted with 18 decimals, and priced in USD when a rate is known.
     */
    private fun setupCryptoInfo() {
        Log.d(TAG, "setupCryptoInfo - working")
        if (gObj.ethereumWallet == null) {
            gObj.ethereumWallet = EthereumWallet()
        } else {
            // Entries are cleared first, so repeated setups do not add duplicates.
            gObj.ethereumWallet!!.cryptoInfoClear()
        }
        val ethBalance = gObj.ethereumWallet!!.ethBalance
        val gdcBalance = gObj.ethereumWallet!!.GDCBalance

        var cryptoInfo = CryptoInfo(AppConstant.CRYPTO_ETH, "Ether", "0", "0", "0")
        if (ethBalance == "0") {
            cryptoInfo.balance = "0"
        } else {
            cryptoInfo.balanceWei = ethBalance
            cryptoInfo.balance = gObj.web3UtilFromWei(ethBalance, 18)
            if (gObj.ethereumWallet!!.exchangeEth.isNotEmpty()) {
                cryptoInfo.usdValue = gObj.getExchangeCryptoToUsd(cryptoInfo.balance, gObj.ethereumWallet!!.exchangeEth, 18)
            }
        }
        gObj.ethereumWallet!!.cryptoInfoAdd(cryptoInfo)

        cryptoInfo = CryptoInfo(AppConstant.CRYPTO_GDC, "ERC20 Token", "0", "0", "0")
        if (gdcBalance == "0") {
            cryptoInfo.balance = "0"
        } else {
            cryptoInfo.balanceWei = gdcBalance
            cryptoInfo.balance = gObj.web3UtilFromWei(gdcBalance, 18)
            if (gObj.ethereumWallet!!.exchangeGdc.isNotEmpty()) {
                cryptoInfo.usdValue = gObj.getExchangeCryptoToUsd(cryptoInfo.balance, gObj.ethereumWallet!!.exchangeGdc, 8)
            }
        }
        gObj.ethereumWallet!!.cryptoInfoAdd(cryptoInfo)
    }

    /**
     * Passes the wallet's current ETH and token balances on to its own update method. Without a
     * wallet it only logs.
     */
    fun cryptoBalanceUpdate() {
        Log.d(TAG, "cryptoBalanceUpdate - working")
        if (gObj.ethereumWallet == null) {
            Log.d(TAG, "cryptoBalanceUpdate - not working(gObj.ethereumWallet == null)")
            return
        }
        val ethBalance = gObj.ethereumWallet!!.ethBalance
        val gdcBalance = gObj.ethereumWallet!!.GDCBalance
        gObj.ethereumWallet!!.cryptoBalanceUpdate(ethBalance, gdcBalance, "")
    }

    /**
     * Runs LoadWalletTask with the password, path and keystore mode. A response of "true" sets up
     * the wallet and, when auto-load is ticked, saves "path&password". Any other response shows an
     * invalid-password snackbar and reopens the popup for the walletPath field.
     */
    private fun taskThread_confirmWalletKeystore(pw: String, path: String, isAutoLoad: Boolean) {
        if (gObj.ethereumWallet == null) {
            gObj.ethereumWallet = EthereumWallet()
        }

        val taskLoadWallet = LoadWalletTask(activity!!, gObj.ethereumWallet!!, true, "Loading keystore file...", null)
        taskLoadWallet.setOnPostExecuteCompleteListener(object: LoadWalletTask.OnPostExecuteCompleteListener {
            override fun onPostExecuteComplete(response: String) {
                if (response == "true") {
                    setupWallet(AppConstant.WALLET_KEYSTORE)
                    if (isAutoLoad) {
                        val app = KeenApp.get()!!
                        val sharedPref = app.sharedPreferences
                        if (sharedPref != null) {
                            val editor = sharedPref.edit()
                            val keystoreFile = path + "&" + pw
                            Log.d(TAG, "saveKeystore: " + path)
                            editor.putString(AppConstant.PREF_AUTO_KEYSTORE_LOAD, keystoreFile)
                            editor.apply()
                        }
                    }
                } else {
                    val contentView = activity!!.findViewById<View>(android.R.id.content)
                    Snackbar.make(contentView, getString(R.string.invalid_password), Snackbar.LENGTH_LONG).show()
                    setupWalletLoginPopup(walletPath!!, walletFileName)
                }
            }
        })
        taskLoadWallet.execute(pw, path, AppConstant.WALLET_KEYSTORE)
    }

    /**
     * Same flow for a seed wallet. On success with auto-load ticked it saves "mnemonic&password";
     * on failure it reopens the seed popup.
     */
    private fun taskThread_confirmBip39Wallet(mnemonic: String, pw: String, isAutoLoad: Boolean) {
        if (gObj.ethereumWallet == null) {
            gObj.ethereumWallet = EthereumWallet()
        }

        val taskLoadWallet = LoadWalletTask(activity!!, gObj.ethereumWallet!!, true, "Loading seed wallet...", null)
        taskLoadWallet.setOnPostExecuteCompleteListener(object: LoadWalletTask.OnPostExecuteCompleteListener {
            override fun onPostExecuteComplete(response: String) {
                if (response == "true") {
                    setupWallet(AppConstant.WALLET_MNEMONIC)
                    if (isAutoLoad) {
                        val app = KeenApp.get()!!
                        val sharedPref = app.sharedPreferences
                        if (sharedPref != null) {
                            val editor = sharedPref.edit()
                            val seed = mnemonic + "&" + pw
                            editor.putString(AppConstant.PREF_AUTO_MNEMONIC_LOAD, seed)
                            editor.apply()
                        }
                    }
                } else {
                    val contentView = activity!!.findViewById<View>(android.R.id.content)
                    Snackbar.make(contentView, getString(R.string.invalid_password), Snackbar.LENGTH_LONG).show()
                    setupBip39WalletLoginPopup()
                }
            }
        })
        taskLoadWallet.execute(pw, mnemonic, AppConstant.WALLET_MNEMONIC)
    }

    /**
     * Fills the point view: the balance from GlobalSingleton, the same number again as the
     * approximate USD amount, the charge button, and either the transaction history or a single
     * "No transaction yet." row. The convert button is hidden.
     */
    private fun setupGSTPoint() {
        tvGstPointBalance = viewGstPointLayout!!.findViewById<TextView>(R.id.wallet_gstpoint_tv_balance)
        val balance = gObj.getMyGstPointBalance()
        tvGstPointBalance!!.setText(balance)
        var tvUsdEquivalent = viewGstPointLayout!!.findViewById<TextView>(R.id.wallet_gstpoint_tv_usd)
        tvUsdEquivalent.setText("\u2248" + balance + " USD")

        val chargeBtn = viewGstPointLayout!!.findViewById<ViewThemeButton>(R.id.wallet_gstpoint_btn_charge)
        chargeBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                CommonActivity.open(activity!!, AppConstant.AT_CHARGE_GST_POINT, "0", "0", true)
            }
        })
        val convertBtn = viewGstPointLayout!!.findViewById<ViewThemeButton>(R.id.wallet_gstpoint_btn_convert)
        convertBtn.visibility = View.GONE

        if (txHistoryArr.size > 0) {
            val adapter = ListviewTxHistoryAdapter(context!!, R.layout.view_history, txHistoryArr)
            listViewGstPoint!!.setAdapter(adapter)
            listViewGstPoint!!.onItemClickListener = AdapterView.OnItemClickListener { _, _, _, _ -> }
        } else {
            val valueArr = arrayOf<String>("No transaction yet.")
            val adapter = object: ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_1, valueArr) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    var view = super.getView(position, convertView, parent)
                    val textView = view.findViewById<TextView>(android.R.id.text1)
                    textView.setTextColor(gObj.getColor(getContext(), R.color.colorLightGray))
                    textView.setTextSize(20F)
                    return view
                }
            }
            listViewGstPoint!!.setAdapter(adapter)
        }
    }

    /**
     * Requests rates from fromCurrency to toCurrency and sets the ETH and token rates on the
     * wallet from the matching rows. isRunComplete is set before parsing. A network-error string
     * or an empty body fails the JSON parse, which is caught, so the view still gets set up or
     * refreshed. With isInit the menu is built; otherwise the balances are updated and the view
     * refreshed.
     */
    private fun requestGetExchangeInfoWithServerCall(fromCurrency: String, toCurrency: String, isInit: Boolean) {
        val params = JSONObject()
        try {
            params.put("fromCurrencyCode", fromCurrency)
            params.put("toCurrencyCode", toCurrency)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d(TAG, params.toString())

        val loadingMessage = getString(R.string.requesting_msg) + "..."
        val task = HttpAsyncTask(activity!!, true, loadingMessage, null)
        task.setAsyncTaskListener(object: HttpAsyncTask.AsyncTaskListener {
            override fun onPostExecuteComplete(response: String, url: String) {
                isRunComplete = true
                try {
                    val data = JSONObject(response).getJSONArray("data")
                    for (i in 0 until data.length()) {
                        val obj = data.getJSONObject(i)
                        if (obj.getString("fromCurrencyCode") == AppConstant.CRYPTO_ETH) {
                            gObj.ethereumWallet!!.exchangeEth = obj.getString("rate")
                        } else if (obj.getString("fromCurrencyCode") == AppConstant.CRYPTO_GDC) {
                            gObj.ethereumWallet!!.exchangeGdc = obj.getString("rate")
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                if (isInit) {
                    setupViews()
                } else {
                    // web3j calls block: run them off the main thread, then refresh the list on it
                    Thread(Runnable {
                        cryptoBalanceUpdate()
                        activity?.runOnUiThread {
                            viewCryptoInfo?.refreshCryptoInfo()
                            if (isRefresh) {
                                isRefresh = false
                                swipeRefreshLayout?.isRefreshing = false
                            }
                        }
                    }).start()
                }
            }
        })
        task.execute(
            GlobalSingleton.getInstance().getServiceUrlWithApi(AppConstant.URL_CODE_EXCHANGE_GET),
            "POST",
            params.toString()
        )
    }

    /**
     * Handles the worker thread's messages on the main thread. 1 finishes a keystore load, 3
     * finishes a mnemonic load, and 2 only refreshes the crypto view. Every message closes the
     * progress dialog and interrupts and clears the worker thread if it is still running.
     */
    inner class HandlerCallback : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            if (msg.what == 1) {
                Log.d(TAG, "setupViewsForWalletLoadDone ====================")
                setupViewsForWalletLoadDone()
            } else if (msg.what == 2) {
                viewCryptoInfo!!.refreshCryptoInfo()
            } else if (msg.what == 3) {
                setupViewsForWalletLoadDone(AppConstant.WALLET_MNEMONIC)
            }
            if (progressDialog != null) {
                progressDialog!!.dismiss()
                progressDialog = null
            }

            if (taskThread != null) {
                if (taskThread!!.isAlive)
                    taskThread!!.interrupt()
                taskThread = null
            }
            return true
        }
    }

    companion object {
        /**
         * Builds the fragment with both parameters in its arguments, which onCreate reads back.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            TabWalletFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }

}
