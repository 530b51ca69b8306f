/*
 * Drives the account features of the app under Robolectric. Each test opens MainActivity on the My
 * page tab, or a CommonActivity it starts, then types into views, presses dialog buttons and waits
 * for texts. Some steps call server paths directly through standIn and sentCode to set up data or
 * check results. Every opened activity is kept in opened and torn down after the test, and
 * GlobalSingleton state is reset before each test because it outlives a single test. Menu and
 * setting rows are chosen by index, so the tests depend on the order of those lists.
 */
package com.tellania.kwapp

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.PicassoProvider
import com.tellania.kwapp.common.BuyOrderFragment
import com.tellania.kwapp.common.CommonActivity
import com.tellania.kwapp.common.CryptoTransGstFragment
import com.tellania.kwapp.common.ItemDetailFragment
import com.tellania.kwapp.common.OrderHstyDetailFragment
import com.tellania.kwapp.common.SigninFragment
import com.tellania.kwapp.model.CryptoInfo
import com.tellania.kwapp.model.LoginAccount
import com.tellania.kwapp.wallet.EthereumWallet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** J10-J18: the account jobs from My page, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AccountJobsTest {
    /**
     * The app-wide singleton; the tests read and set its login account and wallet directly.
     */
    private val g = GlobalSingleton.getInstance()
    /**
     * Controllers in the order they were started; tearDown winds them down in reverse.
     */
    private val opened = ArrayList<ActivityController<*>>()

    @Before
    fun setUp() {
        // Registers Picasso's content provider, so image loads started by the adapters find an
        // application context under Robolectric.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Each test starts signed out with no wallet, whatever an earlier test left in the
        // singleton.
        g.loginAccount = LoginAccount()
        g.ethereumWallet = null
        // snackbars shown and hidden at once (as with a screen reader on): their slide animations can stall under Robolectric
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager::class.java))
            .setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply { feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN }))
    }

    @After
    fun tearDown() {
        // Newest first. runCatching lets the rest close even when one was already destroyed inside
        // a test, as the sign-up rules test does.
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    // ---------------------------------------------------------------- jobs

    @Test
    fun j10SignInKeepsSavedIdAndAutoLoginUntilLogOut() {
        var main = myPage()
        // On a first start, both the saved-id and auto-login boxes are checked.
        assertTrue(main.v<CheckBox>(R.id.tab_login_check_saveid).isChecked && main.v<CheckBox>(R.id.tab_login_check_autologin).isChecked)
        signIn(main, "tester", "tester1234")
        waitUntil { main.v<View>(R.id.view_tab_mypage_layout).isShown }
        assertEquals("tester", main.v<TextView>(R.id.tab_mypage_tv_userid).text.toString())

        // the app starts again: auto-login signs the saved account in
        g.loginAccount = LoginAccount()
        // A new MainActivity with an empty LoginAccount acts as a restart; only stored state can
        // sign the user in here.
        main = myPage()
        waitUntil { main.v<View>(R.id.view_tab_mypage_layout).isShown }
        assertTrue(g.loginAccount.isLogin)

        // log out; after another start the id is still offered but nobody is signed in
        menuRow(main, 8)
        // Row 8 is the log-out entry; the positive button confirms the question it raises.
        press()
        assertTrue(main.v<View>(R.id.view_tab_login_layout).isShown)
        assertFalse(g.loginAccount.isLogin)
        // Log-out stores an empty auto-login value instead of removing it, so the lookup returns
        // "" rather than the null default.
        assertEquals("", KeenApp.get()!!.sharedPreferences.getString(AppConstant.PREF_AUTO_LOGIN, null))
        main = myPage()
        idle()
        assertTrue(main.v<View>(R.id.view_tab_login_layout).isShown)
        // The saved id survives log-out because only the auto-login value was cleared.
        assertEquals("tester", main.v<EditText>(R.id.tab_login_input_field_id).text.toString())
        assertFalse(g.loginAccount.isLogin)

        // with both boxes cleared nothing is kept for the next start
        main.v<CheckBox>(R.id.tab_login_check_saveid).isChecked = false
        // Both boxes are cleared before signing in, so this sign-in must not store anything for
        // the next start.
        main.v<CheckBox>(R.id.tab_login_check_autologin).isChecked = false
        signIn(main, "tester", "tester1234")
        waitUntil { main.v<View>(R.id.view_tab_mypage_layout).isShown }
        g.loginAccount = LoginAccount()
        main = myPage()
        idle()
        // With the saved-id box cleared, the id field is empty on the next start.
        assertEquals("", main.v<EditText>(R.id.tab_login_input_field_id).text.toString())
    }

    @Test
    fun j10BuyWhileSignedOutOpensSignInThenBuyOrder() {
        val main = start(Robolectric.buildActivity(MainActivity::class.java))
        val list = main.v<RecyclerView>(R.id.tab_game_tab1_recyclerview)
        // Waits for the game list to load before tapping its first row.
        waitUntil { (list.adapter?.itemCount ?: 0) > 1 }
        row(list, 0)
        val detail = next(main)
        // The price in GST POINT appears once the item detail has loaded.
        waitUntil { detail.findViewById<TextView>(R.id.item_detail_tv_price)?.text?.contains("GST POINT") == true }
        detail.v<View>(R.id.item_detail_btn_buy).performClick()
        // Buying while signed out first raises the sign-in request. Confirming it swaps the detail
        // screen's fragment to sign-in inside the same activity.
        assertTrue(dialogTexts().contains(detail.getString(R.string.sign_in_request_msg)))
        press()
        assertTrue(shownFragment(detail) is SigninFragment)
        signIn(detail, "tester", "tester1234")
        waitUntil { dialogTexts().contains(detail.getString(R.string.account_login_done_msg)) }
        // Confirming the done message returns to the item detail in the same activity, and the
        // second buy press goes straight to the order fragment.
        press()
        assertTrue(shownFragment(detail) is ItemDetailFragment)
        detail.v<View>(R.id.item_detail_btn_buy).performClick()
        idle()
        assertTrue(shownFragment(detail) is BuyOrderFragment)
    }

    @Test
    fun j11SignUpInFourStepsSignsTheNewUserIn() {
        val main = myPage()
        main.v<View>(R.id.tab_login_btn_signup).performClick()
        val s = next(main)
        // A random six-digit suffix, 100000 to 999999 inclusive, so each run most likely asks for
        // an id not yet registered.
        val id = "u" + (100000..999999).random()
        val email = "$id@test.example"
        s.type(R.id.signup_step1_edit_id, id)
        s.v<View>(R.id.signup_step1_btn_id_double_check).performClick()
        waitUntil { dialogTexts().contains(s.getString(R.string.account_enable_id)) }
        press()
        s.type(R.id.signup_step1_edit_pw, "secret123")
        s.type(R.id.signup_step1_edit_pw_confirm, "secret123")
        s.type(R.id.signup_step1_edit_email, email)
        s.v<View>(R.id.signup_step1_btn_email_double_check).performClick()
        waitUntil { dialogTexts().contains(s.getString(R.string.account_enable_email)) }
        press()
        s.type(R.id.signup_step1_edit_fristname, "Ana")
        s.type(R.id.signup_step1_edit_lastname, "Lee")
        s.v<View>(R.id.signup_step1_btn_birthday).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).updateDate(1990, 2, 5)
        press()
        // The date picker counts months from 0, so updateDate(1990, 2, 5) is March 5, shown as
        // 1990.3.5.
        assertEquals("1990.3.5", s.v<EditText>(R.id.signup_step1_edit_birthday).text.toString())
        s.v<View>(R.id.signup_step1_btn_country_code).performClick()
        // Korea is picked first, then a partial city search is cancelled with the negative button,
        // then the country is switched to Singapore; the later city pick must offer Singapore's
        // cities.
        pick("Korea, Republic of")
        s.v<View>(R.id.signup_step1_btn_city_code).performClick()
        waitUntil { dialog().isShowing && dialog().findViewById<EditText>(R.id.view_select_list_edit) != null }
        dialog().findViewById<EditText>(R.id.view_select_list_edit).setText("Bu")
        press(DialogInterface.BUTTON_NEGATIVE)
        s.v<View>(R.id.signup_step1_btn_country_code).performClick()
        pick("Singapore")
        // Country and city fields show the code followed by the name in parentheses.
        assertEquals("SG(Singapore)", s.v<EditText>(R.id.signup_step1_edit_country_code).text.toString())
        s.v<View>(R.id.signup_step1_btn_city_code).performClick()
        pick("Singapore")
        assertEquals("SIN(Singapore)", s.v<EditText>(R.id.signup_step1_edit_city_code).text.toString())
        s.v<View>(R.id.signup_step1_btn_next_step).performClick()

        // Step 2 prefills the dialing code from the chosen country: +65 for Singapore.
        assertEquals("+65", s.v<EditText>(R.id.signup_step2_edit_country_tel).text.toString())
        // An eight-digit number from 80000000 to 89999999.
        val phone = (80000000..89999999).random().toString()
        s.type(R.id.signup_step2_edit_input_phone_number, phone)
        s.v<View>(R.id.signup_step2_btn_req_sms_cert).performClick()
        waitUntil { shown(s).contains("SMS 인증 요청") }
        // sentCode is asked with the full number, +65 included, which is the same form the step 4
        // summary must show.
        s.type(R.id.signup_step2_edit_input_sms_code, sentCode("+65$phone"))
        s.v<View>(R.id.signup_step2_btn_sms_code_confirm).performClick()
        waitUntil { dialogTexts().contains("SMS Verification completed.") }
        press()
        // A number changed after verification must hold the user on step 2: the next press leaves
        // step2_layout shown.
        s.type(R.id.signup_step2_edit_input_phone_number, "1$phone")
        s.v<View>(R.id.signup_step2_btn_next_step).performClick()
        assertTrue(s.v<View>(R.id.signup_step2_layout).isShown)
        // Restoring the verified number lets step 2 pass.
        s.type(R.id.signup_step2_edit_input_phone_number, phone)
        s.v<View>(R.id.signup_step2_btn_next_step).performClick()

        // Step 3 shows the e-mail entered in step 1.
        assertEquals(email, s.v<TextView>(R.id.signup_step3_tv_email).text.toString())
        s.v<View>(R.id.signup_step3_btn_req_email_cert).performClick()
        waitUntil { shown(s).contains("Please check your verification request email.") }
        s.type(R.id.signup_step3_edit_input_email_code, sentCode(email))
        s.v<View>(R.id.signup_step3_btn_sms_code_confirm).performClick()
        waitUntil { dialogTexts().contains("Email Verification completed.") }
        press()
        val back = listOf(R.id.signup_step3_btn_prev_step, R.id.signup_step2_btn_prev_step)
        val on = listOf(R.id.signup_step1_btn_next_step, R.id.signup_step2_btn_next_step, R.id.signup_step3_btn_next_step)
        // The flow walks back to step 1, alters the e-mail and goes forward again; step 3 must
        // then refuse to pass, because the verified address no longer matches.
        back.forEach { s.v<View>(it).performClick() }
        s.type(R.id.signup_step1_edit_email, "x$email")
        on.forEach { s.v<View>(it).performClick() }
        assertTrue(s.v<View>(R.id.signup_step3_layout).isShown)
        back.forEach { s.v<View>(it).performClick() }
        // With the verified e-mail restored, all three steps pass to the summary.
        s.type(R.id.signup_step1_edit_email, email)
        on.forEach { s.v<View>(it).performClick() }

        // The summary lists every entered value, with the phone number carrying its dialing code.
        assertTrue(shown(s.v(R.id.signup_step4_layout)).containsAll(listOf(id, email, "+65$phone", "1990.3.5", "SG(Singapore)")))
        s.v<View>(R.id.signup_step4_btn_signup_request).performClick()
        waitUntil { dialogTexts().contains(s.getString(R.string.account_signup_done_msg)) }
        press()
        // Confirming the done dialog closes the sign-up screen, and My page shows the new user
        // signed in.
        assertTrue(s.isFinishing)
        waitUntil { main.v<View>(R.id.view_tab_mypage_layout).isShown }
        assertEquals(id, main.v<TextView>(R.id.tab_mypage_tv_userid).text.toString())
        // A direct call to /account/login with the new credentials must return status 0000.
        assertEquals("0000", standIn("/account/login", """{"userid":"$id","login_password":"secret123"}""").getString("statusCode"))
    }

    @Test
    fun j12FindIdByEmailFillsTheSignInField() {
        val main = myPage()
        main.v<View>(R.id.tab_login_id_search).performClick()
        // The search takes an e-mail address. The found id is shown, and after confirming it is
        // copied into the sign-in id field.
        dialog().findViewById<EditText>(R.id.popup_search_edit_keyword).setText("tester@example.com")
        press()
        waitUntil { dialogTexts().contains("ID Found\n\ntester") }
        press()
        assertEquals("tester", main.v<EditText>(R.id.tab_login_input_field_id).text.toString())
    }

    @Test
    fun j13ResetPasswordByEmailCodeThenSignInWithTheNewOne() {
        // Only the id and e-mail of the new account are used, since its password is replaced here.
        val (id, _, email) = newAccount()
        val main = myPage()
        val r = resetScreenWithCodeSent(main, id)
        r.type(R.id.reset_pw_edit_pw, "renewed123")
        r.type(R.id.reset_pw_edit_pw_confirm, "renewed123")
        r.type(R.id.reset_pw_edit_input_code, sentCode(email))
        r.v<View>(R.id.reset_pw_btn_reset_pw).performClick()
        // endsWith allows any prefix before the completion text.
        waitUntil { dialogTexts().any { it.endsWith("Reset Password Competed.") } }
        // The new password must not appear in any shown dialog text.
        assertFalse(dialogTexts().any { it.contains("renewed123") })
        press()
        assertTrue(r.isFinishing)
        // Signing in with the new password on the still-open My page shows that the reset reached
        // the server.
        signIn(main, id, "renewed123")
        waitUntil { main.v<View>(R.id.view_tab_mypage_layout).isShown }
    }

    @Test
    fun j14MyPageShowsIdLevelsPointsAndRefreshesOnPull() {
        val main = myPage()
        signIn(main, "tester", "tester1234")
        val points = main.v<TextView>(R.id.tab_mypage_tv_gstp_value)
        // The server value is read first, then the screen must show exactly that text.
        val before = points()
        waitUntil { points.text.toString() == before }
        assertEquals("tester", main.v<TextView>(R.id.tab_mypage_tv_userid).text.toString())
        // Level icons are compared by the drawable resource they were created from.
        waitUntil { drawn(main.v(R.id.tab_mypase_iv_buyer)) == R.drawable.buyer_gd }
        assertEquals(R.drawable.seller_ve, drawn(main.v(R.id.tab_mypase_iv_seller)))
        val rows = main.v<ListView>(R.id.tab_mypage_listview)
        // The nine menu rows in order. The menuRow indexes elsewhere in this class rely on this
        // order, from 0 for account to 8 for log-out.
        assertEquals(listOf(R.string.mypage_account, R.string.mypage_trst_history, R.string.mypage_charge_gstpoint,
            R.string.mypage_terms, R.string.mypage_privacy, R.string.mypage_notice, R.string.mypage_report,
            R.string.access_permission_title, R.string.mypage_logout).map { main.getString(it) },
            (0 until rows.adapter.count).map { rows.adapter.getItem(it) })

        // A purchase made outside the screen lowers the server balance, so only a refresh can show
        // it.
        buyGame()
        val swipe = main.v<SwipeRefreshLayout>(R.id.tab_mypage_swipe_refresh)
        swipe.isRefreshing = true
        // setRefreshing(true) does not call the listener, so the private listener field is read by
        // reflection and its onRefresh is run directly.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        // Done when the spinner has stopped and the text matches the new server total.
        waitUntil { !swipe.isRefreshing && points.text.toString() == points() }
        // Compared as numbers, because the text is a decimal string.
        assertTrue(points.text.toString().toDouble() < before.toDouble())
    }

    @Test
    fun j15AccountSettingsShowInfoAndChangePasswordEmailMobile() {
        val (id, pw, email) = newAccount()
        val main = myPage()
        signIn(main, id, pw)
        waitUntil { main.v<View>(R.id.view_tab_mypage_layout).isShown }
        // Row 0 opens account settings, where setting rows 0 to 3 are info, password, e-mail and
        // mobile.
        menuRow(main, 0)
        val a = next(main)
        settingRow(a, 0)
        // The info view must show the account's id, e-mail, full name and city.
        assertTrue(shown(a.window.decorView).containsAll(listOf(id, email, "Ana Lee", "Singapore")))
        // Back returns to the settings list within the same activity, so a is reused for the next
        // row.
        a.onBackPressed()
        idle()

        settingRow(a, 1)
        a.type(R.id.my_info_edit_old_pw, pw)
        a.type(R.id.my_info_edit_change_pw, "changed123")
        a.type(R.id.my_info_edit_change_pw_confirm, "changed123")
        a.v<View>(R.id.my_info_edit_change_btn_reset_req).performClick()
        waitUntil { dialogTexts().contains("Password change complete.") }
        press()
        a.onBackPressed()
        idle()

        settingRow(a, 2)
        // Prefixing n gives an address not used by the account yet.
        val newEmail = "n$email"
        a.type(R.id.my_info_edit_change_edit_email, newEmail)
        a.v<View>(R.id.my_info_edit_change_btn_email_check).performClick()
        waitUntil { dialogTexts().contains(a.getString(R.string.account_enable_email)) }
        press()
        a.v<View>(R.id.signup_step3_btn_req_email_cert).performClick()
        waitUntil { shown(a).contains("Email 인증요청 이메일을 확인해 주세요.") }
        a.type(R.id.my_info_edit_change_edit_input_email_code, sentCode(newEmail))
        a.v<View>(R.id.my_info_edit_change_btn_email_code_confirm).performClick()
        waitUntil { dialogTexts().contains("Email 인증 완료") }
        press()
        // An e-mail edited after verification is refused without any dialog.
        a.type(R.id.my_info_edit_change_edit_email, "x$newEmail")
        a.v<View>(R.id.my_info_edit_change_btn_reset_req).performClick()
        assertFalse(dialog().isShowing)
        a.type(R.id.my_info_edit_change_edit_email, newEmail)
        a.v<View>(R.id.my_info_edit_change_btn_reset_req).performClick()
        waitUntil { dialogTexts().contains("Email change complete.") }
        press()
        a.onBackPressed()
        idle()

        settingRow(a, 3)
        val phone = (80000000..89999999).random().toString()
        a.type(R.id.my_info_edit_change_edit_country_tel, "+65")
        a.type(R.id.my_info_edit_change_input_mobile, phone)
        a.v<View>(R.id.my_info_edit_change_btn_req_sms_cert).performClick()
        waitUntil { shown(a).contains("SMS 인증 요청") }
        a.type(R.id.my_info_edit_change_edit_input_sms_code, sentCode("+65$phone"))
        a.v<View>(R.id.my_info_edit_change_btn_sms_code_confirm).performClick()
        waitUntil { dialogTexts().contains("SMS 인증 완료") }
        press()
        // Likewise, a mobile number edited after verification is refused without a dialog.
        a.type(R.id.my_info_edit_change_input_mobile, "1$phone")
        a.v<View>(R.id.my_info_edit_change_btn_reset_req).performClick()
        assertFalse(dialog().isShowing)
        a.type(R.id.my_info_edit_change_input_mobile, phone)
        a.v<View>(R.id.my_info_edit_change_btn_reset_req).performClick()
        waitUntil { dialogTexts().contains("Mobile change complete.") }
        press()
        // a new code asked for, then the screen left: its wait ends with nothing to show it on
        a.v<View>(R.id.my_info_edit_change_btn_req_sms_cert).performClick()
        waitUntil { !dialog().isShowing }
        a.onBackPressed()
        // Advances the main looper by four minutes, so every callback posted with a delay in that
        // span runs with the screen already gone; an exception there would fail the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))

        // The server's login data, read with the changed password, must hold the changed e-mail
        // and mobile.
        val login = standIn("/account/login", """{"userid":"$id","login_password":"changed123"}""").getJSONArray("data").getJSONObject(0)
        assertEquals(newEmail, login.getString("email"))
        assertEquals("+65$phone", login.getString("mobile"))
    }

    @Test
    fun j16OrderHistoryListsEachKindAndDetailCopiesTheSerial() {
        // One purchase of each kind is made by direct calls before the screen opens.
        val key = buyGame()
        // The first Singapore operator and its first fixed amount supply the top-up fields.
        val op = standIn("/topup/getreloadlyoperators", """{"country_code":"SG","operator_code":""}""").getJSONArray("data").getJSONObject(0)
        val fixed = op.getJSONArray("fixed_amounts").getJSONObject(0)
        // The top-up uses the operator code, amount and paymentHash exactly as returned above.
        assertEquals("0000", standIn("/topup/setreloadlytopuppayment", """{"userid":"tester","user_pass":"tester1234","country_code":"SG",
            "number":"+6581234567","operator_code":"${op.getString("operator_code")}","amount":"${fixed.getString("amount")}",
            "paymentHash":"${fixed.getString("paymentHash")}"}""").getString("statusCode"))
        val gift = standIn("/giftcard/getwogigiftcardproducts", """{"country_code":"SGP","brand_id":"","product_id":""}""")
            .getJSONArray("data").getJSONObject(0)
        // The gift payment's activationNumber is what the gift order's detail must show as its
        // key.
        val number = standIn("/giftcard/setwogigiftcardpayment", """{"userid":"tester","user_pass":"tester1234","country_code":"SGP",
            "product_id":"${gift.getString("product_id")}","qty":"1","amount":"${gift.getString("amount")}","phone":"","email":"",
            "sendType":"1","paymentHash":"${gift.getString("paymentHash")}"}""").getJSONObject("data").getString("activationNumber")
        val main = myPage()
        signIn(main, "tester", "tester1234")
        waitUntil { main.v<View>(R.id.view_tab_mypage_layout).isShown }
        menuRow(main, 1)
        val h = next(main)
        val list = h.v<RecyclerView>(R.id.order_history_recyclerview)
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // Game is the category shown first.
        assertEquals("Game", h.v<TextView>(R.id.order_history_tv_sel_category).text.toString())

        // Row 0's detail must show the serial key returned by buyGame.
        row(list, 0)
        assertTrue(shownFragment(h) is OrderHstyDetailFragment)
        assertEquals(key, h.v<TextView>(R.id.order_hsty_detail_tv_product_key).text.toString())
        // Copy puts the key on the clipboard as the first clip item.
        h.v<View>(R.id.order_hsty_detail_btn_copy).performClick()
        val clip = h.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(key, clip.primaryClip!!.getItemAt(0).text.toString())
        h.onBackPressed()
        idle()

        val list2 = h.v<RecyclerView>(R.id.order_history_recyclerview)
        val menu = h.v<Toolbar>(R.id.order_history_toolbar).menu
        // Menu actions switch the category without opening a new screen. The list is laid out
        // again so the new rows are bound before their texts are searched.
        menu.performIdentifierAction(R.id.order_history_menu_topup, 0)
        assertEquals("Mobile", h.v<TextView>(R.id.order_history_tv_sel_category).text.toString())
        waitUntil { shown(laidOut(list2)).contains(op.getString("operator_name")) }
        menu.performIdentifierAction(R.id.order_history_menu_gift, 0)
        assertEquals("Gift", h.v<TextView>(R.id.order_history_tv_sel_category).text.toString())
        waitUntil { shown(laidOut(list2)).contains(gift.getString("product_name")) }
        row(list2, 0)
        assertEquals(number, h.v<TextView>(R.id.order_hsty_detail_tv_product_key).text.toString())
    }

    @Test
    fun j17ChargeByPgShowsThePaymentErrorAndByGdcOpensTheConvertScreen() {
        val main = myPage()
        signIn(main, "tester", "tester1234")
        waitUntil { main.v<View>(R.id.view_tab_mypage_layout).isShown }
        menuRow(main, 2)
        val c = next(main)
        // opened.last() is the controller for c, added by next just above; it is kept to deliver
        // deep links to that running activity.
        @Suppress("UNCHECKED_CAST") val screen = opened.last() as ActivityController<CommonActivity>
        c.type(R.id.charge_gst_point_edit_amount, "10")
        // option2 is the PG route; option1, used below, is the GDC route.
        c.v<View>(R.id.tab_card_topup_step1_rb_delivery_option2).performClick()
        c.v<View>(R.id.item_detail_btn_buy).performClick()
        // The confirm dialog starts with the amount entered.
        waitUntil { dialogTexts().any { it.startsWith("GST Point: 10") } }
        press()
        // Confirming opens the payment page in an external browser through a VIEW intent.
        val browser = shadowOf(c).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val page = URL(browser.dataString).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header, which is the link the page sends
        // back to the app, can be read.
        page.instanceFollowRedirects = false
        val back = page.getHeaderField("Location")
        // Result code 1000, then a colon and an id; the header is also passed as the failure
        // message.
        assertTrue(back, back.startsWith("kwapp://payment?result=1000:"))
        // newIntent hands the return link to the running charge screen, as a browser redirect to
        // the app would.
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        waitUntil { dialogTexts().contains("Payment Error: 1000") }
        press()
        // a paid return (played here, never by the stand-in) makes the app confirm the tx with the server
        screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("kwapp://payment?result=0000:" + back.substringAfterLast(':'))))
        // The replayed link reuses the text after the last colon of the first return, so
        // result=1000:abc becomes 0000:abc; the screen then shows the PG status message and
        // closes.
        waitUntil { dialogTexts().contains(c.getString(R.string.payment_pg_status_msg_e)) }
        press()
        assertTrue(c.isFinishing)

        // the wallet as the Wallet tab leaves it once loaded (J19/J20)
        g.ethereumWallet = EthereumWallet().apply {
            cryptoInfoAdd(CryptoInfo(AppConstant.CRYPTO_ETH, "Ether", "0", "0", "0"))
            cryptoInfoAdd(CryptoInfo(AppConstant.CRYPTO_GDC, "ERC20 Token", "0", "0", "0"))
        }
        // A second visit to row 2 starts another charge screen.
        menuRow(main, 2)
        val gdc = next(main)
        gdc.type(R.id.charge_gst_point_edit_amount, "10")
        // option1 pays with GDC, which opens the conversion fragment in the same activity instead
        // of a browser.
        gdc.v<View>(R.id.tab_card_topup_step1_rb_delivery_option1).performClick()
        gdc.v<View>(R.id.item_detail_btn_buy).performClick()
        idle()
        assertTrue(shownFragment(gdc) is CryptoTransGstFragment)
    }

    @Test
    fun j18TermsPrivacyInWebViewLinksAndPermissionInfo() {
        val main = myPage()
        signIn(main, "tester", "tester1234")
        waitUntil { main.v<View>(R.id.view_tab_mypage_layout).isShown }
        // Rows 3 and 4 open the in-app web view on the terms and privacy URLs, with matching
        // toolbar titles.
        for ((row, url) in listOf(3 to AppConstant.URL_TERM_OF_USE, 4 to AppConstant.URL_PRIVACY_POLICY)) {
            menuRow(main, row)
            val w = next(main)
            assertEquals(url, shadowOf(w.v<WebView>(R.id.webview)).lastLoadedUrl)
            assertEquals(main.getString(if (row == 3) R.string.mypage_terms else R.string.mypage_privacy),
                w.v<Toolbar>(R.id.webview_toolbar).title.toString())
        }
        // Rows 5 and 6, notice and report, leave the app through VIEW intents instead of the web
        // view.
        for ((row, url) in listOf(5 to "https://help.example/hc/en-us", 6 to "https://help.example/hc/en-us/requests/new")) {
            menuRow(main, row)
            val link = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, link.action)
            assertEquals(url, link.dataString)
        }
        // Row 7 shows the permission info dialog, which its positive button closes.
        menuRow(main, 7)
        val info = dialog()
        assertTrue(info.isShowing)
        press()
        assertFalse(info.isShowing)
    }

    // ---------------------------------------------------------------- rules

    @Test
    fun signUpRefusesTakenIdShortOrDifferentPasswordsAndAWrongSmsCode() {
        val main = myPage()
        main.v<View>(R.id.tab_login_btn_signup).performClick()
        val s = next(main)
        // tester is an existing account, so the id check reports the id as taken.
        s.type(R.id.signup_step1_edit_id, "tester")
        s.v<View>(R.id.signup_step1_btn_id_double_check).performClick()
        waitUntil { dialogTexts().contains(s.getString(R.string.account_exist_id)) }
        press()
        // Five characters fall under the eight-character minimum.
        s.type(R.id.signup_step1_edit_pw, "short")
        s.type(R.id.signup_step1_edit_pw_confirm, "short")
        s.v<View>(R.id.signup_step1_btn_next_step).performClick()
        // The refusal appears in the activity window, not in a dialog, so shown(s) is searched.
        waitUntil { shown(s).contains("Password must be at least 8 characters long.") }
        s.type(R.id.signup_step1_edit_pw, "secret123")
        s.type(R.id.signup_step1_edit_pw_confirm, "secret124")
        s.v<View>(R.id.signup_step1_btn_next_step).performClick()
        waitUntil { shown(s).contains("Password confirm do not match.") }
        // Both refusals keep step 1 on screen.
        assertTrue(s.v<View>(R.id.signup_step1_layout).isShown)

        // Matching passwords let the flow reach step 2, where the dialing code is typed by hand.
        s.type(R.id.signup_step1_edit_pw_confirm, "secret123")
        s.v<View>(R.id.signup_step1_btn_next_step).performClick()
        s.type(R.id.signup_step2_edit_country_tel, "+65")
        s.type(R.id.signup_step2_edit_input_phone_number, "80000001")
        s.v<View>(R.id.signup_step2_btn_req_sms_cert).performClick()
        waitUntil { shown(s).contains("SMS 인증 요청") }
        // One more than the sent code, wrapped to six digits: 123456 gives 123457, and 999999
        // gives 000000.
        val wrong = ((sentCode("+6580000001").toInt() + 1) % 1000000).toString().padStart(6, '0')
        s.type(R.id.signup_step2_edit_input_sms_code, wrong)
        s.v<View>(R.id.signup_step2_btn_sms_code_confirm).performClick()
        waitUntil { dialogTexts().contains("Wrong or expired code.") }
        press()
        // Next without a verified code stays on step 2 and shows the request message.
        s.v<View>(R.id.signup_step2_btn_next_step).performClick()
        waitUntil { shown(s).contains(s.getString(R.string.account_sms_auth_req_msg)) }
        assertTrue(s.v<View>(R.id.signup_step2_layout).isShown)
        opened.last().pause().stop().destroy() // the screen left while the code's wait runs
        // Runs every callback delayed up to four minutes after the screen is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4))
    }

    @Test
    fun signInRefusesAWrongPasswordAndAWithdrawnAccount() {
        // Only the id and password are used.
        val (id, pw, _) = newAccount()
        val main = myPage()
        signIn(main, id, "wrong-password")
        // A wrong password leaves the user signed out, with the message shown in the window.
        waitUntil { shown(main).contains("Wrong ID or password.") }
        assertFalse(g.loginAccount.isLogin)

        signIn(main, id, pw)
        waitUntil { main.v<View>(R.id.view_tab_mypage_layout).isShown }
        menuRow(main, 0)
        val a = next(main)
        // Setting row 4 withdraws the account; two confirmations come before the request.
        settingRow(a, 4)
        press()
        press()
        waitUntil { dialogTexts().any { it.startsWith("Withdraw Account Complete.") } }
        press()
        assertTrue(a.isFinishing)
        idle()
        // Withdrawal signs the user out and returns My page to the sign-in tab.
        assertTrue(main.v<View>(R.id.view_tab_login_layout).isShown)
        assertFalse(g.loginAccount.isLogin)

        signIn(main, id, pw)
        // The same credentials are then refused with a withdrawn-account message.
        waitUntil { shown(main).contains("This account has been withdrawn.") }
        assertFalse(g.loginAccount.isLogin)
    }

    @Test
    fun passwordResetAndChangeRefuseDifferentOrShortPasswordsAndAWrongCode() {
        val (id, pw, email) = newAccount()
        val main = myPage()
        val r = resetScreenWithCodeSent(main, id)
        val right = sentCode(email)
        r.type(R.id.reset_pw_edit_pw, "renewed123")
        r.type(R.id.reset_pw_edit_pw_confirm, "renewed124")
        r.type(R.id.reset_pw_edit_input_code, right)
        r.v<View>(R.id.reset_pw_btn_reset_pw).performClick()
        waitUntil { shown(r).contains("Password confirm do not match.") }
        r.type(R.id.reset_pw_edit_pw_confirm, "renewed123")
        // Any code other than the sent one: 000000, or 111111 when 000000 is the real code.
        r.type(R.id.reset_pw_edit_input_code, "000000".takeIf { it != right } ?: "111111")
        r.v<View>(R.id.reset_pw_btn_reset_pw).performClick()
        waitUntil { shown(r).contains("Wrong or expired code.") }
        // A refused code keeps the reset screen open.
        assertFalse(r.isFinishing)

        signIn(main, id, pw)
        waitUntil { main.v<View>(R.id.view_tab_mypage_layout).isShown }
        menuRow(main, 0)
        val a = next(main)
        settingRow(a, 1)
        a.type(R.id.my_info_edit_old_pw, pw)
        a.type(R.id.my_info_edit_change_pw, "short")
        a.type(R.id.my_info_edit_change_pw_confirm, "short")
        a.v<View>(R.id.my_info_edit_change_btn_reset_req).performClick()
        // The change screen uses its own messages, prefixed with New.
        waitUntil { shown(a).contains("New Password must be at least 8 characters long.") }
        a.type(R.id.my_info_edit_change_pw, "changed123")
        a.type(R.id.my_info_edit_change_pw_confirm, "changed124")
        a.v<View>(R.id.my_info_edit_change_btn_reset_req).performClick()
        waitUntil { shown(a).contains("New Password confirm do not match.") }
        // After both refusals the password is unchanged: a direct login with it still returns
        // 0000.
        assertEquals("0000", standIn("/account/login", """{"userid":"$id","login_password":"$pw"}""").getString("statusCode"))
    }

    // ---------------------------------------------------------------- helpers

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start, resume and visible; the controller is
     * recorded for tearDown.
     */
    private fun <T : Activity> start(c: ActivityController<T>): T = c.also { opened.add(it) }.setup().get()

    /** Opens the password reset from sign-in and has the e-mail code sent for [id]. */
    private fun resetScreenWithCodeSent(main: MainActivity, id: String): CommonActivity {
        main.v<View>(R.id.tab_login_pw_search).performClick()
        val r = next(main)
        r.type(R.id.reset_pw_edit_id, id)
        r.v<View>(R.id.reset_pw_btn_req_email_cert).performClick()
        // The dialog is confirmed, so the returned screen has no dialog left over it.
        waitUntil { dialogTexts().contains("Please check the verification code in the registered email.") }
        press()
        return r
    }

    /**
     * Builds the next screen from the intent the given activity last started. nextStartedActivity
     * removes that intent, so each call consumes one.
     */
    private fun next(from: Activity): CommonActivity =
        start(Robolectric.buildActivity(CommonActivity::class.java, shadowOf(from).nextStartedActivity)).also { idle() }

    /**
     * A new MainActivity switched to the My page tab; it shows the sign-in layout while nobody is
     * signed in.
     */
    private fun myPage(): MainActivity = start(Robolectric.buildActivity(MainActivity::class.java)).also {
        it.v<View>(R.id.navigation_mypage).performClick()
        idle()
    }

    /**
     * The view is returned as the caller's type: a missing id gives null, and a wrong type fails
     * where the view is used.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    /**
     * setText runs the field's text watchers, as typing would.
     */
    private fun Activity.type(id: Int, text: String) = v<EditText>(id).setText(text)

    /**
     * Only fills the fields and presses login; callers wait for the outcome themselves.
     */
    private fun signIn(a: Activity, id: String, pw: String) {
        a.type(R.id.tab_login_input_field_id, id)
        a.type(R.id.tab_login_input_field_pw, pw)
        a.v<View>(R.id.tab_login_btn_login).performClick()
    }

    private fun shown(a: Activity) = shownTexts(a.window.decorView)

    private fun shown(v: View) = shownTexts(v)

    /**
     * The fragment currently in the content container of a CommonActivity.
     */
    private fun shownFragment(a: CommonActivity) = a.supportFragmentManager.findFragmentById(R.id.content_fragment_layout)

    /**
     * The most recently created dialog, whether or not it is still showing.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Empty when no dialog exists or the latest one is no longer showing, so a wait cannot match a
     * closed dialog's text.
     */
    private fun dialogTexts(): List<String> =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { shownTexts(it.window!!.decorView) } ?: emptyList()

    /**
     * Works for both AppCompat and platform alert dialogs; any other dialog fails the test with
     * "no dialog". It idles afterwards, so the click's effects run.
     */
    private fun press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        when (val d = dialog()) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(which)
            is android.app.AlertDialog -> d.getButton(which)
            else -> error("no dialog")
        }.performClick()
        idle()
    }

    /** Picks a row by its text in the latest list dialog and confirms it. */
    private fun pick(text: String) {
        // Waits until a list dialog is showing.
        waitUntil { dialog().isShowing && dialog().findViewById<ListView>(R.id.view_select_list_listview) != null }
        val list = dialog().findViewById<ListView>(R.id.view_select_list_listview)
        // first() throws when no row has that text, which fails the test.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == text }
        list.performItemClick(null, i, i.toLong())
        press()
    }

    private fun laidOut(list: RecyclerView) = list.apply {
        measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        layout(0, 0, 720, 1280)
    }

    private fun row(list: RecyclerView, i: Int) {
        // findViewHolderForAdapterPosition gives null for rows outside the laid-out area, and the
        // !! then fails the test.
        laidOut(list).findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        idle()
    }

    /**
     * Indexes follow the order checked in j14: 0 account, 1 order history, 2 charge, 3 terms, 4
     * privacy, 5 notice, 6 report, 7 permission info, 8 log-out.
     */
    private fun menuRow(a: Activity, i: Int) {
        a.v<ListView>(R.id.tab_mypage_listview).performItemClick(null, i, i.toLong())
        idle()
    }

    /**
     * As the tests use them: 0 info, 1 password, 2 e-mail, 3 mobile, 4 withdraw.
     */
    private fun settingRow(a: Activity, i: Int) {
        a.v<ListView>(R.id.account_setting_listview).performItemClick(null, i, i.toLong())
        idle()
    }

    /**
     * The resource id the drawable was created from, so images can be compared by resource.
     */
    private fun drawn(v: ImageView) = shadowOf(v.drawable).createdFromResId

    /** The points the server holds for tester. */
    private fun points() = standIn("/account/get_gstpoint", """{"userid":"tester"}""").getJSONArray("data").getJSONObject(0)
        .let { (it.getString("gst_point").toBigDecimal() + it.getString("gst_cash").toBigDecimal()).toString() }

    /** A game bought by tester through the payment API; returns its serial key. */
    private fun buyGame(): String {
        // Takes the first product of a one-item first page and pays for it as tester.
        val id = standIn("/game/getg2agameproductlist", """{"keyword":"","pageSize":"1","pageNum":"0"}""")
            .getJSONObject("data").getJSONArray("productList").getJSONObject(0).getString("id")
        // The serial key from the payment reply is what the game order's detail must show.
        return standIn("/game/setg2agamepayment", """{"userid":"tester","product_id":"$id","qty":"1","email":"tester@example.com"}""")
            .getJSONObject("data").getString("serialKey")
    }
}
