/*
 * Shows one site's detail screen, either on its own or embedded in the home screen. It draws a
 * header with a status corner and quick links, a RecyclerView of partitions, outputs and alarm
 * devices, and arm/disarm controls. A caller sets it up through setParam, which builds the views
 * and sends a detail request; replies come back through callback objects, and UI updates go
 * through postUi, which runs them only while the fragment is added and resumed. While resumed, and
 * while the site has child items, a Timer repeats the detail request every two seconds. Arm/disarm
 * runs from a confirm dialog to IdentityAuthActivity, then onActivityResult, then
 * performPartControlWithStoredPassword, which blocks polling through armDisarmRequestInFlight.
 */
package com.minovan.contact.ui.home

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welnonor.net.service.entity.things.Things
import com.welnonor.net.service.listener.LoginListener
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.base.BaseFragment
import com.minovan.contact.bean.AlarmInfoBean
import com.minovan.contact.bean.BaseAdapter
import com.minovan.contact.bean.SiteACDeviceBean
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.bean.SiteCellVisitable
import com.minovan.contact.bean.SiteDataType
import com.minovan.contact.bean.SiteDetailCellBean
import com.minovan.contact.bean.SiteDetailCellType
import com.minovan.contact.bean.SiteDetailInterface
import com.minovan.contact.bean.isOpen
import com.minovan.contact.bean.itemSelected
import com.minovan.contact.bean.name
import com.minovan.contact.bean.SiteOutputBean
import com.minovan.contact.bean.SitePartitionBean
import com.minovan.contact.ui.dashboard.RequestActivity
import com.minovan.contact.ui.setting.IdentityAuthActivity
import com.minovan.contact.ui.setting.PreferenceArmDisarmSettingActivity
import com.minovan.contact.ui.sitepurview.SitePurviewActivity
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.Utils
import com.minovan.contact.util.alarmcloud.AlarmManager
import com.minovan.contact.util.refresh.SwipeRefreshLayout
import com.minovan.contact.widget.DialogSiteOption
import com.minovan.contact.widget.DialogSiteOutput
import com.minovan.contact.widget.DialogSitePart
import com.minovan.contact.widget.DialogTopMessage

import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref

import org.json.JSONObject

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements the swipe-refresh, the three dialog listeners and the EasyPermissions callbacks
 * itself, so every dialog button and permission result reports back into this fragment.
 */
class SiteDetailFragment : BaseFragment(),
    SwipeRefreshLayout.OnRefreshListener, DialogSitePart.OnDialogListener,
    DialogSiteOutput.OnDialogListener, DialogSiteOption.OnDialogListener,
    EasyPermissions.PermissionCallbacks {
    /**
     * Host callback used only in embedded mode (isFromHome): pull-to-refresh is passed to
     * onSiteDetialRefresh, and loading changes go to onSiteDetailLoadingChanged, whose default
     * body ignores them.
     */
    interface OnSiteDetailFragmentListener{
        fun onSiteDetialRefresh()
        fun onSiteDetailLoadingChanged(loading: Boolean) {}
    }

    //properties
    private var listener : OnSiteDetailFragmentListener? = null

    /**
     * Holds one host listener; a later call replaces the earlier one, and with none set the
     * embedded refresh and loading calls are skipped.
     */
    fun setListener(newListener: OnSiteDetailFragmentListener) {
        this.listener = newListener
    }

    /**
     * Current site model that every cell list, header field and control button is built from; the
     * alarm-cloud loaders add to or replace its output and device lists in place.
     */
    internal var singleSiteBean: SiteBean?= null
    /**
     * Row currently highlighted; the tap handlers clear this row's itemSelected before marking the
     * new one, so one row is marked at a time.
     */
    private var singleSelSiteDetailBean: SiteDetailInterface?= null
    internal var singleSwipeLayout : SwipeRefreshLayout?= null
    private var singleSiteAdapter : SiteDetailAdapter?= null
    /**
     * Non-null only while a schedule is running; startTimer checks this so it never creates a
     * second timer.
     */
    internal var statusTimer : Timer?= null
    /**
     * Incremented in onResume and decremented in onStop, so it is positive only between the two;
     * shouldStartTimer needs it above zero.
     */
    private var activeCount: Int = 0 // 当前可见的 Fragment 数量
    /**
     * Passed into cell building; the header quick actions and the status corner only appear for
     * SiteDataType.All.
     */
    internal var viewType : SiteDataType = SiteDataType.All
    /**
     * True when embedded in the home screen: refresh and loading are handed to the host and
     * pull-to-refresh is disabled.
     */
    private var isFromHome : Boolean = false
    /**
     * Device waiting for the storage permission result; it is opened and cleared when request code
     * 3 is granted.
     */
    private var selAcDeviceBean : SiteACDeviceBean? = null
    /**
     * Storage permissions checked before an alarm device page opens; the same set is tested for
     * permanent denial.
     */
    private val storePermissions = arrayOf<String>(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    /**
     * Created in onCreateView with this fragment as listener; dialogSiteOutput also carries the
     * selected output and the delay field that onDialog reads back.
     */
    private var dialogSitePart : DialogSitePart?= null
    private var dialogSiteOutput: DialogSiteOutput?= null
    private var dialogSiteOption: DialogSiteOption?= null

    /**
     * Site number sent with the detail, child status, alarm-cloud and output requests; only
     * setParam sets it.
     */
    private var siteNo:String = ""
    /**
     * Area id sent with output control; part control uses the bean's areaId instead.
     */
    private var areaId:String = ""

    /**
     * Which section header was last toggled open: -1 none, 0 partitions, 1 outputs, 2 alarm
     * devices, as set by the header click handler and passed into cell building.
     */
    private var singleOpenType = -1
    /**
     * The same list instance is given to the adapter, and header-click positions index into it, so
     * it must be replaced together with the adapter items, as applyCellList does.
     */
    private var singleSiteCellBeanList:ArrayList<SiteCellVisitable> = arrayListOf()
    /**
     * True between onResume and onStop; it is read on the Timer thread and inside posted blocks,
     * hence volatile.
     */
    @Volatile
    internal var isActive: Boolean = false
    // 避免子项状态请求与完整详情并发
    @Volatile
    internal var detailRequestInFlight: Boolean = false
    /**
     * Incremented for each detail request and whenever outstanding replies must be ignored; the
     * number at send time travels with the callback so a reply can be compared with the latest.
     * Example: a request goes out with 4, onStop raises it to 5, so the reply's 4 no longer
     * matches.
     */
    @Volatile
    internal var detailRequestSeq: Int = 0
    /**
     * While true, loadDataAPI, loadDataAPIByTimer and startTimer all return early, so polling
     * cannot redraw the screen during a control request.
     */
    @Volatile
    internal var armDisarmRequestInFlight: Boolean = false
    /**
     * Empty means the whole site; a partition tap sets it before the confirm dialog, and
     * onActivityResult clears it after use.
     */
    private var pendingPartitionNumber: String = "" // 存储当前操作的防区号
    // Fragment lifecycle
    override fun onResume() {
        // The counter and isActive are set before startTimer, because startTimer returns at once
        // while inactive and shouldStartTimer needs activeCount above zero.
        super.onResume()
        activeCount++ // Fragment 开始可见
        isActive = true
        startTimer()
        Log.d(this::class.java.getName(), "生命周期 onResume activeCount = ${activeCount} =======================>")
    }

    override fun onStop() {
        super.onStop()
        activeCount--
        isActive = false
        stopTimer()
        // The sequence is raised under the same lock as loadDataAPI so a detail reply already in
        // transit carries an outdated id; clearing the in-flight flag lets the next resume request
        // again at once.
        synchronized(this) {
            detailRequestSeq++
            detailRequestInFlight = false
        }
        // Hides any overlay left by a request whose reply will not be drawn, since postUi drops
        // blocks once isActive is false.
        setLoadingVisible(false)
        Log.d(this::class.java.getName(), "生命周期 onStop activeCount = ${activeCount} =======================>")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The dialogs are rebuilt with each new view and registered with this fragment, so
        // onDialog gets their button events.
        dialogSitePart = DialogSitePart(requireContext())
        dialogSitePart?.setOnDialogListener(this)
        dialogSiteOutput = DialogSiteOutput(requireContext())
        dialogSiteOutput?.setOnDialogListener(this)
        dialogSiteOption = DialogSiteOption(requireContext())
        dialogSiteOption?.setOnDialogListener(this)
        return inflater.inflate(R.layout.fragment_site_detail, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Quick action listeners are set again on each start; setOnClickListener replaces the
        // previous listener, so handlers don't stack. The site is turned into JSON at tap time, so
        // the target activity gets the current bean.
        requireView().findViewById<LinearLayout>(R.id.site_detail_quick_user_layout)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                val intent = Intent(requireContext(), SitePurviewActivity::class.java)
                intent.putExtra("site", Gson().toJson(singleSiteBean))
                startActivity(intent)
            }
        })

        requireView().findViewById<LinearLayout>(R.id.site_detail_quick_contact_layout)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                val intent = Intent(requireContext(), SiteContactActivity::class.java)
                intent.putExtra("previewMode","1")
                intent.putExtra("site", Gson().toJson(singleSiteBean))
                startActivity(intent)
            }
        })

        // The request screen gets the site number and name as plain extras, each empty when no
        // site is loaded.
        requireView().findViewById<LinearLayout>(R.id.site_detail_quick_order_layout)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                val intent = Intent(requireContext(), RequestActivity::class.java)
                intent.putExtra("fixedSiteNo",singleSiteBean?.siteNo ?: "")
                intent.putExtra("fixedSiteName",singleSiteBean?.siteName ?: "")
                startActivity(intent)
            }
        })

        requireView().findViewById<LinearLayout>(R.id.site_detail_quick_service_layout)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                showChatActivity()
            }
        })
    }

    /**
     * The timer is stopped first so a tick can't overlap the manual reload; refreshChildStatus and
     * refreshAlarmCloudUI start it again. In embedded mode the host reloads, though initView
     * disables the swipe there.
     */
    override fun onRefresh() {
        singleSwipeLayout?.setRefreshing(true)
        stopTimer()
        if (isFromHome){
            listener?.onSiteDetialRefresh()
        }else{
            loadDataAPI(false)
        }
    }

    /**
     * Needs the view to exist, as it calls requireView. It stores the request keys and hides the
     * header until refreshAlarmCloudUI shows it. It then builds the views through initView and
     * sends a detail request that may show the overlay.
     */
    fun setParam(siteNo:String, areaId:String, siteName:String, isFromHome:Boolean, viewType:SiteDataType = SiteDataType.All){
        this.isFromHome = isFromHome
        this.viewType = viewType

        this.siteNo = siteNo
        this.areaId = areaId
        requireView().findViewById<TextView>(R.id.site_detail_header_title_tv)?.setText(siteName)
        requireView().findViewById<TextView>(R.id.site_detail_header_site_no_tv)?.let {
            // The prefix stays even with an empty number, so the header line keeps its label.
            it.text = if(siteNo.isNotEmpty()) "物件编号：$siteNo" else "物件编号："
        }

        requireView().findViewById<ConstraintLayout>(R.id.fragment_site_detail_header_layout)?.setVisibility(View.GONE)

        //初始化VIEW
        initView()

        loadDataAPI(true)
    }

    /**
     * Changes only the header text; the siteNo sent with requests keeps the value from setParam.
     */
    fun updateSiteNo(newSiteNo: String){
        //更新描述
        requireView().findViewById<TextView>(R.id.site_detail_header_site_no_tv)?.let {
            it.text = if(newSiteNo.isNotEmpty()) "物件编号：$newSiteNo" else "物件编号："
        }
    }

    /**
     * Polling only pays off when the loaded site has at least one partition, output or alarm
     * device and the fragment is resumed. Example: 0 parts, 2 outputs and activeCount 1 give true;
     * no site yet gives false.
     */
    private fun shouldStartTimer(): Boolean {
        if (singleSiteBean != null) {
            val partCount = singleSiteBean!!.partList?.size ?: 0
            val outputCount = singleSiteBean!!.outputList?.size ?: 0
            val acDeviceCount = singleSiteBean!!.acDeviceList?.size ?: 0

            if (partCount > 0 || outputCount > 0 || acDeviceCount > 0) {
                if (activeCount > 0) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Runs on the Timer thread, so it checks the guards there and hands loadDataAPI to the main
     * thread, where views may be touched; ticks are skipped while detached, stopped or during
     * arm/disarm.
     */
    private fun loadDataAPIByTimer(){
        if (activity == null || !isActive || armDisarmRequestInFlight) return
        requireActivity().runOnUiThread(object : Runnable{
            override fun run() {
                //api...
                loadDataAPI(loading = false)
            }
        })
    }

    /**
     * 异步回调场景下，Fragment 可能已 detached（view 为空）。
     * 统一用 postUi 把 UI 操作切回主线程，并避免在 view/activity 不可用时崩溃。
     */
    internal fun postUi(block: () -> Unit) {
        // Uses the view's message queue first and the activity's otherwise. The isAdded and
        // isActive test runs when the block executes, not when it was posted, so a block queued
        // before onStop is dropped. With neither a view nor an activity, the block is discarded.
        val v = view
        if (v != null) {
            v.post {
                if (isAdded && isActive) {
                    block()
                }
            }
        } else {
            activity?.runOnUiThread {
                if (isAdded && isActive) {
                    block()
                }
            }
        }
    }

    private fun getListRecyclerView(): RecyclerView? {
        return view?.findViewById(R.id.site_detail_list_view)
    }

    /**
     * RecyclerView 正在 layout 期间，直接 notifyDataSetChanged 会触发：
     * IllegalStateException: Cannot call this method while RecyclerView is computing a layout or scrolling...
     * 这里统一延迟到下一次主线程执行。
     */
    private fun safeNotifyAdapter() {
        // Deferral covers a refresh that arrives mid-layout; otherwise the adapter is notified at
        // once.
        val rv = getListRecyclerView()
        if (rv != null && rv.isComputingLayout) {
            rv.post { singleSiteAdapter?.notifyDataSetChanged() }
        } else {
            singleSiteAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Returns a fresh list each time; with no site or no cells it is empty, which clears the list
     * view.
     */
    private fun buildCellList(): ArrayList<SiteCellVisitable> {
        val finalList = arrayListOf<SiteCellVisitable>()
        val siteBean = singleSiteBean ?: return finalList
        val cells = SiteDetailCellBean.getSiteDetailCellList(
            singleOpenType,
            siteBean,
            viewType
        )
        if (cells != null && !cells.isEmpty()) {
            finalList.addAll(cells)
        }
        return finalList
    }

    /**
     * The field and the adapter items are swapped together, so header-click positions read the
     * same list the adapter shows.
     */
    private fun applyCellList(cells: ArrayList<SiteCellVisitable>) {
        singleSiteCellBeanList = cells
        singleSiteAdapter?.items = singleSiteCellBeanList
        safeNotifyAdapter()
    }

    /**
     * 统一管理 Loading 显示：
     * - 独立详情页：使用 fragment 自带 loadingLayout
     * - 首页嵌入：回调给宿主
     */
    internal fun setLoadingVisible(show: Boolean) {
        // Does nothing before the view exists or after it is destroyed.
        if (view == null) return
        // In embedded mode the host draws the spinner, so the fragment's own overlay is forced
        // hidden.
        if (isFromHome) {
            listener?.onSiteDetailLoadingChanged(show)
            requireView().findViewById<LinearLayout?>(R.id.fragment_site_detail_loading_layout)?.setVisibility(View.GONE)
            requireView().findViewById<ProgressBar?>(R.id.fragment_site_detail_loading_progress)?.setVisibility(View.GONE)
            return
        }

        requireView().findViewById<LinearLayout?>(R.id.fragment_site_detail_loading_layout)?.setVisibility(
            if (show) View.VISIBLE else View.GONE
        )
        requireView().findViewById<ProgressBar?>(R.id.fragment_site_detail_loading_progress)?.setVisibility(
            if (show) View.VISIBLE else View.GONE
        )
        // 确保 loading overlay 在 empty / list 之上，避免被内容盖住
        if (show) {
            requireView().findViewById<LinearLayout?>(R.id.fragment_site_detail_loading_layout)?.bringToFront()
        }
    }

    /**
     * Sends at most one detail request at a time; the loading flag only asks for the overlay, and
     * once the guards pass the request is always sent.
     */
    private fun loadDataAPI(loading : Boolean) {
        // Do nothing once the fragment is no longer added
        if (!isAdded) return
        // 布防/撤防请求进行中时不处理状态刷新
        if (armDisarmRequestInFlight) {
            // 刷新被主动跳过时，务必收起 loading，避免常驻转圈
            postUi {
                setLoadingVisible(false)
                singleSwipeLayout?.isRefreshing = false
            }
            return
        }
        // A second request while one is outstanding is dropped, not queued; only the
        // pull-to-refresh animation is ended.
        if (detailRequestInFlight) {
            // 尽快结束下拉刷新动画
            postUi { singleSwipeLayout?.isRefreshing = false }
            return
        }

        // The in-flight flag is set only after this point, so an early return for a missing
        // context leaves no stale flag.
        val context = getContext() ?: return

        // Drop-then-latest：标记进行中，并记录本次请求序号（用于丢弃过期回包）
        var reqId = 0
        // The flag and sequence change under the fragment lock, the same lock onStop and
        // performPartControlWithStoredPassword use, and reqId keeps this request's number.
        // Example: sequence 6 becomes 7 and reqId is 7.
        synchronized(this) {
            detailRequestInFlight = true
            detailRequestSeq++
            reqId = detailRequestSeq
        }

        // 未在下拉刷新或加载中时才显示 loading
        if (singleSwipeLayout?.isRefreshing == false
            && singleSwipeLayout?.isLoading == false
            && loading
        ) {
            // A null swipe layout makes both comparisons false, so no overlay appears; it also
            // stays off during pull-to-refresh, which has its own spinner, and for timer ticks,
            // which pass loading false.
            setLoadingVisible(true)
        }
        // The request id is wrapped in a Ref.IntRef for the callback, which also gets this
        // fragment.
        OkHttpClientUtil.getSiteDetail(context, siteNo, SiteDetailDataCallback(this, Ref.IntRef().also { it.element = reqId }))
    }

    /**
     * Lighter refresh: it replaces only the partition and output lists from the reply's detail
     * object, keeps the rest of the bean, recomputes the site status and rebuilds the list.
     * Failures are only logged.
     */
    private fun loadChildStatusAPI() {
        if (getContext() == null) return
        val context = requireContext()
        OkHttpClientUtil.getSiteChildStatus(context, siteNo, object :NetworkCallback{
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                Log.d(this::class.java.getName(), "getSiteChildStatus onNetworkFail: ${msg}")
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {
                var detailStr = data.optString("detail")
                //SiteBean
                val siteBeanType = object : TypeToken<SiteBean>() {}.type
                // When the detail cannot be parsed, the list is still rebuilt from the old data,
                // so polling can resume either way.
                val newSiteBean = Gson().fromJson<SiteBean>(detailStr, siteBeanType) ?: return refreshChildStatus()

                //更新分区防区/输出
                singleSiteBean?.partList = newSiteBean.partList
                //更新输出
                singleSiteBean?.outputList = newSiteBean.outputList

                //重新计算物件状态
                singleSiteBean?.computeSiteStatus()

                refreshChildStatus()
            }
        })
    }

    /**
     * Fetches alarm-cloud outputs and devices for the site and merges them into the current bean;
     * a failure message goes to refreshAlarmCloudUI, which shows it as a toast and still redraws.
     */
    private fun loadClaimMock(){
        //mock数据
        val context = requireContext()
        //向后台查询报警云输出和设备
        OkHttpClientUtil.getAlarmCloudDetail(context, siteNo, object : NetworkCallback {
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                Log.d(this.javaClass.name, "getAlarmCloudDetail onNetworkFail: ${msg}")
                refreshAlarmCloudUI(msg)
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {
                //data
                val outputList = data.optString("outputList")
                val acDeviceList = data.optString("acDeviceList")

                val outputListtype = object : TypeToken<ArrayList<SiteOutputBean>>() {}.type
                val acDeviceListType = object : TypeToken<ArrayList<SiteACDeviceBean>>() {}.type

                // Gson gives null for a missing or empty string, which optString returns when the
                // key is absent, so empty lists are used and the merge below always has a list.
                val outputBeans = Gson().fromJson<ArrayList<SiteOutputBean>>(outputList, outputListtype) ?: arrayListOf()
                val acBeans = Gson().fromJson<ArrayList<SiteACDeviceBean>>(acDeviceList, acDeviceListType) ?: arrayListOf()

                //标记为报警云输出
                outputBeans.forEach {
                    // isAlarmCloud is later passed to outputStatusChange, so these outputs are
                    // controlled through the alarm-cloud path.
                    it.isAlarmCloud = true
                }

                //更新输出和报警设备
                if (singleSiteBean?.outputList != null)
                    singleSiteBean?.outputList?.addAll(outputBeans)
                else
                    singleSiteBean?.outputList = outputBeans

                if (singleSiteBean?.acDeviceList != null)
                    singleSiteBean?.acDeviceList?.addAll(acBeans)
                else
                    singleSiteBean?.acDeviceList = acBeans
                //刷新列表
                refreshAlarmCloudUI("")
            }
        })
    }

    /**
     * Rebuilds the cells from the current bean and open section.
     */
    private fun singleSiteRefreshCellData() {
        applyCellList(buildCellList())
    }

    /**
     * Opens the partition dialog for the whole site in mode 1 with safe passed through; it needs
     * onCreateView to have created the dialog, or the !! throws.
     */
    private fun clickPartControl(safe : Boolean) {
        dialogSitePart!!.showDialog(requireContext(), 1, singleSiteBean?.siteName ?: "", singleSiteBean, safe)
    }


    /**
     * Wires the control buttons, the swipe layout and the list adapter; setParam calls it each
     * time, so a new adapter replaces the old one.
     */
    private fun initView() {
        // Both arm buttons and the disarm button clear pendingPartitionNumber first, so the
        // request that follows targets the whole site rather than a partition tapped earlier.
        requireView().findViewById<Button>(R.id.site_detail_control_button_safe).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pendingPartitionNumber = ""
                showArmDisarmConfirmDialog(REQUEST_IDENTITY_AUTH_ARM)
            }
        })

        requireView().findViewById<Button>(R.id.site_detail_control_button_safe_A).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pendingPartitionNumber = ""
                showArmDisarmConfirmDialog(REQUEST_IDENTITY_AUTH_ARM)
            }
        })

        requireView().findViewById<Button>(R.id.site_detail_control_button_unsafe).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                pendingPartitionNumber = ""
                showArmDisarmConfirmDialog(REQUEST_IDENTITY_AUTH_DISARM)
            }
        })

        singleSwipeLayout = requireView().findViewById(R.id.fragment_site_detail_list_container)

        singleSwipeLayout?.setOnRefreshListener(this)

        singleSwipeLayout?.setColor(android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light)
        singleSwipeLayout?.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START)
        singleSwipeLayout?.setLoadNoFull(false)

        // 嵌入首页时，禁用下拉刷新
        singleSwipeLayout?.isEnabled = !isFromHome

        // Builds the first cell list before the adapter exists; applyCellList then only stores it,
        // and the adapter gets the same list just below.
        singleSiteRefreshCellData()

        singleSiteAdapter = SiteDetailAdapter()
        singleSiteAdapter?.items = singleSiteCellBeanList
        singleSiteAdapter?.context = context
        singleSiteAdapter?.onItemClickListener = (object : BaseAdapter.OnRecyclerViewClickListener {
            override fun onRecyclerViewHeaderClick(position: Int) {
                // Header positions index singleSiteCellBeanList, and the cast expects that row to
                // be a SiteDetailCellBean.
                val cellBean = singleSiteCellBeanList.get(position) as SiteDetailCellBean
                when (cellBean.type) {
                    SiteDetailCellType.HeaderPart -> {
                        // Tapping the open header closes it (-1), tapping another opens that one,
                        // so singleOpenType holds one section at a time. Example: partitions open
                        // (0), tap outputs gives 1, tap outputs again gives -1.
                        singleOpenType = if (singleOpenType == 0) -1 else 0
                        singleSiteRefreshCellData()
                        singleSiteAdapter?.notifyDataSetChanged()
                    }
                    SiteDetailCellType.HeaderOutput -> {
                        singleOpenType = if (singleOpenType == 1) -1 else 1
                        singleSiteRefreshCellData()
                        singleSiteAdapter?.notifyDataSetChanged()
                    }
                    SiteDetailCellType.HeaderAcDevice -> {
                        singleOpenType = if (singleOpenType == 2) -1 else 2
                        singleSiteRefreshCellData()
                        singleSiteAdapter?.notifyDataSetChanged()
                    }
                    else -> {
                    }
                }
                Log.d(this::class.java.getName(), "点击Cell position = $position")
            }

            // Footer taps open the full list screen for that data type; history and row taps go to
            // the methods below.
            override fun onRecyclerViewFooterClick(type: SiteDataType) {
                showSiteDetailTotal(type)
            }

            override fun onRecyclerViewPartHistoryClick(position: Int) {
                showSitePartHistory()
            }

            override fun onRecyclerViewItemClick(data: SiteDetailInterface) {
                showSiteSwitchControl(data)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.site_detail_list_view)
            ?.setAdapter(singleSiteAdapter)
        requireView().findViewById<RecyclerView>(R.id.site_detail_list_view)?.setLayoutManager(
            LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false))
    }

    /**
     * Starts polling only while resumed, outside arm/disarm and when shouldStartTimer agrees. A
     * running timer is left alone, so repeated calls from the refresh paths add no schedules. The
     * first tick comes after 2 s, then one every 2 s.
     */
    internal fun startTimer() {
        if (!isActive) return
        if (armDisarmRequestInFlight) return
        if (shouldStartTimer()) {
            // The task is built before the null check and is never scheduled when a timer already
            // runs.
            val timerTask : TimerTask = object : TimerTask(){
                override fun run() {
                    loadDataAPIByTimer()
                    Log.i("SiteDetailFragment","定时器执行一次");
                }
            }

            if(statusTimer == null){
                statusTimer = Timer()
                statusTimer!!.schedule(timerTask,2*1000,2*1000)
            }
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and startTimer builds a
     * new one.
     */
    private fun stopTimer() {
        if(statusTimer!=null){
            statusTimer!!.cancel()
            statusTimer = null
        }
    }

    /**
     * postUi moves the rebuild to the main thread and drops it after onStop; startTimer here is a
     * no-op while a timer already runs.
     */
    fun refreshChildStatus() {
        postUi {
            applyCellList(buildCellList())
            safeNotifyAdapter()
            startTimer()
        }
    }

    /**
     * A non-empty msg first gets its own block: toast, overlay hidden, refresh spinner ended. In
     * every case a second block redraws the header, controls and list and restarts polling.
     */
    fun refreshAlarmCloudUI(msg : String) {
        if (msg.isNotEmpty()){
            postUi {
                // isVisible is a further test beyond postUi's isActive check, so a fragment that
                // is not visible skips the toast.
                if (!isVisible) return@postUi
                setLoadingVisible(false)

                Toast.makeText(requireContext(),msg, Toast.LENGTH_LONG).show()
                singleSwipeLayout?.isRefreshing = false
            }
        }

        postUi {
            if (!isVisible) return@postUi
            singleSiteRefreshCellData()
            startTimer()

            setLoadingVisible(false)

            requireView().findViewById<ConstraintLayout>(R.id.fragment_site_detail_header_layout)?.setVisibility(View.VISIBLE)

            // Quick actions and the corner tag need both the All view type and a non-empty site
            // number; otherwise both stay hidden.
            var siteAccer = false
            if (viewType == SiteDataType.All){
                siteAccer = (singleSiteBean?.siteNo ?: "").isNotEmpty()
            }
            requireView().findViewById<LinearLayout>(R.id.site_detail_header_quick_actions_layout)?.setVisibility(
                if (siteAccer) View.VISIBLE else View.GONE
            )
            //设置右上角图标
            singleSiteBean?.computeSiteStatus()
            requireView().findViewById<ConstraintLayout>(R.id.site_detail_header_corner_tag_layout)?.setVisibility(
                if (siteAccer) View.VISIBLE else View.GONE
            )
            // The status is recomputed just above, before it is read here, so the corner includes
            // lists merged in by the alarm-cloud loaders.
            val cornerStatTagImg = singleSiteBean?.status ?: 0
            // Status 0 is red, 1 green, 2 orange, anything else gray; with no site loaded the
            // default 0 gives red.
            val cornerRes : Int = when(cornerStatTagImg){
                0 -> R.drawable.site_status_red_corner
                1 -> R.drawable.site_status_green_corner
                2 -> R.drawable.site_status_orange_corner
                else -> R.drawable.site_status_gray_corner
            }
            // Any tint is cleared before the drawable is swapped, so the colour comes from the
            // resource alone.
            requireView().findViewById<ShapeableImageView?>(R.id.site_detail_header_corner_tag_bg_iv)?.clearColorFilter()
            requireView().findViewById<ShapeableImageView?>(R.id.site_detail_header_corner_tag_bg_iv)?.setImageResource(cornerRes)

            //是否显示联系人按钮
            val canEditContact = singleSiteBean?.canEditContact() ?: false
            // The contact button and the divider beside it are shown or hidden together, driven by
            // canEditContact.
            requireView().findViewById<LinearLayout>(R.id.site_detail_quick_contact_layout)?.setVisibility(
                if (canEditContact) View.VISIBLE else View.GONE
            )
            requireView().findViewById<View>(R.id.site_detail_quick_divider_contact_order)?.setVisibility(
                if (canEditContact) View.VISIBLE else View.GONE
            )
            //所属事业所
            requireView().findViewById<TextView>(R.id.site_detail_header_institute_tv)?.let {
                it.text = "所属事业所：${singleSiteBean?.institute ?: "--"}"
            }
            //物件地址
            requireView().findViewById<TextView>(R.id.site_detail_header_address_tv)?.let {
                it.text = "物件地址：${singleSiteBean?.siteAddress ?: "--"}"
            }

            val partCount = singleSiteBean?.partList?.size ?: 0

            // With no partitions the control area is hidden and the list moves up. With partitions
            // it is shown, then hidden again if canOpenControl is false. When control is allowed,
            // canCloseControl picks the visible button group: true shows the D group and makes the
            // A group INVISIBLE, which keeps its space in the layout.
            if (partCount == 0){
                //隐藏防区控制区域
                setAreaControlVisible(false)
            }else{
                //显示防区控制区域
                setAreaControlVisible(true)

                if (singleSiteBean?.canOpenControl() == true) {
                    //显示防区控制区域
                    requireView().findViewById<ConstraintLayout>(R.id.fragment_site_detail_control_layout)?.setVisibility(View.VISIBLE)

                    if (singleSiteBean?.canCloseControl() == true) {
                        //显示撤防按钮
                        requireView().findViewById<ConstraintLayout>(R.id.site_detail_control_button_D_layout)?.setVisibility(View.VISIBLE)
                        requireView().findViewById<ConstraintLayout>(R.id.site_detail_control_button_A_layout)?.setVisibility(View.INVISIBLE)
                    } else {
                        //显示布防按钮
                        requireView().findViewById<ConstraintLayout>(R.id.site_detail_control_button_D_layout)?.setVisibility(View.INVISIBLE)
                        requireView().findViewById<ConstraintLayout>(R.id.site_detail_control_button_A_layout)?.setVisibility(View.VISIBLE)
                    }
                } else {
                    setAreaControlVisible(false)
                }
            }

            //显示防区列表
            requireView().findViewById<ConstraintLayout>(R.id.fragment_site_detail_list_layout)?.setVisibility(View.VISIBLE)

            // The adapter is notified again after the layout changes, and the pull-to-refresh
            // spinner ends here on every pass.
            safeNotifyAdapter()
            singleSwipeLayout?.isRefreshing = false
        }
    }

    /**
     * Besides visibility, it moves the list's top anchor: below the control area with a margin of
     * 10 when shown, to the parent top when hidden, so no gap is left. ConstraintSet copies the
     * current constraints, changes that one link and applies it back.
     */
    private fun setAreaControlVisible(show : Boolean) {
        if (show){
            //显示防区控制区域
            requireView().findViewById<ConstraintLayout>(R.id.fragment_site_detail_control_layout)?.setVisibility(View.VISIBLE)

            //重新布局防区列表
            val list = requireView().findViewById<ConstraintLayout>(R.id.fragment_site_detail_scroll_content)
            if (list != null) {
                val constraintSet = ConstraintSet()
                constraintSet.clone(list)
                constraintSet.connect(R.id.fragment_site_detail_list_layout, ConstraintSet.TOP, R.id.fragment_site_detail_control_layout, ConstraintSet.BOTTOM, 10)
                constraintSet.applyTo(list)
            }
        }else{
            //隐藏防区控制区域
            requireView().findViewById<ConstraintLayout>(R.id.fragment_site_detail_control_layout)?.setVisibility(View.GONE)

            //重新布局防区列表
            val list = view?.findViewById<ConstraintLayout>(R.id.fragment_site_detail_scroll_content)
            if (list != null) {
                val constraintSet = ConstraintSet()
                constraintSet.clone(list)
                constraintSet.connect(R.id.fragment_site_detail_list_layout, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 10)
                constraintSet.applyTo(list)
            }
        }
    }

    /**
     * Shared handler for the dialogs: dialogView 2 is the output dialog and 3 the options dialog.
     * The guard passes the options dialog for any position, while the output dialog acts only on
     * position 1.
     */
    override fun onDialog(v: DialogInterface?, position: Int, dialogView: Int) {
        Log.i("###############","onDialog");

        if (dialogView == 3 || position == 1) {
            when (dialogView) {
                2 -> {
                    // The delay is "0" when the field is missing or empty; otherwise its text is
                    // sent as typed.
                    val settingLevelEdt : EditText? = dialogSiteOutput?.timeEdt ?: null
                    var delayTime = "0"
                    if (!(settingLevelEdt?.text?.isEmpty() ?: true)) {
                        delayTime =  settingLevelEdt?.text.toString()
                    }

                    // The output status is flipped next: only "0" becomes "1", and any other
                    // value, including null when no item is set, becomes "0".
                    var item = dialogSiteOutput?.item as SiteOutputBean?
                    // 输出状态取反
                    var control = if (item?.outputStatus == "0") "1" else "0"
                    val context = getContext() ?: return
                    setLoadingVisible(true)
                    // With no item set, an empty output id and isAlarmCloud true are sent.
                    OkHttpClientUtil.outputStatusChange(context, siteNo, areaId, item?.outputId ?: "", control, "", delayTime, item?.isAlarmCloud ?: true,
                        OutputStatusCallback(this@SiteDetailFragment, item, control, delayTime)
                    )
                }
                3 -> {
                    // Position 2 has no branch and does nothing.
                    when (position) {
                        0 -> {
                            //物件权限
                            val intent = Intent(requireContext(), SitePurviewActivity::class.java)
                            intent.putExtra("site", Gson().toJson(singleSiteBean))
                            startActivity(intent)
                        }
                        1 -> {
                            //物件联系人
                            val intent = Intent(requireContext(), SiteContactActivity::class.java)
                            intent.putExtra("previewMode","1")
                            intent.putExtra("site", Gson().toJson(singleSiteBean))
                            startActivity(intent)
                        }
                        3 -> {
                            //快捷服务
                            val intent = Intent(requireContext(), RequestActivity::class.java)
                            intent.putExtra("fixedSiteNo",singleSiteBean?.siteNo ?: "")
                            intent.putExtra("fixedSiteName",singleSiteBean?.siteName ?: "")
                            startActivity(intent)
                        }
                        4 -> {
                            //在线客服
                            showChatActivity()
                        }
                    }
                }
            }
        }
    }

    /**
     * Only moves the selection highlight to the tapped row for data types 0, 1 and 2; other types
     * are ignored, and nothing is opened or sent.
     */
    fun showSiteViewControl(data: SiteDetailInterface) {
        //分支
        if (data.getDataType() == 0) {
            //防区
            singleSelSiteDetailBean?.itemSelected = false
            data.itemSelected = true
            singleSiteAdapter?.notifyDataSetChanged()

            Log.d("SiteDetailInterface--DATA",data.toString())

            singleSelSiteDetailBean = data

        } else if (data.getDataType() == 1) {
            //输出
            singleSelSiteDetailBean?.itemSelected = false
            data.itemSelected = true
            singleSiteAdapter?.notifyDataSetChanged()

            singleSelSiteDetailBean = data

        } else if (data.getDataType() == 2) {
            //报警器
            singleSelSiteDetailBean?.itemSelected = false
            data.itemSelected = true
            singleSiteAdapter?.notifyDataSetChanged()

            singleSelSiteDetailBean = data

        }
    }

    /**
     * Row tap handler: partitions (type 0) go through permission checks to the arm/disarm
     * confirmation, outputs (type 1) open the output dialog, and alarm devices (type 2) open their
     * page after the online and storage permission checks.
     */
    fun showSiteSwitchControl(data: SiteDetailInterface) {
        //分支
        if (data.getDataType() == 0) {
            //防区
            val sitePartData = data as SitePartitionBean
            // Permission A allows both directions and B allows arming only; any other value is
            // refused with a toast.
            if (sitePartData.getPermissionValue() == "A" || sitePartData.getPermissionValue() == "B") {
            } else {
                Toast.makeText(getContext(), "无权限", Toast.LENGTH_LONG).show()
                return
            }

            //状态反转
            var control = !data.isOpen

            // control true means arm, found by inverting the open state. Example: an open
            // partition with permission B gives control false, a disarm, and is refused here.
            if (!control) {
                //如果要撤防但是权限是只布防权限
                if (sitePartData.getPermissionValue() == "B") {
                    Toast.makeText(getContext(), "无权限", Toast.LENGTH_LONG).show()
                    return
                }
            }

            singleSelSiteDetailBean?.itemSelected = false
            data.itemSelected = true
            singleSiteAdapter?.notifyDataSetChanged()

            Log.d("SiteDetailInterface--DATA",data.toString())

            singleSelSiteDetailBean = data

            // 显示身份认证对话框，传递当前操作的防区号
            pendingPartitionNumber = (data as? SitePartitionBean)?.partitionNumber ?: ""
            // The partition number is kept for onActivityResult, since the auth activity returns
            // only a password.
            showArmDisarmConfirmDialog(if (control) REQUEST_IDENTITY_AUTH_ARM else REQUEST_IDENTITY_AUTH_DISARM)
        } else if (data.getDataType() == 1) {
            //输出
            singleSelSiteDetailBean?.itemSelected = false
            data.itemSelected = true
            singleSiteAdapter?.notifyDataSetChanged()

            singleSelSiteDetailBean = data

            dialogSiteOutput?.item = data
            dialogSiteOutput?.siteNo = singleSiteBean?.siteNo ?: ""
            dialogSiteOutput?.areaId = singleSiteBean?.areaId ?: ""
            // Mode 2 matches the dialogView value onDialog checks before sending an output change.
            dialogSiteOutput?.showDialog(requireContext(), 2, data.getName(), data.isOpen)
        } else if (data.getDataType() == 2) {
            //报警器
            singleSelSiteDetailBean?.itemSelected = false
            data.itemSelected = true
            singleSiteAdapter?.notifyDataSetChanged()

            singleSelSiteDetailBean = data

            val acDeviceBean = data as SiteACDeviceBean
            // Offline devices are not opened; online ones still need the storage permission first.
            if (acDeviceBean.things.isOnline) {
                checkACDevicePermission(acDeviceBean)
            } else {
                Toast.makeText(requireContext(),"警云设备不在线",Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * 显示布防/撤防确认对话框
     * @param requestCode 布防或撤防的请求码
     */
    private fun showArmDisarmConfirmDialog(requestCode: Int) {
        // First step of arm/disarm: with a fingerprint or gesture set up it asks for confirmation
        // and starts IdentityAuthActivity for a result under requestCode. Otherwise it offers the
        // settings screen and sends nothing.
        val context = getContext() ?: return

        // 检查生物识别认证是否已配置（指纹认证 OR 手势密码）
        val prefs = context.getSharedPreferences("gesture_prefs" + SharedPrefs.getUserId(context).orEmpty(), Context.MODE_PRIVATE)
        // The preferences file is per user, the prefix plus the user id, or the bare prefix when
        // the id is null; either the fingerprint flag or a non-blank gesture counts as configured.
        val fingerprintEnabled = prefs.getBoolean("fingerprint_enabled", false)
        val gesturePattern = prefs.getString("gesture_pattern", null)
        val hasGestureConfigured = !gesturePattern.isNullOrBlank()
        val hasBiometricConfigured = fingerprintEnabled || hasGestureConfigured

        val message = if (hasBiometricConfigured) {
            when (requestCode) {
                REQUEST_IDENTITY_AUTH_ARM -> "是否进行布防操作？"
                REQUEST_IDENTITY_AUTH_DISARM -> "是否进行撤防操作？"
                else -> "是否进行布撤防操作？"
            }
        } else {
            "您未设置偏好布撤防认证，请设置后再进行操作"
        }

        // 捕获防区名称用于认证对话框显示
        val dialogPartitionName = if (pendingPartitionNumber.isNotBlank()) {
            // 根据防区号查找防区名称
            singleSiteBean?.partList?.find { it.partitionNumber == pendingPartitionNumber }?.name
                ?: (singleSelSiteDetailBean as? SitePartitionBean)?.name
                ?: singleSiteBean?.siteName ?: ""
        } else {
            // The auth title for a site-wide request is the site name. For a partition it falls
            // back in order: the name of the partition with the pending number, the selected
            // partition's name, the site name, then empty.
            singleSiteBean?.siteName ?: ""
        }

        val builder = AlertDialog.Builder(context)
            .setMessage(message)
            .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }

        if (hasBiometricConfigured) {
            builder.setPositiveButton("确定") { _, _ ->
                val intent = Intent(requireContext(), IdentityAuthActivity::class.java)
                // extra_auth_safe tells the auth screen whether this is arming; the same request
                // code comes back in onActivityResult and picks the direction.
                intent.putExtra("extra_auth_safe", requestCode == REQUEST_IDENTITY_AUTH_ARM)
                intent.putExtra("extra_auth_dialog_title", dialogPartitionName)
                startActivityForResult(intent, requestCode)
            }
        } else {
            builder.setPositiveButton("设置") { _, _ ->
                startActivity(Intent(requireContext(), PreferenceArmDisarmSettingActivity::class.java))
            }
        }

        builder.show()
    }

    /**
     * With storage permission the device page opens at once. Otherwise the device is remembered,
     * an explanation banner is shown and request code 3 is issued; the permission callbacks below
     * pick it up from there.
     */
    private fun checkACDevicePermission(acDeviceBean: SiteACDeviceBean) {
        if (getContext() == null) return
        if (EasyPermissions.hasPermissions(requireContext(), *storePermissions)) {
            showACDeviceActivity(acDeviceBean)
        } else {
            selAcDeviceBean = acDeviceBean
            // Do not have permissions, request them now
            val dialog : DialogTopMessage = Utils.showTopMessage(
                requireActivity(),
                resources.getString(R.string.permission_desc),
                resources.getString(R.string.permission_storage),
            )
            topMsgDialog = dialog
            EasyPermissions.requestPermissions(
                this,
                resources.getString(R.string.permission_storage),
                3, *storePermissions
            )
        }
    }

    /**
     * The device is sent as JSON; siteVideoEnabled is added only when a site is loaded, and is
     * empty when the bean has none.
     */
    private fun showACDeviceActivity(acDeviceBean: SiteACDeviceBean) {
        val intent = Intent(requireContext(), SiteACDeviceActivity::class.java)
        intent.putExtra("data",Gson().toJson(acDeviceBean))
        // 传递物件的视频授权信息
        singleSiteBean?.let {
            intent.putExtra("siteVideoEnabled", it.siteVideoEnabled ?: "")
        }
        startActivity(intent)
    }

    fun showSitePartHistory() {
        val intent = Intent(requireContext(), SitePartHistoryActivity::class.java)
        // The string template turns a missing site number into the text "null", not an empty
        // extra.
        intent.putExtra("siteNo","${singleSiteBean?.siteNo}")
        startActivity(intent)
    }

    fun showSiteDetailTotal(type : SiteDataType) {
        // Each string extra comes from a template, so a missing bean or field arrives as "null";
        // the full site JSON is added only when a bean exists.
        val intent = Intent(requireContext(), SiteDetailTotalActivity::class.java)
        intent.putExtra("siteNo","${singleSiteBean?.siteNo}")
        intent.putExtra("areaId","${singleSiteBean?.areaId}")
        intent.putExtra("siteName", "${singleSiteBean?.siteName}")
        intent.putExtra("type","${type.name}")
        if (singleSiteBean != null) {
            intent.putExtra("site",Gson().toJson(singleSiteBean))
        }
        startActivity(intent)
    }

    /**
     * Starts the alarm-cloud chain: server info request, then token login, then loadAlarmDevice,
     * which ends in refreshAlarmCloudUI. A failed request or an unparsable detail goes straight to
     * refreshAlarmCloudUI, so the header and controls are still drawn.
     */
    internal fun initAlarmCloud() {
        //step1: 向后台查询iot服务器的连接信息
        OkHttpClientUtil.getAlarmServerInfo(requireContext(), singleSiteBean?.areaId ?: "", singleSiteBean?.siteNo ?: "", object : NetworkCallback {
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                Log.d(this.javaClass.name, "getAlarmServerInfo onNetworkFail: ${msg}")
                refreshAlarmCloudUI(msg)
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {
                val detailStr = data.optString("detail")
                val alarmInfoType = object : TypeToken<AlarmInfoBean>() {}.type
                val alarmModel: AlarmInfoBean = Gson().fromJson(detailStr, alarmInfoType) ?: return refreshAlarmCloudUI("")
                loginAlarmWithToken(alarmModel)
            }

        })
    }

    /**
     * Login with the site's own credentials: without both user and password it shows a toast and
     * builds the device list from what AlarmManager already holds. Otherwise it logs in and loads
     * devices once login completes.
     */
    private fun loginAlarm(alarmInfo: AlarmInfoBean) {
        if (singleSiteBean?.alarmCloudUser.isNullOrEmpty() || singleSiteBean?.alarmCloudPassword.isNullOrEmpty()){
            //先跳过警云登录
            Toast.makeText(requireContext(),"警云登录信息无效",Toast.LENGTH_LONG).show()
            loadAlarmDevice()
        }else{
            /**
             * 连接警云服务器， 并获取全部警云设备的连接信息
             **/
            //使用物件发送过来的账号登录（这个接口客户端登录）
            AlarmManager.getInstance().login(singleSiteBean?.alarmCloudUser ?: "", singleSiteBean?.alarmCloudPassword ?: "", alarmInfo.ip, alarmInfo.port, object : LoginListener {
                override fun onSucceed() {
                    AlarmManager.getInstance().isLogin = true
                    //登录成功
                    Log.d(this.javaClass.name, "警云Function onSucceed()")
                }

                override fun onFailed(code: Int) {
                    //登录失败
                    Log.d(this.javaClass.name, "警云Function onFailed()")
                }

                override fun onLoginComplete() {
                    Log.d(this.javaClass.name, "警云Function onLoginComplete()")
                    //成功登录警云之后再开始请求警云设备列表
                    loadAlarmDevice()
                }
            })
        }
    }

    /**
     * Turns AlarmManager's device list into site device beans and replaces the bean's device list,
     * unlike loadClaimMock, which appends.
     */
    private fun loadAlarmDevice() {
        val deviceList : List<Things> = AlarmManager.getInstance().getDeviceList()
        val alarmDevices : ArrayList<SiteACDeviceBean> = arrayListOf()
        for (device in deviceList){
            // Only things of type "device" whose part id equals the literal "2000" are kept; each
            // becomes a bean built from the site's id, number, area and permission.
            if (device.getType().equals("device") && device.getPartId() == "2000"){
                //拼装警云设备数据
                alarmDevices.add(SiteACDeviceBean.SiteBeanFromThings(singleSiteBean?.siteId, singleSiteBean?.siteNo, singleSiteBean?.areaId, singleSiteBean?.permission ?: "", device))
            }
        }
        //显示警云设备
        singleSiteBean?.acDeviceList = alarmDevices
        //刷新UI
        refreshAlarmCloudUI("")
    }

    /**
     * onFailed reports a toast through refreshAlarmCloudUI; device loading waits for
     * onLoginComplete.
     */
    private fun loginAlarmWithToken(alarmInfo: AlarmInfoBean) {
        AlarmManager.getInstance().loginWithToken(alarmInfo.token ?: "", alarmInfo.ip, alarmInfo.port, object : LoginListener {
            override fun onSucceed() {
                AlarmManager.getInstance().isLogin = true
                //登录成功
                Log.d(this.javaClass.name, "警云 login onSucceed()")
            }

            override fun onFailed(code: Int) {
                //登录失败
                Log.d(this.javaClass.name, "警云 login onFailed()")
                refreshAlarmCloudUI("警云登录失败")
            }

            override fun onLoginComplete() {
                Log.d(this.javaClass.name, "警云 login onLoginComplete()")
                //成功登录警云之后再开始请求警云设备列表
                loadAlarmDevice()
            }
        })
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults) // BaseFragment hands them to EasyPermissions
    }

    /**
     * EasyPermissions.PermissionCallback 权限申请成功时
     *
     * @param requestCode
     * @param perms
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // For request code 3, the remembered device opens once and is cleared so a later grant
        // does not open it again; the banner is dismissed for any code.
        Log.d(this::class.java.name,"EasyPermissions.PermissionCallback 权限申请成功")
        super.onPermissionsGranted(requestCode, perms) // the chat request (code 4)

        if (requestCode == 3) {
            selAcDeviceBean?.let {
                showACDeviceActivity(it)
                selAcDeviceBean = null
            }
        }

        if (topMsgDialog != null) {
            topMsgDialog!!.dismiss()
            topMsgDialog = null
        }
    }

    /**
     * EasyPermissions.PermissionCallback 权限申请拒绝时
     *
     * @param requestCode
     * @param perms
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only request code 3 can lead to the app settings dialog, and only when a storage
        // permission was permanently denied; a plain denial just closes the banner.
        Log.d(this::class.java.name,"EasyPermissions.PermissionCallback 权限申请拒绝时")
        super.onPermissionsDenied(requestCode, perms)

        //如果权限被拒绝,则进入app设置界面进行授权
        if (requestCode == 3) {
            //当用户拒绝的权限里存在拒绝并不再提示，因此引导用户进入设置页面打开
            if (EasyPermissions.somePermissionPermanentlyDenied(this,storePermissions.toMutableList())){
                AppSettingsDialog.Builder(this)
                    .setTitle(getString(R.string.permission_title))
                    .setRationale(getString(R.string.permission_storage))
                    .build().show()
            }
        }

        if (topMsgDialog != null) {
            topMsgDialog!!.dismiss()
            topMsgDialog = null
        }
    }

    /**
     * Cancelled auth returns early and leaves pendingPartitionNumber as it is; the next control
     * tap overwrites it. On success, the password from the auth screen drives the part control,
     * and the pending number is then cleared.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        val extraPassword = data?.getStringExtra("extra_auth_password") ?: ""
        when (requestCode) {
            REQUEST_IDENTITY_AUTH_ARM -> {
                performPartControlWithStoredPassword(true, pendingPartitionNumber, extraPassword)
                pendingPartitionNumber = ""
            }
            REQUEST_IDENTITY_AUTH_DISARM -> {
                performPartControlWithStoredPassword(false, pendingPartitionNumber, extraPassword)
                pendingPartitionNumber = ""
            }
        }
    }

    /**
     * Sends the arm/disarm request: safe true maps to control "0" and false to "1", and an empty
     * partition number targets the whole site.
     */
    private fun performPartControlWithStoredPassword(safe: Boolean, partitionNumber: String = "", password: String = "") {
        val context = getContext() ?: return
        val siteInfo = singleSiteBean ?: run {
            Toast.makeText(context, "物件信息不存在", Toast.LENGTH_LONG).show()
            return
        }
        val site = siteInfo.siteNo

        val partControl = if (safe) "0" else "1"

        // 锁定刷新：停止定时刷新，并使在途/即将发出的详情刷新回包不再触发任何 UI 更新。
        armDisarmRequestInFlight = true
        // Order matters: the flag is set before stopTimer, so a tick already under way sees it in
        // loadDataAPIByTimer or loadDataAPI. The sequence raise then outdates any detail reply in
        // transit. While the flag stays set, startTimer will not restart polling.
        stopTimer()
        synchronized(this) {
            detailRequestSeq++
            detailRequestInFlight = false
        }
        setLoadingVisible(true)

        // Uses the bean's siteNo and areaId, not the fields set by setParam; PartControlCallback
        // gets this fragment.
        OkHttpClientUtil.partStatusChange(context, site, siteInfo.areaId ?: "", partitionNumber, partControl, password, PartControlCallback(this))
    }

    companion object {
        /**
         * Distinct codes for the auth activity, so onActivityResult can tell arming from
         * disarming.
         */
        private const val REQUEST_IDENTITY_AUTH_ARM = 10011
        private const val REQUEST_IDENTITY_AUTH_DISARM = 10012
    }

}
