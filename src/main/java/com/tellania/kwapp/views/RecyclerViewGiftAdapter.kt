/*
 * Binds ItemInfo entries to RecyclerView rows of one kind, choosing per item which fields to show.
 * It loads each image through GlobalSingleton and passes row clicks, with their current position,
 * to the registered ItemClick.
 */
package com.tellania.kwapp.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tellania.kwapp.GlobalSingleton
import com.tellania.kwapp.R
import com.tellania.kwapp.model.ItemInfo

/**
 * Rows of gift-card brands (brandName, desc) or gift products (name, priceUsd).
 */
class RecyclerViewGiftAdapter(private val context: Context, private val list: ArrayList<ItemInfo>?,
                              private val itemHeightPx: Int, private val cornerLevel: Int)
    : RecyclerView.Adapter<RecyclerViewGiftAdapter.ViewHolder>() {

    interface ItemClick {
        fun onClick(view: View, position: Int)
    }

    private val gObj = GlobalSingleton.getInstance()
    private var itemClick: ItemClick? = null

    fun setItemClick(itemClick: ItemClick) {
        this.itemClick = itemClick
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivImg: ImageView = view.findViewById(R.id.recyclerview_gift_iv_img)
        val tvName: TextView = view.findViewById(R.id.recyclerview_gift_tv_name)
        val tvDesc: TextView = view.findViewById(R.id.recyclerview_gift_tv_desc)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.recyclerview_gift_item, parent, false)
        // A positive height overrides the layout's height for every row; zero or less keeps the
        // layout value.
        if (itemHeightPx > 0) {
            view.layoutParams.height = itemHeightPx
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list!![position]
        // The two fields are chosen independently: an item with a name but no priceUsd shows the
        // name over desc. Unlike the game adapter, the price is shown without a USD suffix.
        holder.tvName.text = if (item.name.isNotEmpty()) item.name else item.brandName
        holder.tvDesc.text = if (item.priceUsd.isNotEmpty()) item.priceUsd else item.desc
        // The placeholder is set before the async load, so a recycled row does not keep the
        // earlier item's image.
        holder.ivImg.setImageResource(R.drawable.shape_item_image)
        if (item.imgLink.isNotEmpty()) {
            gObj.asyncDownloadImageWithUrl(context, holder.ivImg, item.imgLink, false, "")
        }
        // adapterPosition is read when the row is clicked, not when it is bound, so it follows
        // later inserts and moves.
        holder.itemView.setOnClickListener { v -> itemClick?.onClick(v, holder.adapterPosition) }
    }
}
