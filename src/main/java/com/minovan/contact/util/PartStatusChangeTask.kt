/*
 * Runnable that posts url and hashMap through OkHttpClientUtil.post; its callback is a
 * NetworkCallbackWithMsg, which PostCallback checks for so it can also deliver the server's msg on
 * success.
 */
package com.minovan.contact.util

import android.content.Context
import com.minovan.contact.R
import java.util.HashMap

class PartStatusChangeTask (
    private val context: Context,
    private val url: String,
    private val hashMap: HashMap<String, String>,
    private val callback: NetworkCallbackWithMsg
) : Runnable {

    override fun run() {
        try {
            OkHttpClientUtil.post(context, url, hashMap, callback)
        } catch (e: Exception) {
            val errMsg = e.message ?: context.resources.getString(R.string.common_option_fail)
            // An exception thrown by the call still reaches onNetworkFail with code -1000.
            callback.onNetworkFail(url, errMsg, -1000)
            e.printStackTrace()
        }
    }
}
