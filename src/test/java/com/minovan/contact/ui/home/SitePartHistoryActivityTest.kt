/*
 * Drives the site history screen against a local backend. It opens the screen for one site and
 * waits for the first page of events, then loads the second page and refreshes back to the first.
 * Finally it picks another site from the header's dialog. Each step checks the list's row count
 * and also the swipe layout's mode or refresh flag, because the paging state shows in that layout.
 */
package com.minovan.contact.ui.home

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.R
import com.minovan.contact.util.refresh.SwipeRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SitePartHistoryActivityTest {
    private lateinit var server: BackendServer

    @Before fun setUp() { server = Backend.start(); Backend.signIn(server, "zhangwei") }
    @After fun tearDown() = Backend.stop(server)

    @Test fun showsTheSitesEventsPageByPageAndAnotherSiteFromTheFilter() {
        lateinit var history: SitePartHistoryActivity
        // The activity is built inside Backend.heldReply, and it is kept in a lateinit local
        // because the block cannot return it.
        Backend.heldReply(server) { history = Robolectric.buildActivity(SitePartHistoryActivity::class.java, Intent().putExtra("siteNo", "100001")).setup().get() }
        val swipe = history.findViewById<SwipeRefreshLayout>(R.id.history_list_container)
        Thread.sleep(300)
        assertFalse(swipe.isRefreshing) // the site list has come: the refresh starts only as the UI thread runs it
        val list = history.findViewById<RecyclerView>(R.id.history_list_view)
        // This reads the adapter on every call, so waitUntil polls the live row count.
        fun rows() = list.adapter!!.itemCount
        Backend.waitUntil { rows() == 10 }
        assertEquals("总部大楼", history.findViewById<TextView>(R.id.history_header_site_name_tv).text.toString())
        assertEquals(SwipeRefreshLayout.Mode.BOTH, swipe.mode)
        // Without a measure and layout pass, the RecyclerView binds no view holders, and
        // findViewHolderForAdapterPosition(0) would return null.
        list.measure(0, 0); list.layout(0, 0, 480, 2000)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("分区1 大厅", first.findViewById<TextView>(R.id.site_history_cell_title_tv).text.toString())
        assertEquals("布防成功", first.findViewById<TextView>(R.id.site_history_cell_status_tv).text.toString())

        history.onLoad()
        // Twelve rows means a second page of two. The mode dropping from BOTH to PULL_FROM_START
        // shows the last page was reached, so the next onLoad must leave the count at 12.
        Backend.waitUntil { rows() == 12 && swipe.mode == SwipeRefreshLayout.Mode.PULL_FROM_START }
        history.onLoad() // all loaded: no further page
        history.onRefresh()
        Backend.waitUntil { rows() == 10 && !swipe.isRefreshing }

        Backend.heldReply(server) {
            history.findViewById<android.view.View>(R.id.history_header_site_layout).performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        }
        assertEquals(10, rows()) // the reply has come: the list changes only as the UI thread runs it
        Backend.waitUntil { rows() == 1 }
        assertEquals("仓储中心", history.findViewById<TextView>(R.id.history_header_site_name_tv).text.toString())
    }
}
