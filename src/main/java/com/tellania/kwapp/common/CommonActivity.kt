/*
 * Hosts one screen at a time as a fragment, chosen by a type string carried in the launching
 * Intent. Each companion open overload sets the shared singleton's run flag, packs its arguments
 * into extras, starts the activity and can play a slide transition; onCreate reads those extras
 * back, picks the matching fragment and puts it in the content container. The lifecycle hooks keep
 * the singleton's current activity up to date and track trips to the background, and onDestroy
 * clears the run flag again. Later Intents carrying a URI are parsed for a payment result that
 * goes to the registered payment listener, and the back key goes to the registered back listener
 * when one is set.
 */
package com.tellania.kwapp.common

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.CountryInfo
import com.tellania.kwapp.model.CryptoInfo
import com.tellania.kwapp.model.ItemInfo
import com.tellania.kwapp.model.ItemInfoDetail

class CommonActivity : AppCompatActivity() {
    private val TAG = "CommonActivity"

    /**
     * When set, onBack() fully replaces the default back handling, so the listener must itself
     * close or navigate if that is wanted.
     */
    interface onBackPressedListener {
        fun onBack()
    }

    /**
     * Invoked from onNewIntent: on success param1 and param2 are the two parts of the URI's
     * "result" value, and on failure both are empty strings.
     */
    interface onCompletePaymentListener {
        fun onCompletePayment(isSuccess: Boolean, param1: String, param2: String)
    }

    /**
     * Holds at most one listener, and a new one overwrites the old; while null, payment results
     * parsed in onNewIntent are dropped.
     */
    private var paymentListener: onCompletePaymentListener? = null

    private var backPressedListener: onBackPressedListener? = null

    /**
     * Passing null restores the default back behaviour in onBackPressed.
     */
    fun setOnBackPressedListener(backPressedListener: onBackPressedListener?) {
        this.backPressedListener = backPressedListener
    }

    fun setOnCompletePaymentListener(listener: onCompletePaymentListener?) {
        paymentListener = listener
    }

    /**
     * Stays null for types whose branch creates no fragment, and an unknown type also leaves it
     * null; in both cases the container is left empty.
     */
    private var fragment: Fragment? = null
    /**
     * activityType, excudeId and index come from extras CA_PARAM_1, CA_PARAM_2 and CA_PARAM_3 in
     * onCreate.
     */
    private var activityType = ""
    private var excudeId = ""
    private var index = ""
    private var param3 = ""
    private var param4 = ""
    private var cryptoInfo: CryptoInfo? = null
    private var itemInfo: ItemInfo? = null
    private var itemInfoDetail: ItemInfoDetail? = null
    private var countryInfo: CountryInfo? = null
    private lateinit var gObj : GlobalSingleton
    /**
     * False until the first onResume, so that the first resume after creation can be told apart
     * from later ones.
     */
    private var isRunComplete = false
    /**
     * Set in onStop when the singleton reports this activity as not in the foreground, and cleared
     * on the next resume after the first.
     */
    private var isEnterBackground = false


    companion object {
        /**
         * Puts the CryptoInfo under CA_PARAM_4; onCreate reads it back with getSerializableExtra
         * for the crypto-detail and GST-transfer types.
         */
        fun open(
            activity: Activity,
            param1: String?,
            param2: String?,
            param3: String?,
            param4: CryptoInfo,
            isAnimated: Boolean
        ) {
            // Set before startActivity and cleared in onDestroy.
            GlobalSingleton.getInstance().setRunCommonActivity(true)
            val i = Intent(activity, CommonActivity::class.java)
            i.putExtra(AppConstant.CA_PARAM_1, param1)
            i.putExtra(AppConstant.CA_PARAM_2, param2)
            i.putExtra(AppConstant.CA_PARAM_3, param3)
            i.putExtra(AppConstant.CA_PARAM_4, param4)
            activity.startActivity(i)
            if (isAnimated) {
                // overridePendingTransition has to run right after startActivity to apply to that
                // launch.
                activity.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
            }
        }

        /**
         * ItemInfo under CA_PARAM_4 is read back by the item-detail and top-up-select branches.
         */
        fun open(
            activity: Activity,
            param1: String?,
            param2: String?,
            param3: String?,
            param4: ItemInfo,
            isAnimated: Boolean
        ) {
            GlobalSingleton.getInstance().setRunCommonActivity(true)
            val i = Intent(activity, CommonActivity::class.java)
            i.putExtra(AppConstant.CA_PARAM_1, param1)
            i.putExtra(AppConstant.CA_PARAM_2, param2)
            i.putExtra(AppConstant.CA_PARAM_3, param3)
            i.putExtra(AppConstant.CA_PARAM_4, param4)
            activity.startActivity(i)
            if (isAnimated) {
                activity.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
            }
        }

        /**
         * ItemInfoDetail under CA_PARAM_4 is read back by the buy-order branch.
         */
        fun open(
            activity: Activity,
            param1: String?,
            param2: String?,
            param3: String?,
            param4: ItemInfoDetail,
            isAnimated: Boolean
        ) {
            GlobalSingleton.getInstance().setRunCommonActivity(true)
            val i = Intent(activity, CommonActivity::class.java)
            i.putExtra(AppConstant.CA_PARAM_1, param1)
            i.putExtra(AppConstant.CA_PARAM_2, param2)
            i.putExtra(AppConstant.CA_PARAM_3, param3)
            i.putExtra(AppConstant.CA_PARAM_4, param4)
            activity.startActivity(i)
            if (isAnimated) {
                activity.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
            }
        }

        /**
         * Sets strings under CA_PARAM_4 and CA_PARAM_5; the webview branch applies !! to both, so
         * neither may be null for that type.
         */
        fun open(
            activity: Activity,
            param1: String?,
            param2: String?,
            param3: String?,
            param4: String?,
            param5: String?,
            isAnimated: Boolean
        ) {
            GlobalSingleton.getInstance().setRunCommonActivity(true)
            val i = Intent(activity, CommonActivity::class.java)
            i.putExtra(AppConstant.CA_PARAM_1, param1)
            i.putExtra(AppConstant.CA_PARAM_2, param2)
            i.putExtra(AppConstant.CA_PARAM_3, param3)
            i.putExtra(AppConstant.CA_PARAM_4, param4)
            i.putExtra(AppConstant.CA_PARAM_5, param5)
            activity.startActivity(i)
            if (isAnimated) {
                activity.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
            }
        }

        /**
         * Leaves a String under CA_PARAM_4, so it suits only types whose branch does not cast
         * CA_PARAM_4 to a model object.
         */
        fun open(
            activity: Activity,
            param1: String?,
            param2: String?,
            param3: String?,
            isAnimated: Boolean
        ) {
            GlobalSingleton.getInstance().setRunCommonActivity(true)
            val i = Intent(activity, CommonActivity::class.java)
            i.putExtra(AppConstant.CA_PARAM_1, param1)
            i.putExtra(AppConstant.CA_PARAM_2, param2)
            i.putExtra(AppConstant.CA_PARAM_3, param3)
            i.putExtra(AppConstant.CA_PARAM_4, "")           // no param
            activity.startActivity(i)
            if (isAnimated) {
                activity.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
            }
        }

        /**
         * Sets CA_PARAM_4 only, so it does not meet the webview branch's need for a non-null
         * CA_PARAM_5.
         */
        fun open(
            activity: Activity,
            param1: String?,
            param2: String?,
            param3: String?,
            param4: String?,
            isAnimated: Boolean
        ) {
            GlobalSingleton.getInstance().setRunCommonActivity(true)
            val i = Intent(activity, CommonActivity::class.java)
            i.putExtra(AppConstant.CA_PARAM_1, param1)
            i.putExtra(AppConstant.CA_PARAM_2, param2)
            i.putExtra(AppConstant.CA_PARAM_3, param3)
            i.putExtra(AppConstant.CA_PARAM_4, param4)
            activity.startActivity(i)
            if (isAnimated) {
                activity.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
            }
        }

        /**
         * Only the gift-detail-list branch reads the plain "param1".."param4" keys set here, and
         * it needs all three strings and the CountryInfo to be non-null.
         */
        fun open(
            activity: Activity,
            param1: String?,
            param2: String?,
            param3: String?,
            param4: String?,
            param5: String?,
            param6: String?,
            param7: CountryInfo?,
            isAnimated: Boolean
        ) {
            GlobalSingleton.getInstance().setRunCommonActivity(true)
            val i = Intent(activity, CommonActivity::class.java)
            i.putExtra(AppConstant.CA_PARAM_1, param1)
            i.putExtra(AppConstant.CA_PARAM_2, param2)
            i.putExtra(AppConstant.CA_PARAM_3, param3)
            // The keys are shifted by three: argument param4 goes under "param1", param5 under
            // "param2", param6 under "param3" and param7 under "param4".
            i.putExtra("param1", param4)
            i.putExtra("param2", param5)
            i.putExtra("param3", param6)
            i.putExtra("param4", param7)
            activity.startActivity(i)
            if (isAnimated) {
                activity.overridePendingTransition(R.animator.slide_in_right, R.animator.slide_out_left);
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common)

        gObj = GlobalSingleton.getInstance()

        val intent = getIntent()
        // Each of the first three extras goes through !!, so every caller must pass non-null
        // param1 to param3, or onCreate throws a NullPointerException.
        activityType = intent.getStringExtra(AppConstant.CA_PARAM_1)!!
        excudeId = intent.getStringExtra(AppConstant.CA_PARAM_2)!!
        index = intent.getStringExtra(AppConstant.CA_PARAM_3)!!

        // The branches compare activityType with constants in order, and at most one of them runs;
        // a type that matches none creates no fragment.
        if (activityType == AppConstant.AT_WALLET_CREATE) {
            fragment = WalletCreateFragment.newInstance(excudeId, index)
        }
        else if (activityType == AppConstant.AT_WALLET_LOAD) {
            fragment = WalletLoadFragment.newInstance(excudeId, index)
        }
        else if (activityType == AppConstant.AT_WALLET_LOAD_SEED) {
            fragment = WalletLoadSeedFragment.newInstance(excudeId, index)
        }
        else if (activityType == AppConstant.AT_CRYPTO_INFO_DETAIL) {
            cryptoInfo = intent.getSerializableExtra(AppConstant.CA_PARAM_4) as CryptoInfo
            fragment = CryptoInfoDetailFragment.newInstance(excudeId, index, cryptoInfo!!)
        }
        else if (activityType == AppConstant.AT_SIGN_UP) {
            // The sign-up screen gets empty strings instead of excudeId and index.
            fragment = SignupFragment.newInstance("", "")
        }
        else if (activityType == AppConstant.AT_TRANS_GST_POINT) {
            cryptoInfo = intent.getSerializableExtra(AppConstant.CA_PARAM_4) as CryptoInfo
            fragment = CryptoTransGstFragment.newInstance(excudeId, index, "", cryptoInfo!!)
        }
        else if (activityType == AppConstant.AT_TRANSACTION_HISTORY) {
        }
        else if (activityType == AppConstant.AT_ITEM_DETAIL) {
            itemInfo = intent.getSerializableExtra(AppConstant.CA_PARAM_4) as ItemInfo
            fragment = ItemDetailFragment.newInstance(excudeId, index, itemInfo!!)
        }
        else if (activityType == AppConstant.AT_TOPUP_LIST) {
            intent.getStringExtra(AppConstant.CA_PARAM_4)
            intent.getStringExtra(AppConstant.CA_PARAM_5)
        }
        else if (activityType == AppConstant.AT_TOPUP_SELECT) {
            itemInfo = intent.getSerializableExtra(AppConstant.CA_PARAM_4) as ItemInfo
        }
        else if (activityType == AppConstant.AT_WEBVIEW) {
            // These locals hide the fields of the same name, so the fields keep their empty
            // values.
            val param3 = intent.getStringExtra(AppConstant.CA_PARAM_4)
            val param4 = intent.getStringExtra(AppConstant.CA_PARAM_5)
            fragment = WebviewFragment.newInstance(excudeId, index, param3!!, param4!!)
        }
        else if (activityType == AppConstant.AT_ACCOUNT_SETTING) {
            fragment = AccountSettingFragment.newInstance(excudeId, index)
        }
        else if (activityType == AppConstant.AT_BUY_ORDER) {
            itemInfoDetail = intent.getSerializableExtra(AppConstant.CA_PARAM_4) as ItemInfoDetail
            fragment = BuyOrderFragment.newInstance(excudeId, index, itemInfoDetail!!)
        }
        else if (activityType == AppConstant.AT_CHARGE_GST_POINT) {
            fragment = ChargeGstPointFragment.newInstance(excudeId, index)
        }
        else if (activityType == AppConstant.AT_MY_INFO_DETAIL) {
            fragment = MyInfoFragment.newInstance(excudeId, index)
        }
        else if (activityType == AppConstant.AT_CONVERT_GUIDE) {
        }
        else if (activityType == AppConstant.AT_ORDER_HISTORY) {
            fragment = OrderHistoryFragment.newInstance(excudeId, index, "")
        }
        else if (activityType == AppConstant.AT_RESET_PW) {
            fragment = ResetPwFragment.newInstance(excudeId, index)
        }
        else if (activityType == AppConstant.AT_GIFT_DETAIL_LIST) {
            // Read under the plain keys written by the nine-argument open, not under the CA_PARAM
            // constants.
            val param3 = intent.getStringExtra("param1")
            val param4 = intent.getStringExtra("param2")
            val param5 = intent.getStringExtra("param3")
            countryInfo = intent.getSerializableExtra("param4") as CountryInfo
            fragment = GiftDetailListFragment.newInstance(excudeId, index, param3!!, param4!!, param5!!, countryInfo!!)
        }


        // replace clears whatever the container already holds; commit only schedules the
        // transaction, so the fragment is attached after this method returns.
        fragment?.let {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.content_fragment_layout, it)
            transaction.commit()
        }
    }


    override fun onRestart() {
        super.onRestart()
        Log.d(TAG, "onRestart")
    }

    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")

        // Runs on every resume, so the singleton points at this activity again after the user
        // comes back from another one.
        gObj.setCurrentActivity(this)

        // Example: first launch, so onResume sets isRunComplete; the user leaves the app, so
        // onStop finds it not in the foreground and sets isEnterBackground; the user returns, so
        // this branch is skipped and the else clears isEnterBackground.
        if (isRunComplete == false) {
            isRunComplete = true
        }
        else {
            if (isEnterBackground) {
                isEnterBackground = false
            }
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop")

        // Only the singleton's verdict counts here; a stop that it still reports as foreground
        // leaves the flag unchanged.
        if (gObj.isForeground(this) == false) {
            isEnterBackground = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")

        // Undoes the flag that every open overload sets before launching.
        gObj.setRunCommonActivity(false)
    }

    override fun onBackPressed() {
        // Copied into a local so that the null check and the call act on the same reference.
        val backPressedListener: onBackPressedListener? = this.backPressedListener
        if (backPressedListener != null) {
            backPressedListener.onBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Handles an Intent delivered to this existing instance; an Intent without data produces no
     * payment callback at all.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent")

        if (intent != null) {
            val uri: Uri? = intent.data
            if (uri != null) {
                Log.d(TAG, "" + uri.toString())
                val resultString: String? = uri.getQueryParameter("result")
                if (resultString != null) {
                    Log.d(TAG, "" + resultString)
                    // the "result" query parameter carries two values separated by ':'
                    var result: Array<String> = resultString.split(":").toTypedArray()
                    if (result.size > 1) {
                        var paymentId = result[0]
                        var tokenId = result[1]
                        paymentListener?.onCompletePayment(true, paymentId, tokenId)
                    } else {
                        paymentListener?.onCompletePayment(false, "", "")
                    }
                }
                else {
                    // A URI without a "result" query parameter counts as a failed payment.
                    paymentListener?.onCompletePayment(false, "", "")
                }
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d("CommonActivity", "onConfigurationChanged ^-------------------^")
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles every requestCode the same way: RESULT_OK does nothing, and any other result
        // code shows a long snackbar on the content root view.
        when (resultCode) {
            RESULT_OK -> {}
            else -> {
                val rootView: View = findViewById(android.R.id.content)
                val snackbar: Snackbar = Snackbar.make(rootView, "onActivityResult: RESULT_CANCELED", Snackbar.LENGTH_LONG)
                snackbar.show()
            }
        }
    }
}
