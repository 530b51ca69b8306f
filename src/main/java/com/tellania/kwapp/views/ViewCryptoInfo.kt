/*
 * Drives the wallet's crypto list section inside a given root view. setupViews binds the wallet's
 * cryptoInfoArr from GlobalSingleton to a ListView and opens a detail screen when a row is tapped.
 * The add and clear methods change that same list, which the adapter shares, so callers follow
 * them with refreshCryptoInfo to redraw. setupViews must run first, because before it the list is
 * null and the mutators return without effect.
 */
package com.tellania.kwapp.views

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.constraintlayout.widget.ConstraintLayout
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.common.CommonActivity
import com.tellania.kwapp.model.CryptoInfo

class ViewCryptoInfo(activity: Activity, private val rootView: View) {
    private var parentActivity: Activity? = activity
    private val gObj = GlobalSingleton.getInstance()

    /**
     * This is the same list object the wallet and the adapter hold, so changes here change both.
     */
    private var cryptoInfoArr : ArrayList<CryptoInfo>? = null

    private var adapter: ListviewCryptoInfoAdapter? = null

    private val viewCryptoInfoLayout: ConstraintLayout = rootView.findViewById(R.id.wallet_crypto_layout)

    private var listView: ListView? = null

    private var isSetupViews = false

    fun setupViews() {
        cryptoInfoArr = gObj.ethereumWallet!!.cryptoInfoArr

        listView = viewCryptoInfoLayout.findViewById(R.id.wallet_crypto_listview)
        // Detaches any old adapter before rebinding, so a repeat call with an empty list leaves
        // the view empty instead of showing stale rows.
        if (adapter != null) {
            adapter = null
            listView!!.adapter = adapter
        }
        if (cryptoInfoArr != null) {
            // With an empty list no adapter is made, so refreshCryptoInfo does nothing until
            // setupViews runs again with data.
            if (cryptoInfoArr!!.size > 0) {
                adapter = ListviewCryptoInfoAdapter(parentActivity!!, R.layout.listview_cryptoinfo, cryptoInfoArr!!)
                listView!!.adapter = adapter
                listView!!.onItemClickListener = AdapterView.OnItemClickListener {
                        _, _, pos, _ ->
                    val cryptoInfo = cryptoInfoArr!![pos]
                    CommonActivity.open(parentActivity!!, AppConstant.AT_CRYPTO_INFO_DETAIL, "", "", cryptoInfo, true)
                }
            }
        }
    }

    fun refreshCryptoInfo() {
        if (adapter != null) adapter!!.notifyDataSetChanged()
    }

    fun addCryptoInfoData(cryptoInfo: CryptoInfo?) {
        if (cryptoInfoArr == null) return
        // Null items are ignored.
        if (cryptoInfo != null) cryptoInfoArr!!.add(cryptoInfo)
    }

    fun clearCryptoInfoData() {
        if (cryptoInfoArr == null) return
        if (cryptoInfoArr!!.size > 0) cryptoInfoArr!!.clear()
    }

    fun setupVisibility(visibility: Int) {
        this.viewCryptoInfoLayout.visibility = visibility
    }
}
