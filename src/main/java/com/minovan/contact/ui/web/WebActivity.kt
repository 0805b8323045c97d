package com.minovan.contact.ui.web

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity

class WebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webview)

        val intent = intent
        val extras = intent.extras
        val url = extras?.get("url").toString()
        Log.d("web url", url)

        val web = findViewById<WebView>(R.id.web)
        web.loadUrl(url)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        WebView.setWebContentsDebuggingEnabled(false)

        web.webViewClient = object : WebViewClient() {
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

        val title = extras?.get("title").toString()

        supportActionBar!!.title = title
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_vector_test)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }
}
