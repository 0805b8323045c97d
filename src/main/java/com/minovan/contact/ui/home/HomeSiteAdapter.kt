/*
 * Binds a list of SiteBean entries to RecyclerView rows from frame_home_cell, showing each site's
 * name, a status badge and a number line. On each bind the bean first computes its status, and the
 * badge reads its icon, background, colour and name from that result. Any exception while filling
 * the row is printed, and the row keeps whatever text was set before the failing step. The click
 * listener is attached to the row's cell at bind time, so rows bound before setOnItemClickListener
 * get no handler until they are bound again.
 */
package com.minovan.contact.ui.home

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.minovan.contact.R
import com.minovan.contact.bean.SiteBean
import org.jetbrains.anko.setTextColor

class HomeSiteAdapter(private val items: ArrayList<SiteBean>) :
    RecyclerView.Adapter<HomeSiteAdapter.ViewHolder>()  {


    /**
     * Null until setOnItemClickListener is called; while it is null, binding attaches no click
     * handler.
     */
    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener{
        fun onItemClick(view:View ,position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.frame_home_cell, parent, false)

        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        try {
            val item = items[position]

            // Runs on every bind and before any status field is read, so the badge below uses
            // values computed at this point.
            item.computeSiteStatus()
            holder.titleTV.setText(item.siteName)

            holder.detailTV.setText("")
            // Only statuses 0 to 3 get a badge. For example, 4 or -1 hides statusTV with
            // INVISIBLE, which keeps its space in the row.
            if (0 <= item.status && item.status <= 3) {
                holder.statusTV.visibility = View.VISIBLE
                holder.imgView.setImageResource(item.statusIconDrawableId)
                holder.statusTV.background = holder.view.context.getDrawable(item.statusBgDrawableId)
                holder.statusTV.setTextColor(Color.parseColor(item.statusColorStr))
                holder.statusTV.setText(item.statusName)
            } else {
                holder.statusTV.visibility = View.INVISIBLE
            }

            holder.detailTV.setTextColor(Color.parseColor("#85849C"))
            // An empty siteNo shows a fixed placeholder text instead of the prefixed number.
            if (item.siteNo.length == 0) {
                holder.detailTV.setText("无物件编号")
            }
            else {
                holder.detailTV.setText("物件编号: " + item.siteNo)
            }

        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        if(mOnItemClickListener != null) {
            holder.cell.setOnClickListener(object : View.OnClickListener  {
                override fun onClick(v:View) {
                    // Passes the position captured at bind time, so it is the index as of the
                    // row's last bind.
                    mOnItemClickListener!!.onItemClick(holder.cell,position)
                }
            })
        }
    }



    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val cell = view.findViewById<ConstraintLayout>(R.id.home_cell_layout)
        val imgView = view.findViewById<ImageView>(R.id.home_cell_im)
        val titleTV = view.findViewById<TextView>(R.id.home_cell_title_tv)
        val detailTV = view.findViewById<TextView>(R.id.home_cell_detail_tv)
        val statusTV = view.findViewById<TextView>(R.id.home_cell_status_tv)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = onItemClickListener
    }

}
