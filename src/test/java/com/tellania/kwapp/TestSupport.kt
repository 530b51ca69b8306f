package com.tellania.kwapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tellania.kwapp.util.HttpAsyncTask
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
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
