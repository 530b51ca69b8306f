/*
 * Drives the wallet tab and its screens under Robolectric: creating a wallet, loading one from a
 * seed or a keystore file, balances, transfer history and receipts, sending ETH or GDC, and
 * turning GDC into points. Wallets are funded through the /fund call of the server at
 * kwapp.etherscan.url. Results on the chain are read back with web3j at kwapp.web3.url. The tests
 * wait by polling: dialogWith finds the newest dialog holding a text, and rows waits until both
 * assets are listed. reset() clears the wallet fields of GlobalSingleton and replaces the default
 * EventBus, so earlier tests' screens can't receive this test's events.
 */
package com.tellania.kwapp

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.PicassoProvider
import com.tellania.kwapp.common.CommonActivity
import com.tellania.kwapp.model.LoginAccount
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.web3j.crypto.MnemonicUtils
import org.web3j.crypto.WalletUtils
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.http.HttpService
import java.io.File
import java.math.BigInteger
import java.net.URL
import java.security.SecureRandom

/** J19-J23: the wallet through its screens against the stand-ins (ethnode funds wallets as if bought elsewhere). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WalletJobsTest {
    private val gObj = GlobalSingleton.getInstance()
    /**
     * Both URLs must be given as system properties; a missing one makes the !! throw when the test
     * class is created.
     */
    private val api = System.getProperty("kwapp.api.url")!!
    private val scan = System.getProperty("kwapp.etherscan.url")!!
    /**
     * A random 160-bit number in hex, padded to 40 digits, has the length of an address. JUnit
     * makes a new instance per test, so each test sends to an address with no earlier transfers.
     */
    private val receiver = "0x" + BigInteger(160, SecureRandom()).toString(16).padStart(40, '0')

    @Before
    fun reset() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Signed out and without a wallet, each test reaches the wallet tab through a fresh
        // sign-in.
        gObj.loginAccount = LoginAccount()
        gObj.ethereumWallet = null
        gObj.isRegWalletAddress = false
        // wallet tabs of earlier tests' activities stay registered on the default bus; start a fresh one
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun j19CreateWalletShowsMnemonicThenWalletScreen() {
        val main = walletTab()
        main.findViewById<View>(R.id.wallet_menu_btn1).performClick()
        val screen = next(main)
        screen.findViewById<EditText>(R.id.wallet_create_edit_pw).setText("walletpw1")
        screen.findViewById<EditText>(R.id.wallet_create_edit_pw_confrim).setText("walletpw1")
        screen.findViewById<View>(R.id.wallet_create_btn).performClick()
        // The mnemonic dialog is found by its password line. Its first line holds the seed words.
        val done = dialogWith("password: walletpw1")
        val shown = done.findViewById<TextView>(R.id.view_mnemonic_tv_seed).text.toString()
        val mnemonic = shown.substringBefore("\n")
        // Twelve words come from 128 bits of entropy under BIP39.
        assertEquals(12, mnemonic.split(" ").size)
        done.findViewById<View>(R.id.view_mnemonic_btn_copy).performClick()
        // Copy puts the whole shown text on the clipboard, the password line included.
        assertEquals(shown, clipboard().primaryClip!!.getItemAt(0).text)
        press(done)
        assertEquals(listOf("ETH", "GDC"), rows(main).map { it[0] })
        // web3j derives the same address only from the same words with the same password, so the
        // app must have used both.
        assertEquals(WalletUtils.loadBip39Credentials("walletpw1", mnemonic).address, gObj.ethereumWallet!!.walletAddress)
    }

    @Test
    fun j20LoadFromSeedThenUnlockPopupOnReturn() {
        val mnemonic = newMnemonic()
        val address = WalletUtils.loadBip39Credentials("seedpass1", mnemonic).address
        // This MainActivity isn't tracked for teardown, so the test destroys it itself before
        // opening a fresh one.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        walletTab(first.get())
        // The first load is interrupted by recreating its screen and ends without a result. The
        // second load then completes normally.
        loadSeed(first.get(), mnemonic, "seedpass1", rotate = true)
        loadSeed(first.get(), mnemonic, "seedpass1")
        assertEquals(address, gObj.ethereumWallet!!.walletAddress)
        first.pause().stop().destroy()

        val main = walletTab()
        // On a fresh MainActivity the existing wallet is locked, and the tab's unlock popup shows
        // the seed words.
        val popup = dialogWith(mnemonic)
        popup.findViewById<EditText>(R.id.import_wallet_seed_edit_pw).setText("seedpass1")
        press(popup)
        rows(main)
        assertEquals(address, gObj.ethereumWallet!!.walletAddress)
    }

    @Test
    fun j20LoadKeystoreFromDownloadsRefusesWrongPasswordAndUnlocksOnReturn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // Writes a keystore into the emulated Downloads folder and returns its file name, which
        // the file list then shows.
        val name = WalletUtils.generateLightNewWalletFile("keypass1", downloads)
        val address = WalletUtils.loadCredentials("keypass1", File(downloads, name)).address
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        walletTab(first.get()).findViewById<View>(R.id.wallet_menu_btn3).performClick()
        val screen = next(first.get())
        screen.findViewById<View>(R.id.wallet_load_btn_srch_keystore).performClick()
        val files = dialogWith(name)
        val list = files.findViewById<ListView>(R.id.view_select_list_listview)
        // The clicked row's view is taken from the adapter, since the list itself may have no
        // laid-out children.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        press(files)
        assertEquals(name, screen.findViewById<EditText>(R.id.wallet_load_edit_keystore).text.toString())
        val pw = screen.findViewById<EditText>(R.id.wallet_load_edit_keystore_pw)
        pw.setText("wrongpass")
        screen.findViewById<View>(R.id.wallet_load_btn_next_step).performClick()
        // A wrong keystore password leaves the screen on the form with the invalid-password text.
        seen(screen, screen.getString(R.string.invalid_password))
        pw.setText("keypass1")
        screen.findViewById<View>(R.id.wallet_load_btn_next_step).performClick()
        press(dialogWith(screen.getString(R.string.wallet_keystore_complete)))
        rows(first.get())
        assertEquals(address, gObj.ethereumWallet!!.walletAddress)
        first.pause().stop().destroy()

        // on return the wallet tab asks for the keystore's password, and asks again after a wrong one
        val main = walletTab()
        val popup = dialogWith(name)
        popup.findViewById<EditText>(R.id.wallet_login_edit_pw).setText("wrongpass")
        press(popup)
        // The retry popup has the same file name as the first one. Passing after skips the first
        // popup so it isn't matched again.
        val again = dialogWith(name, after = popup)
        again.findViewById<EditText>(R.id.wallet_login_edit_pw).setText("keypass1")
        press(again)
        rows(main)
        assertEquals(address, gObj.ethereumWallet!!.walletAddress)
    }

    @Test
    fun j21BalancesFromNodeRefreshAndGstPointTab() {
        val mnemonic = newMnemonic()
        fund(WalletUtils.loadBip39Credentials("pw123456", mnemonic).address, eth = "1", gdc = "50")
        val main = walletTab()
        loadSeed(main, mnemonic, "pw123456")
        // The USD column implies 1 ETH at about 2000 USD and 1 GDC at about 1 USD. For example, 50
        // GDC shows "≈50 USD".
        assertEquals(listOf(listOf("ETH", "Ether", "1", "≈2000 USD"), listOf("GDC", "ERC20 Token", "50", "≈50 USD")), rows(main))

        fund(gObj.ethereumWallet!!.walletAddress, gdc = "25")
        main.findViewById<View>(R.id.wallet_crypto_btn_wallet_refresh).performClick()
        // 50 GDC funded first plus 25 now must read 75 after the refresh button.
        waitUntil { rows(main)[1][2] == "75" }
        fund(gObj.ethereumWallet!!.walletAddress, eth = "0.5")
        pull(main.findViewById(R.id.wallet_crypto_swipe_refresh))
        // 1 ETH plus 0.5 must read 1.5 after a pull to refresh.
        waitUntil { rows(main)[0][2] == "1.5" }

        main.findViewById<View>(R.id.wallet_load_done_btn_gst_point).performClick()
        // The app's own HttpAsyncTask reads the account's points and cash, which are added as
        // BigDecimal.
        val points = JSONObject(httpCall("$api/account/get_gstpoint", "POST", "{\"userid\":\"tester\"}"))
            .getJSONArray("data").getJSONObject(0).let { it.getString("gst_point").toBigDecimal() + it.getString("gst_cash").toBigDecimal() }
        val balance = main.findViewById<TextView>(R.id.wallet_gstpoint_tv_balance)
        // compareTo ignores scale, so a balance shown as "20.0" still equals a sum of 20.
        waitUntil { balance.isShown && balance.text.toString().toBigDecimal().compareTo(points) == 0 }
        main.findViewById<View>(R.id.wallet_gstpoint_btn_charge).performClick()
        // Charge starts the screen whose type is passed in CA_PARAM_1.
        assertEquals(AppConstant.AT_CHARGE_GST_POINT, shadowOf(main).nextStartedActivity.getStringExtra(AppConstant.CA_PARAM_1))
    }

    @Test
    fun j22HistoryReceiptAndSendGdc() {
        val mnemonic = newMnemonic()
        fund(WalletUtils.loadBip39Credentials("pw123456", mnemonic).address, eth = "1", gdc = "50")
        val main = walletTab()
        loadSeed(main, mnemonic, "pw123456")
        val gdc = detail(main, 1)
        // Row 0 of a new wallet's history is the funding transfer, shown as received.
        openReceipt(gdc, 0)
        seen(gdc, "Approved")
        assertTrue(shownTexts(gdc.window.decorView).containsAll(listOf("Token Received", "50 GDC")))
        gdc.onBackPressed()
        // Reopens the receipt and leaves before its status reply, which must be dropped without
        // harm.
        gdc.findViewById<ListView>(R.id.crypto_info_detail_listview).let { it.performItemClick(it.adapter.getView(0, null, it), 0, 0) }
        gdc.onBackPressed() // leaves the receipt before its status reply
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing != true }

        val hash = send(gdc, "5")
        assertTrue(hash, hash.matches(Regex("0x[0-9a-f]{64}")))
        main.findViewById<View>(R.id.wallet_crypto_btn_wallet_refresh).performClick()
        // 50 funded minus 5 sent leaves 45.
        waitUntil { rows(main)[1][2] == "45" }
        // the explorer lists the transfer, newest first, and its receipt is approved
        val again = detail(main, 1)
        val history = again.findViewById<ListView>(R.id.crypto_info_detail_listview)
        // Two entries: the funding transfer and the send.
        waitUntil { (history.adapter?.count ?: 0) == 2 }
        // Newest first, so row 0 is the send. The row's first text is skipped, and the rest must
        // be the direction, hash, amount and symbol.
        assertEquals(listOf("Send", hash, "5", "GDC"), texts(history.adapter.getView(0, null, history)).drop(1))
        openReceipt(again, 0)
        seen(again, "Approved")
        assertTrue(shownTexts(again.window.decorView).containsAll(listOf("Token Sent", receiver, "5 GDC")))
    }

    @Test
    fun j22SendEthAndReceive() {
        val mnemonic = newMnemonic()
        fund(WalletUtils.loadBip39Credentials("pw123456", mnemonic).address, eth = "1")
        val main = walletTab()
        loadSeed(main, mnemonic, "pw123456")
        val eth = detail(main, 0)
        val hash = send(eth, "0.1")
        assertTrue(hash, hash.matches(Regex("0x[0-9a-f]{64}")))
        // 0.1 ETH is 10^17 wei. The receiver is new to this test, so its balance is exactly this
        // one transfer.
        assertEquals(BigInteger.TEN.pow(17), chain().ethGetBalance(receiver, DefaultBlockParameterName.LATEST).send().balance)

        eth.findViewById<View>(R.id.crypto_info_detail_btn_receive).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val address = gObj.ethereumWallet!!.walletAddress
        assertEquals(address, eth.findViewById<TextView>(R.id.crypto_receive_address).text.toString())
        // The receive screen must draw a bitmap QR code beside the wallet address.
        assertNotNull((eth.findViewById<ImageView>(R.id.crypto_receive_iv_qrcode).drawable as BitmapDrawable).bitmap)
        eth.findViewById<View>(R.id.crypto_receive_btn_addr_copy).performClick()
        assertEquals(address, clipboard().primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun j23ConvertGdcToGstPointsCreditedOnMyPage() {
        // A new account starts with 0 points, so My page must show exactly the 20 this conversion
        // credits.
        val (user, pw) = newAccount()
        val mnemonic = newMnemonic()
        fund(WalletUtils.loadBip39Credentials("pw123456", mnemonic).address, eth = "1", gdc = "20")
        val main = walletTab(user = user, pw = pw)
        loadSeed(main, mnemonic, "pw123456")
        val gdc = detail(main, 1)
        // "." is refused with an amount error before any transfer.
        openConvert(gdc, ".")
        seen(gdc, "Invalid GDC Amount")
        gdc.onBackPressed()
        val info = convert(gdc, "20")
        // 20 GDC must show as 20 GST POINT to receive.
        assertEquals("20GST POINT", info.findViewById<TextView>(R.id.crypto_trans_gdc_info_tv_rcv_gstp).text.toString())
        press(info)
        press(dialogWith(gdc.getString(R.string.crypto_send_receipt_msg)))

        main.findViewById<View>(R.id.navigation_mypage).performClick()
        pull(main.findViewById(R.id.tab_mypage_swipe_refresh))
        waitUntil { main.findViewById<TextView>(R.id.tab_mypage_tv_gstp_value).text.toString() == "20" }
    }

    @Test
    fun sendRefusesMissingReceiverAndAmountAboveBalanceAndConvertNeedsEthForGas() {
        val mnemonic = newMnemonic()
        // Funded with GDC only and no ETH, so the send and the convert have nothing to pay gas
        // with.
        fund(WalletUtils.loadBip39Credentials("pw123456", mnemonic).address, gdc = "10")
        val main = walletTab()
        loadSeed(main, mnemonic, "pw123456")
        val gdc = detail(main, 1)
        gdc.findViewById<View>(R.id.crypto_info_detail_btn_send).performClick()
        // waitText returns the balance view once it reads 10, to check it is still shown after the
        // refusals.
        val balance = waitText(gdc, R.id.crypto_send_step1_tv_balance, "10")
        val amount = gdc.findViewById<EditText>(R.id.crypto_send_step1_edit_send_amount)
        val nextStep = gdc.findViewById<View>(R.id.crypto_send_step1_btn_next_step)
        amount.setText("1")
        nextStep.performClick()
        seen(gdc, gdc.getString(R.string.crypto_send_invalid_receiver))
        clipboard().setPrimaryClip(ClipData.newPlainText("address", receiver))
        gdc.findViewById<View>(R.id.crypto_send_step1_btn_paste).performClick()
        // 11 is more than the balance of 10 and must be refused as too large.
        amount.setText("11")
        nextStep.performClick()
        seen(gdc, gdc.getString(R.string.crypto_send_invalid_balance))
        assertTrue(balance.isShown)
        amount.setText(".")
        nextStep.performClick()
        seen(gdc, gdc.getString(R.string.crypto_send_invalid_amount))

        // without ETH the send screen has no check: the node refuses the transfer and no hash comes back
        amount.setText("1")
        // confirmSend returns an empty hash when the receipt dialog holds no hash.
        assertEquals("", confirmSend(gdc, nextStep))
        // 10 GDC funded reads as 10^19 base units, so the token counts in 18 decimals. The balance
        // is unchanged by the refused send.
        assertEquals(BigInteger.TEN.pow(19), gdcOf(gObj.ethereumWallet!!.walletAddress))
        gdc.onBackPressed()
        // Unlike send, convert checks the ETH balance itself and shows its own alert.
        convert(gdc, "1", expect = gdc.getString(R.string.crypto_send_invalid_balance_eth))
    }

    // ---- steps through the screens

    /** Signs in on My page (tester, or the given account), then opens the Wallet tab once its menu is wired. */
    private fun walletTab(main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get(),
                          user: String = "tester", pw: String = "tester1234"): MainActivity {
        // Signs in only when no account is signed in, so a test that already signed in reuses that
        // session.
        if (!gObj.loginAccount.isLogin) {
            main.findViewById<View>(R.id.navigation_mypage).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            main.findViewById<EditText>(R.id.tab_login_input_field_id).setText(user)
            main.findViewById<EditText>(R.id.tab_login_input_field_pw).setText(pw)
            main.findViewById<View>(R.id.tab_login_btn_login).performClick()
            waitUntil { gObj.loginAccount.isLogin }
        }
        main.findViewById<View>(R.id.navigation_wallet).performClick()
        // The tab's buttons get listeners only after its set-up finishes, so the test waits for
        // that before returning.
        waitUntil { main.findViewById<View>(R.id.wallet_menu_btn1)?.hasOnClickListeners() == true }
        return main
    }

    /** With [rotate] the screen is recreated before the load runs, and the load ends quietly. */
    private fun loadSeed(main: MainActivity, mnemonic: String, pw: String, rotate: Boolean = false) {
        main.findViewById<View>(R.id.wallet_menu_btn2).performClick()
        val screen = next(main)
        screen.findViewById<EditText>(R.id.wallet_load_seed_edit).setText(mnemonic)
        screen.findViewById<EditText>(R.id.wallet_load_seed_edit_pw).setText(pw)
        val held = mutableListOf<Runnable>()
        // Holds the load's AsyncTask runnables instead of running them, so the screen can be
        // recreated before the load starts.
        if (rotate) ShadowPausedAsyncTask.overrideExecutor { held.add(it) }
        screen.findViewById<View>(R.id.wallet_load_seed_btn_ok).performClick()
        if (rotate) {
            screen.recreate()
            shadowOf(Looper.getMainLooper()).idle()
            // Restores the normal executor, then runs the held load against the screen that was
            // replaced. The test expects no completion dialog from it.
            ShadowPausedAsyncTask.reset()
            held.forEach { it.run() }
            return waitUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
        }
        // Without a recreate, the load ends with the keystore-complete dialog, and the list must
        // then show both assets.
        press(dialogWith(screen.getString(R.string.wallet_keystore_complete)))
        rows(main)
    }

    /** The wallet list's rows as shown (symbol, description, balance, USD), once both assets are listed. */
    private fun rows(main: MainActivity): List<List<String>> {
        val list = main.findViewById<ListView>(R.id.wallet_crypto_listview)
        // Waits for the list to show exactly two rows with no dialog open; more or fewer rows
        // never satisfy it.
        waitUntil { list.isShown && (list.adapter?.count ?: 0) == 2 && ShadowDialog.getLatestDialog()?.isShowing != true }
        return (0 until 2).map { texts(list.adapter.getView(it, null, list)) }
    }

    /** Taps a wallet row: the crypto detail screen, after its history request. */
    private fun detail(main: MainActivity, row: Int): CommonActivity {
        val list = main.findViewById<ListView>(R.id.wallet_crypto_listview)
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        val screen = next(main)
        // The detail screen loads its history with a progress dialog, and the screen is returned
        // once that dialog is gone.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing != true }
        return screen
    }

    private fun openReceipt(screen: CommonActivity, row: Int) {
        val history = screen.findViewById<ListView>(R.id.crypto_info_detail_listview)
        // The history arrives by a request, so the row must exist before it is clicked.
        waitUntil { (history.adapter?.count ?: 0) > row }
        history.performItemClick(history.adapter.getView(row, null, history), row, row.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Send screen: pastes the receiver, types the amount, confirms both steps; returns the hash the app shows. */
    private fun send(screen: CommonActivity, amount: String): String {
        screen.findViewById<View>(R.id.crypto_info_detail_btn_send).performClick()
        // The sender address appears once the send screen is ready for input.
        waitText(screen, R.id.crypto_send_step1_tv_addr, gObj.ethereumWallet!!.walletAddress)
        clipboard().setPrimaryClip(ClipData.newPlainText("address", receiver))
        screen.findViewById<View>(R.id.crypto_send_step1_btn_paste).performClick()
        screen.findViewById<EditText>(R.id.crypto_send_step1_edit_send_amount).setText(amount)
        return confirmSend(screen, screen.findViewById(R.id.crypto_send_step1_btn_next_step))
    }

    private fun confirmSend(screen: CommonActivity, nextStep: View): String {
        nextStep.performClick()
        press(dialogWith(screen.getString(R.string.crypto_send_confirm_msg)))
        screen.findViewById<View>(R.id.iew_crypto_send_step2_btn_ok).performClick()
        val sent = dialogWith(screen.getString(R.string.crypto_send_receipt_msg))
        // The receipt's message starts with the hash on its first line.
        val hash = sent.findViewById<TextView>(android.R.id.message).text.toString().substringBefore("\n")
        press(sent)
        return hash
    }

    /** Detail's Change button: the GDC to GST POINT screen; types the amount and taps Next. Returns the dialog that follows. */
    private fun convert(screen: CommonActivity, amount: String, expect: String? = null): Dialog {
        openConvert(screen, amount)
        // A successful convert shows a dialog containing the hot wallet address. Otherwise the
        // expected error text is awaited instead.
        return if (expect != null) dialogWith(expect) else dialogWith(gObj.ethereumWallet!!.hotWalletAddr)
    }

    private fun openConvert(screen: CommonActivity, amount: String) {
        screen.findViewById<View>(R.id.crypto_info_detail_btn_change).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val next = screen.findViewById<View>(R.id.crypto_trans_gst_btn_next_step)
        // Waits for Next to be wired and any loading dialog to close before typing.
        waitUntil { next.hasOnClickListeners() && ShadowDialog.getLatestDialog()?.isShowing != true }
        screen.findViewById<EditText>(R.id.crypto_trans_gdc_edit_send_amount).setText(amount)
        next.performClick()
    }

    // ---- helpers

    private fun next(from: Activity): CommonActivity {
        val screen = Robolectric.buildActivity(CommonActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return screen
    }

    /**
     * Unlike shownTexts, visibility is ignored, so it also reads row views taken from an adapter
     * that are never attached.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The newest showing dialog with a text containing [text] (newer than [after]). */
    private fun dialogWith(text: String, after: Dialog? = null): Dialog {
        var found: Dialog? = null
        waitUntil {
            val shown = ShadowDialog.getShownDialogs()
            // indexOf gives -1 for a dialog not in the list, and drop(0) then searches every
            // dialog.
            found = shown.drop(if (after == null) 0 else shown.indexOf(after) + 1)
                .lastOrNull { it.isShowing && texts(it.window!!.decorView).any { t -> t.contains(text) } }
            found != null
        }
        return found!!
    }

    private fun press(dialog: Dialog) {
        val button = when (dialog) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            else -> (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        }
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun seen(screen: Activity, text: String) = waitUntil { shownTexts(screen.window.decorView).any { it.contains(text) } }

    private fun waitText(screen: Activity, id: Int, text: String): TextView {
        waitUntil { screen.findViewById<TextView>(id)?.text?.toString() == text }
        return screen.findViewById(id)
    }

    private fun pull(swipe: SwipeRefreshLayout) {
        // The listener is read from the private mListener field and called directly, as a swipe
        // gesture would call it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
        swipe.isRefreshing = true
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    private fun clipboard() = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    /**
     * 16 random bytes are the 128 bits of entropy that give a 12-word mnemonic.
     */
    private fun newMnemonic() = MnemonicUtils.generateMnemonic(ByteArray(16).also { SecureRandom().nextBytes(it) })

    private fun chain() = Web3j.build(HttpService(System.getProperty("kwapp.web3.url")))

    private fun gdcOf(address: String): BigInteger {
        // The call data is the fixed prefix followed by the address without "0x", left-padded to
        // 64 hex digits.
        val data = "0x70a08231" + address.removePrefix("0x").padStart(64, '0')
        val call = org.web3j.protocol.core.methods.request.Transaction.createEthCallTransaction(address, gObj.ethereumWallet!!.gdcContractAddr, data)
        // The node returns the balance as a hex string, parsed here as an unsigned number.
        return BigInteger(chain().ethCall(call, DefaultBlockParameterName.LATEST).send().value.removePrefix("0x"), 16)
    }

    /** ETH and GDC bought elsewhere: the ethnode stand-in's /fund. */
    private fun fund(address: String, eth: String = "", gdc: String = "") {
        // An amount left out is still sent, as an empty parameter.
        val reply = JSONObject(URL("$scan/fund?address=$address&eth=$eth&gdc=$gdc").readText())
        // A reply containing "result" fails the test, with the reply as the message.
        assertFalse(reply.toString(), reply.has("result"))
    }
}
