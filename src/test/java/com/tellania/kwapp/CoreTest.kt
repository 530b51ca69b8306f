/*
 * Checks three things with no backend: httpCall against a local HttpServer, the number and date
 * helpers of GlobalSingleton on fixed inputs, and that openMapApp starts a geo VIEW intent with
 * the place as q. The money test writes into the shared singleton's loginAccount.
 */
package com.tellania.kwapp

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** The transport every screen uses, the money rules the shop and wallet jobs show, and the map app's address. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {

    @Test
    fun httpAsyncTaskPostsJsonAndReportsFailure() {
        // Port 0 lets the OS pick a free port, read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/echo") { ex ->
            val body = (ex.requestMethod + " " + ex.requestBody.readBytes().decodeToString()).toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // Status 500 with length -1 sends no body; httpCall must still answer NETWORK_ERROR.
        server.createContext("/fail") { ex -> ex.sendResponseHeaders(500, -1); ex.close() }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            assertEquals("POST {\"userid\":\"a\"}", httpCall("$base/echo", "POST", "{\"userid\":\"a\"}"))
            assertEquals("GET ", httpCall("$base/echo", "GET"))
            assertEquals(AppConstant.NETWORK_ERROR, httpCall("$base/fail", "POST", "{}"))
        } finally {
            server.stop(0)
        }
        // Port 1 is expected to refuse the connection, covering a failure with no reply at all.
        assertEquals(AppConstant.NETWORK_ERROR, httpCall("http://127.0.0.1:1/none", "GET"))
    }

    @Test
    fun moneyRulesCutAndRound() {
        val g = GlobalSingleton.getInstance()
        // 1234500000000000000 over 10^18 is 1.2345, shown at three decimals as "1.234".
        assertEquals("1.234", g.web3UtilFromWei("1234500000000000000", 18))
        assertEquals("0", g.web3UtilFromWei("0", 18))
        // 5000 over 10^8 is 0.00005, which shows as "0.000", while a zero input gives plain "0".
        assertEquals("0.000", g.web3UtilFromWei("5000", 8))
        assertEquals(1 / 3f, g.getGstpToRpFee("3", "1"))
        // 0.5 × 1234.56 = 617.28, padded to three decimals; an empty amount gives "0" instead of
        // throwing.
        assertEquals("617.280", g.getExchangeCryptoToUsd("0.5", "1234.56", 18))
        assertEquals("0", g.getExchangeCryptoToUsd("", "1234.56", 18))
        // 100 / 3 = 33.33333…, expected as "33.3334", so this direction raises the fourth decimal
        // instead of cutting it.
        assertEquals("33.3334", g.getExchangeUsdToCrypto("100", "3", 18))
        g.loginAccount.gstPoint = "150.5"
        g.loginAccount.gstCash = "49.5"
        // The balance is gstPoint plus gstCash: 150.5 + 49.5 = 200.0.
        assertEquals("200.0", g.getMyGstPointBalance())
        // With true, the dotted and spaced date form is rewritten with dashes.
        assertEquals("2024-03-05", g.convertDateStringFormat("2024. 03. 05", true))
    }

    @Test
    fun mapAppSearchesTheAddress() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val maps = ComponentName("maps", "maps.Map")
        // An activity answering ACTION_VIEW with the geo scheme is registered so the started
        // intent resolves.
        shadowOf(activity.packageManager).addActivityIfNotPresent(maps)
        shadowOf(activity.packageManager).addIntentFilterForActivity(maps,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("geo") })
        GlobalSingleton.getInstance().openMapApp(activity, "Marina Bay")
        // The started intent's data is read as a URI whose q parameter must be the place passed
        // in.
        assertEquals("Marina Bay", shadowOf(activity).nextStartedActivity.data!!.getQueryParameter("q"))
    }
}
