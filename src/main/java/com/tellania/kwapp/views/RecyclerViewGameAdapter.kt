/*
 * Shows ItemInfo rows in a RecyclerView with an optional trailing footer row. getItemCount adds
 * one slot for the footer, getItemViewType marks that slot, and onCreateViewHolder and
 * onBindViewHolder build and fill the two kinds. Clicks on both kinds go to one ItemClick. Images
 * load through GlobalSingleton after a placeholder is set.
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
 * Rows of games or top-up operators; with a footer, one more "more" row sits at position == list size
 * and its click comes through ItemClick with that position.
 */
class RecyclerViewGameAdapter(private val context: Context, private var list: ArrayList<ItemInfo>?,
                              private val itemHeightPx: Int, private val cornerLevel: Int, private var hasFooter: Boolean)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface ItemClick {
        fun onClick(view: View?, position: Int)
    }

    private val gObj = GlobalSingleton.getInstance()
    private var itemClick: ItemClick? = null

    fun setItemClick(itemClick: ItemClick) {
        this.itemClick = itemClick
    }

    fun isFooter(): Boolean {
        return hasFooter
    }

    fun setFooter(show: Boolean) {
        // Only flips the flag, without notifying RecyclerView; the footer appears or disappears on
        // the next data change notification.
        hasFooter = show
    }

    fun removeFooterView() {
        if (hasFooter) {
            hasFooter = false
            // The footer sat at index list size, for example 5 for five items, so that is the
            // position removed.
            notifyItemRemoved(list?.size ?: 0)
        }
    }

    fun updateRecyclerViewAdapterData(list: ArrayList<ItemInfo>) {
        this.list = list
        notifyDataSetChanged()
    }

    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivImg: ImageView = view.findViewById(R.id.recyclerview_game_iv_img)
        val tvName: TextView = view.findViewById(R.id.recyclerview_game_tv_name)
        val tvDesc: TextView = view.findViewById(R.id.recyclerview_game_tv_desc)
    }

    class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        val size = list?.size ?: 0
        /**
         * The footer slot is added only when there is at least one item: 4 items with a footer
         * give 5, while an empty or null list gives 0.
         */
        return if (hasFooter && size > 0) size + 1 else size
    }

    override fun getItemViewType(position: Int): Int {
        // The position equal to the item count is the footer: with 4 items, positions 0 to 3 are
        // items and 4 is the footer.
        return if (position == (list?.size ?: 0)) VIEW_TYPE_FOOTER else VIEW_TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        if (viewType == VIEW_TYPE_FOOTER) {
            return FooterViewHolder(inflater.inflate(R.layout.recyclerview_game_footer, parent, false))
        }
        val view = inflater.inflate(R.layout.recyclerview_game_item, parent, false)
        // A positive height overrides the layout's row height; zero or less keeps the layout
        // value.
        if (itemHeightPx > 0) {
            view.layoutParams.height = itemHeightPx
        }
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The listener is set before the footer check, so the footer row clicks too.
        // adapterPosition is read at click time, so the reported position stays current after
        // moves.
        holder.itemView.setOnClickListener { v -> itemClick?.onClick(v, holder.adapterPosition) }
        if (holder !is ItemViewHolder) {
            return
        }
        // Only item rows reach here, and they exist only when list is non-null.
        val item = list!![position]
        holder.tvName.text = item.name
        // Games carry a USD price; top-up operators carry the country name instead.
        holder.tvDesc.text = if (item.priceUsd.isNotEmpty()) "${item.priceUsd} USD" else item.desc
        // The placeholder is set first, so a recycled holder does not show the previous row's
        // image while the new one loads.
        holder.ivImg.setImageResource(R.drawable.shape_item_image)
        if (item.imgLink.isNotEmpty()) {
            gObj.asyncDownloadImageWithUrl(context, holder.ivImg, item.imgLink, false, "")
        }
    }

    companion object {
        private const val VIEW_TYPE_ITEM = 0
        private const val VIEW_TYPE_FOOTER = 1
    }
}
