/*
 * Lets the user restore an Ethereum wallet from a mnemonic seed phrase and a password, with a
 * toolbar whose back arrow hands off to the activity's back handling. Pressing OK checks that both
 * fields are non-empty, then passes the password and seed to a LoadWalletTask that works on the
 * wallet held in GlobalSingleton, creating that wallet first if none exists. When the task reports
 * the string "true", a non-cancelable notice dialog appears; confirming it posts the password on
 * the EventBus under EB_MNEMONIC_LOAD_CONFIRM and then closes the screen. Any other response shows
 * an invalid-password snackbar instead.
 */
package com.tellania.kwapp.common

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.MessageRoute
import com.tellania.kwapp.wallet.EthereumWallet
import com.tellania.kwapp.wallet.LoadWalletTask
import org.greenrobot.eventbus.EventBus

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class WalletLoadSeedFragment : Fragment() {
    private val TAG = "WalletLoadSeedFragment"
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Fetched in onCreate, which runs before onCreateView and the load task read it; lateinit
     * throws if it is read earlier.
     */
    private lateinit var gObj: GlobalSingleton

    /**
     * Null until onCreateView binds them, and the OK listener dereferences both with !!.
     */
    private var editSeed: EditText? = null
    private var editSeedPw: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        gObj = GlobalSingleton.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_wallet_load_seed, container, false)

        val toolbar = view.findViewById<Toolbar>(R.id.wallet_load_seed_toolbar)
        toolbar.setTitle(R.string.wallet_load_title)
        toolbar.setTitleTextColor(gObj.getColor(context!!, android.R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                backAndCloseProcedure()
            }
        })

        editSeed = view.findViewById<EditText>(R.id.wallet_load_seed_edit)
        editSeedPw = view.findViewById(R.id.wallet_load_seed_edit_pw)

        val btnOk = view.findViewById<Button>(R.id.wallet_load_seed_btn_ok)
        btnOk.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // Only emptiness is checked, so a single space in each field passes; a bad seed or
                // password is caught only when the load task does not report "true".
                if (editSeed!!.text.length > 0 && editSeedPw!!.text.length > 0) {
                    var pw: String = editSeedPw!!.text.toString()
                    taskThread_confirmBip39Wallet(pw, editSeed!!.getText().toString())
                } else {
                    // The snackbar is anchored to the activity's root content view rather than to
                    // this fragment's layout.
                    var v = activity!!.findViewById<View>(android.R.id.content)
                    Snackbar.make(v, getString(R.string.invalid_action), Snackbar.LENGTH_LONG).show()
                }
            }
        })

        return view
    }

    /**
     * Runs the wallet load and routes its result; pw is captured by the success dialog's listener,
     * so the password typed here is the one that gets broadcast.
     */
    private fun taskThread_confirmBip39Wallet(pw: String, mnemonic: String) {
        // create ethereum wallet
        if (gObj.ethereumWallet == null) {
            // The wallet lives in the singleton, so an instance already created elsewhere is
            // reused and handed to the task.
            gObj.ethereumWallet = EthereumWallet()
        }
        val lwt = LoadWalletTask(
            activity!!,
            gObj.ethereumWallet!!,
            true, "Loading wallet seed...", null
        )
        lwt.setOnPostExecuteCompleteListener(object : LoadWalletTask.OnPostExecuteCompleteListener {
            override fun onPostExecuteComplete(response: String) {
                // The task can finish after the user has left this screen; without this check,
                // activity!! and getString below would throw on a detached fragment.
                if (!isAdded) return
                when (response) {
                    "true" -> {
                        val builder: AlertDialog.Builder =
                            AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
                        builder.setTitle(getString(R.string.notice))
                        builder.setMessage(getString(R.string.wallet_keystore_complete))
                        // Non-cancelable, so pressing OK is the only way out, and that is the path
                        // that posts the event and closes the screen.
                        builder.setCancelable(false)
                        val dialog: AlertDialog = builder.create()
                        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        dialog.setButton(
                            AlertDialog.BUTTON_POSITIVE,
                            getString(R.string.ok),
                            object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface?, i: Int) {
                                    dialog.dismiss()
                                    // Posted before backAndCloseProcedure, so the event goes out
                                    // before the screen is popped.
                                    EventBus.getDefault().post(
                                        MessageRoute(
                                            AppConstant.EB_MNEMONIC_LOAD_CONFIRM,
                                            pw
                                        )
                                    )
                                    backAndCloseProcedure()
                                }
                            })
                        dialog.show()
                    }
                    else -> {
                        var v = activity!!.findViewById<View>(android.R.id.content)
                        Snackbar.make(v, getString(R.string.invalid_password), Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        })
        // Arguments go in the order password, mnemonic, WALLET_MNEMONIC.
        lwt.execute(
            pw,
            mnemonic,
            AppConstant.WALLET_MNEMONIC
        )
    }

    /**
     * Delegates to the activity's back handling, so what appears next depends on the host's back
     * stack; it is internal so other code in the module can close this screen the same way.
     */
    internal fun backAndCloseProcedure() {
        activity!!.onBackPressed()
    }

    /**
     * Both strings go into the arguments bundle so they survive fragment recreation; onCreate
     * reads them back under the same keys.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            WalletLoadSeedFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
