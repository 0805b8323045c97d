package com.minovan.contact.ui.web

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity

class WebShowActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title = intent?.getStringExtra("title")
        val type = intent?.getStringExtra("type").orEmpty()

        var webType = WebType.DATA
        if (type.isNotEmpty()) {
            webType = WebType.valueOf(type);
        }

        val view = layoutInflater.inflate(R.layout.web, null)
        setContentView(view)

        val ab = supportActionBar!!
        ab.setCustomView(R.layout.title_common_white)
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

        val mTitle = ab.customView.findViewById<TextView>(R.id.title_common)
        mTitle.text = title
        ab.customView.findViewById<ImageView>(R.id.go_back).setOnClickListener { this.finish() }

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

        when(webType){
            WebType.DATA -> {
                val data = intent?.getStringExtra("data")
                if (data != null) {
                    webView!!.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null)
                }
            }
            WebType.AGREEMENT -> {
                webView!!.loadUrl("https://mvpapi.vendor.example/app/api/helpcenter/agreementinfo")
            }
            WebType.PRIVICY -> {
                webView!!.loadUrl("https://mvpapi.vendor.example/app/api/helpcenter/privacyagreement")
            }
            WebType.ABOUTUS -> {
                webView!!.loadUrl("https://www.vendor.example/company")
            }
            WebType.CONTACT -> {
                webView!!.loadUrl("https://www.vendor.example/contact")
            }
        }

        initViews()
    }

    protected override fun initViews() {
        super.initViews()
    }

    private var webView : WebView? = null

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }
}
