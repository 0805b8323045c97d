/*
 * Opens MainActivity on its user tab against a local BackendServer and checks the profile the tab
 * loads and where each row leads. userTab signs in first, then clicks the tab and idles the main
 * looper so the fragment tagged tab2 is attached before its view is read. The first test changes
 * server state and sets the site flag before anything is built. The second test uses an account
 * without the site flag, whose company area is hidden.
 */
package com.minovan.contact.ui.user

import android.os.Looper
import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.MainActivity
import com.minovan.contact.R
import com.minovan.contact.ui.agreement.AgreementActivity
import com.minovan.contact.ui.capture.PictureActivity
import com.minovan.contact.ui.dashboard.OrderListActivity
import com.minovan.contact.ui.feedback.FeedbackActivity
import com.minovan.contact.ui.help.HelpActivity
import com.minovan.contact.ui.home.SitePartHistoryActivity
import com.minovan.contact.ui.notifications.NotificationsActivity
import com.minovan.contact.ui.web.WebShowActivity
import com.minovan.contact.ui.web.WebType
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.widget.GodFinger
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

/** The user tab of MainActivity: the profile from /user/getUserInfo and the rows. */
@RunWith(RobolectricTestRunner::class)
class UserFragmentTest {
    private lateinit var server: BackendServer

    @Before fun setUp() { server = Backend.start() }
    @After fun tearDown() = Backend.stop(server)

    /**
     * The cast fails if tab2 holds a different fragment type. requireView throws if the fragment
     * has no view yet, which the looper idle before it prevents.
     */
    private fun userTab(userName: String): Pair<MainActivity, View> {
        Backend.signIn(server, userName)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.main_tab_user).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main to (main.supportFragmentManager.findFragmentByTag("tab2") as UserFragment).requireView()
    }

    @Test fun theTabShowsTheServersProfileAndEachRowOpensItsScreen() {
        // The company name is written into the first server user before the tab loads, so it can
        // only reach the screen through the profile request.
        synchronized(server) { server.state().getAsJsonArray("users")[0].asJsonObject.addProperty("companyName", "明安安防二部") }
        // With the site flag set, the order and history rows start their screens instead of
        // showing the no-site toast.
        SharedPrefs.setHasSite(RuntimeEnvironment.getApplication(), "1")
        val (main, tab) = userTab("zhangwei")
        val text = { id: Int -> tab.findViewById<TextView>(id).text.toString() }
        Backend.waitUntil { text(R.id.my_company) == "明安安防二部" }
        assertEquals("张伟", text(R.id.my_name))
        // The account row is the label followed by the account name, padded with two spaces on
        // each side.
        assertEquals("  " + main.getString(R.string.mine_cell_username) + "zhangwei  ", text(R.id.my_user_name))

        val rows = mapOf(R.id.help_center to HelpActivity::class.java, R.id.editor to UserEditorActivity::class.java,
            R.id.agree_link to AgreementActivity::class.java, R.id.feedback to FeedbackActivity::class.java,
            R.id.about to WebShowActivity::class.java, R.id.setting_link to UserSettingActivity::class.java,
            R.id.picture to PictureActivity::class.java, R.id.my_order to OrderListActivity::class.java,
            R.id.message_center to NotificationsActivity::class.java, R.id.history to SitePartHistoryActivity::class.java)
        // nextStartedActivity removes the intent it returns, so each pass sees only the screen its
        // own click started.
        for ((row, screen) in rows) {
            tab.findViewById<View>(row).performClick()
            val started = shadowOf(main).nextStartedActivity
            assertEquals(screen.name, started.component!!.className)
            if (row == R.id.about) assertEquals(WebType.ABOUTUS.name, started.getStringExtra("type"))
        }
        // The splash image on the floating bar also opens NotificationsActivity.
        GodFinger.bar.customView.findViewById<View>(R.id.imageView_splash).performClick()
        assertEquals(NotificationsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun withoutASiteTheOrderAndHistoryRowsOnlyTellSo() {
        val (main, tab) = userTab("wangfang")
        Backend.waitUntil { tab.findViewById<TextView>(R.id.my_name).text.toString() == "王芳" }
        assertEquals(View.GONE, tab.findViewById<View>(R.id.my_company_area).visibility)
        // Without the site flag, each of these rows only shows the no_wujian toast and starts
        // nothing, so nextStartedActivity is null.
        for (row in listOf(R.id.my_order, R.id.history)) {
            tab.findViewById<View>(row).performClick()
            assertEquals(main.getString(R.string.no_wujian), ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(main).nextStartedActivity)
        }
    }
}
