/*
 * Shows one site's user list. It reads the site from the "site" intent extra as JSON, fills the
 * header, and reloads the users from the network on every resume and on pull-to-refresh. The
 * success callback splits the response: the row whose appId equals the stored user id becomes
 * userItem for the header, and all other rows go into items, which the adapter shares. refreshUI
 * then hides the progress bar, ends both refresh states, switches between the list and empty
 * layouts, and calls showUserData. showUserData creates the adapter on first use and decides
 * whether the add button is visible.
 */
package com.minovan.contact.ui.sitepurview

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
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
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.refresh.SwipeRefreshLayout

import org.json.JSONObject

class SitePurviewActivity : BaseBlueNavActivity() ,SwipeRefreshLayout.OnRefreshListener{

    /**
     * The adapter is built with this same ArrayList object, so loads change it in place with clear
     * and add and never reassign it.
     */
    private var items: ArrayList<SitePurviewBean> = arrayListOf()
    /**
     * Stays null until the first showUserData call. After that only its canEditMgr and canEditUser
     * flags are refreshed.
     */
    private var adapter: SitePurviewAdapter? = null
    private var swipeLayout: SwipeRefreshLayout? = null
    // site
    private var siteItem: SiteBean? = null
    // site user
    private var userItem: SitePurviewBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_purview)

        // Runs after setContentView because initViews looks up views in that layout.
        initViews()
    }

    /**
     * 初期化処理
     */
    override fun initViews() {
        super.initViews()

        val pageName = resources.getString(R.string.purview_title_list)
        showBlueNav(pageName)
        // 下拉刷新
        this.swipeLayout = findViewById<View>(R.id.purview_list_container) as SwipeRefreshLayout
        this.swipeLayout?.setOnRefreshListener(this)
        this.swipeLayout?.setColor(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        this.swipeLayout?.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START)

        // site
        val intent = getIntent()
        val cb = intent.getExtras()
        // If there are no extras, the safe call yields null and Kotlin's toString turns it into
        // "null", so site can be null. That is why the header falls back to "--".
        val resultBean = cb?.get("site").toString()
        val gson = Gson()
        val site = gson.fromJson(resultBean, SiteBean::class.java)
        this.siteItem = site

        // site name
        val siteName = site?.siteName ?: "--"
        val skTv: TextView = findViewById(R.id.purview_header_site_name_tv)
        skTv.text = siteName
        // site no
        val siteNo = "物件编号: " + (this.siteItem?.siteNo ?: "--")
        val snTv: TextView = findViewById(R.id.purview_header_site_no_tv)
        snTv.text = siteNo

        // 追加用户按钮
        val insertBtn: Button = findViewById(R.id.purview_add_btn)
        // siteItem and userItem are read when the button is clicked, so the search screen gets the
        // result of the latest load. A null userItem is sent as JSON null.
        insertBtn.setOnClickListener {
            // 页面跳转
            val intent = Intent(this, SitePurviewSearchActivity::class.java)
            intent.putExtra("site", gson.toJson(this.siteItem))
            intent.putExtra("userItem", gson.toJson(this.userItem))
            // "0" marks the add flow. The detail screen is opened with "1".
            intent.putExtra("editMode", "0")
            this.startActivity(intent)
        }
    }

    /**
     * onResume
     */
    override fun onResume() {
        super.onResume()

        Log.d("SitePurviewActivity", "**************** onResume ****************")
        // Also runs when the search or detail screen closes, so the list reflects any user added
        // or changed there.
        loadDataAPI();
    }

    /**
     * 手势刷新
     */
    override fun onRefresh() {
        // Setting refreshing first makes loadDataAPI skip its centre progress bar, so only one
        // indicator is shown.
        swipeLayout?.setRefreshing(true)
        // 数据取得
        loadDataAPI()
    }

    /**
     * 数据取得
     */
    private fun loadDataAPI() {

        //　显示读普罗
        if (this.swipeLayout?.isRefreshing() == false
            && this.swipeLayout?.isLoading() == false
        ) {
            // Shown only when neither the pull-down refresh nor the loading state is active.
            val loadingProgressbar: ProgressBar =
                findViewById(R.id.site_purview_loading_progress)
            loadingProgressbar.visibility = View.VISIBLE
        }
        // OkHttp取得数据
        OkHttpClientUtil.getSiteUserList(this,this.siteItem?.siteId ?: "", object :
            NetworkCallback {
            // On failure items and userItem keep their old values, so the previous list stays on
            // screen. A non-empty msg is shown as a toast.
            override fun onNetworkFail(url: String, msg: String, code : Int) {
                Log.d("GET", "onNetworkFail: " + msg)
                // ui刷新
                refreshUI(msg)
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {

                // json解析
                val strItems = data.optString("list");
                val listType = object : TypeToken<ArrayList<SitePurviewBean>>() {}.type
                // A missing "list" key gives an empty string from optString; if Gson then returns
                // null, the elvis operator turns that into an empty list and the screen shows its
                // empty layout.
                val list: ArrayList<SitePurviewBean> =
                    Gson().fromJson<ArrayList<SitePurviewBean>>(strItems, listType) ?: arrayListOf()
                // items is cleared before refilling because the adapter holds this same list
                // object; replacing the reference would leave the adapter showing stale rows.
                // the list the adapter shows changes on the UI thread only, as RecyclerView asks
                runOnUiThread {
                    this@SitePurviewActivity.items.clear()

                    val userId = SharedPrefs.getUserId(this@SitePurviewActivity.applicationContext)
                    Log.d("SitePurviewActivity", "匹配当前用户 userId=$userId, 返回数量=${list.size}")
                    for (u in list) {
                        Log.d("SitePurviewActivity", "遍历用户 appId=${u.appId} purview=${u.purview}")
                        // Example: with userId "u1" and rows A(u1), B(u2), C(u3), userItem becomes
                        // A and items becomes [B, C]. userItem is not cleared before this loop, so
                        // it keeps its earlier value when no row matches.
                        if (u.appId == userId) {
                            this@SitePurviewActivity.userItem = u
                        } else {
                            this@SitePurviewActivity.items.add(u)
                        }
                    }
                    if (this@SitePurviewActivity.userItem == null) {
                        Log.w("SitePurviewActivity", "未找到与当前 userId 匹配的用户行，可能后端未返回自身用户。暂不显示添加按钮。")
                    }
                    // ui刷新
                    refreshUI("")
                }
            }
        })
    }

    /**
     * ui刷新
     */
    public fun refreshUI(msg: String) {
        // Wrapped in runOnUiThread because the failure callback may call it from a network thread.
        // On the success path it is already on the UI thread, so the block runs straight away.
        runOnUiThread {
            // loading 隐藏
            val loadingProgressbar: ProgressBar = findViewById(R.id.site_purview_loading_progress)
            loadingProgressbar.visibility = View.INVISIBLE

            // An empty msg means success. On the first load the adapter is still null and the call
            // does nothing; showUserData below creates the adapter with the already-filled items.
            if (msg == "") {
                // not error
                this.adapter?.notifyDataSetChanged()
            } else {
                // is error
                val toast = Toast.makeText(this , msg, Toast.LENGTH_LONG)
                toast.show()
            }

            // 结束刷新
            swipeLayout?.setRefreshing(false)
            // Both gestures are ended on success and on failure, so the layout never stays stuck
            // in a refreshing state.
            swipeLayout?.setLoading(false)

            // 画面刷新
            refreshViewVisible()

            // 表示用户数据
            showUserData()
        }
    }

    /**
     * 表示用户数据
     */
    private fun showUserData() {
        // purview icon
        if (this.userItem?.purview == "1") {
            // purview "1" shows the admin badge and icon, "2" the manager icon, and anything else,
            // including a null userItem, the plain user icon.
            val adminTv: ImageView = findViewById(R.id.purview_header_user_bg_admin)
            adminTv.visibility = View.VISIBLE
            val imageView: ImageView = findViewById(R.id.purview_header_user_im)
            imageView.setImageResource(R.drawable.ic_purview_icon_admin)
        } else {
            val adminTv: ImageView = findViewById(R.id.purview_header_user_bg_admin)
            adminTv.visibility = View.INVISIBLE

            if (this.userItem?.purview == "2") {
                val imageView: ImageView = findViewById(R.id.purview_header_user_im)
                imageView.setImageResource(R.drawable.ic_purview_icon_mgr)
            } else {
                val imageView: ImageView = findViewById(R.id.purview_header_user_im)
                imageView.setImageResource(R.drawable.ic_purview_icon_user)
            }
        }

        // user name
        val userName: TextView = findViewById(R.id.purview_header_user_name)
        userName.text = this.userItem?.appUserName ?: "--"
        // user purview
        val userPurview: TextView = findViewById(R.id.purview_header_user_purview)
        userPurview.text = this.userItem?.purviewStr ?: "--"
        // purview
        val purviewTv: TextView = findViewById(R.id.purview_header_user_jurisdiction)
        purviewTv.text = this.userItem?.jurisdictionStr ?: "--"
        // video purview
        val videoPurviewTv: TextView = findViewById(R.id.purview_header_user_video_jurisdiction)
        videoPurviewTv.text = this.userItem?.videoJurisdictionStr ?: "--"
        // mobile
        val mobile = "Tel: " + (this.userItem?.mobile ?: "--")
        val telTv: TextView = findViewById(R.id.purview_header_user_tel)
        telTv.text = mobile
        // 表示追加按钮
        val availableAdd = this.userItem?.canAddUser() ?: false
        // Fallback when the response had no row for the current user: the button still appears if
        // the site's own purview is "1" or "2". Example: userItem null and siteItem.purview "2"
        // gives availableManage true, so the button is visible.
        val availableManage = this.userItem == null && (this.siteItem?.purview == "1" || this.siteItem?.purview == "2")
        if (!availableAdd && !availableManage) {
            val insertBtn: Button = findViewById(R.id.purview_add_btn)
            insertBtn.visibility = View.GONE
        } else {
            val insertBtn: Button = findViewById(R.id.purview_add_btn)
            insertBtn.visibility = View.VISIBLE
            if (this.userItem == null) {
                Log.w("SitePurviewActivity", "使用 fallback 逻辑显示添加按钮：siteItem.purview=${this.siteItem?.purview}")
            }
        }

        // 设置参照
        if (this.adapter == null) {
            // The edit flags are taken from userItem when the adapter is first built. Later loads
            // update them in the else branch, and the list itself reaches the adapter through the
            // shared items object.
            this.adapter = SitePurviewAdapter(items
                , this.userItem?.canEditMgr() ?:false
                , this.userItem?.canEditUser() ?:false
            )
            this.adapter?.setOnItemClickListener(object : SitePurviewAdapter.OnItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    // position is passed on as an index into items.
                    showSitePurviewDetailView(position)
                }
            })
            val viewUse: RecyclerView = findViewById(R.id.purview_list_view)
            viewUse.adapter = adapter
            viewUse.layoutManager = LinearLayoutManager(this)
        } else {
            this.adapter?.canEditMgr = this.userItem?.canEditMgr() ?:false
            this.adapter?.canEditUser = this.userItem?.canEditUser() ?:false
        }
    }

    /**
     * 画面刷新
     */
    private fun refreshViewVisible() {

        // items never contains the current user's own row, so a site whose only user is the
        // current one shows the empty layout.
        if (this.items.isNotEmpty()) {
            val listLayout : ConstraintLayout = findViewById(R.id.purview_list_layout)
            listLayout.visibility = View.VISIBLE
            val emptyLayout : ConstraintLayout = findViewById(R.id.purview_empty_layout)
            emptyLayout.visibility = View.INVISIBLE
        } else {
            val listLayout : ConstraintLayout = findViewById(R.id.purview_list_layout)
            listLayout.visibility = View.INVISIBLE
            val emptyLayout : ConstraintLayout = findViewById(R.id.purview_empty_layout)
            emptyLayout.visibility = View.VISIBLE
        }
    }

    /**
     * 画面返回
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item, including the toolbar's up arrow, simply closes the screen.
        finish()
        return true
    }

    /**
     * 物件用户详细画面显示
     * @param index
     */
    private fun showSitePurviewDetailView(index: Int) {

        // Uses the same indices as the adapter, which shows items without the current user's row.
        val selUserItem = this.items[index]
        val purview = selUserItem.purview ?: ""
        // 无编辑权限→详细画面不表示
        if (!((purview == "2" && this.userItem?.canEditMgr() ?:false)
            || (purview == "3" && this.userItem?.canEditUser() ?:false))) {
            // Example: a row with purview "3" opens only if canEditUser is true, and a row with
            // "2" only if canEditMgr is true. Rows with "1" or no purview never open.
            return
        }
        val gson = Gson()
        val intent = Intent(this, SitePurviewDetailActivity::class.java)
        intent.putExtra("site", gson.toJson(this.siteItem))
        intent.putExtra("userItem", gson.toJson(this.userItem))
        intent.putExtra("selUserItem", gson.toJson(selUserItem))
        intent.putExtra("editMode", "1")
        this.startActivity(intent)
    }
}
