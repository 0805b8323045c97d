/*
 * Runnable that makes one OkHttpClientUtil.get call with its url, hashMap and callback; the
 * outcome reaches the caller only through that callback.
 */
package com.minovan.contact.util

import android.content.Context
import com.minovan.contact.R
import java.util.HashMap

/**
 * 获取用户信息的网络请求，线程
 */
class UserDetailTask (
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
            // A thrown exception is reported as onNetworkFail with code -1000, using the localized
            // failure text when e.message is null.
            callback.onNetworkFail(url, errMsg, -1000)
            e.printStackTrace()
        }
    }
}
