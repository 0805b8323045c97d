/*
 * Holds the empty-footer row of the site detail list and looks up its layout when constructed.
 * setData changes nothing, so the row shows only what its inflated layout contains.
 */
package com.minovan.contact.ui.home

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.minovan.contact.R
import com.minovan.contact.bean.BaseAdapter
import com.minovan.contact.bean.BaseViewHolder
import com.minovan.contact.bean.SiteCellVisitable

class SiteDetailFooterEmptyViewHolder(view: View) :
    BaseViewHolder<SiteCellVisitable>(view) {
    val footerView: ConstraintLayout = view.findViewById(R.id.site_footer_empty_cell_layout)

    override fun setData(
        t: SiteCellVisitable,
        position: Int,
        adapter: BaseAdapter<SiteCellVisitable>
    ) {

    }

}
