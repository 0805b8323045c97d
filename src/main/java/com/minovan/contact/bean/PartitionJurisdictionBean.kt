/*
 * Holds a zone's permission for a device and maps its jurisdiction code to a label or a rank.
 */
package com.minovan.contact.bean

import java.io.Serializable

/***
 * 描述：场所布防权限
 */
data class PartitionJurisdictionBean(
    var id: String? = null,
    var partitionId: String? = null, //防区id
    var partitionNumber: String? = null, //防区号
    var partitionName: String? = null, //防区名称
    var siteNo: String? = null, //设备id
    var jurisdiction: String? =
        null //权限标识 A-布撤防 B-仅布防 C-仅查看
) : Serializable {

    /**
     * 权限描述信息
     */
    fun getJurisdictionStr(): String {
        // Matching is case-sensitive, so null or lowercase "a" yields the unset label.
        return when (jurisdiction) {
            "A" -> "布撤防"
            "B" -> "仅布防"
            "C" -> "仅查看"
            else -> "未设置"
        }
    }

    /**
     * 权限等级 高--》低
     * 3,2,1 , 0代表没有权限
     */
    fun jurisdictionWeight(): Int {
        // Null or unknown codes rank 0, below view-only "C" at 1.
        return when (jurisdiction) {
            "A" -> 3
            "B" -> 2
            "C" -> 1
            else -> 0
        }
    }

}
