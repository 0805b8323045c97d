/*
 * Binds a nullable list of SiteContactBean rows into RecyclerView cells, showing the name, a 序号
 * label with the id and two phone numbers, with "--" in place of missing values. previewMode
 * decides whether the arrow image is shown; it is read on each bind, so a change only reaches rows
 * bound after it. Taps are passed to the single OnItemClickListener given through
 * setOnItemClickListener, with an option code telling which part of the cell was tapped.
 * ViewHolder looks up the cell's views once, so binding only sets text, visibility and listeners.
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

class SiteContactAdapter :
    RecyclerView.Adapter<SiteContactAdapter.ViewHolder>() {
    /**
     * Null and empty both give a count of zero; the adapter reads this list directly, so
     * RecyclerView only sees a change after one of the adapter's notify methods is called.
     */
    var items: ArrayList<SiteContactBean>? = null
    /**
     * True hides the arrow image and false shows it; both branches set it because holders are
     * reused.
     */
    var previewMode = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because RecyclerView attaches the view itself, while passing
        // parent still lets the root's layout params apply.
        val contentView = inflater.inflate(R.layout.activity_site_contact_cell, parent, false)
        return ViewHolder(contentView)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions past the current list end return early; with a null list the bound is 0, so
        // every position returns.
        if (position >= (items?.size ?: 0)) {
            return
        }
        // An exception while filling the cell is printed and swallowed, and the views not yet set
        // keep whatever an earlier bind of this reused holder left there.
        try {
            if (previewMode) {
                holder.arrowIM.visibility = View.GONE
            } else {
                holder.arrowIM.visibility = View.VISIBLE
            }
            val bean = items?.get(position) ?: throw NullPointerException()
            holder.titleTV.text = bean.contactName ?: "--"
            holder.numTV.text = "序号: ${bean.contactId ?: "--"}"
            // isNullOrEmpty treats "" like null, so an empty number shows "Tel: --" rather than
            // "Tel: ".
            if (bean.contactTel.isNullOrEmpty()) {
                holder.tel1TV.text = "Tel: --"
            } else {
                holder.tel1TV.text = "Tel: ${bean.contactTel ?: "--"}"
            }
            if (bean.contactTel1.isNullOrEmpty()) {
                holder.tel2TV.text = "Tel: --"
            } else {
                holder.tel2TV.text = "Tel: ${bean.contactTel1 ?: "--"}"
            }

            // The lambda keeps the position from this bind, not the holder's current adapter
            // position.
            holder.tel1Btn.setOnClickListener {
                mOnItemClickListener?.onItemClick(holder.cell, position, 0) ?: throw NullPointerException()
            }
            holder.tel2Btn.setOnClickListener {
                mOnItemClickListener?.onItemClick(holder.cell, position, 1) ?: throw NullPointerException()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The cell click handler is attached only if a listener exists at bind time, so rows bound
        // before setOnItemClickListener get no handler until they are bound again.
        if (this.mOnItemClickListener != null) {
            holder.cell.setOnClickListener {
                mOnItemClickListener?.onItemClick(holder.cell, position,2) ?: throw NullPointerException()
            }
        }
    }

    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        // option: 0 tel1; 1 tel2, 2 click cell
        fun onItemClick(view: View?, position: Int, option: Int)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = onItemClickListener
    }

    /**
     * view keeps the root item view and is not read in this adapter; the other fields are found
     * once by id in the inflated cell layout.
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
