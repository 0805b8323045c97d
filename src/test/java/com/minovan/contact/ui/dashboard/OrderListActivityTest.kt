/*
 * Tests OrderListActivity's status tabs, paging, pull-to-refresh and empty view against the orders
 * in the BackendServer's state. copies adds orders by cloning a seeded one under new ids, under
 * the lock on server. rows waits until no thread is running an OrderListRunnable and the adapter
 * holds the expected number of rows. It idles the main looper on each check, so that replies
 * posted back are applied. The failed-load case points contact.domain at an address that cannot
 * answer.
 */
package com.minovan.contact.ui.dashboard

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.R
import com.minovan.contact.util.refresh.SwipeRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OrderListActivityTest {
    private lateinit var server: BackendServer

    @Before fun setUp() { server = Backend.start() }
    @After fun tearDown() = Backend.stop(server)

    /** Copies of a seeded order under new ids. */
    private fun copies(of: String, vararg ids: String) = synchronized(server) {
        val orders = server.state().getAsJsonArray("orders")
        // single fails if the source id is absent or appears twice, so ids given to copies must
        // not already be in use.
        val o = orders.map { it.asJsonObject }.single { it["orderId"].asString == of }
        // deepCopy keeps each clone independent of the source order and of the other clones.
        ids.forEach { id -> orders.add(o.deepCopy().apply { addProperty("orderId", id) }) }
    }
    private fun count(a: OrderListActivity) = a.findViewById<RecyclerView>(R.id.order_list_view).adapter!!.itemCount

    /** Waits until no list request is under way (the first page is asked for twice on opening) and n rows are shown. */
    private fun rows(a: OrderListActivity, n: Int) = Backend.waitUntil {
        // A load counts as running while any thread's stack holds a frame of a class whose name
        // ends in ".OrderListRunnable".
        val busy = Thread.getAllStackTraces().values.any { s -> s.any { it.className.endsWith(".OrderListRunnable") } }
        shadowOf(Looper.getMainLooper()).idle()
        // Both conditions must hold on the same check, so reaching the count while a repeated
        // request is still running does not end the wait.
        !busy && count(a) == n
    }

    @Test fun statusTabsPagingAndRefreshAndARowOpensItsDetail() {
        Orders.login()
        // Twelve copies of order 2 are added, with ids 100 to 111.
        copies("2", *Array(12) { "${100 + it}" })
        val a = Orders.open(OrderListActivity::class.java).get()
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        rows(a, 10)
        // The first page shows 10 rows, and both pull directions are allowed. onLoad brings the
        // next page, to 17 rows in all. After this last page, only pulling from the start remains.
        assertEquals(SwipeRefreshLayout.Mode.BOTH, swipe.mode)
        a.onLoad()
        Backend.waitUntil { count(a) == 17 }
        assertEquals(SwipeRefreshLayout.Mode.PULL_FROM_START, swipe.mode)

        a.findViewById<View>(R.id.cat1).performClick()
        // The cat1 tab holds one order. Its row shows site, reason, status and type, and the type
        // is padded with two spaces on each side.
        rows(a, 1)
        val row = Orders.rows(a.findViewById(R.id.order_list_view))[0]
        assertEquals(listOf("总部大楼", "主机故障", a.getString(R.string.daichuli), "  报修  "),
            listOf(R.id.cell_title, R.id.sub_title, R.id.cell_status, R.id.cell_cat).map { row.findViewById<TextView>(it).text.toString() })
        copies("1", "200")
        a.onRefresh()
        rows(a, 2)
        // After one more copy and a refresh the tab lists 2 rows. The first row's intent carries
        // "200", so the new copy is listed first.
        Orders.rows(a.findViewById(R.id.order_list_view))[0].findViewById<View>(R.id.order_cell).performClick()
        val detail = Orders.started(a)
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("200", detail.getStringExtra("orderId"))
    }

    @Test fun anEmptyTabOrAFailedLoadShowsTheEmptyView() {
        // A second seeded user, with one order under the first tab and none under cat1.
        Orders.login("2", "token-lina")
        val a = Orders.open(OrderListActivity::class.java).get()
        rows(a, 1)
        a.findViewById<View>(R.id.cat1).performClick()
        rows(a, 0)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.no_item_view).visibility)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.swipe_view).visibility)

        a.findViewById<View>(R.id.cat).performClick()
        rows(a, 1)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.swipe_view).visibility)
        System.setProperty("contact.domain", "http://127.0.0.1:1/app/api")
        a.onRefresh()
        rows(a, 0)
        assertTrue(ShadowToast.shownToastCount() > 0)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.no_item_view).visibility)
    }
}
