package com.minovan.contact.ui.news

import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.base.BaseBlueNavActivity
import com.minovan.contact.bean.NewsBean
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil

import org.json.JSONObject

/**
 * 资讯详情: one article, by the extras "title" and "id". The server has no detail request, so the
 * article is looked up by id in the news list (all types), page by page, and its detail (HTML) is
 * shown, or its url when it has no detail.
 */
class NewsDetailActivity : BaseBlueNavActivity() {

    private var newsId = ""
    private var page = 1
    private val size = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webview)
        showBlueNav(intent.getStringExtra("title") ?: getString(R.string.news_detail_title))
        newsId = intent.getStringExtra("id") ?: ""
        loadDataAPI()
    }

    private fun loadDataAPI() {
        // The empty type string asks for every news type.
        OkHttpClientUtil.getNewsList(applicationContext, "", page, size, 0, object : NetworkCallback {
            override fun onNetworkSuccess(url: String, data: JSONObject) {
                val listType = object : TypeToken<ArrayList<NewsBean>?>() {}.type
                val list = Gson().fromJson<ArrayList<NewsBean>>(data.optString("list"), listType) ?: arrayListOf()
                // Ids are compared as text, so the extra must match the id's string form.
                val bean = list.firstOrNull { "" + it.id == newsId }
                // Example: with totalCount 25 and size 10, pages 1 to 3 are searched, and 3 * 10
                // >= 25 ends it. Each page is asked for only after the previous reply.
                if (bean == null && page * size < data.optInt("totalCount")) {
                    page++
                    loadDataAPI()
                } else {
                    // When the id is found on no page, bean is null and the empty-list toast is
                    // shown.
                    runOnUiThread { showNews(bean) }
                }
            }

            override fun onNetworkFail(url: String, msg: String, code: Int) {
                runOnUiThread { Toast.makeText(this@NewsDetailActivity, msg, Toast.LENGTH_LONG).show() }
            }
        })
    }

    private fun showNews(bean: NewsBean?) {
        val web = findViewById<WebView>(R.id.web)
        if (!bean?.detail.isNullOrEmpty()) {
            // A null base URL loads the detail HTML as given.
            web.loadDataWithBaseURL(null, bean!!.detail!!, "text/html", "utf-8", null)
        } else if (!bean?.url.isNullOrEmpty()) {
            web.loadUrl(bean!!.url!!)
        } else {
            Toast.makeText(this, getString(R.string.empty_list), Toast.LENGTH_LONG).show()
        }
    }
}
