/*
 * Binds NewsBean records to news rows, each showing a bracketed type name before the title, a
 * summary, the date part of the update time and a cover image. The image is loaded through Glide
 * with centre-crop and rounded corners. Binding runs inside a try, so a bad record only prints its
 * stack trace. The click listener is attached during binding, so it must be set before rows bind,
 * or the rows rebound, to take effect.
 */
package com.minovan.contact.ui.news

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.minovan.contact.R
import com.minovan.contact.bean.NewsBean
import com.minovan.contact.bean.NewsTypeBean

class NewsAdapter(private val items: ArrayList<NewsBean> ) : RecyclerView.Adapter<NewsAdapter.ViewHolder>() {

    private var mOnItemClickListener: OnItemClickListener? = null
    var newsTypeBeanList = ArrayList<NewsTypeBean>()

    class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
        val cell = view.findViewById<ConstraintLayout>(R.id.news_cell)
        val imgView = view.findViewById<ImageView>(R.id.news_img)
        val titleTV = view.findViewById<TextView>(R.id.news_title)
        val detailTV = view.findViewById<TextView>(R.id.news_detail)
        val dateTV = view.findViewById<TextView>(R.id.news_date)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.news_cell, parent, false)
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
            Log.d("DEBUG", "item.typeName = "+item.typeName)
            // A null typeName or title is rendered as the text null inside the template.
            holder.titleTV.text = "【${item.typeName}】${item.title}"
            holder.detailTV.text = item.titleContent
            // 只显示日期
            val dateList = item.updateTime?.split(" ")
            if (!dateList.isNullOrEmpty()) {
                holder.dateTV.text = dateList[0]
            } else {
                holder.dateTV.text = item.updateTime
            }
            // Centre-crop is applied first, then rounded corners with a 16-pixel radius, so the
            // corners are cut from the already cropped image.
            val options = RequestOptions().transform(MultiTransformation(CenterCrop(), RoundedCorners(16)))
            if (item.titleImg.isNullOrEmpty()) {
                // setImageResource shows the default image at once. The Glide call then replaces
                // any pending request for this recycled view and applies the same crop and
                // rounding to the default image.
                holder.imgView.setImageResource(R.mipmap.default_img)
                Glide.with(holder.itemView)
                    .load(R.mipmap.default_img)
                    .placeholder(R.mipmap.default_img)
                    .apply(options)
                    .into(holder.imgView)
            } else {
                // The default image stays as the placeholder while the URL loads.
                Glide.with(holder.itemView)
                    .load(item.titleImg)
                    .placeholder(R.mipmap.default_img)
                    .apply(options)
                    .into(holder.imgView)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The position is captured at bind time and passed to onItemClick unchanged.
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
