/*
 * Lets the user look up people by phone number for one site and pass the chosen person on to a
 * detail screen. initViews reads the site and current user from the launching intent as JSON, then
 * wires the list, pull-to-refresh and search controls. startSearch or onRefresh calls loadDataAPI,
 * whose callback refills the shared items list and calls refreshUI to stop the spinners and switch
 * between the list and the empty layout. Tapping a row builds a SitePurviewBean from that row and
 * the site, and opens SitePurviewDetailActivity for a result.
 */
package com.minovan.contact.ui.sitepurview

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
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
import com.minovan.contact.bean.SitePurviewBean
import com.minovan.contact.bean.UserBean
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.StringUtils
import com.minovan.contact.util.refresh.SwipeRefreshLayout
import com.minovan.contact.widget.ClearEditText

import org.json.JSONObject

class SitePurviewSearchActivity : BaseBlueNavActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * The adapter is given this same instance in initViews, so the list is only ever changed in
     * place with clear and addAll, never reassigned.
     */
    private var items: ArrayList<UserBean> = arrayListOf()
    private var swipeLayout: SwipeRefreshLayout? = null
    private var adapter: SitePurviewSearchAdapter? = null
    /**
     * Set by startSearch only after the text passes the phone check; loadDataAPI reads its own
     * local copy from the search box instead.
     */
    private var searchKey = ""
    /**
     * Not shown anywhere on this screen; it is only serialised again and forwarded to the detail
     * screen.
     */
    private var userItem: SitePurviewBean? = null
    /**
     * The site being searched: its id goes with every request, and its name, number and partition
     * list are copied into the bean built for a tapped row.
     */
    private var siteItem: SiteBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_purview_search)
        initViews()
    }

    override fun initViews() {
        super.initViews()

        // config title
        val title = resources.getString(R.string.purview_title_add)
        showBlueNav(title)

        // receive params
        val bundle: Bundle? = this.intent.extras
        // If the extra is absent, get returns null and toString gives the text "null", which Gson
        // parses to null, so userItem and siteItem can end up null and later uses fall back to
        // "--" or "".
        var jsonString = bundle?.get("userItem").toString()
        userItem = Gson().fromJson(jsonString, SitePurviewBean::class.java)
        jsonString = bundle?.get("site").toString()
        siteItem = Gson().fromJson(jsonString, SiteBean::class.java)

        // site name label
        val siteNameString = siteItem?.siteName ?: "--"
        findViewById<TextView>(R.id.purview_search_site_name_tv).text = siteNameString

        // site no label
        val siteNoString = siteItem?.siteNo ?: "--"
        findViewById<TextView>(R.id.purview_search_site_no_tv).text = "物件编号: $siteNoString"

        // recycler view pull down to refresh
        swipeLayout = findViewById<View>(R.id.purview_search_list_container) as SwipeRefreshLayout
        // Pull-down calls onRefresh on this activity, which reruns the same request.
        swipeLayout?.setOnRefreshListener(this)
        swipeLayout?.setColor(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )

        // Only pull-from-start is enabled, so there is no load-more at the bottom.
        swipeLayout?.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START)

        // item click
        adapter = SitePurviewSearchAdapter(items)
        // The adapter attaches click handlers only if a listener is already set when a row binds,
        // so the listener is set here before the adapter is attached to the RecyclerView.
        adapter!!.setOnItemClickListener(object : SitePurviewSearchAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                showSitePurviewDetailView(position)
            }

        })
        //绑定Adapter
        val dataView = findViewById<RecyclerView>(R.id.purview_search_list_view)
        dataView.adapter = adapter
        dataView.layoutManager = LinearLayoutManager(this)

        // click to search
        findViewById<ImageButton>(R.id.purview_search_search_btn).setOnClickListener {
            startSearch()
        }
        findViewById<ClearEditText>(R.id.purview_search_search_tv)
            .setOnKeyListener { v, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    when (keyCode) {
                        KeyEvent.KEYCODE_ENTER -> {
                            startSearch()
                        }
                    }
                }
                false
            }
    }

    // region USER EVENT
    override fun onRefresh() {
        swipeLayout?.isRefreshing = true
        loadDataAPI()
    }

    private fun startSearch() {
        // hide keyboard
        val editText = findViewById<ClearEditText>(R.id.purview_search_search_tv)
        hideKeyboard(editText)

        // start search
        val editText2 = findViewById<ClearEditText>(R.id.purview_search_search_tv)
        val key = editText2.text.toString()
        // Only text that StringUtils.isPhoneNum accepts reaches the network; otherwise a toast is
        // shown and the list is left as it is.
        if (StringUtils.isPhoneNum(key)) {
            searchKey = key
            loadDataAPI()
        }else{
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_LONG).show()
        }
    }

    // region NetWork
    private fun loadDataAPI() {
        val loadingPro = findViewById<ProgressBar>(R.id.purview_search_loading_progress)
        // Shown before the request and hidden again in refreshUI, on both success and failure.
        loadingPro.visibility = View.VISIBLE

        val tvSearch = findViewById<ClearEditText>(R.id.purview_search_search_tv)
        // Read fresh from the box, so a pull-to-refresh sends whatever text the box holds at that
        // moment.
        val searchKey = tvSearch.text.toString()

        OkHttpClientUtil.searchSiteUserList(
            this,
            siteItem?.siteId?: "",
            searchKey,
            object : NetworkCallback {
                override fun onNetworkSuccess(url: String, data: JSONObject) {
                    // optString gives "" when "list" is missing, and Gson returns null for empty
                    // input; the ?: fallback turns that into an empty list, so the empty layout is
                    // shown.
                    val jsonArrayString = data.optString("list")
                    val type = object : TypeToken<ArrayList<UserBean>>() {}.type
                    val list: ArrayList<UserBean> =
                        Gson().fromJson<ArrayList<UserBean>>(jsonArrayString, type) ?: arrayListOf()
                    // The shared list is cleared and refilled in place because the adapter holds
                    // this same ArrayList instance; replacing the reference would leave the
                    // adapter showing stale rows.
                    // the list the adapter shows changes on the UI thread only, as RecyclerView asks
                    runOnUiThread {
                        items.clear()
                        items.addAll(list)
                        refreshUI("")
                    }
                }

                override fun onNetworkFail(url: String, msg: String, errCode: Int) {
                    Log.d("GET", "onNetworkFail: $msg")
                    // On failure the items are kept unchanged and the message is shown as a toast
                    // instead of redrawing the list.
                    refreshUI(msg)
                }
            }
        )
    }

    // refresh view to stop loading progress and refresh recycler view
    public fun refreshUI(msg: String) {
        // refreshUI is called both from the network callback and from inside runOnUiThread; when
        // it is already on the UI thread, runOnUiThread runs the block at once.
        runOnUiThread {
            // hide loading progress
            val loadingPro = findViewById<ProgressBar>(R.id.purview_search_loading_progress)
            loadingPro.visibility = View.INVISIBLE

            // refresh recycler view
            if (msg.isEmpty()) {
                adapter?.notifyDataSetChanged()
            } else {
                Toast.makeText(this,msg, Toast.LENGTH_LONG).show()
            }

            // stop refresh or loading
            swipeLayout?.isRefreshing = false
            // Both flags are cleared, because either pull-to-refresh or the spinner may have
            // started this load.
            swipeLayout?.isLoading = false

            // refresh view visible
            this.refreshViewVisible()
        }
    }

    // refresh view visible/invisible
    private fun refreshViewVisible(){
        // Chooses between the list and the empty layout by the current items, so a failed search
        // after an earlier success still shows the old rows.
        if(items.isNotEmpty()){
            findViewById<ConstraintLayout>(R.id.purview_search_list_layout).visibility = View.VISIBLE

            findViewById<ConstraintLayout>(R.id.purview_search_empty_layout).visibility = View.INVISIBLE
        }else{
            findViewById<ConstraintLayout>(R.id.purview_search_list_layout).visibility = View.INVISIBLE

            findViewById<ConstraintLayout>(R.id.purview_search_empty_layout).visibility = View.VISIBLE
        }
    }

    // region override
    // navigation item click to finish self
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item, including the navigation button, just closes the screen.
        finish()
        return true
    }

    // region private
    private fun showSitePurviewDetailView(position: Int){
        // The position indexes items directly, which works because the adapter shows this same
        // list.
        val userItem = items[position]
        // The tapped row's id is passed twice, once as it is and once with an "" fallback; the
        // other fields come from the site with "" fallbacks.
        val newUser = SitePurviewBean(
            "",
            userItem.id,
            userItem.userName,
            userItem.displayName,
            userItem.mobile,
            siteItem?.siteId?: "",
            "",
            "",
            "",
            siteItem?.siteName?: "",
            siteItem?.siteNo?: "",
            userItem.id?: "",
            siteItem?.sitePartitionList?.toMutableList()
        )
        val intent = Intent(
            this,
            SitePurviewDetailActivity::class.java
        )
        intent.putExtra("site", Gson().toJson(siteItem))
        intent.putExtra("userItem", Gson().toJson(this.userItem))
        intent.putExtra("selUserItem", Gson().toJson(newUser))
        intent.putExtra("editMode", "0")
        // Request code 7 identifies the detail screen, and onActivityResult below reacts to result
        // code 7.
        startActivityForResult(intent, 7)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // It checks the result code, not the request code, so any child that returns 7 also closes
        // this search screen and sends the user back one more step.
        if (resultCode == 7) {
            finish()
        }
    }
}
