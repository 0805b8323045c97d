/*
 * Applies the reply to a site detail request to SiteDetailFragment. Under a lock on the fragment,
 * the reply's sequence number is compared with the fragment's current detailRequestSeq, so only
 * the latest request clears detailRequestInFlight, and older replies are ignored on success.
 * Replies are also skipped while the fragment is inactive, detached or waiting on an arm/disarm
 * request, so a detail reply does not overwrite state while a command is pending. A parsed
 * SiteBean has its status computed and is stored on the fragment; then the alarm cloud is either
 * initialised or the UI is refreshed.
 */
package com.minovan.contact.ui.home

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.bean.SiteDataType
import com.minovan.contact.util.NetworkCallback
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class SiteDetailDataCallback(
    private val fragment: SiteDetailFragment,
    private val requestSeq: Ref.IntRef
) : NetworkCallback {
    override fun onNetworkSuccess(url: String, data: JSONObject) {
        // The check and the flag reset happen together under the fragment's monitor. For example,
        // if the fragment has moved on to sequence 4 and this callback holds 3, the flag stays set
        // for request 4 and this reply is discarded.
        val isCurrent = synchronized(fragment) {
            if (fragment.detailRequestSeq == requestSeq.element) {
                fragment.detailRequestInFlight = false
                true
            } else {
                false
            }
        }
        if (!isCurrent || !fragment.isActive || !fragment.isAdded || fragment.armDisarmRequestInFlight) {
            return
        }
        var dataStr = data.optString("detail")
        // The anonymous TypeToken subclass keeps SiteBean's type at runtime for Gson.
        var itemType = object : TypeToken<SiteBean>() {}.type
        // If "detail" is missing, optString yields an empty string and Gson returns null, so the
        // UI is refreshed with an empty message and the reply is dropped.
        val bean = Gson().fromJson(dataStr, itemType) as SiteBean?
        if (bean == null) {
            fragment.refreshAlarmCloudUI("")
            return
        }
        // Status is computed before the bean is stored, so the fragment's singleSiteBean already
        // carries its derived status.
        bean.computeSiteStatus()
        fragment.singleSiteBean = bean
        // The alarm cloud is set up only for the All and AcDevice views and only when the bean
        // allows alarm login; otherwise the UI is refreshed with no message.
        if ((fragment.viewType == SiteDataType.All ||
            fragment.viewType == SiteDataType.AcDevice) &&
            bean.canLoginAlarm()) {
            fragment.initAlarmCloud()
        } else {
            fragment.refreshAlarmCloudUI("")
        }
    }

    override fun onNetworkFail(url: String, msg: String, code: Int) {
        Log.d(javaClass.name, "getSiteDetail onNetworkFail: " + msg)
        // Unlike the success path, a stale failure still reaches the UI below; only the in-flight
        // flag reset depends on the sequence match.
        synchronized(fragment) {
            if (fragment.detailRequestSeq == requestSeq.element) {
                fragment.detailRequestInFlight = false
            }
        }
        if (fragment.isActive && fragment.isAdded && !fragment.armDisarmRequestInFlight) {
            // With no status timer, the error message is shown. While the timer exists, the
            // failure is quiet: the UI thread only hides the loading view and clears the swipe
            // layout's refreshing state.
            if (fragment.statusTimer == null) {
                fragment.refreshAlarmCloudUI(msg)
            } else {
                fragment.postUi {
                    fragment.setLoadingVisible(false)
                    fragment.singleSwipeLayout?.isRefreshing = false
                }
            }
        }
    }
}
