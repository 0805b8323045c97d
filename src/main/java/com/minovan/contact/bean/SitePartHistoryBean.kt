/*
 * Holds one partition history record built from plain string fields. computeStatus derives its
 * display label, text color and background drawable from the status code.
 */
package com.minovan.contact.bean

import com.minovan.contact.R

import java.io.Serializable

class SitePartHistoryBean(val id: String?, val siteNo: String?, val partId: String?, val partitionName: String?, val status: String?, val operateUser: String?, val createTime: String?, val updateTime: String?, val siteName: String?, val displayName: String?,var statusName: String, var statusColorStr: String,var statusBgDrawableId: Int) : Serializable {
    /**
     * Codes "0" and "1" (arming and disarming succeeded) use the green drawable, "2" (not set)
     * uses red, and "3" and "4" (arm and disarm requests) use blue. A null or unknown status
     * leaves the three display fields at their constructor values.
     */
    fun computeStatus() {
        when (this.status) {
            "0" -> {
                this.statusBgDrawableId = R.drawable.home_cell_status_green_corner
                this.statusColorStr = "#058E41"
                this.statusName = "布防成功"
            }
            "1" -> {
                this.statusBgDrawableId = R.drawable.home_cell_status_green_corner
                this.statusColorStr = "#058E41"
                this.statusName = "撤防成功"
            }
            "2" -> {
                this.statusBgDrawableId = R.drawable.home_cell_status_red_corner
                this.statusColorStr = "#EE493D"
                this.statusName = "未设定"
            }
            "3" -> {
                this.statusBgDrawableId = R.drawable.home_cell_status_blue_corner
                this.statusColorStr = "#034583"
                this.statusName = "布防申请"
            }
            "4" -> {
                this.statusBgDrawableId = R.drawable.home_cell_status_blue_corner
                this.statusColorStr = "#034583"
                this.statusName = "撤防申请"
            }
        }
    }
}
