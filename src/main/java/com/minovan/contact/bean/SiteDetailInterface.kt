package com.minovan.contact.bean

/**
 * Common view of partitions and outputs so one row can hold either kind.
 */
interface SiteDetailInterface {
    fun getName():String
    fun getPermission():String
    fun isOpen():Boolean
    fun isSelected():Boolean
    fun isEnable():Boolean
    /**
     * Partitions return 0 and outputs return 1.
     */
    fun getDataType():Int
    fun setItemSelected(sel:Boolean)
    fun setCanOperate(canOperate:Boolean)
}
