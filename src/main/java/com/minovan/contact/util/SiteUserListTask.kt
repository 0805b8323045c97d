/*
 * Runnable that calls OkHttpClientUtil.get for its url and hashMap and leaves the response to the
 * callback it was built with.
 */
package com.minovan.contact.util

import android.content.Context
import com.minovan.contact.R
import java.util.HashMap

class SiteUserListTask (
    private val context: Context,
    private val url: String,
    private val hashMap: HashMap<String, String>,
    private val callback: NetworkCallback
) : Runnable {

    override fun run() {
        try {
            OkHttpClientUtil.get(context, url, hashMap, callback)
        } catch (e: Exception) {
            val errMsg = e.message ?: context.resources.getString(R.string.common_option_fail)
            // When the exception has no message, the localized failure text is sent instead; the
            // code here is always -1000.
            callback.onNetworkFail(url, errMsg, -1000)
            e.printStackTrace()
        }
    }
}
