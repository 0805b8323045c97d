package com.minovan.contact.util

import org.json.JSONObject

/**
 * A callback that also receives the reply's "msg" on success; the response callbacks call this
 * form instead of onNetworkSuccess(url, data).
 */
interface NetworkCallbackWithMsg : NetworkCallback {
    /**
     * This is an overload by parameter count. The two-argument form stays abstract, so implement
     * both.
     */
    fun onNetworkSuccess(url: String, msg: String, data: JSONObject)
}
