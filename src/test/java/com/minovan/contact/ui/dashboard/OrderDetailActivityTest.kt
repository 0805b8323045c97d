/*
 * Robolectric tests of OrderDetailActivity against the seeded orders in a BackendServer. Each test
 * opens an order by id through Orders.open and waits for the loading layout to turn INVISIBLE. It
 * then checks which views are shown and what a tap on a picture hands to GPreviewActivity. set
 * edits an order in the server's state before it is opened, so a test can place pictures in chosen
 * slots or change the status. Withdrawing goes through a confirmation dialog, and its effect is
 * checked in the server's state.
 */
package com.minovan.contact.ui.dashboard

import android.view.View
import android.widget.TextView
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.R
import com.previewlibrary.GPreviewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OrderDetailActivityTest {
    private lateinit var server: BackendServer

    @Before fun setUp() {
        server = Backend.start()
        Orders.login()
    }
    @After fun tearDown() = Backend.stop(server)

    /**
     * Int values are stored as JSON numbers. Any other value is stored as a string with "{u}"
     * replaced by server.url(), so "{u}/file/b.png" becomes the running server's URL followed by
     * "/file/b.png".
     */
    private fun set(id: String, vararg values: Pair<String, Any>) = synchronized(server) {
        Orders.order(server, id).run { values.forEach { (k, v) -> if (v is Int) addProperty(k, v) else addProperty(k, v.toString().replace("{u}", server.url())) } }
    }
    /** The detail of the order, once shown. */
    private fun open(id: String) = Orders.open(OrderDetailActivity::class.java, id).get().also { a ->
        Backend.waitUntil { a.findViewById<View>(R.id.detail_loading_layout).visibility == View.INVISIBLE }
    }
    /**
     * isShown is true only if the view and all its ancestors are visible and attached, so a view
     * inside a hidden card counts as hidden.
     */
    private fun shown(a: OrderDetailActivity, vararg ids: Int) = ids.map { a.findViewById<View>(it).isShown }
    /** Taps a picture and gives the preview's pictures and its first index. */
    private fun preview(a: OrderDetailActivity, id: Int): Pair<List<String>, Int> {
        a.findViewById<View>(id).performClick()
        // The intent is awaited through Orders.started, then must target GPreviewActivity. The
        // URLs are cut to their last path part, and a missing index reads as -1.
        val i = Orders.started(a)
        assertEquals(GPreviewActivity::class.java.name, i.component!!.className)
        return i.getStringArrayListExtra("urls")!!.map { it.substringAfterLast('/') } to i.getIntExtra("index", -1)
    }

    @Test fun aPendingOrdersTimelineAndPictureThenItIsWithdrawnBackToTheList() {
        val a = open("1")
        assertEquals(a.getString(R.string.dingdanhao) + "WO0001", a.findViewById<TextView>(R.id.order_num).text)
        // A pending order shows only the first of the four progress bars.
        assertEquals(listOf(true, false, false, false), shown(a, R.id.bar_1, R.id.bar_2, R.id.bar_3, R.id.bar_4))
        assertEquals(listOf(true, true, true, false), shown(a, R.id.status_bar_card, R.id.create_img_clock, R.id.cancel_button, R.id.fix_img_clock))
        assertEquals(listOf(false, false), shown(a, R.id.info_cancel, R.id.comment_button))
        assertEquals("主机面板无显示", a.findViewById<TextView>(R.id.fix_what).text)
        // A single picture previews as a list of one, starting at index 0.
        assertEquals(listOf("order-1.png") to 0, preview(a, R.id.content_img1))

        a.findViewById<View>(R.id.cancel_button).performClick()
        assertTrue(Orders.text(ShadowDialog.getLatestDialog()).startsWith("确定撤回订单吗"))
        Orders.press("确定")
        // Confirming starts the order list and finishes the detail. The order's orderStatus in the
        // server state must then be 0.
        assertEquals(OrderListActivity::class.java.name, Backend.nextStarted(a))
        Backend.waitUntil { a.isFinishing }
        assertEquals(0, Orders.order(server, "1")["orderStatus"].asInt)
    }

    @Test fun aPictureSlotPreviewsItsPlaceAmongThePicturesThere() {
        set("4", "pic2" to "{u}/file/b.png", "pic3" to "{u}/file/c.png", "picEvaluate2" to "{u}/file/e.png")
        // At this point slot 1 is empty, slots 2 and 3 hold pictures, and the evaluation holds a
        // picture only in slot 2.
        val a = open("4")
        assertEquals(listOf(true, true, true, true), shown(a, R.id.bar_4, R.id.info_comment, R.id.content_img2, R.id.evaluate_img2))
        assertEquals(listOf(false, false), shown(a, R.id.content_img1, R.id.evaluate_img1))
        assertEquals("9" + a.getString(R.string.fen), a.findViewById<TextView>(R.id.info_comment_fraction).text)
        assertEquals(listOf("b.png", "c.png") to 0, preview(a, R.id.content_img2))
        // The preview list holds only the filled slots, in order. The index is the tapped slot's
        // place among them: content_img3 is the second filled slot, so its index is 1, not 2.
        assertEquals(listOf("b.png", "c.png") to 1, preview(a, R.id.content_img3))
        // Evaluation pictures form their own list, apart from the order's pictures.
        assertEquals(listOf("e.png") to 0, preview(a, R.id.evaluate_img2))
    }

    @Test fun aWithdrawnOrderShowsItsCardWithItsPictures() {
        set("5", "pic1" to "{u}/file/w.png")
        val a = open("5")
        // A withdrawn order shows info_cancel in place of the status card and the link.
        assertEquals(listOf(true, false, false, true), shown(a, R.id.info_cancel, R.id.status_bar_card, R.id.info_link, R.id.withdraw_img1))
        assertEquals("咨询增加防区", a.findViewById<TextView>(R.id.fix_what_cancel).text)
        assertEquals(listOf("w.png") to 0, preview(a, R.id.withdraw_img1))
    }

    @Test fun aRefusedWithdrawIsToldAndTheDetailReloads() {
        val a = open("1")
        set("1", "orderStatus" to 2)
        a.findViewById<View>(R.id.cancel_button).performClick()
        Orders.press("确定")
        Backend.waitUntil { Orders.text(ShadowDialog.getLatestDialog()).startsWith(a.getString(R.string.order_cancel_failed)) }
        Orders.press("确定")
        // After the failure dialog's button is pressed, the detail loads again: bar_2 appears,
        // while bar_1 and the withdraw button are hidden.
        Backend.waitUntil { a.findViewById<View>(R.id.bar_2).visibility == View.VISIBLE }
        assertEquals(listOf(false, false), shown(a, R.id.bar_1, R.id.cancel_button))
    }
}
