/*
 * Holds one output's id, status, selection and enable state and exposes them through
 * SiteDetailInterface as data type 1.
 */
package com.minovan.contact.bean

import java.io.Serializable

class SiteOutputBean(val outputId : String = "", var outputStatus : String = "", var selected: Boolean = false, var isAlarmCloud:Boolean = false, val siteId:String?, var enable:Boolean)
    : Serializable, SiteDetailInterface {
    fun getOutputName() : String{
        return outputId
    }
    override fun getName(): String {
        // The displayed name prefixes outputId with one label for alarm-cloud outputs and a
        // different label otherwise.
        return if (isAlarmCloud) "警云输出$outputId" else "输出$outputId"
    }

    override fun isOpen(): Boolean {
        // An output counts as open only when outputStatus is exactly "0".
        return outputStatus == "0"
    }
    override fun getPermission(): String {
        return ""
    }
    override fun isSelected(): Boolean {
        return selected
    }

    override fun isEnable(): Boolean {
        return enable
    }

    override fun getDataType(): Int {
        return 1
    }

    override fun setItemSelected(sel:Boolean){
        selected = sel
    }

    override fun setCanOperate(canOperate:Boolean){
        enable = canOperate
    }

}
