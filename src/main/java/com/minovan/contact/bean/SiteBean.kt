/*
 * Holds a site record and derives its display state and the user's rights from it.
 * computeSiteStatus reads partList and overwrites status, statusName, statusColorStr and both
 * drawable ids. It must run again whenever partList changes; until then those fields keep their
 * constructor values. The can… checks compare the string flags permission, remoteControlEnabled,
 * videoPermission, siteVideoEnabled and purview against fixed codes.
 */
package com.minovan.contact.bean

import com.minovan.contact.R
import java.io.Serializable

class SiteBean (val siteId: String?,
                val siteName: String?,
                val areaId: String?,
                val companyId: String?,
                val companyName: String?,
                val siteNo: String,
                val groupId: Int,
                val createTime: String,
                val updateTime: String,
                val userId: Int,
                val areaName: String,
                val groupName: String,
                val updateUserId: Int,
                val updateCompanyId: Int,
                val appCount: String,
                val solrName: String,
                val solrDesc: String,
                val alarmCloudUser: String,
                val alarmCloudPassword: String,
                val permission: String,
                val videoPermission: String,
                val limit: Int,
                var page: Int,
                var partList: ArrayList<SitePartitionBean>?,

                var sitePartitionList: List<PartitionJurisdictionBean>? = null,
                var outputList: ArrayList<SiteOutputBean>?,
                var acDeviceList: ArrayList<SiteACDeviceBean>?,
                var status: Int = 0,
                var statusName: String,
                var statusColorStr: String,
                var statusBgDrawableId: Int,
                var statusIconDrawableId: Int,
                val remoteControlEnabled: String,
                val siteVideoEnabled: String,
                val siteResList: String,
                val siteContactList: String,
                val purview: String,
                val sitePassword: String,

                ) : Serializable {

    // 机构名称
    @JvmField
    var institute: String? = null

    // 地址
    @JvmField
    var siteAddress: String? = null

    // Maps a status code to its label. Codes 0 and 4 give "离线", as does any code not listed,
    // because statusN starts as "离线" and no branch changes it.
    companion object {
        fun getSiteStatusName(status : Int) : String{
            var statusN = "离线"
            when (status) {
                0,4 -> statusN = "离线"
                1 -> statusN = "完全布防"
                2 -> statusN = "部分布防"
                3 -> statusN = "已撤防"
            }
            return statusN
        }

    }


    /*
        0: 离线
        1: 完全布防
        2：部分布防
        3：已撤防
        */
    fun computeSiteStatus(){
        var allDefenceCount = 0
        // A null or empty partition list counts as offline (status 0) with the red drawables, and
        // the method returns before any counting.
        if (partList == null || (partList!!.size == 0)) {
            status = 0
            statusName = "离线"
            statusColorStr = "#EE493D"
            statusBgDrawableId = R.drawable.home_cell_status_red_corner
            statusIconDrawableId = R.drawable.ic_home_cell_defense_error
            return
        }

        for (pt in partList!!) {
            // Counts partitions whose partitionOCStatus is "0"; any other value counts as not
            // armed.
            if (pt.partitionOCStatus == "0") {   // 布防
                allDefenceCount++
            }
        }


        // Example with three partitions: all three "0" gives status 1 and green, one "0" gives
        // status 2 and orange, and none gives status 3 and gray.
        if (allDefenceCount == partList!!.size) {
            status = 1
            statusName = "完全布防"
            statusColorStr = "#058E41"
            statusBgDrawableId = R.drawable.home_cell_status_green_corner
            statusIconDrawableId = R.drawable.ic_home_cell_defense_all
            return

        }

        if (allDefenceCount > 0) {
            status = 2
            statusName = "部分布防"
            statusColorStr = "#E18E17"
            statusBgDrawableId = R.drawable.home_cell_status_orange_corner
            statusIconDrawableId = R.drawable.ic_home_cell_defense_particon
            return
        }

        status = 3
        statusName = "已撤防"
        statusColorStr = "#A1A1A1"
        statusBgDrawableId = R.drawable.home_cell_status_gray_corner
        statusIconDrawableId = R.drawable.ic_home_cell_defense_no

    }

    // 是否能控机
    fun canOpenControl(): Boolean {
        // Control needs permission "A" or "B" and remoteControlEnabled equal to "0"; both must
        // hold.
        return  (permission == "B" || permission == "A") && remoteControlEnabled == "0"
    }

    // 是否能撤防控机
    fun canCloseControl(): Boolean {
        // Disarming is stricter than arming: only permission "A" is accepted, again only when
        // remoteControlEnabled is "0".
        return  (permission == "A" &&  remoteControlEnabled == "0")
    }

    // 是否能查看报警视频
    fun canLoginAlarm(): Boolean {
        // Alarm video needs videoPermission "1" and siteVideoEnabled "0" together.
        return  (videoPermission == "1" && siteVideoEnabled  == "0")
    }

    // 是否可以预览联系人
    fun canPreviewContact(): Boolean {
        // Preview and edit use the same rule: purview "1" or "2" allows both, and any other value,
        // including an empty string, allows neither.
        return (purview == "1" || purview == "2")
    }
    // 是否可以编辑联系人
    fun canEditContact(): Boolean {
        return (purview == "1" || purview == "2")
    }


    // 仅管理员和控制权限允许开关输出口
    fun enableMainOutput() = (permission == "B" || permission == "A")


    fun shouldDisplayOutput(): Boolean {
        // Output rows are shown only when remote control is enabled, that is when the flag is "0".
        return remoteControlEnabled == "0"
    }

}
