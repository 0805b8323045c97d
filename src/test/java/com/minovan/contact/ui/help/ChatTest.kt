/*
 * Drives the help center's customer-service chat in Robolectric against a local backend that is
 * started before each test and stopped after it. Each test stores a user id and token in
 * SharedPrefs, then opens the chat by clicking a row. That click starts ChatLoginActivity, which
 * finishes itself and starts ChatActivity. The tests then poll with Backend.waitUntil until the
 * chat fragment's message list shows the expected text. Sent messages are read back from
 * ChatManager, keeping only those in the SEND direction. The unread badge on the help screen's
 * online row is checked against received messages and against the unread count that SharedPrefs
 * keeps.
 */
package com.minovan.contact.ui.help

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.hyphenate.chat.ChatManager
import com.hyphenate.chat.EMTextMessageBody
import com.hyphenate.chat.Message
import com.hyphenate.helpdesk.easeui.ui.ChatFragment
import com.minovan.contact.Backend
import com.minovan.contact.R
import com.minovan.contact.ui.notifications.NotificationsActivity
import com.minovan.contact.util.SharedPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import q.rorbin.badgeview.QBadgeView

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Assigned in setUp and handed back to Backend.stop in tearDown, so each test gets its own
     * backend.
     */
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The tests wait for this greeting before asserting, as the sign that the chat session is up.
     */
    private val welcome = "您好，我是智能客服，请问有什么可以帮您？"

    @Before fun setUp() {
        server = Backend.start()
        // The permissions are granted before any screen is built, so checks made while the chat
        // screens start find them already granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
    }
    @After fun tearDown() = Backend.stop(server)

    /**
     * Writes the id and token that the screens read. Each test calls it before it builds its first
     * screen.
     */
    private fun user(id: String, token: String) { SharedPrefs.setUserId(app, id); SharedPrefs.setToken(app, token) }

    /** The chat that a tap on the row opens, through ChatLoginActivity (closed as it finishes). */
    private fun openChat(from: Activity, row: View): ActivityController<ChatActivity> {
        row.performClick()
        // The login screen is built from the intent that the row's click started. It must already
        // be finishing after setup, and the next intent it started is the chat's.
        val login = Robolectric.buildActivity(ChatLoginActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        assertTrue(login.get().isFinishing)
        val chat = shadowOf(login.get()).nextStartedActivity
        // Destroying the finished login screen leaves only the chat alive for the rest of the
        // test.
        login.destroy()
        return Robolectric.buildActivity(ChatActivity::class.java, chat).setup()
    }

    /**
     * The chat's fragment is looked up by the tag "chatFragment". The cast throws if no fragment
     * has that tag.
     */
    private fun fragment(chat: ChatActivity) = chat.supportFragmentManager.findFragmentByTag("chatFragment") as ChatFragment
    /**
     * Collects the text of every TextView that Backend.textViews finds under the message list, so
     * a message counts as shown once its text appears in any row.
     */
    private fun lines(chat: ChatActivity) = Backend.textViews(fragment(chat).messageList).map { it.text.toString() }
    /**
     * Keeps only SEND-direction messages, in ChatManager's list order, so received ones such as
     * the greeting are left out.
     */
    private fun sent() = ChatManager.getInstance().messages.filter { it.direct() == Message.Direct.SEND }.map { it.body.message }

    @Test fun onlineChatWelcomesKeepsSentTextAndTheBadgeFollowsUnread() {
        user("2", "token-lina")
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        val online = help.findViewById<TextView>(R.id.help_center_online_tv)
        // The badge is taken as the second child of the online label's parent, so the cast throws
        // if that layout order changes.
        val badge = (online.parent as android.view.ViewGroup).getChildAt(1) as QBadgeView
        val chat = openChat(help, help.findViewById(R.id.help_center_online))
        Backend.waitUntil { welcome in lines(chat.get()) }

        // The chat's input is the first EditText under the fragment's view, and its send control
        // is the first Button there.
        val views = Backend.textViews(fragment(chat.get()).requireView())
        (views.first { it is EditText }).setText("主机离线了")
        (views.first { it is Button }).performClick()
        Backend.waitUntil { "主机离线了" in lines(chat.get()) }
        // Exactly one message was sent, so the greeting is not counted among sent messages.
        assertEquals(listOf("主机离线了"), sent())
        chat.pause().stop().destroy()
        Backend.waitUntil { true }
        // With the chat closed after everything in it was read, the badge stays hidden.
        assertEquals(View.GONE, badge.visibility)

        // A text message arrives while no chat screen is open, so it should be counted as unread.
        ChatManager.getInstance().receiveMessage(Message.createReceiveMessage(Message.Type.TXT).apply { addBody(EMTextMessageBody("请问是哪台主机？")) })
        // The badge must show and read "1" for the single message received.
        Backend.waitUntil { badge.visibility == View.VISIBLE && badge.text == "1" }
        val again = openChat(help, help.findViewById(R.id.help_center_online))
        // On reopening, the held message and the connect-person string are both in the list.
        Backend.waitUntil { lines(again.get()).containsAll(listOf("请问是哪台主机？", app.getString(R.string.huanxin_chat_connect_person))) }
        again.pause().stop().destroy()
        Backend.waitUntil { badge.visibility == View.GONE }
        // Closing the reopened chat resets the stored unread count to zero.
        assertEquals(0, SharedPrefs.getHuanXinUnreadCount(app))
    }

    @Test fun aNotificationsMessageIsSentAsTheFirstText() {
        user("1", "token-zhangwei")
        val notes = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val list = notes.findViewById<RecyclerView>(R.id.notification_list_view)
        var row: View? = null
        Backend.waitUntil {
            // A RecyclerView creates row views only when laid out. The list is therefore measured
            // and laid out on every poll, at exactly 1080 by 4000, so rows that arrive from the
            // backend become children.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.noti_title).text == "点检预约" }
            row != null
        }
        val chat = openChat(notes, row!!.findViewById(R.id.noti_detail_btn))
        Backend.waitUntil { welcome in lines(chat.get()) }
        // The notification's text, with its prefix, is the last of the messages sent.
        assertEquals("[通知消息]仓储中心点检已预约。", sent().last())
        assertTrue("[通知消息]仓储中心点检已预约。" in lines(chat.get()))
        chat.pause().stop().destroy()
    }

    @Test fun aRobotMenuWelcomeIsKeptAsAMenuShownByItsTitle() {
        user("3", "token-wangfang")
        // The greeting is a JSON menu. Its quotes are replaced by an escaped entity before it is
        // stored as greetingText, with greetingTextType 1.
        val menu = """{"ext":{"msgtype":{"choice":{"title":"请选择问题类型","items":[{"id":"1","name":"报修"}]}}}}"""
        // The backend state is changed while holding the server's monitor, which the tests hold
        // around every read or write of server.state().
        synchronized(server) {
            val w = server.state().getAsJsonObject("robotWelcome")
            w.addProperty("greetingTextType", 1)
            w.addProperty("greetingText", menu.replace("\"", "&amp;quot;"))
        }
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        val chat = openChat(help, help.findViewById(R.id.help_center_online))
        Backend.waitUntil { "请选择问题类型" in lines(chat.get()) }
        val kept = ChatManager.getInstance().messages.last()
        // The greeting is kept as a received message whose msgtype attribute still holds the
        // menu's first item.
        assertEquals(Message.Direct.RECEIVE to "报修", kept.direct() to kept.getJSONObjectAttribute("msgtype").getJSONObject("choice").getJSONArray("items").getJSONObject(0).getString("name"))
        chat.pause().stop().destroy()
    }
}
