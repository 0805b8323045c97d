/*
 * Shows a site's paged part history in a pull-to-refresh list, with a header that lets the user
 * switch sites. Startup first fetches every site with parts and picks the one whose number came in
 * the "siteNo" extra; a match triggers a refresh that loads page 1. Pulling down resets paging,
 * while pulling up requests the next page until the rows reach the server's total. Every reply
 * ends in refreshUI, which hides the progress views, picks the swipe mode and shows either the
 * list or the empty layout. requestSeq lets a newer list request make older replies obsolete.
 */
package com.minovan.contact.ui.home

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.base.BaseBlueNavActivity
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.bean.SitePartHistoryBean
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.refresh.SwipeRefreshLayout
import org.jetbrains.anko.selector
import org.json.JSONObject

class SitePartHistoryActivity : BaseBlueNavActivity(),
    SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnLoadListener  {

    /**
     * The adapter is built on historyItems itself, so changing that list and then notifying the
     * adapter is all it takes to redraw the rows.
     */
    private var historyAdapter: SitePartHistoryAdapter? = null
    var selSiteItem : SiteBean? = null
    private var swipeLayout : SwipeRefreshLayout? = null
    /**
     * The row count the server reports for the selected site, from "totalCount"; onLoad and
     * refreshUI compare it with historyItems.size.
     */
    var total = 0
    private var historyItems : ArrayList<SitePartHistoryBean> = ArrayList()
    var filterSiteItems : ArrayList<String> = ArrayList()
    var allSiteItems : ArrayList<SiteBean> = ArrayList()
    /**
     * A 1-based page number; each request asks for size rows of this page.
     */
    var page = 1
    private var size = 10

    // Number of the latest list request; responses of earlier requests are ignored
    private var requestSeq = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frame_site_part_history)
        initViews()
    }

    override fun initViews() {
        super.initViews()

        val title = this.resources.getString(R.string.history)
        showBlueNav(title)
        //下拉刷新使用的
        swipeLayout = findViewById(R.id.history_list_container) as SwipeRefreshLayout
        val v2 = findViewById(R.id.history_list_container) as SwipeRefreshLayout
        v2.setOnRefreshListener(this)
        swipeLayout!!.setOnLoadListener(this)
        swipeLayout!!.setColor(
            android.R.color.holo_blue_bright, android.R.color.holo_green_light,
            android.R.color.holo_orange_light, android.R.color.holo_red_light
        )
        // 加载更多
        swipeLayout!!.setMode(SwipeRefreshLayout.Mode.BOTH)
        // 加载未满一屏时，是否禁止自动加载下页
        swipeLayout!!.setLoadNoFull(false)
        historyAdapter = SitePartHistoryAdapter(historyItems)
        val v3 = findViewById(R.id.history_list_view) as RecyclerView
        v3.adapter = historyAdapter
        val v = findViewById(R.id.history_list_view) as RecyclerView
        v.layoutManager = LinearLayoutManager(this)

        // The site number is read as a generic extra and turned into a string, so a non-string
        // value still matches on its text.
        val intent = intent
        val bdl = intent.extras
        val siteNo = bdl?.get("siteNo")
        if (siteNo != null) {
            loadSiteDataAPI(siteNo.toString())
        } else {
            // With no site number nothing gets selected, so no list request runs and
            // refreshViewVisible shows the empty layout.
            loadSiteDataAPI(null)
            refreshViewVisible()
        }

    }

    /**
     * Names are added in the same order as allSiteItems, so index i picked in the selector maps
     * straight back to allSiteItems[i]. A null name becomes an empty entry instead of being
     * skipped, which keeps that alignment.
     */
    internal fun initSiteFilterView() {
        if (allSiteItems.isNotEmpty()) {
            for (item in allSiteItems) {
                val siteName = item.siteName ?: ""
                filterSiteItems.add(siteName)
            }
        }

        if (selSiteItem != null){
            this.findViewById<TextView>(R.id.history_header_site_name_tv).apply {
                this.text = selSiteItem?.siteName
            }
        }

        if (filterSiteItems.isNotEmpty()) {
            val v = findViewById(R.id.history_header_site_layout) as ConstraintLayout
            v.setOnClickListener {
                // Picking a site resets paging and loads that site's page 1; the page-1 branch in
                // loadDataAPI then replaces the old site's rows.
                selector("请选择", filterSiteItems.toList()) { _, i ->
                    selSiteItem = allSiteItems[i]
                    findViewById<TextView>(R.id.history_header_site_name_tv).apply {
                        this.text = selSiteItem?.siteName
                    }
                    page = 1
                    total = 0
                    loadDataAPI()
                }
            }
        }
    }


    /**
     * With total 25, size 10 and 20 rows loaded, this asks for page 3; at 25 rows it does nothing.
     */
    override fun onLoad() {
        Log.d("DEBUG", "数量 = ${historyItems.size}")
        if (historyItems.size < total) {
            swipeLayout!!.isLoading = true
            page++
            loadDataAPI()
        }
    }

    override fun onRefresh() {
        // Setting the refreshing flag first keeps loadDataAPI from also showing the centre
        // progress bar.
        swipeLayout!!.isRefreshing = true
        page = 1
        total = 0
        loadDataAPI()
    }


    /**
     * Fetches the site list. A null or empty selSiteNo, or one matching no site, gets no list
     * request and ends with an empty result in refreshUI.
     */
    private fun loadSiteDataAPI(selSiteNo: String?){
        findViewById<ProgressBar>(R.id.site_history_loading_progress).apply {
            this.visibility = View.VISIBLE
        }
        OkHttpClientUtil.getSitesWithParts(this, object : NetworkCallback {

            override fun onNetworkFail(url: String, msg: String, code: Int) {
                Log.d("GET", "onNetworkFail: $msg")
                refreshUI(msg)
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {
                val list = data.optString("list")
                val turnsType = object : TypeToken<ArrayList<SiteBean>>() {}.type
                // Gson returns null for a missing or empty "list" string, which is taken as an
                // empty list.
                val result = Gson().fromJson<Any>(list, turnsType) as ArrayList<SiteBean>? ?: arrayListOf()
                allSiteItems.clear()
                allSiteItems.addAll(result)

                // Only the first site with an equal number is selected.
                if (selSiteNo != null && selSiteNo.isNotEmpty()){
                    for (item in result) {
                        if (item.siteNo == selSiteNo) {
                            selSiteItem = item
                            break
                        }
                    }
                    if (selSiteItem != null) {
                        // the refresh state and the next request are set on the main thread
                        runOnUiThread {
                            initSiteFilterView()
                            onRefresh()
                        }
                    } else {
                        runOnUiThread {
                            initSiteFilterView()
                        }
                        refreshUI("")
                    }
                }else{
                    runOnUiThread {
                        initSiteFilterView()
                    }
                    refreshUI("")
                }
            }
        })
    }

    internal fun loadDataAPI() {
        // The centre progress bar shows only for loads the swipe layout does not already indicate,
        // such as picking a site in the header.
        if (swipeLayout?.isRefreshing == false && swipeLayout?.isLoading == false) {
            findViewById<ProgressBar>(R.id.site_history_loading_progress).apply {
                this.visibility = View.VISIBLE
            }
        }
        val seq = ++requestSeq
        // With no site selected an empty site number is sent; the empty fifth argument is passed
        // as is.
        OkHttpClientUtil.getSiteHistoryList(this, page,size,selSiteItem?.siteNo?:"","", object : NetworkCallback {
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                Log.d("GET", "onNetworkFail: $msg")
                // a failed page is requested again on the next load
                if (page > 1) page--
                refreshUI(msg)
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {
                // optInt gives 0 when "totalCount" is missing, so refreshUI then turns off loading
                // more.
                val newTotal = data.optInt("totalCount")
                val list = data.optString("list")
                val turnsType = object : TypeToken<ArrayList<SitePartHistoryBean>>() {}.type
                val result = Gson().fromJson<Any>(list, turnsType) as ArrayList<SitePartHistoryBean>? ?: arrayListOf()
                // Page 1 replaces the list while later pages append, so a refresh or site change
                // starts over instead of duplicating rows; a reply to an earlier request is dropped.
                // the list the adapter shows changes on the UI thread only, as RecyclerView asks
                runOnUiThread {
                    if (seq != requestSeq) return@runOnUiThread
                    total = newTotal
                    if (page == 1) {
                        historyItems.clear()
                    }
                    historyItems.addAll(result)
                    refreshUI("")
                }
            }
        })
    }

    /**
     * An empty msg means success; any other text is shown as a long toast and the rows are left as
     * they were. In both cases the progress bar and both swipe indicators are cleared, and the
     * page is redrawn on the UI thread so network callbacks can call this directly.
     */
    fun refreshUI(msg: String) {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.site_history_loading_progress).apply {
                this.visibility = View.INVISIBLE
            }
            if (msg.isEmpty()) {
                historyAdapter?.notifyDataSetChanged()
                // Loading more stays on only while rows are missing: 20 of 25 keeps BOTH, 25 of 25
                // switches to pull-down only.
                if (historyItems.size < total) {
                    swipeLayout?.setMode(SwipeRefreshLayout.Mode.BOTH)
                } else {
                    swipeLayout?.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START)
                }
            }else {
                Toast.makeText(this@SitePartHistoryActivity,msg, Toast.LENGTH_LONG).show()
            }
            swipeLayout?.isRefreshing = false
            swipeLayout?.isLoading = false
            refreshViewVisible()
        }
    }

    /**
     * The tip header and the list are shown or hidden together, and the empty layout takes their
     * place when there are no rows.
     */
    private fun refreshViewVisible() {
        if (historyItems.size > 0) {
            this.findViewById<ConstraintLayout>(R.id.history_tip_layout).apply {
                this.visibility = View.VISIBLE
            }
            this.findViewById<ConstraintLayout>(R.id.history_list_layout).apply {
                this.visibility = View.VISIBLE
            }
            this.findViewById<ConstraintLayout>(R.id.history_empty_layout).apply {
                this.visibility = View.INVISIBLE
            }

        } else {
            this.findViewById<ConstraintLayout>(R.id.history_tip_layout).apply {
                this.visibility = View.INVISIBLE
            }
            this.findViewById<ConstraintLayout>(R.id.history_list_layout).apply {
                this.visibility = View.INVISIBLE
            }
            this.findViewById<ConstraintLayout>(R.id.history_empty_layout).apply {
                this.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Every menu item, the navigation back button included, closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }
}
