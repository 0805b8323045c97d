/*
 * Exercises SiteACDeviceActivity, a camera device screen with live, cloud-record, local-record and
 * picture tabs. It runs in Robolectric with a local backend, an alarm-cloud session and a local
 * camera server. Before each test, login starts the backend, mounts external storage, grants
 * storage permissions and all-files access, and signs in. It also logs AlarmManager in and points
 * the agent's stream address at the camera server. open then builds the screen from a
 * SiteACDeviceBean for the VIDEO device. The helpers click and then run Cloud.idle(), wait on the
 * camera's live-connection count, and read views. close finishes the screen if one was built and
 * stops both servers.
 */
package com.minovan.contact.ui.home

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import camera.CameraServer
import com.google.gson.Gson
import com.minovan.contact.Backend
import com.minovan.contact.R
import com.minovan.contact.bean.SiteACDeviceBean
import com.minovan.contact.bean.SiteDetailCellBean
import com.minovan.contact.bean.SiteDetailCellType
import com.minovan.contact.bean.UserBean
import com.minovan.contact.ui.capture.ImageDetailActivity
import com.minovan.contact.ui.capture.PictureActivity
import com.minovan.contact.ui.capture.PictureFragment
import com.minovan.contact.util.alarmcloud.AlarmManager
import com.minovan.contact.util.alarmcloud.AppService
import com.welnonor.net.service.agent.Cloud
import com.welnonor.net.service.agent.ThingsAgent
import com.welnonor.player.player.CWPlayer
import com.welnonor.player.player.ShadowValidSurfaceView
import com.welnonor.player.player.decodedFrames
import com.welnonor.sdk.ThingsSDK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The camera device screen of a site, opened as the site screens open it, against the backend, alarm-cloud and camera stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowValidSurfaceView::class], qualifiers = "w360dp-h880dp")
class SiteACDeviceActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer
    /**
     * The camera server is started with port 0, and the port it uses is read back through
     * camera.port() when the stream address is set.
     */
    private val camera = CameraServer.start(0)
    /**
     * Set by open or by the first test. close checks isInitialized because a test may fail before
     * any screen is built.
     */
    private lateinit var screen: SiteACDeviceActivity

    @Before fun login() {
        server = Backend.start()
        decodedFrames()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The external storage state is set to mounted and a directory is added before permissions
        // and all-files access are granted.
        ShadowEnvironment.addExternalDir("storage") // Environment.isExternalStorageManager() reads the first
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // All-files access is allowed by default. The last test sets it to ignored.
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        Backend.signIn(server, "zhangwei")
        // AlarmManager is initialised with a plain Activity built just for this.
        AlarmManager.initInstance(app, Robolectric.buildActivity(Activity::class.java).setup().get())
        // AppService is created before the login. The first test checks that the agent's listeners
        // are AppService again once the live tab has been left.
        Robolectric.buildService(AppService::class.java).create()
        AlarmManager.getInstance().login("demo", "demo-pass", "127.0.0.1", "7700", Cloud.Heard())
        Cloud.idle()
        streamsFromTheCamera()
    }

    /** The profile's stream server is the camera stand-in. */
    private fun streamsFromTheCamera() =
        ThingsAgent.getInstance().arguments.parserNBConfig("""{"result":{"nb":{"out_ip":"127.0.0.1","out_port":"${camera.port()}"}}}""")

    @After fun close() {
        if (::screen.isInitialized) screen.activityFinish()
        camera.stop()
        Backend.stop(server)
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app op for this package's uid to the given mode.
     */
    private fun allFilesAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)

    /** Opens the device as SiteDetailFragment.showACDeviceActivity does. */
    private fun open(videoEnabled: String = "0", online: Boolean = true) {
        // Picks the VIDEO device from AlarmManager's device list and sets its online flag before
        // the bean is made. first throws if the device is missing.
        val things = AlarmManager.getInstance().deviceList.first { it.tid == Cloud.VIDEO }.apply { isOnline = online }
        val bean = SiteACDeviceBean.SiteBeanFromThings("101", "100001", "21", "A", things)
        // The bean travels as JSON in "data", and "siteVideoEnabled" is a string, "0" unless
        // given.
        val intent = Intent(app, SiteACDeviceActivity::class.java).putExtra("data", Gson().toJson(bean)).putExtra("siteVideoEnabled", videoEnabled)
        screen = Robolectric.buildActivity(SiteACDeviceActivity::class.java, intent).setup().get()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Fragment> tab(): T = screen.supportFragmentManager.findFragmentById(R.id.site_acdevice_fragment) as T
    private fun <T : View> view(id: Int): T = screen.findViewById(id)
    /**
     * Cloud.idle() runs after each click, before the test reads any state.
     */
    private fun click(id: Int) { view<View>(id).performClick(); Cloud.idle() }
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun shows(id: Int) = view<View>(id).visibility == View.VISIBLE
    /**
     * Gives the resource id that the image's current drawable was created from.
     */
    private fun icon(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId
    /**
     * Playing means exactly one live connection on the camera and the live tab's option row shown.
     */
    private fun playing() = Backend.waitUntil { camera.liveConnections.get() == 1 && shows(R.id.site_acdevice_output_option_layout) }
    /**
     * Files in the device's record folder under external storage. orEmpty turns a missing folder
     * into an empty list.
     */
    private fun records() = File(Environment.getExternalStorageDirectory(), "com.minovan.contact/record/${Cloud.VIDEO}").listFiles().orEmpty()

    @Test fun opensTheDeviceFromItsSiteWithItsChannelsSwitchesChannelAndTabs() {
        val site = synchronized(server) {
            // The site screen is built under the server's monitor.
            Robolectric.buildActivity(SiteDetailActivity::class.java, Intent().putExtra("siteNo", "100001").putExtra("areaId", "21")).setup().get()
        }
        // the site's camera devices come from its alarm-cloud account: the row under their header
        val list = site.findViewById<RecyclerView>(R.id.site_detail_list_view)
        // Each call measures and lays the list out again, because rows change after the header is
        // clicked.
        fun row(i: Int) = list.apply { measure(0, 0); layout(0, 0, 480, 3000) }.findViewHolderForAdapterPosition(i)!!.itemView
        fun types() = (list.adapter as SiteDetailAdapter).items!!.map { (it as SiteDetailCellBean).type }
        // The camera header appears only once the site's alarm-cloud devices are loaded.
        Backend.waitUntil { SiteDetailCellType.HeaderAcDevice in types() }
        row(types().indexOf(SiteDetailCellType.HeaderAcDevice)).performClick()
        row(types().indexOf(SiteDetailCellType.CellAcDevice)).findViewById<View>(R.id.site_detail_cell_left).performClick()
        // The stream address is set again, after the site screen's work and before the device
        // screen is built from the started intent.
        streamsFromTheCamera()
        screen = Robolectric.buildActivity(SiteACDeviceActivity::class.java, shadowOf(site).nextStartedActivity).setup().get()
        assertEquals("Shop front", text(R.id.header_title))
        assertEquals("Front", text(R.id.filter_name_tv))
        // the live tab plays the channel's narrower stream by itself
        val front = tab<SiteACDeviceOutputFragment>()
        playing()
        // The stream played by default is the one listed with mode 1. The list shows streams
        // ordered by mode, 1 to 3.
        assertEquals("s2", front.currentStreamId)
        assertEquals(listOf("s2" to 1, "s1" to 2, "s3" to 3), front.curChannel!!.streamList.map { it.streamId to it.mode })

        click(R.id.filter_layout)
        val chooser = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(listOf("Front", "Yard"), shadowOf(chooser).items.map { it.toString() })
        // Picking the second channel replaces the live tab with a new fragment for channel "2".
        // That fragment starts only when its play button is clicked.
        shadowOf(chooser).clickOnItem(1)
        Cloud.idle()
        assertEquals("Yard", text(R.id.filter_name_tv))
        val yard = tab<SiteACDeviceOutputFragment>()
        assertTrue(yard !== front)
        assertEquals("2", yard.curChannelId)
        click(R.id.site_acdevice_output_player_button)
        playing()
        assertEquals("s4", yard.currentStreamId)

        val tabs = listOf(R.id.site_acdevice_tab_cloud_layout to SiteACDeviceCloudRecordFragment::class.java,
            R.id.site_acdevice_tab_local_layout to SiteACDeviceLocalRecordFragment::class.java,
            R.id.site_acdevice_tab_picture_layout to PictureFragment::class.java,
            R.id.site_acdevice_tab_output_layout to SiteACDeviceOutputFragment::class.java)
        // Each tab's click shows a fragment of its type and colours the tab's first child text
        // 0xff034583. Only the cloud tab, the first in the list, leaves the live tab.
        for ((layout, type) in tabs) {
            click(layout)
            assertTrue(type.isInstance(tab()))
            val selected = (view<View>(layout) as android.view.ViewGroup).getChildAt(0) as TextView
            assertEquals(0xff034583.toInt(), selected.currentTextColor)
            // leaving the live tab ends its stream; the server sees the close at its next write
            if (layout == R.id.site_acdevice_tab_cloud_layout) Backend.waitUntil { camera.liveConnections.get() == 0 }
        }
        // the live tab took the agent's listeners from AppService while it was shown, and gave them back
        click(R.id.site_acdevice_tab_cloud_layout)
        assertTrue(ThingsAgent.getInstance().messageManager.issueMessageListener is AppService)
        assertTrue(ThingsAgent.getInstance().thingsManager.thingsUpdateListener is AppService)
        // Viewing the camera made the backend record a camera log for the VIDEO device.
        Backend.waitUntil { synchronized(server) { server.state().getAsJsonArray("cameraLogs").any { it.asJsonObject["cameraId"].asString == Cloud.VIDEO } } }
    }

    @Test fun liveTabPlaysListensTalksGoesFullScreenAndSwitchesAnOutput() {
        open()
        playing()
        // the seek bar is the layout's, sized by onPrepared (a live stream has no duration: 20)
        assertEquals(20, view<SeekBar>(R.id.site_acdevice_output_control_seekbar).max)
        // The play button stops the stream, which the camera sees as zero live connections, and a
        // second click restarts it.
        click(R.id.site_acdevice_output_player_button)
        Backend.waitUntil { camera.liveConnections.get() == 0 }
        click(R.id.site_acdevice_output_player_button)
        playing()

        // Audio written to any AudioTrack is collected. The listener is removed in finally so it
        // does not stay registered after this check.
        val sound = CopyOnWriteArrayList<ByteArray>()
        val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> sound += data }
        ShadowAudioTrack.addAudioDataListener(speaker)
        try {
            click(R.id.site_acdevice_output_option_listen_layout)
            Backend.waitUntil { sound.isNotEmpty() }
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker)
        }
        // talk first asks for the microphone; once granted it ends listening and posts the microphone to the stream
        click(R.id.site_acdevice_output_option_talk_layout)
        // The first talk click only requests RECORD_AUDIO, and the talk icon stays the plain one.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(R.drawable.ic_acdevice_option_talk, icon(R.id.site_acdevice_option_talk))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Each microphone read returns the full size after 60 ms, so frames arrive at a steady
        // pace.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(60) }
        })
        click(R.id.site_acdevice_output_option_talk_layout)
        // At least two talk frames reach stream s2. The listen icon is back to its plain drawable,
        // so listening was ended.
        Backend.waitUntil { camera.talkFrames("s2").size >= 2 }
        assertEquals(R.drawable.ic_acdevice_option_listen, icon(R.id.site_acdevice_output_option_listen))
        click(R.id.site_acdevice_output_option_talk_layout)
        // A third talk click ends talking on s2.
        Backend.waitUntil { camera.talkEnded.contains("s2") }

        // a snapshot of the H.264 stream is asked of the player under the name the pictures are sorted by
        // (Robolectric's decoder gives no image to make its JPEG of)
        click(R.id.site_acdevice_output_option_screenshot_layout)
        // The progress layout shows while the snapshot is pending.
        assertTrue(shows(R.id.site_acdevice_output_progress_layout))
        // The player is read through reflection from the private field mPlayer, so renaming that
        // field breaks this line.
        val player = SiteACDeviceOutputFragment::class.java.getDeclaredField("mPlayer").apply { isAccessible = true }.get(tab()) as CWPlayer
        assertTrue(player.saveCapture)
        // The file name is a 14-digit timestamp, the device id and channel 1, with a .jpeg
        // extension, in pictures/1. The name is given as the failure message.
        assertTrue(player.captureFilename, player.captureFilename.matches(Regex(".*/com.minovan.contact/pictures/1/\\d{14}_${Cloud.VIDEO}_1\\.jpeg")))

        click(R.id.site_acdevice_output_fullscreen_button)
        // Full screen means landscape orientation, the FLAG_FULLSCREEN window flag and a hidden
        // action bar. The second click restores all three.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)
        assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertTrue(!screen.supportActionBar!!.isShowing)
        click(R.id.site_acdevice_output_fullscreen_button)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.requestedOrientation)
        assertEquals(0, screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
        assertTrue(screen.supportActionBar!!.isShowing)

        // an output: its dialog, the command to the device, the list showing the device's new state
        val rows = view<RecyclerView>(R.id.site_acdevice_output_output_view)
        fun status() = rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.site_detail_cell_left_status).text.toString()
        assertEquals("警云输出1", rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.site_detail_cell_left_tv).text)
        assertEquals(screen.getString(R.string.site_output_close), status())
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.site_detail_cell_left).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The output is opened for the time "10".
        dialog.findViewById<EditText>(R.id.dialog_site_output_time_tv).setText("10")
        dialog.findViewById<View>(R.id.dialog_site_output_button_done).performClick()
        assertEquals("请求发送成功", ShadowToast.getTextOfLatestToast())
        Backend.waitUntil { status() == screen.getString(R.string.site_output_open) }
        // The device's sync variable for output 1 reads "1" once it is open.
        assertEquals("1", ThingsSDK.getSyncVar(Cloud.VIDEO, "sessions.1.runtime.outputs.1.stat"))
        // an open output is reset, with no time to give
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.site_detail_cell_left).performClick()
        val reset = ShadowDialog.getLatestDialog()
        // Tapping an open output shows a new dialog whose time field is hidden.
        assertTrue(reset !== dialog && !reset.findViewById<View>(R.id.dialog_site_output_time_layout).isShown)
        reset.findViewById<View>(R.id.dialog_site_output_button_done).performClick()
        Backend.waitUntil { status() == screen.getString(R.string.site_output_close) }
    }

    @Test fun cloudTabListsADaysRecordsPlaysOneAndSeeks() {
        open()
        click(R.id.site_acdevice_tab_cloud_layout)
        // Opens the date picker, sets the date, and confirms it. The month is zero-based, so
        // (2022, 1, 15) shows as "2022-02-15".
        fun pick(year: Int, month: Int, day: Int): DatePickerDialog {
            click(R.id.site_acdevice_cloud_search_layout)
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            picker.updateDate(year, month, day)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Cloud.idle()
            return picker
        }
        pick(2022, 1, 15)
        assertEquals("2022-02-15", text(R.id.site_acdevice_cloud_search_tv))
        Backend.waitUntil { shows(R.id.site_acdevice_cloud_view) }
        val rows = view<RecyclerView>(R.id.site_acdevice_cloud_view)
        // The day has two cloud records, listed by name.
        assertEquals(listOf("ch1-20220215-093000", "ch1-20220215-140000"), (0 until rows.adapter!!.itemCount).map {
            (rows.findViewHolderForAdapterPosition(it)!!.itemView as TextView).text.toString() })
        rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val bar = view<SeekBar>(R.id.site_acdevice_cloud_control_seekbar)
        // The second record is 3 s long (bar.max 3), and playing has moved the bar to at least 1.
        Backend.waitUntil { bar.max == 3 && bar.progress >= 1 }
        bar.progress = 2
        // Setting progress 2 and calling onStopTrackingTouch acts as the end of a drag, which
        // triggers the seek.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        // the player asks for the file from the key frame at 2 s on
        Backend.waitUntil { camera.ranges.size == 2 }
        // The second request's Range header starts at an offset taken from the camera server's
        // index for "rec1" and runs to the end.
        assertEquals("bytes=${camera.index("rec1")[6][1]}-", camera.ranges[1])
        // The time label ends with the record's full length, 00:03.
        assertTrue(text(R.id.site_acdevice_cloud_control_time).endsWith("/00:03"))

        // the picker reopens on the day picked; a day without records shows the empty view
        val again = pick(2022, 1, 17)
        // The picker opens on the day picked before, February 15 (month 1), and the test then
        // picks the 17th.
        assertEquals(listOf(2022, 1, 17), again.datePicker.run { listOf(year, month, dayOfMonth) })
        Backend.waitUntil { shows(R.id.site_acdevice_cloud_empty) && !shows(R.id.site_acdevice_cloud_view) }
    }

    @Test fun recordingOnTheLiveTabIsListedAndPlaysOnTheLocalTab() {
        open()
        playing()
        click(R.id.site_acdevice_tab_local_layout)
        // Before any recording, the local tab shows its empty layout.
        assertTrue(shows(R.id.site_acdevice_local_empty_layout) && !shows(R.id.site_acdevice_local_view))

        click(R.id.site_acdevice_tab_output_layout)
        // Coming back to the live tab needs a click on play before the stream runs again.
        click(R.id.site_acdevice_output_player_button)
        playing()
        click(R.id.site_acdevice_output_option_record_layout)
        assertEquals(R.drawable.ic_acdevice_option_record_sel, icon(R.id.site_acdevice_output_option_record))
        // The wait lasts until exactly one record file exists and has grown past 30000 bytes.
        Backend.waitUntil { records().singleOrNull()?.length() ?: 0 > 30000 }
        click(R.id.site_acdevice_output_option_record_layout)
        // Stopping the recording shows the success toast.
        assertEquals(screen.getString(R.string.site_acdevice_record_success), ShadowToast.getTextOfLatestToast())

        click(R.id.site_acdevice_tab_local_layout)
        val rows = view<RecyclerView>(R.id.site_acdevice_local_view)
        assertTrue(shows(R.id.site_acdevice_local_view))
        // The local list shows the record by its file name.
        assertEquals(records().single().name, (rows.findViewHolderForAdapterPosition(0)!!.itemView as TextView).text)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val bar = view<SeekBar>(R.id.site_acdevice_local_control_seekbar)
        // it plays: the record's duration (about 2 s) and the progress through it
        Backend.waitUntil { bar.max in 1..3 && bar.progress >= 1 && !shows(R.id.site_acdevice_local_player_empty_layout) }
    }

    @Test fun picturesAreGroupedByDateFilteredByDeviceAndChannelOpenedAndDeleted() {
        // The picture folder is created under the user's picture path if it is missing.
        val dir = File(UserBean.getPicturePath(app)!!).apply { mkdirs() }
        // Writes six pictures. Four follow the pattern timestamp_device_channel: two on channel 1
        // of VIDEO, one on channel 2 of VIDEO, and one on PANEL. One name has no channel and one
        // has no timestamp.
        listOf("20240102030405_${Cloud.VIDEO}_1", "20240102030500_${Cloud.VIDEO}_2", "20240103101010_${Cloud.VIDEO}_1",
            "20240103101011_${Cloud.PANEL}_1", "20240104000000_${Cloud.VIDEO}", "wechat_${Cloud.VIDEO}_1").forEach {
            File(dir, "$it.jpeg").writeBytes(CameraServer.jpeg(0))
        }
        /** Title bars as "date count", pictures by the name a tap hands to ImageDetailActivity. */
        fun shown(host: Activity): List<String> {
            val list = host.findViewById<RecyclerView>(R.id.recycle_view)
            return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }.map { row ->
                row.findViewById<TextView>(R.id.local_image_title_tv)?.let { "${it.text} ${row.findViewById<TextView>(R.id.local_image_count_tv).text}" }
                    ?: row.performClick().let { shadowOf(host).nextStartedActivity.getStringExtra("title")!!.substringBefore('.') }
            }
        }
        open()
        click(R.id.site_acdevice_tab_picture_layout)
        // The device screen's tab shows only VIDEO channel 1, grouped by date with the newest
        // first, giving two groups of one picture each.
        assertEquals(listOf("2024/01/03 共1张图片", "20240103101010_${Cloud.VIDEO}_1", "2024/01/02 共1张图片", "20240102030405_${Cloud.VIDEO}_1"), shown(screen))

        val all = Robolectric.buildActivity(PictureActivity::class.java).setup().get()
        // PictureActivity shows the four pictures with timestamp, device and channel, in two dated
        // groups of two. The two other names are not listed.
        val everything = listOf("2024/01/03 共2张图片", "20240103101011_${Cloud.PANEL}_1", "20240103101010_${Cloud.VIDEO}_1",
            "2024/01/02 共2张图片", "20240102030500_${Cloud.VIDEO}_2", "20240102030405_${Cloud.VIDEO}_1")
        assertEquals(everything, shown(all))
        val list = all.findViewById<RecyclerView>(R.id.recycle_view)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Tapping the PANEL picture opens ImageDetailActivity with its full file name and a loaded
        // image.
        val detail = Robolectric.buildActivity(ImageDetailActivity::class.java, shadowOf(all).nextStartedActivity).setup().get()
        assertEquals("20240103101011_${Cloud.PANEL}_1.jpeg", detail.findViewById<TextView>(R.id.image_detail_header_title_tv).text)
        assertTrue(detail.findViewById<ImageView>(R.id.image_view_detail).drawable != null)

        list.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE)?.performClick()
        // A long click asks for confirmation. The negative button may be absent, hence ?.; the
        // neutral button leaves the list unchanged.
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        Cloud.idle()
        assertEquals(everything, shown(all))
        list.findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Cloud.idle()
        // The first group drops to one picture, the later group stays, and the file is removed
        // from disk.
        assertEquals(listOf("2024/01/03 共1张图片", "20240103101010_${Cloud.VIDEO}_1") + everything.drop(3), shown(all))
        assertTrue(!File(dir, "20240103101011_${Cloud.PANEL}_1.jpeg").exists())
    }

    @Test fun videoIsOfferedOnlyForAnOnlineDeviceOfASiteWithVideo() {
        open(videoEnabled = "1")
        // With siteVideoEnabled "1", no channel name is shown and the live tab shows its empty
        // player with no play button.
        assertEquals("", text(R.id.filter_name_tv))
        Backend.waitUntil { shows(R.id.site_acdevice_output_player_empty_layout) }
        assertTrue(!shows(R.id.site_acdevice_output_player_button))
        // The screen is finished before reopening, because open overwrites screen and close
        // finishes only the last one.
        screen.activityFinish()
        open(online = false)
        assertEquals("", text(R.id.filter_name_tv))
        // For a device that is offline, the live tab has no channel and the camera sees no
        // connection.
        assertEquals(null, tab<SiteACDeviceOutputFragment>().curChannel)
        assertEquals(0, camera.liveConnections.get())
    }

    @Test fun theRecordTabsComeBackFromFullScreen() {
        open()
        // The fragment container's portrait layout params are kept so the test can check that the
        // same instance comes back.
        val portrait = view<View>(R.id.site_acdevice_fragment_layout).layoutParams
        for ((tabId, button) in listOf(R.id.site_acdevice_tab_cloud_layout to R.id.site_acdevice_cloud_fullscreen_button,
                R.id.site_acdevice_tab_local_layout to R.id.site_acdevice_local_fullscreen_button)) {
            click(tabId)
            click(button)
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.requestedOrientation)
            assertTrue(screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
            // Full screen gives the container other layout params. Leaving it restores the saved
            // instance and shows the action bar again.
            assertTrue(view<View>(R.id.site_acdevice_fragment_layout).layoutParams !== portrait)
            click(button)
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.requestedOrientation)
            assertEquals(0, screen.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN)
            assertTrue(screen.supportActionBar!!.isShowing && view<View>(R.id.site_acdevice_fragment_layout).layoutParams === portrait)
        }
    }

    @Test fun withoutAllFilesAccessRecordingStopsPlayAndAsksForIt() {
        open()
        playing()
        // All-files access is turned off while the stream is playing.
        allFilesAccess(AppOpsManager.MODE_IGNORED)
        click(R.id.site_acdevice_output_option_record_layout)
        // Recording without access starts the all-files-access settings screen and stops the
        // stream.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(screen).nextStartedActivity.action)
        Backend.waitUntil { camera.liveConnections.get() == 0 }
        // stopped, it stays stopped
        click(R.id.site_acdevice_output_option_record_layout)
        // A second record click is given 300 ms and a Cloud.idle() run, and after that the stream
        // is still stopped and no record file exists.
        Thread.sleep(300)
        Cloud.idle()
        assertEquals(0, camera.liveConnections.get())
        assertEquals(0, records().size)
    }
}
