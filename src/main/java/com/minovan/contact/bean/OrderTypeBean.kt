package com.minovan.contact.bean

import java.io.Serializable
import java.util.ArrayList

/***
 * 描述：指令类型
 */

data class OrderTypeBean(
    val id: Int,
    val parentId: Int,
    val typeName: String?,
    var subTypes: ArrayList<OrderTypeBean>? = null
) : Serializable
