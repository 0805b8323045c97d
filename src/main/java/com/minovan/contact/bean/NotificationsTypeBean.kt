package com.minovan.contact.bean

import java.io.Serializable

/***
 * 描述：通知公告分类实体信息
 */

data class NotificationsTypeBean(
    val id: Int, //id
    val typeName: String?, // 类型名
    val createUserId: Int = 0, // 创建人
    val createTime: String?, // 创建时间
    val updateUserId: Int = 0, // 修改人
    val updateTime: String?, // 修改时间
    val status: Int // 状态
) : Serializable
