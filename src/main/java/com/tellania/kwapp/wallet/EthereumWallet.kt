/*
 * Manages one Ethereum wallet and its chain connections: it creates or restores signing
 * credentials from a keystore file or a mnemonic and copies the results into a WalletAccount. It
 * connects Web3j clients to a main provider and to a separate plasma provider, loads the GDC token
 * contract and reads ETH and token balances. The expected order is to generate or load a wallet,
 * then call web3ProviderConnect, then web3ContractLoad, and only then read balances. Balances feed
 * cryptoInfoArr, whose entries the caller adds with cryptoInfoAdd before cryptoBalanceUpdate fills
 * them in.
 */
package com.tellania.kwapp.wallet

import android.app.Activity
import android.util.Log
import android.widget.Toast
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.model.CryptoInfo
import com.tellania.kwapp.model.WalletAccount
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.util.concurrent.ExecutionException
import org.json.JSONException
import org.json.JSONObject
import org.web3j.crypto.Bip39Wallet
import org.web3j.crypto.CipherException
import org.web3j.crypto.Credentials
import org.web3j.crypto.WalletUtils
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.http.HttpService
import org.web3j.tx.gas.DefaultGasProvider

/*
    Coin Virtual Wallet Class
    Support Web3j class
    Support Plasma class
    */

class EthereumWallet {
    val TAG = EthereumWallet::class.java.simpleName
    /**
     * Receives the password, address, keystore path and file name, and mnemonic of whichever
     * wallet was last generated or loaded; the walletXxx getters below read straight from it.
     */
    var walletAccount: WalletAccount
        private set
    private val gObj = GlobalSingleton.getInstance()

    private var bip39Wallet: Bip39Wallet? = null // ETH HD wallet
    /**
     * Stays null until a generate or load call succeeds, and is reset to null at the start of each
     * one.
     */
    var credentials: Credentials? = null
        private set
    var web3j: Web3j? = null
        private set
    var plasmaWeb3j: Web3j? = null
        private set

    val hotWalletAddr = "0xc682c8e62946C1b34201B98D1E5397f052d9E7Ba"
    private var rbgContractAddr = "0x0794ce7d4459105926da230f318c1e34bc790517"
    private var gstContractAddr = "0x5a24941b79523b10620c6ae9d4c82dde1d35bb08"
    /**
     * Contract that web3ContractLoad binds newGDCToken to; the init block may replace it before
     * any constructor body runs.
     */
    var gdcContractAddr = "0x301C755bA0fcA00B1923768Fffb3Df7f4E63aF31"
        private set
    private var rankingballGold: RankingballGold? = null
    private var newGDCToken: RankingBallGoldClone? = null
    private var mintableToken: MintableToken? = null

    //wallet configuration
    private var walletConfigJsonObj: JSONObject? = null

    //wallet balance - ETH, GDC, ... - in this order
    val cryptoInfoArr = ArrayList<CryptoInfo>()
    /**
     * Exchange-rate strings used by cryptoBalanceUpdate; while one is empty, the matching usdValue
     * is left as it was.
     */
    var exchangeEth: String = ""
    var exchangeGdc: String = ""

    /**
     * Set to true only after a provider answers the client-version request without an error; the
     * balance reads and web3ContractLoad check these flags.
     */
    private var isWeb3Connected = false
    private var isPlasmaConnected = false

    init {
        if (gObj.isDebugMode) {
            // debug mode uses a different GDC contract, whichever constructor builds the wallet
            gdcContractAddr = "0x12dDebA2aA7929f75bbf57Cc31199b53d2e3E403"
        }
    }

    /**
     * Starts an empty ETH account with no credentials, so one of the generate or load methods must
     * run before anything needs an address.
     */
    constructor() {
        walletAccount = WalletAccount()
        walletAccount.walletType = AppConstant.WALLET_ETH
        credentials = null
    }

    constructor(walletAccount: WalletAccount) {
        this.walletAccount = walletAccount
        this.walletAccount.walletType = AppConstant.WALLET_ETH
        credentials = null
    }

    /**
     * Reads the two keys in order, so a missing key leaves that address, and any read after it, at
     * its current value.
     */
    fun loadWalletConfig() {
        walletConfigJsonObj = gObj.loadJsonObjectFromJsonFile("wallet_config_mainnet.json", 1024)

        try {
            rbgContractAddr = walletConfigJsonObj!!.getString("rootchain_mintable_token_RBG")
            gstContractAddr = walletConfigJsonObj!!.getString("childchain_requestable_token_addr_GSTA")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Writes a new keystore file encrypted with the password into the hybrid file path, then
     * reloads it to get credentials; returns false when no directory is available or any listed
     * exception occurs.
     */
    fun generateWallet(password: String): Boolean {
        try {
            val dir = gObj.getFilePathHybrid()
            if (dir != null) {
                val keyDir = dir.path
                // For a java.io.File, toString() and path give the same string, so the key file
                // lands in keyDir.
                val keyFilePrefix = dir.toString()
                // Returns only the generated file name, so the full path is joined by hand below.
                val keyFileName = WalletUtils.generateLightNewWalletFile(password, File(keyFilePrefix))
                Log.d(TAG, "generateWallet path: " + dir.path + "/" + keyFileName)
                val keystoreFilePath = "$keyDir/$keyFileName" //Keystore
                // Clearing first means a failed load leaves credentials null instead of holding
                // the previous wallet.
                credentials = null
                credentials = WalletUtils.loadCredentials(password, keystoreFilePath)
                Log.d(TAG, "generateWallet account: " + credentials!!.address + " " + credentials!!.ecKeyPair.publicKey)

                // The account fields are only written once loading has succeeded, so on failure
                // walletAccount keeps its old values.
                walletAccount.password = password
                walletAccount.address = credentials!!.address
                walletAccount.keystoreFileName = keyFileName
                walletAccount.path = keystoreFilePath
                return true
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: NoSuchProviderException) {
            e.printStackTrace()
        } catch (e: InvalidAlgorithmParameterException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: CipherException) {
            e.printStackTrace()
        }

        return false
    }


    /**
     * Creates a mnemonic-based wallet in the directory from getFilePathQ and derives credentials
     * from that mnemonic and the password; loadBip39Wallet later restores it from the same pair.
     */
    fun generateBip39Wallet(password: String): Boolean {
        try {
            val dir = gObj.getFilePathQ(gObj.currentActivity)
            if (dir != null) {
                val keyDir = dir.path

                bip39Wallet = WalletUtils.generateBip39Wallet(password, File(keyDir))
                credentials = null
                credentials = WalletUtils.loadBip39Credentials(password, bip39Wallet!!.mnemonic)
                Log.d(TAG, "generateBip36Wallet account: " + credentials!!.address + " " + credentials!!.ecKeyPair.publicKey)


                walletAccount.password = password
                walletAccount.address = credentials!!.address
                // This account is recovered from its mnemonic, so the keystore file name is
                // cleared and path is left unchanged.
                walletAccount.keystoreFileName = ""
                walletAccount.mnemonic = bip39Wallet!!.mnemonic
                return true
            }
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d(TAG, e.toString())

        } catch (e: CipherException) {
            e.printStackTrace()
            Log.d(TAG, e.toString())
        }

        return false
    }


    /**
     * Decrypts an existing keystore file; on success the account takes the password, the derived
     * address, the full path and the file name.
     */
    fun loadWallet(password: String, keystoreFilePath: String): Boolean {
        try {
            credentials = null
            credentials = WalletUtils.loadCredentials(password, keystoreFilePath)
            walletAccount.password = password
            walletAccount.address = credentials!!.address
            walletAccount.path = keystoreFilePath
            // The file name is the text after the last slash, e.g. "a/keys/key.json" gives
            // "key.json"; split always returns at least one part, so a path without slashes keeps
            // the whole string.
            val pathParts = keystoreFilePath.split("/")
            val len = pathParts.size
            if (len > 0) {
                walletAccount.keystoreFileName = pathParts[len - 1]
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d(TAG, e.toString())

        } catch (e: CipherException) {
            e.printStackTrace()
            Log.d(TAG, e.toString())
        }

        return false
    }

    fun loadBip39Wallet(password: String, mnemonic: String): Boolean {
        try {
            credentials = null
            credentials = WalletUtils.loadBip39Credentials(password, mnemonic)
            Log.d(TAG, "loadBip39Wallet account: " + credentials!!.address + " " + credentials!!.ecKeyPair.publicKey)
            walletAccount.password = password
            walletAccount.address = credentials!!.address
            walletAccount.mnemonic = mnemonic
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, e.toString())
        }

        return false
    }


    /**
     * The client-version request blocks on the network, while toasts are posted through
     * runOnUiThread, so this can run on a worker thread.
     */
    fun web3ProviderConnect(activity: Activity, providerUrl: String) {
        Log.d(TAG, "web3ProviderConnect request!")
        if (providerUrl.isEmpty()) {
            toastAsync(activity, "Invalid Provider URL!")
            Log.d(TAG, "Invalid providerUrl")
            return
        }
        // web3j is replaced before the request is sent, so it points at the new provider even when
        // the connection check fails.
        web3j = Web3j.build(HttpService(providerUrl))
        try {
            val web3ClientVersion = web3j!!.web3ClientVersion().send()
            // An error response leaves isWeb3Connected unchanged and shows no toast.
            if (!web3ClientVersion.hasError()) {
                Log.d(TAG, "Web3 Provider Connected Version - $web3ClientVersion")
                toastAsync(activity, "Web3 Provider Connected!")
                isWeb3Connected = true
            }
        } catch (e: Exception) {
            toastAsync(activity, e.message)
        }
    }


    /**
     * Same check as web3ProviderConnect but for plasmaWeb3j and isPlasmaConnected; activity must
     * be non-null whenever a toast is shown.
     */
    fun web3ProviderConnectForPlasma(activity: Activity?, providerUrl: String?) {
        Log.d(TAG, "web3ProviderConnectForPlasma request!")
        if (providerUrl == null || providerUrl.isEmpty()) {
            toastAsync(activity!!, "Invalid Provider URL!")
            Log.d(TAG, "Invalid providerUrl")
            return
        }
        plasmaWeb3j = Web3j.build(HttpService(providerUrl))
        try {
            val web3ClientVersion = plasmaWeb3j!!.web3ClientVersion().send()
            if (!web3ClientVersion.hasError()) {
                Log.d(TAG, "PlasmaWeb3 Provider Connected Version - $web3ClientVersion")
                toastAsync(activity!!, "PlasmaWeb3 Provider Connected!")
                isPlasmaConnected = true
            }
        } catch (e: Exception) {
            toastAsync(activity!!, e.message)
        }
    }


    /**
     * Binds the GDC contract with the current credentials only once; later credential changes do
     * not rebind it, and before a successful connection nothing is loaded.
     */
    fun web3ContractLoad() {
        if (newGDCToken == null && isWeb3Connected) {
            val gasProvider = DefaultGasProvider()
            newGDCToken = RankingBallGoldClone.load(gdcContractAddr, web3j, credentials, gasProvider)
        }
    }

    /**
     * Despite the name this blocks on get() until the node answers, returning the balance in wei
     * as a decimal string.
     */
    fun getEthBalanceAsync(): String {
        Log.d(TAG, "getEthBalanceAsync - " + walletAccount.address)
        // Only checks that web3j exists, not isWeb3Connected, and skips the call when no address
        // is set yet.
        if (web3j != null && walletAccount.address.length > 0) {
            try {
                val ethGetBalance = web3j!!.ethGetBalance(walletAccount.address, DefaultBlockParameterName.LATEST)
                        .sendAsync()
                        .get()
                val wei = ethGetBalance.balance
                Log.d(TAG, "wei: " + wei)
                val balance = wei.toString()
                Log.d(TAG, "balance: $balance")
                return balance
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: ExecutionException) {
                e.printStackTrace()
            }

        }
        // Failure and a missing address both return "", while ethBalance returns "0" in the same
        // cases.
        return ""
    }


    /**
     * Returns the latest balance in wei as a decimal string, or "0" when not connected or on an
     * IOException.
     */
    val ethBalance: String get() {
        try {
            if (this.web3j != null && isWeb3Connected) {
                val ethGetBalance = web3j!!.ethGetBalance(walletAccount.address, DefaultBlockParameterName.LATEST).send()
                return ethGetBalance.balance.toString()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return "0"
    }

    /**
     * Same query as ethBalance but keeps the BigInteger; a zero result cannot be told apart from a
     * failed or skipped query.
     */
    fun getEthBalanceWithBigIntegerWei(): BigInteger {
        var bal = BigInteger.ZERO
        try {
            if (this.web3j != null && isWeb3Connected) {
                val ethGetBalance = web3j!!.ethGetBalance(walletAccount.address, DefaultBlockParameterName.LATEST).send()
                bal = ethGetBalance.balance
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bal
    }

    /**
     * Returns "0" unless mintableToken is set and the main provider is connected.
     */
    fun getRBGBanalce(): String {
        try {
            if (this.mintableToken != null && isWeb3Connected) {
                val tokenBalance = mintableToken!!.balanceOf(walletAccount.address).send()
                return tokenBalance.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return "0"
    }


    /**
     * Needs web3ContractLoad to have run; the token balance is returned in its smallest unit as a
     * decimal string.
     */
    val GDCBalance: String get() {
        try {
            if (this.newGDCToken != null && isWeb3Connected) {
                val tokenBalance = newGDCToken!!.balanceOf(walletAccount.address).send()
                return tokenBalance.toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return "0"
    }

    fun getGSTBalance(): String {
        return "0"
    }


    fun getRBGBalance(): String {
        return   ""
    }

    /**
     * Builds token-transfer call data as a hex string: a 4-byte prefix, then the recipient and the
     * amount, each as a 32-byte word.
     */
    fun erc20TransferEncodeABI(address: String, hexAmountWei: String): String {
        val tx = StringBuilder()
        var toAddress = address
        // The address may come with or without its "0x" prefix, but hexAmountWei is appended as
        // given, so it must be bare hex digits of at most 64 characters.
        if (toAddress.startsWith("0x"))
            toAddress = toAddress.substring(2)
        Log.d(TAG, toAddress)
        Log.d(TAG, hexAmountWei)
        val longZeroString = "0000000000000000000000000000000000000000000000000000000000000000"

        // left-pad the amount to 32 bytes
        val zeroStr = longZeroString.substring(0, 64 - hexAmountWei.length)

        // A 40-digit address gives 10 + 24 + 40 + 64 = 138 characters; e.g. an amount of 15 hex
        // digits gets 49 leading zeros.
        tx.append("0xa9059cbb")
        // 24 zero digits pad the 20-byte address up to 32 bytes.
        tx.append("000000000000000000000000")
        tx.append(toAddress)
        tx.append(zeroStr)
        tx.append(hexAmountWei)
        Log.d(TAG, tx.toString())
        return tx.toString()
    }

    /**
     * Returns the receipt as a string, or "" when web3j is null, the request fails, or the
     * transaction has no receipt yet.
     */
    fun getTransactionReceipt(txHash: String): String {
        var ret = ""

        try {
            val transactionReceiptCall = web3j!!.ethGetTransactionReceipt(txHash).send()
            val transactionReceipt = transactionReceiptCall.transactionReceipt
            // Optional.get throws when the node has no receipt yet, and the catch below turns that
            // into "".
            ret = transactionReceipt.get().toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ret
    }

    fun cryptoInfoClear() {
        if (cryptoInfoArr.size > 0) {
            cryptoInfoArr.clear()
        }
    }

    fun cryptoInfoAdd(cryptoInfo: CryptoInfo) {
        cryptoInfoArr.add(cryptoInfo)
    }

    /**
     * Index 0 is treated as ETH and index 1 as GDC; the GDC slot is filled only when the list has
     * a second entry.
     */
    fun cryptoBalanceUpdate(ethBalanceWei: String, gdcBalanceWei: String, gstBalanceWei: String) {
        if (cryptoInfoArr.size == 0)
            return

        cryptoInfoArr[0].balanceWei = ethBalanceWei
        val ethDecimalLen = 18 // Hard Coding!!! - need contract read decimal cnt
        // Both assets use 18 decimal places when converting the wei string for display.
        val ethBalance = gObj.web3UtilFromWei(ethBalanceWei, ethDecimalLen)
        cryptoInfoArr[0].balance = ethBalance
        //usd value - ETH
        if (exchangeEth.length > 0)
            cryptoInfoArr[0].usdValue = gObj.getExchangeCryptoToUsd(ethBalance, exchangeEth, ethDecimalLen)

        if (cryptoInfoArr.size > 1) {
            cryptoInfoArr[1].balanceWei = gdcBalanceWei
            val gdcDecimalLen = ethDecimalLen // Hard Coding!!! - need contract read decimal cnt
            val gdcBalance = gObj.web3UtilFromWei(gdcBalanceWei, gdcDecimalLen)
            cryptoInfoArr[1].balance = gdcBalance
            //usd value - GDC
            if (exchangeGdc.length > 0)
                cryptoInfoArr[1].usdValue = gObj.getExchangeCryptoToUsd(gdcBalance, exchangeGdc, gdcDecimalLen)
        }
    }

    /**
     * Returns null rather than throwing when no entries have been added.
     */
    fun getCryptoInfoETH(): CryptoInfo? {
        if (cryptoInfoArr.size < 1)
            return null
        return cryptoInfoArr[0]
    }

    val cryptoInfoGDC: CryptoInfo? get() {
        if (cryptoInfoArr.size < 2)
            return null
        return cryptoInfoArr[1]
    }

    /**
     * Returns null when index is at or past the end of the list.
     */
    fun getCryptoInfoWithIndex(index: Int): CryptoInfo? {
        if (cryptoInfoArr.size <= index)
            return null
        return cryptoInfoArr[index]
    }

    /**
     * Shows a long toast on the UI thread, so it can be called from background work such as the
     * provider connects.
     */
    fun toastAsync(activity: Activity, message: String?) {
        activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_LONG).show() }
    }


    /**
     * These getters reflect whatever the last successful generate or load call wrote into
     * walletAccount.
     */
    val walletAddress: String get() {
        return walletAccount.address
    }

    val walletSeed: String get() {
        return walletAccount.mnemonic
    }

    val walletPw: String get() {
        return walletAccount.password
    }

    val walletPath: String get() {
        return walletAccount.path
    }

    val walletKeystoreName: String get() {
        return walletAccount.keystoreFileName
    }


    fun getWeb3Connected(): Boolean {
        return isWeb3Connected
    }

    fun getPlasmaConnected(): Boolean {
        return isPlasmaConnected
    }

    /**
     * Replaces only the stored mnemonic wallet; credentials and walletAccount are left as they
     * are.
     */
    fun setBip39Wallet(bip39Wallet: Bip39Wallet?) {
        this.bip39Wallet = bip39Wallet
    }


}
