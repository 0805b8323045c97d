/*
 * Shows a list of OrderBean records as rows of the order_cell layout: each row shows the name,
 * fixReason, a status label mapped from orderStatus, a padded category tag and createTime. Colours
 * for the tag and the status label are chosen per item at bind time. context is captured in
 * onCreateViewHolder and then read by onBindViewHolder and getStatusStr, so binding depends on a
 * holder having been created first. A click listener given to setOnItemClickListener is attached
 * to each row's root when that row is bound.
 */
package com.minovan.contact.ui.dashboard

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.minovan.contact.R
import com.minovan.contact.bean.OrderBean

import java.util.ArrayList

import org.jetbrains.anko.textColor

class OrderAdapter(private val items: ArrayList<OrderBean>) :
    RecyclerView.Adapter<OrderAdapter.ViewHolder>() {
    /**
     * Null until setOnItemClickListener is called; rows bound while it is null get no click
     * handler until they are bound again.
     */
    private var mOnItemClickListener: OnItemClickListener? = null
    /**
     * Set on each onCreateViewHolder call; reading it before any holder exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    /**
     * get the ViewHolder
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        context = viewGroup.context
        val inflate = LayoutInflater.from(context).inflate(R.layout.order_cell, viewGroup, false)
        return ViewHolder(inflate)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        // Any exception while filling the row is only printed, so the row keeps whatever an
        // earlier bind left in it; the click wiring below still runs.
        try {
            val item = items[i]
            viewHolder.titleTV.setText(item.name)
            viewHolder.subTitle.setText(item.fixReason)
            viewHolder.cellStatus.setText(getStatusStr(item.orderStatus))
            // A null orderTypeName shows "其他"; two spaces are added on each side of the text, e.g.
            // "  其他  ".
            viewHolder.cellCat.setText("  " + (item.orderTypeName ?: "其他") + "  ")
            viewHolder.cellTime.setText(item.createTime)

            // Exact string match, so a null or differently spelled type falls to the else branch.
            if(item.orderTypeName == "点检"){// 点检是绿色底色
                viewHolder.cellCat.background = context.getDrawable(R.drawable.shape_corner_grey_holo)
                viewHolder.cellCat.textColor = Color.parseColor("#FF058e41")
            }else{//其他是蓝色底色
                viewHolder.cellCat.background = context.getDrawable(R.drawable.shape_corner_blue)
                viewHolder.cellCat.textColor = Color.parseColor("#ff034583")
            }

            // The colour is chosen by comparing the shown label with the resource strings, not by
            // orderStatus itself, so a change to those strings or to getStatusStr moves rows
            // between the two colours; unknown codes shown as "?" take the else colour.
            if (viewHolder.cellStatus.getText() == context.getString(R.string.yichehui) || viewHolder.cellStatus.getText() == context.getString(
                    R.string.yiwancheng
                )
            ) {
                viewHolder.cellStatus.textColor = Color.parseColor("#ff85849c")
            } else {
                viewHolder.cellStatus.textColor = Color.parseColor("#ffee493d")
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

        if (mOnItemClickListener != null) {
            // The lambda captures i from this bind, so a click reports the position the row had
            // when it was last bound.
            viewHolder.cell.setOnClickListener { mOnItemClickListener!!.onItemClick(viewHolder.cell, i) }

        }
    }

    override fun getItemCount(): Int {
        return items.size
    }
    /**
     * Looks up the row's views once per inflated row; a missing id or a different view type makes
     * the cast throw when the holder is created.
     */
    class ViewHolder(var view: View) : RecyclerView.ViewHolder(
        view
    ) {
        val cell = (view.findViewById(R.id.order_cell) as ConstraintLayout)
        val titleTV = view.findViewById(R.id.cell_title) as TextView
        val subTitle = view.findViewById(R.id.sub_title) as TextView
        val cellStatus = view.findViewById(R.id.cell_status) as TextView
        val cellCat = view.findViewById(R.id.cell_cat) as TextView
        val cellTime = view.findViewById(R.id.cell_time) as TextView
    }

    interface OnItemClickListener{
        fun onItemClick(view: View,position: Int)
    }
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener){
        this.mOnItemClickListener=onItemClickListener
    }

    /**
     * order status to status text
     */
    private fun getStatusStr(status: Int): String {
        // Maps the status code to its label, e.g. 2 gives R.string.chulizhong and 0 gives
        // R.string.yichehui; any other code, such as 5 or -1, gives "?".
        return when (status) {
            1 -> context.getString(R.string.daichuli)
            2 -> context.getString(R.string.chulizhong)
            0 -> context.getString(R.string.yichehui)
            3 -> context.getString(R.string.daipingjia)
            4 -> context.getString(R.string.yiwancheng)
            else ->
                "?"
        }
    }
}
