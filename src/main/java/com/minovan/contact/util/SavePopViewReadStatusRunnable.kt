/*
 * Sends hashMap to url with OkHttpClientUtil.get, through an anonymous NetworkCallback that
 * forwards success and failure to the caller's callback unchanged. An exception thrown while
 * starting the request is reported as failure with code -1000 and the exception message, or the
 * shared fallback string when that is null.
 */
package com.minovan.contact.util

import android.content.Context

import com.minovan.contact.R

import org.json.JSONObject

internal class SavePopViewReadStatusRunnable(
    private val context: Context,
    private val url: String,
    private val hashMap: HashMap<String, String>,
    private val callback: NetworkCallback
) : Runnable {

    override fun run() {
        try {
            OkHttpClientUtil.get(context, url, hashMap, object : NetworkCallback {
                override fun onNetworkSuccess(url: String, jsonObject: JSONObject) {
                    callback.onNetworkSuccess(url, jsonObject)
                }

                override fun onNetworkFail(url: String, msg: String, code: Int) {
                    callback.onNetworkFail(url, msg, code)
                }
            })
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
