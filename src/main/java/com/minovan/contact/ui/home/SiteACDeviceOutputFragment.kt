/*
 * Plays one device's live video through a Player with listen, talk, capture and record controls,
 * and lists the device's outputs so each can be switched from a dialog. The host sets things,
 * curChannel, deviceUrl and the flags before the fragment starts. onStart then binds the buttons,
 * loads the outputs from the SDK's synced variable and configures the player. While its view
 * exists, the fragment holds the agent's issue and update listeners, rebuilds the outputs on each
 * update and polls status every 5 seconds. releaseResource undoes all of this, and player
 * callbacks reach views only through a Handler or runOnUiThread.
 */
package com.minovan.contact.ui.home

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welnonor.net.service.agent.ThingsAgent
import com.welnonor.net.service.entity.Message
import com.welnonor.net.service.entity.output.Output
import com.welnonor.net.service.entity.stream.VideoChannel
import com.welnonor.net.service.entity.things.Things
import com.welnonor.net.service.listener.IssueMessageListener
import com.welnonor.net.service.listener.ThingsUpdateListener
import com.welnonor.player.player.CWPlayer
import com.welnonor.player.player.OnPlayListener
import com.welnonor.player.player.Player
import com.welnonor.sdk.ThingsImp
import com.welnonor.sdk.ThingsSDK
import com.google.common.reflect.TypeToken
import com.google.gson.Gson
import com.hyphenate.util.DensityUtil
import com.minovan.contact.R
import com.minovan.contact.bean.BaseAdapter
import com.minovan.contact.bean.SiteCellVisitable
import com.minovan.contact.bean.SiteDataType
import com.minovan.contact.bean.SiteDetailCellBean
import com.minovan.contact.bean.SiteDetailInterface
import com.minovan.contact.bean.SiteOutputBean
import com.minovan.contact.bean.UserBean
import com.minovan.contact.bean.isOpen
import com.minovan.contact.bean.itemSelected
import com.minovan.contact.bean.name
import com.minovan.contact.util.Utils
import com.minovan.contact.util.alarmcloud.AlarmManager
import com.minovan.contact.widget.DialogACDeviceOutput
import com.minovan.contact.widget.DialogTopMessage

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

private const val OUTPUT_REQUEST_CODE = 1024

class SiteACDeviceOutputFragment : Fragment(), OnPlayListener,
    DialogACDeviceOutput.OnDialogListener, ThingsImp, ThingsUpdateListener, IssueMessageListener,
    EasyPermissions.PermissionCallbacks
{
    // Assigned in initOptionButton. Before that, the handler's safe calls drop progress messages
    // instead of failing.
    private var mSeekBar: SeekBar? = null

    private var onOptionClickListener: OnOptionClickListener? = null // fragment 支持全屏时需要的接口
    private var dialogControlOutput: DialogACDeviceOutput? = null // 控制 output 的对话框
    private var outputAdapter: SiteDetailAdapter? = null // output 列表 adapter
    // The row last opened in the output dialog. Its selected flag is cleared when another row is
    // tapped, which removes the previous highlight.
    private var selOutputCellBean: SiteDetailInterface? = null

    // Must be set before onStart, because onStart loads nothing while it is null. initPlayer,
    // changeOutput, issue and getPictureName also read its tid with !!.
    var things: Things? = null // 当前操作的 host

    // Its streamList is searched on the first play for the entry with mode 1.
    var curChannel: VideoChannel? = null

    // Non-null exactly while polling is scheduled. startTimer and stopTimer use it as the guard,
    // so only one Timer polls at a time.
    private var statusTimer: Timer? = null // 刷新 output 状态的定时器
    // The play toggle sets and clears it, and stopPlay clears it. Capture and record refuse to run
    // while it is false.
    private var isPlaying = false
    private var isRecord = false
    // Listen and talk are never left on together: opening either one first closes the other
    // through its click handler.
    private var mOpenListen = false // 是否正在监听
    private var mOpenTalk = false // 是否正在对讲

    private var topMsgDialog: DialogTopMessage? = null // 顶部弹窗插件
    // Requested with code 6 from clickTalk. The storage request uses code 3, and
    // onPermissionsDenied tells them apart by that code.
    private val audioPermission = arrayOf(Manifest.permission.RECORD_AUDIO)
    private val storePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    var enableACDeviceOutput = true //是否打开APP行内操作本地输出
    var showACDeviceOutput = true //是否打开APP本地输出显示
    var deviceUrl = "" //流媒体服务器地址
    var curChannelId = "" //当前通道 ID
    // Video is offered only when this equals "0". Any other value, the initial one included, makes
    // the play button show the empty layout instead.
    var siteVideoEnabled = ""

    // initOutputData replaces this list as a whole. Index i here and in outputCellData is the same
    // output, which is why the dialog's index can be applied to this list.
    private var outputList = ArrayList<Output>()
    private val outputCellData = ArrayList<SiteOutputBean>()
    // Created with the fragment and reused across onStart calls. initPlayer reconfigures it each
    // time, and releaseResource releases it.
    private var mPlayer: Player = CWPlayer.newInstance()

    private var isPortraitStatus = true // 是否是竖屏

    // output 列表数据
    private val outputCellBeanList = ArrayList<SiteCellVisitable>()

    // Filled on the first successful search of curChannel, then reused by later plays and by
    // reconnectPlay.
    var currentStreamId = ""

    // Whatever the agent held before addThingsListener ran, possibly null. releaseResource puts
    // these back.
    private var replacedIssueListener: IssueMessageListener? = null
    private var replacedUpdateListener: ThingsUpdateListener? = null

    // Moves player progress onto the seek bar on the thread that created the fragment. What 1 sets
    // the max, 2 the secondary (buffer) progress and 3 the progress. Returning false also lets
    // Handler.handleMessage run, which does nothing here.
    private val handler = Handler { msg ->
        when (msg.what) {
            1 -> mSeekBar?.max = msg.arg1
            2 -> mSeekBar?.secondaryProgress = msg.arg1
            3 -> mSeekBar?.progress = msg.arg1
        }
        false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The listeners are registered on the shared agent singletons in `onCreateView`, in place
        // of the ones there before (AppService's), which `releaseResource` puts back.
        addThingsListener()
        return inflater.inflate(R.layout.frame_site_acdevice_output, container, false)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the fragment becomes visible, so handlers, adapter, dialog and
        // player settings are rebuilt on every return. One such return is after the settings page
        // opened by capture or record closes.
        if (things != null) {
            loadFragmentData()
        }
    }

    // Stops status polling, hands the agent's listeners back, then stops and releases the player.
    // Failures inside `stopPlay` and `releasePlayer` are already logged there. A pending reconnect
    // Timer is not cancelled here.
    fun releaseResource() {
        // Polling stops before the listeners are handed back, and the player is stopped and
        // released last.
        stopTimer()
        ThingsAgent.getInstance().messageManager.setIssueMessageListener(replacedIssueListener)
        ThingsAgent.getInstance().thingsManager.setThingsUpdateListener(replacedUpdateListener)
        try {
            stopPlay()
            releasePlayer()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    interface OnOptionClickListener {
        fun onOutputOptionClick(position: Int, view: View)
    }

    fun setOnOptionClickListener(onOptionClickListener: OnOptionClickListener) {
        this.onOptionClickListener = onOptionClickListener
    }

    // The task runs sendCmdGetStatus on the Timer's own thread, first after 5 s and then every 5 s
    // (5 * 1000 ms). A call while a timer exists builds a task but schedules nothing.
    private fun startTimer() {
        val timerTask: TimerTask = object : TimerTask() {
            override fun run() {
                Log.d(
                    javaClass.name, "刷新输出状态" +
                            " ======================> 定时器执行一次"
                )

                sendCmdGetStatus()
            }
        }
        if (statusTimer == null) {
            statusTimer = Timer()
            statusTimer!!.schedule(timerTask, 5 * 1000.toLong(), 5 * 1000.toLong())
        }
    }

    private fun stopTimer() {
        if (statusTimer != null) {
            statusTimer!!.cancel()
            statusTimer = null
        }
    }

    private fun sendCmdGetStatus() {
        // The command is the tid, an empty field, then cmd,get,status,all; with things null the
        // tid part is empty. No reply is read here; the output list changes only through onUpdate.
        val cmd = "${things?.tid ?: ""},,cmd,get,status,all"
        try {
            ThingsSDK.pushMessage(cmd, "im")
        } catch (e: java.lang.Exception) {
            Log.d(
                javaClass.name, "刷新输出状态失败" +
                        " ThingsSDK.pushMessage error:$e"
            )
        }
    }

    // Public, so the host can call it once things is set. Every step looks views up with
    // requireView, so the view must already exist.
    fun loadFragmentData() {
        initOptionButton()//功能键绑定
        initOutputView()
        initPlayer()
    }

    // 功能键绑定
    private fun initOptionButton() {
        // Each load resets the play button to the play icon and rebinds every option control.
        requireView().findViewById<Button>(R.id.site_acdevice_output_player_button).background =
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.ic_player_play
            )
        requireView().findViewById<Button>(R.id.site_acdevice_output_player_button)
            .setOnClickListener { clickPlayRealTimeVideo() }

        requireView().findViewById<Button>(R.id.site_acdevice_output_fullscreen_button).visibility =
            View.VISIBLE
        requireView().findViewById<Button>(R.id.site_acdevice_output_fullscreen_button)
            .setOnClickListener { clickFullScreen() }

        requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_output_option_listen_layout)
            .setOnClickListener { clickListen() }
        requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_output_option_talk_layout)
            .setOnClickListener { clickTalk() }
        requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_output_option_screenshot_layout)
            .setOnClickListener { clickCapture() }
        requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_output_option_record_layout)
            .setOnClickListener { clickRecord() }

        mSeekBar = requireView().findViewById(R.id.site_acdevice_output_control_seekbar)

        // Only onStopTrackingTouch acts, so dragging moves the thumb without seeking until the
        // finger is released.
        mSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // 获取拖动后的进度
                val progress = seekBar.progress
                try {
                    // The seek bar's scale is the one onPrepared set: the duration, or 20 when the
                    // duration is 0.
                    mPlayer.seekTo(progress)
                } catch (e: java.lang.Exception) {
                    Log.d(
                        javaClass.name,
                        "调整播放进度失败 mPlayer.seekTo(progress) error: $e"
                    )
                }
            }
        })
    }

    // 初始化播放器
    private fun initPlayer() {
        // Each setter has its own try, so one failure is logged and the remaining settings are
        // still applied.
        try {
            mPlayer.setPlayWindow(requireView().findViewById(R.id.site_acdevice_output_player_frame))
        } catch (e: java.lang.Exception) {
            Log.d(
                javaClass.name,
                "设置播放窗口失败 mPlayer.setPlayWindow() error: $e"
            )
        }

        try {
            mPlayer.setOnPlayListener(this)
        } catch (e: java.lang.Exception) {
            Log.d(
                javaClass.name, "设置播放监听回调失败 mPlayer.setOnPlayListener(this)" +
                        " error: $e"
            )
        }

        try {
            // deviceUrl must be assigned before onStart for the player to get the server address.
            mPlayer.setServer(deviceUrl)
        } catch (e: java.lang.Exception) {
            Log.d(
                javaClass.name, "设置流媒体服务器信息失败" +
                        " mPlayer.setServer(deviceUrl) error: $e"
            )
        }

        try {
            // The token comes from AlarmManager's session. When the session is null, setToken is
            // skipped and only a log line is written.
            val session = AlarmManager.getInstance().argumentsSession
            if (session != null) {
                mPlayer.setToken(session.toString())
            } else {
                Log.d(javaClass.name, "things.session is null")
            }
        } catch (e: java.lang.Exception) {
            Log.d(
                javaClass.name, "设置会话Token失败" +
                        " mPlayer.setToken(session.toString()) error: $e"
            )
        }

        try {
            // With things null, the !! throws and the catch turns that into a log line.
            mPlayer.setTid(things!!.tid)
        } catch (e: java.lang.Exception) {
            Log.d(
                javaClass.name, "设置当前播放设备的TID失败 " +
                        "mPlayer.setTid(things!!.tid) error: $e"
            )
        }

        try {
            mPlayer.enableCapture()
        } catch (e: java.lang.Exception) {
            Log.d(
                javaClass.name, "设置当前的播放器支持抓图功能失败" +
                        " mPlayer.enableCapture() error: $e"
            )
        }

        try {
            mPlayer.setDebugMode(false)
        } catch (e: java.lang.Exception) {
            Log.d(
                javaClass.name, "开启debug模式失败" +
                        " mPlayer.setDebugMode(Contants.Alarm_Debug) error: $e"
            )
        }
    }

    // clickPlayRealTimeVideo enables the button again once both video checks pass.
    fun disablePlayButton() {
        requireView().findViewById<Button>(R.id.site_acdevice_output_player_button).isEnabled =
            false
    }

    // Same as tapping the play button, so calling it while playing stops playback.
    fun delayPlay() {
        clickPlayRealTimeVideo()
    }

    // 关闭播放时的 player 处理
    private fun releasePlayer() {
        try {
            mPlayer.release()
        } catch (e: Exception) {
            Log.d(javaClass.name, "释放player失败 mPlayer.release() error: $e")
        }
    }

    private fun initOutputView() {
        // A fresh adapter and dialog are built on every load. The adapter is given
        // outputCellBeanList itself, so initOutputCellData refills that list and a
        // notifyDataSetChanged is enough.
        outputAdapter = SiteDetailAdapter()
        outputAdapter!!.items = outputCellBeanList
        outputAdapter!!.context = requireContext()

        outputAdapter!!.onItemClickListener = object : BaseAdapter.OnRecyclerViewClickListener {
            override fun onRecyclerViewHeaderClick(position: Int) {}
            // Tapping any row opens the switch dialog for that output.
            override fun onRecyclerViewItemClick(data: SiteDetailInterface) {
                showOutputSwitchControl(data)
            }

            override fun onRecyclerViewFooterClick(type: SiteDataType) {}
            override fun onRecyclerViewPartHistoryClick(position: Int) {}
        }

        requireView().findViewById<RecyclerView>(R.id.site_acdevice_output_output_view).adapter =
            outputAdapter
        requireView().findViewById<RecyclerView>(R.id.site_acdevice_output_output_view).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        dialogControlOutput = DialogACDeviceOutput(requireContext())
        dialogControlOutput!!.setOnDialogListener(this)
        initOutputData()
    }

    private fun initOutputData() {
        // With output display off, nothing is read and the status timer never starts.
        if (!showACDeviceOutput) {
            return
        }

        // Entries are collected in a local list, which replaces the field below whatever happens,
        // so a failed read or parse leaves the list empty.
        val outputs: MutableMap<String, Output>?
        val outputList = ArrayList<Output>()
        try {
            // The value is the JSON text of an object keyed by output id. With things null, the
            // tid argument is empty.
            val json = ThingsSDK.getSyncVar(
                things?.tid ?: "",
                "sessions.1.runtime.outputs"
            )

            if (!TextUtils.isEmpty(json)) {
                // Each map key is written into Output.output so the id travels with the entry, and
                // null values are skipped. Entries come out in the map's key order, which becomes
                // the row order.
                outputs = Gson().fromJson(
                    json,
                    object : TypeToken<Map<String?, Output?>>() {}.type
                )
                if (outputs != null) {
                    for (key in outputs.keys) {
                        val output = outputs[key]
                        if (output != null) {
                            output.output = key
                            outputList.add(output)
                        }
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            Log.d(
                javaClass.name, "获取警云输出列表失败" +
                        " ThingsSDK.getSyncVar error: $e"
            )
        }
        this.outputList = outputList
        initOutputCellData()
        // onUpdate can call this before initOutputView has run, in which case there is no adapter
        // yet.
        outputAdapter?.notifyDataSetChanged()
        Log.d(javaClass.name, "获取Output: $outputList")

        // Every reload calls startTimer, but once a timer runs this schedules nothing new.
        startTimer()
    }

    // Turns outputList into beans in the same order. Stat 0 becomes status "1" and any other stat
    // "0", so outputs with stat 0 and 2 get "1" and "0". Every bean starts unselected with a
    // bottom line and carries enableACDeviceOutput.
    private fun initOutputCellData() {
        outputCellData.clear()
        for (i in outputList.indices) {
            val output = outputList.get(i)
            val sn = output.output
            val status = if (output.stat == 0) "1" else "0"
            val isSelected = false
            val showBottomLine = true
            val outputCell = SiteOutputBean(
                sn, status, isSelected, showBottomLine, null,
                enableACDeviceOutput
            )
            outputCellData.add(outputCell)
        }
        outputCellBeanList.clear()
        // The rows shown are whatever getOutputCellList builds from these beans.
        // outputCellBeanList is refilled in place because the adapter holds that same list object.
        val outputCellListData = SiteDetailCellBean.getOutputCellList(outputCellData)
        if (outputCellListData.size > 0) {
            outputCellBeanList.addAll(outputCellListData)
        }
    }

    // Stores the agent's current listeners first, then installs this fragment for both, so
    // releaseResource has something to restore.
    private fun addThingsListener() {
        replacedIssueListener = ThingsAgent.getInstance().messageManager.issueMessageListener
        replacedUpdateListener = ThingsAgent.getInstance().thingsManager.thingsUpdateListener
        ThingsAgent.getInstance().messageManager.setIssueMessageListener(this)
        ThingsAgent.getInstance().thingsManager.setThingsUpdateListener(this)
    }

    private fun showOutputViewControl(data: SiteDetailInterface) {
        if (selOutputCellBean != null) {
            selOutputCellBean!!.itemSelected = false
        }
        data.itemSelected = true
        outputAdapter!!.notifyDataSetChanged()
    }

    // Highlights the tapped row, then finds its index by name in outputCellData. That index goes
    // to the dialog and comes back in onDialog as the index used on outputList.
    private fun showOutputSwitchControl(data: SiteDetailInterface) {
        if (selOutputCellBean != null) {
            selOutputCellBean!!.itemSelected = false
        }
        data.itemSelected = true
        outputAdapter!!.notifyDataSetChanged()
        val curName = data.name
        var outputIndex = -1
        for (i in 0 until outputCellData.size) {
            // With duplicate names, the first match wins.
            if (outputCellData[i].name == curName) {
                outputIndex = i
                break
            }
        }
        // If no name matches, or there is no activity, the row stays highlighted but
        // selOutputCellBean is unchanged and no dialog opens.
        if (outputIndex >= 0 && activity != null) {
            selOutputCellBean = data
            dialogControlOutput!!.item = data
            dialogControlOutput!!.showDialog(requireActivity().applicationContext, outputIndex, data.name, data.isOpen)
        }
    }

    // Out-of-range indexes are ignored. Stat 0 sends output-action with the duration; any other
    // stat sends output-reset with an empty last field. For id 2, stat 0 and time "30", the
    // command is "<tid>,,cmd,output-action,2,30".
    private fun changeOutput(outputIndex: Int, time: String) {
        if (outputIndex >= 0 && outputIndex < outputList.size) {
            val output = outputList.get(outputIndex)
            val index = output.output

            val cmd = if (output.stat == 0) {     //close open output
                "${things!!.tid},,cmd,output-action,$index,$time"
            } else {
                "${things!!.tid},,cmd,output-reset,$index,"
            }

            try {
                // The result is not awaited. The list changes only when the agent's next update
                // makes onUpdate reload it.
                ThingsSDK.pushMessage(cmd, "im")
            } catch (e: java.lang.Exception) {
                Log.d(
                    javaClass.name, "切换输出状态失败" +
                            " ThingsSDK.pushMessage error: $e"
                )
            }
        }
    }

    // Retries playback once, 2 s later, on its own Timer thread: it stops the player and plays
    // currentStreamId again.
    private fun reconnectPlay() {
        val timerTask: TimerTask = object : TimerTask() {
            override fun run() {
                Log.d(
                    javaClass.name, "reconnectPlay" +
                            " ======================> reconnectPlay 定时器执行一次"
                )

                try {
                    mPlayer.stop()
                } catch (e: java.lang.Exception) {
                    Log.d(
                        javaClass.name,
                        "停止player失败 mPlayer.stop() error: $e"
                    )
                }

                // With no stream id, the player simply stays stopped.
                if (currentStreamId.length > 0) {
                    Log.d(
                        javaClass.name, "reconnectPlay" +
                                " ======================> play"
                    )
                    try {
                        mPlayer.play(currentStreamId)
                    } catch (e: java.lang.Exception) {
                        Log.d(
                            javaClass.name,
                            "重放player失败 mPlayer.play(currentStreamId) error: $e"
                        )
                    }
                }
            }
        }
        val timer = Timer()
        timer.schedule(timerTask, 2 * 1000.toLong())
    }

    // 播放
    private fun clickPlayRealTimeVideo() {
        // Two checks come first: the agent's ableVideo flag, and siteVideoEnabled equal to "0".
        // Failing either shows the empty layout, hides the play button and leaves isPlaying
        // unchanged.
        val arguments = ThingsAgent.getInstance().arguments
        val ableVideo = arguments.able.ableVideo
        if (!ableVideo) {
            requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_output_player_empty_layout).visibility =
                View.VISIBLE
            requireView().findViewById<Button>(R.id.site_acdevice_output_player_button).visibility =
                View.INVISIBLE
            return
        }

        if ((siteVideoEnabled != "0")) {
            requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_output_player_empty_layout).visibility =
                View.VISIBLE
            requireView().findViewById<Button>(R.id.site_acdevice_output_player_button).visibility =
                View.INVISIBLE
            return
        }
        requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_output_player_empty_layout).visibility =
            View.INVISIBLE
        // Undoes disablePlayButton once video is allowed.
        requireView().findViewById<Button>(R.id.site_acdevice_output_player_button).isEnabled = true

        // A tap while playing stops playback, restores the play icon and lets the screen turn off.
        if (isPlaying) {
            isPlaying = false

            requireView().findViewById<Button>(R.id.site_acdevice_output_player_button)
                .background = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.ic_player_play
            )

            try {
                mPlayer.stop()
            } catch (e: java.lang.Exception) {
                Log.d(
                    javaClass.name, "停止player失败" +
                            " mPlayer.stop() error: $e"
                )
            }

            var activity = activity
            if (activity != null) {
                activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } else {
            isPlaying = true

            // The progress layout stays until onPrepared or onError hides it. The button's icon is
            // cleared while playing.
            requireView().findViewById<LinearLayout>(R.id.site_acdevice_output_progress_layout).visibility =
                View.VISIBLE
            requireView().findViewById<Button>(R.id.site_acdevice_output_player_button).background =
                null

            // The first play takes the first stream with mode 1 and remembers its id. If none
            // matches, nothing plays and the id stays empty, so a later play searches again.
            if (currentStreamId.isEmpty()) {
                try {
                    val streams = curChannel?.streamList
                    if (streams != null && streams.size > 0) {
                        for (stream in streams) {
                            if (stream.mode == 1) {
                                val streamId = stream.streamId
                                currentStreamId = streamId
                                try {
                                    mPlayer.play(streamId)
                                } catch (e: java.lang.Exception) {
                                    Log.d(
                                        javaClass.name,
                                        "播放player失败 mPlayer.play(streamId) error: $e"
                                    )
                                }
                                break
                            }
                        }
                    }
                } catch (e: java.lang.Exception) {
                    Log.d(javaClass.name, "获取通道失败 error: $e")
                }
            } else {
                try {
                    mPlayer.play(currentStreamId)
                } catch (e: java.lang.Exception) {
                    Log.d(
                        javaClass.name,
                        "播放player失败 mPlayer.play(currentStreamId) error: $e"
                    )
                }
            }

            val activity = activity
            if (activity != null) {
                // The screen is kept on while playing. stopPlay and the stop branch above clear
                // the flag.
                activity.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            Log.d(javaClass.name, "currentStreamId : $currentStreamId")
        }
    }

    // 全屏/取消全屏
    private fun clickFullScreen() {
        // Entering landscape sets the fullscreen flag and landscape orientation, tells the
        // listener 1 with the player frame, and sets the player layout to MATCH_PARENT both ways
        // (-1). Leaving reverses these, with code 0 and a height of 243 dp converted to pixels.
        if (isPortraitStatus) {
            isPortraitStatus = false

            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            onOptionClickListener?.onOutputOptionClick(
                1,
                requireView().findViewById(R.id.site_acdevice_output_player_frame)
            )

            val layoutParams = ConstraintLayout.LayoutParams(-1, -1)
            requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_output_player_layout).layoutParams =
                layoutParams
            requireView().findViewById<Button>(R.id.site_acdevice_output_fullscreen_button).background =
                ContextCompat.getDrawable(requireContext(), R.mipmap.exitfullscreenbtn)
        } else {
            isPortraitStatus = true

            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            onOptionClickListener?.onOutputOptionClick(
                0,
                requireView().findViewById(R.id.site_acdevice_output_player_frame)
            )

            val height = DensityUtil.dip2px(requireActivity().applicationContext, 243F)
            val layoutParams = ConstraintLayout.LayoutParams(-1, height)
            requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_output_player_layout).layoutParams =
                layoutParams
            requireView().findViewById<Button>(R.id.site_acdevice_output_fullscreen_button).background =
                ContextCompat.getDrawable(requireActivity(), R.mipmap.fullscreenbtn)
        }
    }

    // 监听
    private fun clickListen() {
        if (mOpenListen) {
            mOpenListen = false
            try {
                mPlayer.closeListen()
            } catch (e: java.lang.Exception) {
                Log.d(
                    javaClass.name,
                    "关闭监听失败 mPlayer.closeListen() error: $e"
                )
            }
            requireView().findViewById<ImageView>(R.id.site_acdevice_output_option_listen)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_acdevice_option_listen
                    )
                )
        } else {
            // An open talk is closed first through clickTalk, which also resets its icon.
            if (mOpenTalk) {
                clickTalk()
            }
            mOpenListen = true
            try {
                mPlayer.openListen()
            } catch (e: java.lang.Exception) {
                Log.d(
                    javaClass.name, "打开监听失败" +
                            " mPlayer.openListen() error: $e"
                )
            }
            requireView().findViewById<ImageView>(R.id.site_acdevice_output_option_listen)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_acdevice_option_listen_sel
                    )
                )
        }
    }

    // 对讲
    private fun clickTalk() {
        if (mOpenTalk) {
            mOpenTalk = false
            try {
                mPlayer.closeTalk()
            } catch (e: java.lang.Exception) {
                Log.d(
                    javaClass.name,
                    "关闭对讲失败 mPlayer.closeTalk() error: $e"
                )
            }
            requireView().findViewById<ImageView>(R.id.site_acdevice_option_talk).setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_acdevice_option_talk
                )
            )
        } else {
            // An open listen is closed first through clickListen.
            if (mOpenListen) {
                clickListen()
            }
            // Talk opens only if RECORD_AUDIO is granted. Otherwise a top message explains why,
            // the permission is requested with code 6, and the user must tap again after granting.
            if (ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED) {
                mOpenTalk = true
                try {
                    mPlayer.openTalk()
                } catch (e: java.lang.Exception) {
                    Log.d(
                        javaClass.name,
                        "打开对讲失败 mPlayer.openTalk() error: $e"
                    )
                }
                requireView().findViewById<ImageView>(R.id.site_acdevice_option_talk)
                    .setImageDrawable(
                        ContextCompat.getDrawable(
                            requireContext(),
                            R.drawable.ic_acdevice_option_talk_sel
                        )
                    )
            } else {
                topMsgDialog = Utils.showTopMessage(
                    requireActivity() as Context,
                    resources.getString(R.string.permission_desc),
                    resources.getString(R.string.permission_record_audio_site)
                )
                EasyPermissions.requestPermissions(
                    this,
                    resources.getString(R.string.permission_record_audio_site),
                    6,
                    *audioPermission
                )
            }
        }
    }

    // 抓拍
    private fun clickCapture() {
        // Capture works only while playing, and from API 30 it also needs all-files access.
        // Without that access, playback stops and this app's all-files settings page opens. On
        // return, onStart reloads the fragment with the play button back to idle.
        if (isPlaying) {
            val isIncompatible = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
            if (isIncompatible) {
                val isPermissionGiven: Boolean = Environment.isExternalStorageManager()
                if (isPermissionGiven) {
                    startCapture()
                } else {
                    stopPlay()
                    val intent = Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.parse("package:" + requireActivity().applicationContext.packageName)
                    // onActivityResult only calls super, so returning from settings triggers
                    // nothing beyond the lifecycle.
                    startActivityForResult(intent, 1024)
                }
            } else {
                startCapture()
            }
        } else {
            val msg = getString(R.string.site_acdevice_capture_fail_notplaying)
            showToastOnUiThread(msg)
        }
    }

    private fun startCapture() {
        val path: String = UserBean.getPicturePath(requireActivity().applicationContext) + getPictureName()

        val permissionCheck = ActivityCompat.checkSelfPermission(
            requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // WRITE_EXTERNAL_STORAGE is checked here on every API level; without it, only a toast
        // appears.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            requireView().findViewById<LinearLayout>(R.id.site_acdevice_output_progress_layout).visibility =
                View.VISIBLE
            try {
                // Both outcomes go through showToastOnUiThread, which also hides the progress
                // layout shown just above. Going through runOnUiThread lets the callback arrive on
                // any thread.
                mPlayer.capture(path) { isSuccess, file, code ->
                    if (isSuccess) {
                        Log.d(javaClass.name, "抓图存储路径：$file")
                        val msg = getString(R.string.site_acdevice_capture_success)
                        showToastOnUiThread(msg)
                    } else {
                        showToastOnUiThread(getString(R.string.site_acdevice_capture_fail) + "error")
                    }
                }
            } catch (e: java.lang.Exception) {
                Log.d(
                    javaClass.name, "截图失败" +
                            " mPlayer.capture() error: $e"
                )
            }
        } else {
            val msg = resources.getString(R.string.site_acdevice_permission_ex_error)
            showToastOnUiThread(msg)
        }
    }

    // 录屏
    private fun clickRecord() {
        // Stopping resets the icon, stops the recorder and shows the record-success text as a
        // short toast.
        if (isRecord) {
            isRecord = false
            requireView().findViewById<ImageView>(R.id.site_acdevice_output_option_record)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_acdevice_option_record
                    )
                )
            try {
                mPlayer.stopRecord()
            } catch (e: java.lang.Exception) {
                Log.d(
                    javaClass.name,
                    "停止录屏失败 mPlayer.stopRecord() error: $e"
                )
            }
            Toast
                .makeText(
                    requireContext(),
                    getString(R.string.site_acdevice_record_success),
                    Toast.LENGTH_SHORT
                )
                .show()
        } else {
            // Same API 30 check as capture. Without all-files access, playback is stopped before
            // the settings page opens. Below 30, WRITE_EXTERNAL_STORAGE is requested with code 3.
            val isIncompatible: Boolean = android.os.Build.VERSION.SDK_INT >= 30 //android.os.Build.VERSION_CODES.R
            if (isIncompatible) {
                val isPermissionGiven: Boolean = Environment.isExternalStorageManager()
                if (isPermissionGiven) {
                    startRecord()
                } else {
                    stopPlay()
                    val intent = Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.data = Uri.parse("package:" + requireActivity().applicationContext.packageName)
                    startActivityForResult(
                        intent,
                        1024
                    )
                }
            } else {
                val permissionCheck = ActivityCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    startRecord()
                } else {
                    topMsgDialog = Utils.showTopMessage(
                        requireActivity() as Context,
                        resources.getString(R.string.permission_desc),
                        resources.getString(R.string.permission_storage)
                    )
                    // The cast picks the Fragment overload of requestPermissions. Code 3 is the
                    // one onPermissionsDenied checks for storage.
                    EasyPermissions.requestPermissions(
                        this as Fragment,
                        resources.getString(R.string.permission_storage),
                        3,
                        *storePermissions
                    )
                }
            }
        }
    }

    // Recording needs playback running. The storage permission is checked again here because on
    // API 30+ clickRecord checks only all-files access.
    private fun startRecord() {
        if (isPlaying) {
            isRecord = true
            requireView().findViewById<ImageView>(R.id.site_acdevice_output_option_record)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.ic_acdevice_option_record_sel
                    )
                )
            try {
                val permissionCheck = ActivityCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    try {
                        mPlayer.startRecord()
                        Toast.makeText(
                            requireContext(), getString(R.string.site_acdevice_record_start),
                            Toast.LENGTH_LONG
                        )
                            .show()
                    } catch (e: java.lang.Exception) {
                        Log.d(
                            javaClass.name,
                            "开始录屏失败 mPlayer.startRecord() error: $e"
                        )
                    }
                } else {
                    val msg = resources.getString(R.string.permission_storage)
                    Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
                }
            } catch (ex: Exception) {
                // Any exception outside startRecord's own catch, such as one from the permission
                // check, ends in this fixed toast.
                Toast.makeText(requireContext(), "录屏失败，手机不支持该功能", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(requireContext(), "只有播放视频或监控时，才可使用录屏功能", Toast.LENGTH_LONG).show()
        }
    }

    // Clears isPlaying and the play icon, stops the player, detaches it from its window and lets
    // the screen turn off. Only initPlayer attaches a window again, which happens on the next
    // onStart.
    private fun stopPlay() {
        isPlaying = false
        requireView().findViewById<Button>(R.id.site_acdevice_output_player_button).background =
            ContextCompat.getDrawable(requireContext(), R.drawable.ic_player_play)

        try {
            mPlayer.stop()
        } catch (e: java.lang.Exception) {
            Log.d(
                javaClass.name, "停止播放失败" +
                        " mPlayer.stop() error: $e"
            )
        }

        try {
            mPlayer.setPlayWindow(null)
        } catch (e: java.lang.Exception) {
            Log.d(
                javaClass.name, "设置播放窗口失败" +
                        " mPlayer.setPlayWindow(null) error: $e"
            )
        }

        val activity = activity
        if (activity != null) {
            activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Builds "time_tid_channel", with the time as yyyyMMddHHmmss in GMT+08 whatever the device
    // zone. things must be set, or the !! throws inside startCapture, whose catch does not cover
    // it.
    private fun getPictureName(): String {
        val formatter = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        formatter.timeZone = TimeZone.getTimeZone("GMT+08")
        val picTime = formatter.format(Date(System.currentTimeMillis()))
        return picTime + "_" + things!!.tid + "_" + curChannelId //"picTime_Tid_ChnId"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Position 1 is the dialog's confirming choice, and dialogView holds the output index given to
    // showDialog. An empty overtime is sent as "0". The toast only reports that the request was
    // sent.
    override fun onDialog(v: DialogInterface, position: Int, dialogView: Int) {
        Log.d(javaClass.name, "onDialog")
        if (position == 1) {
            val time = dialogControlOutput!!.overtime
            changeOutput(dialogView, if ((time.isEmpty())) "0" else time)
            val msg = "请求发送成功"
            Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
        }
    }

    override fun onPrepared(video: Boolean, duration: Int, timestamp: Long) {
        Log.d(
            javaClass.name, "onPrepared() 是否为视频：" + video +
                    "  录像时长：" + duration + "秒"
        )
        val msg = handler.obtainMessage()
        msg.what = 1
        // A duration of 0 would give a seek bar with max 0, so 20 is used instead.
        msg.arg1 = if (duration == 0) 20 else duration
        handler.sendMessage(msg)

        // The context check skips UI work once the fragment is detached, where requireActivity
        // would throw.
        if (context != null)
        {
            requireActivity().runOnUiThread(object : Runnable
                {
                    override fun run() {
                        requireView().findViewById<LinearLayout>(R.id.site_acdevice_output_progress_layout).visibility =
                            View.GONE
                        requireView().findViewById<FrameLayout>(R.id.site_acdevice_output_player_frame).visibility =
                            View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.site_acdevice_output_option_layout).visibility =
                            View.VISIBLE
                    }
                }
            )
        }
    }

    override fun onBufferUpdate(position: Int) {
        Log.d(javaClass.name, "onBufferUpdate() position:$position")
        val msg = handler.obtainMessage()
        msg.what = 2
        msg.arg1 = position
        handler.sendMessage(msg)
    }

    override fun onProgress(position: Int) {
        Log.d(javaClass.name, "onProgress() position:$position")
        val msg = handler.obtainMessage()
        msg.what = 3
        msg.arg1 = position
        handler.sendMessage(msg)
    }

    override fun onCacheComplete() {
        Log.d(javaClass.name, "onCacheComplete()")
    }

    override fun onTalkOpen(open: Boolean) {
        Log.d(javaClass.name, "onTalkOpen() open:$open")
    }

    override fun onComplete() {
        Log.d(javaClass.name, "onComplete()")
    }

    // Codes 10930 to 10933 show the progress layout again and schedule reconnectPlay. Any other
    // code leaves it hidden and shows the code in a toast.
    override fun onError(error: Int) {
        Log.d(javaClass.name, "onError() error:$error")
        if (context != null)
        {
            requireActivity().runOnUiThread(object : Runnable {
                    override fun run() {
                        val progressLayout =
                            requireView().findViewById<LinearLayout>(R.id.site_acdevice_output_progress_layout)
                        if (progressLayout != null) {
                            progressLayout.visibility = View.GONE
                        }

                        Log.d(
                            this@SiteACDeviceOutputFragment.javaClass.name, "reconnectPlay" +
                                    " ======================> onError error:$error"
                        )

                        // 断流或设备状态异常时自动重连
                        when (error) {
                            10930,
                            10931,
                            10932,
                            10933 -> {
                                Log.d(
                                    this@SiteACDeviceOutputFragment.javaClass.name, "reconnectPlay" +
                                            " ======================> 重新连接"
                                )

                                val pbp =
                                    requireView().findViewById<LinearLayout>(R.id.site_acdevice_output_progress_layout)
                                if (pbp != null) {
                                    pbp.visibility = View.VISIBLE
                                }

                                reconnectPlay()
                            }
                            else ->
                                Toast.makeText(
                                    requireContext(),
                                    "播放监控失败 error [$error]", Toast.LENGTH_SHORT
                                ).show()
                        }
                    }
                }
            )
        }
    }

    override fun onUpdate(info: String?)
    {
        Log.d(javaClass.name, "onUpdate : $info")
        try
        {
            // Each agent update reloads the outputs on the UI thread. requireActivity throws when
            // the fragment is detached, and the catch logs that.
            requireActivity().runOnUiThread(
                object : Runnable
                {
                    override fun run()
                    {
                        initOutputData()
                    }
                }
            )
        }
        catch (e: java.lang.Exception)
        {
            Log.d(javaClass.name, "onUpdate initOutputData crash:$e")
        }
    }

    override fun onRemove(info: String?) {
        Log.d(javaClass.name, "onRemove : $info")
    }

    override fun issue(msg: Message?) {
        Log.d(javaClass.name, "message : $msg")
        // Only messages aimed at this device (target 1 and to equal to its tid) that carry an
        // output command are logged; nothing else is done with them.
        if (msg != null && msg.target == 1 && msg.to == things!!.tid) {
            if (msg.cmd == "output-action" || msg.cmd == "output-reset") {
                Log.d(javaClass.name, "issue message: $msg")
            }
        }
    }

    // These agent callbacks only write log lines.
    override fun onConnect(code: Int, sessionId: ByteArray?) {
        Log.d(
            javaClass.name,
            "onConnect code:$code sessionId:$sessionId"
        )
    }

    override fun onThingsPost(type: ByteArray?, body: ByteArray?) {
        Log.d(
            javaClass.name,
            "onThingsPost type:$type body:$body"
        )
    }

    override fun onFlowedUpdate(msg: Int, body: String?) {
        Log.d(
            javaClass.name,
            "onFlowedUpdate msg:$msg body:$body"
        )
    }

    override fun onResponse(statusCode: Int, reqId: Int, body: ByteArray?, context: ByteArray?) {
        Log.d(
            javaClass.name, "onResponse statusCode:" + statusCode + " reqId:" + reqId +
                    " body:" + body + " context:" + context
        )
    }

    override fun onVarsPost(type: Int, tid: ByteArray?) {
        Log.d(
            javaClass.name,
            "onVarsPost type:$type tid:$tid"
        )
    }

    override fun onConnectImmediately(code: Int) {
        Log.d(javaClass.name, "onConnectImmediately code:$code")
    }

    // Hands the results to EasyPermissions, which then calls onPermissionsGranted or
    // onPermissionsDenied.
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    // Only removes the explanation message; the talk or record action is not retried.
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.d(javaClass.name, "EasyPermissions.PermissionCallbacks 申请成功时调用")

        if (topMsgDialog != null) {
            topMsgDialog!!.dismiss()
            topMsgDialog = null
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Log.d(javaClass.name, "EasyPermissions.PermissionCallbacks 申请拒绝时调用")

        // Codes 3 and 6 match the storage and audio requests. When the matching permission is
        // permanently denied, the app settings dialog is shown.
        if (requestCode == 3) {
            if (EasyPermissions.somePermissionPermanentlyDenied(
                    this,
                    storePermissions.toMutableList()
                )
            ) {
                AppSettingsDialog.Builder(this)
                    .setTitle(getString(R.string.permission_title))
                    .setRationale(getString(R.string.permission_storage))
                    .build()
                    .show()
            }
        } else if (requestCode == 6) {
            if (EasyPermissions.somePermissionPermanentlyDenied(
                    this,
                    audioPermission.toMutableList()
                )
            ) {
                AppSettingsDialog.Builder(this)
                    .setTitle(getString(R.string.permission_title))
                    .setRationale(getString(R.string.permission_record_audio_site))
                    .build()
                    .show()
            }
        }

        if (topMsgDialog != null) {
            topMsgDialog!!.dismiss()
            topMsgDialog = null
        }
    }

    // Also hides the progress layout, which is how capture results clear the spinner that
    // startCapture shows.
    private fun showToastOnUiThread(msg: String)
    {
        requireActivity().runOnUiThread(
            object : Runnable {
                override fun run() {
                    requireView().findViewById<LinearLayout>(R.id.site_acdevice_output_progress_layout).visibility =
                        View.GONE
                    Toast.makeText(
                        requireContext(),
                        msg,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        )
    }
}
