package com.minovan.contact.util

import org.json.JSONObject

/**
 * NetworkCallbackWithMsg with empty bodies, so a subclass overrides only what it handles.
 */
open class NetworkCallbackWithMsgAdapter : NetworkCallbackWithMsg {
    /**
     * Both success forms are empty, so overriding the one that is not called silently drops the
     * result.
     */
    override fun onNetworkSuccess(url: String, msg: String, data: JSONObject) {}

    override fun onNetworkSuccess(url: String, data: JSONObject) {}

    override fun onNetworkFail(url: String, msg: String, code: Int) {}
}
