package com.minovan.contact.util

import android.content.Context
import com.minovan.contact.R
import java.util.HashMap

class RongCloudTokenRunnable(private val context: Context, private val url: String, private val hashMap: HashMap<String, String>, private val callback: NetworkCallback) : Runnable {
    override fun run() {
        try {
            OkHttpClientUtil.get(context, url, hashMap, callback)
        } catch (e: Exception) {
            // An exception thrown while starting the request is reported as code -1000; a null
            // message is replaced by the string resource.
            callback.onNetworkFail(url, e.message ?: context.resources.getString(R.string.common_option_fail), -1000)
            e.printStackTrace()
        }
    }
}
