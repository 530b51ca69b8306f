/*
 * Feeds a list of strings to ListView rows, writing each string into the title view of the given
 * layout.
 */
package com.tellania.kwapp.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.tellania.kwapp.R

/**
 * Menu rows: a label with a right arrow; item ids are list positions.
 */
class ListviewRightDetailAdapter(private val context: Context, private val layout: Int, private val data: ArrayList<String>)
    : BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return data.size
    }

    /**
     * Returns the label text itself, not a model object.
     */
    override fun getItem(position: Int): String {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Recycled rows keep whatever else the layout holds; only the title is rewritten, with the
        // string at that position.
        val view = convertView ?: inflater.inflate(layout, parent, false)
        val title: TextView = view.findViewById(R.id.listview_right_detail_tv_title)
        title.text = data[position]
        return view
    }
}
