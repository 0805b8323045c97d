/*
 * Shows one site's header, its quick links and a list of partition, output and device cells, and
 * keeps partition and output status current by polling. onCreate parses the site from the intent
 * extras, and initViews binds the adapter to singleSiteCellBeanList. After onResume a Timer calls
 * loadChildStatusAPI every 2000 ms; the response is merged into singleSiteBean's lists and
 * refreshChildStatus rebuilds the cells on the UI thread. A lock-guarded sequence number and an
 * in-flight flag keep status requests from overlapping and drop stale responses, and
 * armDisarmRequestInFlight pauses polling during a control command. Arm and disarm go through a
 * confirm dialog and IdentityAuthActivity, and pendingPartitionNumber carries the target partition
 * across that round trip.
 */
package com.minovan.contact.ui.home

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.imageview.ShapeableImageView
import com.google.common.reflect.TypeToken
import com.google.gson.Gson
import com.minovan.contact.R
import com.minovan.contact.base.BaseBlueNavActivity
import com.minovan.contact.bean.BaseAdapter
import com.minovan.contact.bean.SiteACDeviceBean
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.bean.SiteCellVisitable
import com.minovan.contact.bean.SiteDataType
import com.minovan.contact.bean.SiteDetailCellBean
import com.minovan.contact.bean.SiteDetailInterface
import com.minovan.contact.bean.SiteOutputBean
import com.minovan.contact.bean.SitePartitionBean
import com.minovan.contact.bean.dataType
import com.minovan.contact.bean.isOpen
import com.minovan.contact.bean.itemSelected
import com.minovan.contact.bean.name
import com.minovan.contact.ui.dashboard.RequestActivity
import com.minovan.contact.ui.setting.IdentityAuthActivity
import com.minovan.contact.ui.setting.PreferenceArmDisarmSettingActivity
import com.minovan.contact.ui.sitepurview.SitePurviewActivity
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.NetworkCallbackWithMsgAdapter
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.refresh.SwipeRefreshLayout
import com.minovan.contact.widget.DialogSiteOutput
import com.minovan.contact.widget.DialogSitePart

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

/**
 * Implements pull-to-refresh and both dialog callbacks; onDialog only acts on the output dialog's
 * confirm button.
 */
class SiteDetailTotalActivity : BaseBlueNavActivity(), SwipeRefreshLayout.OnRefreshListener,
    DialogSitePart.OnDialogListener, DialogSiteOutput.OnDialogListener {

    /**
     * Taken from the "type" extra. It selects which cells getSiteDetailCellList builds, and it
     * decides whether the partition control panel is managed.
     */
    var viewType: SiteDataType = SiteDataType.Part
    /**
     * True only between onResume and onStop. It is volatile because loadChildStatusAPI and
     * startTimer also run on the Timer thread and on network callback threads.
     */
    @Volatile
    internal var isActive: Boolean = false
    /**
     * Passed to getSiteDetailCellList on every rebuild; nothing here assigns it, so it stays 0.
     */
    private var singleOpenType: Int = 0
    internal var singleSiteBean: SiteBean? = null
    internal var singleSwipeLayout: SwipeRefreshLayout? = null
    /**
     * The same list instance is given to the adapter as its items, so refreshes clear and refill
     * it in place instead of replacing it.
     */
    private var singleSiteCellBeanList: ArrayList<SiteCellVisitable> = ArrayList()
    internal var singleSiteAdapter: SiteDetailAdapter? = null
    /**
     * Set while a partStatusChange call is pending. loadChildStatusAPI and startTimer return early
     * while it is set, so polling cannot overwrite the screen during the command.
     */
    @Volatile
    internal var armDisarmRequestInFlight: Boolean = false
    /**
     * Guarded by synchronized(this) together with childStatusRequestSeq; at most one status
     * request is outstanding.
     */
    @Volatile
    private var childStatusRequestInFlight: Boolean = false
    /**
     * Each new request takes the next value, and lifecycle exits or commands bump it to invalidate
     * older requests. Example: request 5 is pending, onStop raises the value to 6, and the late
     * response sees 6 != 5 and is dropped.
     */
    @Volatile
    private var childStatusRequestSeq: Int = 0
    /**
     * Null whenever polling is stopped; startTimer only creates a Timer when this is null, so at
     * most one runs.
     */
    private var statusTimer: Timer? = null
    /**
     * The last tapped cell. Its itemSelected flag is cleared when another cell is selected, so
     * only one cell stays highlighted.
     */
    private var singleSelSiteDetailBean: SiteDetailInterface? = null
    internal var isFirstLoad = true
    private var dialogSitePart: DialogSitePart? = null
    private var dialogSiteOutput: DialogSiteOutput? = null
    /**
     * An empty value means the command targets the whole site. It is set before the confirm
     * dialog, read and cleared in onActivityResult, and saved across instance state.
     */
    private var pendingPartitionNumber: String = ""

    override fun onResume() {
        super.onResume()
        // isActive must be set before startTimer, which returns at once while it is false.
        isActive = true
        startTimer()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the partition target if the activity is recreated while IdentityAuthActivity is in
        // front.
        outState.putString("pending_partition_number", pendingPartitionNumber)
    }

    override fun onStop() {
        super.onStop()
        isActive = false
        stopTimer()
        setLoadingVisible(false)
        // Bumping the sequence makes any pending response stale. That response then no longer
        // clears the in-flight flag, so the flag is cleared here; otherwise the next poll after
        // onResume would stay blocked.
        synchronized(this) {
            childStatusRequestSeq++
            childStatusRequestInFlight = false
        }
    }

    override fun onDestroy() {
        isActive = false
        stopTimer()
        setLoadingVisible(false)
        // Same invalidation as onStop, so a response arriving after destruction is ignored.
        synchronized(this) {
            childStatusRequestSeq++
            childStatusRequestInFlight = false
        }
        super.onDestroy()
    }

    internal fun setLoadingVisible(visible: Boolean) {
        // Both overlay views are looked up with safe calls, so a layout without them is skipped
        // without error.
        findViewById<LinearLayout>(R.id.site_total_loading_layout)?.visibility =
            if (visible) View.VISIBLE else View.GONE
        findViewById<ProgressBar>(R.id.site_total_loading_progress)?.visibility =
            if (visible) View.VISIBLE else View.GONE
        if (visible) {
            // Raises the overlay above its siblings so it covers the list while a command runs.
            findViewById<LinearLayout>(R.id.site_total_loading_layout)?.bringToFront()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the target partition saved in onSaveInstanceState, defaulting to the whole
        // site.
        pendingPartitionNumber = savedInstanceState?.getString("pending_partition_number").orEmpty()
        setContentView(R.layout.frame_site_detail_total)
        showBlueNav(resources.getString(R.string.site_detail_title))

        dialogSitePart = DialogSitePart(this)
        dialogSitePart?.setOnDialogListener(this)
        dialogSiteOutput = DialogSiteOutput(this)
        dialogSiteOutput?.setOnDialogListener(this)


        val bundle = intent.extras
        // A missing extra becomes the text "null", which Gson parses to null; singleSiteBean then
        // stays null and the header uses its fallback texts.
        val json = bundle?.get("site").toString()
        singleSiteBean = Gson().fromJson<SiteBean>(json, SiteBean::class.java)


        findViewById<TextView>(R.id.site_total_header_title_tv).text  = singleSiteBean?.siteName ?: "物件"
        val siteNo = singleSiteBean?.siteNo ?: ""
        findViewById<TextView>(R.id.site_total_header_site_no_tv)?.text =
            if (siteNo.isNotEmpty()) "物件编号：$siteNo" else "物件编号："
        findViewById<TextView>(R.id.site_total_header_institute_tv)?.text =
            "所属事业所：${singleSiteBean?.institute ?: "--"}"
        findViewById<TextView>(R.id.site_total_header_address_tv)?.text =
            "物件地址：${singleSiteBean?.siteAddress ?: "--"}"


        // The extra must be the name of a SiteDataType constant, otherwise valueOf throws.
        viewType = SiteDataType.valueOf(bundle?.get("type").toString())
        findViewById<LinearLayout>(R.id.site_total_quick_user_layout)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                val intent =
                    Intent(this@SiteDetailTotalActivity, SitePurviewActivity::class.java)
                // The target screen receives the site as JSON under "site", the same form this
                // activity reads.
                intent.putExtra("site", Gson().toJson(singleSiteBean))
                startActivity(intent)
            }
        })
        findViewById<LinearLayout>(R.id.site_total_quick_contact_layout)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(this@SiteDetailTotalActivity, SiteContactActivity::class.java)
                // The contact screen is opened with previewMode "1" and the site JSON.
                intent.putExtra("previewMode", "1")
                intent.putExtra("site", Gson().toJson(singleSiteBean))
                startActivity(intent)
            }
        })

        findViewById<LinearLayout>(R.id.site_total_quick_order_layout)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                val intent = Intent(this@SiteDetailTotalActivity, RequestActivity::class.java)
                // Passes site number and name so the request screen starts pinned to this site; a
                // null bean sends empty strings.
                intent.putExtra("fixedSiteNo", singleSiteBean?.siteNo ?: "")
                intent.putExtra("fixedSiteName", singleSiteBean?.siteName ?: "")
                startActivity(intent)
            }
        })

        findViewById<LinearLayout>(R.id.site_total_quick_service_layout)?.setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                showChatActivity()
            }
        })

        // Quick actions appear only for a site with a non-empty siteNo, and the contact link and
        // its divider only when canEditContact is true; refreshChildStatus repeats these checks
        // after each refresh.
        val isSiteBound = (singleSiteBean?.siteNo ?: "").isNotEmpty()
        findViewById<LinearLayout>(R.id.site_total_header_quick_actions_layout)?.apply {
            visibility = if (isSiteBound) View.VISIBLE else View.GONE
        }
        val canEditContact = singleSiteBean?.canEditContact() ?: false
        findViewById<LinearLayout>(R.id.site_total_quick_contact_layout)?.visibility =
            if (canEditContact) View.VISIBLE else View.GONE
        findViewById<View>(R.id.site_total_quick_divider_contact_order)?.visibility =
            if (canEditContact) View.VISIBLE else View.GONE

        initViews()

        // In Part mode the control panel is hidden when there are no partitions or canOpenControl
        // is not true. Otherwise canCloseControl chooses between the D button layout and the A
        // button layout. The unused one is INVISIBLE, so it keeps its space.
        if (viewType == SiteDataType.Part) {
            if (singleSiteBean?.partList?.size ?: 0 == 0) {
                setAreaControlVisible(false)
            } else {
                setAreaControlVisible(true)

                if (singleSiteBean?.canOpenControl() == true) {
                    findViewById<ConstraintLayout>(R.id.site_total_control_layout).visibility =
                        View.VISIBLE
                    if (singleSiteBean?.canCloseControl() == true) {
                        findViewById<ConstraintLayout>(R.id.site_total_control_button_D_layout).visibility =
                            View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.site_total_control_button_A_layout).visibility =
                            View.INVISIBLE
                    } else {
                        findViewById<ConstraintLayout>(R.id.site_total_control_button_D_layout).visibility =
                            View.INVISIBLE
                        findViewById<ConstraintLayout>(R.id.site_total_control_button_A_layout).visibility =
                            View.VISIBLE
                    }
                } else {
                    setAreaControlVisible(false)
                }
            }
        }



        // isActive is still false at this point, so both calls return at once. Polling actually
        // begins from onResume, whose timer makes the first fetch after 2000 ms.
        loadChildStatusAPI()
        if (viewType == SiteDataType.Part || viewType == SiteDataType.Output) {
            startTimer()
        }

    }


    /**
     * Every menu item is treated as back and closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return handleBackExit()
    }

    override fun onBackPressed() {
        handleBackExit()
    }

    override fun onSupportNavigateUp(): Boolean {
        return handleBackExit()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consuming the key down keeps the default back handling from running, so only the key up
        // in dispatchKeyEvent acts.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true // handled on key up, in dispatchKeyEvent
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Back is handled on key up here (onBackPressed covers a back that comes without keys). Every
     * path goes through handleBackExit, so finishing is always preceded by stopping the timer.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event?.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            return handleBackExit()
        }
        return super.dispatchKeyEvent(event)
    }

    private fun handleBackExit(): Boolean {
        // Cancelling the timer before finish stops further ticks from firing requests for a
        // closing screen.
        stopTimer()
        finish()
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed authentication does nothing; pendingPartitionNumber is kept until a
        // successful result uses it.
        if (resultCode != Activity.RESULT_OK) return
        // The password returned by IdentityAuthActivity goes straight into the control request.
        val password = data?.getStringExtra("extra_auth_password").orEmpty()
        when (requestCode) {
            REQUEST_IDENTITY_AUTH_ARM -> {
                performPartControlWithStoredPassword(true, pendingPartitionNumber, password)
                pendingPartitionNumber = ""
            }

            REQUEST_IDENTITY_AUTH_DISARM -> {
                performPartControlWithStoredPassword(false, pendingPartitionNumber, password)
                pendingPartitionNumber = ""
            }
        }
    }

    override fun onRefresh() {
        // The timer is stopped so a tick cannot race this manual fetch; refreshChildStatus
        // restarts it when the result is shown.
        singleSwipeLayout?.setRefreshing(true)
        stopTimer()
        loadChildStatusAPI()
    }


    /**
     * Can run on the UI thread or the Timer thread. It skips when the screen is inactive,
     * finishing or destroyed, or while a control command is pending. The in-flight check and the
     * sequence claim happen under one lock, so two callers cannot both start a request.
     */
    internal fun loadChildStatusAPI() {
        if (!isActive || isFinishing || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed)) return
        if (armDisarmRequestInFlight) return

        val myReq: Int
        synchronized(this) {
            if (childStatusRequestInFlight) return
            childStatusRequestInFlight = true
            myReq = ++childStatusRequestSeq
        }

        // A null site sends an empty site number.
        OkHttpClientUtil.getSiteChildStatus(this, singleSiteBean?.siteNo ?: "", object : NetworkCallback {
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                Log.d("GET", "onNetworkFail: " + msg)
                synchronized(this@SiteDetailTotalActivity) {
                    // Only the request that still owns the current sequence clears the flag; a
                    // newer request keeps it.
                    if (childStatusRequestSeq == myReq) {
                        childStatusRequestInFlight = false
                    }
                }
                // Failures still go through refreshChildStatus, which shows msg as a toast and
                // restarts the timer.
                refreshChildStatus(msg)
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {
                val shouldApply: Boolean
                synchronized(this@SiteDetailTotalActivity) {
                    shouldApply = (childStatusRequestSeq == myReq)
                    if (childStatusRequestSeq == myReq) {
                        childStatusRequestInFlight = false
                    }
                }
                // A stale response is dropped without touching the UI; whoever bumped the sequence
                // is responsible for the next refresh.
                if (!shouldApply) return

                val detail = data.optString("detail")
                val objectType = object : TypeToken<SiteBean>() {}.type
                // The "detail" field holds a SiteBean as JSON; if it yields null, the UI refreshes
                // without a message and without merging.
                val newSite = Gson().fromJson<SiteBean>(detail, objectType) ?: return refreshChildStatus("")
                newSite.computeSiteStatus()

                // Merging into the existing lists keeps the bean objects the cells and selection
                // already reference, and only their status fields change.
                mergePartitionStatus(singleSiteBean?.partList, newSite.partList)
                mergeOutputStatus(singleSiteBean?.outputList, newSite.outputList)
                // The site status is recomputed from the merged lists, because refreshChildStatus
                // colours the header corner from it.
                singleSiteBean?.computeSiteStatus()

                refreshChildStatus("")
            }
        })
    }

    /**
     * Trims every incoming permission. If either list is null or empty, the current list is
     * replaced wholesale. Otherwise partitions are matched by partitionNumber: matched ones take
     * the new partitionOCStatus, and a permission only when it is non-blank. Unmatched new ones
     * are appended, and partitions missing from the response stay unchanged.
     */
    private fun mergePartitionStatus(
        current: ArrayList<SitePartitionBean>?,
        latest: ArrayList<SitePartitionBean>?
    ) {
        latest?.forEach { bean ->
            val normalized = bean.getPermissionValue()?.trim() ?: ""
            bean.setPermission(normalized)
        }

        // Example: current [] with latest [p1, p2] becomes [p1, p2]; current [p1] with latest null
        // becomes empty. When current itself is null, the site's list reference is replaced.
        if (current.isNullOrEmpty() || latest.isNullOrEmpty()) {
            if (current != null) {
                current.clear()
                latest?.let { current.addAll(it) }
            } else {
                singleSiteBean?.partList = latest
            }
            return
        }

        val dict = LinkedHashMap<String, SitePartitionBean>()
        // If current holds duplicate partition numbers, the later bean wins the map slot and only
        // it receives updates.
        current.forEach { bean ->
            dict[bean.partitionNumber] = bean
        }

        latest.forEach { latestBean ->
            val currentBean = dict[latestBean.partitionNumber]
            if (currentBean != null) {
                currentBean.partitionOCStatus = latestBean.partitionOCStatus
                val normalized = latestBean.getPermissionValue()?.trim() ?: ""
                if (normalized.isNotEmpty()) {
                    currentBean.setPermission(normalized)
                }
            } else {
                current.add(latestBean)
            }
        }
    }

    /**
     * Same merge as for partitions, keyed by outputId, and only outputStatus is copied onto
     * matched outputs.
     */
    private fun mergeOutputStatus(
        current: ArrayList<SiteOutputBean>?,
        latest: ArrayList<SiteOutputBean>?
    ) {
        // An empty or null side replaces the list, as in mergePartitionStatus.
        if (current.isNullOrEmpty() || latest.isNullOrEmpty()) {
            if (current != null) {
                current.clear()
                latest?.let { current.addAll(it) }
            } else {
                singleSiteBean?.outputList = latest
            }
            return
        }

        val dict = LinkedHashMap<String, SiteOutputBean>()
        current.forEach { bean ->
            dict[bean.outputId] = bean
        }

        latest.forEach { latestBean ->
            val currentBean = dict[latestBean.outputId]
            if (currentBean != null) {
                currentBean.outputStatus = latestBean.outputStatus
            } else {
                current.add(latestBean)
            }
        }
    }

    internal fun startTimer() {
        // Uses the same guards as loadChildStatusAPI, so polling never starts while inactive or
        // during a command.
        if (!isActive || isFinishing || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed)) return
        if (armDisarmRequestInFlight) return

        val task: TimerTask = object : TimerTask() {
            override fun run() {
                loadChildStatusAPI()
                Log.i("Timer", "定时器执行一次")
            }
        }
        // Because the Timer is only created when none exists, the task built above is unused when
        // polling already runs. This makes calling startTimer after every refresh harmless.
        if (statusTimer == null) {
            statusTimer = Timer()
            // First run after 2000 ms, then every 2000 ms, on the Timer's own thread rather than
            // the UI thread.
            statusTimer?.schedule(task, 2000, 2000)
        }
    }

    private fun stopTimer() {
        // A cancelled Timer cannot schedule again, so the field is nulled and startTimer creates a
        // new one.
        statusTimer?.cancel()
        statusTimer = null
    }

    fun refreshChildStatus(msg: String) {
        // Called from network threads, so all view work is posted to the UI thread.
        this.runOnUiThread(object : Runnable {
            override fun run() {
                // On an inactive screen only the spinner is stopped and the timer is not
                // restarted, so polling stays off until onResume.
                if (!isActive || isFinishing || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed)) {
                    singleSwipeLayout?.setRefreshing(false)
                    return
                }

                if (msg.isNotEmpty()) {
                    Toast.makeText(this@SiteDetailTotalActivity, msg, Toast.LENGTH_LONG).show()
                }
                // Cells are rebuilt from the merged site before the adapter is told the whole list
                // changed.
                singleSiteRefreshCellData()
                singleSiteAdapter?.notifyDataSetChanged()

                findViewById<ConstraintLayout>(R.id.site_total_header_corner_tag_layout).apply {
                    visibility = View.VISIBLE
                }

                // Maps site status to the corner image: for example status 2 gives the orange
                // corner, and a null site counts as 0 and gives red; any value outside 0 to 2
                // gives gray.
                val cornerView = when (singleSiteBean?.status ?: 0) {
                    0 -> R.drawable.site_status_red_corner
                    1 -> R.drawable.site_status_green_corner
                    2 -> R.drawable.site_status_orange_corner
                    else -> R.drawable.site_status_gray_corner
                }
                // Clears any tint left on the image so the new drawable shows in its own colours.
                findViewById<ShapeableImageView>(R.id.site_total_header_corner_tag_bg_iv)?.clearColorFilter()
                findViewById<ShapeableImageView>(R.id.site_total_header_corner_tag_bg_iv)?.setImageResource(cornerView)
                val isSiteBound = (singleSiteBean?.siteNo ?: "").isNotEmpty()
                findViewById<LinearLayout>(R.id.site_total_header_quick_actions_layout)?.apply {
                    visibility = if (isSiteBound) View.VISIBLE else View.GONE
                }
                val canEditContact = singleSiteBean?.canEditContact() ?: false
                findViewById<LinearLayout>(R.id.site_total_quick_contact_layout)?.visibility =
                    if (canEditContact) View.VISIBLE else View.GONE
                findViewById<View>(R.id.site_total_quick_divider_contact_order)?.visibility =
                    if (canEditContact) View.VISIBLE else View.GONE

                if (viewType == SiteDataType.Part) {
                    if (singleSiteBean?.partList?.size ?: 0 == 0) {
                        setAreaControlVisible(false)
                    } else {
                        setAreaControlVisible(true)

                        if (singleSiteBean?.canOpenControl() == true) {
                            findViewById<ConstraintLayout>(R.id.site_total_control_layout).visibility =
                                View.VISIBLE
                            if (singleSiteBean?.canCloseControl() == true) {
                                findViewById<ConstraintLayout>(R.id.site_total_control_button_D_layout).visibility =
                                    View.VISIBLE
                                findViewById<ConstraintLayout>(R.id.site_total_control_button_A_layout).visibility =
                                    View.INVISIBLE
                            } else {
                                findViewById<ConstraintLayout>(R.id.site_total_control_button_D_layout).visibility =
                                    View.INVISIBLE
                                findViewById<ConstraintLayout>(R.id.site_total_control_button_A_layout).visibility =
                                    View.VISIBLE
                            }
                        } else {
                            setAreaControlVisible(false)
                        }
                    }
                }

                singleSwipeLayout?.setRefreshing(false)
                setLoadingVisible(false)
                if (isFirstLoad) {
                    isFirstLoad = false
                    // Posted so the scroll to the top runs after the first rebuilt layout; later
                    // refreshes keep the user's position.
                    findViewById<NestedScrollView>(R.id.site_total_scroll_view)?.post {
                        findViewById<NestedScrollView>(R.id.site_total_scroll_view)?.scrollTo(0, 0)
                    }
                }
                // Restarts polling after onRefresh or a command stopped it; it is a no-op while
                // the timer is already running.
                startTimer()
            }
        })
    }

    internal fun singleSiteRefreshCellData() {
        // A null site leaves the list empty, so the adapter shows no cells.
        singleSiteCellBeanList.clear()
        singleSiteBean?.let {
            val cellList = SiteDetailCellBean.getSiteDetailCellList(singleOpenType, it, viewType)
            if (cellList.size > 0) {
                singleSiteCellBeanList.addAll(cellList)
            }
        }
    }

    private fun clickPartControl(safe: Boolean) {
        dialogSitePart!!.showDialog(
            applicationContext,
            1,
            singleSiteBean?.siteName ?: "",
            singleSiteBean,
            safe
        )
    }

    override fun initViews() {
        super.initViews()

        // Both arm buttons and the disarm button clear pendingPartitionNumber, so these commands
        // target the whole site.
        findViewById<Button>(R.id.site_total_control_button_safe).setOnClickListener {
            pendingPartitionNumber = ""
            showArmDisarmConfirmDialog(REQUEST_IDENTITY_AUTH_ARM)
        }

        findViewById<Button>(R.id.site_total_control_button_safe_A).setOnClickListener {
            pendingPartitionNumber = ""
            showArmDisarmConfirmDialog(REQUEST_IDENTITY_AUTH_ARM)
        }


        findViewById<Button>(R.id.site_total_control_button_unsafe).setOnClickListener {
            pendingPartitionNumber = ""
            showArmDisarmConfirmDialog(REQUEST_IDENTITY_AUTH_DISARM)
        }

        // The cast fails if the container view is not this project's SwipeRefreshLayout.
        singleSwipeLayout = findViewById<View>(R.id.site_total_list_container) as SwipeRefreshLayout
        singleSwipeLayout?.mode = SwipeRefreshLayout.Mode.DISABLED

        singleSwipeLayout?.setOnRefreshListener(this)
        singleSwipeLayout?.setColor(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light)
        singleSwipeLayout?.mode = SwipeRefreshLayout.Mode.PULL_FROM_START
        singleSwipeLayout?.setLoadNoFull(false)

        // Fills the list before the adapter is created, so the adapter starts with the current
        // cells.
        singleSiteRefreshCellData()

        // 1、创建 SiteDetailAdapter 适配器
        singleSiteAdapter = SiteDetailAdapter()
        // The adapter shares this list, which lets singleSiteRefreshCellData change what it shows
        // without a new assignment.
        this.singleSiteAdapter?.items = singleSiteCellBeanList
        this.singleSiteAdapter?.context = this

        // 2、设置 RecyclerView 点击监听器
        this.singleSiteAdapter!!.onItemClickListener =
            object : BaseAdapter.OnRecyclerViewClickListener {

                override fun onRecyclerViewHeaderClick(position: Int) {
                    val cellBean = singleSiteCellBeanList[position] as SiteDetailCellBean
                    Log.d("点击cell", "position = ${position}")
                }

                override fun onRecyclerViewPartHistoryClick(position: Int) {
                    // The part history entry opens SitePartHistoryActivity for this site.
                    showSitePartHistory()
                }

                override fun onRecyclerViewItemClick(data: SiteDetailInterface) {
                    // Item taps are dispatched by dataType in showSiteSwitchControl.
                    showSiteSwitchControl(data)
                }

                override fun onRecyclerViewFooterClick(type : SiteDataType) {

                }
            }

        // 3、设置 RecyclerView 的 Adapter 适配器
         findViewById<RecyclerView>(R.id.site_total_list_view).adapter = this.singleSiteAdapter

        // 4、设置 RecyclerView 的布局管理器
        findViewById<RecyclerView>(R.id.site_total_list_view).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    }

    // implementation DialogSitePart.OnDialogListener
    override fun onDialog(v: DialogInterface?, position: Int, dialogView : Int) {
        Log.i("###############", "onDialog")

        // Dialog id 2 is the output dialog, position 1 its confirm button (3 is Cancel). An empty
        // duration field is sent as "0". The requested value is the opposite of the current output
        // status: "0" becomes "1", and anything else becomes "0".
        if (dialogView == 2 && position == 1) {

            val edtVal = dialogSiteOutput?.timeEdt?.text.let{
                if (!it.isNullOrEmpty()) {
                    dialogSiteOutput?.timeEdt?.text.toString()
                } else {
                    "0"
                }
            }

            // Reads back the item stored by showSiteSwitchControl. isAlarmCloud defaults to true
            // when there is no selected output.
            val selectedOutputBean : SiteOutputBean? = dialogSiteOutput?.item as SiteOutputBean?
            val value : String = if (selectedOutputBean?.outputStatus == "0") "1" else "0"
            // Both outcomes end in refreshChildStatus, which shows the message and redraws the
            // cells from the current data.
            OkHttpClientUtil.outputStatusChange(this,singleSiteBean?.siteNo ?: "",singleSiteBean?.areaId ?: "",selectedOutputBean?.outputId  ?: "",value,"", edtVal , selectedOutputBean?.isAlarmCloud ?: true , object : NetworkCallback{
                override fun onNetworkFail(url: String, msg: String, code:Int) {
                    Log.d(javaClass.name, "outputStatusChange onFailure: " + msg )
                    this@SiteDetailTotalActivity.runOnUiThread(object : Runnable {
                        override fun run() {
                            refreshChildStatus("远程控制失败 $msg")
                        }
                    })

                }
                override fun onNetworkSuccess(url: String, data: JSONObject) {
                    this@SiteDetailTotalActivity.runOnUiThread(object : Runnable {
                        override fun run() {
                            refreshChildStatus("请求发送成功")
                        }
                    })
                }
            })

        }
    }

    // 点击回调事件 （框架）
    fun showSiteViewControl(data: SiteDetailInterface) {

        // Each of dataType 0, 1 and 2 moves the selection highlight to data; any other type
        // changes nothing.
        if (data.dataType == 0){
            // 选择的类型为分组
            singleSelSiteDetailBean?.itemSelected = false
            data.setItemSelected(true)
            singleSiteAdapter?.notifyDataSetChanged()
            Log.d("SiteDetailInterface--DATA", data.toString())
            singleSelSiteDetailBean = data

        }else if (data.dataType == 1){
            singleSelSiteDetailBean?.itemSelected = false
            data.setItemSelected(true)
            singleSiteAdapter?.notifyDataSetChanged()
            singleSelSiteDetailBean = data
        } else if  (data.dataType == 2) {
            singleSelSiteDetailBean?.itemSelected = false
            data.setItemSelected(true)
            singleSiteAdapter?.notifyDataSetChanged()
            singleSelSiteDetailBean = data
        }
    }

    // 点击回调事件 （开关）
    fun showSiteSwitchControl(data: SiteDetailInterface) {

        // Partition rule: permission "A" may arm and disarm, "B" may only arm, and anything else
        // is refused. isArm is the opposite of the current open state. Example: permission "B" on
        // an open partition gives isArm false and is refused.
        if (data.dataType == 0){
            // 选择的类型为分组
            val partBean = data as SitePartitionBean
            if (partBean.getPermissionValue() != "A" && partBean.getPermissionValue() != "B") {
                Toast.makeText(applicationContext, "无权限", Toast.LENGTH_LONG).show()
                return
            }
            val isArm = !data.isOpen
            if (!isArm && partBean.getPermissionValue() == "B") {
                Toast.makeText(applicationContext, "无权限", Toast.LENGTH_LONG).show()
                return
            }

            singleSelSiteDetailBean?.itemSelected = false
            data.setItemSelected(true)
            singleSiteAdapter?.notifyDataSetChanged()
            singleSelSiteDetailBean = data

            // Remembers the tapped partition so the auth round trip and the dialog title refer to
            // it.
            pendingPartitionNumber = (data as? SitePartitionBean)?.partitionNumber.orEmpty()
            showArmDisarmConfirmDialog(if (isArm) REQUEST_IDENTITY_AUTH_ARM else REQUEST_IDENTITY_AUTH_DISARM)

        }else if (data.dataType == 1) {
            singleSelSiteDetailBean?.itemSelected = false
            data.setItemSelected(true)
            singleSiteAdapter?.notifyDataSetChanged()
            singleSelSiteDetailBean = data

            // 弹出输出确认对话框
            dialogSiteOutput?.item = data
            dialogSiteOutput?.siteNo = singleSiteBean?.siteNo ?: ""
            dialogSiteOutput?.areaId = singleSiteBean?.areaId ?: ""

            // Dialog id 2 is the value onDialog checks to recognise the output dialog.
            dialogSiteOutput!!.showDialog(applicationContext, 2, data.name, data.isOpen)



        } else if  (data.dataType == 2) {
            singleSelSiteDetailBean?.itemSelected = false
            data.setItemSelected(true)
            singleSiteAdapter?.notifyDataSetChanged()
            singleSelSiteDetailBean = data
            // Devices only open their detail screen when online; the screen receives the device as
            // JSON and the site's video flag.
            val deviceBean = data as SiteACDeviceBean
            if(deviceBean.things.isOnline) {

                val intent = Intent(
                    this,
                    SiteACDeviceActivity::class.java
                )
                intent.putExtra("data", Gson().toJson(deviceBean))
                if (singleSiteBean != null) {
                    intent.putExtra("siteVideoEnabled", singleSiteBean?.siteVideoEnabled ?: "")
                }
                startActivity(intent)

            } else {
                Toast.makeText(this,"警云设备不在线", Toast.LENGTH_LONG).show()
            }

        }
    }

    private fun showArmDisarmConfirmDialog(requestCode: Int) {
        // The preference file is named per user id, so each user keeps separate fingerprint and
        // gesture settings.
        val sharedPrefs = getSharedPreferences(
            "gesture_prefs" + (SharedPrefs.getUserId(this) ?: ""),
            MODE_PRIVATE
        )
        val isBiometricEnabled =
            sharedPrefs.getBoolean("fingerprint_enabled", false)
        val gesturePattern = sharedPrefs.getString("gesture_pattern", null)
        // Authentication counts as set up when fingerprint is enabled or a non-blank gesture
        // pattern is saved; otherwise the dialog only offers to open the settings screen.
        val hasSavedPreference = isBiometricEnabled || !gesturePattern.isNullOrBlank()

        val message = if (hasSavedPreference) {
            when (requestCode) {
                REQUEST_IDENTITY_AUTH_ARM -> "是否进行布防操作？"
                REQUEST_IDENTITY_AUTH_DISARM -> "是否进行撤防操作？"
                else -> "是否进行布撤防操作？"
            }
        } else {
            "您未设置偏好布撤防认证，请设置后再进行操作"
        }
        // Whole-site commands use the site name. Partition commands look the name up in partList,
        // then fall back to the selected cell, then to the site name.
        val authDialogTitle = if (pendingPartitionNumber.isBlank()) {
            singleSiteBean?.siteName.orEmpty()
        } else {
            singleSiteBean?.partList
                ?.firstOrNull { it.partitionNumber == pendingPartitionNumber }
                ?.name
                ?: (singleSelSiteDetailBean as? SitePartitionBean)?.name
                ?: singleSiteBean?.siteName.orEmpty()
        }

        val builder = AlertDialog.Builder(this)
            .setMessage(message)
            .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
        if (hasSavedPreference) {
            builder.setPositiveButton("确定") { _, _ ->
                startActivityForResult(Intent(this, IdentityAuthActivity::class.java).apply {
                    putExtra("extra_auth_safe", requestCode == REQUEST_IDENTITY_AUTH_ARM)
                    putExtra("extra_auth_dialog_title", authDialogTitle)
                }, requestCode)
            }
        } else {
            builder.setPositiveButton("设置") { _, _ ->
                startActivity(Intent(this, PreferenceArmDisarmSettingActivity::class.java))
            }
        }
        builder.show()
    }

    /**
     * Sends "0" for arm and "1" for disarm, using the password returned by IdentityAuthActivity.
     * An empty partitionNumber comes from the whole-site buttons.
     */
    private fun performPartControlWithStoredPassword(
        safe: Boolean,
        partitionNumber: String,
        password: String
    ) {

        val siteInfo = singleSiteBean
        if (siteInfo == null) {
            Toast.makeText(this@SiteDetailTotalActivity, "物件信息不存在", Toast.LENGTH_LONG).show()
            return
        }

        val siteId = siteInfo.siteNo
        val newStatus = if (safe) "0" else "1"


            // Order matters: the flag blocks new polls first, the timer stops, and the sequence
            // bump drops any status response already pending, so pre-command data cannot redraw
            // over the command.
            armDisarmRequestInFlight = true
            stopTimer()
            synchronized(this@SiteDetailTotalActivity) {
                childStatusRequestSeq++
                childStatusRequestInFlight = false
            }
            // The loading overlay stays up until the command's callback hides it.
            setLoadingVisible(true)

            // 这里调用网络接口
            OkHttpClientUtil.partStatusChange(
                this,
                siteInfo.siteNo,
                siteInfo.areaId ?: "",
                partitionNumber,
                newStatus,
                password,
                object : NetworkCallbackWithMsgAdapter() {
                    override fun onNetworkFail(url: String, msg: String, code: Int) {
                        Log.d(javaClass.name, "partStatusChange (auto) onFailure: " + msg)
                        // The flag is cleared on the network thread before the UI work is posted,
                        // so the reload that follows is not blocked.
                        armDisarmRequestInFlight = false
                        // A code 500 failure shows its message and reloads status at once. Other
                        // failures only hide the overlay and resume the timer, without a message.
                        if (code == 500) {
                            this@SiteDetailTotalActivity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    setLoadingVisible(false)
                                    if (msg.isNotEmpty()) {
                                        Toast.makeText(
                                            this@SiteDetailTotalActivity,
                                            msg,
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                    loadChildStatusAPI()
                                }
                            })
                            return
                        }
                        this@SiteDetailTotalActivity.runOnUiThread(object : Runnable {
                            override fun run() {
                                setLoadingVisible(false)
                                startTimer()
                            }
                        })
                    }

                    // On success the server message is shown and status is reloaded right away.
                    // That reload's refreshChildStatus restarts the timer.
                    override fun onNetworkSuccess(url: String, msg: String, data: JSONObject) {
                        armDisarmRequestInFlight = false
                        this@SiteDetailTotalActivity.runOnUiThread(object : Runnable {
                            override fun run() {
                                setLoadingVisible(false)
                                if (msg.isNotEmpty()) {
                                    Toast.makeText(
                                        this@SiteDetailTotalActivity,
                                        msg,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                loadChildStatusAPI()
                            }
                        })
                    }
                })

  }

    fun showSitePartHistory() {
        val intent = Intent(
            this,
            SitePartHistoryActivity::class.java
        )
        // The string concatenation sends "null" when the site or its number is null.
        intent.putExtra("siteNo", "" + singleSiteBean?.siteNo)

        startActivity(intent)
    }


    /**
     * Shows or hides the control panel and re-anchors the list's top with a 10 px margin. When
     * shown, the list sits below the control buttons; when hidden, it sits at the parent's top.
     */
    internal fun setAreaControlVisible(visible: Boolean) {
        if (visible) {
            findViewById<ConstraintLayout>(R.id.site_total_control_layout).visibility = View.VISIBLE
            val root = findViewById<ConstraintLayout>(R.id.site_total_scroll_content)
            if (root != null) {
                val set = ConstraintSet()
                set.clone(root)
                set.connect(
                    R.id.site_total_list_layout,
                    ConstraintSet.TOP,
                    R.id.site_total_control_button_layout,
                    ConstraintSet.BOTTOM,
                    10
                )
                set.applyTo(root)
            }
        } else {
            findViewById<ConstraintLayout>(R.id.site_total_control_layout).visibility = View.GONE
            val root = findViewById<ConstraintLayout>(R.id.site_total_scroll_content)
            if (root != null) {
                val set = ConstraintSet()
                set.clone(root)
                set.connect(
                    R.id.site_total_list_layout,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,
                    10
                )
                set.applyTo(root)
            }
        }
    }

    companion object {
        /**
         * Used both as activity request codes and as the arm or disarm choice in the confirm
         * dialog.
         */
        private const val REQUEST_IDENTITY_AUTH_ARM = 10011
        private const val REQUEST_IDENTITY_AUTH_DISARM = 10012
    }
}
