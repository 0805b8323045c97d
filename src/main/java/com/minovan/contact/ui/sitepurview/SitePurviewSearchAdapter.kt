/*
 * Binds UserBean rows to cells that show the name, nickname and phone, with "--" for missing
 * values, and reports each cell tap with its position to a single listener. It reads the list it
 * is given directly and never copies it, so the owner edits that list and then calls
 * notifyDataSetChanged.
 */
package com.minovan.contact.ui.sitepurview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.minovan.contact.R
import com.minovan.contact.bean.UserBean

class SitePurviewSearchAdapter(private val items: ArrayList<UserBean>) :
    RecyclerView.Adapter<SitePurviewSearchAdapter.ViewHolder>() {
    /**
     * Holds only one listener; a later setOnItemClickListener call replaces the earlier one.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.activity_site_purview_search_cell, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // update cell data
        try {
            // If binding throws, the error is only printed and the recycled holder keeps the text
            // of whatever row it showed before.
            val item: UserBean = items[position]
            holder.nameTV.text = item.userName?: "--"
            holder.nickNameTV.text = "昵称: " + (item.displayName?: "--")
            holder.telTV.text = "Tel: " + (item.mobile?: "--")
        } catch (err: Exception) {
            err.printStackTrace()
        }


        //添加点击事件
        if (mOnItemClickListener != null) {
            holder.cell.setOnClickListener {
                mOnItemClickListener!!.onItemClick(holder.cell, position)
            }
        }
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = onItemClickListener
    }

    //自定义ViewHolder
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each id must exist in the cell layout: a missing view makes findViewById return null,
         * and assigning that to these non-null properties throws when the holder is created.
         */
        val cell: ConstraintLayout = view.findViewById(R.id.cell_purview_search_layout)
        val im: ImageView = view.findViewById(R.id.cell_purview_search_user_im)
        val nameTV: TextView = view.findViewById(R.id.cell_purview_search_user_name)
        val nickNameTV: TextView = view.findViewById(R.id.cell_purview_search_nick_name)
        val telTV: TextView = view.findViewById(R.id.cell_purview_search_tel)
    }
}
