/*
 * Binds a list of SitePurviewBean rows into RecyclerView cells, each showing a role icon, name,
 * role text, jurisdiction lines and a phone line. The purview code sets the icon, the admin badge
 * and whether the edit area shows. The two constructor flags decide editability for code "2" and
 * for every other code. A listener set through setOnItemClickListener receives the tapped cell and
 * its bound position.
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
import com.minovan.contact.bean.SitePurviewBean

import java.util.ArrayList

/**
 * canEditMgr and canEditUser are read on every bind, so a change affects only rows bound
 * afterwards.
 */
class SitePurviewAdapter(
    private val items: ArrayList<SitePurviewBean>,
    var canEditMgr: Boolean,
    var canEditUser: Boolean
) : RecyclerView.Adapter<SitePurviewAdapter.ViewHolder>() {

    private var mOnItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }

    /**
     * Each child view is looked up once per inflated cell, so rebinding a recycled row needs no
     * further lookups.
     */
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val cell: ConstraintLayout = view.findViewById(R.id.cell_purview_layout)
        val editBtnLayout: ConstraintLayout = view.findViewById(R.id.cell_purview_btn_edit_layout)
        val im: ImageView = view.findViewById(R.id.cell_purview_user_im)
        val adminIM: ImageView = view.findViewById(R.id.cell_purview_bg_admin)
        val nameTV: TextView = view.findViewById(R.id.cell_purview_user_name)
        val purviewTV: TextView = view.findViewById(R.id.cell_purview_user_purview)
        val jurisdictionTV: TextView = view.findViewById(R.id.cell_purview_user_jurisdiction)
        val videoJurisdictionTV: TextView = view.findViewById(R.id.cell_purview_user_video_jurisdiction)
        val telTV: TextView = view.findViewById(R.id.cell_purview_user_tel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.activity_site_purview_cell, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Any exception while filling the row is printed and swallowed, and the row keeps whatever
        // was set before the failure. The click wiring below still runs.
        try {
            items[position].apply {
                // A null purview becomes empty and falls through to the last branch, so null and
                // "3" both get the user icon and follow canEditUser.
                val purview = this.purview ?: ""
                if (purview == "1") {
                    holder.adminIM.visibility = View.VISIBLE
                    // Rows with code "1" never show the edit area, whatever the flags say.
                    holder.editBtnLayout.visibility = View.GONE
                    holder.im.setImageResource(R.drawable.ic_purview_icon_admin)
                } else {
                    holder.adminIM.visibility = View.INVISIBLE
                    if (purview == "2") {   //mgr
                        if (canEditMgr) {
                            holder.editBtnLayout.visibility = View.VISIBLE
                        } else {
                            holder.editBtnLayout.visibility = View.GONE
                        }
                        holder.im.setImageResource(R.drawable.ic_purview_icon_mgr)
                    } else {   //user
                        if (canEditUser) {
                            holder.editBtnLayout.visibility = View.VISIBLE
                        } else {
                            holder.editBtnLayout.visibility = View.GONE
                        }
                        holder.im.setImageResource(R.drawable.ic_purview_icon_user)
                    }
                }

                holder.nameTV.setText(this.appUserName ?: "--")
                holder.purviewTV.setText(this.purviewStr)


                val js = this.jurisdiction ?: ""
                holder.jurisdictionTV.visibility = View.VISIBLE
                // An empty or null jurisdiction shows a fixed label instead of jurisdictionStr.
                holder.jurisdictionTV.setText(if (js.isEmpty()) "无权限" else this.jurisdictionStr)

                holder.videoJurisdictionTV.setText(this.videoJurisdictionStr)
                var tel = ""
                var phoneHiden = false
                // An empty mobilePrivateStr gives "Tel: --". Otherwise the line is "Tel: "
                // followed by the string.
                if (this.mobilePrivateStr.isEmpty()) {
                    phoneHiden = true
                }
                if (!phoneHiden) {
                    tel = this.mobilePrivateStr
                } else {
                    tel = "--"
                }
                holder.telTV.setText("Tel: " + tel)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The listener is attached only if one was set before this bind. Position is captured now,
        // so it can be stale if items move without a rebind.
        if (mOnItemClickListener != null) {
            holder.cell.setOnClickListener { mOnItemClickListener!!.onItemClick(holder.cell, position) }
        }
    }
}
