/*
 * Shows one row per local recording and tints each row's text by the item's selected flag. A click
 * hands the holder's current position to the listener set through setOnItemClickListener. The
 * owner then decides what the click means, and it must change the items and notify the adapter
 * itself before the highlight moves.
 */
package com.minovan.contact.ui.news

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.minovan.contact.R
import com.minovan.contact.bean.ACDeviceLocalRecordBean
import java.io.File

/**
 * The recordings kept on the phone for a camera device, by file name; the one playing is shown
 * selected.
 */
class SiteACDeviceLocalAdapter(private val items: ArrayList<ACDeviceLocalRecordBean>) : RecyclerView.Adapter<SiteACDeviceLocalAdapter.ViewHolder>() {

    private var mOnItemClickListener: OnItemClickListener? = null

    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val nameTV = view.findViewById<TextView>(R.id.site_acdevice_record_cell_tv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.frame_site_acdevice_record_cell, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Only the part after the last separator is shown, so a name of
        // "/sdcard/rec/cam1_0930.mp4" appears as "cam1_0930.mp4".
        holder.nameTV.text = File(item.name).name
        holder.nameTV.setTextColor(Color.parseColor(if (item.selected) "#034583" else "#2B2A3A"))
        // adapterPosition is read when the click happens, not when the row was bound. A row that
        // moved since binding therefore reports where it is now, and it reports NO_POSITION (-1)
        // while a layout is pending.
        holder.view.setOnClickListener { mOnItemClickListener?.onItemClick(it, holder.adapterPosition) }
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        mOnItemClickListener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }
}
