/*
 * Shows a sign-in screen and closes itself once sign-in completes. onCreateView inflates the
 * layout, hides two sections of the login layout and hands what remains to ViewSignIn. The
 * fragment registers on EventBus in onCreate. When a MessageRoute with EB_SIGN_IN_COMPLETED
 * arrives, it shows a dialog that cannot be cancelled. Both the dialog's OK button and the
 * toolbar's back arrow call backAndCloseProcedure, which unregisters from EventBus and then
 * triggers the activity's back press.
 */
package com.tellania.kwapp.common

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.MessageRoute
import com.tellania.kwapp.views.ViewSignIn

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Argument keys that newInstance writes into the Bundle and onCreate reads back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class SigninFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    private val TAG = "SigninFragment"
    /**
     * Assigned in onCreate, so onCreateView depends on onCreate having run first.
     */
    private lateinit var gObj: GlobalSingleton
    private var tvInputId: AutoCompleteTextView? = null
    private var tvInputPw: AutoCompleteTextView? = null

    private var loginLayout: RelativeLayout? = null

    private var viewSignIn: ViewSignIn? = null

    /**
     * Reads the arguments, if any, into param1 and param2; without arguments both stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        gObj = GlobalSingleton.getInstance()
        // Unregistered in backAndCloseProcedure, or in onDestroy when the system Back pops it.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The isRegistered check is needed because backAndCloseProcedure may already have
        // unregistered this fragment before it is destroyed.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    /**
     * Inflates with attachToRoot false because the fragment manager attaches the returned view
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v: View = inflater.inflate(R.layout.fragment_signin, container, false)

        val toolbar = v.findViewById<Toolbar>(R.id.signin_toolbar)

        toolbar.setTitle(R.string.login)
        // context!! throws if the fragment is not attached when the view is created.
        toolbar.setTitleTextColor(gObj.getColor(context!!,android.R.color.white))

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // The back arrow takes the same close path as the OK button of the completion dialog.
        toolbar.setNavigationOnClickListener {
            backAndCloseProcedure()
        }

        loginLayout = v.findViewById(R.id.view_tab_login_layout)
        // Hides the search and signup sections so that only the sign-in part of the shared login
        // layout stays visible.
        loginLayout!!.findViewById<LinearLayout>(R.id.tab_login_search_layout).visibility = View.GONE
        loginLayout!!.findViewById<LinearLayout>(R.id.tab_login_signup_layout).visibility = View.GONE
        // ViewSignIn receives the activity and the trimmed layout; setupViews must be called on it
        // before the view is returned.
        viewSignIn = ViewSignIn(activity!!, loginLayout!!)

        viewSignIn!!.setupViews()

        return v
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, so the dialog can be built here even
     * when the event is posted from a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageRoute: MessageRoute) {
        Log.d(TAG, "onMessageEvent: " + messageRoute.messageParam1)
        val messageParam1 = messageRoute.messageParam1
        // Only EB_SIGN_IN_COMPLETED is acted on; any other messageParam1 is logged and otherwise
        // ignored.
        when (messageParam1) {
            AppConstant.EB_SIGN_IN_COMPLETED -> {
                showLoginCompleteDialog()
            }
        }
    }

    private fun showLoginCompleteDialog() {
        val builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
        builder.setTitle(getString(R.string.notice))
        builder.setMessage(getString(R.string.account_login_done_msg))
        // Because the dialog cannot be cancelled, the user has to tap OK, and that tap always runs
        // backAndCloseProcedure.
        builder.setCancelable(false)
        builder.setPositiveButton(
            R.string.ok
        ) { di, i -> backAndCloseProcedure() }
        val dialog = builder.create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()
    }

    /**
     * Unregisters before popping so that no further events reach the fragment while it is being
     * removed.
     */
    private fun backAndCloseProcedure() {
        EventBus.getDefault().unregister(this)
        activity!!.onBackPressed()
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            SigninFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
