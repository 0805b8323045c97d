/*
 * Binds a header row of the site detail list that heads the partition, output or AC device
 * section. setData acts only on SiteDetailCellBean items. The cell type picks the icon, the title
 * and whether the status and history controls show. Then openEnable and open decide between a
 * section item count and an expand/collapse button with a matching arrow, label, divider and
 * background. The count is built by getHeaderCountText as styled spans.
 */
package com.minovan.contact.ui.home

import android.graphics.Color
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.minovan.contact.R
import com.minovan.contact.bean.BaseAdapter
import com.minovan.contact.bean.BaseViewHolder
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.bean.SiteCellVisitable
import com.minovan.contact.bean.SiteDetailCellBean
import com.minovan.contact.bean.SiteDetailCellType

class SiteDetailHeaderViewHolder(view: View) : BaseViewHolder<SiteCellVisitable>(view) {

    private val cell: ConstraintLayout = view.findViewById(R.id.site_header_cell_layout)
    private val headerImgView = view.findViewById<ImageView>(R.id.site_header_cell_im)
    private val headerTitleTV = view.findViewById<TextView>(R.id.site_header_cell_title_tv)
    private val headerStatusTV = view.findViewById<TextView>(R.id.site_header_cell_status_tv)
    /**
     * Left public, unlike the other views, so code outside this holder can reach the history
     * control.
     */
    val headerHistoryBtn = view.findViewById<ConstraintLayout>(R.id.site_header_cell_history_layout)
    private val headerHistoryTV = view.findViewById<TextView>(R.id.site_header_cell_history_tv)
    private val headerOpenBtn = view.findViewById<ConstraintLayout>(R.id.site_header_cell_button_layout)
    private val headerOpenIM = view.findViewById<ImageView>(R.id.site_header_cell_button_im)
    private val headerOpenTV = view.findViewById<TextView>(R.id.site_header_cell_button_tv)
    private val headerCountView = view.findViewById<ConstraintLayout>(R.id.site_header_cell_count_layout)
    private val headerCountTV = view.findViewById<TextView>(R.id.site_header_cell_count_tv)
    private val headerOpenLine = view.findViewById<android.view.View>(R.id.site_header_cell_line)

    override fun setData(
        t: SiteCellVisitable,
        position: Int,
        adapter: BaseAdapter<SiteCellVisitable>
    ) {
        // Items of any other type leave the row's views as they were last bound.
        if (t is SiteDetailCellBean){
            val bean = t
            // Only the partition header shows a status and a history link. siteStatus values 1, 2
            // and 3 each pick a partition icon, and any other value leaves the current image
            // unchanged.
            if(bean.type==SiteDetailCellType.HeaderPart){//是分区头
                headerStatusTV.visibility = android.view.View.VISIBLE
                headerHistoryBtn.visibility = android.view.View.VISIBLE
                headerTitleTV.text = context.getString(R.string.site_header_part)
                // OR-ing in the underline flag keeps the paint flags already set on the view.
                headerHistoryTV.paintFlags = headerHistoryTV.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                // The status name from SiteBean is wrapped in parentheses next to the title.
                var tmp = "("+ SiteBean.getSiteStatusName(bean.siteStatus)+")"
                headerStatusTV.text = tmp
                if(bean.siteStatus==1){
                    headerImgView.setImageDrawable(context.getDrawable(R.drawable.ic_site_header_cell_icon_part_all))
                }else if(bean.siteStatus==2){
                    headerImgView.setImageDrawable(context.getDrawable(R.drawable.ic_site_header_cell_icon_part_part))
                }else if(bean.siteStatus==3){
                    headerImgView.setImageDrawable(context.getDrawable(R.drawable.ic_site_header_cell_icon_part_null))
                }
            }else{
                // INVISIBLE rather than GONE keeps the hidden views' space in the layout.
                headerStatusTV.visibility = android.view.View.INVISIBLE
                headerHistoryBtn.visibility = android.view.View.INVISIBLE
                // A non-partition header is the output header, and any other type falls through to
                // the AC device header.
                if(bean.type==SiteDetailCellType.HeaderOutput){//输出
                    headerImgView.setImageDrawable(context.getDrawable(R.drawable.ic_site_header_cell_icon_output))
                    headerTitleTV.text = context.getString(R.string.site_header_output)
                }else{//交流设备
                    headerImgView.setImageDrawable(context.getDrawable(R.drawable.ic_site_header_cell_icon_acdevice))
                    headerTitleTV.text = context.getString(R.string.site_header_acdevice)
                }
            }
            // A header that cannot be expanded shows its item total instead of the toggle button
            // and uses the up-corner background.
            if(!bean.openEnable){//折叠关闭的状态
                headerOpenBtn.visibility = android.view.View.INVISIBLE
                headerCountView.visibility = android.view.View.VISIBLE
                headerCountTV.text = getHeaderCountText(bean)
                cell.background = context.getDrawable(R.drawable.site_detail_bolder_corner_up)
            }else{
                headerOpenBtn.visibility = android.view.View.VISIBLE
                headerCountView.visibility = android.view.View.INVISIBLE
                // Expanded headers show the up arrow, the close label and the divider with the
                // up-corner background. Collapsed headers use the down arrow and the open label,
                // hide the divider and get the all-corner background.
                if (bean.open) {//打开状态
                    headerOpenIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_arrow_up))
                    headerOpenTV.text = context.getString(R.string.site_header_close)
                    headerOpenLine.visibility = android.view.View.VISIBLE
                    cell.background = context.getDrawable(R.drawable.site_detail_bolder_corner_up)
                } else {//关闭状态
                    headerOpenIM.setImageDrawable(context.getDrawable(R.drawable.ic_site_cell_arrow_down))
                    headerOpenTV.text = context.getString(R.string.site_header_open)
                    headerOpenLine.visibility = android.view.View.INVISIBLE
                    cell.background = context.getDrawable(R.drawable.site_detail_bolder_corner_all)
                }
            }
        }
    }

    /**
     * 封装标题栏的个数
     */
    private fun getHeaderCountText(item: SiteDetailCellBean): CharSequence {
        // Builds three spans: the leading and trailing one-character keywords at 12dp in one
        // color, and the count between them at 14dp in a second color. For example, totalCount 7
        // yields the count text "7".
        val keyValue = item.totalCount.toString()
        val keyWord = "共"
        val s = SpannableString(keyWord)
        // The keyword spans cover index 0 to 1 because each keyword is a single character. The
        // true flag makes AbsoluteSizeSpan measure in dp rather than pixels.
        s.setSpan(ForegroundColorSpan(Color.parseColor("#ADACBF")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(AbsoluteSizeSpan(12, true), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val keyValueText = SpannableString(keyValue)
        // Count spans run to keyValue.length, so a count of 12 styles both digits across range 0
        // to 2.
        keyValueText.setSpan(ForegroundColorSpan(Color.parseColor("#058E41")), 0, keyValue.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        keyValueText.setSpan(AbsoluteSizeSpan(14, true), 0, keyValue.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val keyWord2 = "个"
        val s2 = SpannableString(keyWord2)
        s2.setSpan(ForegroundColorSpan(Color.parseColor("#ADACBF")), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s2.setSpan(AbsoluteSizeSpan(12, true), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // TextUtils.concat keeps each part's spans in the combined text.
        return TextUtils.concat(s, keyValueText, s2)
    }
}
