/*
 * Binds a list of NotificationsBean items to notification_cell rows. Each row shows the title, the
 * content, the creation time without seconds, an icon chosen by type, and a link button for some
 * linkTypeId values. Clicks on the row and on the link button are passed, with the position, to
 * two optional listeners. A listener must be registered before rows are bound, because
 * onBindViewHolder only attaches handlers for listeners present at that moment.
 */
package com.minovan.contact.ui.notifications

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.minovan.contact.R
import com.minovan.contact.bean.NotificationsBean

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class NotificationsAdapter(private val items: ArrayList<NotificationsBean>) : RecyclerView.Adapter<NotificationsAdapter.ViewHolder>() {

    /**
     * Both listeners stay null until their setter is called, and rows bound while a listener is
     * null get no click handler for it.
     */
    private var mOnItemClickListener: OnItemClickListener? = null
    private var mOnUrlClickListener: OnUrlClickListener? = null

    interface OnItemClickListener {
        fun onItemClick(view:View, position: Int)
    }

    interface OnUrlClickListener {
        fun onUrlClick(view:View,position: Int)
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = onItemClickListener
    }

    fun setOnUrlClickListener(onUrlClickListener: OnUrlClickListener) {
        this.mOnUrlClickListener = onUrlClickListener
    }

    /**
     * Every row view is looked up once when the holder is created, so each later bind of a
     * recycled row reuses the same references.
     */
    class ViewHolder(var view:View) : RecyclerView.ViewHolder(view) {
        val cell: RelativeLayout = view.findViewById(R.id.noti_cell)
        val imgView: ImageView = view.findViewById(R.id.noti_img)
        val titleTV: TextView = view.findViewById(R.id.noti_title)
        val detailTV: TextView = view.findViewById(R.id.noti_detail)
        val dateTV: TextView = view.findViewById(R.id.noti_date)
        val urlBtn : TextView = view.findViewById(R.id.noti_detail_btn)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val view = LayoutInflater.from(context).inflate(R.layout.notification_cell, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            val item = items[position]
            holder.titleTV.text=item.title
            holder.detailTV.text=item.content
            // Visibility is set in both branches because a recycled holder may still carry the
            // state of the row it showed before.
            if(item.linkTypeId.equals("2")||item.linkTypeId.equals("3")||item.linkTypeId.equals("4")||item.linkTypeId.equals("7")){
                holder.urlBtn.visibility=View.VISIBLE
            }else{
                holder.urlBtn.visibility=View.INVISIBLE
            }
            var  strDate:String = item.createTime?:""
            if (strDate.length > 0) {
                // createTime must match yyyy-MM-dd HH:mm:ss, and a string that does not parse
                // throws ParseException, which the catch below prints.
                val dayTemp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(strDate)

                if(dayTemp!=null) {
                    val timeTemp: Long = dayTemp.time
                    // The parsed time is formatted again without seconds, so a value in the form
                    // yyyy-MM-dd HH:mm:ss is shown as yyyy-MM-dd HH:mm.
                    val date = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(timeTemp)

                    holder.dateTV.text=date
                }else{
                    holder.dateTV.text=""
                }
            } else {
                holder.dateTV.text=""
            }

            // Types 1, 2 and 3 each get their own icon, and any other value falls back to the
            // generic icon.
            when(item.type){       //消息推送类型(1系统设置,2schedule,3RO)
                1-> {   //消息推送类型(1系统设置,2schedule,3RO)
                    holder.imgView.setImageResource(R.drawable.ic_notification_cell_setting)
                }
                2 -> {
                    holder.imgView.setImageResource(R.drawable.ic_notification_cell_schedule)
                }
                3 -> {
                    holder.imgView.setImageResource(R.drawable.ic_notification_cell_repair)
                }
                else -> {
                    holder.imgView.setImageResource(R.drawable.ic_notification_cell_other)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The listeners are attached outside the try, so a row still reacts to clicks even when
        // binding its data threw.
        if (mOnItemClickListener != null) {
            //为ItemView设置监听器
            holder.cell.setOnClickListener {
                mOnItemClickListener!!.onItemClick(holder.cell, position)
            }
        }

        if (mOnUrlClickListener != null) {
            //为ItemView设置监听器
            holder.urlBtn.setOnClickListener {
                mOnUrlClickListener!!.onUrlClick(holder.urlBtn,position)
            }
        }

    }
}
