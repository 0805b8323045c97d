/*
 * Binds NewsTypeBean records to type tabs, whose look follows each record's selected flag through
 * the background layout's selected state and the title colour. The adapter only reads selected and
 * never changes it. Moving the highlight therefore means updating the records and rebinding them,
 * and the click listener that reports taps must be set before rows bind.
 */
package com.minovan.contact.ui.news

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.minovan.contact.R
import com.minovan.contact.bean.NewsTypeBean
import org.jetbrains.anko.setTextColor

class NewsTypeAdapter(private val items: ArrayList<NewsTypeBean> ) : RecyclerView.Adapter<NewsTypeAdapter.ViewHolder>() {

    private var mOnItemClickListener: OnItemClickListener? = null

    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val cell = view.findViewById<RelativeLayout>(R.id.news_type_cell)
        val bgLayout = view.findViewById<LinearLayout>(R.id.news_type_layout)
        val titleTV = view.findViewById<TextView>(R.id.news_type_tv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.news_type_cell, parent, false)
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
        try {
            val item = items.get(position)
            holder.titleTV.text = item.typeName
            // Both branches set the selected state and the colour explicitly, so a recycled holder
            // never carries the previous record's highlight.
            if (item.selected) {    // 如果选中
                holder.bgLayout.isSelected = true
                holder.titleTV.setTextColor(Color.parseColor("#034583"))
            } else {    // 反之
                holder.bgLayout.isSelected = false
                holder.titleTV.setTextColor(Color.parseColor("#2B2A3A"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // This is attached outside the try, so a failed bind still gets a handler. The handler
        // reports the position captured at this bind.
        if (mOnItemClickListener != null) {
            holder.cell.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    mOnItemClickListener!!.onItemClick(holder.cell, position)
                }
            })
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = onItemClickListener
    }

}
