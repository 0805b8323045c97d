package com.minovan.contact.bean

/**
 * 轮播图: one banner of /banner/list; img is the picture, url the page a tap opens (may be empty).
 */
class BannerBean(val img: String? = null, val url: String? = null)
