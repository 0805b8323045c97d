/*
 * Posts hashMap to url with the caller's callback. Unlike the other runnables here, an exception
 * thrown while starting the post reaches no callback.
 */
package com.minovan.contact.util

import android.content.Context

internal class SaveNotificationVisitHistoryRunnable(
    private val context: Context,
    private val url: String,
    private val hashMap: HashMap<String, String>,
    private val callback: NetworkCallback
) : Runnable {

    override fun run() {
        try {
            OkHttpClientUtil.post(context, url, hashMap, callback)
        } catch (exception: Exception) {
            // Failures are silently ignored
        }
    }
}
