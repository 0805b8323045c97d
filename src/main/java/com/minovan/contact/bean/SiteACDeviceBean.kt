/*
 * Wraps a Things entity as a selectable access-control device row in a site's detail list, through
 * SiteDetailInterface. The companion factory copies the thing's tid and name, fixes the device
 * type at "0", starts unselected and takes enable from the thing's online flag. After that, the
 * interface setters change selection and enable, and switching outputs is allowed only for
 * permission "A" or "B".
 */
package com.minovan.contact.bean

import com.welnonor.net.service.entity.things.Things
import java.io.Serializable

class SiteACDeviceBean (val acDeviceNumber: String = "",
                        val acDeviceName: String = "",
                        val acDeviceType: String = "",
                        private val permission: String = "",
                        var selected: Boolean = false,
                        val siteId: String?,
                        val siteNo: String?,
                        val areaId: String?,
                        var enable: Boolean,
                        var things: Things
                        ) : Serializable, SiteDetailInterface {

    /**
     * Exposes the private permission under a separate property name and returns the same value as
     * getPermission.
     */
    val permissionValue : String get() = permission

    override fun getPermission(): String = permission

    override fun getName(): String {
        return acDeviceName
    }

    override fun isSelected(): Boolean {
        return selected
    }

    override fun setItemSelected(sel: Boolean) {
        this.selected = sel
    }

    override fun setCanOperate(can: Boolean) {
        enable =  can
    }

    override fun isEnable(): Boolean = enable

    companion object {
        fun SiteBeanFromThings(siteId: String?,siteNo: String?,areaId: String?, permission: String, things: Things): SiteACDeviceBean {
            return SiteACDeviceBean(things.tid, things.name, "0",
                permission, false, siteId,siteNo,areaId,things.isOnline,things)
        }
    }

    // 仅管理员和控制权限允许开关输出口
    fun enableACDeviceOutput() = (permission == "B" || permission == "A")

    /**
     * Returns the fixed data-type code 2 for every access-control device row.
     */
    override fun getDataType(): Int {
        return 2
    }

    /**
     * This bean has no open state of its own, so it always reports false.
     */
    override fun isOpen(): Boolean = false

    /**
     * Always returns true for devices, unlike SiteBean, which checks remoteControlEnabled.
     */
    fun shouldDisplayOutput(): Boolean {
        return true
    }
}
