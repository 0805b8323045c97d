/*
 * Holds one partition's number, name, open/closed status, permission, selection and enable state,
 * exposed through SiteDetailInterface as data type 0.
 */
package com.minovan.contact.bean

import java.io.Serializable

class SitePartitionBean(val partitionNumber: String = "", val partitionName: String = "", var partitionOCStatus: String = "",permission:String?= "", var selected: Boolean = false, val siteId:String?, var enable:Boolean) : Serializable, SiteDetailInterface {
    /**
     * The nullable raw value is kept for getPermissionValue, which the cell builder checks against
     * A, B and C. getPermission instead turns null into an empty string.
     */
    private var permission:String? = permission
    fun setPermission(permission:String?){
        this.permission = permission
    }
    fun getPermissionValue(): String?{
        return permission
    }
    override fun getName(): String {
        // A name stored as the literal text "null" is shown as "--".
        if (partitionName == "null") return "--"
        return "${partitionName ?: "--"}"
    }
    override fun getPermission(): String {
        return permission ?: ""
    }
    override fun isOpen(): Boolean {
        return partitionOCStatus == "0"
    }

    override fun isSelected(): Boolean {
        return selected
    }

    override fun isEnable(): Boolean {
        return enable
    }

    override fun getDataType(): Int {
        return 0
    }

    override fun setItemSelected(sel:Boolean){
        selected = sel
    }

    override fun setCanOperate(canOperate:Boolean){
        enable = canOperate
    }

}
