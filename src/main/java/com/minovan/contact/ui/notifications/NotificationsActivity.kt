/*
 * Shows a paged, filterable list of notifications. Tabs pick a type id, a date selector picks a
 * start time, and pulling down or up on the swipe layout reloads or extends the list. Every list
 * load goes through loadDataAPI, whose reply lands on the UI thread in notiBeanList and then in
 * refreshUI, which keeps offering more pages while the list is shorter than the server's total.
 * The type list fetched at start retags the tabs with server ids, so a tab click sends whatever id
 * its tag then holds. Tapping a row records a visit and opens a screen chosen by the row's link
 * type.
 */
package com.minovan.contact.ui.notifications

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.base.BaseBlueNavActivity
import com.minovan.contact.bean.NotificationsBean
import com.minovan.contact.bean.NotificationsTypeBean
import com.minovan.contact.ui.home.SitePartHistoryActivity
import com.minovan.contact.ui.news.NewsDetailActivity
import com.minovan.contact.ui.web.WebActivity
import com.minovan.contact.util.DeviceParamsManager
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.refresh.SwipeRefreshLayout

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject
import org.jetbrains.anko.selector
import kotlin.collections.toList

class NotificationsActivity : BaseBlueNavActivity(), SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnLoadListener {
    private var notiAdapter: NotificationsAdapter? = null
    private var swipeLayout: SwipeRefreshLayout? = null
    /**
     * Server-reported totalCount for the current filter; refreshUI and onLoad compare the list
     * size with it to decide whether another page exists.
     */
    private var total = 0
    /**
     * Type id sent with each list request; 0 matches the All tab's tag, so All is the selection at
     * start.
     */
    private var type = 0
    private var notiTypeBeanList = ArrayList<NotificationsTypeBean>()
    /**
     * Passed to the adapter at creation and only ever changed in place (clear/addAll), with
     * refreshUI calling notifyDataSetChanged after each change.
     */
    private var notiBeanList = ArrayList<NotificationsBean>()
    private var page = 1

    // Number of the latest list request; responses of earlier requests are ignored
    private var requestSeq = 0
    /**
     * Page size; with total 25, pages 1, 2 and 3 are needed and the third brings 5 rows.
     */
    private var size = 10
    private var latestTime = "" // 查询起始时间

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.notification_list)
        // Opening the screen clears the stored unread flag.
        SharedPrefs.setNotificationHadUnread(applicationContext, false)
        initViews()
    }

    override fun initViews() {
        super.initViews()

        // 蓝色导航
        val title = resources.getString(R.string.msg_list_title)
        showBlueNav(title)

        // 下拉刷新
        this.swipeLayout = findViewById<View>(R.id.swipe_container) as SwipeRefreshLayout
        swipeLayout?.setOnRefreshListener(this)
        swipeLayout?.setOnLoadListener(this)
        // color
        swipeLayout?.setColor(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )

        // mode
        swipeLayout?.setMode(SwipeRefreshLayout.Mode.BOTH)
        swipeLayout?.setLoadNoFull(false)

        // 列表
        notiAdapter = NotificationsAdapter(notiBeanList)
        notiAdapter?.setOnUrlClickListener(object : NotificationsAdapter.OnUrlClickListener {
            override fun onUrlClick(view: View, position: Int) {
                // Guards against a click position the list no longer holds, since
                // notiBeanList[index] in showDetail would throw.
                if (position < notiBeanList.size) {
                    showDetail(position)
                }
            }
        })

        val recyclerView = findViewById<RecyclerView>(R.id.notification_list_view)
        recyclerView.let {
            it.adapter = notiAdapter
            it.layoutManager = LinearLayoutManager(this)
        }

        // Default tag ids used until loadTypeAPI succeeds and setTabButtonTag replaces the four
        // non-All tags with server ids.
        findViewById<LinearLayout>(R.id.tab_all).tag = 0
        findViewById<LinearLayout>(R.id.tab_repair).tag = 3
        findViewById<LinearLayout>(R.id.tab_schedule).tag = 2
        findViewById<LinearLayout>(R.id.tab_system).tag = 1
        findViewById<LinearLayout>(R.id.tab_other).tag = 4

        // Paints the icons from these default tags; type is still 0 here, so All shows as
        // selected.
        refreshTabButtonStatus()
        // 事件监听
        findViewById<LinearLayout>(R.id.tab_all).setOnClickListener {
            // The tag is the type id to filter by, either the default above or a server id set
            // later.
            val tag = it.tag as Int
            changeType(tag)
        }
        findViewById<LinearLayout>(R.id.tab_repair).setOnClickListener {
            val tag = it.tag as Int
            changeType(tag)
        }
        findViewById<LinearLayout>(R.id.tab_schedule).setOnClickListener {
            val tag = it.tag as Int
            changeType(tag)
        }
        findViewById<LinearLayout>(R.id.tab_system).setOnClickListener {
            val tag = it.tag as Int
            changeType(tag)
        }
        findViewById<LinearLayout>(R.id.tab_other).setOnClickListener {
            val tag = it.tag as Int
            changeType(tag)
        }

        initFilterView()
        // Asynchronous, so the first list request below runs with type 0 before any tag is
        // replaced.
        loadTypeAPI()

        // Seven days matches filter item 0, which initFilterView has just put in the label.
        latestTime = getDateBefore(7)
        // load data
        refreshWithLoading()
    }

    private fun changeType(type1: Int) {
        // Selecting a tab restarts at page 1 with the new type and repaints every tab icon from
        // its tag.
        type = type1
        refreshTabButtonStatus()
        refreshWithLoading()
    }

    /**
     * Maps server types to tabs by text: a type whose name contains a tab's label text gives that
     * tab its id. The branches are tried in the order repair, schedule, system, other, and only
     * the first match counts for each type, so a name containing two labels sets only the earlier
     * tab. If several types match the same tab, the last one in the list wins. The All tab is
     * always reset to 0.
     */
    private fun setTabButtonTag() {
        val tab_repair_tv = (findViewById<View>(R.id.tab_repair_tv) as TextView).text ?: ""
        val tab_schedule_tv = (findViewById<View>(R.id.tab_schedule_tv) as TextView).text ?: ""
        val tab_system_tv = (findViewById<View>(R.id.tab_system_tv) as TextView).text ?: ""
        val tab_other_tv = (findViewById<View>(R.id.tab_other_tv) as TextView).text ?: ""

        findViewById<LinearLayout>(R.id.tab_all).tag = 0

        for (i in 0 until notiTypeBeanList.size) {
            val bean = notiTypeBeanList[i]
            val typeName = bean.typeName ?: ""
            if (typeName.contains(tab_repair_tv)) {
                findViewById<LinearLayout>(R.id.tab_repair).tag = bean.id
            } else if (typeName.contains(tab_schedule_tv)) {
                findViewById<LinearLayout>(R.id.tab_schedule).tag = bean.id
            } else if (typeName.contains(tab_system_tv)) {
                findViewById<LinearLayout>(R.id.tab_system).tag = bean.id
            } else if (typeName.contains(tab_other_tv)) {
                findViewById<LinearLayout>(R.id.tab_other).tag = bean.id
            }
        }
    }

    /**
     * Fills the label with the first filter item and opens a selector on click. Positions 0 to 3
     * map to 7, 30, 60 and 90 days back, and any other position leaves days at 0, which is the
     * start of today. Picking position 1 sets latestTime to the date 30 days back at 00:00:00 and
     * reloads from page 1.
     */
    private fun initFilterView() {
        val items = resources.getStringArray(R.array.msg_list_filter_date)
        (findViewById<View>(R.id.filter_name_tv) as TextView).text = items[0]
        findViewById<View>(R.id.filter_name_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selector("请选择", items.toList()) { _, i ->
                    (findViewById<View>(R.id.filter_name_tv) as TextView).text = items[i]
                    var days = 0
                    when (i) {
                        0 -> days = 7// 7天
                        1 -> days = 30// 1月
                        2 -> days = 60 // 2月
                        3 -> days = 90 // 3月
                    }
                    latestTime = getDateBefore(days)
                    refreshWithLoading()
                }
            }
        })
    }

    /**
     * Subtracts the given number of days from the current local date through Calendar, so month
     * and year boundaries roll over correctly. The formatted date gets a midnight time appended,
     * so day 0 yields the start of today.
     */
    fun getDateBefore(day: Int): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val c: Calendar = Calendar.getInstance()
        val now: Date = Date()
        c.time = now
        c.add(Calendar.DAY_OF_YEAR, -day)
        val yesterday: Date = c.time
        return sdf.format(yesterday) + " 00:00:00"
    }

    /**
     * Compares each tab's tag with type by equality, so a tab shows its selected icon exactly when
     * its tag equals the current type id. Tags retagged by setTabButtonTag take effect in this
     * method the next time it runs.
     */
    private fun refreshTabButtonStatus() {
        val tabAll: LinearLayout = findViewById<View>(R.id.tab_all) as LinearLayout
        val tabAllIm: ImageView = (findViewById<View>(R.id.tab_all_im)) as ImageView
        if (tabAll.tag == type) {
            tabAllIm.setImageResource(R.drawable.ic_notification_tab_all_sel)
        } else {
            tabAllIm.setImageResource(R.drawable.ic_notification_tab_all_normal)
        }

        val tabRepair: LinearLayout = findViewById<View>(R.id.tab_repair) as LinearLayout
        val tabRepairIm: ImageView = (findViewById<View>(R.id.tab_repair_im)) as ImageView
        if (tabRepair.tag == type) {
            tabRepairIm.setImageResource(R.drawable.ic_notification_tab_repair_sel)
        } else {
            tabRepairIm.setImageResource(R.drawable.ic_notification_tab_repair_normal)
        }

        val tabSchedule: LinearLayout = findViewById<View>(R.id.tab_schedule) as LinearLayout
        val tabScheduleIm: ImageView = (findViewById<View>(R.id.tab_schedule_im)) as ImageView
        if (tabSchedule.tag == type) {
            tabScheduleIm.setImageResource(R.drawable.ic_notification_tab_schedule_sel)
        } else {
            tabScheduleIm.setImageResource(R.drawable.ic_notification_tab_schedule_normal)
        }

        val tabSystem: LinearLayout = findViewById<View>(R.id.tab_system) as LinearLayout
        val tabSystemIm: ImageView = (findViewById<View>(R.id.tab_system_im)) as ImageView
        if (tabSystem.tag == type) {
            tabSystemIm.setImageResource(R.drawable.ic_notification_tab_system_sel)
        } else {
            tabSystemIm.setImageResource(R.drawable.ic_notification_tab_system_normal)
        }

        val tabOther: LinearLayout = findViewById<View>(R.id.tab_other) as LinearLayout
        val tabOtherIm: ImageView = (findViewById<View>(R.id.tab_other_im)) as ImageView
        if (tabOther.tag == type) {
            tabOtherIm.setImageResource(R.drawable.ic_notification_tab_other_sel)
        } else {
            tabOtherIm.setImageResource(R.drawable.ic_notification_tab_other_normal)
        }
    }

    /**
     * Pull-up paging asks for the next page only while rows remain. With 20 rows and total 25,
     * page goes from 2 to 3. With 25 of 25 nothing happens, and the loading indicator is not
     * started.
     */
    override fun onLoad() {
        Log.d("DEBUG", "数量 = " + notiBeanList.size)
        if (notiBeanList.size < total) {
            swipeLayout?.setLoading(true)
            page++
            // 取数据
            loadDataAPI()
        }
    }

    /**
     * Same reset as refreshWithLoading, but with the swipe spinner on. Because the spinner is on,
     * loadDataAPI skips the full-screen loading overlay.
     */
    override fun onRefresh() {
        swipeLayout?.setRefreshing(true)
        page = 1
        // Resetting total to 0 means pull-up paging finds no more rows until the new first page
        // reports its count.
        total = 0
        // 取数据
        loadDataAPI()
        SharedPrefs.setNotificationStartTime(applicationContext)
    }

    fun refreshWithLoading() {
        page = 1
        total = 0
        // 取数据
        loadDataAPI()
        SharedPrefs.setNotificationStartTime(applicationContext)
    }

    /**
     * Loads the notification types once from initViews. A failure only toasts the message and
     * hides the overlay, and the tabs keep their default tags.
     */
    private fun loadTypeAPI() {
        OkHttpClientUtil.getNotificationsTypes(this, object : NetworkCallback {
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                Log.d("GET", "onNetworkFail: $msg")
                refreshUI(msg)
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {
                val systemsStr = data.optString("list")
                val type = object : TypeToken<ArrayList<NotificationsTypeBean>>() {}.type
                // optString gives an empty string when "list" is missing, and Gson returns null
                // for that, so the fallback yields an empty list.
                val notiList = Gson().fromJson<ArrayList<NotificationsTypeBean>>(systemsStr, type) ?: arrayListOf()
                // Appends rather than replaces, so a second call would add the same types again.
                notiTypeBeanList.addAll(notiList)
                setTabButtonTag()
            }
        })
    }

    /**
     * Shows the full-screen overlay only when neither the pull-down nor the pull-up indicator is
     * active, so a swipe gesture never shows two progress views at once.
     */
    private fun loadDataAPI() {
        // load start 如果刷新中或load中不显示加载框
        if (swipeLayout?.isRefreshing() == false && swipeLayout?.isLoading() == false) findViewById<ConstraintLayout>(R.id.notification_loading_layout).visibility =
            View.VISIBLE
        // Each request takes the next sequence number; the reply checks it against requestSeq
        // before touching the list.
        val seq = ++requestSeq
        OkHttpClientUtil.getNotificationsList(
            this, page, size, type, latestTime,
            object : NetworkCallback {
                override fun onNetworkFail(url: String, msg: String, code: Int) {
                    Log.d("GET", "onNetworkFail: $msg")
                    // a failed page is requested again on the next load
                    if (page > 1) page--
                    refreshUI(msg)
                }

                override fun onNetworkSuccess(url: String, data: JSONObject) {
                    // optInt returns 0 when totalCount is absent, which refreshUI treats as having
                    // no further pages.
                    val newTotal = data.optInt("totalCount")
                    val systemsStr = data.optString("list")
                    val type = object : TypeToken<ArrayList<NotificationsBean>>() {}.type
                    val notiList = Gson().fromJson<ArrayList<NotificationsBean>>(systemsStr, type) ?: arrayListOf()
                    // A response carrying page 1 replaces the list; any later page is appended.
                    // Changing tab or date range resets page to 1, and a reply to an earlier request
                    // is dropped, so stale rows from the previous filter never show.
                    // the list the adapter shows changes on the UI thread only, as RecyclerView asks
                    runOnUiThread {
                        if (seq != requestSeq) return@runOnUiThread
                        // Total is updated only for the latest request, together with the rows it
                        // describes.
                        total = newTotal
                        if (page == 1) {
                            notiBeanList.clear()
                        }
                        notiBeanList.addAll(notiList)

                        refreshUI("")
                    }
                }
            })
    }

    /**
     * An empty msg means success: the adapter is told the list changed, and pull-up stays enabled
     * only while rows are below total. For example, 10 of 25 rows gives mode BOTH, while 25 of 25
     * gives PULL_FROM_START. A non-empty msg is shown as a toast. In both cases both swipe
     * indicators stop, and the empty view replaces the list whenever no rows are held, including
     * after a failed first load.
     */
    fun refreshUI(msg: String) {
        // Network callbacks may arrive off the main thread; runOnUiThread runs the block at once
        // when already on it.
        runOnUiThread(object : Runnable {
            override fun run() {
                // 更新UI
                findViewById<ConstraintLayout>(R.id.notification_loading_layout).visibility = View.INVISIBLE
                if (msg.isEmpty()) {
                    notiAdapter?.notifyDataSetChanged()
                    if (notiBeanList.size < total) {
                        swipeLayout?.setMode(SwipeRefreshLayout.Mode.BOTH)
                    } else {
                        swipeLayout?.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START)
                    }
                } else {
                    Toast.makeText(this@NotificationsActivity, msg, Toast.LENGTH_LONG).show()
                }
                swipeLayout?.setRefreshing(false)
                swipeLayout?.setLoading(false)

                if (notiBeanList.size == 0) {
                    findViewById<ConstraintLayout>(R.id.empty_layout_notification).visibility = View.VISIBLE
                    findViewById<SwipeRefreshLayout>(R.id.swipe_container_layout_notification).visibility =
                        View.INVISIBLE
                } else {
                    findViewById<ConstraintLayout>(R.id.empty_layout_notification).visibility = View.INVISIBLE
                    findViewById<SwipeRefreshLayout>(R.id.swipe_container_layout_notification).visibility =
                        View.VISIBLE
                }
            }
        })
    }

    /**
     * 显示通知详情，并调用保存阅读历史接口。
     * @param index 通知在列表中的位置
     */
    fun showDetail(index: Int) {
        val item = notiBeanList[index]
        val linkTypeId = item.linkTypeId ?: ""
        // An empty link type shows the error toast, while a non-empty type other than 2, 3, 4 or 7
        // does nothing at all.
        if (linkTypeId.isNotEmpty()) {
            // linkTypeId
            // 2：跳转聊天窗口，把content字段填入聊天窗口发送。
            // 3：跳转文章资讯详情，linkContent是文章id
            // 4：跳转html5链接页面 ，linkContent是url链接，打开WebView
            // 7：跳转SitePartHistoryActivity，linkContent放siteNo。
            if (linkTypeId == "2" || linkTypeId == "3" || linkTypeId == "4" || linkTypeId == "7") {
                // 把这条信息标记为已读， post接口
                val id = item.id.toString()
                // The visit record is posted before navigation and its result is only logged, so
                // opening the detail never waits on it or depends on its outcome.
                val deviceParams = DeviceParamsManager.deviceParams(applicationContext)
                OkHttpClientUtil.saveNotificationVisitHistory(this, "1", id, deviceParams, object : NetworkCallback {
                    override fun onNetworkFail(url: String, msg: String, code: Int) {
                        Log.d("POST", "onNetworkFail url: $url msg: $msg")
                    }
                    override fun onNetworkSuccess(url: String, data: JSONObject) {
                        Log.d("POST", "onNetworkFail url: $url")
                    }
                })

                // 打开通知详情
                when (linkTypeId) {
                    "2" -> {
                       val content = item.content ?: ""
                       // A notification without content opens nothing, though its visit has
                       // already been posted above.
                       if(!content.isNullOrEmpty()){
                           // 跳转聊天窗口
                           showChatActivity("[通知消息]${item.content}")
                       }
                    }
                    "3" -> {
                        val linkContent = item.linkContent ?: ""
                        // NewsDetailActivity gets the row title and the article id from
                        // linkContent, which is an empty string when linkContent is null.
                        val intent = Intent(this@NotificationsActivity, NewsDetailActivity::class.java)
                        intent.putExtra("title", item.title)
                        intent.putExtra("id", "$linkContent")
                        startActivity(intent)
                    }
                    "4" -> {
                        val linkContent = item.linkContent ?: ""
                        // WebActivity gets a fixed title and the link from linkContent.
                        val intent = Intent(this@NotificationsActivity, WebActivity::class.java)
                        intent.putExtra("title", "详情")
                        intent.putExtra("url", "$linkContent")
                        startActivity(intent)
                    }
                    "7" -> {
                        val linkContent = item.linkContent ?: ""
                        // SitePartHistoryActivity gets only the siteNo from linkContent.
                        val intent = Intent(this@NotificationsActivity, SitePartHistoryActivity::class.java)
                        intent.putExtra("siteNo", "$linkContent")
                        startActivity(intent)
                    }
                }
            }
        } else {
            val message = resources.getString(R.string.msg_cell_detail_error)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }
}
