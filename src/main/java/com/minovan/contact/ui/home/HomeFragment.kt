/*
 * Shows the home screen's site list, fetched from the server, and switches between three layouts
 * by site count: a filterable list for more than one site, an embedded SiteDetailFragment for
 * exactly one, and an empty view for none. loadDataAPI fetches the sites, stores them in
 * allSiteBeanList on the UI thread, and hands off to refreshUI, which picks the layout. In the
 * multi-site layout, startSearch rebuilds siteBeanList from allSiteBeanList using the search text
 * and filterStatus, and a Timer re-fetches statuses every 2000 ms while the fragment is resumed. A
 * second request fills two banners. A camera-permission flow starts a scan screen whose result
 * opens ScanResultActivity.
 */
package com.minovan.contact.ui.home

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.base.BaseFragment
import com.minovan.contact.bean.BannerBean
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.ui.user.ScanActivity
import com.minovan.contact.ui.user.ScanResultActivity
import com.minovan.contact.ui.web.WebActivity
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.StringUtils
import com.minovan.contact.util.Utils
import com.minovan.contact.util.refresh.SwipeRefreshLayout
import com.minovan.contact.widget.ClearEditText
import com.minovan.contact.widget.DialogSiteOutput
import com.minovan.contact.widget.DialogSitePart
import com.minovan.contact.widget.GodFinger
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import com.youth.banner.indicator.CircleIndicator

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Listens for pull-to-refresh, the two site dialogs, the embedded SiteDetailFragment and
 * EasyPermissions results, so all these callbacks come back into this fragment. Only one
 * AppBarLayout offset listener (multi or single) is attached at a time; each layout switch
 * detaches the other before attaching its own.
 */
class HomeFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, DialogSitePart.OnDialogListener,
    DialogSiteOutput.OnDialogListener, SiteDetailFragment.OnSiteDetailFragmentListener,
    EasyPermissions.PermissionCallbacks {

    /**
     * Created in onCreateView with this fragment as listener, so confirm taps come back through
     * onDialog.
     */
    private var dialogSitePart: DialogSitePart? = null
    private var dialogSiteOutput: DialogSiteOutput? = null
    /**
     * Two banners are bound in initBanner, one in the multi-site layout and one in the single
     * layout; both read the same bannerBeanList.
     */
    private var bannerView: Banner<BannerBean, BannerImageAdapter<BannerBean>>? = null

    private var bannerViewSingle: Banner<BannerBean, BannerImageAdapter<BannerBean>>? = null

    /**
     * Swipe layouts start disabled; an AppBarLayout offset listener enables them only while the
     * matching app bar is at offset 0.
     */
    private var mutiSwipeLayout: SwipeRefreshLayout? = null
    private var singleSwipeLayout: SwipeRefreshLayout? = null
    private var appBarLayout: AppBarLayout? = null // 添加 AppBarLayout 引用
    private var offsetChangedListener: AppBarLayout.OnOffsetChangedListener? = null // 添加监听器引用
    private var singleAppBarLayout: AppBarLayout? = null
    private var singleOffsetChangedListener: AppBarLayout.OnOffsetChangedListener? = null

    /**
     * Shows or hides the centered loading overlay for the embedded detail fragment; called through
     * onSiteDetailLoadingChanged.
     */
    private fun setHomeCenterLoadingVisible(visible: Boolean) {
        requireView().findViewById<ConstraintLayout>(R.id.home_loading_layout)
            ?.visibility = if (visible) View.VISIBLE else View.GONE
        requireView().findViewById<ProgressBar>(R.id.home_loading_progress)
            ?.visibility = if (visible) View.VISIBLE else View.GONE
        if (visible) {
            // Raises the overlay above its siblings so later-added views do not cover the spinner.
            requireView().findViewById<ConstraintLayout>(R.id.home_loading_layout)
                ?.bringToFront()
        }
    }

    /**
     * Paired with onResume: activeCount drops here and the polling timer is cancelled, so no
     * status requests run while the fragment is stopped.
     */
    override fun onStop() {
        super.onStop()
        activeCount--
        stopTimer()
    }

    /**
     * activeCount must be above zero before startTimer will schedule anything, so it is raised
     * before the timer check.
     */
    override fun onResume() {
        super.onResume()
        activeCount++
        if (allSiteBeanList.size>1) {
            startTimer()
        }
    }

    /**
     * Detaches both offset listeners so neither app bar keeps a callback that reaches this
     * fragment's swipe layouts after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 移除监听器
        offsetChangedListener?.let { listener ->
            appBarLayout?.removeOnOffsetChangedListener(listener)
        }
        offsetChangedListener = null
        appBarLayout = null
        // 移除监听器
        singleOffsetChangedListener?.let { listener ->
            singleAppBarLayout?.removeOnOffsetChangedListener(listener)
        }
        singleOffsetChangedListener = null
        singleAppBarLayout = null
    }

    /**
     * Builds the dialogs and sets the shared action bar's custom view before inflating; needs a
     * non-null activity because of the !! calls.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // activity!! throws if the fragment is not attached when the view is created.
        dialogSitePart = DialogSitePart(activity!!)
        dialogSitePart!!.setOnDialogListener(this)

        dialogSiteOutput = DialogSiteOutput(activity!!)
        dialogSiteOutput!!.setOnDialogListener(this)

        // GodFinger.bar is shared across screens, so each creation of this view sets the home
        // action bar layout again.
        val actionBar = GodFinger.bar
        actionBar.setCustomView(R.layout.action_bar_home)
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

        // Each new view starts with no status filter, matching the unhighlighted header buttons
        // drawn by refreshStatusButton.
        filterStatus = 0
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    /**
     * Order matters: initView starts both network requests, initStatusView wires the filter
     * buttons, and initMutiSiteView creates siteAdapter that startSearch later notifies.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initView()

        initStatusView()

        initMutiSiteView()

    }

    /**
     * Starts the banner request, prepares the single-site swipe layout, then starts the site
     * request; each request fills its own list and updates the UI when it returns.
     */
    private fun initView() {
        loadBannerAPI()



        singleSwipeLayout = view?.findViewById(R.id.single_swipe_refresh_layout)
        singleSwipeLayout?.setOnRefreshListener(this)
        singleSwipeLayout?.setColor(
            android.R.color.holo_blue_bright, android.R.color.holo_green_light,
            android.R.color.holo_orange_light, android.R.color.holo_red_light
        ) //可设置多种颜色
        singleSwipeLayout?.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START)   //从顶部下来
        singleSwipeLayout?.setLoadNoFull(false)
        // Stays disabled until setupSingleAppBarRefreshGate attaches an offset listener that
        // enables it at the top.
        singleSwipeLayout?.setEnabled(false)

        // 数据加载
        loadDataAPI()
    }

    /**
     * Attaches the single-layout app bar listener so pull-to-refresh works only when that bar is
     * fully expanded; removing the previous listener first keeps repeated calls from stacking
     * listeners.
     */
    private fun setupSingleAppBarRefreshGate() {
        singleAppBarLayout = view?.findViewById(R.id.single_appbar)

        // 移除之前的监听器（如果存在）
        singleOffsetChangedListener?.let { listener ->
            singleAppBarLayout?.removeOnOffsetChangedListener(
                listener
            )
        }

        // 创建新的监听器（需要重新添加）
        singleOffsetChangedListener =
            AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                val isAtTop = verticalOffset == 0
                // Example: offset 0 enables refresh; offset -48 (bar partly collapsed) disables
                // it, so a downward drag scrolls the bar instead of refreshing.
                singleSwipeLayout?.isEnabled = isAtTop
                Log.d(
                    "HomeFragment",
                    "Single AppBar offset: $verticalOffset, totalScrollRange: ${appBarLayout.totalScrollRange}, isAtTop: $isAtTop"
                )
            }

        // 重新添加监听器
        singleAppBarLayout?.addOnOffsetChangedListener(singleOffsetChangedListener)
    }

    /**
     * The banner adapters hold this list object itself, so it is changed in place (clear then
     * addAll) and never reassigned.
     */
    private var bannerBeanList = ArrayList<BannerBean>()
    /**
     * Binds both banners to bannerBeanList; it is called from showBannerData after the list is
     * filled, and attaching a lifecycle observer lets the banner follow this fragment's lifecycle.
     */
    private fun initBanner() {
        bannerView =
            view?.findViewById(R.id.home_banner_muti)

        bannerView?.run {
            // Each bound page loads data.img with Glide using 32-pixel rounded corners and sends
            // taps to showBannerDetail with the page position.
            setAdapter(object : BannerImageAdapter<BannerBean>(bannerBeanList) {
                override fun onBindView(
                    holder: BannerImageHolder,
                    data: BannerBean,
                    position: Int,
                    size: Int
                ) {
                    //图片加载自己实现
                    val requestOptions = RequestOptions().transform(RoundedCorners(32))
                    val cornerTransform = requestOptions.transform(CenterCrop(), RoundedCorners(32))
                    Log.i("HomeFragment", "transform " + cornerTransform)
                    // Glide.with(holder.itemView) ties the image request to the item view's
                    // lifecycle.
                    Glide.with(holder.itemView)
                        .load(data.img)
                        .apply(requestOptions) // 添加圆角变换
                        .into(holder.imageView)
                    holder.imageView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            showBannerDetail(position)
                        }
                    })
                }
            }).addBannerLifecycleObserver(this@HomeFragment)
                .setIndicator(CircleIndicator(activity))
        }

        // Same binding as the multi-site banner, for the banner in the single layout.
        bannerViewSingle =
            view?.findViewById(R.id.home_banner)

        bannerViewSingle?.run {
            setAdapter(object : BannerImageAdapter<BannerBean>(bannerBeanList) {
                override fun onBindView(
                    holder: BannerImageHolder,
                    data: BannerBean,
                    position: Int,
                    size: Int
                ) {
                    //图片加载自己实现
                    val requestOptions = RequestOptions().transform(RoundedCorners(32))
                    val cornerTransform = requestOptions.transform(CenterCrop(), RoundedCorners(32))
                    Glide.with(holder.itemView)
                        .load(data.img)
                        .apply(requestOptions) // 添加圆角变换
                        .into(holder.imageView)
                    holder.imageView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            showBannerDetail(position)
                        }
                    })

                }
            }).addBannerLifecycleObserver(this@HomeFragment)
                .setIndicator(CircleIndicator(activity))
        }
    }
    /**
     * An empty msg means the data loaded and the banners are bound; any other msg is shown as a
     * toast. Nothing happens if the fragment is no longer visible when the UI thread runs this.
     */
    private fun showBannerData(msg: String) {
        activity?.runOnUiThread {
            if (isVisible) {
                if (msg.isEmpty()) {
                    initBanner()
                } else {
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * index is a banner page position and maps directly into bannerBeanList; banners with no url,
     * or an empty one, ignore taps.
     */
    fun showBannerDetail(index: Int) {
        val checkBean: BannerBean = bannerBeanList[index]

        if (checkBean.url != null && checkBean.url!!.length > 0) {
            val webIntent = Intent(activity, WebActivity::class.java)
            webIntent.putExtra("title", "详情")
            webIntent.putExtra("url", "" + checkBean.url)
            startActivity(webIntent)
        }

    }

    /**
     * Fetches banner data; the success path replaces bannerBeanList and then binds the banners
     * through showBannerData.
     */
    private fun loadBannerAPI() {
        //请求banner数据
        OkHttpClientUtil.getBannerList(requireActivity(), 2, object : NetworkCallback {
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                Log.d(javaClass.name, "onNetworkFail: $msg")
                showBannerData(msg)
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {
                val po = data.optString("list")
                val type = object : TypeToken<ArrayList<BannerBean>>() {
                }.type
                // A null result from Gson becomes an empty list, so the banner list is cleared
                // rather than left with old items.
                val blist = Gson().fromJson<ArrayList<BannerBean>>(po, type) ?: arrayListOf()
                bannerBeanList.clear()
                bannerBeanList.addAll(blist)
                showBannerData("")
            }
        })
    }

    /**
     * Handles the scan screen's result; request code 5 matches startActivityForResult in
     * showScanActivity and onPermissionsGranted, and only result code 1 is acted on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Example: ScanActivity returns code 1 with extra "data"; that text is forwarded as
        // "result". If the extra is missing, a fallback message is sent instead.
        if (requestCode == 5 && resultCode == 1) {
            val content = data?.getStringExtra("data")
            val scanResultIntent = Intent(activity, ScanResultActivity::class.java)
            scanResultIntent.putExtra("result", content ?: "扫描异常")
            startActivity(scanResultIntent)
        }
    }

    /**
     * Called by both site dialogs: dialogView tells which dialog it was and position 1 is the
     * confirm button, and both give the same toast.
     */
    override fun onDialog(v: DialogInterface?, position: Int, dialogView: Int) {
        Log.i("###############", "onDialog")

        when (dialogView) {
            1 -> {
                if (position == 1) {//点击了确定
                    Toast.makeText(activity, "请求发送成功", Toast.LENGTH_LONG).show()
                }
            }
            2 -> {
                if (position == 1) {//点击了确定
                    Toast.makeText(activity, "请求发送成功", Toast.LENGTH_LONG).show()
                }
            }
        }
    }


    /*
     *
     * 公用变量
     */

    private var total = 0
    /**
     * Full site list from the last successful fetch; it is replaced only on the UI thread, and
     * siteBeanList is always rebuilt from it.
     */
    private var allSiteBeanList = ArrayList<SiteBean>()
    /**
     * Filtered list backing siteAdapter; the adapter holds this object, so it is rebuilt in place
     * by startSearch.
     */
    private var siteBeanList = ArrayList<SiteBean>()
    /**
     * Reset to 1 along with total on every pull-to-refresh.
     */
    private var page = 1
    private var searchKey = ""

    /**
     * Highlights the header button whose number equals filterStatus and resets the other two.
     * Example: filterStatus 2 highlights the part button only; 0 leaves all three normal.
     */
    private fun refreshStatusButton() {
        val highLightOff = Color.parseColor("#034583")
        val normalColor = Color.parseColor("#2B2A3A")

        // Returns early when the fragment is detached, since requireContext below would throw.
        if (context == null) {
            return
        }

        if (filterStatus == 1) {
            requireView().findViewById<ConstraintLayout>(R.id.list_muti_header_all_layout)
                .background =
                ContextCompat.getDrawable(requireContext(), R.drawable.home_site_part_round_sel)
            requireView().findViewById<TextView>(R.id.list_muti_header_all_tv)
                .setTextColor(highLightOff)
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.list_muti_header_all_layout)
                .background =
                ContextCompat.getDrawable(requireContext(), R.drawable.home_site_part_round_normal)
            requireView().findViewById<TextView>(R.id.list_muti_header_all_tv)
                .setTextColor(normalColor)
        }
        if (filterStatus == 2) {
            requireView().findViewById<ConstraintLayout>(R.id.list_muti_header_part_layout)
                .background =
                ContextCompat.getDrawable(requireContext(), R.drawable.home_site_part_round_sel)
            requireView().findViewById<TextView>(R.id.list_muti_header_part_tv)
                .setTextColor(highLightOff)
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.list_muti_header_part_layout)
                .background =
                ContextCompat.getDrawable(requireContext(), R.drawable.home_site_part_round_normal)
            requireView().findViewById<TextView>(R.id.list_muti_header_part_tv)
                .setTextColor(normalColor)
        }
        if (filterStatus == 3) {
            requireView().findViewById<ConstraintLayout>(R.id.list_muti_header_no_layout)
                .background =
                ContextCompat.getDrawable(requireContext(), R.drawable.home_site_part_round_sel)
            requireView().findViewById<TextView>(R.id.list_muti_header_no_tv)
                .setTextColor(highLightOff)
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.list_muti_header_no_layout)
                .background =
                ContextCompat.getDrawable(requireContext(), R.drawable.home_site_part_round_normal)
            requireView().findViewById<TextView>(R.id.list_muti_header_no_tv)
                .setTextColor(normalColor)
        }

    }


    /**
     * Sets up the multi-site swipe layout, the RecyclerView over siteBeanList, and the search box,
     * whose text edits, search button and Enter key all lead to startSearch.
     */
    private fun initMutiSiteView() {
        mutiSwipeLayout = view?.findViewById(R.id.muti_swipe_refresh_layout)
        mutiSwipeLayout?.setOnRefreshListener(this)
        mutiSwipeLayout?.setColor(
            android.R.color.holo_blue_bright, android.R.color.holo_green_light,
            android.R.color.holo_orange_light, android.R.color.holo_red_light
        ) //可设置多种颜色
        mutiSwipeLayout?.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START)   //从顶部下来
        mutiSwipeLayout?.setLoadNoFull(false)
        // Enabled later by the offset listener attached in showMutiSiteUI.
        mutiSwipeLayout?.setEnabled(false)

        // showSiteDetail indexes siteBeanList, the same list the adapter shows, so click positions
        // match the filtered rows.
        siteAdapter = HomeSiteAdapter(siteBeanList)
        siteAdapter!!.setOnItemClickListener(object : HomeSiteAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                showSiteDetail(position)
            }
        })

        requireView().findViewById<RecyclerView>(R.id.home_muti_list_view).adapter = siteAdapter
        requireView().findViewById<RecyclerView>(R.id.home_muti_list_view).layoutManager =
            LinearLayoutManager(
                activity, LinearLayoutManager.VERTICAL, false
            )
        // Nested scrolling is off, leaving scroll coordination with the app bar to the enclosing
        // layout.
        requireView().findViewById<RecyclerView>(R.id.home_muti_list_view).isNestedScrollingEnabled =
            false

        requireView().findViewById<ImageButton>(R.id.list_muti_search_btn)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    hideKeyboard()
                    startSearch()
                }
            })
        requireView().findViewById<ClearEditText>(R.id.list_muti_search_tv)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    Log.d("Home", "beforeTextChanged")
                }

                override fun onTextChanged(
                    s: CharSequence, start: Int, before: Int, count: Int
                ) {
                    Log.d("Home", "onTextChanged")
                }

                // Every edit stores the full text in searchKey and filters again, so the list
                // updates as the user types.
                override fun afterTextChanged(s: Editable) {
                    Log.d("Home", "afterTextChanged")
                    searchKey =
                        requireView().findViewById<ClearEditText>(R.id.list_muti_search_tv).text.toString()
                    startSearch()
                }
            })


        requireView().findViewById<ClearEditText>(R.id.list_muti_search_tv)
            .setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                    // Returns false even after handling Enter, so the key event still goes on to
                    // the view's default handling.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        hideKeyboard()
                        startSearch()
                    }
                    return false
                }
            })
    }

    /**
     * Set only when showScanActivity asks for camera permission, so onPermissionsGranted opens the
     * scan screen only for that request.
     */
    private var shouldOpenScanPage: Boolean = false

    /**
     * Shows the multi-site layout, moves pull-to-refresh gating from the single app bar to the
     * multi app bar, refilters the list, recounts statuses and starts polling. Also called after
     * every successful poll, so it must stay safe to repeat.
     */
    private fun showMutiSiteUI() {

        requireView().findViewById<ConstraintLayout>(R.id.list_muti_header_layout).visibility =
            View.VISIBLE
        requireView().findViewById<SwipeRefreshLayout>(R.id.single_swipe_refresh_layout).visibility =
            View.INVISIBLE
        requireView().findViewById<SwipeRefreshLayout>(R.id.muti_swipe_refresh_layout).visibility =
            View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.list_single_layout).visibility =
            View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.list_null_layout).visibility =
            View.INVISIBLE

        // Detaches the single-layout listener so it no longer toggles singleSwipeLayout while that
        // layout is hidden.
        singleOffsetChangedListener?.let { listener ->
            singleAppBarLayout?.removeOnOffsetChangedListener(
                listener
            )
        }
        singleOffsetChangedListener = null
        singleAppBarLayout = null

        // Removing any earlier listener before adding a new one keeps repeated calls, such as one
        // per poll, from stacking listeners.
        appBarLayout = view?.findViewById(R.id.muti_appbar)
        offsetChangedListener?.let { listener ->
            appBarLayout?.removeOnOffsetChangedListener(
                listener
            )
        }

        offsetChangedListener =
            AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                val isAtTop = verticalOffset == 0
                val offset = kotlin.math.abs(verticalOffset)
                val totalRange = appBarLayout.totalScrollRange

                // 简单的判断：如果在顶部，启用刷新
                mutiSwipeLayout?.isEnabled = isAtTop

                // 调试信息
                Log.d(
                    "HomeFragment",
                    "AppBar offset: $verticalOffset, totalScrollRange: ${appBarLayout.totalScrollRange}, isAtTop: $isAtTop, isEnabled: ${isAtTop}"
                )

            }
        // Same top-only rule as the single layout: mutiSwipeLayout is enabled only at offset 0.
        appBarLayout?.addOnOffsetChangedListener(offsetChangedListener)


        // Rebuilds siteBeanList from the latest allSiteBeanList with the current search text and
        // filter.
        startSearch()

        // Counts cover allSiteBeanList, not the filtered list, so the header numbers ignore the
        // search and filter. Statuses other than 1 to 3 are not counted.
        var countAll = 0
        var countPart = 0
        var countNo = 0
        for (i in 0 until allSiteBeanList.size) {
            val po = allSiteBeanList[i]
            when (po.status) {
                1 -> {
                    countAll++
                }
                2 -> {
                    countPart++
                }
                3 -> {
                    countNo++
                }
            }
        }

        // Called from the UI thread, Activity.runOnUiThread runs this block immediately rather
        // than queuing it.
        activity?.runOnUiThread {
            requireView().findViewById<TextView>(R.id.list_muti_header_all_count_tv).text =
                "" + countAll
            requireView().findViewById<TextView>(R.id.list_muti_header_part_count_tv).text =
                "" + countPart
            requireView().findViewById<TextView>(R.id.list_muti_header_no_count_tv).text =
                "" + countNo

            siteAdapter?.notifyDataSetChanged()

            mutiSwipeLayout?.setRefreshing(false)
            singleSwipeLayout?.setRefreshing(false)

            // Has no effect if a timer is already scheduled, so calling this after each poll does
            // not add more timers.
            startTimer()
        }
    }


    /**
     * Shows the single-site layout and passes the one site's number, area and name to the embedded
     * SiteDetailFragment; singleSiteBean must be set before this runs.
     */
    private fun initSingleSiteView() {

        // 移除之前的监听器（如果存在）
        offsetChangedListener?.let { listener ->
            appBarLayout?.removeOnOffsetChangedListener(
                listener
            )
        }
        offsetChangedListener = null

        // Gives the single layout its own top-only refresh gate now that the multi listener is
        // gone.
        setupSingleAppBarRefreshGate()

        requireView().findViewById<ConstraintLayout>(R.id.list_muti_header_layout).visibility =
            View.INVISIBLE
        requireView().findViewById<SwipeRefreshLayout>(R.id.single_swipe_refresh_layout).visibility =
            View.VISIBLE
        requireView().findViewById<SwipeRefreshLayout>(R.id.muti_swipe_refresh_layout).visibility =
            View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.list_single_layout).visibility =
            View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.list_null_layout).visibility =
            View.INVISIBLE


        singleSwipeLayout?.setRefreshing(false)

        // 传递数据给 Fragment
        val siteNo = singleSiteBean?.siteNo ?: ""
        // Missing fields become empty strings, so setParam always receives non-null values.
        val areaID = singleSiteBean?.areaId ?: ""
        val siteName = singleSiteBean?.siteName ?: ""

        // 获取 Fragment 实例并设置参数
        singleSiteFragment =
            childFragmentManager.findFragmentById(R.id.list_single_fragment) as SiteDetailFragment?
        singleSiteFragment?.setListener(this)
        // The fragment is found by id in the child fragment manager; if it is absent, the safe
        // calls skip both setListener and setParam.
        singleSiteFragment?.setParam(siteNo, areaID, siteName, true)
    }

    /**
     * Shown when the site list is empty; the header stays visible above the empty view and the
     * single layout's refresh gate is used.
     */
    private fun showNullSiteView() {

        // 移除之前的监听器（如果存在）
        offsetChangedListener?.let { listener ->
            appBarLayout?.removeOnOffsetChangedListener(
                listener
            )
        }
        offsetChangedListener = null

        setupSingleAppBarRefreshGate()

        requireView().findViewById<ConstraintLayout>(R.id.list_muti_header_layout).visibility =
            View.VISIBLE
        requireView().findViewById<SwipeRefreshLayout>(R.id.single_swipe_refresh_layout).visibility =
            View.VISIBLE
        requireView().findViewById<SwipeRefreshLayout>(R.id.muti_swipe_refresh_layout).visibility =
            View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.list_single_layout).visibility =
            View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.list_null_layout).visibility =
            View.VISIBLE


        singleSwipeLayout?.setRefreshing(false)

    }

    /**
     * Gives each header button its filter number (1, 2, 3) and draws the starting highlight.
     */
    private fun initStatusView() {
        requireView().findViewById<ConstraintLayout>(R.id.list_muti_header_all_layout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    changeFilterStatus(1)
                }
            })
        requireView().findViewById<ConstraintLayout>(R.id.list_muti_header_part_layout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    changeFilterStatus(2)
                }
            })
        requireView().findViewById<ConstraintLayout>(R.id.list_muti_header_no_layout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    changeFilterStatus(3)
                }
            })

        refreshStatusButton()
    }

    /**
     * 0 means no filter; 1 to 3 are set by the header buttons through changeFilterStatus.
     */
    private var filterStatus = 0

    /**
     * Tapping the active button clears the filter. Example: filterStatus 2, tap 2 gives 0; tap 3
     * gives 3.
     */
    private fun changeFilterStatus(selectStatus: Int) {
        if (filterStatus == selectStatus) {
            filterStatus = 0
        } else {
            filterStatus = selectStatus
        }

        refreshStatusButton()

        startSearch()
    }

    //检查状态列表过虑条件
    private fun isValidStatus(status: Int): Boolean {

        // With no filter every status passes; otherwise status must equal filterStatus for values
        // 1 to 4, and any other status is rejected.
        if (filterStatus == 0) {
            return true
        }
        when (status) {
            1 -> {
                if (filterStatus == 1) {
                    return true
                }
            }
            2 -> {
                if (filterStatus == 2) {
                    return true
                }
            }
            3 -> {
                if (filterStatus == 3) {
                    return true
                }
            }
            4 -> {
                if (filterStatus == 4) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Rebuilds siteBeanList from allSiteBeanList, keeping sites whose name contains searchKey and
     * whose status passes isValidStatus, then switches between the list and the empty view.
     */
    private fun startSearch() {

        // Text with emoji shows a toast and returns before the clear, so the list keeps its
        // previous contents.
        val keyLength = searchKey.length
        if (keyLength > 0) {
            if (StringUtils.hasEmoji(searchKey)) {
                Toast.makeText(context, resources.getString(R.string.please_input_noemoji), Toast.LENGTH_SHORT)
                    .show()
                return
            }
        }

        siteBeanList.clear()
        // An empty key keeps every site that passes the status filter.
        if (searchKey.isEmpty()) {
            for (po in allSiteBeanList) {
                if (isValidStatus(po.status)) {
                    siteBeanList.add(po)
                }
            }
        } else {

            for (po in allSiteBeanList) {
                // Matching is a case-sensitive substring test; a null site name counts as empty,
                // so it never matches a non-empty key.
                val siteNameLocal: String = po.siteName ?: ""
                if (siteNameLocal.contains(searchKey) && isValidStatus(po.status)) {
                    siteBeanList.add(po)
                }
            }

        }

        // With no matches, the list is hidden and the empty view shown; otherwise the reverse.
        if (siteBeanList.size == 0) {
            requireView().findViewById<ConstraintLayout>(R.id.swipe_muti_empty).visibility =
                View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.home_muti_list_view).visibility =
                View.GONE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.swipe_muti_empty).visibility =
                View.GONE
            requireView().findViewById<RecyclerView>(R.id.home_muti_list_view).visibility =
                View.VISIBLE
        }

        siteAdapter?.notifyDataSetChanged()
    }

    /**
     * Shows the spinner only on the swipe layout that is visible, resets paging, and reloads all
     * sites; the spinners stop when the new data is drawn.
     */
    override fun onRefresh() {
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.muti_swipe_refresh_layout).visibility == View.VISIBLE) {
            mutiSwipeLayout?.setRefreshing(true)
        }
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.single_swipe_refresh_layout).visibility == View.VISIBLE) {
            singleSwipeLayout?.setRefreshing(true)
        }
        page = 1
        total = 0

        loadDataAPI()
    }

    /**
     * Shows the loading overlay and fetches the site list; both callbacks end in refreshUI, which
     * hides the overlay and picks the layout.
     */
    private fun loadDataAPI() {
        requireView().findViewById<ConstraintLayout>(R.id.home_loading_layout)?.visibility =
            View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.home_loading_layout)?.bringToFront()
        requireView().findViewById<ProgressBar>(R.id.home_loading_progress).visibility =
            View.VISIBLE

        // The application context is passed so the request does not hold the activity. Results are
        // posted back through runOnUiThread, where the list changes and refreshUI runs.
        OkHttpClientUtil.getSitesWithParts(requireContext().applicationContext, object : NetworkCallback {
            // On failure, both stored site flags are cleared and the error text is passed to
            // refreshUI to be shown as a toast.
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                Log.d(javaClass.name, "onNetworkFail: $msg")
                // The callback can arrive after the fragment is detached, so the prefs are written
                // only while a context exists.
                if (context != null) {
                    SharedPrefs.setHasSite(context!!, "")
                    SharedPrefs.setHuanxinSite(context!!, "")
                }
                refreshUI(msg)
            }

            // Each site's status is computed on the callback thread before the list is posted to
            // the UI thread.
            override fun onNetworkSuccess(url: String, data: JSONObject) {
                //首页获取列表
                total = data.optInt("totalCount")
                val po = data.optString("list")
                val type = object : TypeToken<ArrayList<SiteBean>>() {
                }.type
                // A null result from Gson becomes an empty list, which leads to the empty-site
                // view.
                val blist = Gson().fromJson<ArrayList<SiteBean>>(po, type) ?: arrayListOf()
                for (i in 0 until blist.size) {
                    val siteBean = blist[i]
                    siteBean.computeSiteStatus()
                }
                // the site list changes on the UI thread only, where the shown list is filtered from it
                activity?.runOnUiThread {
                    allSiteBeanList.clear()
                    allSiteBeanList.addAll(blist)
                    if (context != null) {
                        if (blist.isNotEmpty()) {
                            SharedPrefs.setHasSite(context!!, "1")
                            val siteBean = allSiteBeanList[0]
                            // Example: siteNo "A1" and siteName "Depot" are stored as "[A1]Depot";
                            // only the first site in the list is recorded.
                            val siteDesc = "[" + siteBean.siteNo + "]" + siteBean.siteName
                            SharedPrefs.setHuanxinSite(context!!, siteDesc)
                        } else {
                            SharedPrefs.setHasSite(context!!, "")
                            SharedPrefs.setHuanxinSite(context!!, "")
                        }

                    }
                    refreshUI("")
                }
            }
        })
    }

    /**
     * An empty msg selects the layout by site count: more than 1 gives the list, exactly 1 the
     * embedded detail, 0 the empty view. A non-empty msg hides the loading UI, stops both spinners
     * and shows msg as a toast.
     */
    fun refreshUI(msg: String) {
        if (msg.isEmpty()) {
            if (allSiteBeanList.size > 1) {
                activity?.runOnUiThread {
                    // Skips drawing when the fragment is no longer visible, since the views may be
                    // gone by the time this runs.
                    if (!isVisible) return@runOnUiThread
                    requireView().findViewById<ProgressBar>(R.id.home_loading_progress).visibility =
                        View.INVISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.home_loading_layout)
                        ?.visibility = View.GONE
                    showMutiSiteUI()
                }
            } else if (allSiteBeanList.size == 1) {
                // Sets singleSiteBean before refreshAlarmCloudUI, because initSingleSiteView reads
                // it.
                singleSiteBean = allSiteBeanList[0]
                refreshAlarmCloudUI("")
            } else {
                activity?.runOnUiThread {
                    if (!isVisible) return@runOnUiThread
                    requireView().findViewById<ProgressBar>(R.id.home_loading_progress).visibility =
                        View.INVISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.home_loading_layout)
                        ?.visibility = View.GONE
                    showNullSiteView()
                }
            }
        } else {
            activity?.runOnUiThread {
                if (!isVisible) return@runOnUiThread
                requireView().findViewById<ProgressBar>(R.id.home_loading_progress).visibility =
                    View.INVISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.home_loading_layout)
                    ?.visibility = View.GONE
                mutiSwipeLayout?.setRefreshing(false)
                singleSwipeLayout?.setRefreshing(false)
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
        }

    }

    /**
     * Hides the loading overlay and spinners, then builds the single-site layout; msg is shown as
     * a toast only when non-empty.
     */
    private fun refreshAlarmCloudUI(msg: String) {
        activity?.runOnUiThread {
            if (!isVisible) return@runOnUiThread
            requireView().findViewById<ProgressBar>(R.id.home_loading_progress)?.visibility = View.INVISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.home_loading_layout)?.visibility =
                View.GONE
            mutiSwipeLayout?.setRefreshing(false)
            singleSwipeLayout?.setRefreshing(false)

            initSingleSiteView()

            if (msg.isNotEmpty()) {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
            }
        }

    }

    /**
     * Created in initMutiSiteView over siteBeanList; null before that, so calls on it use safe
     * access.
     */
    private var siteAdapter: HomeSiteAdapter? = null
    /**
     * The one site shown when the list has exactly one entry; set in refreshUI.
     */
    private var singleSiteBean: SiteBean? = null
    /**
     * Taken from the child fragment manager each time the single layout is built.
     */
    private var singleSiteFragment: SiteDetailFragment? = null


    /**
     * index is a row position in the filtered siteBeanList; opens SiteDetailActivity with that
     * site's number, area and name as strings.
     */
    fun showSiteDetail(index: Int) {

        val checkBean: SiteBean = siteBeanList[index]
        val detailIntent = Intent(activity, SiteDetailActivity::class.java)
        detailIntent.putExtra("siteNo", "" + checkBean.siteNo)
        detailIntent.putExtra("areaId", "" + checkBean.areaId)
        detailIntent.putExtra("siteName", "" + checkBean.siteName)
        startActivity(detailIntent)
    }


    /**
     * Non-null only while polling is scheduled; stopTimer resets it so startTimer can schedule
     * again.
     */
    private var statusTimer: Timer? = null
    /**
     * Raised in onResume and lowered in onStop; startTimer schedules only while it is above zero.
     */
    private var activeCount = 0


    /**
     * Schedules loadSitesStatusAPI every 2000 ms after a 2000 ms delay, on the Timer's background
     * thread; needs more than one site, a positive activeCount and no existing timer.
     */
    private fun startTimer() {
        if (allSiteBeanList.size <= 1) return
        if (activeCount > 0) {
            val timerTask = object : TimerTask() {
                override fun run() {
                    loadSitesStatusAPI()
                    Log.i("HomeFragment", "定时器执行一次")
                }
            }
            if (statusTimer == null) {
                statusTimer = Timer()
                // Example: scheduled at t=0, the first poll runs at 2000 ms, then about every 2000
                // ms until stopTimer cancels it.
                statusTimer?.schedule(timerTask, 2000, 2000) // 延时2000ms后执行，2000ms执行一次
            }
        }
    }

    /**
     * Cancelling drops the scheduled task; clearing the field lets the next startTimer create a
     * new Timer.
     */
    private fun stopTimer() {
        statusTimer?.let {
            it.cancel()
            statusTimer = null
        }
    }

    /**
     * Runs on the Timer thread: fetches the sites again and, on success, replaces allSiteBeanList
     * on the UI thread and redraws the matching layout.
     */
    private fun loadSitesStatusAPI() {

        // Returns when the fragment is detached, since requireContext would throw on this
        // background thread.
        if (context == null) {
            return
        }
        OkHttpClientUtil.getSitesWithParts(requireContext().applicationContext, object : NetworkCallback {
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                Log.d(javaClass.name, "onNetworkFail: $msg")
                // Has no effect while the timer exists, so a failed poll just waits for the next
                // scheduled run.
                startTimer()
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {
                total = data.optInt("totalCount")
                val po = data.optString("list")
                val type = object : TypeToken<ArrayList<SiteBean>>() {
                }.type
                val blist = Gson().fromJson<ArrayList<SiteBean>>(po, type) ?: arrayListOf()
                for (i in 0 until blist.size) {
                    val siteBean = blist[i]
                    siteBean.computeSiteStatus()
                }
                // the site list changes on the UI thread only, where the shown list is filtered from it
                activity?.runOnUiThread {
                    allSiteBeanList.clear()
                    allSiteBeanList.addAll(blist)

                    // Runs only after allSiteBeanList has been replaced, so the layout choice uses
                    // the fresh count.
                    refreshStatusUI()
                }
            }
        })
    }

    /**
     * With more than one site the multi layout is redrawn with the new statuses; otherwise
     * refreshUI switches to the single or empty layout.
     */
    private fun refreshStatusUI() {
        if (allSiteBeanList.size > 1) {
            activity?.let {
                it.runOnUiThread {
                    if (!isVisible) return@runOnUiThread
                    showMutiSiteUI()
                }
            }
        } else {
            refreshUI("")
        }

    }


    /**
     * Pull-to-refresh in the embedded detail fragment reloads the whole home list.
     */
    override fun onSiteDetialRefresh() {
        onRefresh()
    }

    /**
     * The embedded fragment reports its loading state, and this fragment shows its own centered
     * overlay for it.
     */
    override fun onSiteDetailLoadingChanged(loading: Boolean) {
        activity?.runOnUiThread {
            if (!isVisible) return@runOnUiThread
            setHomeCenterLoadingVisible(loading)
        }
    }


    /*
    *
    * 扫码
    */

    private val cameraPerms = arrayOf(Manifest.permission.CAMERA)
    /**
     * Refuses to scan when a company is already stored. Otherwise it opens the scan screen if the
     * camera permission is granted and a camera exists, or shows a message and asks for the
     * permission with request code 5.
     */
    private fun showScanActivity() {
        val inputCompany: String? = SharedPrefs.getCompany(requireContext())
        if (StringUtils.isValidStr(inputCompany)) {
            Toast.makeText(
                requireContext(), getString(R.string.scan_error_hassite), Toast.LENGTH_SHORT
            ).show()
        } else {
            if (context != null) {
                // With permission already granted there is no prompt, so shouldOpenScanPage stays
                // false.
                if (EasyPermissions.hasPermissions(requireContext(), *cameraPerms)) {
                    //有权限，不用申请了
                    if (Utils.hasCamera(requireContext())) {
                        val scanIntent = Intent(activity, ScanActivity::class.java)
                        startActivityForResult(scanIntent, 5)
                    } else {
                        val desc = resources.getString(R.string.can_not_take_photo)
                        Utils.showDialog(requireContext(), "", desc)
                    }
                } else {

                    val desc = resources.getString(R.string.permission_desc)
                    val rationale = resources.getString(R.string.permission_camera_scan)

                    // This message stays up during the system prompt and is dismissed in
                    // onPermissionsGranted and onPermissionsDenied.
                    topMsgDialog = Utils.showTopMessage(requireActivity(), desc, rationale)
                    // 没有权限，需要动态申请
                    EasyPermissions.requestPermissions(this, rationale, 5, *cameraPerms)
                    // Remembers that the scan screen should open once the permission is granted.
                    shouldOpenScanPage = true
                }
            }

        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // BaseFragment forwards the result to EasyPermissions, which calls back
        // onPermissionsGranted or onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * For request 5, opens the scan screen only if showScanActivity asked for it, then clears the
     * flag so a later grant does not open it again.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.d("EasyPermissions.PermissionCallbacks", "申请成功时调用")
        if (requestCode == 5) {
            if (Utils.hasCamera(requireContext())) {
                if (shouldOpenScanPage) {
                    shouldOpenScanPage = false
                    val scanIntent = Intent(activity, ScanActivity::class.java)
                    startActivityForResult(scanIntent, 5)
                }

            } else {
                val desc = getString(R.string.can_not_take_photo)
                Utils.showDialog(requireContext(), "", desc)
            }
        }

        // Runs for any request code, so the top message never stays up after the prompt closes.
        if (topMsgDialog != null) {
            topMsgDialog?.dismiss()
            topMsgDialog = null
        }
    }

    /**
     * When the camera permission is permanently denied, the system prompt will not appear again,
     * so the app settings dialog is shown instead.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Log.d("EasyPermissions.PermissionCallbacks", "申请拒绝时调用")
        if (requestCode == 5) {
            if (EasyPermissions.somePermissionPermanentlyDenied(
                    this, ArrayList<String>(cameraPerms.toList())
                )
            ) {
                AppSettingsDialog.Builder(this).setTitle(getString(R.string.permission_title))
                    .setRationale(getString(R.string.permission_camera)).build().show()
            }
        }

        if (topMsgDialog != null) {
            topMsgDialog?.dismiss()
            topMsgDialog = null
        }
    }

}
