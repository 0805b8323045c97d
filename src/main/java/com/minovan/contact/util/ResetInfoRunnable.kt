/*
 * Posts the parameters to url and stores displayName in SharedPrefs only on success, before
 * passing the result on. Failures are forwarded unchanged. An exception thrown while starting the
 * request is reported as failure with code -1000, using the exception message or, if that is null,
 * the shared fallback string.
 */
package com.minovan.contact.util

import android.content.Context

import com.minovan.contact.R

import org.json.JSONObject

internal class ResetInfoRunnable(
    private val context: Context,
    private val url: String,
    private val parameter: HashMap<String, String>,
    private val displayName: String?,
    private val callback: NetworkCallback
) : Runnable {

    override fun run() {
        try {
            OkHttpClientUtil.post(context, url, parameter, object : NetworkCallback {
                override fun onNetworkSuccess(url: String, jsonObject: JSONObject) {
                    // A null or empty name leaves the stored display name as it is.
                    if (!displayName.isNullOrEmpty()) {
                        SharedPrefs.setDisplayName(context, displayName)
                    }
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
