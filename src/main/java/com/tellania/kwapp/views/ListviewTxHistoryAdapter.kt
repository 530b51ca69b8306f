/*
 * Binds each TxHistory entry to a ListView row by copying its five string fields into matching
 * text views, reusing recycled rows when they are offered.
 */
package com.tellania.kwapp.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.tellania.kwapp.R
import com.tellania.kwapp.model.TxHistory

/**
 * One row per GST POINT transaction: date, amount with symbol, status and transaction hash.
 */
class ListviewTxHistoryAdapter(context: Context, private val layout: Int, private val data: ArrayList<TxHistory>)
    : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): TxHistory {
        return data[position]
    }

    /**
     * Ids are positions, so they change when entries are inserted or removed and do not stay
     * stable across data changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Every field is set on each call, so a recycled row is fully overwritten and no stale
        // text carries over between positions.
        val view = convertView ?: inflater.inflate(layout, parent, false)
        val item = data[position]

        view.findViewById<TextView>(R.id.view_history_tv_date).text = item.date
        view.findViewById<TextView>(R.id.view_history_tv_amount).text = item.amount
        view.findViewById<TextView>(R.id.view_history_tv_symbol).text = item.symbol
        view.findViewById<TextView>(R.id.view_history_tv_status).text = item.status
        view.findViewById<TextView>(R.id.view_history_tv_txhash).text = item.txhash
        return view
    }
}
