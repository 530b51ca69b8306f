/*
 * Drives the shop screens end to end under Robolectric against the HTTP backend at kwapp.api.url,
 * tapping views as a user would. It checks game, top-up and gift lists, item details, buy orders,
 * receipts and point balances. Each test opens MainActivity through start(), follows the
 * CommonActivity intents the taps start through follow(), and waits for background replies by
 * idling the main looper until no MyProgressDialog shows (waitNet). Balances on the server are
 * read directly through standIn with remotePoints and compared with what the app shows. Shared
 * state lives in GlobalSingleton: reset() gives each test a signed-out account and the base URL,
 * and close() destroys every recorded activity.
 */
package com.tellania.kwapp

import android.app.Activity
import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import com.tellania.kwapp.common.CommonActivity
import com.tellania.kwapp.model.ItemInfo
import com.tellania.kwapp.model.LoginAccount
import com.tellania.kwapp.views.MyProgressDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.random.Random

/** J2-J9: the shop tabs, item screens, buy orders and receipts, and the rules payments and lists rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShopJobsTest {
    /**
     * App-wide singleton that the screens read for the signed-in account and for the base URL of
     * every request. Tests write to it directly, so a change made by one test lasts into the next
     * unless reset() overwrites it.
     */
    private val gObj = GlobalSingleton.getInstance()
    /**
     * The two-argument getProperty never returns null, so the !! can't throw. Without the
     * property, the backend is taken to be on local port 18080.
     */
    private val api = System.getProperty("kwapp.api.url", "http://127.0.0.1:18080")!!
    /**
     * Holds every controller made by start() or follow(), so close() can tear each one down.
     * Controllers built in leaveAtOnce, which destroys its own screen, are never added.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun reset() {
        // Picasso.get() takes its context from PicassoProvider, so the provider is attached before
        // any screen loads an image.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // A fresh LoginAccount means every test begins signed out, whatever account an earlier
        // test signed in with.
        gObj.loginAccount = LoginAccount()
        gObj.serviceUrl = api
    }

    @After
    fun close() {
        // Reversed so that detail screens opened later are destroyed before the MainActivity that
        // started them. runCatching keeps a controller whose activity already finished, or whose
        // teardown throws, from stopping the rest or hiding the test's own result.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        // Puts back the base URL that a test may have pointed at an unreachable port or a
        // temporary server.
        gObj.serviceUrl = api
    }

    @Test
    fun j2GameListPagesWithMoreFooterUntilTotal() {
        val main = start()
        val rv = main.findViewById<RecyclerView>(R.id.tab_game_tab1_recyclerview)
        // The first page comes from a background request, so the test polls the adapter count
        // instead of reading it at once.
        waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        assertEquals(21, rv.adapter!!.itemCount)            // 20 rows and the "more" footer
        assertEquals(main.getString(R.string.popular_game_list_title), text(main, R.id.tab_game_tab_tv_title))
        // Rows 0 to 19 hold games, so position 20 is the "more" footer; tapping it asks for the
        // next page.
        click(rv, 20)
        waitNet()
        // the last 5 of 25 came; the footer is gone, as the total is reached
        assertEquals(25, rv.adapter!!.itemCount)
        // Reading all 25 rows needs each one bound; the 20000-pixel layout in layOut makes that
        // possible.
        val names = (0 until 25).map { rowText(rv, it) }
        // 25 distinct names show the second page was appended without repeating rows from the
        // first page.
        assertEquals(25, names.toSet().size)
        // The name is passed as the assertion message, so a failure shows the last row's actual
        // text.
        assertTrue(names.last(), names.last().startsWith("Wild Meadow"))
    }

    @Test
    fun j3KinguinListOnTab2BuysKeyDeliveredAsImage() {
        val main = start()
        signInOnMyPage(main)
        nav(main, R.id.navigation_game)
        // Tab 2 has its own RecyclerView and its own list request; the title switches from the
        // popular-list string to "Special List".
        main.findViewById<View>(R.id.tab_game_btn_tab2).performClick()
        val rv = main.findViewById<RecyclerView>(R.id.tab_game_tab2_recyclerview)
        waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        assertEquals(5, rv.adapter!!.itemCount)
        assertEquals("Special List", text(main, R.id.tab_game_tab_tv_title))
        val row = if (Random.nextBoolean()) 1 else 3                       // the keys sold as pictures (each in a stock of 50)
        // rowText joins the row's texts with newlines, so the text before the first newline is the
        // item name. For example, "Frost Line\n12 USD" gives "Frost Line".
        val name = rowText(rv, row).substringBefore("\n")
        click(rv, row)
        val detail = follow(main)
        waitNet()
        // The detail screen must show the tapped row's name among its visible texts once its
        // detail request is answered.
        assertTrue(shownTexts(detail.window.decorView).contains(name))
        detail.findViewById<View>(R.id.item_detail_btn_buy).performClick()
        idle()
        // The buy-order step 1 form lives inside the detail activity, so its fields are found on
        // that screen.
        val order = detail.findViewById<View>(R.id.buy_order_layout_step1)
        order.findViewById<EditText>(R.id.buy_order_step1_edit_email).setText("me@example.com")
        val receipt = pay(detail, "tester1234")
        val image = receipt.findViewById<ImageView>(R.id.buy_order_done_iv_serialkey)
        // A key delivered as a picture shows in the image view. The copy button stays hidden
        // because there is no text to copy.
        assertEquals(View.VISIBLE, image.visibility)
        assertNotNull(image.drawable)
        assertEquals(View.GONE, receipt.findViewById<View>(R.id.buy_order_done_btn_serialkey_copy).visibility)
    }

    @Test
    fun j4GameSearchDialogFiltersAndResets() {
        val main = start()
        val rv = main.findViewById<RecyclerView>(R.id.tab_game_tab1_recyclerview)
        waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        // A keyword search replaces the list with its matches and shows the keyword as the title.
        search(main, "frost")
        // One row means a single match and no "more" footer.
        waitUntil { rv.adapter?.itemCount == 1 }
        assertEquals("frost", text(main, R.id.tab_game_tab_tv_title))
        assertTrue(rowText(rv, 0).startsWith("Frost Line"))
        // An empty keyword brings back the popular list. Its first page of 20 rows plus the footer
        // gives the 21 awaited next.
        search(main, "")
        waitUntil { rv.adapter?.itemCount == 21 }
        assertEquals(main.getString(R.string.popular_game_list_title), text(main, R.id.tab_game_tab_tv_title))
    }

    @Test
    fun j5GameItemBoughtAfterSignInFromBuyWithTextKey() {
        val main = start()
        nav(main, R.id.navigation_mypage)    // My page listens for the points refresh
        nav(main, R.id.navigation_game)
        val rv = main.findViewById<RecyclerView>(R.id.tab_game_tab1_recyclerview)
        waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        val row = Random.nextInt(20)                                      // any game (each in a stock of 50)
        // Destructuring takes the first two newline-separated texts, the name and the "<n> USD"
        // price. A row with fewer than two texts would throw here.
        val (name, usd) = rowText(rv, row).split("\n")
        // The price text without its suffix is checked against the detail's "<price> GST POINT"
        // label and later subtracted from the balance.
        val price = usd.removeSuffix(" USD")
        click(rv, row)
        val detail = follow(main)
        waitNet()
        val shown = shownTexts(detail.window.decorView)
        // Passing shown.toString() as the message lists everything that was visible if one of the
        // three texts is missing.
        assertTrue(shown.toString(), shown.containsAll(listOf(name, "Region: GLOBAL", "$price GST POINT")))
        // signed out: Buy asks to sign in and opens the sign-in screen
        detail.findViewById<View>(R.id.item_detail_btn_buy).performClick()
        // Confirming the sign-in prompt brings up the sign-in form inside the same detail screen,
        // which is why its fields are found on detail.
        press(lastDialog(), DialogInterface.BUTTON_POSITIVE)
        detail.findViewById<EditText>(R.id.tab_login_input_field_id).setText("tester")
        detail.findViewById<EditText>(R.id.tab_login_input_field_pw).setText("tester1234")
        detail.findViewById<View>(R.id.tab_login_btn_login).performClick()
        waitNet()
        assertTrue(gObj.loginAccount.isLogin)
        press(lastDialog(), DialogInterface.BUTTON_POSITIVE)          // "signed in" -> back to the item
        // Read after signing in and before buying, so the difference below is exactly this
        // purchase.
        val before = remotePoints("tester")
        detail.findViewById<View>(R.id.item_detail_btn_buy).performClick()
        idle()
        // Delivery option 1 fills the e-mail field from the signed-in account, as the next
        // assertion checks.
        detail.findViewById<View>(R.id.buy_order_step1_rb_delivery_option1).performClick()
        assertEquals("tester@example.com", detail.findViewById<EditText>(R.id.buy_order_step1_edit_email).text.toString())
        val receipt = pay(detail, "tester1234")
        val key = (receipt.findViewById<TextView>(R.id.buy_order_done_tv_serialkey)).text.toString()
        // The key must be three groups of five capital letters or digits joined by hyphens.
        assertTrue(key, Regex("[A-Z0-9]{5}-[A-Z0-9]{5}-[A-Z0-9]{5}").matches(key))
        receipt.findViewById<View>(R.id.buy_order_done_btn_serialkey_copy).performClick()
        val clip = detail.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Robolectric's clipboard keeps what the copy button put there, so the first clip item
        // must equal the shown key.
        assertEquals(key, clip.primaryClip!!.getItemAt(0).text.toString())
        val after = remotePoints("tester")
        // Points are doubles, so a tolerance is used. For example, a balance of 1000 and a price
        // of "12.5" must leave 987.5 on the server.
        assertEquals(before - price.toDouble(), after, 1e-6)
        waitUntil { Math.abs(points() - after) < 1e-6 }                   // the app's balance is refreshed
        // OK on the receipt closes it and finishes the detail screen, which isFinishing then
        // shows.
        press(receipt, DialogInterface.BUTTON_POSITIVE)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun j6TopupOperatorsForSingaporeThenAnotherCountry() {
        val main = start()
        nav(main, R.id.navigation_card)
        val rv = main.findViewById<RecyclerView>(R.id.tab_card_topup_tab1_recyclerview)
        waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        // With no country chosen, the top-up tab lists Singapore's operators under this title.
        assertEquals("SINGAPORE", text(main, R.id.tab_card_topup_tab_tv_title))
        assertEquals(listOf("Merlion Mobile", "Orchid Telecom", "Lion City Telco"), (0 until 3).map { rowText(rv, it).substringBefore("\n") })
        // Tab 2 shows a shorter list whose first row is one of tab 1's operators. The test then
        // returns to tab 1, whose RecyclerView (rv) is checked again after the country change.
        main.findViewById<View>(R.id.tab_card_topup_btn_tab2).performClick()
        val rv2 = main.findViewById<RecyclerView>(R.id.tab_card_topup_tab2_recyclerview)
        assertEquals("Lion City Telco", rowText(rv2, 0).substringBefore("\n"))
        main.findViewById<View>(R.id.tab_card_topup_btn_tab1).performClick()

        main.findViewById<View>(R.id.tab_card_topup_tab1_tv_change_country).performClick()
        val popup = lastDialog()
        // The country-code search button loads the country list from the server, hence waitNet
        // before reading the list dialog.
        popup.findViewById<View>(R.id.popup_code_mobile_search_btn_country_code).performClick()
        waitNet()
        val list = lastDialog()
        val lv = list.findViewById<ListView>(R.id.view_select_list_listview)
        // The adapter items are compared with plain strings through equals, so "Philippines" must
        // be the exact item text.
        val names = (0 until lv.adapter.count).map { lv.adapter.getItem(it) }
        assertTrue(names.toString(), names.contains("Philippines"))
        shadowOf(lv).performItemClick(names.indexOf("Philippines"))
        // Confirming the choice writes it into the popup's country field as "<code>(<name>)", as
        // the next line checks.
        press(list, DialogInterface.BUTTON_POSITIVE)
        assertEquals("PH(Philippines)", popup.findViewById<EditText>(R.id.popup_code_mobile_search_edit_country).text.toString())
        press(popup, DialogInterface.BUTTON_POSITIVE)
        // The title changes only after the operator list for the new country has loaded.
        waitUntil { text(main, R.id.tab_card_topup_tab_tv_title) == "Philippines" }
        assertEquals(1, rv.adapter!!.itemCount)
        assertTrue(rowText(rv, 0).startsWith("Island Telco"))
    }

    @Test
    fun j7TopupBoughtWithChosenAmountAndPhone() {
        val main = start()
        signInOnMyPage(main)
        val before = remotePoints("tester")
        nav(main, R.id.navigation_card)
        val rv = main.findViewById<RecyclerView>(R.id.tab_card_topup_tab1_recyclerview)
        waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        click(rv, 0)
        val detail = follow(main)
        // The detail screen lists the fixed amounts an operator accepts, joined with commas.
        assertTrue(shownTexts(detail.window.decorView).contains("5, 10, 20 GST POINT"))
        detail.findViewById<View>(R.id.item_detail_btn_buy).performClick()
        // Buy sends a request that fills the country field, so the test waits for it before
        // reading "SG(SINGAPORE)".
        waitNet()
        assertEquals("SG(SINGAPORE)", detail.findViewById<EditText>(R.id.buy_order_step1_edit_country).text.toString())
        val amounts = detail.findViewById<Spinner>(R.id.buy_order_step1_gift_option_spn_select_value)
        // Index 1 of the amounts 5, 10 and 20 is 10. That is why the receipt shows 10 points and
        // the server balance drops by 10.
        amounts.setSelection(1)
        idle()
        detail.findViewById<EditText>(R.id.buy_order_step1_edit_phone).setText("91234567")
        val receipt = pay(detail, "tester1234")
        assertEquals("651", receipt.findViewById<TextView>(R.id.buy_order_done_tv_number).text.toString())
        // The receipt's price has no space between the amount and "GST POINT".
        assertEquals("10GST POINT", receipt.findViewById<TextView>(R.id.buy_order_done_tv_price_done).text.toString())
        assertEquals(before - 10, remotePoints("tester"), 1e-6)
    }

    @Test
    fun j8GiftBrandsForSingaporeThenSearchByCountryAndCatalog() {
        val main = start()
        nav(main, R.id.navigation_gift)
        val rv = main.findViewById<RecyclerView>(R.id.tab_card_gift_tab1_recyclerview)
        waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        // Like the top-up tab, the gift tab lists Singapore's brands until another country is
        // searched.
        assertEquals("Singapore", text(main, R.id.tab_card_gift_tab_tv_title))
        assertEquals(5, rv.adapter!!.itemCount)
        main.findViewById<View>(R.id.tab_card_gift_btn_tab2).performClick()
        val rv2 = main.findViewById<RecyclerView>(R.id.tab_card_gift_tab2_recyclerview)
        assertEquals(1, rv2.adapter!!.itemCount)
        assertTrue(rowText(rv2, 0).startsWith("Fresh Mart"))
        main.findViewById<View>(R.id.tab_card_gift_btn_tab1).performClick()

        main.findViewById<View>(R.id.tab_card_gift_tab_btn_search).performClick()
        idle()
        val dialog = lastDialog()
        val country = dialog.findViewById<Spinner>(R.id.view_gift_search_spn_country)
        val catalog = dialog.findViewById<Spinner>(R.id.view_gift_search_spn_catalog)
        // The search dialog loads its country spinner from the server before a selection can be
        // made.
        waitNet()
        country.setSelection(1)                                          // United States
        idle()
        // Changing the country reloads the catalog spinner, so the test waits for that reply
        // before reading it.
        waitNet()
        // "All catalogs" sits at index 0, so selecting index 1 below filters by Entertainment.
        assertEquals(listOf("All catalogs", "Entertainment", "Shopping"), (0 until catalog.adapter.count).map { catalog.adapter.getItem(it) })
        catalog.setSelection(1)
        idle()
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        waitNet()
        assertEquals("United States", text(main, R.id.tab_card_gift_tab_tv_title))
        // After the search, the tab-1 list holds exactly the two brands of that catalog in that
        // country, in this order.
        assertEquals(listOf("Game Hub Credit", "Music Box"), (0 until rv.adapter!!.itemCount).map { rowText(rv, it).substringBefore("\n") })
    }

    @Test
    fun j9GiftCardBoughtFromBrandProductList() {
        val main = start()
        signInOnMyPage(main)
        val before = remotePoints("tester")
        nav(main, R.id.navigation_gift)
        val rv = main.findViewById<RecyclerView>(R.id.tab_card_gift_tab1_recyclerview)
        waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        click(rv, 0)
        // Tapping a brand starts a screen with that brand's product list; it loads through its own
        // request.
        val list = follow(main)
        val products = list.findViewById<RecyclerView>(R.id.gift_detail_list_recyclerview)
        waitUntil { (products.adapter?.itemCount ?: 0) > 0 }
        assertEquals(listOf("Game Hub Credit 10", "Game Hub Credit 50"), (0 until 2).map { rowText(products, it).substringBefore("\n") })
        // Tapping the second product (the 50 one) shows its detail within the same screen, which
        // is why the texts are read from list's window.
        click(products, 1)
        idle()
        assertTrue(shownTexts(list.window.decorView).containsAll(listOf("Game Hub Credit 50", "Region: Singapore", "50 GST POINT")))
        list.findViewById<View>(R.id.item_detail_btn_buy).performClick()
        idle()
        list.findViewById<EditText>(R.id.buy_order_step1_edit_email).setText("friend@example.com")
        val receipt = pay(list, "tester1234")
        // A gift card's key is 16 digits, and its order number starts with "GIFT-".
        assertTrue(Regex("\\d{16}").matches(receipt.findViewById<TextView>(R.id.buy_order_done_tv_serialkey).text))
        assertTrue(receipt.findViewById<TextView>(R.id.buy_order_done_tv_number).text.startsWith("GIFT-"))
        assertEquals(before - 50, remotePoints("tester"), 1e-6)
    }

    @Test
    fun paymentRefusedForWrongPasswordOrWantOfPoints() {
        val main = start()
        signInOnMyPage(main)
        val detail = openFirstGameOrder(main)
        val before = remotePoints("tester")
        // Each pair is a password and the alert text it must bring: an empty field, then a wrong
        // password. Each alert is dismissed before the next try.
        for ((pw, msg) in listOf("" to "Please enter a password", "wrong-pass" to "Password is not correct")) {
            detail.findViewById<EditText>(R.id.buy_order_step2_edit_pw).setText(pw)
            detail.findViewById<View>(R.id.buy_order_step2_btn_payment).performClick()
            val alert = lastDialog()
            assertTrue(shownTexts(alert.window!!.decorView).contains(msg))
            press(alert, DialogInterface.BUTTON_POSITIVE)
        }
        // A zero tolerance demands the server balance be untouched by either refused payment.
        assertEquals(before, remotePoints("tester"), 0.0)

        // a new account has no points: paying is refused before any call
        val (id, pw) = newAccount()
        // Signing out in the singleton lets signInOnMyPage show the sign-in form again on the
        // second MainActivity.
        gObj.loginAccount = LoginAccount()
        val main2 = start()
        signInOnMyPage(main2, id, pw)
        val detail2 = openFirstGameOrder(main2)
        assertEquals("0", detail2.findViewById<TextView>(R.id.buy_order_step2_tv_my_gst_point).text.toString())
        // With 0 points, step 2 shows the notice, and Pay is refused with the not-enough-points
        // alert before anything is charged.
        assertTrue(detail2.findViewById<View>(R.id.buy_order_step2_tv_notice).isShown)
        detail2.findViewById<EditText>(R.id.buy_order_step2_edit_pw).setText(pw)
        detail2.findViewById<View>(R.id.buy_order_step2_btn_payment).performClick()
        val alert = lastDialog()
        assertTrue(shownTexts(alert.window!!.decorView).contains(detail2.getString(R.string.deal_not_enough_point)))
        assertEquals(0.0, remotePoints(id), 0.0)
    }

    @Test
    fun emptyOrFailedListRepliesShowNoRowsAndSearchAsksAgain() {
        // a search that matches nothing: no rows and no footer
        val main = start()
        val rv = main.findViewById<RecyclerView>(R.id.tab_game_tab1_recyclerview)
        waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        // A keyword no game matches leaves the list empty, with no "more" footer either.
        search(main, "no such game")
        waitNet()
        assertEquals(0, rv.adapter!!.itemCount)

        // a server that can't be reached: the network error alert, no rows
        gObj.serviceUrl = "http://127.0.0.1:1"
        val dead = start()
        val rv2 = dead.findViewById<RecyclerView>(R.id.tab_game_tab1_recyclerview)
        waitNet()
        val alert = lastDialog()
        assertTrue(shownTexts(alert.window!!.decorView).contains("Network-Error"))
        // The adapter may not exist at all when no reply ever filled it, so null counts as 0 rows.
        assertEquals(0, rv2.adapter?.itemCount ?: 0)
        press(alert, DialogInterface.BUTTON_POSITIVE)
        // Opening the gift tab fails the same way, and its alert is dismissed before the search is
        // tried.
        nav(dead, R.id.navigation_gift)
        waitNet()
        press(lastDialog(), DialogInterface.BUTTON_POSITIVE)
        dead.findViewById<View>(R.id.tab_card_gift_tab_btn_search).performClick()   // the countries are asked again
        waitNet()
        assertTrue(shownTexts(lastDialog().window!!.decorView).contains("Network-Error"))
        press(lastDialog(), DialogInterface.BUTTON_POSITIVE)
        gObj.serviceUrl = api                                                        // back on line: the retry loads
        // With the URL restored, the same search button loads the country list again, and the
        // brand list follows.
        dead.findViewById<View>(R.id.tab_card_gift_tab_btn_search).performClick()
        val brands = dead.findViewById<RecyclerView>(R.id.tab_card_gift_tab1_recyclerview)
        waitUntil { (brands.adapter?.itemCount ?: 0) > 0 }
        assertEquals("Singapore", text(dead, R.id.tab_card_gift_tab_tv_title))
    }

    @Test
    fun j9LeavingAProductListOrGameWhileItLoadsDropsTheReply() {
        val main = start()
        val games = main.findViewById<RecyclerView>(R.id.tab_game_tab1_recyclerview)
        waitUntil { (games.adapter?.itemCount ?: 0) > 0 }
        click(games, 0)
        // The game detail screen is destroyed before its detail reply is handled. The test passes
        // only if the late reply doesn't crash the app.
        leaveAtOnce(main)
        nav(main, R.id.navigation_gift)
        val brands = main.findViewById<RecyclerView>(R.id.tab_card_gift_tab1_recyclerview)
        waitUntil { (brands.adapter?.itemCount ?: 0) > 0 }
        click(brands, 0)
        // Same check for a brand's product-list screen.
        leaveAtOnce(main)
    }

    @Test
    fun j5DiscountOfOneDecimalShownAsPercent() {
        val main = start()
        val rv = main.findViewById<RecyclerView>(R.id.tab_game_tab1_recyclerview)
        waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        // the stand-in's detail, with the rate of a half discount written "0.5"
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { x ->
            val b = standIn(x.requestURI.path, String(x.requestBody.readBytes())).apply { getJSONObject("data").put("discountRate", "0.5") }
                .toString().toByteArray()
            // The length sent is the byte count of the rewritten body, not its character count.
            x.sendResponseHeaders(200, b.size.toLong())
            x.responseBody.use { it.write(b) }
        }
        server.start()
        // Only requests made after this line, here the tapped game's detail, go through the
        // rewriting server.
        gObj.serviceUrl = "http://127.0.0.1:${server.address.port}"
        click(rv, 0)
        val detail = follow(main)
        waitNet()
        // The server is stopped only after waitNet, so the detail reply has already been handled.
        server.stop(0)
        // A rate of "0.5" must be shown as "50%", not as "0.5%" or "1%".
        assertEquals("50%", detail.findViewById<TextView>(R.id.item_detail_tv_discount).text.toString())
    }

    @Test
    fun j7RangeAmountThatIsNoNumberIsRefusedOnStep1() {
        val main = start()
        signInOnMyPage(main)
        // The item is built by hand rather than taken from a list: a range-input seller accepting
        // amounts from 5 to 50.
        val item = ItemInfo().apply { name = "Merlion Mobile"; region = "SG"; minAmount = "5"; maxAmount = "50"
            sellerType = AppConstant.SELLER_TYPE_MOBILE_RANGE_INPUT }
        CommonActivity.open(main, AppConstant.AT_ITEM_DETAIL, "0", "0", item, true)
        val detail = follow(main)
        detail.findViewById<View>(R.id.item_detail_btn_buy).performClick()
        waitNet()
        // "." is no number, so Next must keep the form on step 1 instead of moving to payment.
        detail.findViewById<EditText>(R.id.buy_order_step1_gift_option_edit_enter_value).setText(".")
        detail.findViewById<EditText>(R.id.buy_order_step1_edit_phone).setText("91234567")
        detail.findViewById<View>(R.id.buy_order_step1_btn_next_step).performClick()
        idle()
        assertTrue(detail.findViewById<View>(R.id.buy_order_layout_step1).isShown)
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the screen the last tap asked for and leaves it before its request's reply is handled. */
    private fun leaveAtOnce(from: Activity) {
        // nextStartedActivity takes the intent the last tap started. The screen goes straight from
        // resume to destroy without idling, so its request's reply can only arrive afterwards.
        Robolectric.buildActivity(CommonActivity::class.java, shadowOf(from).nextStartedActivity).create().start().resume()
            .pause().stop().destroy()
        // Lets that reply come in and be handled, or dropped, after the screen is gone.
        waitNet()
    }

    private fun start(): MainActivity {
        // setup() runs create, start, resume and makes the window visible, so views can be tapped
        // at once.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers.add(c)
        idle()
        return c.get()
    }

    private fun follow(from: Activity): CommonActivity {
        // nextStartedActivity returns and removes the oldest unread intent the activity started;
        // it is null when the last tap started nothing.
        val c = Robolectric.buildActivity(CommonActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        controllers.add(c)
        idle()
        return c.get()
    }

    private fun nav(main: Activity, item: Int) {
        main.findViewById<View>(item).performClick()
        idle()
    }

    /**
     * Advances Robolectric's clock by 100 ms, running every main-looper task due in that time,
     * such as posted clicks and delayed dialogs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Waits until no request's progress dialog shows: every reply sent so far was handled. */
    private fun waitNet() {
        idle()
        // Replies arrive on background threads, so the looper is idled between polls. A progress
        // dialog still showing means some request is unanswered.
        waitUntil { ShadowDialog.getShownDialogs().none { it is MyProgressDialog && it.isShowing } }
        idle()
    }

    private fun lastDialog(): Dialog {
        idle()
        // Skips progress dialogs. last() throws when no other dialog is showing, which fails the
        // test at the step that expected an alert.
        return ShadowDialog.getShownDialogs().last { it !is MyProgressDialog && it.isShowing }
    }

    private fun press(d: Dialog, which: Int) {
        // Only the two AlertDialog kinds have buttons to press; any other dialog is left as it is.
        when (d) {
            is androidx.appcompat.app.AlertDialog -> d.getButton(which).performClick()
            is android.app.AlertDialog -> d.getButton(which).performClick()
        }
        idle()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun layOut(rv: RecyclerView) {
        // 720 pixels is the configured 360dp width at xhdpi (2x). The 20000-pixel height lets
        // every row of even a 25-row list be laid out and bound.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        rv.layout(rv.left, rv.top, rv.left + 720, rv.top + 20000)
    }

    private fun click(rv: RecyclerView, pos: Int) {
        layOut(rv)
        // findViewHolderForAdapterPosition is null for a row that isn't laid out, and the !! then
        // fails the test.
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        idle()
    }

    private fun rowText(rv: RecyclerView, pos: Int): String {
        layOut(rv)
        val row = rv.findViewHolderForAdapterPosition(pos)!!.itemView as android.view.ViewGroup
        // Collects TextViews that are direct children of the row or one level below; deeper texts
        // are ignored. The row's texts are joined with newlines, for example "name\n12 USD".
        return (0 until row.childCount).map { row.getChildAt(it) }.flatMap { v ->
            if (v is TextView) listOf(v.text.toString()) else if (v is android.view.ViewGroup)
                (0 until v.childCount).mapNotNull { (v.getChildAt(it) as? TextView)?.text?.toString() } else emptyList()
        }.joinToString("\n")
    }

    private fun search(main: Activity, keyword: String) {
        main.findViewById<View>(R.id.tab_game_tab_btn_search).performClick()
        val d = lastDialog()
        d.findViewById<EditText>(R.id.popup_search_edit_keyword).setText(keyword)
        press(d, DialogInterface.BUTTON_POSITIVE)
    }

    private fun signInOnMyPage(main: MainActivity, id: String = "tester", pw: String = "tester1234") {
        nav(main, R.id.navigation_mypage)
        idle()
        val login = main.findViewById<View>(R.id.view_tab_login_layout)
        login.findViewById<EditText>(R.id.tab_login_input_field_id).setText(id)
        login.findViewById<EditText>(R.id.tab_login_input_field_pw).setText(pw)
        // Sign-in runs as a request, and waitNet covers it before the account is checked.
        login.findViewById<View>(R.id.tab_login_btn_login).performClick()
        waitNet()
        assertTrue(gObj.loginAccount.isLogin)
    }

    /** Opens the first G2A game's buy order and goes to its payment step with the account's e-mail. */
    private fun openFirstGameOrder(main: MainActivity): CommonActivity {
        nav(main, R.id.navigation_game)
        val rv = main.findViewById<RecyclerView>(R.id.tab_game_tab1_recyclerview)
        waitUntil { (rv.adapter?.itemCount ?: 0) > 0 }
        click(rv, 0)
        val detail = follow(main)
        waitNet()
        detail.findViewById<View>(R.id.item_detail_btn_buy).performClick()
        waitNet()
        // Option 1 fills the e-mail from the account, so Next can move straight to the payment
        // step.
        detail.findViewById<View>(R.id.buy_order_step1_rb_delivery_option1).performClick()
        detail.findViewById<View>(R.id.buy_order_step1_btn_next_step).performClick()
        idle()
        return detail
    }

    /** From step 1 of a buy order: Next, the password, Pay, OK; returns the receipt dialog. */
    private fun pay(screen: CommonActivity, pw: String): Dialog {
        // Waits for any request that step 1 still runs, so Next sees a complete form.
        waitNet()
        screen.findViewById<View>(R.id.buy_order_step1_btn_next_step).performClick()
        idle()
        // A form that failed a check stays on step 1, and this assertion stops the payment there.
        assertTrue(screen.findViewById<View>(R.id.buy_order_layout_step2).isShown)
        screen.findViewById<EditText>(R.id.buy_order_step2_edit_pw).setText(pw)
        screen.findViewById<View>(R.id.buy_order_step2_btn_payment).performClick()
        // Confirms the payment prompt; the payment request then runs, and waitNet covers it.
        press(lastDialog(), DialogInterface.BUTTON_POSITIVE)
        waitNet()
        val receipt = lastDialog()
        // The receipt is told from other alerts by its order-number view.
        assertNotNull(receipt.findViewById<View>(R.id.buy_order_done_tv_number))
        return receipt
    }

    /**
     * The app's own balance: the account's points plus its cash.
     */
    private fun points() = gObj.loginAccount.gstPoint.toDouble() + gObj.loginAccount.gstCash.toDouble()

    private fun remotePoints(id: String): Double =
        standIn("/account/get_gstpoint", JSONObject().put("userid", id).toString()).getJSONArray("data").getJSONObject(0).getDouble("gst_point")
}
