/*
 * Handles the reply to a partition arm/disarm request for SiteDetailFragment. Both outcomes first
 * clear armDisarmRequestInFlight, because SiteDetailDataCallback skips its UI work while that flag
 * is set; the flag must be reset on every path.
 */
package com.minovan.contact.ui.home

import android.util.Log
import com.minovan.contact.util.NetworkCallbackWithMsgAdapter
import org.json.JSONObject

class PartControlCallback(
    private val fragment: SiteDetailFragment
) : NetworkCallbackWithMsgAdapter() {
    override fun onNetworkSuccess(url: String, msg: String, data: JSONObject) {
        fragment.armDisarmRequestInFlight = false
        fragment.refreshAlarmCloudUI(msg)
    }

    override fun onNetworkFail(url: String, msg: String, code: Int) {
        Log.d(javaClass.name, "partStatusChange (auto) onFailure: " + msg)
        fragment.armDisarmRequestInFlight = false
        // A 500 error shows the server's message; any other failure hides the loading view on the
        // UI thread and restarts the fragment's timer, with no error shown.
        if (code == 500) {
            fragment.refreshAlarmCloudUI(msg)
        } else {
            fragment.postUi {
                fragment.setLoadingVisible(false)
            }
            fragment.startTimer()
        }
    }
}
