/*
 * Hosts the five main tabs as fragments in one container and switches between them from the bottom
 * navigation bar. showFragment creates a tab's fragment the first time it is chosen and adds it to
 * the container. From then on it only hides the previously shown tab and shows the chosen one, so
 * each tab keeps its views and loaded lists while the user moves around. activeFragment records
 * which tab is visible and must be right before every switch. A back press shows a snackbar, and
 * the app exits only on a second press within 2000 ms.
 */
package com.tellania.kwapp

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar

class MainActivity : AppCompatActivity() {

    private var bottomNavigation : BottomNavigationView? = null
    /**
     * Shared GlobalSingleton, looked up in onCreate and used for activity tracking and the
     * animated finish.
     */
    private lateinit var gObj: GlobalSingleton

    private val TAG = "MainActivity"
    /**
     * Tab now on screen. showFragment hides it before showing the chosen tab, so it must point at
     * the visible fragment; otherwise two tabs would stay shown at once.
     */
    private var activeFragment: Fragment? = null
    private var tabCardFragment: TabCardFragment? = null
    private var tabGameFragment: TabGameFragment? = null
    private var tabGiftFragment: TabGiftFragment? = null
    private var tabMyPageFragment: TabMyPageFragment? = null
    private var tabWalletFragment: TabWalletFragment? = null

    /**
     * Time of the first back press in milliseconds, or 0 while no exit is pending.
     */
    private var pressedTime:Long=0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        gObj = GlobalSingleton.getInstance()

        bottomNavigation = findViewById(R.id.main_bottom_navigation)

        setupBottomNavigation()
        // The game tab is shown first, and activeFragment is set here before any tab selection can
        // hide it. A recreated activity takes back the tabs the fragment manager restored, and the
        // one that was shown.
        if (savedInstanceState != null) {
            // Fragments of other types fall through the when and are ignored.
            for (fragment in supportFragmentManager.fragments) when (fragment) {
                is TabGameFragment -> tabGameFragment = fragment
                is TabWalletFragment -> tabWalletFragment = fragment
                is TabMyPageFragment -> tabMyPageFragment = fragment
                is TabCardFragment -> tabCardFragment = fragment
                is TabGiftFragment -> tabGiftFragment = fragment
            }
            // Takes the first restored tab that is not hidden, in the order game, wallet, my page,
            // card, gift. If none qualifies, activeFragment stays null and the next switch hides
            // nothing.
            activeFragment = listOf(tabGameFragment, tabWalletFragment, tabMyPageFragment, tabCardFragment, tabGiftFragment)
                .firstOrNull { it != null && !it.isHidden }
        } else
            showFragment(AppConstant.TAB_GAME)
    }

    override fun onResume() {
        super.onResume()

        // Registers this activity as the current one with GlobalSingleton each time it comes back
        // to the front, for example after another activity is closed.
        gObj.setCurrentActivity(this)
    }

    // call when movinf other activity
    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    //종료시 처리
    override fun onBackPressed() {
        // A first press only arms the exit and starts the 2000 ms window.
        if(pressedTime ==0L) {
            var v = findViewById<View>(android.R.id.content)
            Snackbar.make(v, R.string.app_close_msg, Snackbar.LENGTH_LONG).show()
            pressedTime = System.currentTimeMillis();
        }else {
            // Time since the first press, in milliseconds.
            var elapsedMillis =  (System.currentTimeMillis()-pressedTime).toInt();
            // If the second press comes more than 2000 ms later, it starts over: the snackbar shows
            // again and a press within 2000 ms of it exits.
            if(elapsedMillis > 2000 ) {
                pressedTime = 0;
                // With pressedTime reset to 0, the recursive call takes the first branch.
                onBackPressed()
            }else {
                // Second press inside the window: GlobalSingleton finishes this activity with its
                // animation.
                gObj.finishActivityWithAnimation(this);
            }
        }
    }

    companion object {
        /**
         * Starts MainActivity from any activity, with no extras.
         */
        fun open(activity: Activity) {
            val intent = Intent(activity, MainActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration){
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "onConfigurationChanged -------------------")
    }

    /**
     * Switches the visible tab in a single transaction: it hides the old tab, adds the chosen
     * tab's fragment if it does not exist yet, shows it and commits. Choosing the tab that is
     * already active hides and shows it in the same transaction, so it stays visible. An index
     * that matches no tab constant builds an empty transaction and leaves activeFragment
     * unchanged.
     */
    private fun showFragment(fragmentIndex: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        if (activeFragment != null) {
            transaction.hide(activeFragment!!)
        }
        if(fragmentIndex == AppConstant.TAB_GAME) {
            // Game Fragment
            if (tabGameFragment == null) {
                // Created only once per activity. Later selections reuse this instance with its
                // loaded data.
                tabGameFragment = TabGameFragment.newInstance("", "")
                transaction.add(R.id.main_fragment_container, tabGameFragment!!)
            }
            // activeFragment is updated after the commit so that the next call hides this tab.
            transaction.show(tabGameFragment!!).commit()
            activeFragment = tabGameFragment
        }
        else if(fragmentIndex == AppConstant.TAB_WALLET) {
            // Wallet Fragment
            if (tabWalletFragment == null) {
                tabWalletFragment = TabWalletFragment.newInstance("", "")
                transaction.add(R.id.main_fragment_container, tabWalletFragment!!)
            }
            transaction.show(tabWalletFragment!!).commit()
            activeFragment = tabWalletFragment
        }
        else if(fragmentIndex == AppConstant.TAB_MYPAGE) {
            // MyPage Fragment
            if (tabMyPageFragment == null) {
                tabMyPageFragment = TabMyPageFragment.newInstance("", "")
                transaction.add(R.id.main_fragment_container, tabMyPageFragment!!)
            }
            transaction.show(tabMyPageFragment!!).commit()
            activeFragment = tabMyPageFragment
        }
        else if(fragmentIndex == AppConstant.TAB_CARD) {
            // Card Fragment
            if (tabCardFragment == null) {
                tabCardFragment = TabCardFragment.newInstance("", "")
                transaction.add(R.id.main_fragment_container, tabCardFragment!!)
            }
            transaction.show(tabCardFragment!!).commit()
            activeFragment = tabCardFragment
        }
        else if(fragmentIndex == AppConstant.TAB_GIFT) {
            // Gift Fragment
            if (tabGiftFragment == null) {
                tabGiftFragment = TabGiftFragment.newInstance("", "")
                transaction.add(R.id.main_fragment_container, tabGiftFragment!!)
            }
            transaction.show(tabGiftFragment!!).commit()
            activeFragment = tabGiftFragment
        }
    }

    /**
     * Maps each menu item to its tab constant. Returning true makes the bar mark the item as
     * selected. Returning false for an unknown item leaves the selection as it was.
     */
    private fun setupBottomNavigation() {
        bottomNavigation!!.setOnNavigationItemSelectedListener(object:
            BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    R.id.navigation_game -> {
                        showFragment(AppConstant.TAB_GAME)
                        return true
                    }
                    R.id.navigation_wallet -> {
                        showFragment(AppConstant.TAB_WALLET)
                        return true
                    }
                    R.id.navigation_mypage -> {
                        showFragment(AppConstant.TAB_MYPAGE)
                        return true
                    }
                    R.id.navigation_card -> {
                        showFragment(AppConstant.TAB_CARD)
                        return true
                    }
                    R.id.navigation_gift -> {
                        showFragment(AppConstant.TAB_GIFT)
                        return true
                    }
                }
                return false
            }
        })
    }

    private fun setBadgeNoti(badgeRootView: View, badgeValue: String) {
    }
}
