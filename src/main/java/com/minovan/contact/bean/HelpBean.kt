/*
 * Serializable holder of five nullable strings, so it can be passed as an Intent extra.
 */
package com.minovan.contact.bean

import java.io.Serializable

data class HelpBean(
    val id: String?,
    val cat: String?,
    val common: String?,
    val remark: String?,
    val descH: String?
):Serializable{
}
