/*
 * Feeds a RecyclerView with site detail rows built from SiteCellVisitable items. Each item picks
 * its own view type through cellId on the type factory, and that type is also the layout resource
 * that gets inflated. The same factory then builds the matching view holder for the inflated view.
 * When a click listener is set, binding wires header, footer and two-slot cell rows to the
 * listener's callbacks before the holder fills in its own data.
 */
package com.minovan.contact.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.minovan.contact.bean.BaseAdapter
import com.minovan.contact.bean.BaseViewHolder
import com.minovan.contact.bean.SiteCellTypeFactory
import com.minovan.contact.bean.SiteCellTypeFactoryForList
import com.minovan.contact.bean.SiteCellVisitable
import com.minovan.contact.bean.SiteDataType
import com.minovan.contact.bean.SiteDetailCellBean
import com.minovan.contact.bean.SiteDetailCellType
import com.minovan.contact.bean.SiteDetailInterface
import com.minovan.contact.bean.isEnable

class SiteDetailAdapter : BaseAdapter<SiteCellVisitable>() {

    /**
     * Shared by getItemViewType and onCreateViewHolder, so any id an item reports must be one this
     * factory can turn into a holder.
     */
    private var typeFactory: SiteCellTypeFactory = SiteCellTypeFactoryForList()


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseViewHolder<SiteCellVisitable> {
        context = parent.context
        // viewType is used directly as the layout id: an item whose cellId returns a layout
        // resource gets that layout inflated as its row.
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return typeFactory.createViewHolder(viewType, view)
    }

    override fun onBindViewHolder(holder: BaseViewHolder<SiteCellVisitable>, position: Int) {
        // A position past the end of items is skipped without binding, and so is any position when
        // items is null.
        if (position >= (items?.size ?: 0)) {
            return
        }
        val item = items!![position]
        if (onItemClickListener != null) {
            // This cast requires every item to be a SiteDetailCellBean whenever a listener is set.
            val cellItem = item as SiteDetailCellBean
            cellItem.let {
                if (it.type == SiteDetailCellType.HeaderPart || it.type == SiteDetailCellType.HeaderOutput || it.type == SiteDetailCellType.HeaderAcDevice){
                    holder.itemView.setOnClickListener {
                        onItemClickListener?.onRecyclerViewHeaderClick(position)
                    }
                    if (it.type == SiteDetailCellType.HeaderPart){
                        // A HeaderPart row must have been created as a SiteDetailHeaderViewHolder,
                        // or this cast throws.
                        val headerViewHolder = holder as SiteDetailHeaderViewHolder
                        headerViewHolder.headerHistoryBtn.setOnClickListener {
                            onItemClickListener?.onRecyclerViewPartHistoryClick(position)
                        }
                    }
                }else if (it.type == SiteDetailCellType.FooterPart || it.type == SiteDetailCellType.FooterOutput || it.type == SiteDetailCellType.FooterAcDevice){
                    holder.itemView.setOnClickListener {
                        // FooterPart keeps the Part default, FooterOutput becomes Output and
                        // FooterAcDevice becomes AcDevice.
                        var type: SiteDataType = SiteDataType.Part
                        if (cellItem.type == SiteDetailCellType.FooterOutput){
                            type = SiteDataType.Output
                        }else if (cellItem.type == SiteDetailCellType.FooterAcDevice){
                            type = SiteDataType.AcDevice
                        }
                        onItemClickListener?.onRecyclerViewFooterClick(type)
                    }
                }else if (it.type == SiteDetailCellType.CellPart || it.type == SiteDetailCellType.CellOutput || it.type == SiteDetailCellType.CellAcDevice) {
                    val cellViewHolder = holder as SiteDetailCellViewHolder
                    // A cell row needs at least one entry in items, and the first entry fills the
                    // left slot.
                    val leftItem = it.items!![0]
                    cellViewHolder.leftView.isClickable = leftItem.isEnable
                    cellViewHolder.leftView.isFocusable = leftItem.isEnable
                    if (leftItem.isEnable){
                        cellViewHolder.leftView.setOnClickListener {
                            onItemClickListener?.onRecyclerViewItemClick(leftItem)
                        }
                    }else {
                        // Clearing the listener matters because holders are reused, so a disabled
                        // entry would otherwise keep the click of an earlier row.
                        cellViewHolder.leftView.setOnClickListener(null)
                    }
                    // The right slot is wired only for rows with two or more entries.
                    if (it.items != null && it.items!!.size > 1) {
                        val rightItem = it.items!![1]
                        cellViewHolder.rightView.isClickable = rightItem.isEnable
                        cellViewHolder.rightView.isFocusable = rightItem.isEnable
                        if (rightItem.isEnable) {
                            cellViewHolder.rightView.setOnClickListener {
                                onItemClickListener?.onRecyclerViewItemClick(rightItem)
                            }
                        }else {
                            cellViewHolder.rightView.setOnClickListener(null)
                        }
                    }
                }
            }
        }

        // Runs for every bound row, whether or not a listener is set.
        holder.setData(item, position, this)
    }

    override fun getItemViewType(position: Int): Int {
        return items!![position].cellId(typeFactory)
    }

    override fun getItemCount(): Int {
        // Requires items to be set before the RecyclerView asks for a count.
        return items!!.size
    }


}
