package com.minovan.contact.ui.news

import android.os.Bundle

import com.minovan.contact.R
import com.minovan.contact.base.BaseBlueNavActivity

/**
 * 资讯详情: one article, by the extras "title" and "id".
 */
class NewsDetailActivity : BaseBlueNavActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_detail)
        showBlueNav(intent.getStringExtra("title") ?: getString(R.string.news_detail_title))
    }
}
