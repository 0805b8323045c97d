/*
 * Reports the outcome of an output status change request back to SiteDetailFragment. A success
 * moves to the UI thread through the fragment's context and shows a fixed message via
 * OutputStatusUiAction. A failure logs the message and passes it, prefixed, to refreshAlarmCloudUI
 * on the thread that delivers the failure.
 */
package com.minovan.contact.ui.home

import android.util.Log
import com.minovan.contact.bean.SiteOutputBean
import com.minovan.contact.util.NetworkCallback
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject

internal class OutputStatusCallback(
    val fragment: SiteDetailFragment,
    private val itemBean: SiteOutputBean?,
    private val outputStatus: String,
    private val time: String
) : NetworkCallback {
    override fun onNetworkSuccess(url: String, data: JSONObject) {
        // If the fragment is detached, its context is null and the success is silently dropped.
        fragment.context?.runOnUiThread(OutputStatusUiAction(this))
    }

    override fun onNetworkFail(url: String, msg: String, code: Int) {
        Log.d(javaClass.name, "outputStatusChange onFailure: " + msg)
        fragment.refreshAlarmCloudUI("远程控制失败 " + msg)
    }
}
