/*
 * Lets the user pick an Ethereum keystore file from the directory returned by
 * `gObj.getFilePathHybrid()`, enter its password and load it into the shared wallet. The search
 * button runs `permissionCheck`, which either starts `SearchKeystoreFileTask` at once or requests
 * storage access first, with `onRequestPermissionsResult` resuming the search. The task calls
 * `searchKeystoreFileNew` off the main thread to rebuild `fileListArr`, and then
 * `showKeystoreFileListDialog` lets the user set `selectListIndex`. The next-step button passes
 * the password and the chosen path to `taskThread_confirmWalletKeystore`, which posts the result
 * on EventBus and closes the screen. `fileListArr` and `selectListIndex` are the state that ties
 * these steps together.
 */
package com.tellania.kwapp.common

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.MessageRoute
import com.tellania.kwapp.model.SearchFileInfo
import com.tellania.kwapp.views.MyProgressDialog
import com.tellania.kwapp.views.SearchFileInfoAdapter
import com.tellania.kwapp.views.ViewThemeButton
import com.tellania.kwapp.wallet.EthereumWallet
import com.tellania.kwapp.wallet.LoadWalletTask
import org.greenrobot.eventbus.EventBus

/**
 * A simple [Fragment] subclass.
 * Use the [WalletLoadFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class WalletLoadFragment : Fragment() {
    private val TAG = "WalletLoadFragment"
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Matching keystore files from the last search. A new list replaces it on every search, and
     * both the selection dialog's adapter and the confirm step read it by `selectListIndex`.
     */
    internal var fileListArr: ArrayList<SearchFileInfo>? = null
    private var searchFileInfoAdapter: SearchFileInfoAdapter? = null

    private var progressBar: ProgressBar? = null
    private lateinit var gObj: GlobalSingleton
    private lateinit var editSrchKeystoreFile: EditText
    private lateinit var editKeystorePw: EditText
    private var listViewKeystore: ListView? = null

    private var taskThread: Thread? = null
    /**
     * Index into `fileListArr` of the file picked in the dialog. -1 means no pick, and every
     * successful search resets it to -1, so a new search always needs a new pick.
     */
    internal var selectListIndex = -1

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
        val rootView = inflater.inflate(R.layout.fragment_wallet_load, container, false)

        //----- Toolbar
        val toolbar = rootView.findViewById<Toolbar>(R.id.wallet_load_toolbar)
        toolbar.setTitle(R.string.wallet_load_title)
        toolbar.setTitleTextColor(gObj.getColor(context!!, android.R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // The back arrow closes the screen the same way the confirm flow does, through the
        // activity's back handling.
        toolbar.setNavigationOnClickListener { backAndCloseProcedure() }

        //----- Initialize all Views
        progressBar = rootView.findViewById(R.id.wallet_load_progress)
        editSrchKeystoreFile = rootView.findViewById(R.id.wallet_load_edit_keystore)
        editKeystorePw = rootView.findViewById(R.id.wallet_load_edit_keystore_pw)
        val btnSrchKeystore = rootView.findViewById<ViewThemeButton>(R.id.wallet_load_btn_srch_keystore)
        // The search starts only after the storage read permission is granted.
        btnSrchKeystore.setOnClickListener { permissionCheck() }

        val btnNextStep = rootView.findViewById<Button>(R.id.wallet_load_btn_next_step)
        btnNextStep.setOnClickListener {
            // An empty password makes the button do nothing and shows no message.
            if (editKeystorePw.text.length > 0) {
                // Clear cursor focus
                editKeystorePw.clearFocus()

                // Check conditions for the next step
                if (fileListArr != null && fileListArr!!.size > 0 && selectListIndex >= 0) {
                    val inputKeystorePw = editKeystorePw.text.toString()
                    val filePath = fileListArr!![selectListIndex].filePath

                    // Generate a ethereumWallet based on keystore
                    taskThread_confirmWalletKeystore(inputKeystorePw, filePath)

                } else {
                    val message = getString(R.string.invalid_action)
                    Snackbar.make(activity!!.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
                }
            }
        }
        return rootView
    }

    /**
     * Interrupts `taskThread` if it is still running when the fragment detaches, then drops the
     * reference.
     */
    override fun onDetach() {
        super.onDetach()

        if (taskThread != null) {
            if (taskThread!!.isAlive) {
                taskThread!!.interrupt()
            }
            taskThread = null
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only the first grant result is checked, which matches the single permission requested in
        // `permissionCheck`.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Permission Granted =================")

            // Only the storage request code restarts the search. Any other granted code is only
            // logged.
            when (requestCode) {
                AppConstant.RC_READ_FILE_STORAGE -> {
                    val searchKeystoreFileTask = SearchKeystoreFileTask(activity!!, this, true, "Searching...")
                    searchKeystoreFileTask.setOnPostExecuteCompleteListener(object : SearchKeystoreFileTask.OnPostExecuteCompleteListener {
                        override fun onPostExecuteComplete(response: String) {
                            // Any response other than "true" ends in the "not found" alert. That
                            // includes "false" and the empty string that the task returns on an
                            // exception.
                            if (response == "true") {
                                selectListIndex = -1
                                showKeystoreFileListDialog()

                            } else {
                                val message = "No keystore file found."
                                gObj.showAlertDialog(activity, getString(R.string.notice), message, AppConstant.alertBtnOK)
                            }
                        }
                    })
                    // The two string arguments are never read by `doInBackground`.
                    searchKeystoreFileTask.execute("0", "0")
                }
            }
        } else {
            Log.d(TAG, "Permission Denied - RC: " + requestCode)
            Snackbar.make(activity!!.findViewById(android.R.id.content), R.string.permission_denied, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * Starts the keystore search if storage read access is already granted. Otherwise it asks for
     * it, and the search then continues in `onRequestPermissionsResult` with the same listener
     * logic.
     */
    private fun permissionCheck() {
        Log.d(TAG, "permissionCheck =================================")
        if ((ContextCompat.checkSelfPermission(context!!, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            Log.d(TAG, "permissionCheck : PERMISSION_GRANTED")
            val searchKeystoreFileTask = SearchKeystoreFileTask(activity!!, this, true, "Searching...")
            searchKeystoreFileTask.setOnPostExecuteCompleteListener(object : SearchKeystoreFileTask.OnPostExecuteCompleteListener {
                override fun onPostExecuteComplete(response: String) {
                    if (response == "true") {
                        selectListIndex = -1
                        showKeystoreFileListDialog()

                    } else {
                        val message = "No keystore file found."
                        gObj.showAlertDialog(activity, getString(R.string.notice), message, AppConstant.alertBtnOK)
                    }
                }
            })
            searchKeystoreFileTask.execute("0", "0")

        } else {
            Log.d(TAG, "permissionCheck : PERMISSION_DENIED")
            requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                AppConstant.RC_READ_FILE_STORAGE
            )
        }
    }

    /**
     * Rebuilds `fileListArr` from the non-directory entries in the hybrid file path whose names
     * start with "UTC--20". It returns true only if at least one entry matches. For example,
     * "UTC--2019…", "notes.txt" and a folder named "UTC--2020x" yield a list of one, and the
     * method returns true. It runs on the task's background thread.
     */
    private fun searchKeystoreFileNew(): Boolean {
        Log.d(TAG, "searchKeystoreFileNew =================================")
        var isKeystoreFileExist = false

        try {
            val filePath = gObj.getFilePathHybrid()
            // If the path is null, the old list stays in place and the method returns false.
            if (filePath != null) {
                // `File.listFiles()` returns null when the path is not a readable directory. In
                // that case the old list is also kept.
                if (filePath.listFiles() != null) {
                    if (fileListArr != null) {
                        fileListArr!!.clear()
                        fileListArr = null
                    }
                    fileListArr = ArrayList()

                    // An empty directory leaves the new list empty, so the method returns false.
                    if (filePath.listFiles()!!.size > 0) {
                        for (xFile in filePath.listFiles()!!) {
                            if (!xFile.isDirectory) {
                                val fileName = xFile.name
                                val filePath2 = xFile.path
                                Log.d(TAG, "file name: " + fileName)

                                if (fileName.startsWith("UTC--20")) {
                                    val fileInfo = SearchFileInfo(fileName, filePath2)
                                    fileListArr!!.add(fileInfo)
                                }
                            }
                        }

                    }

                    if (fileListArr!!.size > 0) {
                        // Destructuring takes the first component of `SearchFileInfo`, which is
                        // the file name passed first at construction above.
                        val (firstFileName) = fileListArr!![0]
                        Log.d(TAG, "KeyStore File: " + firstFileName)
                        selectListIndex = -1
                        isKeystoreFileExist = true

                    } else {
                        Log.d(TAG, "No files found ================")
                    }

                } else {
                    Log.d(TAG, "invalid filePath ================")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d(TAG, "================ Exception - " + e.message)
        }

        return isKeystoreFileExist
    }

    /**
     * Shows a non-cancelable picker bound directly to `fileListArr`. Tapping a row records its
     * index in `selectListIndex` and shows its name in the dialog's text field, and OK copies that
     * name into the main screen's keystore field.
     */
    private fun showKeystoreFileListDialog() {
        val inflater = activity!!.layoutInflater
        val rootView = inflater.inflate(R.layout.view_select_list, null)
        val selectLayout: LinearLayout
        val editText: EditText
        val listView: ListView
        selectLayout = rootView.findViewById(R.id.view_select_list_layout2)
        // The picker layout has a second section that is hidden here, leaving the text field and
        // the list.
        selectLayout.visibility = View.GONE
        editText = rootView.findViewById(R.id.view_select_list_edit)
        listView = rootView.findViewById(R.id.view_select_list_listview)
        listViewKeystore = listView
        listViewKeystore!!.adapter = null
        searchFileInfoAdapter = null

        searchFileInfoAdapter = SearchFileInfoAdapter(context!!, R.layout.listview_searchfileinfo, fileListArr!!)
        listViewKeystore!!.adapter = searchFileInfoAdapter
        listViewKeystore!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The index is stored when a row is tapped, not when OK is pressed, so a pick made
                // before Cancel still stands.
                if (fileListArr!!.size > 0) {
                    selectListIndex = position
                    editText.setText(fileListArr!![position].fileName)
                }
            }
        }
        val builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
        builder.setView(rootView)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok)) { dialog, which ->
            if (editText.length() > 0) {
                editSrchKeystoreFile.setText(editText.text)
            }
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel)) { dialog, which -> }
        // The window background is made transparent so that only the dialog theme's own layout is
        // drawn.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Loads the keystore into the singleton's wallet, creating the wallet on first use and reusing
     * it afterwards. The task receives the password, the file path and the `WALLET_KEYSTORE` mode.
     * A "true" response shows a completion dialog, and any other response is reported as a wrong
     * password.
     */
    private fun taskThread_confirmWalletKeystore(inputKeystorePw: String, filePath: String) {
        if (gObj.ethereumWallet == null) {
            gObj.ethereumWallet = EthereumWallet()
        }

        val task = LoadWalletTask(activity!!, gObj.ethereumWallet!!, true, "Loading keystore file...", null)
        task.setOnPostExecuteCompleteListener(object : LoadWalletTask.OnPostExecuteCompleteListener {
            override fun onPostExecuteComplete(response: String) {
                if (response == "true") {
                    //----- Complete message
                    val builder = AlertDialog.Builder(activity!!, R.style.MyDialogTheme)
                    builder.setTitle(getString(R.string.notice))
                    builder.setMessage(getString(R.string.wallet_keystore_complete))
                    builder.setCancelable(false)
                    val dialog = builder.create()
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok)) { dialog, which ->
                        dialog.dismiss()

                        // Sends the password and the `SearchFileInfo` at the current
                        // `selectListIndex` to subscribers, then leaves the screen. The entry is
                        // read when OK is pressed, not when the load started.
                        EventBus.getDefault().post(MessageRoute(AppConstant.EB_SEARCH_KEYSTORE_LOAD_CONFIRM, inputKeystorePw, fileListArr!![selectListIndex], null))
                        backAndCloseProcedure()
                    }
                    dialog.show()

                } else {
                    val message = getString(R.string.invalid_password)
                    Snackbar.make(activity!!.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
                }
            }
        })
        task.execute(inputKeystorePw, filePath, AppConstant.WALLET_KEYSTORE)
    }

    private fun backAndCloseProcedure() {
        activity!!.onBackPressed()
    }

    private fun setupViews(rootView: View) {

    }

    /**
     * Runs the keystore search in the background, behind an optional spinner dialog, and sends
     * "true", "false" or "" (on an exception) to a single listener on the main thread.
     */
    private class SearchKeystoreFileTask(activity: Activity, private val fragment: WalletLoadFragment, isShowProgress: Boolean, loadingMsg: String) : AsyncTask<String, Void, String>() {
        private val TAG = "SearchKeystoreFileTask"

        private var progressDialog: MyProgressDialog? = null
        private var loadingMsg = ""
        private var isShowProgress = false
        private var listener: OnPostExecuteCompleteListener? = null
        /**
         * Makes sure the listener fires at most once for each task instance.
         */
        private var isExecuteListener = false

        init {
            this.loadingMsg = ""
            this.isShowProgress = isShowProgress
            this.loadingMsg = loadingMsg
            // The dialog is created even when `isShowProgress` is false. It is then never shown,
            // but `onPostExecute` still dismisses it.
            progressDialog = MyProgressDialog(activity)
        }

        interface OnPostExecuteCompleteListener {
            fun onPostExecuteComplete(response: String)
        }

        fun setOnPostExecuteCompleteListener(listener: OnPostExecuteCompleteListener) {
            this.listener = listener
        }

        override fun onPreExecute() {
            Log.d(TAG, "onPreExecute")
            if (isShowProgress) {
                progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                progressDialog!!.setMessage(loadingMsg)
                progressDialog!!.setCancelable(false)
                progressDialog!!.show()
            }
            super.onPreExecute()
        }

        override fun doInBackground(vararg param: String): String? {
            Log.d(TAG, "doInBackground - Working...")
            try {
                // Waits 500 ms before searching. An interrupt during the wait lands in the catch
                // block and yields "".
                Thread.sleep(500)

                // The search writes the fragment's `fileListArr` and `selectListIndex` from this
                // background thread. The listener reads them later on the main thread.
                return if (fragment.searchKeystoreFileNew()) {
                    "true"

                } else {
                    "false"
                }

            } catch (e: Exception) {
                e.printStackTrace()
                Log.d(TAG, e.message)
                return ""
            }
        }

        override fun onPostExecute(result: String) {
            Log.d(TAG, "onPostExecute - " + result)
            if (listener != null) {
                if (!isExecuteListener) {
                    isExecuteListener = true
                    // The listener runs before the spinner is dismissed, so any dialog it opens
                    // appears while the spinner is still showing and only then is the spinner
                    // removed.
                    listener!!.onPostExecuteComplete(result)
                }
            }
            if (progressDialog != null) {
                progressDialog!!.dismiss()
                // Setting the dialog to null makes a second dismissal a no-op.
                progressDialog = null
            }
            super.onPostExecute(result)
        }
    }

    companion object {
        private val ARG_PARAM1 = "param1"
        private val ARG_PARAM2 = "param2"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment WalletLoadFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String): WalletLoadFragment {
            // The two parameters travel through the fragment arguments Bundle, so they are
            // recreated with the fragment and read back in `onCreate`.
            val fragment = WalletLoadFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putString(ARG_PARAM2, param2)
            fragment.arguments = args
            return fragment
        }
    }
}
