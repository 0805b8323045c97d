/*
 * Common contract that partition and output beans implement, so a row cell can hold either type.
 * getDataType tells them apart (0 partition, 1 output), and setCanOperate is how the cell builder
 * pushes an operability flag into each item.
 */
package com.minovan.contact.bean

interface SiteDetailInterface {
    fun getName():String
    fun getPermission():String
    fun isOpen():Boolean
    fun isSelected():Boolean
    fun isEnable():Boolean
    fun getDataType():Int
    fun setItemSelected(sel:Boolean)
    fun setCanOperate(canOperate:Boolean)
}

// The Kotlin screens read the functions above with property syntax (item.name, item.isOpen, item.itemSelected = …).
val SiteDetailInterface.name get() = getName()
val SiteDetailInterface.isOpen get() = isOpen()
val SiteDetailInterface.isSelected get() = isSelected()
val SiteDetailInterface.isEnable get() = isEnable()
val SiteDetailInterface.dataType get() = getDataType()
var SiteDetailInterface.itemSelected
    get() = isSelected()
    set(value) = setItemSelected(value)
