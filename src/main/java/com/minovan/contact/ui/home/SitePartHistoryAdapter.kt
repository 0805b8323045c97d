/*
 * Turns a list of SitePartHistoryBean records into history rows, deriving from each record a
 * title, an operator line, a time and a status badge. Rows with status 3 or 4 are titled by the
 * status name, and all other rows are titled by part and partition. Status codes map to labels
 * through getStatusName, while the badge's background, colour and final label come from fields on
 * the record itself. The click listener is read while a row binds, so setOnItemClickListener must
 * be called before rows bind, or the rows rebound, for their clicks to be reported.
 */
package com.minovan.contact.ui.home

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.minovan.contact.R
import com.minovan.contact.bean.SitePartHistoryBean
import org.jetbrains.anko.setTextColor

class SitePartHistoryAdapter(private val items: ArrayList<SitePartHistoryBean>): RecyclerView.Adapter<SitePartHistoryAdapter.ViewHolder>() {

    private var mOnItemClickListener: OnItemClickListener? = null

    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val cell = view.findViewById<ConstraintLayout>(R.id.site_history_cell_layout)
        val titleTV = view.findViewById<TextView>(R.id.site_history_cell_title_tv)
        val statusTV = view.findViewById<TextView>(R.id.site_history_cell_status_tv)
        val userTV = view.findViewById<TextView>(R.id.site_history_cell_operator_tv)
        val timeTV = view.findViewById<TextView>(R.id.site_history_cell_time_tv)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.frame_site_part_history_cell, parent, false)
        return ViewHolder(view)
    }

    /**
     * 返回数据数量
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * 将数据绑定到界面
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Everything that can throw sits inside this try, including a bad index and an unparsable
        // colour string. On failure the stack trace is printed and the holder keeps whatever an
        // earlier bind left in its views.
        try {
            val sitePartItem = items.get(position)
            // computeStatus runs on the record before any of its status and badge fields are read
            // below.
            sitePartItem.computeStatus()
            var titleStr = ""
            var userStr = ""
            // A null status becomes "", which gives an empty status name and hides the badge
            // below.
            val status = sitePartItem.status ?: ""
            // 获取状态名称
            val statusStr = getStatusName(status)
            // 本体/分区
            if (status == "3" || status == "4") {
                // Example: status "3" gives the title 布防申请 and the line 操作者: followed by
                // displayName. When displayName is null, empty or the literal text null, the line
                // shows -- instead.
                titleStr = statusStr
                userStr = "操作者: " + if (sitePartItem.displayName.isNullOrEmpty() || sitePartItem.displayName == "null") {
                    "--"
                } else {
                    sitePartItem.displayName
                }
            } else {
                // Example: partId "2" and partitionName "A" give the title 分区2 A. A missing
                // partId, or one equal to the text null, gives 本体.
                titleStr = if (sitePartItem.partId.isNullOrEmpty() || sitePartItem.partId == "null") {
                    "本体"
                } else {
                    "分区" + sitePartItem.partId
                }
                if (!sitePartItem.partitionName.isNullOrEmpty() && sitePartItem.partitionName != "null") {
                    titleStr += " "+sitePartItem.partitionName
                }
                if (!sitePartItem.operateUser.isNullOrEmpty() && sitePartItem.operateUser != "null") {
                    // operateUser is followed by a space, so operateUser u1 with no displayName
                    // yields 操作者: u1 with a trailing space. When both are present the line reads
                    // u1, a space, then displayName.
                    userStr = ""+sitePartItem.operateUser+" "
                }
                if (!sitePartItem.displayName.isNullOrEmpty() && sitePartItem.displayName != "null") {
                    userStr+=sitePartItem.displayName
                }
                userStr = "操作者: " + if (userStr.isEmpty()) "--" else userStr
            }
            holder.titleTV.text = titleStr
            holder.userTV.text = userStr
            holder.timeTV.text = sitePartItem.createTime
            // statusStr is shown first, and for indices 0 to 4 it is replaced below by the
            // record's own statusName.
            holder.statusTV.text = statusStr
            // "open", "away" or any non-numeric status gives -1, so those rows hide the badge
            // rather than keep a recycled row's styling.
            val index = status.toIntOrNull() ?: -1
            // 如果在0~4范围内，显示状态名称和颜色
            if (index < 0 || index > 4) {
                holder.statusTV.visibility = View.INVISIBLE
            } else {
                holder.statusTV.visibility = View.VISIBLE // a recycled holder may have hidden it
                // Color.parseColor throws on a malformed colour string. The catch absorbs that
                // after the visibility has already been set.
                holder.statusTV.background = ContextCompat.getDrawable(holder.view.context, sitePartItem.statusBgDrawableId)
                holder.statusTV.setTextColor(Color.parseColor(sitePartItem.statusColorStr))
                holder.statusTV.text = sitePartItem.statusName
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // This sits outside the try, so a row whose bind failed still gets a click handler. The
        // position passed on click is the one captured at bind time, not read again.
        if (mOnItemClickListener != null) {
            holder.cell.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mOnItemClickListener!!.onItemClick(holder.cell, position)
                }
            })
        }
    }

    /**
     * Both numeric codes and the words open and away are accepted. Any other value maps to an
     * empty label.
     */
    fun getStatusName(status: String): String {
        return when(status) {
            "1","open"-> {
                "撤防成功"
            }
            "0","away"-> {
                "布防成功"
            }
            "2"-> {
                "未设定"
            }
            "3"-> {
                "布防申请"
            }
            "4"-> {
                "撤防申请"
            }
            else-> {
                ""
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = onItemClickListener
    }
}
