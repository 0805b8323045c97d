/*
 * Binds HelpBean rows for a RecyclerView straight from the caller's list, which it reads in place,
 * so the caller changes that list and then notifies. Row taps reach the single listener set by
 * setOnItemClickListener, if any.
 */
package com.minovan.contact.ui.help

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.minovan.contact.R
import com.minovan.contact.bean.HelpBean

import java.util.ArrayList

/** The help center's questions: one row per item, its title (remark); a tap goes to the listener. */
class HelpAdapter(private val items: ArrayList<HelpBean>) : RecyclerView.Adapter<HelpAdapter.ViewHolder>() {

    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = onItemClickListener
    }

    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val titleTV: TextView = view.findViewById(R.id.help_cell_title)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.help_cell, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.titleTV.text = items[position].remark
        // Set on every bind since holders are recycled; adapterPosition is read at tap time, so it
        // matches the row's current place after the list changes.
        holder.view.setOnClickListener { mOnItemClickListener?.onItemClick(it, holder.adapterPosition) }
    }
}
