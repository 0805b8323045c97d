/*
 * Turns a list of NotificationsBean items into banner pages built in code. onCreateHolder builds a
 * vertical layout with a fixed-height centred title above a detail text that fills the rest, and
 * stores those views on the holder. onBindViewHolder fills them from the item at that position and
 * attaches the click listener, so the listener must be set before pages are bound.
 */
package com.minovan.contact.widget

import android.graphics.Color
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.minovan.contact.bean.NotificationsBean
import com.youth.banner.adapter.BannerAdapter

class DialogPopMsgViewAdapter(datas: ArrayList<NotificationsBean>) :
  BannerAdapter<NotificationsBean, DialogPopMsgViewAdapter.DialogPopMsgViewViewHolder>(datas) {
  
  /**
   * Receives the clicked page's root layout and the position it was bound at.
   */
  interface OnItemClickListener {
    fun onItemClick(view: View?, position: Int)
  }
  
  private var mOnItemClickListener: OnItemClickListener? = null
  
  /**
   * Holds the page views; cell and both texts stay null until onCreateHolder sets them.
   */
  class DialogPopMsgViewViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var view: View
    var cell: LinearLayout? = null
    var titleTV: TextView? = null
    var detailTV: TextView? = null
    
    init {
      this.view = view
    }
  }
  
  override fun getItemCount(): Int {
    return mDatas.size
  }
  
  fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
    mOnItemClickListener = onItemClickListener
  }
  
  override fun onCreateHolder(parent: ViewGroup?, viewType: Int): DialogPopMsgViewViewHolder {
    Log.d(this.javaClass.name, this.javaClass.name + " " + "onCreateViewHolder")
    
    var ll = LinearLayout(parent!!.context)
    ll.setLayoutParams(
      ViewGroup.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT
      )
    )
    ll.setOrientation(LinearLayout.VERTICAL)
    
    var titleTV = TextView(ll.context)
    var me = parent.context.resources.displayMetrics
    // Converts 5dp to whole pixels for the detail padding, dropping any fraction; at a density of
    // 2.0 this gives 10px, and the 40dp title height below gives 80px.
    var padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, me).toInt()
    var llp = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40F, me).toInt()
    )
    titleTV.setLayoutParams(llp)
    titleTV.gravity = Gravity.CENTER
    titleTV.setTextColor(Color.parseColor("#666666"))
    titleTV.setTextSize(16F)
    ll.addView(titleTV)
    
    var detailTV = TextView(ll.context)
    // Height 0 with weight 1 lets the detail text take whatever height remains below the 40dp
    // title.
    llp = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      0,
      1f
    )
    detailTV.setLayoutParams(llp)
    detailTV.gravity = Gravity.START
    detailTV.setTextColor(Color.parseColor("#666666"))
    detailTV.setTextSize(14F)
    detailTV.setPadding(padding, padding, padding, padding)
    ll.addView(detailTV)
    
    var holder = DialogPopMsgViewViewHolder(ll)
    holder.cell = ll
    holder.titleTV = titleTV
    holder.detailTV = detailTV
    
    return holder
  }
  
  override fun onBindViewHolder(
    holder: DialogPopMsgViewViewHolder,
    position: Int,
    payloads: MutableList<Any>
  ) {
    super.onBindViewHolder(holder, position, payloads)
    Log.d(
      this.javaClass.name,
      this.javaClass.name + " " + "onBindViewHolder " + " position " + position
    )
    
    val bean = mDatas.get(position)
    try {
      val title = bean.title
      holder.titleTV?.setText(title)
      
      // A null content shows as empty text; since the replace ignores case, a literal backslash
      // followed by a capital N also becomes a line break.
      val detail = bean.content
      // The content may carry literal "\n" / "\r" escape sequences; turn them into real line breaks
      val detailText = (detail ?: "").replace("\\n", "\n", true).replace("\\r", "\r", true)
      holder.detailTV?.setText(detailText)
    } catch (e: Exception) {
      e.printStackTrace()
    }
    
    // The listener is read at bind time, so pages bound before it was set get no click handler
    // until they are bound again.
    if (mOnItemClickListener != null) {
      holder.cell!!.setOnClickListener { v ->
        mOnItemClickListener!!.onItemClick(
          holder.cell!!,
          position
        )
      };
    }
  }
  
  /**
   * Only logs; all content is set in onBindViewHolder.
   */
  override fun onBindView(
    holder: DialogPopMsgViewViewHolder?,
    data: NotificationsBean?,
    position: Int,
    size: Int
  ) {
    Log.d(
      this.javaClass.name,
      this.javaClass.name + " " + "onBindView " + " position " + position + " size " + size
    )
  }
}
