/*
 * Renders each transaction receipt as one list row. getView reuses or inflates the row layout and
 * labels the row Send or Receive by comparing its ends with the wallet address in GlobalSingleton.
 * It then shows the hash, formats the timestamp and converts the amount through web3UtilFromWei.
 * The adapter reads the list it was given directly, so rows reflect that list whenever the view
 * redraws.
 */
package com.tellania.kwapp.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.Receipt
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ListviewTxHashLogAdapter(var context: Context, private val layout: Int, private val data: ArrayList<Receipt>)
    : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val gObj = GlobalSingleton.getInstance()

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): Receipt {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Recycled rows keep their old text, so every branch below sets each field, including the
        // empty cases; otherwise stale values from an earlier row would show.
        val view = convertView ?: inflater.inflate(layout, parent, false)
        val item = data[position]

        val txDate: TextView = view.findViewById(R.id.listview_txhash_log_date)
        val txState: TextView = view.findViewById(R.id.listview_txhash_state)
        // Direction is judged against the current wallet address; if both ends match, the row
        // shows Send, and if neither does, nothing.
        if (item.from == gObj.ethereumWallet!!.walletAddress) {
            txState.text = "Send"
        } else if (item.to == gObj.ethereumWallet!!.walletAddress) {
            txState.text = "Receive"
        } else {
            txState.text = ""
        }

        val txHash: TextView = view.findViewById(R.id.listview_txhash_log_hash)
        txHash.text = item.hash
        val txAmount: TextView = view.findViewById(R.id.listview_txhash_log_amount)
        val txTokenSymbol: TextView = view.findViewById(R.id.listview_txhash_log_symbol)

        if (item.timeStamp.isNotEmpty()) {
            // timestamp is in seconds
            val date = Date(1000 * item.timeStamp.toLong())
            // SimpleDateFormat uses the device's default time zone, so the same receipt can show
            // different times on different devices.
            txDate.text = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date)
        }
        else {
            txDate.text = ""
        }
        // Token transfers carry a symbol and show amount, rescaled from the token's decimals to 18;
        // plain ether transfers show value. Both are then converted with 18 decimals.
        if (item.tokenSymbol.isNotEmpty()) {
            // For example amount "1500000" with tokenDecimal "6" moves the point 12 places, giving
            // 1500000000000000000. A tokenDecimal above 18 moves the point left, and toBigInteger
            // drops any fractional digits.
            txAmount.text = gObj.web3UtilFromWei(BigDecimal(item.amount).movePointRight(18 - item.tokenDecimal.toInt()).toBigInteger().toString(), 18)
            txTokenSymbol.text = item.tokenSymbol
        } else {
            txAmount.text = gObj.web3UtilFromWei(item.value, 18)
            txTokenSymbol.text = "ETH"
        }
        return view
    }

}
