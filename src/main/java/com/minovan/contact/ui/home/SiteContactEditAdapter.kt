/*
 * Binds SiteContactBean rows into the edit-list cell layout, showing the name, a 序号 label with the
 * id and both phone numbers as bare text, with "--" for missing or empty values. Unlike
 * SiteContactAdapter, the arrow is always visible and only the whole cell reports taps, always
 * with option 2, to the listener given through setOnItemClickListener. ViewHolder also finds the
 * two phone layouts, but this adapter attaches nothing to them.
 */
package com.minovan.contact.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.minovan.contact.R
import com.minovan.contact.bean.SiteContactBean

class SiteContactEditAdapter :
    RecyclerView.Adapter<SiteContactEditAdapter.ViewHolder>() {
    /**
     * A null list counts as zero rows; after changing it, call a notify method so RecyclerView
     * rebinds.
     */
    var items: ArrayList<SiteContactBean>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView attaches the inflated view itself.
        val contentView = inflater.inflate(R.layout.activity_site_contact_edit_cell, parent, false)
        return ViewHolder(contentView)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions at or past the list size return early, so a null list binds nothing.
        if (position >= (items?.size ?: 0)) {
            return
        }
        // Exceptions here are printed and swallowed, leaving untouched views with values from the
        // holder's earlier bind.
        try {
            holder.arrowIM.visibility = View.VISIBLE
            val bean = items?.get(position) ?: throw NullPointerException()
            holder.titleTV.text = bean.contactName ?: "--"
            holder.numTV.text = "序号: ${bean.contactId ?: "--"}"
            // An empty string counts as missing, so "" is shown as "--".
            if (bean.contactTel.isNullOrEmpty()) {
                holder.tel1TV.text = "--"
            } else {
                holder.tel1TV.text = bean.contactTel ?: "--"
            }
            if (bean.contactTel1.isNullOrEmpty()) {
                holder.tel2TV.text = "--"
            } else {
                // No fallback here because this branch is only reached when contactTel1 was
                // non-null and non-empty.
                holder.tel2TV.text = bean.contactTel1
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The handler is attached only if a listener is set at bind time; the lambda keeps this
        // bind's position.
        if (this.mOnItemClickListener != null) {
            holder.cell.setOnClickListener {
                mOnItemClickListener?.onItemClick(holder.cell, position,2) ?: throw NullPointerException()
            }
        }
    }

    private var mOnItemClickListener: OnItemClickListener? = null

    /**
     * This adapter only ever passes option 2 to the listener.
     */
    interface OnItemClickListener {
        fun onItemClick(view: View?, position: Int, option: Int)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = onItemClickListener
    }

    /**
     * Holds the views found once per cell; view and the two phone layouts are not used by this
     * adapter.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var view: View = itemView
        val cell = itemView.findViewById<ConstraintLayout>(R.id.site_contact_cell_layout)
        val titleTV = itemView.findViewById<TextView>(R.id.site_contact_cell_title_tv)
        val numTV = itemView.findViewById<TextView>(R.id.site_contact_cell_num_tv)
        val arrowIM = itemView.findViewById<ImageView>(R.id.cell_site_contact_im)
        val tel1TV = itemView.findViewById<TextView>(R.id.site_contact_cell_tel1_tv)
        val tel2TV = itemView.findViewById<TextView>(R.id.site_contact_cell_tel2_tv)
        val tel1Btn = itemView.findViewById<ConstraintLayout>(R.id.site_contact_cell_tel1_layout)
        val tel2Btn = itemView.findViewById<ConstraintLayout>(R.id.site_contact_cell_tel2_layout)
    }

}
