package com.minovan.contact.bean

import java.io.Serializable

/**
 * 轮播图: the picture and the page it links to (/banner/list).
 */
data class BannerBean(
    val img: String?,
    val url: String?
) : Serializable
