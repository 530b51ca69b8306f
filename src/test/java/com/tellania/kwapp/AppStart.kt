package com.tellania.kwapp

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
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runCatching { waitUntil(5_000) { false } }
        println("first screen: " + shownTexts(activity.window.decorView).joinToString(" | "))
        println("screenshot: " + screenshot(activity, "start").absolutePath)
    }
}
