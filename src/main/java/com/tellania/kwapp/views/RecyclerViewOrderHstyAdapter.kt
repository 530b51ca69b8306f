/*
 * Binds OrderHistory entries to RecyclerView rows. Each holder is sized once at creation, then
 * bound with text, a placeholder and an async image load. Row clicks report the holder's current
 * adapter position to the registered ItemClick.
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
import com.tellania.kwapp.model.OrderHistory

/**
 * Order history rows: image (widthPx wide), product name, date and status, price.
 */
class RecyclerViewOrderHstyAdapter(private val context: Context, private val list: ArrayList<OrderHistory>?,
                                   private val widthPx: Int, private val cornerLevel: Int)
    : RecyclerView.Adapter<RecyclerViewOrderHstyAdapter.ViewHolder>() {

    interface ItemClick {
        fun onClick(view: View?, position: Int)
    }

    private val gObj = GlobalSingleton.getInstance()
    private var itemClick: ItemClick? = null

    fun setItemClick(itemClick: ItemClick) {
        this.itemClick = itemClick
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivImg: ImageView = view.findViewById(R.id.recyclerview_order_hsty_iv_img)
        val tvName: TextView = view.findViewById(R.id.recyclerview_order_hsty_tv_name)
        val tvDate: TextView = view.findViewById(R.id.recyclerview_order_hsty_tv_date)
        val tvPrice: TextView = view.findViewById(R.id.recyclerview_order_hsty_tv_price)
    }

    override fun getItemCount(): Int {
        return list?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(context).inflate(R.layout.recyclerview_order_hsty_item, parent, false))
        // Only the image's width changes, once per created holder; zero or less keeps the layout's
        // width.
        if (widthPx > 0) {
            holder.ivImg.layoutParams.width = widthPx
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = list!![position]
        holder.tvName.text = order.productName
        // Date and status share one view, joined by two spaces: a date D and a status S give "D
        // S".
        holder.tvDate.text = "${order.date}  ${order.status}"
        holder.tvPrice.text = order.price
        // The placeholder is set on every bind, so an order with an empty imgLink shows it instead
        // of a recycled image.
        holder.ivImg.setImageResource(R.drawable.shape_item_image)
        if (order.imgLink.isNotEmpty()) {
            gObj.asyncDownloadImageWithUrl(context, holder.ivImg, order.imgLink, false, "")
        }
        // A new listener is attached on each bind. itemClick is read at click time, so
        // setItemClick may be called after binding.
        holder.itemView.setOnClickListener { v -> itemClick?.onClick(v, holder.adapterPosition) }
    }
}
