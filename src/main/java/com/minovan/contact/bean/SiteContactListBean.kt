package com.minovan.contact.bean

import java.io.Serializable

// 查询联系人列表返回值
class SiteContactListBean(
    val siteNo: String,
    val siteContactList: List<HashMap<String,String>>,

) : Serializable
