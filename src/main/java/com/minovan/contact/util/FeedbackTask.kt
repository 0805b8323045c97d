/*
 * Posts the caller's map to url through OkHttpClientUtil when run is called and forwards the
 * callback.
 */
package com.minovan.contact.util

import android.content.Context
import com.minovan.contact.R
import java.util.HashMap

internal class FeedbackTask(private val context: Context, private val url: String, private val hashMap: HashMap<String, String>, private val callback: NetworkCallback) : Runnable{
    override fun run() {
        try {
            OkHttpClientUtil.post(context, url, hashMap, callback)
        }catch (e: Exception){
            // Exceptions raised by the call are reported through onNetworkFail with code -1000,
            // then printed.
            callback.onNetworkFail(url, e.message?: context.resources.getString(R.string.common_option_fail), -1000)
            e.printStackTrace()
        }
    }

}
