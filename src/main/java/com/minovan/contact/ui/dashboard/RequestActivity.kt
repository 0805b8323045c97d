/*
 * Runs the screen where a user files a service request by choosing a site, a request type and a
 * reason, typing text and attaching up to three pictures, then submitting. Optional intent extras
 * can prefill the type, reason and text, and can lock the site. onCreate starts two loads, for
 * types and for sites; each callback adds one to a shared counter, and the spinner hides once both
 * have reported. Choices are kept as deviceId plus two positions into requestTypeList and its
 * subTypes, and every change calls updateSubmitButtonStatus, which asks isCommitEnable. Submitting
 * asks for confirmation, uploads the order with selectedImageList, then opens OrderListActivity or
 * shows an error.
 */
package com.minovan.contact.ui.dashboard

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.previewlibrary.ZoomMediaLoader
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.bean.OrderTypeBean
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.util.CommonDialog
import com.minovan.contact.util.ImageLoader
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.StringUtils
import com.minovan.contact.widget.DialogSelectFactory

import org.jetbrains.anko.selector
import org.json.JSONObject

/**
 * Implements OnSelectedListener so the photo-source dialog built in onCreate reports the user's
 * choice back through OnSelected.
 */
class RequestActivity : BaseActivity(), DialogSelectFactory.OnSelectedListener  {

    private var mRecyclerView: RecyclerView? = null
    private var selectedImageAdapter: GridImageAdapter? = null

    private  var dialogSelectFactory: DialogSelectFactory? = null

    /**
     * menuSite and menuSiteId are parallel lists filled together in loadSiteListAPI, so index i in
     * the site selector gives the name at menuSite[i] and the number at menuSiteId[i]. Both stay
     * null until the site load succeeds, and until then tapping the site field opens nothing.
     */
    var menuSite: ArrayList<String>? = null
    var menuSiteId: ArrayList<String>? = null

    /**
     * Each of the two loads adds one, on success or on failure. resetProgressView hides the
     * spinner when the count reaches 2 and sets it back to 0.
     */
    var initAPIFinishCount: Int = 0 // 用于记录初始化数据刷新UI的条件

    var urlRequestType = ""
    private var urlRequestReason = ""
    private var urlRequestContent = ""
    /**
     * Set only when a fixedSiteNo extra is present. The site click handlers then return at once,
     * so the prefilled site cannot be changed.
     */
    var isSiteLocked = false
    var requestTypeList = arrayListOf<OrderTypeBean>()
    /**
     * A value of -1 means nothing is chosen yet. selSubTypePosition indexes the subTypes of the
     * type at selTypePosition, not a global list.
     */
    var selTypePosition = -1
    var selSubTypePosition = -1

    /**
     * Site number sent with the order. While it is null or empty, isCommitEnable fails.
     */
    var deviceId: String? = ""

    /**
     * Caps the number of attached pictures for the album picker, which asks for this value minus
     * the pictures already chosen. For example, with 1 picture attached, up to 2 more can be
     * picked.
     */
    private val maxSelectNum = 3


    // 用来保存已选择的照片
    val selectedImageList: ArrayList<LocalMedia> = ArrayList()
    /**
     * The EditText touch listener calls performClick, which is the reason for the lint
     * suppression. initViews starts the network loads, and mRecyclerView is assigned before
     * initWidget, which dereferences it with !!.
     */
    @SuppressLint("ClickableViewAccessibility")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.request)

        dialogSelectFactory = DialogSelectFactory(this)
        dialogSelectFactory?.setOnSelectedListener(this)

        // 处理bundle 参数
        val bundle = intent.extras
        // A missing extra, or the literal text "null", both become "", so later isNotEmpty checks
        // treat them alike.
        urlRequestType = bundle?.getString("requestType").let { if (it != null && it != "null" )it else ""}
        urlRequestReason = bundle?.getString("requestReason").let { if (it != null && it != "null")it else ""}
        urlRequestContent = bundle?.getString("requestContent").let { if (it != null && it != "null")it else ""}
        // Read with get().toString() so the extra works whether it was put as a string or as a
        // number. When it is missing, the value is "".
        var urlFixedSiteNo = bundle?.get("fixedSiteNo")?.toString()?.let { it }?:""
        var urlFixedSiteName = bundle?.get("fixedSiteName")?.toString()?.let { it }?:""
        // With a fixed site, the label shows the site name, or the number if no name was passed.
        // The site is locked and deviceId is preset, so only the type and reason are still needed
        // to submit.
        if (urlFixedSiteNo.isNotEmpty()) {
            findViewById<TextView>(R.id.filter_device).let {
                it.text  = if (urlFixedSiteName.isNullOrEmpty()) { urlFixedSiteNo} else { urlFixedSiteName}
                findViewById<TextView>(R.id.filter_device).setTextColor(Color.parseColor("#034583"))
                findViewById<TextView>(R.id.filter_device).isClickable = false
                isSiteLocked = true
                deviceId = urlFixedSiteNo
            }
        }
        if (urlRequestContent.isNotBlank()) {
            findViewById<EditText>(R.id.editTextTextMultiLine).setText(urlRequestContent)
        }

        ZoomMediaLoader.getInstance().init(ImageLoader())

        // The button starts greyed. Even if it is tapped while incomplete, commitOrder checks
        // isCommitEnable itself and returns without sending.
        findViewById<Button>(R.id.order_btn)?.let {
            it.background = ContextCompat.getDrawable(applicationContext, R.drawable.shape_corner_grey)
            it.isClickable = false
        }
        findViewById<Button>(R.id.order_btn)?.setOnClickListener {
            commitOrder()
        }

        initViews()

        // 点击空白处收起软键盘
        findViewById<LinearLayout>(R.id.allViewId).setOnClickListener { linear ->
            val imm: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Tapping the background hides the keyboard and drops focus from the text box.
            imm.hideSoftInputFromWindow(linear.getWindowToken(), 0)
            findViewById<EditText>(R.id.editTextTextMultiLine)?.clearFocus()
        }
        // 解决scrollveiw内嵌editText的滑动冲突问题
        findViewById<EditText>(R.id.editTextTextMultiLine).setOnTouchListener { v, event ->
            v.parent.requestDisallowInterceptTouchEvent(true)
            // The parent is kept from stealing the gesture, so the multiline box scrolls its own
            // text inside the scroll view. Focus is turned off while dragging and restored on
            // release, when the parent may intercept again. Returning false lets the EditText
            // still handle the event.
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_MOVE -> findViewById<EditText>(R.id.editTextTextMultiLine).isFocusable = false
                MotionEvent.ACTION_UP -> {
                    findViewById<EditText>(R.id.editTextTextMultiLine).isFocusable = true
                    findViewById<EditText>(R.id.editTextTextMultiLine).isFocusableInTouchMode = true
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            v.performClick()
            false
        }
        // Must be assigned before initWidget, which uses it with !!.
        mRecyclerView = findViewById(R.id.recycler)
        // 初始化图片选择器组件
        initWidget()
    }

    /**
     * Any options item, including the home arrow, closes the screen.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        return true
    }

     /**
      * Puts a custom title bar with a back button on the action bar. It then shows the spinner,
      * starts both loads in parallel and wires the three pickers, whose lists are empty or null
      * until the loads return.
      */
     override fun initViews() {
        super.initViews()

        val menuItemName: String = resources.getString(R.string.request_service)!!
        supportActionBar!!.let {
            it.setCustomView(R.layout.title_common_white)
            it.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            val customView = it.customView
            customView.let {
                it.findViewById<TextView>(R.id.title_common).text = menuItemName
                it.findViewById<ImageView>(R.id.go_back).setOnClickListener {
                    finish()
                }
            }
            findViewById<ProgressBar>(R.id.mProgressBarOrder).visibility = View.VISIBLE
            loadServiceTypeAPI()
            loadSiteListAPI()
            initFilterView()
        }
    }

    /**
     * Shows the attached pictures in a four-column grid. The adapter receives the same
     * selectedImageList instance, so onActivityResult only has to append to it and notify the
     * adapter.
     */
    private fun initWidget() {
        // 图片列表
        val layoutManager: RecyclerView.LayoutManager =
            FullyGridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false)
        mRecyclerView!!.layoutManager = layoutManager
        // 设置适配器
        selectedImageAdapter = GridImageAdapter(this, onAddPicClickListener)
        selectedImageAdapter?.list = selectedImageList
        selectedImageAdapter?.selectMax = maxSelectNum
        mRecyclerView!!.adapter = selectedImageAdapter
        // 图片item 点击进行查看删除功能
        selectedImageAdapter?.setOnItemClickListener { position, v ->
            if (selectedImageList.size > 0) {
                val media = selectedImageList[position]
                val pictureType = media.mimeType
                // A result of 1 opens the multi-picture preview over the whole list, starting at
                // the tapped item. The video and audio types open a player for that single file.
                when (PictureMimeType.getMimeType(pictureType)) {
                    1 -> PictureSelector.create(this@RequestActivity)!!.externalPicturePreview(
                        position,
                        selectedImageList, 0
                    ) // 预览图片
                    PictureConfig.TYPE_VIDEO ->                             // 预览视频
                        PictureSelector.create(this@RequestActivity)!!.externalPictureVideo(media.path)
                    PictureConfig.TYPE_AUDIO ->                             // 预览音频
                        PictureSelector.create(this@RequestActivity)!!.externalPictureAudio(media.path)
                }
            }
        }
    }


    /**
     * Opens the camera-or-album dialog. The 600 is passed to DialogSelectFactory as it stands.
     */
    private fun showPop() {
        dialogSelectFactory?.showDialog(600)

    }
    /**
     * Only positions 1 and 2 act; any other position is ignored.
     */
    override fun OnSelected(v: View?, position: Int) {
        // position1拍照、2相册
        if (position==1){
            // 相机按钮
            checkCameraPermissionAndStart()
        }else if(position==2){
            checkAlbumPermissionAndStart()
        }
    }

    /**
     * 获取服务类型列表
     */
    private fun loadServiceTypeAPI() {

        // The server sends one flat list. Entries with parentId 0 become top-level types, and each
        // other entry is added under the top-level type whose id matches its parentId. For
        // example, {id 5, parentId 0} and {id 9, parentId 5} yield one type, 5, with subTypes [9].
        // Entries whose parent is not a top-level type are dropped.
        OkHttpClientUtil.getServiceTypes(applicationContext, object : NetworkCallback {
            // A failure shows nothing to the user but still counts toward the two reports, so the
            // spinner still hides.
            override fun onNetworkFail(apiPath: String, message: String, errorCode: Int) {
                Log.d("GET", "onNetworkFail: $message")
                initAPIFinishCount += 1
                resetProgressView()
            }

            override fun onNetworkSuccess(apiPath: String, `object`: JSONObject) {
                Log.d("GET", "onNetworkSuccess: " + `object`.optInt("totalCount"))
                val jsonList = `object`.optString("list")
                val datas4 = object : TypeToken<ArrayList<OrderTypeBean>>() {}.type
                // If "list" is absent, optString gives "", Gson returns null for that, and the
                // fallback turns it into an empty list.
                var sourceList:ArrayList<OrderTypeBean> = Gson().fromJson(jsonList, datas4) ?: arrayListOf()
                Log.d("GET", "onNetworkSuccess: $jsonList")
                // The list is cleared first, so a repeated load rebuilds it instead of adding
                // duplicates.
                requestTypeList.clear()
                sourceList.filter {  it.parentId == 0  }.map {
                    requestTypeList.add(it)
                }
                // 已选类型筛选子类型
                requestTypeList.map { parentBean ->
                    if (parentBean.subTypes == null){
                        parentBean.subTypes = arrayListOf<OrderTypeBean>()
                    }
                    sourceList.filter {  it.parentId== parentBean.id   }.map { subBean ->
                        parentBean.subTypes?.add(subBean)
                    }
                }
                // The prefill runs only after the types exist, and only when a type name came in
                // the extras. It touches views, so it is posted with runOnUiThread.
                if (urlRequestType.isNotEmpty()) {
                    runOnUiThread {
                        setUrlRequestParam()
                    }
                }
                initAPIFinishCount += 1
                resetProgressView()
            }
        })
    }

    /**
     * 获取物件列表
     */
    private fun loadSiteListAPI() {
        // On failure, the message is written into the error text under the form.
        OkHttpClientUtil.getSites(applicationContext, object : NetworkCallback {
            override fun onNetworkFail(apiPath: String, message: String, errorCode: Int) {
                Log.d("GET", "onNetworkFail: $message")
                refreshUI("获取物件列表失败 $message")
                initAPIFinishCount += 1
                resetProgressView()
            }

            override fun onNetworkSuccess(apiPath: String, `object`: JSONObject) {
                Log.d("GET", "onNetworkSuccess: " + `object`.optInt("totalCount"))
                val jsonList = `object`.optString("list")
                val datas4 = object : TypeToken<ArrayList<SiteBean>>() {}.type
                var dataList:ArrayList<SiteBean> = Gson().fromJson(jsonList, datas4) ?: arrayListOf()
                Log.d("GET", "onNetworkSuccess: $jsonList")
                menuSite = ArrayList()
                menuSiteId = ArrayList()
                // Sites with a null name are skipped for both lists together, which keeps the
                // indexes aligned. For example, three sites where the middle one has no name give
                // two entries in each list.
                dataList.map {
                    it.siteName?.let { name ->
                        menuSite!!.add(name)
                        menuSiteId!!.add(it.siteNo) // the site number, as a fixed site sends it
                    }
                }
                initAPIFinishCount += 1
                resetProgressView()

            }
        })
    }

    /**
     * Called from both loads. For example, if the type load fails (count 1) and the site load then
     * succeeds (count 2), the spinner is hidden and the count goes back to 0.
     */
    internal fun resetProgressView() {
        if (initAPIFinishCount >= 2) {
            initAPIFinishCount = 0
            runOnUiThread{
                findViewById<ProgressBar>(R.id.mProgressBarOrder).setVisibility(View.GONE)
            }
        }
    }

    /**
     * 设置跳转参数到编辑类型选择中
     */

    internal fun setUrlRequestParam() {
        // Uses the first type whose name equals urlRequestType: shows it and stores its index. If
        // a reason was passed and the type has sub-types, the first sub-type with that name is
        // selected. Otherwise the reason label is reset to the placeholder. If no type matches,
        // nothing is selected, but the button state is still refreshed.
        for (typeBean in requestTypeList) {
            if (typeBean.typeName != urlRequestType) {
                continue
            }
            findViewById<TextView>(R.id.filter_name_tv).setText(typeBean.typeName)
            findViewById<TextView>(R.id.filter_name_tv).setTextColor(Color.parseColor("#034583"))
            selTypePosition = requestTypeList.indexOf(typeBean)
            if (urlRequestReason.length > 0 && (typeBean.subTypes?.size?:0)>0) {
                for (bean in typeBean.subTypes!!) {
                    if (bean.typeName == urlRequestReason) {
                        findViewById<TextView>(R.id.filter_name_tv2).setText(bean.typeName)
                        findViewById<TextView>(R.id.filter_name_tv2).setTextColor(Color.parseColor("#034583"))
                        selSubTypePosition = typeBean.subTypes!!.indexOf(bean)
                        break
                    }
                }
            } else {
                findViewById<TextView>(R.id.filter_name_tv2).setText(R.string.please_select_reason)
                findViewById<TextView>(R.id.filter_name_tv2).setTextColor(Color.parseColor("#ADACBF"))
            }
            break
        }
        updateSubmitButtonStatus()
        return
    }

    /**
     * 筛选类型的选择
     */
    private fun initFilterView() {

        // Highlights the site frame and dims the other two. The selector opens only once menuSite
        // has been loaded.
        findViewById<TextView>(R.id.filter_device).setOnClickListener {
            if (isSiteLocked) {
                return@setOnClickListener
            }
            findViewById<LinearLayout>(R.id.filter_device_corner).also {
                it.setBackgroundResource(R.drawable.border_high_light_corner)
            }
            findViewById<LinearLayout>(R.id.filter_name_tv_corner).also {
                it.setBackgroundResource(R.drawable.border_normal_corner)
            }
            findViewById<LinearLayout>(R.id.filter_name_tv2_corner).also {
                it.setBackgroundResource(R.drawable.border_normal_corner)
            }

            menuSite?.let {
                selector("请选择：", it) { _, i ->
                    findViewById<TextView>(R.id.filter_device).text = menuSite!![i]
                    findViewById<TextView>(R.id.filter_device).setTextColor(Color.parseColor("#034583"))
                    // deviceId comes from the parallel list at the same index as the chosen name.
                    deviceId = menuSiteId?.get(i)
                    updateSubmitButtonStatus()
                }
            }
        }
        // A tap on the frame around the site field is forwarded to the field, with the same lock
        // check.
        findViewById<LinearLayout>(R.id.filter_device_corner).setOnClickListener {
            if (isSiteLocked) {
                return@setOnClickListener
            }
            findViewById<TextView>(R.id.filter_device).performClick()
        }
        // The list offers the type names in requestTypeList order, so the chosen index i maps
        // straight to selTypePosition. A null name shows as "". Picking a type resets the reason
        // label to the placeholder.
        findViewById<TextView>(R.id.filter_name_tv).setOnClickListener {

            val found: ArrayList<String> = arrayListOf<String>()
            requestTypeList.map{ found.add(it.typeName?:"")}

            findViewById<LinearLayout>(R.id.filter_device_corner).also {
                it.setBackgroundResource(R.drawable.border_normal_corner)
            }
            findViewById<LinearLayout>(R.id.filter_name_tv_corner).also {
                it.setBackgroundResource(R.drawable.border_high_light_corner)
            }
            findViewById<LinearLayout>(R.id.filter_name_tv2_corner).also {
                it.setBackgroundResource(R.drawable.border_normal_corner)
            }
            // 选择弹窗样式
            selector("请选择：", found) { _, i ->
                findViewById<TextView>(R.id.filter_name_tv).text = found[i]
                findViewById<TextView>(R.id.filter_name_tv).setTextColor(Color.parseColor("#034583"))
                findViewById<TextView>(R.id.filter_name_tv2).setText(R.string.please_select_reason)
                findViewById<TextView>(R.id.filter_name_tv2).setTextColor(Color.parseColor("#ADACBF"))
                selTypePosition = i
                updateSubmitButtonStatus()
            }
        }

        findViewById<TextView>(R.id.filter_name_tv2).setOnClickListener {
            // The reason picker does nothing until a type within range has been chosen.
            if (selTypePosition<0||selTypePosition>=requestTypeList.size){
                return@setOnClickListener
            }
            val found: ArrayList<String> = arrayListOf<String>()
            // A type with null subTypes gives an empty list to choose from.
            requestTypeList[selTypePosition].subTypes?.map{ found.add(it.typeName?:"") }
            findViewById<LinearLayout>(R.id.filter_device_corner).also {
                it.setBackgroundResource(R.drawable.border_normal_corner)
            }
            findViewById<LinearLayout>(R.id.filter_name_tv_corner).also {
                it.setBackgroundResource(R.drawable.border_normal_corner)
            }
            findViewById<LinearLayout>(R.id.filter_name_tv2_corner).also {
                it.setBackgroundResource(R.drawable.border_high_light_corner)
            }
            // 选择弹窗样式
            selector("请选择：", found) { _, i ->
                findViewById<TextView>(R.id.filter_name_tv2).text = found[i]
                findViewById<TextView>(R.id.filter_name_tv2).setTextColor(Color.parseColor("#034583"))
                selSubTypePosition = i
                updateSubmitButtonStatus()
            }
        }
    }

    /**
     * Greys and disables the button, or colours and enables it, from isCommitEnable. Every
     * selection handler and the prefill call it after changing state.
     */
    internal fun updateSubmitButtonStatus(){
        if (isCommitEnable()) {
            findViewById<Button>(R.id.order_btn)?.let {
                it.background = ContextCompat.getDrawable(applicationContext, R.drawable.shape_corner_base)
                it.isClickable = true
            }
        } else {
            findViewById<Button>(R.id.order_btn)?.let {
                it.background = ContextCompat.getDrawable(applicationContext, R.drawable.shape_corner_grey)
                it.isClickable = false
            }
        }
    }
    /**
     * Only a successful CHOOSE_REQUEST is handled. The new picks are appended to the pictures
     * already attached rather than replacing them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i("#########", "onActivityResult")
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST ->                     // 图片选择结果回调
                    run {
                        val mSelectList = PictureSelector.obtainMultipleResult(data)
                        selectedImageList.addAll(mSelectList)
                        selectedImageAdapter!!.list = selectedImageList
                        selectedImageAdapter!!.notifyDataSetChanged()
                    }
            }
        }
    }

    // 点击添加图片时弹出选择框
    private val onAddPicClickListener: GridImageAdapter.onAddPicClickListener = object : GridImageAdapter.onAddPicClickListener {
        // The adapter's add tile opens the photo-source dialog. This property is initialised when
        // the activity is constructed, so it exists before initWidget passes it to the adapter.
        override fun onAddPicClick() {
            showPop()

        }
    }

    /* 提交请求 */
    private fun commitOrder() {
        // Turns the stored positions into server ids, leaving "" for any position that is out of
        // range. For example, selTypePosition 1 and selSubTypePosition 0 send the id of the second
        // type and the id of its first sub-type.
        var workTypeId:String = ""
        var workSubTypeId:String = ""
        if (selTypePosition in 0 until requestTypeList.size) {
            requestTypeList[selTypePosition].also {
                workTypeId = it.id.toString()
                it.subTypes?.also{
                    if (selSubTypePosition in 0 until it.size) {
                        workSubTypeId = it[selSubTypePosition].id.toString()
                    }
                }
            }
        }
        // Returns quietly if the form is incomplete, before any dialog appears.
        if ( !isCommitEnable()){
            return
        }

        val content = findViewById<EditText>(R.id.editTextTextMultiLine).text.toString()
        // Text containing emoji is refused with a toast, and nothing is sent.
        if (StringUtils.hasEmoji(content)){
            Toast.makeText(applicationContext, resources.getString(R.string.please_input_noemoji),
                Toast.LENGTH_SHORT).show()
            return
        }
        val title = resources.getString(R.string.order_commit_intime)

        // Nothing is sent until the user confirms. On confirmation, the spinner shows and the
        // button is greyed to block a second submit while the upload runs.
        CommonDialog.Builder(this).setMessage(title!!)
            .setNegativeButton("取消") { dialog, which -> dialog.dismiss() }
            .setMessageColor(Color.BLACK)
            .setPositiveButton("确定") { dialog, which ->
                dialog.dismiss()

                // 订单提交中状态, 屏蔽提交按钮
                var mProgressBarOrder = findViewById<ProgressBar>(R.id.mProgressBarOrder)!!
                mProgressBarOrder.visibility = View.VISIBLE
                findViewById<Button>(R.id.order_btn)?.let {
                    it.background = ContextCompat.getDrawable(applicationContext, R.drawable.shape_corner_grey)
                    it.isClickable = false
                }

                // With no stored user id this block is skipped and no request is sent.
                SharedPrefs.getUserId(this)?.also { userId ->
                    val homeType = findViewById<TextView>(R.id.filter_device).text.toString()
                    val requestReason = findViewById<TextView>(R.id.filter_name_tv2).text.toString()
                    val contactContent = findViewById<EditText>(R.id.editTextTextMultiLine).text.toString().replace("\n","") // 去掉换行符
                    OkHttpClientUtil.uploadAndCreateOrder(this, userId, homeType,requestReason,
                        contactContent,deviceId.toString(), workTypeId, workSubTypeId,
                        selectedImageList, object : NetworkCallback {
                            // A failure goes to refreshUI with a message, which hides the spinner,
                            // shows the error text and re-enables the button for a retry.
                            override fun onNetworkFail(apiPath: String, message: String, i: Int) {
                                this@RequestActivity.refreshUI("提交失败,请重试")
                                Log.i("status", "failed")
                            }
                            override fun onNetworkSuccess(apiPath: String, `object`: JSONObject) {
                                // A non-empty message is shown in a dialog, and its OK button
                                // leads to the order list. An empty message goes there directly
                                // through refreshUI("").
                                val message:String = `object`.getString("message")
                                if (message != null && message.length > 0){
                                    this@RequestActivity.showOutWorkTimeDialog(message)
                                } else {
                                    this@RequestActivity.refreshUI("")
                                }


                            }
                        })
                }
            }
            .setWith(0.8f).create().show() // 设置宽度
    }

    /**
     * Posted to the UI thread because it runs from a network callback. It hides the spinner, shows
     * the server message, and on OK opens OrderListActivity and closes this screen.
     */
    internal fun showOutWorkTimeDialog(msg: String) {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.mProgressBarOrder).setVisibility(View.INVISIBLE)
            CommonDialog.Builder(this).setMessage(msg)
                .setMessageColor(Color.BLACK)
                .setPositiveButton("确定") { dialog, which ->
                    dialog.dismiss()
                    val it = Intent(applicationContext, OrderListActivity::class.java)
                    startActivity(it)
                    finish()
                }
                .setWith(0.8f).create().show() // 设置宽度
        }
    }

    /**
     * A non-empty msg means an error: hide the spinner, show the text and re-enable the button. An
     * empty msg means success: open OrderListActivity and close this screen.
     */
    internal fun refreshUI(msg: String) {
        if (msg.length > 0) {
            runOnUiThread {
                findViewById<ProgressBar>(R.id.mProgressBarOrder)!!.visibility = View.INVISIBLE
                findViewById<TextView>(R.id.err_order)!!.text = msg
                findViewById<Button>(R.id.order_btn)?.let {
                    it.background = ContextCompat.getDrawable(applicationContext, R.drawable.shape_corner_base)
                    it.isClickable = true
                }
            }
        } else {
            runOnUiThread {
                findViewById<ProgressBar>(R.id.mProgressBarOrder).setVisibility(View.INVISIBLE)
                Log.i("status", "success")
                val it = Intent(applicationContext, OrderListActivity::class.java)
                startActivity(it)
                finish()
            }
        }
    }

    /**
     * 判断物件、类型、原因是否都已选择，可以提交
     */
    private fun isCommitEnable(): Boolean {
        // Passes only with a site chosen, a reason label that is not the literal placeholder text,
        // and a sub-type position within the chosen type's subTypes. For example, a type with 3
        // sub-types and selSubTypePosition 2 passes. A type with no sub-types gives a count of 0,
        // so it never passes, and so does selTypePosition -1.
        var subTypeCount:Int = 0
        if (selTypePosition in 0 until requestTypeList.size) {
            subTypeCount = requestTypeList[selTypePosition].subTypes?.size?:0
        }

        val pass = deviceId.isNullOrEmpty()
                || findViewById<TextView>(R.id.filter_name_tv2).text.toString()=="请选择请求原因"
                || requestTypeList.size<=selTypePosition
                || !(selSubTypePosition in 0 until subTypeCount)
        return !pass
    }

    /**
     * Opens the camera for pictures only. The result returns under CHOOSE_REQUEST and is appended
     * in onActivityResult.
     */
    override fun startCamera() {
        PictureSelector.create(this)
            .openCamera(PictureMimeType.ofImage()).imageEngine(ImageLoader())
            .forResult(PictureConfig.CHOOSE_REQUEST);
    }

    override fun startPickAlbum() {

        // Opens the gallery for multi-selection of pictures, at least 1, shown 4 per row. The
        // maximum is the number of free slots: with 2 attached, 3 - 2 = 1 more.
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage()).imageEngine(ImageLoader())
            .maxSelectNum(maxSelectNum-selectedImageList.size) // 确定可以选择的图片数
            .minSelectNum(1) // 可选的最小值
            .imageSpanCount(4)// 每行显示个数
            .selectionMode(PictureConfig.MULTIPLE)  // 多选
            .forResult(PictureConfig.CHOOSE_REQUEST)
    }
}
