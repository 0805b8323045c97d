/*
 * Row holder base for BaseAdapter that caches the view's context. Subclasses render the item, its
 * position and the adapter in setData.
 */
package com.minovan.contact.bean

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var context: Context = itemView.context

    abstract fun setData(t: T, position: Int, adapter: BaseAdapter<T>)

}
