/*
 * Serializable news category in which selected is the only mutable field and defaults to false.
 * Both user ids default to 0.
 */
package com.minovan.contact.bean

import java.io.Serializable

data class NewsTypeBean(
    val id: Int,
    val typeName: String?,
    val createUserId: Int = 0,
    val createTime: String?,
    val updateUserId: Int = 0,
    val updateTime: String?,
    val status: Int,
    var selected: Boolean = false,
):Serializable{

}
