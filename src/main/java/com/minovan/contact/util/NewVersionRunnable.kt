package com.minovan.contact.util

import android.content.Context
import com.minovan.contact.R
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject
import java.util.HashMap

class NewVersionRunnable(private val context: Context, private val url: String, private val callback: NetworkCallback) : Runnable {
    /**
     * Compares dot-separated versions segment by segment and returns negative, zero or positive.
     * Missing segments count as 0, so "1.2" equals "1.2.0".
     */
    private fun compareVersions(a: String, b: String): Int {
        val pa = a.split(".")
        val pb = b.split(".")
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val sa = pa.getOrNull(i)?.trim() ?: "0"
            val sb = pb.getOrNull(i)?.trim() ?: "0"
            val na = sa.toIntOrNull()
            val nb = sb.toIntOrNull()
            // If either segment is not numeric, the pair is compared as text, so "10" sorts before
            // "9a".
            val c = if (na != null && nb != null) na.compareTo(nb) else sa.compareTo(sb)
            if (c != 0) return c
        }
        return 0
    }
    override fun run() {
        try {
            val map = HashMap<String, String>()
            map["type"] = "0"
            OkHttpClientUtil.get(context, url, map, object : NetworkCallback {
                override fun onNetworkSuccess(url: String, data: JSONObject) {
                    // A server version equal to or older than the installed one is sent to the
                    // caller as a failure with an empty message.
                    if (compareVersions(JSONObject(data.optString("version")).optString("newestVersion"), Utils.getAppVersionName(context)) <= 0) {
                        //没有新版本
                        callback.onNetworkFail(url, "", -1000)
                    } else {
                        callback.onNetworkSuccess(url, data)
                        val finalUrl = JSONObject(data.optString("version")).optString("url") ?: ""

                        // The dialog must be shown on the UI thread.
                        context.runOnUiThread {
                            Utils.showNewVersionDialog(context, finalUrl)
                        }
                    }

                    // Saved on every successful response, whether or not a newer version exists.
                    SharedPrefs.setNewVersion(context, JSONObject(data.optString("version")).optString("newestVersion"))
                    SharedPrefs.setApkUrl(context, JSONObject(data.optString("version")).optString("url"))
                }

                override fun onNetworkFail(url: String, msg: String, code: Int) {
                    callback.onNetworkFail(url, msg, code)
                }
            })
        } catch (e: Exception) {
            callback.onNetworkFail(url, e.message ?: context.resources.getString(R.string.common_option_fail), -1000)
            e.printStackTrace()
        }
    }
}
