/*
 * Shows a paged, searchable news list with a banner carousel and a horizontal row of category
 * tabs, each loaded from the server through OkHttpClientUtil callbacks. initViews wires the
 * pull-to-refresh layout, both adapters and the search box, then requests banners and categories;
 * the first list request is sent only once categories have arrived. Every list request reads the
 * shared fields page, size, type and searchKey, and its reply is merged into newsBeanList on the
 * UI thread before refreshUI updates the loading, empty and paging states. Search, tab changes and
 * pull-down reset page to 1, pull-up at the end asks for the next page, and listRequestId lets
 * only the newest list reply apply.
 */
package com.minovan.contact.ui.news

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.base.BaseFragment
import com.minovan.contact.bean.BannerBean
import com.minovan.contact.bean.NewsBean
import com.minovan.contact.bean.NewsTypeBean
import com.minovan.contact.ui.notifications.NotificationsActivity
import com.minovan.contact.ui.web.WebActivity
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.StringUtils
import com.minovan.contact.util.refresh.SwipeRefreshLayout
import com.minovan.contact.widget.GodFinger
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder
import com.youth.banner.indicator.CircleIndicator

import org.json.JSONObject

/**
 * The fragment is its own refresh and load listener, so pull-down arrives in onRefresh and pull-up
 * at the list end arrives in onLoad.
 */
class NewsFragment : BaseFragment(),
    SwipeRefreshLayout.OnRefreshListener,
    SwipeRefreshLayout.OnLoadListener {

    private var newsAdapter: NewsAdapter? = null
    private var newsTypeAdapter: NewsTypeAdapter? = null
    private var swipeLayout: SwipeRefreshLayout? = null
    private var bannerView: Banner<BannerBean, BannerImageAdapter<BannerBean>>? = null

    /**
     * These lists are filled in place with clear and addAll and are never reassigned, so the
     * instances handed to the adapters during setup stay the ones the fragment updates.
     */
    private var newsTypeBeanList = arrayListOf<NewsTypeBean>()
    private var newsBeanList = arrayListOf<NewsBean>()
    private var bannerBeanList = arrayListOf<com.minovan.contact.bean.BannerBean>()
    /**
     * Holds the totalCount of the latest applied reply. Both onLoad and refreshUI compare
     * newsBeanList.size with it. With total 25 and size 10, pages 1 and 2 give 20 < 25, so more
     * can be loaded; after page 3, 25 is not below 25, so loading stops.
     */
    private var total = 0
    /**
     * One-based page number sent with the next list request. onLoad raises it and reloadData
     * resets it.
     */
    private var page = 1
    private var size = 10
    /**
     * Id of the selected category. Its start value 0 matches the fixed first entry that
     * loadTypeAPI inserts, so that entry is selected at first.
     */
    private var type = 0
    /**
     * The last text read from the search box, sent with every list request. An empty string is
     * sent as well.
     */
    private var searchKey = ""
    /**
     * Each loadDataAPI raises this counter. A reply whose captured id no longer equals it is
     * dropped.
     */
    private var listRequestId = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The action bar custom view is replaced each time the view is created. The notification
        // icon that initViews wires lives in that custom view, so this must run before initViews.
        val bar = GodFinger.bar
        bar.setCustomView(R.layout.action_bar_find)
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)

        val root =  inflater.inflate(R.layout.news_list, container, false)
        return root
    }

    /**
     * initViews reads everything through view, which is set only after onCreateView returns, so
     * setup waits until this callback.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
    }

    private fun initViews() {

        swipeLayout = view?.findViewById<com.minovan.contact.util.refresh.SwipeRefreshLayout>(R.id.swipe_container) as com.minovan.contact.util.refresh.SwipeRefreshLayout
        swipeLayout?.setOnRefreshListener(this)
        swipeLayout?.setOnLoadListener(this)
        swipeLayout?.setColor(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )

        // Pull-down and pull-up both start enabled. refreshUI narrows this to pull-down only once
        // every item is loaded.
        swipeLayout?.setMode(com.minovan.contact.util.refresh.SwipeRefreshLayout.Mode.BOTH)
        swipeLayout?.setLoadNoFull(false)

        // A tapped item's adapter position goes straight to showDetail, which uses it as an index
        // into newsBeanList.
        newsAdapter = NewsAdapter(newsBeanList)
        newsAdapter!!.setOnItemClickListener(object : NewsAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                showDetail(position)
            }
        })
        view!!.findViewById<RecyclerView>(R.id.news_list_view).adapter = newsAdapter
        view!!.findViewById<RecyclerView>(R.id.news_list_view).layoutManager =
            LinearLayoutManager(activity as Context, LinearLayoutManager.VERTICAL, false)

        // A tapped tab's position goes to changeType, which uses it as an index into
        // newsTypeBeanList.
        newsTypeAdapter = NewsTypeAdapter(newsTypeBeanList)
        newsTypeAdapter!!.setOnItemClickListener(object : NewsTypeAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                changeType(position)
            }
        })
        view!!.findViewById<RecyclerView>(R.id.news_type_view).adapter = newsTypeAdapter
        view!!.findViewById<RecyclerView>(R.id.news_type_view).layoutManager =
            LinearLayoutManager(activity as Context, LinearLayoutManager.HORIZONTAL, false)


        view!!.findViewById<ImageButton>(R.id.search_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                hideKeyboard()
                this@NewsFragment.startSearch()
            }
        })

        // Every edit calls startSearch, so each keystroke sends a new page-1 request.
        // listRequestId keeps only the reply for the latest text.
        view!!.findViewById<EditText>(R.id.search_tv).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                javaClass.name.let { Log.d(it, "beforeTextChanged") }
            }

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                Log.d("NEWS", "onTextChanged")
            }

            override fun afterTextChanged(p0: Editable) {
                Log.d("NEWS", "afterTextChanged")
                startSearch()
            }
        })

        view!!.findViewById<EditText>(R.id.search_tv).setOnKeyListener(object : View.OnKeyListener {

            // Returning false leaves the key to the EditText's own handling. Enter only adds a
            // search on top of that.
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if(keyCode == KeyEvent.KEYCODE_ENTER){
                    hideKeyboard()
                    this@NewsFragment.startSearch()
                }
                return false
            }
        })

        // This icon belongs to the action bar custom view set in onCreateView, not to the fragment
        // layout.
        GodFinger.bar.customView.findViewById<ImageView>(R.id.imageView_splash).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                var intent = Intent(activity as Context, NotificationsActivity::class.java)
                startActivity(intent)
            }
        })

        // The banner and type requests start together. The list request follows the types reply,
        // not this call.
        loadBannerAPI()
        loadTypeAPI()
    }

    /**
     * If the text contains emoji according to StringUtils.hasEmoji, a toast is shown and no
     * request is sent. Otherwise the list reloads from page 1. Empty text skips the check and
     * reloads the unfiltered list.
     */
    private fun startSearch() {
        val editText = view!!.findViewById<EditText>(R.id.search_tv)
        searchKey = editText.text.toString()
        if (searchKey.length > 0 && StringUtils.hasEmoji(searchKey)) {
            Toast.makeText(
                getContext(),
                resources.getString(R.string.please_input_noemoji),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        reloadData()
    }

    /**
     * Reached through showBannerData after banners arrive, and only while the fragment is visible.
     * Each call binds a new adapter over bannerBeanList and ties the banner to this fragment's
     * lifecycle.
     */
    private fun initBanner() {
        if (!isVisible) {
            return
        }


        bannerView = requireView().findViewById(R.id.news_banner)
        if (bannerView != null) {

            bannerView
                ?.setAdapter(object : BannerImageAdapter<BannerBean>(bannerBeanList) {

                    override fun onBindView(
                        holder: BannerImageHolder,
                        data: BannerBean,
                        position: Int,
                        size: Int
                    ) {

                        var options =
                            RequestOptions().transform(RoundedCorners(32)) //图片圆角为32
                        var options2 = options.transform(
                            CenterCrop(),
                            RoundedCorners(32)
                        )
                        Log.i("HomeFragment", "transform " + options2)

                        Glide.with(holder.itemView)
                            .load(data.img)
                            .apply(options)
                            .into(holder.imageView)

                        // The bound position indexes bannerBeanList in showBannerDetail, so it
                        // relies on the adapter showing that same list.
                        val onClick = object : View.OnClickListener{
                            override  fun onClick(p0: View?) {
                                showBannerDetail(position)
                            }
                        }
                        holder.imageView.setOnClickListener(onClick)
                    }
                })
                ?.addBannerLifecycleObserver(this)
                ?.setIndicator(CircleIndicator(activity as Context))


        }
        newsTypeAdapter!!.setOnItemClickListener(object : NewsTypeAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                changeType(position)
            }
        })
    }

    /**
     * An empty msg means success and builds the banner; any other text is shown as a toast. The
     * work is posted to the UI thread because it touches views. If activity is null, nothing runs.
     */
    private fun showBannerData(msg: String) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (!isVisible) {
                    return
                }

                if (msg.length == 0) {
                    this@NewsFragment.initBanner()
                } else {
                    if (!isVisible) {
                        return
                    }
                    Toast.makeText(activity as Context, msg, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * A banner with a null or empty url does nothing. Otherwise WebActivity opens with the url
     * under the "url" extra and a fixed title.
     */
    fun showBannerDetail(index: Int) {
        val bean = bannerBeanList[index]
        if (bean.url == null || bean.url.length <= 0) {
            return
        }
        val intent = Intent(activity as Context, WebActivity::class.java)
        intent.putExtra("title", "详情")
        intent.putExtra("url", bean.url + "")
        startActivity(intent)
    }

    /**
     * Stores the tapped tab's id in type, updates the highlight, then reloads from page 1. Tapping
     * position 0 selects the fixed entry, so type 0 is sent with the request.
     */
    private fun changeType(index: Int) {
        val bean = newsTypeBeanList[index]
        type = bean.id
        refreshTypeStatus()
        reloadData()
    }

    /**
     * On success, newsAdapter receives the type list and the tabs are redrawn. On failure, the
     * loading overlay shown by loadTypeAPI is hidden, because no list request follows that would
     * hide it.
     */
    private fun showTypeData(msg: String) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (msg.length == 0) {
                    if (newsAdapter != null) {
                        newsAdapter!!.newsTypeBeanList = newsTypeBeanList
                    }
                    if (newsTypeAdapter != null) {
                        newsTypeAdapter!!.notifyDataSetChanged()
                    }
                    this@NewsFragment.refreshTypeStatus()
                } else {
                    val newsRefreshLayout = view?.findViewById<ConstraintLayout>(R.id.news_loading_layout)
                    newsRefreshLayout?.setVisibility(View.INVISIBLE)
                    Toast.makeText(activity as Context, msg, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Marks as selected each type whose id equals type and clears the rest. With unique ids,
     * exactly one tab is highlighted.
     */
    private fun refreshTypeStatus() {
        for (i in newsTypeBeanList.indices) {
            val bean = newsTypeBeanList.get(i)
            bean.selected = bean.id == type
        }
        if (newsTypeAdapter != null) {
            newsTypeAdapter!!.notifyDataSetChanged()
        }
    }


    /**
     * Pull-up at the list end. With 20 of 25 items shown and page 2, this asks for page 3. With 25
     * of 25 shown, nothing is requested and the loading state is left off.
     */
    override fun onLoad() {

        Log.d(javaClass.name, "数量 = " + newsBeanList.size)
        // The page counter is bumped before the request, and a failed request rolls it back, so
        // the next load asks for the same page again.
        if (newsBeanList.size < total) {
            if (swipeLayout != null) {
                swipeLayout!!.setLoading(true)
            }
            page++
            loadDataAPI()
        }
    }

    /**
     * Setting total to 0 makes onLoad do nothing until the new reply arrives. Old items stay on
     * screen until the page-1 reply clears them.
     */
    private fun reloadData() {
        page = 1
        total = 0
        loadDataAPI()
    }

    /**
     * The spinner is turned on explicitly so that loadDataAPI sees isRefreshing and skips the
     * full-screen overlay.
     */
    override fun onRefresh() {
        if (swipeLayout != null) {
            swipeLayout!!.setRefreshing(true)
        }
        reloadData()
    }

    /**
     * The "list" field holds a JSON array that Gson turns into BannerBean objects. A missing field
     * gives an empty string, which Gson parses to null, so the fallback leaves an empty list.
     */
    private fun loadBannerAPI() {

        OkHttpClientUtil.getBannerList(requireActivity(), 0, object : NetworkCallback {
            override fun onNetworkSuccess(url: String, data: JSONObject) {
                val list = data.optString("list")
                val gson = Gson()
                val listType = object :
                    TypeToken<ArrayList<BannerBean>?>() {}.type
                val dataList = gson.fromJson<ArrayList<BannerBean>>(list, listType) ?: arrayListOf()
                bannerBeanList.clear()
                bannerBeanList.addAll(dataList)

                // 刷新UI
                showBannerData("")
            }

            override fun onNetworkFail(url: String, msg: String, code: Int) {
                javaClass.name.let { it1 -> Log.d(it1, "onNetworkFail: " + msg) }
                showBannerData(msg)
            }
        })
    }

    private fun loadTypeAPI() {
        // The overlay is shown only when no pull gesture is already showing progress. The first
        // load gets the overlay, while pulls show only their own spinner.
        if (swipeLayout != null && !swipeLayout!!.isRefreshing()
            && swipeLayout != null && !swipeLayout!!.isLoading()
        ) {
            val newsRefreshLayout = view!!.findViewById<ConstraintLayout>(R.id.news_loading_layout)
            newsRefreshLayout.setVisibility(View.VISIBLE)
        }
        OkHttpClientUtil.getNewsTypes(requireActivity(), object : NetworkCallback {
            override fun onNetworkSuccess(url: String, data: JSONObject) {
                val list = data.optString("list")
                val gson = Gson()
                val listType = object :
                    TypeToken<ArrayList<NewsTypeBean>?>() {}.type
                val dataList = gson.fromJson<ArrayList<NewsTypeBean>>(list, listType) ?: arrayListOf()
                newsTypeBeanList.clear()
                // The fixed entry with id 0 always comes first, before the server's categories, so
                // tab position 0 maps to type 0.
                val all = NewsTypeBean(0, "全部", 0, "", 0, "", 1, true)
                newsTypeBeanList.add(all)
                newsTypeBeanList.addAll(dataList)
                showTypeData("")
                // The first list request is sent only after the types are in place, so the tabs
                // and the list agree on type from the start.
                activity?.runOnUiThread { loadDataAPI() }
            }

            override fun onNetworkFail(url: String, msg: String, code: Int) {
                this.javaClass.name.let { it1 -> Log.d(it1, "onNetworkFail: " + msg) }
                showTypeData(msg)
            }
        })
    }

    /**
     * requestId and requestPage are captured when the request is sent so the reply can be matched
     * to it. For example, typing "a" then "b" sends ids 1 and 2. If reply 1 arrives last, 1 does
     * not equal 2 and that reply is dropped.
     */
    private fun loadDataAPI() {
        val requestId = ++listRequestId
        val requestPage = page
        if (swipeLayout != null && !swipeLayout!!.isRefreshing()
            && swipeLayout != null && !swipeLayout!!.isLoading()
        ) {
            val newsRefreshLayout = view!!.findViewById<ConstraintLayout>(R.id.news_loading_layout)
            newsRefreshLayout.setVisibility(View.VISIBLE)
        }
        OkHttpClientUtil.getNewsList(
            requireContext().applicationContext,
            searchKey,
            page,
            size,
            type,
            object : NetworkCallback {
                override fun onNetworkSuccess(url: String, data: JSONObject) {
                    // A missing totalCount reads as 0, which ends paging after this reply.
                    val newTotal = data.optInt("totalCount")
                    val list = data.optString("list")
                    val gson = Gson()
                    val listType = object : TypeToken<ArrayList<NewsBean>?>() {}.type
                    val dataList = gson.fromJson<ArrayList<NewsBean>>(list, listType) ?: arrayListOf()
                    // Only page 1 clears the list, so a reload starts fresh while onLoad appends;
                    // a reply superseded by a newer list request is dropped.
                    // the list the adapter shows changes on the UI thread only, as RecyclerView asks
                    activity?.runOnUiThread {
                        if (requestId != listRequestId) {
                            return@runOnUiThread
                        }
                        total = newTotal
                        if (page == 1) {
                            newsBeanList.clear()
                        }
                        newsBeanList.addAll(dataList)
                        refreshUI("")
                    }
                }

                // page is rolled back only when it still equals requestPage and is above 1. A
                // reload that already reset page to 1 is left alone. Example: onLoad moved page
                // from 2 to 3, the request failed, and page returns to 2.
                override fun onNetworkFail(url: String, msg: String, code: Int) {
                    this.javaClass.name.let { it1 -> Log.d(it1, "onNetworkFail: " + msg) }
                    activity?.runOnUiThread {
                        if (requestPage > 1 && page == requestPage) {
                            page--
                        }
                    }
                    refreshUI(msg)
                }
            })
    }

    /**
     * An empty msg means success: the list is redrawn and pull-up stays enabled only while
     * newsBeanList.size is below total. Any other msg is shown as a toast. Both paths stop the
     * spinners and hide the overlay.
     */
    fun refreshUI(msg: String) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (!isVisible) {
                    return
                }

                val newsRefreshLayout = view!!.findViewById<ConstraintLayout>(R.id.news_loading_layout)
                newsRefreshLayout.setVisibility(View.INVISIBLE)

                if (msg.length == 0) {
                    if (newsAdapter != null) {
                        newsAdapter!!.notifyDataSetChanged()
                    }
                    if (newsBeanList!!.size < total) {
                        if (swipeLayout != null) {
                            swipeLayout!!.setMode(com.minovan.contact.util.refresh.SwipeRefreshLayout.Mode.BOTH)
                        }
                    } else {
                        if (swipeLayout != null) {
                            swipeLayout!!.setMode(com.minovan.contact.util.refresh.SwipeRefreshLayout.Mode.PULL_FROM_START)
                        }
                    }
                } else {
                    Toast.makeText(activity as Context, msg, Toast.LENGTH_LONG).show()
                }
                if (swipeLayout != null) {
                    swipeLayout!!.setRefreshing(false)
                }
                if (swipeLayout != null) {
                    swipeLayout!!.setLoading(false)
                }

                // empty layout process
                if (newsBeanList!!.size == 0) {
                    val emptyRefreshLayout = view!!.findViewById<ConstraintLayout>(R.id.empty_layout_news)
                    emptyRefreshLayout.setVisibility(View.VISIBLE)
                    val newsRefreshLayout = view!!.findViewById<ConstraintLayout>(R.id.swipe_container_layout)
                    newsRefreshLayout.setVisibility(View.INVISIBLE)
                } else {
                    val emptyRefreshLayout = view!!.findViewById<ConstraintLayout>(R.id.empty_layout_news)
                    emptyRefreshLayout.setVisibility(View.INVISIBLE)
                    val newsRefreshLayout = view!!.findViewById<ConstraintLayout>(R.id.swipe_container_layout)
                    newsRefreshLayout.setVisibility(View.VISIBLE)
                }
            }
        })
    }

    /**
     * The id is sent as a String extra, together with the item's title, to NewsDetailActivity.
     */
    fun showDetail(index: Int) {
        val bean = newsBeanList[index]
        val intent = Intent(activity as Context, NewsDetailActivity::class.java)
        intent.putExtra("title", bean.title)
        intent.putExtra("id", "" + bean.id)
        startActivity(intent)
    }
}
