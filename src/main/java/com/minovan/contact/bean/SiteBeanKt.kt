@file:JvmName("SiteBeanKt")

package com.minovan.contact.bean

// 场所详情cell记录最大数量
const val SiteDetailCell_ItemCount_Max: Int = 4
