package com.minovan.contact.util

import android.content.Context
import com.minovan.contact.R
import org.json.JSONObject
import java.util.HashMap

class PopViewListRunnable(private val context: Context, private val url: String, private val hashMap: HashMap<String, String>, private val callback: NetworkCallback) : Runnable {
    override fun run() {
        try {
            OkHttpClientUtil.get(context, url, hashMap, object : NetworkCallback {
                override fun onNetworkSuccess(url: String, data: JSONObject) {
                    // The loading flag is cleared on every outcome. On both network paths it is
                    // cleared before the caller hears the result.
                    OkHttpClientUtil.loadingPopViewList = false
                    callback.onNetworkSuccess(url, data)
                }

                override fun onNetworkFail(url: String, msg: String, code: Int) {
                    OkHttpClientUtil.loadingPopViewList = false
                    callback.onNetworkFail(url, msg, code)
                }
            })
        } catch (e: Exception) {
            callback.onNetworkFail(url, e.message ?: context.resources.getString(R.string.common_option_fail), -1000)
            e.printStackTrace()
            // Here the flag is reset after the failure callback has already run.
            OkHttpClientUtil.loadingPopViewList = false
        }
    }
}
