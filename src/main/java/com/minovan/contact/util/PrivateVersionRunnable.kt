package com.minovan.contact.util

import android.content.Context
import com.minovan.contact.R
import org.json.JSONObject
import java.util.HashMap

class PrivateVersionRunnable(private val context: Context, private val url: String, private val callback: NetworkCallback) : Runnable {
    override fun run() {
        try {

            val map = HashMap<String, String>()
            // Always sends type=0; the wrapping callback forwards both results unchanged.
            map["type"] = "0"
            OkHttpClientUtil.get(context, url, map, object : NetworkCallback {
                override fun onNetworkSuccess(url: String, data: JSONObject) {
                    callback.onNetworkSuccess(url, data)
                }

                override fun onNetworkFail(url: String, msg: String, code: Int) {
                    callback.onNetworkFail(url, msg, code)
                }
            })
        } catch (e: Exception) {
            // Startup exceptions are reported as code -1000, with the common failure string when
            // the message is null.
            callback.onNetworkFail(url, e.message ?: context.resources.getString(R.string.common_option_fail), -1000)
            e.printStackTrace()
        }
    }
}
