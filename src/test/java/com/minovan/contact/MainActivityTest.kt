/*
 * Robolectric tests of MainActivity, run against a BackendServer that Backend.start gives before
 * each test and Backend.stop ends after it. A user id and token are stored in SharedPrefs before
 * any activity is built. The first test follows the pop-up messages from the dialog fragment
 * tagged "popMsg" to the server's state, and then to the red dot on the user tab's bar. The second
 * switches tabs and reads each tab's custom action bar view. The third brings an earlier
 * MainActivity back to the front after a second one has lived and died. After each tab click the
 * main looper is idled, so posted work runs before the bar is read.
 */
package com.minovan.contact

import android.os.Looper
import android.view.View
import backend.BackendServer
import com.google.gson.JsonObject
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.widget.DialogPopMsgView
import com.youth.banner.Banner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: BackendServer

    @Before fun setUp() {
        server = Backend.start()
        // Both values are stored before a test builds MainActivity, so whatever it reads from
        // SharedPrefs on creation already holds a session.
        SharedPrefs.setUserId(RuntimeEnvironment.getApplication(), "1")
        SharedPrefs.setToken(RuntimeEnvironment.getApplication(), "token-zhangwei")
    }
    @After fun tearDown() = Backend.stop(server)

    @Test fun popUpsShowAndClosingMarksThemReadAndTheUnreadCountSetsTheRedDot() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var pop: DialogPopMsgView? = null
        // pop is assigned inside the condition, so the fragment found is kept once the wait ends.
        // The cast is to a nullable type, so a fragment not yet added reads as null and the wait
        // goes on.
        Backend.waitUntil { pop = main.supportFragmentManager.findFragmentByTag("popMsg") as DialogPopMsgView?; pop != null }
        // The unread flag is awaited as well, because the red-dot checks further down depend on
        // it.
        Backend.waitUntil { SharedPrefs.getNotificationHadUnread(main) }
        val dialog = pop!!.dialog!!
        // realCount is the banner's number of real pages, which must be two here.
        assertEquals(2, dialog.findViewById<Banner<*, *>>(R.id.pop_msg_banner).realCount)
        Backend.waitUntil { Backend.textViews(dialog.window!!.decorView).any { it.text == "欢迎使用" } }

        dialog.findViewById<View>(R.id.pop_msg_button_close).performClick()
        // The server's state is read under the same lock on server that the other tests take.
        // Every entry in "popups" must have gained a "readBy" key, which shows that closing the
        // dialog reached the server.
        Backend.waitUntil { synchronized(server) { server.state().getAsJsonArray("popups").all { (it as JsonObject).has("readBy") } } }
        // Once closed, the dialog fragment must be gone from the fragment manager.
        assertEquals(null, main.supportFragmentManager.findFragmentByTag("popMsg"))

        main.findViewById<View>(R.id.main_tab_user).performClick()
        // Idling runs the work the click posted, so the user tab's custom view is on the action
        // bar before the dot is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dot = main.supportActionBar!!.customView.findViewById<View>(R.id.user_cycle_redpoint)
        assertEquals(View.VISIBLE, dot.visibility)
        SharedPrefs.setNotificationStartTime(main) // as reading the notifications does
        main.loadUnreadCount()
        // Once a start time is stored and the count reloaded, the dot must become INVISIBLE (not
        // GONE).
        Backend.waitUntil { dot.visibility == View.INVISIBLE }
    }

    @Test fun aTabShownAgainSetsItsOwnActionBar() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each tab's click is followed by idling the main looper, so the bar that tab sets is in
        // place.
        fun show(tab: Int) = main.findViewById<View>(tab).performClick().also { shadowOf(Looper.getMainLooper()).idle() }
        // The custom view is read again at every call, since each tab may replace it.
        fun bar() = main.supportActionBar!!.customView
        show(R.id.main_tab_user)
        assertNotNull(bar().findViewById(R.id.user_cycle_redpoint))
        show(R.id.main_tab_home)
        // The home tab's bar lacks imageView_splash. The user tab's bar must hold the dot again on
        // its second showing, and not only on its first.
        assertNull(bar().findViewById(R.id.imageView_splash))
        show(R.id.main_tab_user)
        assertNotNull(bar().findViewById(R.id.user_cycle_redpoint))
    }

    @Test fun anEarlierMainScreenBackInFrontShowsTheUserTabOnItsOwnBar() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        first.get().findViewById<View>(R.id.main_tab_user).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The first screen goes to the background with the user tab chosen, and the unread flag is
        // set while it is stopped.
        first.pause().stop()
        SharedPrefs.setNotificationHadUnread(first.get(), true)
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy() // as a push's SplashActivity starts, then Back
        // The first screen comes back through restart, start and resume. Its own bar must then
        // show the dot as VISIBLE, even though a second MainActivity was created and destroyed in
        // between.
        first.restart().start().resume()
        val dot = first.get().supportActionBar!!.customView.findViewById<View>(R.id.user_cycle_redpoint)
        assertEquals(View.VISIBLE, dot.visibility)
    }
}
