/*
 * Hands the prepared JSON string jsonStr to OkHttpClientUtil.postJsonStr for url, with the
 * caller's callback. If starting the call throws, failure is reported with code -1000 and the
 * exception message, or the fallback string.
 */
package com.minovan.contact.util

import android.content.Context

import com.minovan.contact.R

internal class UpdateSiteContactRunnable(
    private val context: Context,
    private val url: String,
    private val jsonStr: String,
    private val callback: NetworkCallback
) : Runnable {

    override fun run() {
        try {
            OkHttpClientUtil.postJsonStr(context, url, jsonStr, callback)
        } catch (exception: Exception) {
            callback.onNetworkFail(
                url,
                exception.message
                    ?: context.resources.getString(R.string.common_option_fail), -1000
            )
            exception.printStackTrace()
        }
    }
}
