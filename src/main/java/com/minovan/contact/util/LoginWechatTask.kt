/*
 * Background Runnable that passes url, hashMap and callback to OkHttpClientUtil.post and reports
 * any exception that call throws to the callback.
 */
package com.minovan.contact.util

import android.content.Context
import com.minovan.contact.R
import java.util.HashMap

/**
 * 微信登录网络请求，线程
 */
class LoginWechatTask (
    private val context: Context,
    private val url: String,
    private val hashMap: HashMap<String, String>,
    private val callback: NetworkCallback
) : Runnable {

    override fun run() {
        try {
            OkHttpClientUtil.post(context, url, hashMap, callback)
        } catch (e: Exception) {
            // A null exception message falls back to the localized generic failure text; this task
            // prints no stack trace.
            val errMsg = e.message ?: context.resources.getString(R.string.common_option_fail)
            callback.onNetworkFail(url, errMsg, -1000)
        }
    }
}
