/*
 * Robolectric tests for the news tab and NewsDetailActivity, run against a local backend started
 * fresh for each test. setUp signs in user "1" through SharedPrefs and appends eight older
 * articles to the server's "news" array, so the list has more than one page to load. newsTab then
 * opens MainActivity, switches to the news tab and waits for its first ten rows. The tests drive
 * the fragment's banner, type list, search box, paging and row clicks. They then hand the started
 * intents to a built NewsDetailActivity and read what its WebView loaded through the WebView
 * shadow.
 */
package com.minovan.contact.ui.news

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.gson.JsonObject
import com.minovan.contact.Backend
import com.minovan.contact.MainActivity
import com.minovan.contact.R
import com.minovan.contact.ui.notifications.NotificationsActivity
import com.minovan.contact.ui.web.WebActivity
import com.minovan.contact.util.SharedPrefs
import com.youth.banner.Banner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewsFragmentTest {
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        server = Backend.start()
        SharedPrefs.setUserId(app, "1")
        SharedPrefs.setToken(app, "token-zhangwei")
        // The server's state is edited and read only inside synchronized(server) throughout these
        // tests, so the eight additions land as one step.
        synchronized(server) {
            val news = server.state().getAsJsonArray("news")
            for (i in 1..8) news.add(JsonObject().apply {
                addProperty("id", 100 + i); addProperty("tagId", 2); addProperty("title", "旧闻$i")
                // i stays a single digit, so the dates run from '2000-01-01 00:00:00' to
                // '2000-01-08 00:00:00'.
                addProperty("titleContent", ""); addProperty("updateTime", "2000-01-0$i 00:00:00")
                // Ids 101 to 107 carry HTML detail and 108 only a url, which gives the last test
                // one article of each kind.
                if (i < 8) addProperty("detail", "<p>旧闻$i</p>") else addProperty("url", "https://news.example/108")
            })
        }
    }
    @After fun tearDown() = Backend.stop(server)

    private fun newsTab(): NewsFragment {
        // setup() takes the activity through create, start and resume, so its views exist.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_tab_news).performClick()
        // Runs the posted work, including the tab's fragment transaction, so the fragment can then
        // be found by its tag.
        shadowOf(Looper.getMainLooper()).idle()
        val news = main.supportFragmentManager.findFragmentByTag("tab1") as NewsFragment
        // The first page arrives from the backend off the main thread; ten rows mean it was loaded
        // and bound.
        Backend.waitUntil { news.list().adapter!!.itemCount == 10 }
        return news
    }

    private fun NewsFragment.list() = requireView().findViewById<RecyclerView>(R.id.news_list_view)
    /**
     * row(it) lays the list out first, so every position has a bound holder to read the text from.
     */
    private fun RecyclerView.texts(id: Int) = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }
    private fun detail(id: String): WebView {
        // Only an id is passed, so the detail screen has to find the article itself.
        val open = Intent(app, NewsDetailActivity::class.java).putExtra("id", id)
        return Robolectric.buildActivity(NewsDetailActivity::class.java, open).setup().get().findViewById(R.id.web)
    }

    @Test fun bannerTypesSearchAndPagingThenARowOpensTheArticle() {
        val news = newsTab()
        val list = news.list()
        // The backend supplies two banners.
        assertEquals(2, news.requireView().findViewById<Banner<*, *>>(R.id.news_banner).realCount)
        val types = news.requireView().findViewById<RecyclerView>(R.id.news_type_view)
        assertEquals(listOf("全部", "行业动态", "公司新闻", "安防知识"), types.texts(R.id.news_type_tv))
        // In the unfiltered list each title is shown with its type name in brackets before it.
        assertEquals("【行业动态】报警系统新国标发布", list.texts(R.id.news_title)[0])

        // Asks for the next page: the ten rows grow to 13.
        news.onLoad()
        Backend.waitUntil { list.adapter!!.itemCount == 13 }
        news.requireView().findViewById<EditText>(R.id.search_tv).setText("布防")
        // Typing into the search box reloads the list with only the matching article.
        Backend.waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals(listOf("【安防知识】如何正确布防"), list.texts(R.id.news_title))
        news.requireView().findViewById<EditText>(R.id.search_tv).setText("")
        // Emptying the box brings back the first page of ten.
        Backend.waitUntil { list.adapter!!.itemCount == 10 }
        // Position 3 of the type list is '安防知识', by the order checked above, and only two articles
        // have that type.
        types.row(3).performClick()
        Backend.waitUntil { list.adapter!!.itemCount == 2 }

        // Row 1 of the filtered list is the 布防 article; its intent carries the bare title, without
        // the bracketed type.
        list.row(1).performClick()
        val open = shadowOf(news.requireActivity()).nextStartedActivity
        assertEquals(NewsDetailActivity::class.java.name, open.component!!.className)
        assertEquals("如何正确布防", open.getStringExtra("title"))
        val detail = Robolectric.buildActivity(NewsDetailActivity::class.java, open).setup().get()
        val web = shadowOf(detail.findViewById<WebView>(R.id.web))
        // The detail HTML is fetched and then shown with loadDataWithBaseURL, so the test waits
        // for that call.
        Backend.waitUntil { web.lastLoadDataWithBaseURL != null }
        assertEquals("<p>布防前请确认防区无触发。</p>", web.lastLoadDataWithBaseURL.data)
    }

    @Test fun emojiSearchIsRefusedTheBellOpensNotificationsAndOnlyBannersWithALinkOpen() {
        val news = newsTab()
        // The escape is a surrogate pair, which adds one emoji character after the search word.
        news.requireView().findViewById<EditText>(R.id.search_tv).setText("布防\uD83D\uDE00")
        assertEquals(app.getString(R.string.please_input_noemoji), ShadowToast.getTextOfLatestToast())
        // Gives any search the edit might have scheduled time to run, then drains the main looper;
        // ten rows afterwards show that none replaced the list.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(10, news.list().adapter!!.itemCount)

        (news.requireActivity() as MainActivity).supportActionBar!!.customView.findViewById<View>(R.id.imageView_splash).performClick()
        // The bell in MainActivity's custom action bar view opens the notifications screen.
        assertEquals(NotificationsActivity::class.java.name, shadowOf(news.requireActivity()).nextStartedActivity.component!!.className)
        // Banner 1 has no link, so showing its detail starts nothing; banner 0 does.
        news.showBannerDetail(1)
        assertNull(shadowOf(news.requireActivity()).nextStartedActivity)
        news.showBannerDetail(0)
        val web = shadowOf(news.requireActivity()).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        // The banner's link is served by the backend, and WebActivity receives it as a full url
        // under server.url().
        assertEquals(server.url() + "/file/banner-3.png", web.getStringExtra("url"))
    }

    @Test fun theArticleIsLookedUpPageByPageAndShownByItsUrlWithoutDetail() {
        // Article 101 carries HTML detail, which the WebView gets as data with a base url.
        val paged = shadowOf(detail("101"))
        Backend.waitUntil { paged.lastLoadDataWithBaseURL != null }
        assertEquals("<p>旧闻1</p>", paged.lastLoadDataWithBaseURL.data)
        // Article 108 has no detail, so its url is loaded into the WebView instead.
        val linked = shadowOf(detail("108"))
        Backend.waitUntil { linked.lastLoadedUrl != null }
        assertEquals("https://news.example/108", linked.lastLoadedUrl)
        // An id that no page contains ends with the empty_list toast.
        detail("999")
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.empty_list) }
    }
}

/** The view of a list's row, after laying the list out. */
internal fun RecyclerView.row(i: Int): View {
    // measure(0, 0) passes UNSPECIFIED specs, and the 20000-pixel-tall layout leaves room for
    // every row, because findViewHolderForAdapterPosition gives null for a position that is not
    // laid out.
    measure(0, 0); layout(0, 0, 1080, 20000)
    return findViewHolderForAdapterPosition(i)!!.itemView
}
