/*
 * Gives each site-detail cell type a layout resource id, then turns that id back into the matching
 * view holder. Part, output and access-device cells share one layout per role: header, cell or
 * footer. Any other type falls back to the empty-footer layout and holder.
 */
package com.minovan.contact.bean

import android.view.View
import com.minovan.contact.R
import com.minovan.contact.ui.home.SiteDetailCellViewHolder
import com.minovan.contact.ui.home.SiteDetailFooterEmptyViewHolder
import com.minovan.contact.ui.home.SiteDetailFooterViewHolder
import com.minovan.contact.ui.home.SiteDetailHeaderViewHolder

class SiteCellTypeFactoryForList : SiteCellTypeFactory {

    /**
     * Checks header types first, then cell types, then footer types. For example, CellAcDevice
     * returns frame_site_detail_cell, and a type in none of the groups returns
     * frame_site_detail_footer_empty.
     */
    override fun cellId(item: SiteDetailCellBean): Int {
        if (item.type == SiteDetailCellType.HeaderPart || item.type == SiteDetailCellType.HeaderOutput
            || item.type == SiteDetailCellType.HeaderAcDevice) {
            return R.layout.frame_site_detail_header
        }
        else if (item.type == SiteDetailCellType.CellPart || item.type == SiteDetailCellType.CellOutput
            || item.type == SiteDetailCellType.CellAcDevice) {
            return R.layout.frame_site_detail_cell

        }
        else if (item.type == SiteDetailCellType.FooterPart || item.type == SiteDetailCellType.FooterOutput
            || item.type == SiteDetailCellType.FooterAcDevice) {
            return R.layout.frame_site_detail_footer

        }

        // 空底部
        return R.layout.frame_site_detail_footer_empty
    }

    /**
     * Reverses cellId. Each concrete holder is cast to the shared
     * BaseViewHolder<SiteCellVisitable> return type, and any unmatched id gets the empty-footer
     * holder, the same fallback cellId uses.
     */
    override fun createViewHolder(cellId: Int, view: View): BaseViewHolder<SiteCellVisitable> {

        return if (cellId == R.layout.frame_site_detail_header) {
            SiteDetailHeaderViewHolder(view) as BaseViewHolder<SiteCellVisitable>
        }else if (cellId == R.layout.frame_site_detail_cell) {
            SiteDetailCellViewHolder(view) as BaseViewHolder<SiteCellVisitable>

        }else if (cellId == R.layout.frame_site_detail_footer) {
            SiteDetailFooterViewHolder(view) as BaseViewHolder<SiteCellVisitable>

        }else {
            SiteDetailFooterEmptyViewHolder(view) as BaseViewHolder<SiteCellVisitable>

        }
    }
}
