/*
 * Sends hashMap to url through OkHttpClientUtil.get, which gets the caller's callback directly. If
 * starting the call throws, failure is reported with code -1000 and the exception message, or the
 * fallback string when that is null.
 */
package com.minovan.contact.util

import android.content.Context

import com.minovan.contact.R

internal class UnbindWechatRunnable(
    private val context: Context,
    private val url: String,
    private val hashMap: HashMap<String, String>,
    private val callback: NetworkCallback
) : Runnable {
    override fun run() {
        try {
            OkHttpClientUtil.get(context, url, hashMap, callback)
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
