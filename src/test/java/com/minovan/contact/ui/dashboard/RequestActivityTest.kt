/*
 * Tests RequestActivity, where a new order is sent. Site, type and reason are chosen from list
 * dialogs through Orders.pick, and a description and up to three pictures are added. The send
 * button asks for confirmation before the request reaches the BackendServer, whose last order is
 * then read back. open waits until mProgressBarOrder is GONE, which is when the types and sites
 * are loaded. workHours rewrites the server's working hours, so a test decides whether sending is
 * followed by a message dialog or opens the order list at once.
 */
package com.minovan.contact.ui.dashboard

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RequestActivityTest {
    private lateinit var server: BackendServer

    @Before fun setUp() {
        server = Backend.start()
        Orders.login()
    }
    @After fun tearDown() = Backend.stop(server)

    /** The request screen, once the service types and the sites are loaded. */
    private fun open(extras: android.content.Intent.() -> Unit = {}) = Orders.open(RequestActivity::class.java, null, extras).get().also { a ->
        Backend.waitUntil { a.findViewById<View>(R.id.mProgressBarOrder).visibility == View.GONE }
    }
    private fun workHours(start: String, end: String) = synchronized(server) {
        // The test names show the effect: "00:00" to "00:00" puts the request outside working
        // hours, while "00:00" to "24:00" puts it inside.
        server.state().getAsJsonObject("workHours").run { addProperty("start", start); addProperty("end", end) }
    }
    /**
     * The newest order is the last entry of the "orders" array.
     */
    private fun lastOrder() = synchronized(server) { server.state().getAsJsonArray("orders").last().asJsonObject }
    private fun click(a: RequestActivity, id: Int) = a.findViewById<View>(id).performClick()

    @Test fun aRequestWithThreePicturesIsSentThenItsMessageThenTheOrderList() {
        workHours("00:00", "00:00")
        val a = open()
        click(a, R.id.filter_device); Orders.pick("仓储中心")
        click(a, R.id.filter_name_tv); Orders.pick("报修")
        val shown = ShadowDialog.getShownDialogs().size
        click(a, R.id.order_btn)
        // With no reason chosen, pressing send opens no dialog, so the count of shown dialogs
        // stays the same.
        assertEquals("no reason: refused", shown, ShadowDialog.getShownDialogs().size)
        click(a, R.id.filter_name_tv2); Orders.pick("主机故障")
        click(a, R.id.order_btn); Orders.press("确定")
        Backend.waitUntil { a.findViewById<TextView>(R.id.err_order).text == "提交失败,请重试" }
        // Without a description, the server refuses the request. err_order shows the retry text,
        // and the last order id is still "6", so nothing was added.
        assertEquals("no description: refused", "6", lastOrder()["orderId"].asString)

        val grid = a.findViewById<RecyclerView>(R.id.recycler)
        assertEquals(3, Orders.addPictures(a, grid, Orders.pictures(a, 2, "a")))
        // The album first offers 3 and takes two pictures. The second time it offers only the 1
        // slot left, so the selector's limit follows the free slots.
        assertEquals(1, Orders.addPictures(a, grid, Orders.pictures(a, 1, "b")))
        assertEquals("three pictures, no add cell", 3, grid.adapter!!.itemCount)
        // The newline is dropped on sending: fixWhat arrives as the two lines joined.
        a.findViewById<EditText>(R.id.editTextTextMultiLine).setText("主机\n报警灯常亮")
        click(a, R.id.order_btn); Orders.press("确定")
        Backend.waitUntil { Orders.text(ShadowDialog.getLatestDialog()).contains("非工作时间") }
        // Outside working hours, the server's message dialog appears after sending. Its button
        // starts the order list and finishes the screen.
        Orders.press("确定")
        assertEquals(OrderListActivity::class.java.name, Backend.nextStarted(a))
        assertTrue(a.isFinishing)
        val o = lastOrder()
        assertEquals(listOf("100002", "100002", "仓储中心", "报修", "主机故障", "主机报警灯常亮"),
            listOf("deviceId", "siteNo", "name", "orderTypeName", "fixReason", "fixWhat").map { o[it].asString })
        assertTrue((1..3).all { o["pic$it"].asString.contains("/file/") })
    }

    @Test fun aFixedSiteIsLockedAndSentByNumberAndInWorkHoursTheListOpensAtOnce() {
        workHours("00:00", "24:00")
        // With a fixed site given by extras, the site label is preset and tapping its corner opens
        // no picker.
        val a = open { putExtra("fixedSiteNo", "100001"); putExtra("fixedSiteName", "总部大楼") }
        assertEquals("总部大楼", a.findViewById<TextView>(R.id.filter_device).text)
        click(a, R.id.filter_device_corner)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        click(a, R.id.filter_name_tv); Orders.pick("其他")
        click(a, R.id.filter_name_tv2); Orders.pick("业务咨询")
        a.findViewById<EditText>(R.id.editTextTextMultiLine).setText("咨询增加防区")
        click(a, R.id.order_btn); Orders.press("确定")
        // Inside working hours there is no message dialog: confirming starts the order list at
        // once.
        assertEquals(OrderListActivity::class.java.name, Backend.nextStarted(a))
        // The fixed site's number goes out as both deviceId and siteNo.
        assertEquals(listOf("100001", "100001", "总部大楼"), listOf("deviceId", "siteNo", "name").map { lastOrder()[it].asString })
    }

    @Test fun presetTypeAndReasonAreChosenANewTypeAsksForTheReasonAgainAndEmojiIsRefused() {
        // The type and reason given in extras are chosen once the lists load. The content extra
        // contains an emoji, so the first send is refused with a toast.
        val a = open { putExtra("requestType", "报修"); putExtra("requestReason", "探测器故障"); putExtra("requestContent", "误报😀") }
        Backend.waitUntil { a.findViewById<TextView>(R.id.filter_name_tv2).text == "探测器故障" }
        assertEquals("报修", a.findViewById<TextView>(R.id.filter_name_tv).text)
        click(a, R.id.filter_device); Orders.pick("总部大楼")
        click(a, R.id.order_btn)
        assertEquals(a.getString(R.string.please_input_noemoji), ShadowToast.getTextOfLatestToast())

        click(a, R.id.filter_name_tv); Orders.pick("点检")
        // Choosing a new type resets the reason label to please_select_reason. Sending without a
        // reason then opens no dialog.
        assertEquals(a.getString(R.string.please_select_reason), a.findViewById<TextView>(R.id.filter_name_tv2).text)
        a.findViewById<EditText>(R.id.editTextTextMultiLine).setText("误报")
        val shown = ShadowDialog.getShownDialogs().size
        click(a, R.id.order_btn)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        click(a, R.id.filter_name_tv2); Orders.pick("定期点检")
        click(a, R.id.order_btn)
        // Once a reason is chosen, the confirmation dialog's first text is order_commit_intime.
        // Orders.text joins the texts with '|', so substringBefore takes the first one.
        assertEquals(a.getString(R.string.order_commit_intime), Orders.text(ShadowDialog.getLatestDialog()).substringBefore('|'))
    }

    @Test fun aPicturesTapPreviewsItAndItsDeleteMarkFreesASlot() {
        val a = open()
        val grid = a.findViewById<RecyclerView>(R.id.recycler)
        Orders.addPictures(a, grid, Orders.pictures(a, 3, "c"))
        Orders.freshTap()
        // Tapping a filled picture opens the library's preview at that picture's place, 1 for the
        // second.
        Orders.rows(grid)[1].findViewById<View>(R.id.grid_image).performClick()
        val preview = shadowOf(a).nextStartedActivity
        assertEquals("com.luck.picture.lib.PictureExternalPreviewActivity", preview.component!!.className)
        assertEquals(1, preview.getIntExtra("position", -1))

        Orders.rows(grid)[0].findViewById<View>(R.id.grid_image_del).performClick()
        // The delete mark on the first picture removes c1, leaving c2 and c3, so the next album
        // offers exactly one slot.
        assertEquals(listOf("c2.png", "c3.png"), a.selectedImageList.map { it.path.substringAfterLast('/') })
        assertEquals(1, Orders.addPictures(a, grid, Orders.pictures(a, 1, "d")))
        assertEquals(3, a.selectedImageList.size)
    }
}
