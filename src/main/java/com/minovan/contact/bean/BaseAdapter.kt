/*
 * Generic RecyclerView adapter base that holds an item list, a context and an optional click
 * listener. As written it reports zero items, so no row is bound unless a subclass overrides
 * getItemCount.
 */
package com.minovan.contact.bean

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

open class BaseAdapter<T> : RecyclerView.Adapter<BaseViewHolder<T>>() {

    interface OnRecyclerViewClickListener {
        fun onRecyclerViewHeaderClick(position: Int)
        fun onRecyclerViewFooterClick(type: SiteDataType)
        fun onRecyclerViewPartHistoryClick(position: Int)
        fun onRecyclerViewItemClick(data: SiteDetailInterface)

    }

    var onItemClickListener: OnRecyclerViewClickListener? = null
    var items: ArrayList<T>? = null
    var context: Context? = null

    /**
     * A click on any bound row reports its adapter position to onRecyclerViewHeaderClick. A
     * listener set later reaches only the rows bound after it was set.
     */
    override fun onBindViewHolder(holder: BaseViewHolder<T>, position: Int) {
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(View.OnClickListener {
                onItemClickListener?.onRecyclerViewHeaderClick(
                    position
                )
            })
        }
    }

    override fun getItemCount(): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<T> {
        return null!!
    }
}
