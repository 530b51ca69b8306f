/*
 * Calls the backend named by the kwapp.api.url system property over real HTTP through httpCall and
 * checks fields of the JSON replies. The join test makes a fresh user, verifies its phone and
 * email, joins twice, logs in, and tries a payment that must be refused before the seed account
 * "tester" pays. The second test reads the payment page's redirect without following it.
 */
package com.tellania.kwapp

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/** The backend stand-in's rules the jobs rest on, through the app's own HttpAsyncTask. */
@RunWith(RobolectricTestRunner::class)
class ApiStandInTest {
    /**
     * The `!!` fails the class at construction when the property is unset, so every test here
     * needs it passed in.
     */
    private val api = System.getProperty("kwapp.api.url")!!

    /**
     * The body is a JSON object built from the pairs, so a repeated key keeps only its last value;
     * a reply that is not a JSON object makes the JSONObject constructor throw.
     */
    private fun post(path: String, vararg fields: Pair<String, String>): JSONObject =
        JSONObject(httpCall(api + path, "POST", JSONObject(fields.toMap()).toString()))

    /**
     * Sends a code, reads back the code the server recorded for that address from /_stub/codes,
     * and expects the check to answer "0000"; any kind but "sms" goes under the email field.
     */
    private fun verify(kind: String, to: String) {
        post("/account/auth_send_${kind}2", (if (kind == "sms") "mobile" else "email") to to)
        val code = JSONObject(httpCall("$api/_stub/codes?to=$to", "GET")).getString("code")
        assertEquals("0000", post("/account/auth_check_${kind}2", (if (kind == "sms") "mobile" else "email") to to, "message" to code)
            .getString("statusCode"))
    }

    @Test
    fun joinLoginTakenIdAndPayments() {
        // The modulo keeps at most eight digits, e.g. a nanoTime of 1234567890123 gives
        // "u67890123", so each run likely gets an unused id.
        val id = "u" + System.nanoTime() % 100000000
        // The filter drops the "u", e.g. "+65u67890123" becomes "+6567890123", the same mobile the
        // join sends.
        verify("sms", "+65$id".filter { it.isDigit() || it == '+' })
        verify("email", "$id@example.com")
        val join = arrayOf("userid" to id, "login_password" to "pass1234", "email" to "$id@example.com",
            "mobile" to "+65$id".filter { it.isDigit() || it == '+' })
        assertEquals("0000", post("/account/join", *join).getString("statusCode"))
        // The same fields sent a second time must not answer "0000"; the test expects "1000".
        assertEquals("1000", post("/account/join", *join).getString("statusCode"))
        assertEquals("1001", post("/account/exist_userid", "userid" to id).getString("statusCode"))
        val login = post("/account/login", "userid" to id, "login_password" to "pass1234").getJSONArray("data").getJSONObject(0)
        assertEquals("N", login.getString("status_code"))
        assertTrue(login.getString("keypin").isNotEmpty())

        // a new account has no points: its payment is refused and no order is recorded
        val game = post("/game/getg2agameproductlist", "pageNum" to "0")
            .getJSONObject("data").getJSONArray("productList").getJSONObject(0).getString("id")
        assertEquals("1000", post("/game/setg2agamepayment", "userid" to id, "product_id" to game, "qty" to "1").getString("statusCode"))
        assertEquals(0, post("/game/getfullgameorderhistory", "userid" to id).getJSONArray("data").length())
        // the seed account pays, and the order is listed
        val paid = post("/game/setg2agamepayment", "userid" to "tester", "product_id" to game, "qty" to "1").getJSONObject("data")
        val orders = post("/game/getfullgameorderhistory", "userid" to "tester").getJSONArray("data")
        // Only the first listed order is compared, so the list must put the just-made order first
        // even when tester already has older ones.
        assertEquals(paid.getString("tran_id"), orders.getJSONObject(0).getString("tran_no"))
    }

    @Test
    fun pgPageSendsTheAppBackUnpaid() {
        val oneTime = post("/account/getonetimeuserid", "userid" to "tester").getJSONObject("data").getString("oneTimeUserID")
        val conn = URL(System.getProperty("kwapp.pg.url") + "?userid=$oneTime&gstp=10&itemcode=0&amount=10")
            .openConnection() as HttpURLConnection
        // Redirects are not followed so the first reply's Location header can be read.
        conn.instanceFollowRedirects = false
        val back = conn.getHeaderField("Location")
        assertTrue(back, back.startsWith("kwapp://payment?result="))
        // The result is the text between "result=" and the first colon, e.g. "result=1000:x" gives
        // "1000", which must not be "0000".
        assertNotEquals("0000", back.substringAfter("result=").substringBefore(":"))
    }
}
