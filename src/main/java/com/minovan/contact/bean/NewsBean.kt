/*
 * Serializable news record whose text fields are nullable. Its numeric fields, such as id, page
 * and limit, are non-null Ints with no defaults, so every constructor call must supply them.
 */
package com.minovan.contact.bean

import java.io.Serializable

data class NewsBean(
    val createTime: String?,
    val createUserId: String?,
    val delFlg: String?,
    val detail: String?,
    val id: Int,
    val limit: Int,
    val msgType: Int,
    val page: Int,
    val pushStatus: Int,
    val solrDesc: String?,
    val solrName: String?,
    val tagId: Int,
    val tagName: String?,
    val title: String?,
    val titleContent: String?,
    val titleImg: String?,
    val updateTime: String?,
    val updateUserId: Int,
    val typeName: String?,
    val url: String?,
    val userId: Int
):Serializable{

}
