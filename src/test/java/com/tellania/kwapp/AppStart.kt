/*
 * Launches MainActivity on a 360×640dp xhdpi screen with native graphics, waits for the game tab's
 * list to fill, then prints the visible texts and the path of a saved screenshot.
 */
package com.tellania.kwapp

import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app's start under Robolectric (README): launches MainActivity, prints what it shows, writes its PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        // Set up before the activity so Picasso has its context when the rows load their images.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.tab_game_tab1_recyclerview)
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // The second waitUntil works as a plain two-second pause counted from when the first rows
        // appear.
        val imagesDue = System.currentTimeMillis() + 2_000 // the row images arrive after the rows
        waitUntil { System.currentTimeMillis() > imagesDue }
        println("first screen: " + shownTexts(activity.window.decorView).joinToString(" | "))
        println("screenshot: " + screenshot(activity, "start").absolutePath)
    }
}
