/*
 * Drives the site contact screens against a backend that is started before each test and stopped
 * after it. The preview screen opens the editor, the editor opens one detail form per row, and the
 * saved list is read back from the server's state. openRow lays out the editor's list and clicks a
 * row, builds the detail activity from the recorded request, and lets the test act on it. It then
 * feeds the detail's result code and intent back to the editor, so the editor sees the change as
 * it would on return. Reads of server.state() are done inside synchronized(server).
 */
package com.minovan.contact.ui.home

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SiteContactTest {
    /**
     * Created fresh by setUp for each test and passed to every Backend call, so no server state
     * carries over between tests.
     */
    private lateinit var server: BackendServer

    @Before fun setUp() { server = Backend.start() }
    @After fun tearDown() = Backend.stop(server)

    private fun list(a: AppCompatActivity) = a.findViewById<RecyclerView>(R.id.site_contact_list_view)
    /**
     * The right button lives in the action bar's custom view, not the content view, so it is
     * looked up there; the !! fails the test if the screen has no support action bar.
     */
    private fun navRight(a: AppCompatActivity) = a.supportActionBar!!.customView.findViewById<View>(R.id.nav_right_layout)

    /** Taps a contact row of the editor and runs the detail screen it opens, handing its result back. */
    private fun openRow(edit: SiteContactEditActivity, row: Int, act: (SiteContactDetailActivity) -> Unit) {
        // A RecyclerView has no view holders until it is measured and laid out;
        // findViewHolderForAdapterPosition returns null for a row with no holder, and the !! turns
        // that into a test failure.
        list(edit).run { measure(0, 0); layout(0, 0, 480, 2000); findViewHolderForAdapterPosition(row)!!.itemView.performClick() }
        // Robolectric records the started request instead of running it, so the detail activity is
        // built by hand from the recorded intent.
        val request = shadowOf(edit).nextStartedActivityForResult
        val detail = Robolectric.buildActivity(SiteContactDetailActivity::class.java, request.intent).setup().get()
        act(detail)
        // Returns whatever the detail passed to setResult; the editor updates its list before the
        // next openRow, which is why row 0 is a different contact on the second call.
        shadowOf(edit).receiveResult(request.intent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
    }

    @Test fun contactsAreShownEditedReorderedRemovedAndSavedAndOnlyPreviewedWithoutTheRight() {
        Backend.signIn(server, "zhangwei")
        val preview = Robolectric.buildActivity(SiteContactActivity::class.java,
            Intent().putExtra("previewMode", "1").putExtra("site", Backend.site("100001"))).setup().get()
        // The preview loads its three contacts asynchronously, so the test waits for the count
        // instead of asserting it at once.
        Backend.waitUntil { list(preview).adapter!!.itemCount == 3 }
        navRight(preview).performClick()
        val editIntent = shadowOf(preview).nextStartedActivity
        // The preview is opened with previewMode 1, and the editor it starts gets 0.
        assertEquals("0", editIntent.getStringExtra("previewMode"))

        lateinit var edit: SiteContactEditActivity
        Backend.heldReply(server) { edit = Robolectric.buildActivity(SiteContactEditActivity::class.java, editIntent).setup().get() }
        assertEquals(0, list(edit).adapter!!.itemCount) // the reply has come: the list changes only as the UI thread runs it
        Backend.waitUntil { list(edit).adapter!!.itemCount == 3 }
        openRow(edit, 0) { // 张伟 moves from 1 to 9, so to the end
            it.findViewById<EditText>(R.id.site_contact_index_tv).setText("9")
            it.findViewById<View>(R.id.site_contact_update_btn).performClick()
        }
        openRow(edit, 0) { // 李娜 is removed
            it.findViewById<View>(R.id.site_contact_del_btn).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Backend.waitUntil { it.isFinishing }
        }
        edit.findViewById<View>(R.id.site_contact_edit_commit_btn).performClick()
        Backend.waitUntil { edit.isFinishing }
        synchronized(server) {
            val saved = server.state().getAsJsonArray("sites")[0].asJsonObject.getAsJsonArray("contacts")
                .map { it.asJsonObject["contactId"].asString + " " + it.asJsonObject["contactName"].asString }
            // The contact moved to number 9 now sorts last, and the removed one is gone; two
            // entries are left, ordered by contactId: 5, then 9.
            assertEquals(listOf("5 保安室", "9 张伟"), saved)
        }

        Backend.signIn(server, "lina")
        val viewer = Robolectric.buildActivity(SiteContactActivity::class.java,
            Intent().putExtra("previewMode", "1").putExtra("site", Backend.site("100001"))).setup().get()
        Backend.waitUntil { list(viewer).adapter!!.itemCount == 2 }
        // A second account that lacks the right still sees the list, but the right button is
        // INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, navRight(viewer).visibility)
    }
}
