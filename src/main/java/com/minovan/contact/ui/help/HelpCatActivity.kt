/*
 * Pages through a help category. onRefresh reloads from page 1, and onLoad asks for the next page
 * only while fewer items are held than the server's totalCount; both go through loadDataApi. Its
 * callback replaces the list for page 1 and appends otherwise. refreshUI then redraws or shows the
 * failure and stops both spinners. beanList is shared with HelpAdapter, which reads it in place.
 */
package com.minovan.contact.ui.help

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.bean.HelpBean
import com.minovan.contact.ui.web.WebShowHelpActivity
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.refresh.SwipeRefreshLayout

import org.json.JSONObject

/**
 * One help category (extras "cat" and "typeName"): its questions, a page at a time; a question opens
 * its answer in WebShowHelpActivity.
 */
class HelpCatActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnLoadListener {

    private val beanList: ArrayList<HelpBean> = ArrayList()
    private var adapter: HelpAdapter? = null
    private var swipeLayout: SwipeRefreshLayout? = null
    private var cat = ""
    private var typeName = ""
    private var page = 1
    /**
     * The page size sent with each request. With a total of 23, pages 1, 2 and 3 bring 10, 10 and
     * 3 items, after which onLoad stops asking.
     */
    private val size = 10
    private var total = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.help_cat)
        cat = intent.getStringExtra("cat") ?: ""
        // Read as a CharSequence, so a String or styled text is accepted; a missing extra gives an
        // empty title.
        typeName = intent.getCharSequenceExtra("typeName")?.toString() ?: ""
        supportActionBar!!.setTitle(typeName)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        initViews()
    }

    override fun initViews() {
        super.initViews()
        swipeLayout = findViewById<View>(R.id.swipe_container) as SwipeRefreshLayout
        swipeLayout?.setOnRefreshListener(this)
        swipeLayout?.setOnLoadListener(this)
        swipeLayout?.setMode(SwipeRefreshLayout.Mode.BOTH)
        adapter = HelpAdapter(beanList)
        adapter!!.setOnItemClickListener(object : HelpAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val msg = beanList[position]
                val intent = Intent(this@HelpCatActivity, WebShowHelpActivity::class.java)
                intent.putExtra("title", msg.remark)
                intent.putExtra("type", "data")
                intent.putExtra("cat", msg.cat)
                intent.putExtra("typeName", typeName)
                intent.putExtra("data", msg.descH)
                startActivity(intent)
            }
        })
        val list = findViewById<RecyclerView>(R.id.help_cat_list)
        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(this)
        // The first page loads as soon as the views exist.
        onRefresh()
    }

    override fun onRefresh() {
        swipeLayout?.setRefreshing(true)
        page = 1
        loadDataApi()
    }

    override fun onLoad() {
        if (beanList.size < total) {
            swipeLayout?.setLoading(true)
            page++
            loadDataApi()
        } else {
            swipeLayout?.setLoading(false)
        }
    }

    private fun loadDataApi() {
        // The page this request asks for, kept aside because page can change before the answer
        // arrives.
        val loading = page
        OkHttpClientUtil.getHelpCatList(applicationContext, cat, loading, size, 1, object : NetworkCallback {
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                runOnUiThread {
                    // A failed next page is given back, so the next onLoad asks for it again. If a
                    // refresh reset page in the meantime, page no longer equals loading and is
                    // left alone.
                    if (loading > 1 && page == loading) page--
                    refreshUI(msg)
                }
            }

            override fun onNetworkSuccess(url: String, data: JSONObject) {
                val listType = object : TypeToken<ArrayList<HelpBean>>() {}.type
                val localList = Gson().fromJson<ArrayList<HelpBean>>(data.optString("list"), listType) ?: ArrayList()
                runOnUiThread {
                    total = data.optInt("totalCount", 0)
                    // Page 1 replaces the list, so a pull-to-refresh does not duplicate items.
                    if (loading == 1) beanList.clear()
                    beanList.addAll(localList)
                    refreshUI("")
                }
            }
        })
    }

    private fun refreshUI(msg: String) {
        // An empty message means success; on failure the list is left as it was and only the
        // message is shown.
        if (msg.isEmpty()) adapter?.notifyDataSetChanged()
        else Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        // Passes whether more items remain on the server than are held.
        swipeLayout?.setLoadNoFull(beanList.size < total)
        swipeLayout?.setRefreshing(false)
        swipeLayout?.setLoading(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any menu item, including the Up arrow enabled in onCreate, closes the screen.
        finish()
        return true
    }
}
