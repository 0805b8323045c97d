/*
 * Adapts an OkHttp Callback to NetworkCallback for one url. Transport errors and unparseable
 * bodies fail with code -1000. A JSON body is dispatched on its code: 0 goes to onNetworkSuccess,
 * with msg when the callback is a NetworkCallbackWithMsg; 401 goes to
 * OkHttpClientUtil.showTokenInvalid only; any other code goes to onNetworkFail with that code.
 */
package com.minovan.contact.util

import android.content.Context
import android.util.Log
import com.minovan.contact.R
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class PostCallback(private val url:String, private val context: Context, private val callback: NetworkCallback): Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.d("POST", "url: $url onFailure: $e")

        val errMsg = e.localizedMessage ?: context.getString(R.string.common_option_fail)
        callback.onNetworkFail(url, errMsg, -1000)
    }

    override fun onResponse(call: Call, response: Response) {
        // A missing body becomes "", which JSONObject rejects, so the catch reports -1000.
        val strResponse = response.body?.string() ?: ""

        Log.d("POST", "url: $url OnResponse: $strResponse")

        try {
            val json = JSONObject(strResponse)
            // A missing code reads as 0, so {"msg":"ok"} counts as success and is handed the empty
            // data wrapper.
            val code = json.optInt("code")
            if (code == 0) {
                val msg = json.optString("msg")
                if (json.has("data") && !json.isNull("data")) {
                    // Callers get the data object itself here; a data value that is not an object
                    // makes optJSONObject return null, and the resulting exception is caught
                    // below.
                    val data = json.optJSONObject("data")!!
                    if (callback is NetworkCallbackWithMsg) {
                        callback.onNetworkSuccess(url, msg, data)
                    }
                    else {
                        callback.onNetworkSuccess(url, data)
                    }

                }
                else {
                    // With no data key, or a null one, callers get an object wrapping an empty data
                    // object, never null.
                    val data = JSONObject("{\"data\":{}}")
                    if (callback is NetworkCallbackWithMsg) {
                        callback.onNetworkSuccess(url, msg, data)
                    }
                    else {
                        callback.onNetworkSuccess(url, data)
                    }
                }
            }
            else if (code == 401) {
                OkHttpClientUtil.showTokenInvalid(context)
            }
            else {
                val msg = json.optString("msg") ?: context.getString(R.string.common_option_fail)
                callback.onNetworkFail(url, msg, code)
            }
        } catch (e: Exception) {
            // Exceptions thrown by the callback's own handlers inside the try also end up here.
            callback.onNetworkFail(url, context.getString(R.string.common_option_fail), -1000)
        }
    }
}
