package com.minovan.contact.util.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.MainActivity
import com.minovan.contact.R
import com.minovan.contact.ui.home.SiteContactActivity
import com.minovan.contact.ui.home.SitePartHistoryActivity
import com.minovan.contact.ui.news.NewsDetailActivity
import com.minovan.contact.ui.notifications.NotificationsActivity
import com.minovan.contact.ui.sitepurview.SitePurviewActivity
import com.minovan.contact.ui.splash.SplashActivity
import com.minovan.contact.ui.web.WebActivity
import com.minovan.contact.util.SharedPrefs
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message
import io.rong.imlib.model.MessageContent
import io.rong.message.TextMessage
import io.rong.push.notification.PushMessageReceiver
import io.rong.push.notification.PushNotificationMessage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        server = Backend.start()
        SharedPrefs.setUserId(app, "1")
        SharedPrefs.setToken(app, "token-zhangwei")
    }
    @After fun tearDown() = Backend.stop(server)

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Returns the last notification posted, or null when none has been posted.
     */
    private fun notified(): Notification? = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.lastOrNull()
    /**
     * Returns the intent last saved in the notification's content PendingIntent, which is the
     * screen a tap would open.
     */
    private fun target(n: Notification) = shadowOf(n.contentIntent).savedIntents.last()

    @Test fun rongCloudConnectsWithTheServersTokenAndPushesOpenTheirScreens() {
        main()
        Backend.waitUntil { RongIMClient.getConnectedToken() != null }
        // The connected token must equal the push token the server holds for user 1.
        assertEquals(synchronized(server) { server.state().getAsJsonObject("pushTokens")["1"].asString }, RongIMClient.getConnectedToken())
        // The unread flag is cleared first, so the later wait proves that the delivered message
        // set it.
        SharedPrefs.setNotificationHadUnread(app, false)
        // The extra carries type 5 with id 2. It becomes a notification titled with the message
        // content that opens NewsDetailActivity with id "2".
        assertTrue(RongIMClient.deliver(Message(TextMessage("浦东分中心启用", "{\"type\":5,\"id\":2}"))))
        assertEquals("浦东分中心启用", notified()!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(NewsDetailActivity::class.java.name, target(notified()!!).component!!.className)
        assertEquals("2", target(notified()!!).getStringExtra("id"))
        Backend.waitUntil { SharedPrefs.getNotificationHadUnread(app) }

        // The appData inside the options extra is itself a JSON string. PushActivity reads type 1
        // from it and turns the numeric id into the siteNo string extra.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.minovan.contact/push_message?isFromPush=true"))
            .putExtra("options", JSONObject().put("appData", "{\"type\":1,\"id\":100001}").put("rc", "r1").toString())
        val history = shadowOf(Robolectric.buildActivity(PushActivity::class.java, link).setup().get()).nextStartedActivity
        assertEquals(SitePartHistoryActivity::class.java.name, history.component!!.className)
        assertEquals("100001", history.getStringExtra("siteNo"))

        // A clicked push does not open its screen directly; it goes through SplashActivity.
        RongPushMessageReceiver().onReceive(app, Intent(PushMessageReceiver.MESSAGE_CLICKED)
            .putExtra("message", PushNotificationMessage("{\"type\":2}", null)))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, opened.component!!.className)
        // With the guide marked as shown and three seconds of idling, the splash starts
        // NotificationsActivity and then MainActivity.
        SharedPrefs.setDisplayedGuide(app)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, opened).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(NotificationsActivity::class.java.name, Backend.nextStarted(splash)) // the latest first
        assertEquals(MainActivity::class.java.name, Backend.nextStarted(splash))
    }

    /**
     * nextStartedActivity removes what it returns, so the intent is kept in a local and the wait
     * ends on the first one seen.
     */
    private fun next(from: android.app.Activity): Intent {
        var next: Intent? = null
        Backend.waitUntil { next = shadowOf(from).nextStartedActivity; next != null }
        return next!!
    }

    @Test fun openedPushesRouteByTypeOnceAndTakeNumericSiteIds() {
        val host = Robolectric.buildActivity(WebActivity::class.java, Intent().putExtra("url", "about:blank")).setup().get()
        // Each push is routed only once: showPushActivity must clear pushParamStr before the
        // started screen is read.
        fun open(push: String): Intent {
            host.pushParamStr = push
            host.showPushActivity()
            assertNull(host.pushParamStr)
            return next(host)
        }
        val history = open("{\"type\":1,\"id\":100001}")
        assertEquals(SitePartHistoryActivity::class.java.name to "100001", history.component!!.className to history.getStringExtra("siteNo"))
        assertEquals(NotificationsActivity::class.java.name, open("{\"type\":2}").component!!.className)
        val purview = open("{\"type\":3,\"id\":100001}")
        assertEquals(SitePurviewActivity::class.java.name, purview.component!!.className)
        assertEquals("100001", JSONObject(purview.getStringExtra("site")!!).getString("siteNo"))
        val contact = open("{\"type\":4,\"id\":100001}")
        // Type 4 opens SiteContactActivity with previewMode "1".
        assertEquals(SiteContactActivity::class.java.name to "1", contact.component!!.className to contact.getStringExtra("previewMode"))
        // The same type with its id given as a string shows the common_rule_fail toast. Since no
        // screen is read here, the next open reads only its own intent.
        host.pushParamStr = "{\"type\":4,\"id\":\"100003\"}"
        host.showPushActivity()
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.common_rule_fail) }
        val news = open("{\"type\":5,\"id\":2}")
        assertEquals(app.getString(R.string.news_detail_title) to "2", news.getStringExtra("title") to news.getStringExtra("id"))
        // Type 6 passes the id on unchanged as the url extra.
        assertEquals("https://news.example/", open("{\"type\":6,\"id\":\"https://news.example/\"}").getStringExtra("url"))

        // This link's options have no rc key, and PushActivity still routes it.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.minovan.contact/push_message?isFromPush=true"))
            .putExtra("options", JSONObject().put("appData", "{\"type\":4,\"id\":100001}").toString())
        assertEquals(SiteContactActivity::class.java.name, next(Robolectric.buildActivity(PushActivity::class.java, link).setup().get()).component!!.className)
    }

    @Test fun receivedMessagesWithoutExtraOrWithASiteIdNotifyAndOthersAreLeft() {
        main()
        Backend.waitUntil { RongIMClient.getConnectedToken() != null }
        // A text message with no extra still notifies, with SplashActivity as the target.
        assertTrue(RongIMClient.deliver(Message(TextMessage("系统公告", null))))
        assertEquals(SplashActivity::class.java.name, target(notified()!!).component!!.className)
        // deliver returns false for content that is not a TextMessage.
        assertFalse(RongIMClient.deliver(Message(object : MessageContent() {})))
        // A type 3 extra with a site id notifies and targets SitePurviewActivity; the title is
        // awaited rather than read at once.
        assertTrue(RongIMClient.deliver(Message(TextMessage("权限已批准", "{\"type\":3,\"id\":100001}"))))
        Backend.waitUntil { notified()!!.extras.getString(Notification.EXTRA_TITLE) == "权限已批准" }
        assertEquals(SitePurviewActivity::class.java.name, target(notified()!!).component!!.className)
    }
}
