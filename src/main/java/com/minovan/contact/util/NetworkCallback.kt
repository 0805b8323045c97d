package com.minovan.contact.util

import org.json.JSONObject

/**
 * Result of one request of OkHttpClientUtil: the reply's "data" object, or its message and code.
 * Both run on an OkHttp worker thread.
 */
interface NetworkCallback {
    /**
     * Implementations that touch views must post to the main thread first.
     */
    fun onNetworkSuccess(url: String, data: JSONObject)

    fun onNetworkFail(url: String, msg: String, code: Int)
}
