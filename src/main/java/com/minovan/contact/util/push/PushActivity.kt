/*
 * Handles a tap on a push notification, acting only when the launching intent's data URI has
 * scheme "rong" and an isFromPush query value of "true". It parses the "options" extra as JSON,
 * shows its appData and rc values in the push_text view, and then reads a "type" field from the
 * JSON held inside appData to choose a screen. Types 1, 2, 5 and 6 open an activity directly.
 * Types 3 and 4 first fetch the site with OkHttpClientUtil.getSiteInformation, and its callback
 * then hands the result to showSiteContact. A JSON parsing error is shown as text in the same view
 * instead of navigating.
 */
package com.minovan.contact.util.push

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.ui.home.SiteContactActivity
import com.minovan.contact.ui.home.SitePartHistoryActivity
import com.minovan.contact.ui.news.NewsDetailActivity
import com.minovan.contact.ui.notifications.NotificationsActivity
import com.minovan.contact.ui.sitepurview.SitePurviewActivity
import com.minovan.contact.ui.web.WebActivity
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil

import org.json.JSONException
import org.json.JSONObject

class PushActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_push)
        // push 点击后页面跳转逻辑
        getParam()
    }

    private fun getParam() {
        val intent = intent
        // If any part of this check fails, nothing is parsed and the activity shows only its
        // layout.
        if (intent.data != null
            && intent.data!!.scheme == "rong"
            && intent.data!!.getQueryParameter("isFromPush") != null
            && intent.data!!.getQueryParameter("isFromPush") == "true"
        ) {
            var showText: String
            val options = getIntent().getStringExtra("options")
            Log.d("PushActivity", "options:$options")
            try {
                //JSONObject 源数据
                val jsonObject = JSONObject(options)
                jsonObject.toString()
                //应用自定义内容
                var appData = "--"
                // When a key is absent, the displayed text shows "--" in its place instead of
                // failing.
                if (jsonObject.has("appData")) {
                    appData = jsonObject.getString("appData")
                }
                //推送的 ID
                var pushId = "--"
                if (jsonObject.has("rc")) {
                    pushId = jsonObject.getString("rc")
                }

                // For example, appData A and rc B give lines reading "2 appData: A" and "3 rc: B",
                // separated by CRLF breaks.
                showText = "1 options: \r\n 2 appData: $appData\r\n 3 rc: $pushId"
                findViewById<TextView>(R.id.push_text).text = showText

                val optionsObj = JSONObject(options)
                if (optionsObj.has("appData")) {
                    // appData is itself a JSON string, so it is parsed again. If it is not valid
                    // JSON, the catch block below shows the error.
                    val appData = jsonObject.getString("appData")
                    val pushData = JSONObject(appData)
                    // get throws JSONException when "type" is missing. Because the value is
                    // compared as a string, a numeric 1 and the string "1" both match type 1.
                    val pushType = pushData["type"].toString()
                    if (pushType == "1") {
                        // 更新现场活动聊天
                        val siteNo = pushData["id"]
                        val intent = Intent(this, SitePartHistoryActivity::class.java)
                        // Concatenating with "" turns the id into a string, so a numeric id of 42
                        // is passed as "42".
                        intent.putExtra("siteNo", "" + siteNo)
                        startActivity(intent)
                    } else if (pushType == "2") {
                        // 个人消息
                        startActivity(
                            Intent(
                                this,
                                NotificationsActivity::class.java
                            )
                        )
                    } else if (pushType == "3" || pushType == "4") {
                        // 3-申请预览权限获批 4-申请联络权限获批
                        val siteNo = pushData["id"]?.toString() ?: ""
                        // The site arrives through this callback, so getParam returns before any
                        // screen opens for types 3 and 4.
                        OkHttpClientUtil.getSiteInformation(this, siteNo, object: NetworkCallback {
                            override fun onNetworkSuccess(url: String, data: JSONObject) {
                                val detail = data.optString("detail")
                                // Gson gives null for an empty detail string, and the return then
                                // leaves without opening anything.
                                val siteItem = Gson().fromJson<SiteBean>(detail, object :TypeToken<SiteBean?>(){}.type) ?: return
                                showSiteContact(pushType, siteItem)
                            }

                            override fun onNetworkFail(url: String, msg: String, code: Int) {
                                // A failure is only logged; the user stays on this screen.
                                Log.d(javaClass.name, "getSiteInformation onNetworkFail: $msg")
                            }

                        })
                    } else if (pushType == "5") {
                        // 新闻详情
                        val newsId = pushData["id"]
                        val intent = Intent(this, NewsDetailActivity::class.java)
                        intent.putExtra("title", resources.getString(R.string.news_detail_title))
                        intent.putExtra("id", "" + newsId)
                        startActivity(intent)
                    } else if (pushType == "6") {
                        // 跳转到对应的网页
                        val url = pushData["id"]
                        val intent = Intent(this, WebActivity::class.java)
                        intent.putExtra("title", "详情")
                        intent.putExtra("url", "" + url)
                        startActivity(intent)
                    }
                    Log.d("PushActivity", "pushData:$appData")
                }
            } catch (e: JSONException) {
                // The exception text replaces the debug text, so a malformed payload is visible on
                // screen.
                showText = "error: $e"
                findViewById<TextView>(R.id.push_text).text = showText
            }
        }
    }

    /**
     * Called from the network callback with the push type and the fetched site. Type "3" opens
     * SitePurviewActivity, while type "4" opens SiteContactActivity in preview mode only if
     * canPreviewContact() allows it. Any other type does nothing.
     */
    fun showSiteContact(type: String, siteItem: SiteBean) {
        if (type == "3") {
            val dialog = Intent(this, SitePurviewActivity::class.java)
            // The site is passed as JSON because the intent extra carries a string, not the bean.
            dialog.putExtra("site", Gson().toJson(siteItem))
            startActivity(dialog)
        } else if (type == "4") {
            if (siteItem.canPreviewContact()) {
                val dialog = Intent(this, SiteContactActivity::class.java)
                dialog.putExtra("previewMode", "1")
                dialog.putExtra("site", Gson().toJson(siteItem))
                startActivity(dialog)
            } else {
                // runOnUiThread shows the toast on the main thread, whichever thread delivers the
                // callback.
                runOnUiThread { Toast.makeText(
                    this,
                    this.getResources().getString(R.string.common_rule_fail),
                    Toast.LENGTH_LONG
                ).show() }
            }
        }
    }
}
