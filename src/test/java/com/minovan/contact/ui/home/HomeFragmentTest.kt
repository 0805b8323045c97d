/*
 * Checks MainActivity's home tab for users with several sites, with one site, and with none.
 * homeOf signs a user in on the backend and builds MainActivity while holding the server's
 * monitor, then returns the view of the fragment tagged "tab0". The main test walks the multi-site
 * list through its status filter, its text search, a site tap, the banner, a pull to refresh, and
 * a refresh whose reply is held back. It then rebuilds the screen for the other two users.
 */
package com.minovan.contact.ui.home

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.MainActivity
import com.minovan.contact.R
import com.minovan.contact.ui.web.WebActivity
import com.minovan.contact.util.SharedPrefs
import com.youth.banner.Banner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private lateinit var server: BackendServer

    /**
     * A backend is started before each test and stopped after it.
     */
    @Before fun setUp() { server = Backend.start() }
    @After fun tearDown() = Backend.stop(server)

    private fun homeOf(userName: String): Pair<MainActivity, View> {
        // homeOf is called again later in the same test for other users, each time building a new
        // MainActivity.
        Backend.signIn(server, userName)
        // the stand-in answers once the screen is shown, as on a device (the fragment drops replies that come earlier)
        val main = synchronized(server) { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
        return main to main.supportFragmentManager.findFragmentByTag("tab0")!!.requireView()
    }

    /**
     * Both helpers look a view up under the home fragment's view. text throws if the id is not a
     * TextView.
     */
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun sitesWithFilterSearchBannerAndPullToRefreshThenOneSiteAndNone() {
        val (main, home) = homeOf("zhangwei")
        val list = home.findViewById<RecyclerView>(R.id.home_muti_list_view)
        Backend.waitUntil { home.shown(R.id.muti_swipe_refresh_layout) && list.adapter!!.itemCount == 3 }
        // The three header counters (all, part, no) are read and joined with spaces.
        assertEquals("0 1 1", listOf(R.id.list_muti_header_all_count_tv, R.id.list_muti_header_part_count_tv, R.id.list_muti_header_no_count_tv).joinToString(" ") { home.text(it) })
        // Loading the sites stores "1" as the has-site flag.
        assertEquals("1", SharedPrefs.getHasSite(main))

        // Clicking the "no" header filters the list to one site. A second click on it comes before
        // the search.
        home.findViewById<View>(R.id.list_muti_header_no_layout).performClick()
        assertEquals(1, list.adapter!!.itemCount)
        home.findViewById<View>(R.id.list_muti_header_no_layout).performClick()
        // The search alone narrows the list to one site.
        home.findViewById<EditText>(R.id.list_muti_search_tv).setText("南京")
        assertEquals(1, list.adapter!!.itemCount)
        // Measuring and laying out creates the row views. Tapping the first row starts a screen
        // whose "siteNo" extra is that site's number.
        list.run { measure(0, 0); layout(0, 0, 480, 2000); findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.home_cell_layout).performClick() }
        assertEquals("100003", shadowOf(main).nextStartedActivity.getStringExtra("siteNo"))
        home.findViewById<EditText>(R.id.list_muti_search_tv).setText("")

        val banner = home.findViewById<Banner<*, *>>(R.id.home_banner_muti)
        Backend.waitUntil { banner.realCount == 2 }
        (main.supportFragmentManager.findFragmentByTag("tab0") as HomeFragment).showBannerDetail(0)
        assertEquals(WebActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Sets every partition of the second site to status "0" under the server's monitor, so the
        // next refresh reports new counts.
        synchronized(server) { server.state().getAsJsonArray("sites")[1].asJsonObject.getAsJsonArray("partList").forEach { it.asJsonObject.addProperty("partitionOCStatus", "0") } }
        val t = SystemClock.uptimeMillis()
        // A downward drag from y 100 to y 600 on the refresh layout starts a pull to refresh.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f))
            home.findViewById<View>(R.id.muti_swipe_refresh_layout).dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        // After the refresh, the all and no counters read "1" and "0".
        Backend.waitUntil { home.text(R.id.list_muti_header_all_count_tv) == "1" && home.text(R.id.list_muti_header_no_count_tv) == "0" }
        // Backend.heldReply runs the block while the server's reply to it is held back. The third
        // site is removed and a refresh is started within it.
        Backend.heldReply(server) { server.state().getAsJsonArray("sites").remove(2); (main.supportFragmentManager.findFragmentByTag("tab0") as HomeFragment).onRefresh() }
        home.findViewById<EditText>(R.id.list_muti_search_tv).setText("南京") // the reply has come, its post not run: the search still sees the sites shown
        assertEquals(1, list.adapter!!.itemCount)
        home.findViewById<EditText>(R.id.list_muti_search_tv).setText("")
        // Once the reply's work has run, the list shows the two remaining sites.
        Backend.waitUntil { list.adapter!!.itemCount == 2 }

        val (_, single) = homeOf("lina")
        // A user with one site gets the single-site layout with that site's title.
        Backend.waitUntil { single.shown(R.id.list_single_layout) && single.text(R.id.site_detail_header_title_tv) == "总部大楼" }
        val (_, none) = homeOf("wangfang")
        // A user with no sites gets the empty layout.
        Backend.waitUntil { none.shown(R.id.list_null_layout) }
    }
}
