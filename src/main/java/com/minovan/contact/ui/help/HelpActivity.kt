package com.minovan.contact.ui.help

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.bean.HelpBean
import com.minovan.contact.bean.HelpTabBean
import com.minovan.contact.ui.web.WebShowHelpActivity
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.huanxin.HuanXinMgr
import com.minovan.contact.util.huanxin.HuanXinUnreadCountListener
import com.minovan.contact.util.refresh.SwipeRefreshLayout

import org.json.JSONObject

import q.rorbin.badgeview.QBadgeView

class HelpActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnLoadListener
    , HuanXinUnreadCountListener {

    private var notiBeanList: ArrayList<HelpBean> = ArrayList()
    private var tabBeanList: ArrayList<HelpTabBean> = ArrayList()
    private var notiAdapter: HelpAdapter? = null
    private var page: Int = 1
    private var size = 10
    private var swipeLayout: SwipeRefreshLayout? = null;
    private var total: Int = 0
    private var hxUnreadBadgeView: QBadgeView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutInflater.inflate(R.layout.help_center,null))
        supportActionBar!!.setTitle(resources.getString(R.string.help_center))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_vector_test)
        supportActionBar!!.setElevation(0.0f)

        initViews()

        HuanXinMgr.getInstance()?.addUnreadCountListener(this)
    }


    override fun onResume() {
        super.onResume()
        updateHuanXinUnreadCount()
    }

    override fun onDestroy() {
        super.onDestroy()
        HuanXinMgr.getInstance()?.removeUnreadCountListener(this)
    }

    override fun initViews() {
        super.initViews()

        findViewById<ImageView>(R.id.help1).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@HelpActivity, HelpCatActivity::class.java)
                intent.putExtra("cat","1")
                val txtView = findViewById<TextView>(R.id.help_tab1)
                intent.putExtra("typeName", txtView.text)
                startActivity(intent)
            }

        })
        findViewById<ImageView>(R.id.help2).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@HelpActivity, HelpCatActivity::class.java)
                intent.putExtra("cat","2")
                val txtView = findViewById<TextView>(R.id.help_tab2)
                intent.putExtra("typeName", txtView.text)
                startActivity(intent)
            }

        })
        findViewById<ImageView>(R.id.help3).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@HelpActivity, HelpCatActivity::class.java)
                intent.putExtra("cat","3")
                val txtView = findViewById<TextView>(R.id.help_tab3)
                intent.putExtra("typeName", txtView.text)
                startActivity(intent)
            }

        })
        findViewById<ImageView>(R.id.help4).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@HelpActivity, HelpCatActivity::class.java)
                intent.putExtra("cat","0")
                val txtView = findViewById<TextView>(R.id.help_tab4)
                intent.putExtra("typeName", txtView.text)
                startActivity(intent)
            }

        })
        findViewById<LinearLayout>(R.id.help_center_online).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                showChatActivity()
            }
        })
        findViewById<LinearLayout>(R.id.help_center_tel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent()
                intent.action = Intent.ACTION_DIAL
                intent.data = Uri.parse("tel:400-1234567")
                startActivity(intent)
            }
        })

        // 上下拉刷新
        swipeLayout = findViewById<View>(R.id.swipe_container) as SwipeRefreshLayout
        swipeLayout?.setOnRefreshListener(this)
        swipeLayout?.setOnLoadListener(this)
        swipeLayout?.setColor(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light)
        swipeLayout?.setMode(SwipeRefreshLayout.Mode.BOTH)
        swipeLayout?.setLoadNoFull(true)
        notiAdapter = HelpAdapter(notiBeanList)
        notiAdapter!!.setOnItemClickListener(object: HelpAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                showDetail(position)
            }
        })
        findViewById<RecyclerView>(R.id.notification_list_view).setAdapter(notiAdapter)
        findViewById<RecyclerView>(R.id.notification_list_view).setLayoutManager(LinearLayoutManager(this))

        loadTabApi()
        onRefresh()
    }

    override fun onLoad() {
        Log.d("DEBUG","数量 = " + notiBeanList.size)
        if (notiBeanList.size < total) {
            swipeLayout?.setLoading(true)
            page ++
            loadDataApi()
        }
    }

    override fun onRefresh() {
        swipeLayout?.setRefreshing(true)
        page = 1
        total = 0
        loadDataApi()
    }

    private fun loadDataApi() {
        OkHttpClientUtil.getHelpList(applicationContext, page, size, 1, object : NetworkCallback {
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                Log.d("GET", "onNetworkFail: " + msg)
                refreshUI(msg)
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {

                total = data.optInt("totalCount", 0)
                val jsonArray = data.optString("list")
                val listType = object : TypeToken<ArrayList<HelpBean>>() {}.type
                val localList= Gson().fromJson<Any>(jsonArray, listType) as ArrayList<HelpBean>? ?: arrayListOf()
                // the list the adapter shows changes on the UI thread only, as RecyclerView asks
                runOnUiThread {
                    if (page == 1) {
                        notiBeanList.clear()
                    }
                    notiBeanList.addAll(localList)
                    refreshUI("")
                }
            }
        })
    }

    private fun loadTabApi() {
        OkHttpClientUtil.getHelpTabs(applicationContext, object : NetworkCallback {
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                Log.d("GET", "onNetworkFail: " + msg)
                refreshTabUI(msg)
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {

                val jsonArray = data.optString("list")
                val listType = object : TypeToken<ArrayList<HelpTabBean>>() {}.type
                val localList= Gson().fromJson<Any>(jsonArray, listType) as ArrayList<HelpTabBean>? ?: arrayListOf()
                // the tab list changes on the UI thread only, where the tabs read it, and the
                // refresh state is set there too
                runOnUiThread {
                    tabBeanList.clear()
                    tabBeanList.addAll(localList)
                    refreshTabUI("")
                    onRefresh()
                }
            }
        })
    }

    fun refreshUI(msg: String) {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (msg.isEmpty()) {
                    notiAdapter?.notifyDataSetChanged()

                    if (notiBeanList.size < total) {
                        swipeLayout?.setLoadNoFull(true)
                    } else {
                        swipeLayout?.setLoadNoFull(false)
                    }
                } else {
                    Toast.makeText(this@HelpActivity, msg, Toast.LENGTH_LONG).show()
                }
                swipeLayout?.setRefreshing(false)
                swipeLayout?.setLoading(false)
            }
        })
    }

    fun refreshTabUI(msg: String) {
        runOnUiThread(object : Runnable {
            override fun run() {
                if (msg.isEmpty()) {
                    if (tabBeanList.size >= 3) {
                        for (h in tabBeanList) {
                            if (h.id == "1") {
                                val txtView = findViewById<TextView>(R.id.help_tab1)
                                txtView.setText(h.typeName)
                            } else if (h.id == "2") {
                                val txtView = findViewById<TextView>(R.id.help_tab2)
                                txtView.setText(h.typeName)
                            } else if (h.id == "3") {
                                val txtView = findViewById<TextView>(R.id.help_tab3)
                                txtView.setText(h.typeName)
                            }
                        }
                    }
                } else {
                    Toast.makeText(this@HelpActivity, msg, Toast.LENGTH_LONG).show()
                }

                val txtView = findViewById<TextView>(R.id.help_tab4)
                txtView.setText(R.string.qita)
            }
        })
    }


    fun showDetail(index: Int) {
        val title = typeNameWithIndex(index)
        val msg = notiBeanList[index]
        val intent = Intent(this@HelpActivity, WebShowHelpActivity::class.java)
        intent.putExtra("title", msg.remark)
        intent.putExtra("type", "data")
        intent.putExtra("cat", msg.cat)
        intent.putExtra("typeName", title)
        intent.putExtra("data", msg.descH)
        startActivity(intent)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

    private fun typeNameWithIndex(index: Int): String {
        val msg = notiBeanList[index]
        when (msg.cat) {
            "0" -> {
                val txtView = findViewById<TextView>(R.id.help_tab4)
                return txtView.text as String
            }
            "1" -> {
                val txtView = findViewById<TextView>(R.id.help_tab1)
                return txtView.text as String
            }
            "2" -> {
                val txtView = findViewById<TextView>(R.id.help_tab2)
                return txtView.text as String
            }
            "3" -> {
                val txtView = findViewById<TextView>(R.id.help_tab3)
                return txtView.text as String
            }
        }
        return ""
    }

    private fun updateHuanXinUnreadCount() {
        if (hxUnreadBadgeView == null) {
            hxUnreadBadgeView = QBadgeView(applicationContext)
                .bindTarget(findViewById<TextView>(R.id.help_center_online_tv)) as QBadgeView
            hxUnreadBadgeView!!.setBadgeGravity(Gravity.END or Gravity.TOP)
            hxUnreadBadgeView!!.setGravityOffset(0f, 5f, true)
        }
        val unreadCount =
            SharedPrefs.getHuanXinUnreadCount(applicationContext)
        hxUnreadBadgeView!!.setBadgeNumber(unreadCount)
    }

    override fun onHuanXinUnreadCountChanged(count: Int) {
        updateHuanXinUnreadCount()
    }

}
