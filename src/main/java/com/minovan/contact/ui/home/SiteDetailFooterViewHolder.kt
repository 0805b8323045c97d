/*
 * Holds the footer row of the site detail list and finds its container and text view once, when
 * constructed. setData changes nothing, so the text comes from the layout. SiteDetailAdapter wires
 * clicks on the row's itemView.
 */
package com.minovan.contact.ui.home

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.minovan.contact.R
import com.minovan.contact.bean.BaseAdapter
import com.minovan.contact.bean.BaseViewHolder
import com.minovan.contact.bean.SiteCellVisitable

class SiteDetailFooterViewHolder(view: View) :
    BaseViewHolder<SiteCellVisitable>(view) {
    val footerView: ConstraintLayout = view.findViewById(R.id.site_footer_cell_layout)
    val footerOpenTV: TextView = view.findViewById(R.id.site_footer_cell_tv)

    override fun setData(
        t: SiteCellVisitable,
        position: Int,
        adapter: BaseAdapter<SiteCellVisitable>
    ) {

    }

}
