/*
 * Lets the user type a wallet password twice and creates an Ethereum wallet from it, either a
 * mnemonic wallet through GenerateWalletTask or a keystore file that web3j writes on a plain
 * background thread. The Create button checks the two password fields and starts the mnemonic
 * path. The keystore path goes through permissionCheck and onRequestPermissionsResult to
 * taskThread_generateWallet. Both paths fill the shared gObj.ethereumWallet and, once the user
 * confirms, post a MessageRoute on the default EventBus and leave through backAndCloseProcedure.
 * onCreate sets up BouncyCastle before any generation can start, and onDetach stops a worker that
 * is still running.
 */
package com.tellania.kwapp.common

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.MessageRoute
import com.tellania.kwapp.model.SearchFileInfo
import com.tellania.kwapp.views.ViewThemeButton
import com.tellania.kwapp.wallet.EthereumWallet
import com.tellania.kwapp.wallet.GenerateWalletTask
import java.io.File
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.Security
import kotlin.jvm.JvmStatic
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.greenrobot.eventbus.EventBus
import org.web3j.crypto.CipherException
import org.web3j.crypto.WalletUtils

/**
 * A simple [Fragment] subclass.
 * Use the [WalletCreateFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class WalletCreateFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    /**
     * Assigned in onCreate. setupViews already calls gObj.getColor, so it depends on the Fragment
     * lifecycle running onCreate before onCreateView.
     */
    lateinit var gObj: GlobalSingleton
    /**
     * The log tag comes from the runtime class's simple name, so a subclass logs under its own
     * name.
     */
    val TAG = this.javaClass.simpleName
    /**
     * The three input fields are bound in setupViews and stay null until onCreateView has run.
     * Every method that reads them uses !!, so none of them may run before the view exists.
     */
    private var etWalletName: EditText? = null
    private var etWalletPw: EditText? = null
    private var etWalletPwConfirm: EditText? = null
    /**
     * Shown while the keystore worker runs. It is hidden on the UI thread when the worker finishes
     * or fails.
     */
    var progressBar: ContentLoadingProgressBar? = null
    /**
     * Holds the keystore worker so that onDetach and showExceptionMsg can interrupt it and drop
     * it. It is null when no worker is tracked.
     */
    var taskThread: Thread? = null

    /**
     * Written by the keystore worker with the generated file's name and full path. It is then sent
     * as the payload of the EB_SEARCH_KEYSTORE_LOAD_CONFIRM event.
     */
    var searchFileInfo: SearchFileInfo? = null

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment WalletCreateFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            WalletCreateFragment().apply {
                // These keys must match the getString calls in onCreate, or the values come back
                // null.
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }

        gObj = GlobalSingleton.getInstance()
        // Runs before the view exists, so the provider check happens before the user can start any
        // key generation from this screen.
        setupBouncyCastle()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_wallet_create, container, false)
        // Binds the fields and listeners. It needs gObj and the context, which onCreate and
        // attachment already supply.
        setupViews(rootView)
        return rootView
    }

    override fun onDetach() {
        super.onDetach()

        // Interrupting only sets the worker's interrupt flag. Clearing the reference means a later
        // call sees no worker.
        if (taskThread != null) {
            if (taskThread!!.isAlive) {
                taskThread!!.interrupt()
            }
            taskThread = null
        }
    }

    /**
     * Only the first grant result is checked, which matches the single permission that
     * permissionCheck requests. An empty grantResults array, as in a cancelled request, falls to
     * the denied branch whatever the request code.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "onRequestPermissionsResult - Permission Granted =================")
            if (requestCode == AppConstant.RC_WRITE_FILE_STORAGE) {
                // Checks the permission again before starting generation. Then it reads the
                // password field as it stands now, not as it was when the request was made.
                if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    val pw = etWalletPw!!.text.toString()
                    if (pw.isNotEmpty()) {
                        taskThread_generateWallet(pw)
                    } else {
                        val view = activity!!.findViewById<View>(android.R.id.content)
                        Snackbar.make(view, getString(R.string.invalid_password), Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        } else {
            // Any denial shows permission_denied, including denials for request codes other than
            // RC_WRITE_FILE_STORAGE.
            Log.d(TAG, "Permission Denied - RC: $requestCode")
            val view = activity!!.findViewById<View>(android.R.id.content)
            Snackbar.make(view, R.string.permission_denied, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun setupViews(rootView: View) {
        // ========================================================================================
        // Toolbar.
        // ========================================================================================
        val toolbar = rootView.findViewById<Toolbar>(R.id.wallet_create_toolbar)
        // The toolbar title, colour, icon and back action are set in code rather than by the
        // layout.
        toolbar.setTitle(R.string.wallet_create_title)
        toolbar.setTitleTextColor(gObj.getColor(context!!, android.R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // The navigation arrow closes the screen the same way the dialogs' OK buttons do.
        toolbar.setNavigationOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                backAndCloseProcedure()
            }
        })


        // ========================================================================================
        // ContentLoadingProgressBar.
        // ========================================================================================
        progressBar = rootView.findViewById(R.id.wallet_create_progressbar)


        // ========================================================================================
        // EditTexts.
        // ========================================================================================
        etWalletName = rootView.findViewById(R.id.wallet_create_edit_name)
        etWalletPw = rootView.findViewById(R.id.wallet_create_edit_pw)
        etWalletPwConfirm = rootView.findViewById(R.id.wallet_create_edit_pw_confrim)


        // ========================================================================================
        // Buttons.
        // ========================================================================================
        val btnCreate = rootView.findViewById<Button>(R.id.wallet_create_btn)
        btnCreate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Checks run in this order: both fields non-empty, then both equal, then generate.
                // For example "abc" and "abd" show invalid_password_confirm, while an empty field
                // shows invalid_password before the two are compared.
                if ((etWalletPw!!.text.toString().isNotEmpty() && etWalletPwConfirm!!.text.toString().isNotEmpty())) {
                    if (etWalletPw!!.text.toString() == etWalletPwConfirm!!.text.toString()) {     // 입력한 인증 패스워드와 인증 패스워드확인 과 같다면
                        val pw = etWalletPw!!.text.toString()
                        if (pw.isNotEmpty()) {
                            // The Create button always takes the mnemonic path, never the
                            // keystore-file path.
                            taskThread_generateBip39Wallet(pw)
                        } else {
                            val view = activity!!.findViewById<View>(android.R.id.content)
                            Snackbar.make(view, getString(R.string.invalid_password), Snackbar.LENGTH_LONG).show()
                        }
                    } else {        // 입력한 인증 패스워드와 인증 패스워드확인 과 같지 않다면
                        val view = activity!!.findViewById<View>(android.R.id.content)
                        Snackbar.make(view, getString(R.string.invalid_password_confirm), Snackbar.LENGTH_LONG).show()
                    }
                } else {            // 공란이면
                    val view = activity!!.findViewById<View>(android.R.id.content)
                    Snackbar.make(view, getString(R.string.invalid_password), Snackbar.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * When no provider is registered under the BouncyCastle name, it returns without adding one.
     * When the registered provider is exactly BouncyCastleProvider, nothing changes. Only a
     * different class registered under that name is replaced.
     */
    private fun setupBouncyCastle() {
        val provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) ?: return
        if (provider.javaClass == BouncyCastleProvider::class.java) {
            return  // BouncyCastle is already registered.
        } else {
            // Replace the registered "BC" provider with BouncyCastle at the highest priority.
            Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME)
            // Position 1 is the highest priority, so lookups that name no provider find this one
            // before any other.
            Security.insertProviderAt(BouncyCastleProvider(), 1)
        }
    }

    /**
     * Shows the mnemonic result in a dialog that cannot be cancelled. The text is walletSeed, a
     * blank line, then "password: " and walletPw, and the Copy button puts the same string on the
     * clipboard. It is called only after GenerateWalletTask reports "true".
     */
    private fun showBip39WalletCreateDone() {
        val inflater = activity!!.layoutInflater
        // The view is inflated with a null parent because the dialog owns it through setView.
        val alertView = inflater.inflate(R.layout.view_mnemonic, null)
        val seedWithPw = gObj.ethereumWallet!!.walletSeed + "\n\npassword: " + gObj.ethereumWallet!!.walletPw
        val tvSeed: TextView = alertView.findViewById(R.id.view_mnemonic_tv_seed)
        tvSeed.text = seedWithPw
        val btnCopy: ViewThemeButton = alertView.findViewById(R.id.view_mnemonic_btn_copy)
        btnCopy.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                gObj.setClipboardCopy(context!!, "WalletSeed", seedWithPw)
                gObj.showSnackBar(activity!!, "Copy complete!")
            }
        })

        val builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
        builder.setView(alertView)
        // Since the dialog can't be dismissed by tapping outside or pressing back, OK is the only
        // way out, and that keeps the event post from being skipped.
        builder.setCancelable(false)
        val alert = builder.create()
        // A transparent window background lets the inflated layout's own background show.
        alert.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                DialogInterface.OnClickListener { dialog, which ->
                    alert.dismiss()
                    // The event is posted before the screen is closed. It carries an empty payload
                    // because the seed already sits in gObj.ethereumWallet.
                    EventBus.getDefault().post(MessageRoute(AppConstant.EB_MNEMONIC_LOAD_CONFIRM, ""))
                    backAndCloseProcedure()
                })
        alert.show()
    }

    /**
     * When write permission is already granted, it starts keystore generation right away.
     * Otherwise it asks the activity for the permission with RC_WRITE_FILE_STORAGE, and the answer
     * is handled in onRequestPermissionsResult.
     */
    private fun permissionCheck() {
        Log.d(TAG, "permissionCheck =================================")
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED) {
            // Already permission granted.
            Log.d(TAG, "permissionCheck : PERMISSION_GRANTED")

            val pw = etWalletPw!!.text.toString()
            if (pw.isNotEmpty()) {
                taskThread_generateWallet(pw)
            } else {
                val view = activity!!.findViewById<View>(android.R.id.content)
                // Reached when the password field is empty, so no worker is started.
                Snackbar.make(view, getString(R.string.invalid_password), Snackbar.LENGTH_LONG).show()
            }
        } else {
            Log.d(TAG, "permissionCheck : PERMISSION_DENIED")
            ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), AppConstant.RC_WRITE_FILE_STORAGE)
        }
    }

    /**
     * A keystore variant that runs GenerateWalletTask with WALLET_KEYSTORE instead of a raw
     * thread. Only the exact string "true" counts as success, and any other response shows
     * invalid_password.
     */
    private fun generateWalletTask(pw: String) {
        etWalletName!!.clearFocus()
        etWalletPw!!.clearFocus()
        etWalletPwConfirm!!.clearFocus()

        // The shared wallet is created lazily so the task has an object to fill. An existing
        // wallet is reused, not replaced.
        if (gObj.ethereumWallet == null) {
            gObj.ethereumWallet = EthereumWallet()
        }

        val task = GenerateWalletTask(activity!!, gObj.ethereumWallet!!, true, "Generate Wallet...", null)
        task.setOnPostExecuteCompleteListener(object : GenerateWalletTask.OnPostExecuteCompleteListener {
            override fun onPostExecuteComplete(response: String) {
                if (response.equals("true")) {
                    val builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
                    builder.setTitle(getString(R.string.notice))
                    // The dialog shows walletKeystoreName as the task left it on the shared
                    // wallet.
                    builder.setMessage(getString(R.string.wallet_create_complete) + "\n\n" + gObj.ethereumWallet!!.walletKeystoreName)
                    builder.setCancelable(false)
                    builder.setPositiveButton(R.string.ok) { dialog, which ->
                        EventBus.getDefault().post(MessageRoute(AppConstant.EB_SEARCH_KEYSTORE_LOAD_CONFIRM, pw, searchFileInfo, null))
                        backAndCloseProcedure()
                    }
                    builder.show()
                } else {
                    val view = activity!!.findViewById<View>(android.R.id.content)
                    Snackbar.make(view, getString(R.string.invalid_password), Snackbar.LENGTH_LONG).show()
                }
            }
        })
        task.execute(pw, AppConstant.WALLET_KEYSTORE)
    }

    /**
     * Shows the progress bar, then on a new thread writes a keystore file into the directory from
     * getFilePathHybrid. It then loads that file back into gObj.ethereumWallet with the same
     * password. Every view change goes through runOnUiThread because the worker cannot touch
     * views.
     */
    private fun taskThread_generateWallet(pw: String) {
        Log.d(TAG, "taskThread_generateWallet =================================")
        etWalletName!!.clearFocus()
        etWalletPw!!.clearFocus()
        etWalletPwConfirm!!.clearFocus()

        gObj.showProgress(activity!!, progressBar!!, true)

        // The old reference is dropped without interrupting that thread, so an earlier worker
        // keeps running untracked.
        if (taskThread != null) {
            taskThread = null
        }

        taskThread = Thread(Runnable {
            try {
                val path = gObj.getFilePathHybrid()
                if (path != null) {
                    Log.e(TAG, "path.getPath(): " + path.getPath())
                    // web3j encrypts a fresh key pair with the light scrypt parameters, writes the
                    // JSON keystore into that directory and returns only the file name.
                    val fileName = WalletUtils.generateLightNewWalletFile(pw, File(path.toString()))
                    Log.e(TAG, "generateWallet: " + path.getPath() + "/" + fileName)

                    if (gObj.ethereumWallet == null) {
                        gObj.ethereumWallet = EthereumWallet()
                    }

                    // The full path is the directory plus "/" plus the name, so a directory D and
                    // a returned name N give "D/N". The same string is passed to loadWallet below.
                    searchFileInfo = SearchFileInfo(fileName, path.getPath() + "/" + fileName)
                    // Decrypts the file just written with the same password. The boolean it
                    // returns chooses between the success dialog and the invalid_password
                    // snackbar.
                    val loadWallet = gObj.ethereumWallet!!.loadWallet(pw, path.getPath() + "/" + fileName)
                    // Dialogs and snackbars must be built on the main thread.
                    activity!!.runOnUiThread(object: Runnable {
                        override fun run() {
                            gObj.showProgress(activity!!, progressBar!!, false)
                            if (loadWallet) {
                                val builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
                                builder.setTitle(getString(R.string.notice))
                                builder.setMessage(getString(R.string.wallet_create_complete) + "\n\n" + searchFileInfo!!.fileName)
                                builder.setCancelable(false)
                                val alert = builder.create()
                                // A transparent background keeps the dialog's look consistent with
                                // the mnemonic result dialog.
                                alert.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                                alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                                        DialogInterface.OnClickListener { dialog, which ->
                                            alert.dismiss()
                                            // Sends the password and the new file's info so a
                                            // receiver can open the keystore without asking for
                                            // them again.
                                            EventBus.getDefault().post(MessageRoute(AppConstant.EB_SEARCH_KEYSTORE_LOAD_CONFIRM, pw, searchFileInfo, null))
                                            backAndCloseProcedure()
                                        })
                                alert.show()
                            } else {
                                val view = activity!!.findViewById<View>(android.R.id.content)
                                Snackbar.make(view, getString(R.string.invalid_password), Snackbar.LENGTH_LONG).show()
                            }
                        }
                    })
                }

                // 작업 완료 후 쓰레드 종료.
                if (taskThread != null) {
                    // This code runs on the worker itself, so taskThread is the current thread.
                    // The interrupt only flags it, and the reference is cleared because the work
                    // is done.
                    if (taskThread!!.isAlive) {
                        taskThread!!.interrupt()
                    }
                    taskThread = null
                }
            }
            catch (e: NoSuchAlgorithmException) {
                // Each listed checked exception from generation or loading ends in
                // showExceptionMsg. Exceptions of other types are not caught here.
                e.printStackTrace()
                showExceptionMsg(e.message!!)
            }
            catch (e: NoSuchProviderException) {
                e.printStackTrace()
                showExceptionMsg(e.message!!)
            }
            catch (e: InvalidAlgorithmParameterException) {
                e.printStackTrace()
                showExceptionMsg(e.message!!)
            }
            catch (e: IOException) {
                e.printStackTrace()
                showExceptionMsg(e.message!!)
            }
            catch (e: CipherException) {
                e.printStackTrace()
                showExceptionMsg(e.message!!)
            }
        })
        taskThread!!.start()
    }

    /**
     * Called from the worker. It posts the progress hide and the message to the UI thread, then
     * clears taskThread on the calling thread.
     */
    fun showExceptionMsg(message: String) {
        activity!!.runOnUiThread(object: Runnable {
            override fun run() {
                gObj.showProgress(activity!!, progressBar!!, false)
                val view = activity!!.findViewById<View>(android.R.id.content)
                Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
            }
        })

        if (taskThread != null) {
            if (taskThread!!.isAlive) {
                taskThread!!.interrupt()
            }
            taskThread = null
        }
    }

    /**
     * The mnemonic path started by the Create button. It runs GenerateWalletTask with
     * WALLET_MNEMONIC on the shared wallet, and on "true" opens the seed dialog.
     */
    private fun taskThread_generateBip39Wallet(pw: String) {
        Log.d(TAG, "taskThread_generateBip39Wallet =================================")
        etWalletName!!.clearFocus()
        etWalletPw!!.clearFocus()
        etWalletPwConfirm!!.clearFocus()

        // The wallet is created only when gObj has none, so a wallet already held by gObj is the
        // one the task fills.
        if (gObj.ethereumWallet == null) {
            gObj.ethereumWallet = EthereumWallet()
        }

        val task = GenerateWalletTask(activity!!, gObj.ethereumWallet!!, true, "Generate Wallet...", null)
        task.setOnPostExecuteCompleteListener(object : GenerateWalletTask.OnPostExecuteCompleteListener {
            override fun onPostExecuteComplete(response: String) {
                if (response == "true") {
                    showBip39WalletCreateDone()
                } else {
                    val view = activity!!.findViewById<View>(android.R.id.content)
                    Snackbar.make(view, getString(R.string.invalid_password), Snackbar.LENGTH_LONG).show()
                }
            }
        })
        task.execute(pw, AppConstant.WALLET_MNEMONIC)
    }

    /**
     * Leaves this screen through the host activity's back handling.
     */
    fun backAndCloseProcedure() {
        activity!!.onBackPressed()
    }
}
