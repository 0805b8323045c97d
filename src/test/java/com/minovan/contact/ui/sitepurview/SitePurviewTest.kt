/*
 * Robolectric tests for the site permission screens against a fresh local backend: the member list
 * SitePurviewActivity, the user search and the member detail screen. Backend.signIn chooses the
 * caller and Backend.site supplies the "site" extra. rows lays a list out so its row views exist,
 * tapRow clicks one, and member reads a user of the first site straight from the server's state
 * under its lock. detail runs a detail screen to the end: it applies the given actions, presses
 * the confirmation dialog's positive button and waits for the screen to finish. The tests add,
 * edit and delete members, refuse a grade rule, and check what a plain user may do.
 */
package com.minovan.contact.ui.sitepurview

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.gson.JsonObject
import com.minovan.contact.Backend
import com.minovan.contact.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SitePurviewTest {
    private lateinit var server: BackendServer

    @Before fun setUp() { server = Backend.start() }
    @After fun tearDown() = Backend.stop(server)

    /**
     * The 480x3000 layout gives the rows bound view holders, which
     * findViewHolderForAdapterPosition needs.
     */
    private fun rows(a: Activity, list: Int) = a.findViewById<RecyclerView>(list).also { Backend.waitUntil { true }; it.measure(0, 0); it.layout(0, 0, 480, 3000) }
    private fun tapRow(a: Activity, list: Int, row: Int) = rows(a, list).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun member(appId: String): JsonObject? = synchronized(server) {
        // Null when the first site has no user with that appId.
        server.state().getAsJsonArray("sites")[0].asJsonObject.getAsJsonArray("users").map { it.asJsonObject }.firstOrNull { it["appId"].asString == appId }
    }

    /** Runs the detail screen an intent opens: act on it, confirm, and wait until it closes itself. */
    private fun detail(intent: Intent, act: (SitePurviewDetailActivity) -> Unit): SitePurviewDetailActivity {
        val d = Robolectric.buildActivity(SitePurviewDetailActivity::class.java, intent).setup().get()
        act(d)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The screen closes only after the server has answered.
        Backend.waitUntil { d.isFinishing }
        return d
    }

    @Test fun theCallerIsOnTopAndAUserIsFoundAddedEditedAndDeleted() {
        Backend.signIn(server, "zhangwei")
        val site = Backend.site("100001")
        val users = Robolectric.buildActivity(SitePurviewActivity::class.java, Intent().putExtra("site", site)).setup()
        val list = users.get()
        Backend.waitUntil { rows(list, R.id.purview_list_view).adapter?.itemCount == 1 }
        // The caller is shown in the header, not as a row, so the list holds one other member.
        assertEquals("张伟 超级管理员", text(list, R.id.purview_header_user_name) + " " + text(list, R.id.purview_header_user_purview))

        list.findViewById<View>(R.id.purview_add_btn).performClick()
        // The add button's intent is used to build the search screen directly.
        val search = Robolectric.buildActivity(SitePurviewSearchActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        search.findViewById<EditText>(R.id.purview_search_search_tv).setText("13800000004")
        Backend.heldReply(server) { search.findViewById<View>(R.id.purview_search_search_btn).performClick() }
        assertEquals(0, search.findViewById<RecyclerView>(R.id.purview_search_list_view).adapter!!.itemCount) // the list changes only as the UI thread runs the reply
        // Once the reply runs, the number 13800000004 matches one user.
        Backend.waitUntil { rows(search, R.id.purview_search_list_view).adapter!!.itemCount == 1 }
        tapRow(search, R.id.purview_search_list_view, 0)
        val add = shadowOf(search).nextStartedActivityForResult
        val added = detail(add.intent) { d ->
            d.findViewById<View>(R.id.purview_detail_jurisdiction_high_btn).performClick()
            d.findViewById<View>(R.id.purview_detail_video_allow_btn).performClick()
            // Rows 0, 1 and 2 get disarm, arm and arm, which the server stores as grades A, B and
            // B, as checked below.
            listOf(R.id.partition_jurisdiction_disarm_btn, R.id.partition_jurisdiction_arm_btn, R.id.partition_jurisdiction_arm_btn).forEachIndexed { i, b ->
                rows(d, R.id.purview_detail_partition_list).findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(b).performClick()
            }
            d.findViewById<View>(R.id.purview_detail_add_btn).performClick()
        }
        // The detail screen's result code is handed back to the search screen, which then closes.
        shadowOf(search).receiveResult(add.intent, shadowOf(added).resultCode, null)
        assertEquals(true, search.isFinishing)
        val zhao = member("4")!!
        // The new member "4" holds purview 3, grade B for the site and video permission 1.
        assertEquals("3 B 1", listOf("purview", "jurisdiction", "videoJurisdiction").joinToString(" ") { zhao[it].asString })
        assertEquals("1A 2B 3B", zhao.getAsJsonArray("partitionList").joinToString(" ") { it.asJsonObject.let { p -> p["partitionNumber"].asString + p["jurisdiction"].asString } })

        // Pausing and resuming reloads the list, which now shows two members.
        users.pause().resume()
        Backend.waitUntil { rows(list, R.id.purview_list_view).adapter?.itemCount == 2 }
        tapRow(list, R.id.purview_list_view, 1)
        // Row 1 is the new member; choosing the manager row and updating stores purview 2.
        detail(shadowOf(list).nextStartedActivity) { it.findViewById<View>(R.id.purview_detail_purview_mgr_layout).performClick(); it.findViewById<View>(R.id.purview_detail_update_btn).performClick() }
        assertEquals("2", member("4")!!["purview"].asString)
        tapRow(list, R.id.purview_list_view, 0)
        // Deleting row 0 removes the member with appId "2".
        detail(shadowOf(list).nextStartedActivity) { it.findViewById<View>(R.id.purview_detail_delete_btn).performClick() }
        assertNull(member("2"))
    }

    @Test fun aSiteGradeAboveAPartitionsGradeIsNotSaved() {
        Backend.signIn(server, "zhangwei")
        val list = Robolectric.buildActivity(SitePurviewActivity::class.java, Intent().putExtra("site", Backend.site("100001"))).setup().get()
        Backend.waitUntil { rows(list, R.id.purview_list_view).adapter?.itemCount == 1 }
        tapRow(list, R.id.purview_list_view, 0) // 李娜: site grade B, 大厅 A, 财务室 C
        val lina = Robolectric.buildActivity(SitePurviewDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        lina.findViewById<View>(R.id.purview_detail_update_btn).performClick()
        assertEquals("物件布撤防权限不能高于分区最小权限", ShadowToast.getTextOfLatestToast())
        assertEquals(false, lina.isFinishing)
    }

    @Test fun aPlainUserMayNeitherAddNorEdit() {
        Backend.signIn(server, "lina")
        val list = Robolectric.buildActivity(SitePurviewActivity::class.java, Intent().putExtra("site", Backend.site("100001"))).setup().get()
        Backend.waitUntil { rows(list, R.id.purview_list_view).adapter?.itemCount == 1 }
        // A plain user gets no add button, and tapping a member starts nothing.
        assertEquals(View.GONE, list.findViewById<View>(R.id.purview_add_btn).visibility)
        tapRow(list, R.id.purview_list_view, 0)
        assertNull(shadowOf(list).nextStartedActivity)
    }
}
