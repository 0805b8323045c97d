/*
 * Shows the user's orders as a paged list that can be filtered by status tab, refreshed by pulling
 * down and extended by pulling up. A tab click, a pull-down, a resume or an OK activity result
 * resets page and total and calls loadDataApi, while a pull-up advances page first. Each request
 * carries a number in requestSeq, and a success is applied on the UI thread only if no newer
 * request started. Accepted rows go into orderBeanList, which is the same list instance the
 * adapter shows, so it is only cleared or appended to and never replaced. refreshUI then sets the
 * indicators, the swipe mode and the empty view.
 */
package com.minovan.contact.ui.dashboard

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.bean.OrderBean
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.refresh.SwipeRefreshLayout

import org.json.JSONObject

/**
 * Acts as its own refresh and load listener, so the swipe layout calls onRefresh and onLoad here
 * directly.
 */
@Suppress("DEPRECATION")
class OrderListActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnLoadListener {

    /**
     * Built in initViews; every data change reaches the screen through notifyDataSetChanged on
     * this adapter.
     */
    private var orderAdapter: OrderAdapter? = null

    // Declare the variable for the pull-to-refresh layout:
    private var swipeLayout: SwipeRefreshLayout? = null

    // 全部数
    private var total = 0

    // ArrayList
    private var orderBeanList : ArrayList<OrderBean> = arrayListOf()

    // 今のページ
    private var page = 1

    /**
     * Passed with every list request; the "cat" tab sets it to an empty string and the other tabs
     * set "0" to "4".
     */
    private var status : String = ""

    // Number of the latest list request; responses of earlier requests are ignored
    private var requestSeq = 0

    /**
     * The custom action bar has to be installed before its title and back views can be looked up;
     * initViews runs last and starts the first load.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutInflater.inflate(R.layout.activity_order_list, null))
        supportActionBar!!.setCustomView(R.layout.title_common_white)
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        val titleView = supportActionBar!!.customView.findViewById<TextView>(R.id.title_common)
        titleView.text = resources.getString(R.string.my_order)

        // The back image in the custom title closes the screen.
        supportActionBar!!.customView.findViewById<ImageView>(R.id.go_back).setOnClickListener {
            finish()
        }

        initViews()
    }

    /**
     * Called by the swipe layout on a pull from the end. With 20 rows loaded and total 45, page
     * goes from 1 to 2 and the second page is requested; with 45 of 45 the indicator is just
     * switched off.
     */
    override fun onLoad() {
        Log.d("DEBUG", "数量 = ${orderBeanList.size}")
        if (orderBeanList.size < total) {
            swipeLayout?.isLoading = true
            // The page is advanced before the request, and a failed request steps it back.
            page += 1
            loadDataApi()
        } else {
            // ローディングオフ
            swipeLayout?.isLoading = false
        }
    }

    /**
     * Setting isRefreshing before loadDataApi stops it from also showing the full-screen loading
     * overlay, since the swipe indicator is already visible.
     */
    override fun onRefresh() {
        // ローディングオン
        swipeLayout?.isRefreshing =true
        // total is set to 0 until the response brings the new count.
        page = 1
        total = 0
        loadDataApi()
    }

    /**
     * Same reset as onRefresh but without the swipe indicator, so loadDataApi shows the loading
     * overlay instead; used for tab clicks and the first load.
     */
    private fun refreshWithLoading() {
        page = 1
        total = 0
        loadDataApi()
    }

    /**
     * Requests the page held in page for the current status; the page and status are read when the
     * call is made, and the result is merged when it arrives.
     */
    private fun loadDataApi() {
        // The overlay shows only when neither swipe indicator is active, so a pull-down or pull-up
        // never stacks both.
        if(swipeLayout?.isRefreshing == false && swipeLayout?.isLoading == false)
            findViewById<ConstraintLayout>(R.id.list_loading_layout).visibility = View.VISIBLE

        // With two calls in a row, for example from initViews and then onResume, seq values 1 and
        // 2 are issued, and a late response for 1 is dropped by the check on the UI thread.
        val seq = ++requestSeq
        OkHttpClientUtil.getOrderList(applicationContext, status, page, object: NetworkCallback {
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                Log.d("GET", "onNetworkFail: $msg")
                // a failed page is requested again on the next load
                if (page > 1) page--
                refreshUI(msg)
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {
                // optInt gives 0 when "totalCount" is absent, which leaves no further page to
                // load.
                val newTotal = data.optInt("totalCount")

                // The TypeToken keeps the generic element type, so Gson builds OrderBean objects
                // and not plain maps.
                val gson = Gson()
                val listType =
                    object : TypeToken<ArrayList<OrderBean?>?>() {}.type

                // A missing "list" field gives an empty string, which Gson parses to null, so an
                // empty list is used instead.
                val list = gson.fromJson<Any>(
                    data.optString("list"),
                    listType) as ArrayList<OrderBean>? ?: arrayListOf()

                // On the first page the list is cleared only when the response arrives, so the old
                // rows stay visible until they are replaced; later pages append to what is already
                // there.
                // the list the adapter shows changes on the UI thread only, as RecyclerView asks
                runOnUiThread {
                    // Drops this response if a newer request has started since; that newer request
                    // will fill the list instead.
                    if (seq != requestSeq) return@runOnUiThread
                    total = newTotal
                    // page is read here on the UI thread, so a first-page response replaces the
                    // rows and a later page adds to them.
                    if(page == 1){
                        orderBeanList.clear()
                    }
                    orderBeanList.addAll(list)
                    // An empty message marks success for refreshUI.
                    refreshUI("")
                }
            }
        })
    }

    /**
     * Shared end step for success and failure: an empty msg means the list changed, a non-empty
     * msg is an error to show. It runs on the UI thread, so it can be called from the network
     * callback.
     */
    fun refreshUI(msg : String) {
        runOnUiThread {
            // Checked before the indicators are reset below; if a swipe indicator was active, the
            // overlay was never shown.
            if(swipeLayout?.isRefreshing == false && swipeLayout?.isLoading == false)
                findViewById<ConstraintLayout>(R.id.list_loading_layout).visibility = View.INVISIBLE

            if(msg.isEmpty()){
                orderAdapter?.notifyDataSetChanged()

                // With 20 of 45 rows, BOTH keeps pull-up loading enabled; with 45 of 45 only
                // pull-down refresh remains.
                if (orderBeanList.size < total) {
                    swipeLayout?.mode = SwipeRefreshLayout.Mode.BOTH
                } else {
                    swipeLayout?.mode = SwipeRefreshLayout.Mode.PULL_FROM_START
                }
            }else{
                // keep the list shared with the adapter
                orderBeanList.clear()
                // Empties the screen after an error, then shows the message for a long toast.
                orderAdapter?.notifyDataSetChanged()
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
            }
            // Both swipe indicators are turned off in every case, after the overlay check above
            // has read them.
            swipeLayout?.isRefreshing =false
            swipeLayout?.isLoading = false

            // The empty view and the list swap visibility on the row count, so an error or an
            // empty result shows the no-item view.
            if (orderBeanList.size ==0) {
                findViewById<ConstraintLayout>(R.id.no_item_view)?.visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.swipe_view).visibility = View.INVISIBLE
            } else {
                findViewById<ConstraintLayout>(R.id.no_item_view).visibility = View.INVISIBLE
                findViewById<ConstraintLayout>(R.id.swipe_view).visibility = View.VISIBLE
            }
        }
    }

    /**
     * index is an adapter position and matches orderBeanList because the adapter was built on this
     * same list.
     */
    fun showDetail(index : Int) {
        val bean = orderBeanList[index]

        val intent = Intent(this, OrderDetailActivity::class.java)
        // The id is turned into a String by concatenation before it is passed as the "orderId"
        // extra.
        intent.putExtra("orderId", "" + bean.orderId)
        startActivity(intent)
    }

    /**
     * When a launched activity returns RESULT_OK, the first page is reloaded through onRefresh
     * with the swipe indicator shown; other result codes change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("#########", "onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            onRefresh()
        }
    }

    /**
     * Finds the swipe layout and the list, wires the listeners and the status tabs, and starts the
     * first load; onCreate calls it after the action bar is set.
     */
    override fun initViews() {
        super.initViews()

        // Take a reference to your new layout:
        swipeLayout = findViewById<View>(R.id.swipe_container) as SwipeRefreshLayout

        // Associate your listener with the new layout:
        swipeLayout!!.setOnRefreshListener(this)
        // Load events arrive through onLoad when the user pulls from the end.
        swipeLayout!!.setOnLoadListener(this)

        // Change up the colors, if desired:
        swipeLayout!!.setColor(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
            android.R.color.holo_orange_light, android.R.color.holo_red_light)

        // 读取位置
        // reading position setting
        swipeLayout!!.mode = SwipeRefreshLayout.Mode.BOTH

        // SwipeRefreshLayout的布局没有填满屏幕SwipeRefreshLayout's Layout does not fill the screen
        swipeLayout!!.setLoadNoFull(true)

        // The no-item view stays hidden until refreshUI finds an empty list.
        findViewById<ConstraintLayout>(R.id.no_item_view)?.visibility = View.INVISIBLE

        // The adapter gets the same list object that loadDataApi fills, which is why that list is
        // cleared in place and never reassigned.
        orderAdapter = OrderAdapter(orderBeanList)
        orderAdapter!!.setOnItemClickListener(object : OrderAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                showDetail(position)
            }
        })

        // The adapter and a vertical LinearLayoutManager are attached to the same RecyclerView.
        findViewById<RecyclerView>(R.id.order_list_view).adapter = orderAdapter
        findViewById<RecyclerView>(R.id.order_list_view).layoutManager = LinearLayoutManager(this)

        // Each tab handler marks its own tab with the highlight color, bold text and a visible
        // underline, sets the other five tabs to the fixed inactive color with normal text and no
        // underline, then sets status and reloads from page 1.
        findViewById<TextView>(R.id.cat).setOnClickListener {
            findViewById<TextView>(R.id.cat).setTextColor(resources.getColor(R.color.base_background_color))
            findViewById<TextView>(R.id.cat).setTypeface(Typeface.DEFAULT_BOLD)
            findViewById<ImageView>(R.id.cat_u).visibility = View.VISIBLE

            findViewById<TextView>(R.id.cat0).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat0).setTypeface(null)
            findViewById<ImageView>(R.id.cat0_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat1).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat1).setTypeface(null)
            findViewById<ImageView>(R.id.cat1_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat2).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat2).setTypeface(null)
            findViewById<ImageView>(R.id.cat2_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat3).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat3).setTypeface(null)
            findViewById<ImageView>(R.id.cat3_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat4).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat4).setTypeface(null)
            findViewById<ImageView>(R.id.cat4_u).visibility = View.INVISIBLE

            // An empty status is what the "cat" tab sends with its request.
            status = ""
            refreshWithLoading()
        }
        // Selects tab "cat0" and requests status "0".
        findViewById<TextView>(R.id.cat0).setOnClickListener {
            findViewById<TextView>(R.id.cat).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat).setTypeface(null)
            findViewById<ImageView>(R.id.cat_u).visibility = View.INVISIBLE

            findViewById<TextView>(R.id.cat0).setTextColor(resources.getColor(R.color.base_background_color))
            findViewById<TextView>(R.id.cat0).setTypeface(Typeface.DEFAULT_BOLD)
            findViewById<ImageView>(R.id.cat0_u).visibility = View.VISIBLE

            findViewById<TextView>(R.id.cat1).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat1).setTypeface(null)
            findViewById<ImageView>(R.id.cat1_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat2).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat2).setTypeface(null)
            findViewById<ImageView>(R.id.cat2_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat3).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat3).setTypeface(null)
            findViewById<ImageView>(R.id.cat3_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat4).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat4).setTypeface(null)
            findViewById<ImageView>(R.id.cat4_u).visibility = View.INVISIBLE

            status = "0"
            refreshWithLoading()
        }
        // Selects tab "cat1" and requests status "1".
        findViewById<TextView>(R.id.cat1).setOnClickListener {
            findViewById<TextView>(R.id.cat).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat).setTypeface(null)
            findViewById<ImageView>(R.id.cat_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat0).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat0).setTypeface(null)
            findViewById<ImageView>(R.id.cat0_u).visibility = View.INVISIBLE

            findViewById<TextView>(R.id.cat1).setTextColor(resources.getColor(R.color.base_background_color))
            findViewById<TextView>(R.id.cat1).setTypeface(Typeface.DEFAULT_BOLD)
            findViewById<ImageView>(R.id.cat1_u).visibility = View.VISIBLE

            findViewById<TextView>(R.id.cat2).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat2).setTypeface(null)
            findViewById<ImageView>(R.id.cat2_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat3).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat3).setTypeface(null)
            findViewById<ImageView>(R.id.cat3_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat4).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat4).setTypeface(null)
            findViewById<ImageView>(R.id.cat4_u).visibility = View.INVISIBLE
            status = "1"
            refreshWithLoading()
        }
        // Selects tab "cat2" and requests status "2".
        findViewById<TextView>(R.id.cat2).setOnClickListener {
            findViewById<TextView>(R.id.cat).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat).setTypeface(null)
            findViewById<ImageView>(R.id.cat_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat0).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat0).setTypeface(null)
            findViewById<ImageView>(R.id.cat0_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat1).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat1).setTypeface(null)
            findViewById<ImageView>(R.id.cat1_u).visibility = View.INVISIBLE

            findViewById<TextView>(R.id.cat2).setTextColor(resources.getColor(R.color.base_background_color))
            findViewById<TextView>(R.id.cat2).setTypeface(Typeface.DEFAULT_BOLD)
            findViewById<ImageView>(R.id.cat2_u).visibility = View.VISIBLE

            findViewById<TextView>(R.id.cat3).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat3).setTypeface(null)
            findViewById<ImageView>(R.id.cat3_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat4).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat4).setTypeface(null)
            findViewById<ImageView>(R.id.cat4_u).visibility = View.INVISIBLE
            status = "2"
            refreshWithLoading()
        }
        // Selects tab "cat3" and requests status "3".
        findViewById<TextView>(R.id.cat3).setOnClickListener {
            findViewById<TextView>(R.id.cat).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat).setTypeface(null)
            findViewById<ImageView>(R.id.cat_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat0).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat0).setTypeface(null)
            findViewById<ImageView>(R.id.cat0_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat1).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat1).setTypeface(null)
            findViewById<ImageView>(R.id.cat1_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat2).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat2).setTypeface(null)
            findViewById<ImageView>(R.id.cat2_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat3).setTextColor(resources.getColor(R.color.base_background_color))
            findViewById<TextView>(R.id.cat3).setTypeface(Typeface.DEFAULT_BOLD)
            findViewById<ImageView>(R.id.cat3_u).visibility = View.VISIBLE
            findViewById<TextView>(R.id.cat4).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat4).setTypeface(null)
            findViewById<ImageView>(R.id.cat4_u).visibility = View.INVISIBLE
            status = "3"
            refreshWithLoading()
        }
        // Selects tab "cat4" and requests status "4".
        findViewById<TextView>(R.id.cat4).setOnClickListener {
            findViewById<TextView>(R.id.cat).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat).setTypeface(null)
            findViewById<ImageView>(R.id.cat_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat0).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat0).setTypeface(null)
            findViewById<ImageView>(R.id.cat0_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat1).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat1).setTypeface(null)
            findViewById<ImageView>(R.id.cat1_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat2).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat2).setTypeface(null)
            findViewById<ImageView>(R.id.cat2_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat3).setTextColor(Color.parseColor("#ff85849c"))
            findViewById<TextView>(R.id.cat3).setTypeface(null)
            findViewById<ImageView>(R.id.cat3_u).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.cat4).setTextColor(resources.getColor(R.color.base_background_color))
            findViewById<TextView>(R.id.cat4).setTypeface(Typeface.DEFAULT_BOLD)
            findViewById<ImageView>(R.id.cat4_u).visibility = View.VISIBLE
            status = "4"
            refreshWithLoading()
        }

        // First load, with the loading overlay, for the status the activity starts with.
        refreshWithLoading()
    }

    /**
     * Reloads the first page on every resume, for example when coming back from the detail screen;
     * it starts its own request right after the one from initViews, so only the later one is
     * applied.
     */
    override fun onResume() {
        super.onResume()
        page = 1
        total = 0
        loadDataApi()
    }

    /**
     * Every menu item, including the home button, closes the screen, and true marks the event as
     * handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }
}
