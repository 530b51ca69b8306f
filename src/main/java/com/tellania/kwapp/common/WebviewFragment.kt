/*
 * Shows a web page inside a fragment, configured entirely by string arguments that onCreate reads
 * from the bundle. param3 becomes the toolbar title, param4 is the URL to load, and param2 decides
 * how the back arrow closes the screen. A non-cancelable progress dialog is shown just before the
 * URL is loaded and is dismissed by the WebViewClient when the page finishes, so the user cannot
 * interact until then. Nothing is loaded when param4 is null or empty.
 */
package com.tellania.kwapp.common

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.views.MyProgressDialog

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
private const val ARG_PARAM3 = "param3"
private const val ARG_PARAM4 = "param4"

/**
 * A simple [Fragment] subclass.
 * Use the [WebviewFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class WebviewFragment : Fragment() {
    private val TAG = "WebviewFragment"
    private var param1: String? = null
    private var param2: String? = null
    private var param3: String? = null
    private var param4: String? = null
    /**
     * Set in onCreate; onCreateView and backAndCloseProcedure both rely on it already being
     * assigned.
     */
    private lateinit var gObj: GlobalSingleton

    private var webView: WebView? = null
    private var progressBar: ProgressBar? = null

    /**
     * Created in onCreateView; shown only when a URL is loaded and dismissed from onPageFinished.
     */
    private var myProgressDialog: MyProgressDialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
            param3 = it.getString(ARG_PARAM3)
            param4 = it.getString(ARG_PARAM4)
        }
        gObj = GlobalSingleton.getInstance()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_webview, container, false)

        val toolbar = view.findViewById<Toolbar>(R.id.webview_toolbar)
        // A null param3, for example when no arguments were supplied, is passed straight through
        // as the title.
        toolbar.setTitle(param3)
        toolbar.setTitleTextColor(gObj.getColor(context!!, android.R.color.white))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                backAndCloseProcedure()
            }
        })

        progressBar = view.findViewById(R.id.webview_progress)
        // The inline progress bar is hidden from the start; loading feedback comes from
        // myProgressDialog instead.
        progressBar!!.setVisibility(View.GONE)
        myProgressDialog = MyProgressDialog(context!!)
        myProgressDialog!!.setMessage("Loading")
        // Not cancelable, so onPageFinished is the only place that removes it.
        myProgressDialog!!.setCancelable(false)

        webView = view.findViewById<WebView>(R.id.webview)
        // Installing a WebViewClient keeps link navigation inside this WebView and supplies the
        // page callbacks used below.
        webView!!.setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(
                view: WebView,
                url: String,
                favicon: Bitmap?
            ) {
                Log.d(TAG, "onPageStarted")
            }

            override fun onPageFinished(view: WebView, url: String) {
                Log.d(TAG, "onPageFinished")
                // Closes the dialog that was shown just before loadUrl.
                myProgressDialog!!.dismiss()
            }
        })
        // Both the null check and the length check must pass; with a missing or empty URL the
        // dialog stays hidden and the WebView stays blank.
        if (param4 != null) {
            if (param4!!.length > 0) {
                Log.d(TAG, param4.toString())
                myProgressDialog!!.show()
                webView!!.loadUrl(param4!!)
            }
        }

        return view
    }

    private fun backAndCloseProcedure() {
        // String?.equals returns false for null, so a missing param2, like any value other than
        // "1", calls finishActivityWithAnimation on the host activity instead of its back handler.
        if (param2.equals("1")) {
            activity!!.onBackPressed()
        } else {
            gObj.finishActivityWithAnimation(activity!!)
        }
    }

    /**
     * All four strings go into the arguments bundle so they survive recreation; onCreate restores
     * them under the same keys.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment WebviewFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String, param3: String, param4: String) =
            WebviewFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                    putString(ARG_PARAM3, param3)
                    putString(ARG_PARAM4, param4)
                }
            }
    }
}
