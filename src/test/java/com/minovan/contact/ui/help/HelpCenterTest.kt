/*
 * Tests the help center against a local backend. It covers HelpActivity's four category tabs and
 * its paged list of common questions, HelpCatActivity's list for one category, and
 * WebShowHelpActivity showing an answer and dialing numbers. setUp starts the backend and stores
 * user "1" with its token before any screen is built. Lists are measured and laid out by hand
 * before their children are read, because a RecyclerView creates row views only on layout. A row
 * click starts the next screen, and its intent is taken from the shadow's queue of started
 * activities to build that screen.
 */
package com.minovan.contact.ui.help

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.gson.JsonParser
import com.minovan.contact.Backend
import com.minovan.contact.R
import com.minovan.contact.ui.web.WebShowHelpActivity
import com.minovan.contact.util.SharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpCenterTest {
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        server = Backend.start()
        SharedPrefs.setUserId(app, "1")
        SharedPrefs.setToken(app, "token-zhangwei")
    }
    @After fun tearDown() = Backend.stop(server)

    /**
     * Measures the list at exactly 1080 by 4000 and lays it out, then reads each child as a
     * TextView. Only rows that fit that height are returned, and the cast fails if a row is not a
     * TextView.
     */
    private fun rows(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * Lays the list out first so its rows exist. first throws if no row has the given text.
     * Returns the intent that the list's activity started next.
     */
    private fun clickRow(list: RecyclerView, text: String): Intent {
        rows(list)
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.first { it.text == text }.performClick()
        return shadowOf(list.context as android.app.Activity).nextStartedActivity
    }

    /**
     * Sends down at y 900, a move to y 500, and up at y 500, all at x 100 with the same event
     * time. That makes an upward drag of 400 px on the given view.
     */
    private fun pullUp(v: View) {
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 900f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to 500f))
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
    }

    @Test fun categoriesCommonListPagesAndAnswers() {
        synchronized(server) {
            val help = server.state().getAsJsonArray("help")
            // Adds nine common questions, ids 6 to 14, to category 3 before the screen loads, so
            // the list has more than one page.
            for (i in 6..14) help.add(JsonParser.parseString("""{"id":"$i","cat":"3","common":"1","msgType":"1","remark":"问题$i","descH":"<p>答$i</p>"}"""))
        }
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        val tabs = listOf(R.id.help_tab1, R.id.help_tab2, R.id.help_tab3, R.id.help_tab4).map { help.findViewById<TextView>(it) }
        val list = help.findViewById<RecyclerView>(R.id.notification_list_view)
        // The first load shows the tab titles and 10 common questions.
        Backend.waitUntil { tabs[0].text == "报警主机" && list.adapter!!.itemCount == 10 }
        assertEquals(listOf("报警主机", "视频监控", "手机应用", "其他"), tabs.map { it.text.toString() })

        help.findViewById<View>(R.id.help1).performClick()
        // The category screen is built from the intent that the first tab's click started.
        val cat = Robolectric.buildActivity(HelpCatActivity::class.java, shadowOf(help).nextStartedActivity).setup().get()
        val catList = cat.findViewById<RecyclerView>(R.id.help_cat_list)
        Backend.waitUntil { catList.adapter!!.itemCount == 2 }
        assertEquals("报警主机", cat.supportActionBar!!.title)
        assertEquals(listOf("如何远程布防？", "主机离线怎么办？"), rows(catList))
        val answer = clickRow(catList, "主机离线怎么办？")
        assertEquals(WebShowHelpActivity::class.java.name, answer.component!!.className)
        // The tapped row opens WebShowHelpActivity, and the answer's HTML is passed in the "data"
        // extra.
        assertEquals("<p>检查电源与网络，或提交报修。</p>", answer.getStringExtra("data"))

        // Waits past 300 ms while requiring 10 items. If a page loaded without the pull, the count
        // would change and this wait would not end.
        val end = System.currentTimeMillis() + 300
        Backend.waitUntil { System.currentTimeMillis() > end && list.adapter!!.itemCount == 10 }
        // Scrolling to the last item and laying the list out again puts the list at its end before
        // the pull.
        list.scrollToPosition(9)
        rows(list)
        pullUp(help.findViewById(R.id.swipe_container))
        // The pull loads two more questions, making 12, and the last one shown is the highest id
        // added.
        Backend.waitUntil { list.adapter!!.itemCount == 12 }
        assertEquals("问题14", rows(list).last())

        val web = Robolectric.buildActivity(WebShowHelpActivity::class.java, clickRow(list, "视频无法播放")).setup().get()
        assertEquals("视频无法播放", web.findViewById<TextView>(R.id.my_web_title).text)
        assertEquals("视频监控", web.findViewById<TextView>(R.id.cat_detail).text)
        // The answer screen shows the question's title and category, and loads its HTML with
        // loadDataWithBaseURL.
        assertEquals("<p>确认视频权限且设备在线。</p>", shadowOf(web.findViewById<WebView>(R.id.web_container)).lastLoadDataWithBaseURL.data)
    }

    @Test fun telephoneRowsDialTheirNumbers() {
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        val web = Robolectric.buildActivity(WebShowHelpActivity::class.java, Intent().putExtra("data", "<p/>")).setup().get()
        // The help screen's phone row and the answer screen's phone row each start ACTION_DIAL
        // with their own number.
        assertEquals(listOf(Intent.ACTION_DIAL to "tel:400-1234567", Intent.ACTION_DIAL to "tel:400-0000000"),
            listOf(help to R.id.help_center_tel, web to R.id.web_help_cat_tel).map { (screen, row) ->
                screen.findViewById<View>(row).performClick()
                shadowOf(screen).nextStartedActivity.let { it.action to it.dataString }
            })
    }

    @Test fun answerLinksDialTelNumbersAndLoadTheRest() {
        val web = Robolectric.buildActivity(WebShowHelpActivity::class.java, Intent().putExtra("data", "<p/>")).setup().get()
        val view = web.findViewById<WebView>(R.id.web_container)
        // Calls the WebView client's shouldOverrideUrlLoading with a minimal main-frame GET
        // request for the given URL.
        fun open(url: String) = shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // Both tel: URLs are handled by the client, even one with no number. The https URL is left
        // for the WebView to load.
        assertEquals(listOf(true, true, false), listOf("tel:95105", "tel:", "https://example.com/a").map { open(it) })
        val dial = shadowOf(web).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:95105", dial.action to dial.dataString)
        // Only the tel: URL with a number started a dial, and the bare "tel:" started nothing.
        assertEquals(null, shadowOf(web).nextStartedActivity)
    }
}
