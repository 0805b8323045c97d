/*
 * Turns an OkHttp reply for one url into NetworkCallback events. A transport failure or a body
 * that does not parse is reported as failure with code -1000. A "code" of 0 reports success with
 * the "data" object, and also passes "msg" when the callback is a NetworkCallbackWithMsg. A "code"
 * of 401 calls OkHttpClientUtil.showTokenInvalid instead of the callback. Any other code reports
 * failure with the server's "msg" and that code.
 */
package com.minovan.contact.util

import android.content.Context
import android.util.Log

import com.minovan.contact.R

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

internal class PostJsonStrCallback(
    private val url: String,
    private val context: Context,
    private val callback: NetworkCallback
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.d("POST", "url: $url onFailure: $e")
        // When the exception has no message, the shared fallback resource string is used instead.
        callback.onNetworkFail(
            url,
            e.localizedMessage ?: context.getString(R.string.common_option_fail),
            -1000
        )
    }

    override fun onResponse(call: Call, response: Response) {
        // A missing body becomes an empty string. JSONObject rejects it, so it ends in the catch
        // branch below.
        val result = response.body?.string() ?: ""
        Log.d("POST", "url: $url OnResponse: $result")
        try {
            val json = JSONObject(result)
            // optInt yields 0 when "code" is absent, so a body without "code" is treated as
            // success.
            val code = json.optInt("code")
            if (code == 0) {
                val msg = json.optString("msg")
                if (json.has("data") && !json.isNull("data")) {
                    val jsonObj = json.optJSONObject("data")!!
                    if (callback is NetworkCallbackWithMsg) {
                        callback.onNetworkSuccess(url, msg, jsonObj)
                    } else {
                        callback.onNetworkSuccess(url, jsonObj)
                    }
                } else {
                    // With no "data" key, or a null one, success is still reported, with a
                    // placeholder object that wraps an empty "data".
                    val jsonObj = JSONObject("{\"data\":{}}");
                    if (callback is NetworkCallbackWithMsg) {
                        callback.onNetworkSuccess(url, msg, jsonObj)
                    } else {
                        callback.onNetworkSuccess(url, jsonObj)
                    }
                }
            } else if (code == 401) { // token已失效
                OkHttpClientUtil.showTokenInvalid(context)
            } else {
                callback.onNetworkFail(
                    url,
                    json.optString("msg") ?: context.getString(R.string.common_option_fail),
                    code
                )
            }
        } catch (ex: Exception) {
            callback.onNetworkFail(url,
                context.getString(R.string.common_option_fail),
                -1000)
        }
    }
}
