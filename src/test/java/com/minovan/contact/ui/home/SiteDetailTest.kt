/*
 * Exercises the site detail screens against a backend that is started for each test, with one
 * account signed in and the alarm manager set up from a bare activity. Helpers read partition and
 * output states straight from server.state() under the server lock. They also lay out lists so
 * their holders exist, and open the full list screen for one group type. Arm and disarm always
 * follow the same order: tap the control, confirm the AlertDialog, then answer the identity check
 * started for result with RESULT_OK and an optional extra. After that the test waits until both
 * the server state and the shown status match.
 */
package com.minovan.contact.ui.home

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.minovan.contact.Backend
import com.minovan.contact.R
import com.minovan.contact.bean.SiteDetailCellBean
import com.minovan.contact.bean.SiteDetailCellType
import com.minovan.contact.ui.help.ChatLoginActivity
import com.minovan.contact.ui.setting.IdentityAuthActivity
import com.minovan.contact.ui.setting.PreferenceArmDisarmSettingActivity
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.alarmcloud.AlarmManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Site detail: partitions with their status, the alarm-cloud devices, arm and disarm through the identity check. */
@RunWith(RobolectricTestRunner::class)
class SiteDetailTest {
    private lateinit var server: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        server = Backend.start()
        Backend.signIn(server, "zhangwei")
        // AlarmManager is initialised before any site screen is built, using a throwaway activity.
        AlarmManager.initInstance(app, Robolectric.buildActivity(Activity::class.java).setup().get())
    }
    @After fun tearDown() = Backend.stop(server)

    /**
     * Returns partitionOCStatus for each partition of the first site, in list order. These tests
     * read "0" as armed and "1" as disarmed, the encoding that part() in SiteRulesTest builds.
     */
    private fun partitions(): List<String> = synchronized(server) {
        server.state().getAsJsonArray("sites")[0].asJsonObject.getAsJsonArray("partList").map { it.asJsonObject["partitionOCStatus"].asString }
    }

    /**
     * Every lookup by position goes through this, because a list that is never measured and laid
     * out has no holders; 3000 pixels tall is enough for the rows the tests reach.
     */
    private fun RecyclerView.laidOut() = apply { measure(0, 0); layout(0, 0, 480, 3000) }

    /**
     * The cast fails the test if the adapter holds anything other than SiteDetailCellBean items.
     */
    private fun cellTypes(list: RecyclerView) = (list.adapter as SiteDetailAdapter).items!!.map { (it as SiteDetailCellBean).type }

    /** Taps a control button, confirms the dialog and answers the identity check as IdentityAuthActivity would. */
    private fun command(screen: Activity, button: Int, result: Intent?) {
        // Only after the confirm dialog's positive button is the identity check started, so the
        // dialog has to be answered first.
        screen.findViewById<View>(button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Backend.waitUntil { true }
        val auth = shadowOf(screen).nextStartedActivityForResult
        // Checking the class name ensures the next request for a result is the identity check, not
        // some other screen.
        assertEquals(IdentityAuthActivity::class.java.name, auth.intent.component!!.className)
        // A null result means a passing check with no password extra; a test passes an intent
        // holding EXTRA_AUTH_PASSWORD to send a chosen password.
        shadowOf(screen).receiveResult(auth.intent, Activity.RESULT_OK, result)
    }

    /**
     * Opens the full list for one group, "Output" or "Part" in these tests, for site 100001. It
     * returns only once the list has at least one row.
     */
    private fun total(type: String): Pair<SiteDetailTotalActivity, RecyclerView> {
        val total = Robolectric.buildActivity(SiteDetailTotalActivity::class.java,
            Intent().putExtra("site", Backend.site("100001")).putExtra("type", type)).setup().get()
        val list = total.findViewById<RecyclerView>(R.id.site_total_list_view)
        Backend.waitUntil { list.adapter!!.itemCount > 0 }
        return total to list
    }

    /** Taps the left or right half of a cell row. */
    private fun tap(list: RecyclerView, row: Int, right: Boolean) = list.laidOut()
        .findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(if (right) R.id.site_detail_cell_right else R.id.site_detail_cell_left).performClick()

    /**
     * Output ids start at 1 and outputList starts at 0, hence id - 1. The result joins
     * outputStatus with time, or with "" when no time is stored. An untouched output 1 reads "1 ",
     * and after a 30-second switch it reads "0 30".
     */
    private fun output(id: Int): String = synchronized(server) {
        server.state().getAsJsonArray("sites")[0].asJsonObject.getAsJsonArray("outputList")[id - 1].asJsonObject.let { it["outputStatus"].asString + " " + (it["time"]?.asString ?: "") }
    }

    @Test fun outputsSwitchFromTheDialogAndCancelSendsNothing() {
        val (total, list) = total("Output")
        tap(list, 1, false)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_site_output_button_cancel).performClick()
        // Cancel should send nothing, so there is no reply to wait for; the fixed sleep gives any
        // request that did go out time to reach the server before the check.
        Thread.sleep(500); Backend.waitUntil { true }
        // Unchanged: status 1 and no time stored.
        assertEquals("1 ", output(1))
        tap(list, 1, false)
        ShadowDialog.getLatestDialog().run {
            findViewById<android.widget.EditText>(R.id.dialog_site_output_time_tv).setText("30")
            findViewById<View>(R.id.dialog_site_output_button_done).performClick()
        }
        // Waiting on the toast, rather than on the state, also checks that the user is told the
        // request was sent.
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() == "请求发送成功" }
        assertEquals("0 30", output(1))
        // A successful switch leaves the list screen open.
        assertFalse(total.isFinishing)
    }

    @Test fun theFullPartitionListArmsOneAndShowsItsNewState() {
        // A fingerprint flag in the per-user preference file makes the control start the identity
        // check. With neither a gesture nor a fingerprint, the last test shows the settings screen
        // is offered instead.
        app.getSharedPreferences("gesture_prefs" + SharedPrefs.getUserId(app), 0).edit().putBoolean("fingerprint_enabled", true).apply()
        val (total, list) = total("Part")
        tap(list, 2, false) // 仓库, disarmed (row 0 is the header)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Backend.waitUntil { true }
        val auth = shadowOf(total).nextStartedActivityForResult
        // The identity check is titled with the tapped partition's name.
        assertEquals("仓库", auth.intent.getStringExtra(IdentityAuthActivity.EXTRA_AUTH_DIALOG_TITLE))
        shadowOf(total).receiveResult(auth.intent, Activity.RESULT_OK, null)
        // Only the tapped partition was disarmed, so arming it turns all three to "0".
        Backend.waitUntil { partitions() == listOf("0", "0", "0") }
        // The list is laid out again on each check, so row 0's holder shows the latest binding;
        // the header then reports the whole site as armed.
        Backend.waitUntil { list.laidOut().findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.site_header_cell_status_tv)?.text == "(完全布防)" }
    }

    @Test fun aPartitionCommandOutlivesTheScreenBeingRecreatedDuringTheIdentityCheck() {
        app.getSharedPreferences("gesture_prefs" + SharedPrefs.getUserId(app), 0).edit().putBoolean("fingerprint_enabled", true).apply()
        // Partition 0 starts disarmed here. The expected 1, 0, 0 afterwards therefore shows that
        // only the tapped partition changed.
        synchronized(server) { server.state().getAsJsonArray("sites")[0].asJsonObject.getAsJsonArray("partList")[0].asJsonObject.addProperty("partitionOCStatus", "1") }
        val controller = Robolectric.buildActivity(SiteDetailTotalActivity::class.java,
            Intent().putExtra("site", Backend.site("100001")).putExtra("type", "Part")).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.site_total_list_view)
        Backend.waitUntil { list.adapter!!.itemCount > 0 }
        tap(list, 2, false) // 仓库
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Backend.waitUntil { true }
        // The request is taken from the first instance before recreate(), and its intent is then
        // delivered as a result to the rebuilt one.
        val auth = shadowOf(controller.get()).nextStartedActivityForResult
        // recreate() destroys and rebuilds the activity while the identity check is open; the
        // command must still reach the server afterwards.
        controller.recreate()
        shadowOf(controller.get()).receiveResult(auth.intent, Activity.RESULT_OK, null)
        Backend.waitUntil { partitions() == listOf("1", "0", "0") }
    }

    @Test fun siteDetailShowsPartitionsAndDevicesAndArmsAndDisarmsThroughTheIdentityCheck() {
        val detail = synchronized(server) { // the stand-in answers once the screen is shown, as on a device
            Robolectric.buildActivity(SiteDetailActivity::class.java,
                Intent().putExtra("siteNo", "100001").putExtra("areaId", "21").putExtra("siteName", "总部大楼")).setup().get()
        }
        val list = detail.findViewById<RecyclerView>(R.id.site_detail_list_view)
        // A non-empty list alone is not enough for the exact group check below, so the wait also
        // requires the device header.
        Backend.waitUntil { list.adapter!!.itemCount > 0 && SiteDetailCellType.HeaderAcDevice in cellTypes(list) }
        // Exactly one header each for partitions, devices and outputs, in that order.
        assertEquals(listOf(SiteDetailCellType.HeaderPart, SiteDetailCellType.HeaderAcDevice, SiteDetailCellType.HeaderOutput), cellTypes(list))
        assertEquals("物件地址：世纪大道100号", detail.findViewById<TextView>(R.id.site_detail_header_address_tv).text.toString())

        // no gesture nor fingerprint: the settings are offered instead
        detail.findViewById<View>(R.id.site_detail_control_button_unsafe).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Backend.waitUntil { true }
        // The settings screen is started with a plain startActivity, so nextStartedActivity finds
        // it.
        assertEquals(PreferenceArmDisarmSettingActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)

        // The preference file name includes the signed-in user's id, so it is written after setUp
        // signs in; a stored gesture pattern is enough to enable the check.
        app.getSharedPreferences("gesture_prefs" + SharedPrefs.getUserId(app), 0).edit().putString("gesture_pattern", "0,4,8").apply()
        command(detail, R.id.site_detail_control_button_unsafe, null)
        // Disarming sets every partition to "1".
        Backend.waitUntil { partitions() == listOf("1", "1", "1") }
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() == "撤防成功" }
        list.laidOut().findViewHolderForAdapterPosition(0)!!.itemView.performClick() // opens the partitions
        // After the partitions are opened, the header shows the disarmed status.
        Backend.waitUntil { list.laidOut().findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.site_header_cell_status_tv)?.text == "(已撤防)" }

        // the server refuses a wrong site password with code 500: its message is shown, nothing changes
        command(detail, R.id.site_detail_control_button_safe, Intent().putExtra(IdentityAuthActivity.EXTRA_AUTH_PASSWORD, "9999"))
        Backend.waitUntil { ShadowToast.getTextOfLatestToast() == "密码错误" }
        assertEquals(listOf("1", "1", "1"), partitions())
        // With no password extra in the result, the arm command goes through and sets all three
        // partitions to "0".
        command(detail, R.id.site_detail_control_button_safe, null)
        Backend.waitUntil { partitions() == listOf("0", "0", "0") }
        // Control commands do not close the detail screen.
        assertFalse(detail.isFinishing)

        // quick actions: the service request starts with the site; the chat opens once its permission is granted
        detail.findViewById<View>(R.id.site_detail_quick_order_layout).performClick()
        // The service request screen gets the site number under fixedSiteNo.
        assertEquals("100001", shadowOf(detail).nextStartedActivity.getStringExtra("fixedSiteNo"))
        detail.findViewById<View>(R.id.site_detail_quick_service_layout).performClick()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The permission result is delivered by hand to the fragment hosting the detail, as the
        // system would after the grant.
        detail.supportFragmentManager.findFragmentById(R.id.fragment_site_detail)!!
            .onRequestPermissionsResult(4, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Every started activity is drained. Counting ChatLoginActivity, instead of taking only
        // the next one, checks it started exactly once, not once for the click and again for the
        // grant.
        val started = generateSequence { shadowOf(detail).nextStartedActivity }.map { it.component?.className }.toList()
        assertEquals(1, started.count { it == ChatLoginActivity::class.java.name })
    }
}
