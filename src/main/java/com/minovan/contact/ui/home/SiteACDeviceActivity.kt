/*
 * Shows the detail screen for one access-control device. It reads the device bean and a
 * video-enabled flag from the intent extras and, when allowed, builds a sorted channel list from
 * the device's channels and streams. It then hosts four tabs (output, cloud records, local
 * records, pictures) in one fragment container. A tab or channel change first tears down the
 * current fragment with cleanOldFragmentStatus, then creates a fresh one and hands it the shared
 * things, deviceUrl and selected channel in changeTabSelectStatus. Option clicks from the
 * fragments switch between portrait with the nav bar and full-screen landscape.
 */
package com.minovan.contact.ui.home

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.welnonor.net.service.entity.stream.VideoChannel
import com.welnonor.net.service.entity.things.Things
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.base.BaseBlueNavActivity
import com.minovan.contact.bean.SiteACDeviceBean
import com.minovan.contact.bean.UserBean
import com.minovan.contact.ui.capture.PictureFragment
import com.minovan.contact.util.CommonDialog
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.welnonor.net.service.agent.ThingsAgent
import kotlinx.android.synthetic.main.activity_site_acdevice.*
import org.jetbrains.anko.textColor
import org.json.JSONObject
import java.io.File

/**
 * Implements the three fragment listener interfaces so that option clicks from the output, cloud
 * and local fragments all arrive at setBlueNavVisible.
 */
class SiteACDeviceActivity : BaseBlueNavActivity(),
            SiteACDeviceOutputFragment.OnOptionClickListener,
            SiteACDeviceCloudRecordFragment.OnOptionClickListener,
            SiteACDeviceLocalRecordFragment.OnOptionClickListener{

    /**
     * Parsed from the "data" extra; onCreate, initFilter and addCameraLogAPI dereference it with
     * !!, so that extra is required.
     */
    private var acDeviceBean: SiteACDeviceBean? = null
    private var things: Things? = null
    /**
     * Kept as the raw extra string; the channel list is built only when it equals "0".
     */
    private var siteVideoEnabled: String = "";

    /**
     * Only the fragment of the current tab is non-null; cleanOldFragmentStatus sets the old tab's
     * field back to null.
     */
    private var outputFragment: SiteACDeviceOutputFragment? = null
    private var cloudFragment: SiteACDeviceCloudRecordFragment? = null
    private var localFragment: SiteACDeviceLocalRecordFragment? = null

    private var pictureFragment: PictureFragment? = null
    private var deviceUrl: String = ""

    /**
     * Ranges over 0..3 and matches the tags set in initTabbar.
     */
    private var selTabIndex: Int = 0
    /**
     * Captured before any landscape switch so that setBlueNavVisible can restore the portrait
     * layout.
     */
    private var portraitLP: ViewGroup.LayoutParams? = null

    /**
     * The only shown use clears it on the first focus gain on tab 0.
     */
    private var shouldPlayRealTimeVideo = true

    private var filterFragment: SiteACDeviceChannelFilter? = null

    /**
     * -1 means no channel. Fragments get a 1-based id of index+1, so index 0 becomes "1" and -1
     * becomes "0".
     */
    private var selectChannelIndex = -1
    /**
     * Kept in the order produced by buildVideoChannelListFromChannelsAndStreams; filter positions
     * index into it directly.
     */
    private var channelList = arrayListOf<VideoChannel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_acdevice)

        val intent = getIntent()
        val title = resources.getString(R.string.site_acdevice_detail_title)
        showBlueNav(title)

        // Must run before anything switches to landscape, since landscape replaces these layout
        // params.
        portraitLP = site_acdevice_fragment_layout.layoutParams

        this.createLocalPictureDir()

        // 获取传过来的变量
        val bundle = intent.extras
        if (bundle != null) {
            // The "data" extra holds JSON that Gson turns into a SiteACDeviceBean; things stays
            // null when the extra is absent.
            if(bundle.get("data") != null) {
                val temp = bundle?.get("data") as String
                val type = object : TypeToken<SiteACDeviceBean>() {}.type
                acDeviceBean = Gson().fromJson<SiteACDeviceBean>(temp, type)
                things = acDeviceBean?.things
            }

            if(bundle.get("siteVideoEnabled") != null) {
                siteVideoEnabled = bundle?.get("siteVideoEnabled") as String
            }

        }

        // Channels are built only for an online device with siteVideoEnabled "0"; otherwise
        // channelList stays empty and selectChannelIndex stays -1.
        if (things != null && things!!.isOnline && siteVideoEnabled=="0") {
            try{
                val videoChannelList = buildVideoChannelListFromChannelsAndStreams(things!!)
                if (videoChannelList.isNotEmpty()) {
                    channelList.addAll(videoChannelList)
                }
            } catch(e: Exception) {
                Log.d(this::class.java.name, getString(R.string.site_acdevice_channel_fail))
                val onlineHint = getString(R.string.site_acdevice_channel_fail)
                val back = getString(R.string.reg_back)

                CommonDialog.Builder(this)
                    .setMessage(onlineHint)
                    .setNegativeButton(back) { dialog, _ ->
                        dialog.dismiss()
                        finish()
                    }
                    .setMessageColor(Color.BLACK)
                    .setWith(0.8f)
                    .create()
                    .show()

                // Returning here skips the URL, tabs, filter, first fragment and camera log setup
                // entirely.
                return
            }
            // Selects the first channel by default when any channel was found.
            selectChannelIndex = if (channelList.isNotEmpty()) 0 else -1
        }


        // 获取 URL
        var outIP = ThingsAgent.getInstance().getArguments().outIP
        var outPort = ThingsAgent.getInstance().getArguments().outPort
        deviceUrl = "http://" + outIP + ":" + outPort

        // Both calls follow channel building, because initFilter lists channelList names and the
        // output fragment needs selectChannelIndex.
        this.initTabbar()
        this.initFilter()

        // 第一个场景分页
        outputFragment = supportFragmentManager.findFragmentById(R.id.site_acdevice_fragment) as SiteACDeviceOutputFragment?
        if (outputFragment != null) {
            initOutputFragmentData()
            outputFragment?.loadFragmentData()
        }

        this.addCameraLogAPI()
    }

    /**
     * On the first focus gain while on tab 0 this only clears the flag; actual playback is
     * triggered from onStart.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if(hasFocus && selTabIndex==0 && shouldPlayRealTimeVideo) {
            shouldPlayRealTimeVideo = false
        }
    }

    /**
     * Runs on every start, including a return from the background, so each start schedules another
     * delayed play.
     */
    override fun onStart() {
        super.onStart()
        this.delayPlayRealTimeVideo()
    }

    /**
     * Releases the three video-capable fragments; the picture fragment has nothing released here.
     */
    override fun activityFinish() {
        outputFragment?.releaseResource()
        cloudFragment?.releaseResource()
        localFragment?.releaseResource()
    }

    /**
     * Back releases fragment resources first, then lets the default handling close the screen.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activityFinish()
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Disables the play button, then after a 1 s sleep on a background thread calls delayPlay on
     * the UI thread. If the user has switched tabs by then, outputFragment is null and the call
     * does nothing.
     */
    private fun delayPlayRealTimeVideo() {
        outputFragment?.disablePlayButton()

        var thread = Thread() {
            try {
                Thread.sleep(1000)
                runOnUiThread {
                    outputFragment?.delayPlay()
                }
            }catch (e: InterruptedException)  {
                e.printStackTrace()
            }
        }
        thread.start()
    }

    /**
     * Builds one VideoChannel per "ch"-prefixed channel key and attaches each stream to the
     * channel whose key matches the stream's device videos value.
     */
    private fun buildVideoChannelListFromChannelsAndStreams(things: Things): List<VideoChannel> {
        val result = mutableListOf<VideoChannel>()
        val videoChannelMap = HashMap<String, VideoChannel>()

        things.channels
            ?.filterKeys { it.startsWith("ch") }
            ?.mapNotNull { (key, value) ->
                val index = key.removePrefix("ch").toIntOrNull() ?: Int.MAX_VALUE
                Triple(key, value as? Map<*, *>, index)
            }
            ?.sortedBy { it.third }
            ?.forEach { (key, chMap, _) ->
                val name = chMap?.get("name") as? String ?: key
                val videoChannel = VideoChannel(name, mutableListOf())
                result.add(videoChannel)
                videoChannelMap[key] = videoChannel
            }

        // Skips null streams, streams without dev, streams whose dev type is 0, and streams whose
        // videos value matches no channel key.
        things.getSession().getRuntime().getStreams()?.forEach { (streamKey, stream) ->

            if (stream == null || stream.dev == null || stream.dev.type == 0) {
                return@forEach
            }

            val comprsed = stream.dev.getVideos()
            val videoChannel = videoChannelMap[comprsed]
            if (videoChannel == null) {
                return@forEach
            }

            // Picture streams get mode 3 and are appended without affecting the width comparison.
            if (stream.isPicture) {
                stream.mode = 3
                videoChannel.addStreamChannel(stream)
                return@forEach
            }

            // compare holds the width of the last placed stream. Mode 1 marks the narrower stream
            // and mode 2 the wider. For widths 1280 then 640, the first gets mode 1 and compare
            // 1280. The second is narrower, so it gets mode 1, compare becomes 640, and the entry
            // at streamList[1] is re-marked mode 2. A stream of equal width matches no branch and
            // is not added.
            val currentWidth = videoChannel.compare
            val streamWidth = stream.getVideoWidth()

            if (currentWidth == 0) {
                stream.mode = 1
                videoChannel.compare = streamWidth
                videoChannel.addStreamChannel(0, stream)
            } else if (streamWidth > currentWidth) {
                stream.mode = 2
                videoChannel.compare = streamWidth
                videoChannel.addStreamChannel(1, stream)
            } else if (streamWidth < currentWidth) {
                stream.mode = 1
                videoChannel.compare = streamWidth
                videoChannel.addStreamChannel(0, stream)

                val streamList = videoChannel.streamList
                if (streamList.size > 1) {
                    streamList[1]?.mode = 2
                }
            }
        }

        return result
    }

    // 初始化第一个fragment数据
    private fun initOutputFragmentData() {
        // Boolean flags default to false when no bean was parsed.
        outputFragment?.things = things
        outputFragment?.enableACDeviceOutput = acDeviceBean?.enableACDeviceOutput() ?: false
        outputFragment?.showACDeviceOutput = acDeviceBean?.shouldDisplayOutput() ?: false
        outputFragment?.siteVideoEnabled = siteVideoEnabled
        outputFragment?.deviceUrl = deviceUrl

        // curChannel is set only when a channel is selected, so with no channels the fragment
        // keeps its own default.
        if (selectChannelIndex >= 0) {
            outputFragment?.curChannel = channelList[selectChannelIndex]
            outputFragment?.curChannelId = (selectChannelIndex+1).toString()
        }

        outputFragment?.setOnOptionClickListener(this)
    }

    // 初始化第二个fragment数据
    private fun initCloudFragmentData() {
        cloudFragment?.tid = things?.tid ?: ""
        cloudFragment?.things = things
        cloudFragment?.deviceUrl = deviceUrl
        // Unlike the output fragment, this is set unconditionally and is "0" when no channel is
        // selected.
        cloudFragment?.curChannelId = (selectChannelIndex+1).toString()
        cloudFragment?.setOnOptionClickListener(this)
    }

    // 初始化第三个fragment数据
    private fun initLocalFragmentData() {
        // The local fragment receives no channel id, so a channel change only recreates it with
        // the same data.
        localFragment?.tid = things?.tid ?: ""
        localFragment?.things = things
        localFragment?.deviceUrl = deviceUrl
        localFragment?.setOnOptionClickListener(this)
    }

    // 初始化第四个fragment数据
    private fun initPictureFragmentData() {
        val channelId = "" + (selectChannelIndex + 1)
        pictureFragment?.setData(tid = things?.tid ?: "", channelId = "" + channelId)
    }

    /**
     * Creates the picture directory if needed; failure is only logged and the screen continues.
     */
    private fun createLocalPictureDir() {
        val pictureDir = UserBean.getPicturePath(applicationContext)
        val dir = File(pictureDir)
        if (!dir.exists()) {
            val result = dir.mkdirs()
            if (!result) {
                Log.e("SiteACDeviceActivity", "创建图片目录失败")
            }
        }
    }

    /**
     * Each tab layout's tag is its tab index, which clickTab reads back via toString().toInt().
     */
    private fun initTabbar() {
        site_acdevice_tab_output_layout.tag = 0
        site_acdevice_tab_output_layout.setOnClickListener { it -> this.clickTab(it) }

        site_acdevice_tab_cloud_layout.tag = 1
        site_acdevice_tab_cloud_layout.setOnClickListener { it -> this.clickTab(it) }

        site_acdevice_tab_local_layout.tag = 2
        site_acdevice_tab_local_layout.setOnClickListener { it -> this.clickTab(it) }

        site_acdevice_tab_picture_layout.tag = 3
        site_acdevice_tab_picture_layout.setOnClickListener { it -> this.clickTab(it) }
    }

    private fun clickTab(view: View) {
        val i = view.tag.toString()
        changeTab(i.toInt())
    }

    /**
     * Clicking the current tab does nothing. The old tab is cleaned using the old index before
     * selTabIndex is updated, then the new tab is built.
     */
    private fun changeTab(i: Int) {
        if (selTabIndex != i) {
            this.cleanOldFragmentStatus(selTabIndex)
            this.selTabIndex = i
            this.cancelKeepScreenOn()
            this.changeTabSelectStatus()
        }
    }

    /**
     * Clears the keep-screen-on flag so the screen may sleep again after leaving a tab.
     */
    private fun cancelKeepScreenOn() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // 清理切换前页面数据
    private fun cleanOldFragmentStatus(selIndex: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        if (selIndex == 0) {
            // 第一个页面
            outputFragment?.releaseResource()
            outputFragment?.let {
                transaction.remove(it)
                outputFragment = null
            }
        } else if (selIndex == 1) {
            // 第二个页面
            cloudFragment?.releaseResource()
            cloudFragment?.let {
                transaction.remove(it)
                cloudFragment = null
            }
        } else if (selIndex == 2) {
            // 第三个页面
            localFragment?.releaseResource()
            localFragment?.let {
                transaction.remove(it)
                localFragment = null
            }
        } else if (selIndex == 3) {
            pictureFragment?.let {
                transaction.remove(it)
                pictureFragment = null
            }
        }
        transaction.commit()
    }

    /**
     * Resets all four tab labels to the unselected color and hides their underlines before one tab
     * is highlighted.
     */
    private fun setAllTabUnSelected() {
        // tab1
        site_acdevice_tab_output_tv.textColor = Color.parseColor("#85849c")
        site_acdevice_tab_output_line.visibility = View.INVISIBLE

        // tab2
        site_acdevice_tab_cloud_tv.textColor = Color.parseColor("#85849c")
        site_acdevice_tab_cloud_line.visibility = View.INVISIBLE

        // tab3
        site_acdevice_tab_local_tv.textColor = Color.parseColor("#85849c")
        site_acdevice_tab_local_line.visibility = View.INVISIBLE

        site_acdevice_tab_picture_tv.textColor = Color.parseColor("#85849c")
        site_acdevice_tab_picture_line.visibility = View.INVISIBLE
    }

    /**
     * Always creates a new fragment instance for the selected tab and sets its data before the
     * replace, so the fields are in place before the fragment is attached.
     */
    private fun changeTabSelectStatus() {
        this.setAllTabUnSelected()
        val transaction = supportFragmentManager.beginTransaction()

        var fragment: Fragment? = null
        if (selTabIndex == 0) {
            site_acdevice_tab_output_tv.textColor = Color.parseColor("#034583")
            site_acdevice_tab_output_line.visibility = View.VISIBLE
            outputFragment = SiteACDeviceOutputFragment()
            fragment = outputFragment
            this.initOutputFragmentData()
        } else if(selTabIndex == 1) {
            site_acdevice_tab_cloud_tv.textColor = Color.parseColor("#034583")
            site_acdevice_tab_cloud_line.visibility = View.VISIBLE
            cloudFragment = SiteACDeviceCloudRecordFragment()
            fragment = cloudFragment
            this.initCloudFragmentData()
        } else if(selTabIndex == 2) {
            site_acdevice_tab_local_tv.textColor = Color.parseColor("#034583")
            site_acdevice_tab_local_line.visibility = View.VISIBLE
            localFragment = SiteACDeviceLocalRecordFragment()
            fragment = localFragment
            this.initLocalFragmentData()
        } else if (selTabIndex == 3) {
            site_acdevice_tab_picture_tv.textColor = Color.parseColor("#034583")
            site_acdevice_tab_picture_line.visibility = View.VISIBLE
            pictureFragment = PictureFragment()
            fragment = pictureFragment
            this.initPictureFragmentData()
        }

        if (fragment != null) {
            transaction.replace(R.id.site_acdevice_fragment, fragment)
            transaction.commit()
        }
    }

    /**
     * Sends a camera log request for this device with empty-string fallbacks for site and area;
     * the outcome is only logged.
     */
    private fun addCameraLogAPI() {
        val siteNo = acDeviceBean!!.siteNo
        val siteIdNo = acDeviceBean!!.areaId
        val deviceNo = acDeviceBean!!.acDeviceNumber
        OkHttpClientUtil.addCameraLog(
            applicationContext,
            siteNo ?: "",
            siteIdNo ?: "",
            deviceNo,
            object : NetworkCallback {
                override fun onNetworkSuccess(url: String, data: JSONObject) {
                    Log.i("GET", "CameraLogSuccess")
                }

                override fun onNetworkFail(url: String, msg: String, code: Int) {
                    Log.i("GET", "CameraLogFail")
                }
            }
        )
    }

    // 第一个选项
    override fun onOutputOptionClick(position: Int, view: View) {
        setBlueNavVisible(position == 0, view)
    }

    // 第二个选项
    override fun onCloudOptionClick(position: Int, view: View) {
        setBlueNavVisible(position == 0, view)
    }

    // 第三个选择
    override fun onLocalOptionClick(position: Int, view: View) {
        setBlueNavVisible(position == 0, view)
    }

    /**
     * portraitLP is set in onCreate before any option click can arrive.
     */
    private fun setBlueNavVisible(visible: Boolean, view: View) {
        // 设置蓝色导航
        if (visible) {
            showBlueNav()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // Reapplies the saved portrait params that were replaced by MATCH_PARENT params in
            // landscape.
            this.site_acdevice_fragment_layout.layoutParams = portraitLP!!
        } else {
            hideBlueNav()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            // Landscape makes the fragment layout fill its parent.
            this.site_acdevice_fragment_layout.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * The header fragment comes from the layout and shows the device name plus channel names in
     * channelList order. The filter position is therefore a channelList index, which is passed to
     * changeChannel.
     */
    private fun initFilter() {
        filterFragment = supportFragmentManager.findFragmentById(R.id.site_acdevice_header_frame)
                as SiteACDeviceChannelFilter?


        val title = acDeviceBean!!.acDeviceName
        // 通道列表使用通道名称
        val channels = mutableListOf<String>().apply {
            channelList.forEach { channel ->
                add(channel.name)
            }

        }
        filterFragment?.setData(title, channels)
        // 添加事件监听器
        filterFragment!!.setOnItemClickListener(object : SiteACDeviceChannelFilter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                changeChannel(position)
            }
        })
    }

    /**
     * Selecting the current channel does nothing; otherwise the current tab's fragment is torn
     * down and rebuilt so it picks up the new channel id.
     */
    private fun changeChannel(toChannelIndex: Int) {
        if (selectChannelIndex == toChannelIndex) {
            return
        }

        selectChannelIndex = toChannelIndex

        this.cleanOldFragmentStatus(selTabIndex)
        this.cancelKeepScreenOn()

        this.changeTabSelectStatus()
    }
}
