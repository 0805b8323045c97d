/*
 * Holds one user's permission record for a site and turns its coded string fields into display
 * text and permission checks. The purview code "1", "2" or anything else picks the role, and the
 * permission checks read only that code. The jurisdiction code "A", "B" or anything else picks the
 * arming right and a comparable weight. The mobile number is masked only for the two admin roles.
 */
package com.minovan.contact.bean

import java.io.Serializable

class SitePurviewBean(
    val id: String? = "",
    val appId: String? = "",
    var userName: String? = "",
    var appUserName: String? = "",
    val mobile: String?,
    val siteId: String?,
    var jurisdiction: String?,//权限
    var videoJurisdiction: String?,//门禁视频权限
    var purview: String?,// 1-超级管理员 2-管理员 0-一般用户
    val siteName: String?,
    val siteNo: String?,
    val userId: String? = "",
    var partitionList: List<PartitionJurisdictionBean>? = null, //防区权限
) : Serializable {
    val purviewStr: String
        get() {
            return when (purview) {
                "1" -> "超级管理员"
                "2" -> "管理员"
                else -> "一般用户"
            }
        }

    val mobilePrivateStr: String
        get() {
            val mobile = mobile
            // Ordinary users get the number unchanged, with null turned into an empty string.
            return if (purview != "1" && purview != "2") {
                mobile ?: ""
            } else {
                // Only an 11-character number is masked, for example "13812345678" becomes
                // "138****5678", because substring(7) keeps the last four characters; any other
                // length is shown as is.
                if (mobile.isNullOrBlank() || mobile.length != 11) {
                    mobile ?: ""
                } else {
                    val start = mobile.substring(0, 3)
                    val end = mobile.substring(7)
                    "${start}****$end"
                }
            }
        }

    val jurisdictionStr: String
        get() {
            return when (jurisdiction) {
                "A" -> "布撤防"
                "B" -> "仅布防"
                else -> "仅查看"
            }
        }

    val videoJurisdictionStr: String
        get() {
            return if (videoJurisdiction == "0") {
                "禁止视频"
            } else {
                "允许视频"
            }
        }

    //是否能编辑管理员
    fun canEditMgr(): Boolean {
        return purview == "1"
    }

    //是否能编辑用户
    fun canEditUser(): Boolean {
        return purview == "1" || purview == "2"
    }

    //是否能添加人员
    fun canAddUser(): Boolean {
        return purview == "1" || purview == "2"
    }

    //权限权重 布撤防>布防>查看
    fun jurisdictionWeight(): Int {
        // Unknown or null codes weigh 1, the same as view-only, so they never outrank "B" or "A".
        return when (jurisdiction) {
            "A" -> 3
            "B" -> 2
            else -> 1
        }
    }
}
