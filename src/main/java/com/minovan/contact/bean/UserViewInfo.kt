package com.minovan.contact.bean

import com.previewlibrary.IThumbViewInfo

/**
 * One picture of an order, as the preview (GPreviewBuilder) shows it.
 */
class UserViewInfo(private val url: String?) : IThumbViewInfo {
    /**
     * The url is passed as given and may be null.
     */
    override fun getUrl(): String? = url
}
