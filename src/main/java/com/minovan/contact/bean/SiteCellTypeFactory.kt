/*
 * Maps site-detail cell beans to layout ids and builds the view holder for a layout id.
 */
package com.minovan.contact.bean

import android.view.View

// cell类型工厂定义
public interface SiteCellTypeFactory {

    fun cellId(type: SiteDetailCellBean): Int

    // 创建viewholer
    fun createViewHolder(type: Int, view: View): BaseViewHolder<SiteCellVisitable>

}
