package com.minovan.contact.bean

import java.io.Serializable

/***
 * 描述：通知公告实体信息
 */

data class NotificationsBean(
    val id: Int,
    val receiverType: Int, //接收人类型
    val type: Int, // 公告类型
    val title: String?, // 标题
    val content: String?, // 内容

    val createUserId: Int, // 创建人
    val createTime: String?, // 创建时间
    val receiverName: String?, // 接收人
    val createName: String?, // 创建人

    val receiverNo: Int, // 接收人
    val createNo: Int, // 创建人

    val typeName: String?,

    // 分页
    val limit: Int,
    val page: Int,

    // 搜索
    val solrName: String?,
    val solrDesc: String?,
    val sysUserEntity: String?,
    val receiverId: Int,

    val linkContent: String?,
    val linkContentTitle: String?,
    val linkTypeId: String?,
    val linkTypeName: String?
) : Serializable
