package com.minovan.contact.ui.web

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.huanxin.HuanXinMgr
import com.minovan.contact.util.huanxin.HuanXinUnreadCountListener
import q.rorbin.badgeview.QBadgeView

class WebShowHelpActivity : BaseActivity(), HuanXinUnreadCountListener{

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title = intent?.getStringExtra("title")
        val cat = intent?.getStringExtra("cat")
        val typeName = intent?.getStringExtra("typeName")

        val view = layoutInflater.inflate(R.layout.web_help, null)
        setContentView(view)

        val ab = supportActionBar!!
        ab.setCustomView(R.layout.title_common_white)
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

        val mTitle = ab.customView.findViewById<TextView>(R.id.title_common)
        mTitle.text = resources.getString(R.string.help_center)
        ab.customView.findViewById<ImageView>(R.id.go_back).setOnClickListener { this.finish() }

        findViewById<TextView>(R.id.my_web_title).text = title//文章标题
        findViewById<TextView>(R.id.cat_detail).text = typeName

        findViewById<LinearLayout>(R.id.web_help_cat_tel).setOnClickListener {
            val intent = Intent()
            intent.action = "android.intent.action.DIAL"
            intent.data = Uri.parse("tel:400-0000000")
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.web_help_cat_online).setOnClickListener {
            showChatActivity()
        }

        webView = view.findViewById(R.id.web_container)
        webView!!.settings.javaScriptEnabled = true
        webView!!.settings.domStorageEnabled = true
        WebView.setWebContentsDebuggingEnabled(false)
        webView?.webViewClient = object : WebViewClient() {
            //  url加载前回调, return true，则不加载URL
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url.toString()
                if (url.contains("tel:")) {
                    val tels = url.split("tel:")
                    if (tels.size > 1) {
                        val tel = tels[1]
                        if (tel.isNotEmpty()) {
                            val intent = Intent()
                            intent.action = "android.intent.action.DIAL"
                            intent.data = Uri.parse("tel:$tel")
                            startActivity(intent)
                        }
                    }
                    return true
                }

                return false
            }
        }

        val data = intent?.getStringExtra("data")
        if (data != null) {
            webView!!.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null)
        }
        webView!!.visibility = View.VISIBLE
        webView!!.isEnabled = true

        initViews()
        HuanXinMgr.getInstance()?.addUnreadCountListener(this)
    }

    override fun onResume() {
        super.onResume()
        updateHuanXinUnreadCount()
    }

    override fun onDestroy() {
        super.onDestroy()
        HuanXinMgr.getInstance()?.removeUnreadCountListener(this)
    }

    protected override fun initViews() {
        super.initViews()
    }

    private var webView : WebView? = null

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

    private var hxUnreadBadgeView : QBadgeView? = null
    private fun updateHuanXinUnreadCount() {
        var hxUnreadBadgeView = hxUnreadBadgeView
        if (hxUnreadBadgeView == null) {
            hxUnreadBadgeView = QBadgeView(applicationContext).bindTarget(findViewById<TextView>(R.id.web_help_online_tv)) as QBadgeView
            this.hxUnreadBadgeView = hxUnreadBadgeView
            hxUnreadBadgeView.setBadgeGravity(Gravity.END or Gravity.TOP)
            hxUnreadBadgeView.setGravityOffset(0f, 5f, true)
        }
        val count = SharedPrefs.getHuanXinUnreadCount(applicationContext)
        hxUnreadBadgeView.setBadgeNumber(count)
    }

    override fun onHuanXinUnreadCountChanged(count: Int) {
        updateHuanXinUnreadCount()
    }
}
