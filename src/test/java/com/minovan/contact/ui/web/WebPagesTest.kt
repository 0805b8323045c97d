/*
 * Checks that AgreementActivity's rows, WebShowActivity and WebActivity show the expected title
 * and load the expected page. Robolectric records started intents without launching them, so open
 * replays a recorded or hand-built intent into a new activity. title then reads the action bar,
 * and web reads the WebView's shadow.
 */
package com.minovan.contact.ui.web

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.minovan.contact.R
import com.minovan.contact.ui.agreement.AgreementActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The agreement rows and the web pages: each opens with its title and its address or HTML. */
@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    /**
     * setClass replaces any component the intent held, so a recorded intent and a bare one both
     * launch cls.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent): T = Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get()
    /**
     * Prefers the title_common text from a custom action bar view. If there is no custom view, or
     * it lacks that id, the Elvis operator falls back to the action bar's own title.
     */
    private fun title(a: AppCompatActivity) = (a.supportActionBar!!.customView?.findViewById<TextView>(R.id.title_common)?.text ?: a.supportActionBar!!.title).toString()
    private fun web(a: Activity, id: Int) = shadowOf(a.findViewById<WebView>(id))

    @Test fun agreementRowsAndPagesOpenWithTheirTitleAndAddressOrHtml() {
        val agreement = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        assertEquals(agreement.getString(R.string.display_agree), title(agreement))
        for ((row, url) in listOf(R.id.agree1 to "https://mvpapi.vendor.example/app/api/helpcenter/agreementinfo",
                                  R.id.agree2 to "https://mvpapi.vendor.example/app/api/helpcenter/privacyagreement")) {
            agreement.findViewById<View>(row).performClick()
            val page = open(WebShowActivity::class.java, shadowOf(agreement).nextStartedActivity)
            assertEquals(agreement.getString(if (row == R.id.agree1) R.string.agreement else R.string.privacy), title(page))
            assertEquals(url, web(page, R.id.web_container).lastLoadedUrl)
        }

        // Given title and data extras, the page loads the HTML through loadDataWithBaseURL instead
        // of loading a URL.
        val html = open(WebShowActivity::class.java, Intent().putExtra("title", "帮助").putExtra("data", "<p>说明</p>"))
        assertEquals("帮助", title(html))
        assertEquals("<p>说明</p>", web(html, R.id.web_container).lastLoadDataWithBaseURL.data)

        // WebActivity takes a url extra and shows it in a WebView with the id web, not
        // web_container.
        val news = open(WebActivity::class.java, Intent().putExtra("title", "活动").putExtra("url", "https://news.example/1"))
        assertEquals("活动", title(news))
        assertEquals("https://news.example/1", web(news, R.id.web).lastLoadedUrl)
    }
}
