/*
 * Adapts a list of CryptoInfo to ListView rows, inflating the given layout only when no recycled
 * view is offered and filling its icon and four text fields from the item at that position.
 */
package com.tellania.kwapp.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.tellania.kwapp.AppConstant
import com.tellania.kwapp.R
import com.tellania.kwapp.model.CryptoInfo

/**
 * One row per wallet asset: icon, symbol, description, balance and its USD value.
 */
class ListviewCryptoInfoAdapter(activity: Activity, private val layout: Int, private val data: ArrayList<CryptoInfo>)
    : BaseAdapter() {

    /**
     * Taken once from the activity and reused for every row.
     */
    private val inflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): CryptoInfo {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses convertView when the ListView offers one. Inflating against parent with
        // attachToRoot false gives the row the parent's layout params without adding it.
        val view = convertView ?: inflater.inflate(layout, parent, false)
        val item = data[position]

        val ivIcon: ImageView = view.findViewById(R.id.listview_cryptoinfo_icon)!!
        // Only CRYPTO_GDC gets its own icon; every other symbol, not just ETH, shows the Ether
        // icon.
        if (item.symbol == AppConstant.CRYPTO_GDC) {
            ivIcon.setImageResource(R.drawable.crypto_gdc)
        } else {
            ivIcon.setImageResource(R.drawable.crypto_eth)
        }
        val tvSymbol: TextView = view.findViewById(R.id.listview_cryptoinfo_tv_symbol)!!
        tvSymbol.text = item.symbol
        val tvDesc: TextView = view.findViewById(R.id.listview_cryptoinfo_tv_desc)!!
        tvDesc.text = item.desc
        val tvBalance: TextView = view.findViewById(R.id.listview_cryptoinfo_tv_balance)!!
        tvBalance.text = item.balance
        val tvUsd: TextView = view.findViewById(R.id.listview_cryptoinfo_tv_usd)!!
        // Prefixed with an approximately-equal sign: a usdValue of 12.5 shows as ≈12.5 USD.
        tvUsd.text = "\u2248" + item.usdValue + " USD"
        return view
    }
}
