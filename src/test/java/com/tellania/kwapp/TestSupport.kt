package com.tellania.kwapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tellania.kwapp.util.HttpAsyncTask
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** Runs the main looper (and Robolectric's clock) until the condition holds; AsyncTasks finish on real threads. */
fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

/** The texts a person sees in the view tree, in order. */
fun shownTexts(view: View): List<String> =
    if (!view.isShown) emptyList()
    else if (view is TextView) listOf(view.text.toString()).filter { it.isNotBlank() }
    else if (view is ViewGroup) (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else emptyList()

/** Draws the activity's window and writes target/screenshots/<name>.png. */
fun screenshot(activity: Activity, name: String): File {
    val view = activity.window.decorView
    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    val file = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
    FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** One request through the app's own HttpAsyncTask, as the screens send it; returns the body or NETWORK_ERROR. */
fun httpCall(vararg params: String): String {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    var result: String? = null
    val task = HttpAsyncTask(activity, true, "Loading", null)
    task.setAsyncTaskListener(object : HttpAsyncTask.AsyncTaskListener {
        override fun onPostExecuteComplete(response: String, url: String) { result = response }
    })
    task.execute(*params)
    waitUntil(20_000) { result != null }
    return result!!
}

/** A reply of the backend stand-in at kwapp.api.url: POST with a JSON body, or GET without one (test set-up and checks). */
fun standIn(path: String, body: String? = null): JSONObject {
    val c = URL(System.getProperty("kwapp.api.url") + path).openConnection() as HttpURLConnection
    if (body != null) {
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
    }
    return JSONObject(c.inputStream.bufferedReader().use { it.readText() })
}

/** The code the stand-in sent to a phone or e-mail, as the user reads it there. */
fun sentCode(to: String): String = standIn("/_stub/codes?to=" + URLEncoder.encode(to, "UTF-8")).getString("code")

/** A new account (0 points) made through the API the sign-up screen uses: (id, password, e-mail). */
fun newAccount(): Triple<String, String, String> {
    val id = "u" + (100000..999999).random()
    val email = "$id@test.example"
    val mobile = "+65" + (80000000..89999999).random()
    standIn("/account/auth_send_sms2", """{"mobile":"$mobile"}""")
    standIn("/account/auth_check_sms2", """{"mobile":"$mobile","message":"${sentCode(mobile)}"}""")
    standIn("/account/auth_send_email2", """{"email":"$email"}""")
    standIn("/account/auth_check_email2", """{"email":"$email","message":"${sentCode(email)}"}""")
    assertEquals("0000", standIn("/account/join", """{"userid":"$id","login_password":"pass$id","email":"$email","username":"Ana Lee",
        "mobile":"$mobile","birthday":"1990.3.5","country_code":"SG","city_code":"SIN","city_name":"Singapore","address":""}""")
        .getString("statusCode"))
    return Triple(id, "pass$id", email)
}
