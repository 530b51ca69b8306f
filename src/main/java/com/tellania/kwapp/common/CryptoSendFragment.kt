/*
 * A two-step screen for sending ETH or the GDC token from the wallet held in GlobalSingleton.
 * onCreate takes a CryptoInfo from the arguments. onCreateView builds the toolbar and header, then
 * either reuses cached balances or starts a background thread that loads them and signals
 * HandlerCallback to fill in step 1. Step 1 collects the amount, a receiver address pasted from
 * the clipboard and a fee level, checks them, and after a confirmation dialog shows the step 2
 * summary. Step 2's OK starts a transfer task whose result appears in a receipt dialog that leaves
 * the screen. While taskThread is set, back navigation is refused.
 */
package com.tellania.kwapp.common

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.CryptoInfo
import com.tellania.kwapp.views.ViewThemeButton
import com.tellania.kwapp.wallet.ERC20TransferTask
import com.tellania.kwapp.wallet.EtherTransferTask

import java.math.BigInteger

import org.web3j.utils.Convert

class CryptoSendFragment : Fragment() {
    internal val TAG: String = "CryptoSendFragment"
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Set from the arguments in onCreate; every later use dereferences it with !!, so the fragment
     * must be created through newInstance.
     */
    internal var cryptoInfo: CryptoInfo? = null
    internal var editSendAmount: EditText? = null
    internal var receiverAddress: String = ""
    internal lateinit var gObj: GlobalSingleton
    /**
     * Fee level in gwei, changed by the three radio buttons to 3, 5 or 10. The default 5 matches
     * option 2. It is shown in step 2 and passed to ERC20TransferTask for GDC sends.
     */
    internal var gweiValue = 5

    /**
     * Set by HandlerCallback once balances have loaded. If this fragment instance builds its view
     * again, onCreateView skips the reload and reuses the cached balance strings.
     */
    private var isRunComplete = false

    /**
     * Balance strings already converted out of wei by the loader thread; they stay "0" until it
     * finishes.
     */
    private var ethBalance = "0"
    private var gdcBalance = "0"
    private var balance = "0"
    private var amount = ""

    /**
     * Non-null only while the balance loader is running; backAndCloseProcedure checks it to block
     * leaving the screen mid-load.
     */
    private var taskThread: Thread? = null

    internal var layoutCryptoSendStep1: ConstraintLayout? = null
    internal var layoutCryptoSendStep2: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
            // The cast assumes ARG_PARAM3 holds a CryptoInfo; newInstance always stores one there.
            cryptoInfo =
                it.getSerializable(ARG_PARAM3) as CryptoInfo
        }
        gObj = GlobalSingleton.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_crypto_send, container, false)

        val toolbar = v.findViewById<Toolbar>(R.id.crypto_send_toolbar)
        toolbar.setTitle(R.string.crypto_send)
        toolbar.setTitleTextColor(
            gObj.getColor(this.context!!, android.R.color.white)
        )
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                backAndCloseProcedure()
            }
        })

        layoutCryptoSendStep1 = v.findViewById<ConstraintLayout>(R.id.crypto_send_step1_layout)
        layoutCryptoSendStep2 = v.findViewById<LinearLayout>(R.id.crypto_send_step2_layout)
        // Step 2 stays hidden until the confirmation dialog in step 1 is accepted.
        layoutCryptoSendStep2!!.visibility = View.INVISIBLE

        receiverAddress = ""

        // setup general views
        setupViews()

        // Cleared for the new view; only the branch that starts the loader sets it again.
        taskThread = null
        if (isRunComplete) {
            setupViewStep1()
        } else {
            // The handler is built on the thread running onCreateView (the UI thread), so
            // HandlerCallback, and through it setupViewStep1, runs on that thread.
            val handler = Handler(HandlerCallback())
            // Loads the balances off the main thread, then the handler fills in step 1
            val thread: Thread = Thread(object : Runnable {
                override fun run() {
                    val eth = gObj.ethereumWallet!!
                    ethBalance = eth.ethBalance
                    // Both wallet balances are scaled with 18 decimals, the precision ether uses.
                    ethBalance = gObj.web3UtilFromWei(ethBalance, 18)

                    val eth2 =
                        gObj.ethereumWallet!!
                    gdcBalance = eth2.GDCBalance
                    gdcBalance = gObj.web3UtilFromWei(gdcBalance, 18)

                    // Picks the balance shown for the chosen coin: the GDC or ETH value just
                    // loaded, or for any other symbol the balance string that came with
                    // CryptoInfo.
                    balance = if (cryptoInfo!!.symbol == AppConstant.CRYPTO_GDC)
                        gdcBalance
                    else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_ETH)
                        ethBalance
                    else
                        cryptoInfo!!.balance

                    // The what code 2 is not inspected by HandlerCallback; any message triggers
                    // it. This is the thread's last step.
                    handler.sendEmptyMessage(2)
                }
            })
            this.taskThread = thread
            thread.start()
        }
        return v
    }

    /**
     * Runs once the loader posts. It records completion and clears taskThread so back navigation
     * works again. If the thread has not finished, it is interrupted first. Then it draws step 1
     * with the loaded balances.
     */
    inner class HandlerCallback : Handler.Callback {
        override fun handleMessage(message: Message): Boolean {
            isRunComplete = true
            if (taskThread != null) {
                if (taskThread!!.isAlive()) {
                    taskThread!!.interrupt()
                }
                taskThread = null
            }
            setupViewStep1()
            return true
        }
    }

    /**
     * Sets the header icon and symbol from cryptoInfo. For a symbol outside the four constants,
     * the icon keeps whatever the layout defines.
     */
    private fun setupViews() {
        val ivIcon = layoutCryptoSendStep1!!.findViewById<ImageView>(R.id.crypto_send_step1_icon)

        if (cryptoInfo!!.symbol == AppConstant.CRYPTO_ETH) {
            ivIcon.setImageResource(R.drawable.crypto_eth)
        } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_GST) {
            ivIcon.setImageResource(R.drawable.crypto_gst)
        } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_RBG) {
            ivIcon.setImageResource(R.drawable.crypto_rbg)
        } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_GDC) {
            ivIcon.setImageResource(R.drawable.crypto_gdc)
        }

        val tvSymbol =
            layoutCryptoSendStep1!!.findViewById<TextView>(R.id.crypto_send_step1_tv_symbol)
        tvSymbol.text = cryptoInfo!!.symbol
    }

    /**
     * Fills step 1 with the balance, USD estimate and sender address, and wires its buttons. The
     * listeners read receiverAddress, editSendAmount and gweiValue at click time, not when they
     * are set up.
     */
    private fun setupViewStep1() {
        val tvBalance =
            layoutCryptoSendStep1!!.findViewById<TextView>(R.id.crypto_send_step1_tv_balance)
        tvBalance.text = balance

        val tvUsd =
            layoutCryptoSendStep1!!.findViewById<TextView>(R.id.crypto_send_step1_tv_usd)
        tvUsd.text = "≈" + cryptoInfo!!.usdValue + " USD"

        val tvSendAddr =
            layoutCryptoSendStep1!!.findViewById<TextView>(R.id.crypto_send_step1_tv_addr)
        val eth = gObj.ethereumWallet!!
        tvSendAddr.text = eth.walletAddress

        val tvReceiverAddr =
            layoutCryptoSendStep1!!.findViewById<TextView>(R.id.crypto_send_step1_tv_receive_addr)

        val btnPaste =
            layoutCryptoSendStep1!!.findViewById<ViewThemeButton>(R.id.crypto_send_step1_btn_paste)
        btnPaste.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val content = gObj.getClipboardPaste(this@CryptoSendFragment.context!!)
                // Any non-empty clipboard text is taken as the receiver address without further
                // format checks; an empty clipboard only shows a snackbar.
                if (content.length > 0) {
                    receiverAddress = content
                    tvReceiverAddr.text = receiverAddress
                } else
                    gObj.showSnackBar(
                        activity!!,
                        "Empty Clipboard"
                    )
            }
        })

        val btnNextStep =
            layoutCryptoSendStep1!!.findViewById<Button>(R.id.crypto_send_step1_btn_next_step)
        btnNextStep.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // First gate: the amount must parse as a decimal, so an empty field or "abc" gives
                // null and stops here.
                if (editSendAmount!!.text.toString().toBigDecimalOrNull() == null) {
                    val snackbar = Snackbar.make(
                        activity!!.findViewById(android.R.id.content),
                        R.string.crypto_send_invalid_amount,
                        Snackbar.LENGTH_SHORT
                    )
                    snackbar.show()
                    return
                }

                // Second gate: receiverAddress is only set by the paste button, so the user must
                // paste before going on.
                if (receiverAddress.length == 0) {
                    val snackbar = Snackbar.make(
                        activity!!.findViewById(android.R.id.content),
                        R.string.crypto_send_invalid_receiver,
                        Snackbar.LENGTH_SHORT
                    )
                    snackbar.show()
                    return
                }

                val strAmount = editSendAmount!!.text.toString()
                // Converts the ether amount to wei by scaling by 10^18, e.g. "1.5" becomes
                // 1500000000000000000. toBigInteger drops any fraction of a wei.
                val amountWei =
                    Convert.toWei(strAmount, Convert.Unit.ETHER).toBigInteger()
                Log.d(TAG, "amountWei - " + amountWei)
                // The comparison uses the wei balance carried in CryptoInfo, not the string loaded
                // by the background thread. BigInteger throws NumberFormatException if that string
                // isn't a plain integer.
                val balanceWei = BigInteger(cryptoInfo!!.balanceWei)
                Log.d(TAG, "balanceWei - " + balanceWei)

                // A result of -1 means the balance is smaller than the amount. Sending exactly the
                // whole balance passes this check.
                if (balanceWei.compareTo(amountWei) == -1) {
                    val snackbar = Snackbar.make(
                        activity!!.findViewById(android.R.id.content),
                        R.string.crypto_send_invalid_balance,
                        Snackbar.LENGTH_SHORT
                    )
                    snackbar.show()
                    return
                }

                val dlg: AlertDialog.Builder =
                    AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
                dlg.setTitle(getString(R.string.notice))
                dlg.setMessage(getString(R.string.crypto_send_confirm_msg))
                dlg.setCancelable(false)
                dlg.setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        // Swaps the two layouts in place instead of navigating, so Cancel in step
                        // 2 can return to step 1 with its inputs intact.
                        layoutCryptoSendStep1!!.visibility = View.INVISIBLE
                        layoutCryptoSendStep2!!.visibility = View.VISIBLE
                        // Called on every confirmation, so step 2 always shows the current amount,
                        // receiver and fee, and its buttons get fresh listeners.
                        setupViewStep2()
                    }
                })
                dlg.setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, i: Int) {
                        dialogInterface.cancel()
                    }
                })
                val alertDialog: AlertDialog = dlg.create()

                // Makes the dialog window's own background transparent, so the themed dialog
                // content is what shows.
                alertDialog.getWindow()!!
                    .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                alertDialog.show()
            }
        })

        val tvCryptoSymbol =
            layoutCryptoSendStep1!!.findViewById<TextView>(R.id.crypto_send_step1_edit_symbol)
        tvCryptoSymbol.setText(cryptoInfo!!.symbol)
        // Assigned after the next-step listener above is attached; that is safe because the
        // listener only reads the field when clicked.
        editSendAmount =
            layoutCryptoSendStep1!!.findViewById<EditText>(R.id.crypto_send_step1_edit_send_amount)

        val rbOption1 =
            layoutCryptoSendStep1!!.findViewById<RadioButton>(R.id.crypto_send_step1_rb_option1)
        rbOption1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Reacts only when the click leaves the button checked, so gweiValue follows the
                // selected option.
                if (rbOption1.isChecked)
                    gweiValue = 3
            }
        })

        val rbOption2 =
            layoutCryptoSendStep1!!.findViewById<RadioButton>(R.id.crypto_send_step1_rb_option2)
        rbOption2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (rbOption2.isChecked)
                    gweiValue = 5
            }
        })

        val rbOption3 =
            layoutCryptoSendStep1!!.findViewById<RadioButton>(R.id.crypto_send_step1_rb_option3)
        rbOption3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (rbOption3.isChecked)
                    gweiValue = 10
            }
        })
    }

    /**
     * Shows the transfer summary from the state gathered in step 1. OK starts the transfer for the
     * chosen coin; Cancel swaps back to step 1.
     */
    internal fun setupViewStep2() {
        val tvCryptoSendAddr =
            layoutCryptoSendStep2!!.findViewById<TextView>(R.id.crypto_send_step2_tv_send_addr)
        val eth = gObj.ethereumWallet!!
        tvCryptoSendAddr.text = eth.walletAddress

        val tvCryptoRcvAddr =
            layoutCryptoSendStep2!!.findViewById<TextView>(R.id.crypto_send_step2_tv_rcv_addr)
        tvCryptoRcvAddr.text = receiverAddress

        val tvCryptoAmount =
            layoutCryptoSendStep2!!.findViewById<TextView>(R.id.crypto_send_step2_tv_send_amount)
        tvCryptoAmount.text = editSendAmount!!.text.toString()

        val tvCryptoBalance =
            layoutCryptoSendStep2!!.findViewById<TextView>(R.id.crypto_send_step2_tv_balance)
        tvCryptoBalance.text = balance

        val tvFee =
            layoutCryptoSendStep2!!.findViewById<TextView>(R.id.crypto_send_step2_tv_fee)
        // The fee is shown as the chosen gwei level, e.g. "5 GWEI" for the default.
        tvFee.text = "$gweiValue GWEI"

        val tvEthBalance =
            layoutCryptoSendStep2!!.findViewById<TextView>(R.id.crypto_send_step2_tv_eth_balance)
        // The ETH balance is shown even for token sends, because network fees are paid in ETH.
        tvEthBalance.text = ethBalance

        val tvOrderMsg =
            layoutCryptoSendStep2!!.findViewById<TextView>(R.id.crypto_send_step2_tv_order_msg)
        tvOrderMsg.text = ""
        tvOrderMsg.append(cryptoInfo!!.symbol)
        tvOrderMsg.append(" ")
        tvOrderMsg.append(getString(R.string.crypto_send_order_msg))

        val btnCancel =
            layoutCryptoSendStep2!!.findViewById<ViewThemeButton>(R.id.iew_crypto_send_step2_btn_cancel)
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Returns to step 1 without clearing the amount, receiver or fee choice.
                layoutCryptoSendStep1!!.visibility = View.VISIBLE
                layoutCryptoSendStep2!!.visibility = View.INVISIBLE
            }
        })

        val btnOk =
            layoutCryptoSendStep2!!.findViewById<ViewThemeButton>(R.id.iew_crypto_send_step2_btn_ok)
        btnOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // ETH and GDC transfers are sent from here
                if (cryptoInfo!!.symbol == AppConstant.CRYPTO_ETH) {
                    // Built with the wallet, the sending message and fixed extra arguments; its
                    // completion listener turns the response into the receipt dialog.
                    val ethTask = EtherTransferTask(gObj.ethereumWallet!!, true, getString(R.string.sending_msg), null)
                    ethTask.setOnPostExecuteCompleteListener(object : EtherTransferTask.OnPostExecuteCompleteListener {
                        override fun onPostExecuteComplete(response: String?) {
                            showSentReceipt(response)
                        }
                    })
                    // param: recipient address, amount in ether, unused, crypto type
                    ethTask.execute(receiverAddress, editSendAmount!!.text.toString(), "", cryptoInfo!!.symbol)
                } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_GST) {
                } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_RBG) {
                } else if (cryptoInfo!!.symbol == AppConstant.CRYPTO_GDC) {
                    val strAmount = editSendAmount!!.text.toString()
                    val eth = gObj.ethereumWallet!!
                    // Gets the current gweiValue, so the radio button picked in step 1 sets this
                    // transfer's fee.
                    val tokenTask = ERC20TransferTask(
                        eth,
                        true,
                        this@CryptoSendFragment.getString(R.string.sending_msg),
                        gweiValue,
                        null
                    )
                    tokenTask.setOnPostExecuteCompleteListener(object :
                        ERC20TransferTask.OnPostExecuteCompleteListener {
                        override fun onPostExecuteComplete(response: String) {
                            showSentReceipt(response)
                        }
                    })
                    // Arguments: the GDC contract address from the wallet, the receiver, the
                    // amount as typed (in token units), and the symbol.
                    tokenTask.execute(
                        gObj.ethereumWallet!!.gdcContractAddr,
                        receiverAddress,
                        strAmount,
                        cryptoInfo!!.symbol
                    )
                }
            }
        })
    }

    /**
     * Shows the task response followed by the receipt text. OK leaves the screen through
     * backAndCloseProcedure.
     */
    private fun showSentReceipt(response: String?) {
        // Transfer tasks can finish after the fragment is detached. getString and activity need an
        // attached fragment, so the dialog is skipped then.
        if (!isAdded) return
        val msg =
            response + "\n\n" + getString(R.string.crypto_send_receipt_msg)
        val dlg: AlertDialog.Builder =
            AlertDialog.Builder(
                this@CryptoSendFragment.activity!!,
                R.style.MyDialogTheme
            )
        dlg.setTitle(getString(R.string.notice))
        dlg.setMessage(msg)
        dlg.setCancelable(false)
        dlg.setPositiveButton(
            R.string.ok,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    backAndCloseProcedure()
                }
            })
        val alertDialog: AlertDialog = dlg.create()

        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        alertDialog.show()
    }

    /**
     * Leaves the screen through the activity's back handling. It does nothing while the balance
     * loader thread is still registered in taskThread.
     */
    internal fun backAndCloseProcedure() {
        if (taskThread != null) return

        activity!!.onBackPressed()
    }

    /**
     * newInstance packs the two strings and the CryptoInfo into the arguments Bundle that onCreate
     * reads back. CryptoInfo goes through putSerializable, so it must be Serializable.
     */
    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
        private const val ARG_PARAM3 = "param3"

        @JvmStatic
        fun newInstance(param1: String, param2: String, param3: CryptoInfo) =
            CryptoSendFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                    putSerializable(ARG_PARAM3, param3)
                }
            }
    }
}
