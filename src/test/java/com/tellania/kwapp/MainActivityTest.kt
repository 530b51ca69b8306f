/*
 * Runs MainActivity under Robolectric on a fixed screen and checks the bottom bar's fragment
 * bookkeeping: game shown first, one visible tab at a time, each tab fragment added once,
 * recreation keeping the shown tab, and Back needing two presses to finish. It then opens
 * CommonActivity through its open helper for each listed screen type and the web view, and builds
 * each started intent to see it inflate a single fragment. After each click the main looper is
 * idled so pending fragment transactions run before the checks.
 */
package com.tellania.kwapp

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import com.tellania.kwapp.common.CommonActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J1: the app's start, the bottom bar and Back; and each screen type the tabs open in CommonActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {

    @Before
    fun installProviders() {
        // Runs before every test so Picasso has a context when screens load images.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @Test
    fun startsOnGameTabSwitchesTabsAndLeavesOnSecondBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The first tab fragment can be committed after setup returns, so the test waits for it.
        waitUntil { activity.supportFragmentManager.fragments.size == 1 }
        assertTrue(activity.supportFragmentManager.fragments[0] is TabGameFragment)

        // The list ends by going back to game and then card, so switching to tabs already added is
        // covered too.
        val tabs = listOf(R.id.navigation_card to TabCardFragment::class.java, R.id.navigation_gift to TabGiftFragment::class.java,
            R.id.navigation_wallet to TabWalletFragment::class.java, R.id.navigation_mypage to TabMyPageFragment::class.java,
            R.id.navigation_game to TabGameFragment::class.java, R.id.navigation_card to TabCardFragment::class.java)
        for ((id, type) in tabs) {
            activity.findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Only fragments that are not hidden count; exactly one must be visible and of the
            // clicked tab's type.
            val shown = activity.supportFragmentManager.fragments.filter { !it.isHidden }
            assertEquals(1, shown.size)
            assertTrue(type.isInstance(shown[0]))
        }
        // each tab is added once, then only hidden and shown
        assertEquals(5, activity.supportFragmentManager.fragments.size)

        // The first press must leave the activity running and the second must finish it.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreatedActivityKeepsItsShownTab() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.navigation_wallet).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // recreate() runs the save and restore cycle, so the shown tab must come from the restored
        // state rather than a fresh start on game.
        val activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.single { !it.isHidden } is TabWalletFragment)
        activity.findViewById<View>(R.id.navigation_game).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.single { !it.isHidden } is TabGameFragment)
        // Two is game plus wallet from before recreation, so the restored fragments are reused
        // instead of added again.
        assertEquals(2, activity.supportFragmentManager.fragments.size)
    }

    @Test
    fun commonScreensInflate() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val types = listOf(AppConstant.AT_WALLET_CREATE, AppConstant.AT_WALLET_LOAD, AppConstant.AT_WALLET_LOAD_SEED,
            AppConstant.AT_SIGN_UP, AppConstant.AT_ACCOUNT_SETTING, AppConstant.AT_CHARGE_GST_POINT,
            AppConstant.AT_MY_INFO_DETAIL, AppConstant.AT_ORDER_HISTORY, AppConstant.AT_RESET_PW)
        for (type in types) {
            // The null cast selects the overload whose fourth parameter is a String; the empty
            // strings and false fill the rest.
            CommonActivity.open(main, type, "", "", null as String?, false)
            // Under Robolectric the started intent is only recorded, so it is taken here and the
            // screen is built from it by hand.
            val intent: Intent = shadowOf(main).nextStartedActivity
            val screen: Activity = Robolectric.buildActivity(CommonActivity::class.java, intent).setup().get()
            // The type is passed as the assertion message so a failure names the screen.
            assertNotNull(type, screen.findViewById<View>(R.id.content_fragment_layout))
            assertEquals(type, 1, (screen as CommonActivity).supportFragmentManager.fragments.size)
            // When the screen has a theme button title, its text color must not be fully
            // transparent.
            screen.findViewById<TextView?>(R.id.view_theme_btn_title)?.let { assertNotEquals(type, 0, Color.alpha(it.currentTextColor)) }
        }
        // The web view screen takes a title argument after the address.
        CommonActivity.open(main, AppConstant.AT_WEBVIEW, "", "", AppConstant.URL_TERM_OF_USE, "Terms", false)
        val web = Robolectric.buildActivity(CommonActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(1, web.supportFragmentManager.fragments.size)
    }
}
