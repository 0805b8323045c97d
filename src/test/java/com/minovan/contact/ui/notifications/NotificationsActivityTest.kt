/*
 * Robolectric tests for NotificationsActivity against a fresh local backend, signed in as user
 * "1". add appends a notification of a given type and age to the server's "notifications" array
 * under the server lock. open builds the screen and returns it together with its list, and visited
 * checks the server's "visits" array for a recorded id. The tests cover the first page, a second
 * load after a failed one, the type tabs and date filter, what each row's detail button starts,
 * and tab ids taken from the server's type list.
 */
package com.minovan.contact.ui.notifications

import android.Manifest
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.gson.JsonObject
import com.minovan.contact.Backend
import com.minovan.contact.R
import com.minovan.contact.ui.help.ChatLoginActivity
import com.minovan.contact.ui.home.SitePartHistoryActivity
import com.minovan.contact.ui.news.NewsDetailActivity
import com.minovan.contact.ui.news.row
import com.minovan.contact.ui.web.WebActivity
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NotificationsActivityTest {
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        server = Backend.start()
        SharedPrefs.setUserId(app, "1")
        SharedPrefs.setToken(app, "token-zhangwei")
    }
    @After fun tearDown() = Backend.stop(server)

    private fun add(id: Int, type: Int, daysAgo: Int) = synchronized(server) {
        server.state().getAsJsonArray("notifications").add(JsonObject().apply {
            addProperty("id", id); addProperty("type", type); addProperty("title", "通知$id"); addProperty("receiverType", 0)
            // Age example: daysAgo = 1 puts createTime 86,400,000 + 60,000 ms before now, which is
            // one day and one minute ago.
            addProperty("createTime", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() - daysAgo * 86400000L - 60000)))
        })
    }

    private fun open(): Pair<NotificationsActivity, RecyclerView> {
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        return screen to screen.findViewById(R.id.notification_list_view)
    }

    /**
     * True once any visit's "data" field equals the id; the visit reaches the server from the app,
     * so callers poll for it.
     */
    private fun visited(id: String) = synchronized(server) { server.state().getAsJsonArray("visits").any { (it as JsonObject)["data"].asString == id } }

    @Test fun typeTabsDateFilterPagingAndARowsLinkRecordsTheVisit() {
        // Seven type-4 notices a day old and one type-3 notice twenty days old join the seeded
        // ones.
        for (i in 1..7) add(200 + i, 4, 1)
        add(300, 3, 20)
        val (screen, list) = open()
        Backend.waitUntil { list.adapter!!.itemCount == 10 }
        // The contact.domain property is saved so it can be put back after one load against an
        // unreachable port.
        val domain = System.getProperty("contact.domain")
        System.setProperty("contact.domain", "http://127.0.0.1:1/app/api") // the network is gone for one load
        // With the base pointing at port 1 on the local host, the load fails and shows a toast.
        screen.onLoad()
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        System.setProperty("contact.domain", domain)
        // After the base is restored, the same load succeeds and the list grows from 10 to 12, so
        // the failed load lost no page.
        screen.onLoad()
        Backend.waitUntil { list.adapter!!.itemCount == 12 }

        // The repair tab leaves the single matching notice.
        screen.findViewById<View>(R.id.tab_repair).performClick()
        Backend.waitUntil { list.adapter!!.itemCount == 1 }
        screen.findViewById<View>(R.id.filter_name_tv).performClick()
        // Item 1 of the date filter dialog widens the list to two rows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        Backend.waitUntil { list.adapter!!.itemCount == 2 }

        // The first row's link opens the site history for site 100001.
        list.row(0).findViewById<View>(R.id.noti_detail_btn).performClick()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(SitePartHistoryActivity::class.java.name, next.component!!.className)
        assertEquals("100001", next.getStringExtra("siteNo"))
        // The visit for id '3' is recorded by a request to the backend, so the test waits for it.
        Backend.waitUntil { visited("3") }
    }

    @Test fun eachLinkTypeActsOnItsContent() {
        // Granted on the shadow application, so any check of this permission passes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val (screen, list) = open()
        Backend.waitUntil { list.adapter!!.itemCount == 5 }
        // Rows 1, 3 and 4 are tapped in turn and each click's started intent is taken right away,
        // so the list lines up with the classes below.
        val started = listOf(1, 3, 4).map { list.row(it).findViewById<View>(R.id.noti_detail_btn).performClick(); shadowOf(screen).nextStartedActivity }
        assertEquals(listOf(ChatLoginActivity::class.java.name, NewsDetailActivity::class.java.name, WebActivity::class.java.name),
            started.map { it.component!!.className })
        assertEquals("[通知消息]仓储中心点检已预约。", started[0].getStringExtra("notificationMsg"))
        assertEquals("3", started[1].getStringExtra("id"))
        assertEquals("新专栏上线", started[1].getStringExtra("title"))
        assertEquals(server.url() + "/file/privacy.html", started[2].getStringExtra("url"))
    }

    @Test fun serverTypeIdsReplaceTheTabsPresetIds() {
        synchronized(server) {
            // Every type id on the server and every notification's type are raised by 10, so the
            // two still match.
            server.state().getAsJsonArray("notificationTypes").forEach { (it as JsonObject).addProperty("id", it["id"].asInt + 10) }
            server.state().getAsJsonArray("notifications").forEach { (it as JsonObject).addProperty("type", it["type"].asInt + 10) }
        }
        val (screen, list) = open()
        // The repair tab's tag becomes 13, its type 3 plus 10, once the server's type list has
        // been applied.
        Backend.waitUntil { screen.findViewById<View>(R.id.tab_repair).tag == 13 }
        screen.findViewById<View>(R.id.tab_repair).performClick()
        Backend.waitUntil { list.adapter!!.itemCount == 1 }
    }
}
