/*
 * Fills a list with one row per SearchFileInfo, showing only its first component as a white title.
 * Rows are indexed by position.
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
import com.tellania.kwapp.model.SearchFileInfo

class SearchFileInfoAdapter (private val context: Context, private val layout: Int, private val data: ArrayList<SearchFileInfo>)
    : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val gObj = GlobalSingleton.getInstance()

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): SearchFileInfo {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused as is; the title and its color are reset on every bind.
        val view = convertView ?: inflater.inflate(layout, parent, false)
        // This is positional destructuring, so reordering the properties of SearchFileInfo changes
        // which value is shown.
        val (name, _) = data[position]

        val label: TextView = view.findViewById(R.id.listview_srchfileinfo_tv_title)!!
        label.text = name
        // The color is set on every bind, so recycled rows never keep another color.
        label.setTextColor(gObj.getColor(context, android.R.color.white))

        return view
    }
}
