/*
 * Plays back recorded video for one device. Picking a date queries a record list from an address
 * that ThingsSDK stores for the device, and fills a RecyclerView with it. Tapping a row marks it
 * selected, pauses any current playback, and after a one-second timer calls playCloudRecord, which
 * checks storage permission and then asks the player for that file. Player callbacks post what 1,
 * 2 and 3 messages to a Handler that drives the seek bar's max, secondary progress and progress
 * and the time label; reaching the end pauses through clickPlayVideo. The isPlaying flag is shared
 * by every play, pause, seek and stop path, and things must be set before onStart because all
 * setup runs from there.
 */
package com.minovan.contact.ui.home

import android.Manifest
import android.app.DatePickerDialog
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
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
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welnonor.net.service.entity.things.Things
import com.welnonor.net.service.request.Request
import com.welnonor.player.player.CWPlayer
import com.welnonor.player.player.OnPlayListener
import com.welnonor.player.player.Player
import com.welnonor.sdk.ThingsSDK
import com.hyphenate.util.DensityUtil
import com.minovan.contact.R
import com.minovan.contact.bean.ACDeviceCloudRecordBean
import com.minovan.contact.ui.news.SiteACDeviceCloudAdapter
import com.minovan.contact.util.StringUtils
import com.minovan.contact.util.Utils
import com.minovan.contact.util.alarmcloud.AlarmManager
import com.minovan.contact.util.alarmcloud.DetRecordResult
import com.minovan.contact.widget.DialogTopMessage
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Implements OnPlayListener so the player's callbacks arrive here, and PermissionCallbacks for the
 * storage request made in playCloudRecord.
 */
class SiteACDeviceCloudRecordFragment : Fragment(), OnPlayListener,
    EasyPermissions.PermissionCallbacks {//录像回放
    private var onOptionClickListener: OnOptionClickListener? = null//监听事件
    private var mSeekBar: SeekBar? = null//定长滑动条
    /**
     * Must be assigned before onStart, which skips all setup while it is null; initPlayer and
     * searchCloudRecordData dereference it with !!.
     */
    var things: Things? = null//设备信息
    var tid: String = ""//设备ID
    /**
     * Read only by initPlayer's setServer call, so a new value takes effect the next time onStart
     * runs loadFragmentData.
     */
    var deviceUrl: String = ""//流媒体服务器
    /**
     * Shared play state: clickPlayVideo toggles it, playCloudRecord and a finished seek set it,
     * changePlayRecord and stopPlay clear it, and the button background is kept in step with it.
     */
    private var isPlaying = false//是否播放
    /**
     * Inserted as the ch parameter of the record query in searchCloudRecordData.
     */
    var curChannelId: String = ""
    /**
     * One player per fragment, created at construction; initPlayer configures it and
     * releaseResource releases it.
     */
    private var mPlayer: Player = CWPlayer.newInstance()//流媒体播放对象
    /**
     * Used by both clickPlayVideo and playCloudRecord, while reconnectPlay passes 1.0f directly.
     */
    private val speed = 1f//调整播放速度
    /**
     * Starts true, so the first clickFullScreen switches to landscape.
     */
    private var isPortraitStatus = true//是否竖屏状态

    /**
     * This same list object is handed to the adapter, so results are cleared and refilled in place
     * and then notifyDataSetChanged is called; assigning a new list would leave the adapter
     * showing the old one.
     */
    private var cloudRecordList = ArrayList<ACDeviceCloudRecordBean>()//云台列表
    private var cloudAdapter: SiteACDeviceCloudAdapter? = null//云台adapter
    /**
     * Holds the last pick as yyyyMMdd. It stays empty until a date is chosen and
     * resetCloudRecordData empties it again. It serves as both from and to in the query and seeds
     * the picker.
     */
    private var selCloudRecordDate = ""//选择日期
    /**
     * Set only after playFile returns without throwing; reconnectPlay resumes only while this is
     * non-null and non-empty.
     */
    var currentFId: String? = null

    /**
     * Created lazily by startTimer and cancelled and nulled by stopTimer.
     */
    private var playEnableTimer: Timer? = null
    /**
     * Schedules playCloudRecord one second later on the UI thread. Each call adds its own task to
     * the shared Timer, so two taps within a second schedule two plays that run in turn.
     */
    private fun startTimer(fid: String) {
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                // requireActivity throws if the fragment is detached when the task fires;
                // releaseResource calls stopTimer, which cancels any task still pending.
                requireActivity().runOnUiThread {
                    playCloudRecord(fid)
                }
            }
        }
        if (playEnableTimer == null) playEnableTimer = Timer()
        // The delay is 1 * 1000 = 1000 milliseconds.
        playEnableTimer?.schedule(task, 1 * 1000.toLong())
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is nulled and the next
     * startTimer builds a fresh Timer.
     */
    private fun stopTimer() {
        if (playEnableTimer != null) {
            playEnableTimer!!.cancel()
            playEnableTimer = null
        }
    }


    /**
     * Each call has its own try so a failing closeListen does not skip release.
     */
    private fun releasePlayer() {
        try {
            mPlayer.closeListen()
        } catch (e: Exception) {
            Log.d(javaClass.name, "关闭监听失败 mPlayer.closeListen() " + "error: " + e)
        }
        try {
            mPlayer.release()
        } catch (e: Exception) {
            Log.d(javaClass.name, "释放资源失败 mPlayer.release() " + "error: " + e)
        }
    }


    /**
     * Order is stopPlay (pause, stop, detach the play window), then release the player, then
     * cancel pending play tasks; public so the host can call it when leaving.
     */
    fun releaseResource() {
        try {

            stopPlay()

            releasePlayer()

            stopTimer()

        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.frame_site_acdevice_cloud_record, container,
            false
        )
    }

    /**
     * Runs loadFragmentData on every start. Listeners, adapter and player settings are rebuilt
     * each time, and the kept cloudRecordList reappears in the new adapter.
     */
    override fun onStart() {
        super.onStart()
        if (things != null) {
            loadFragmentData()
        }
    }

    /**
     * The listener receives clickFullScreen's orientation changes.
     */
    fun setOnOptionClickListener(onOptionClickListener: OnOptionClickListener) {
        this.onOptionClickListener = onOptionClickListener
    }

    /**
     * 初始化流媒体播放器
     */
    private fun initPlayer() {
        // Each setting has its own try so one failure is logged and the remaining settings are
        // still applied.
        try {
            mPlayer.setPlayWindow(requireView().findViewById(R.id.site_acdevice_cloud_player_frame))
        } catch (e: Exception) {
            Log.d(
                javaClass.name,
                "设置播放窗口失败 mPlayer.setPlayWindow() " + "error: " + e
            )
        }
        try {
            mPlayer.setOnPlayListener(this)
        } catch (e: Exception) {
            Log.d(
                javaClass.name,
                "设置播放监听回调失败 mPlayer.setOnPlayListener(this) " + "error: " + e
            )
        }
        try {
            mPlayer.setServer(deviceUrl)
        } catch (e: Exception) {
            Log.d(
                javaClass.name,
                "设置流媒体服务器信息失败 mPlayer.setServer(deviceUrl) " + "error: " + e
            )
        }
        try {
            // The token comes from the AlarmManager singleton; when it is null the player gets no
            // token and the case is only logged.
            val session = AlarmManager.getInstance().argumentsSession
            if (session != null) {
                mPlayer.setToken(session.toString())
            } else {
                Log.d(javaClass.name, "things.session is null")
            }
        } catch (e: Exception) {
            Log.d(
                javaClass.name,
                "设置会话Token失败 mPlayer.setToken(session.toString()) " + "error: " + e
            )
        }
        try {
            // A null things throws NullPointerException here, which the catch below logs.
            mPlayer.setTid(things!!.tid)
        } catch (e: Exception) {
            Log.d(
                javaClass.name,
                "设置当前播放设备的TID失败 mPlayer.setTid(things!!.tid) " + "error: " + e
            )
        }
        try {
            mPlayer!!.enableCapture()
        } catch (e: Exception) {
            Log.d(
                javaClass.name,
                "设置当前的播放器支持抓图功能失败 mPlayer.enableCapture() " + "error: " + e
            )
        }
        try {
            mPlayer.setDebugMode(false)
        } catch (e: Exception) {
            Log.d(
                javaClass.name,
                "开启调试模式失败 mPlayer.setDebugMode(Contants.Alarm_Debug) " + "error: " + e
            )
        }
    }

    /**
     * Runs after onCreateView, because all three steps look up views through requireView, and
     * initPlayer needs the player frame.
     */
    private fun loadFragmentData() {
        initOptionButton()
        initPlayer()
        initCloudRecordView()
    }

    /**
     * 控制页面
     */
    private fun initOptionButton() {
        //播放
        requireView().findViewById<Button>(R.id.site_acdevice_cloud_player_button)
            .background = null
        // Every tap goes through clickPlayVideo, which toggles between pause and resume.
        requireView().findViewById<Button>(R.id.site_acdevice_cloud_player_button)
            .setOnClickListener {
                clickPlayVideo()
            }


        //拖动条
        mSeekBar = view?.findViewById(R.id.site_acdevice_cloud_control_seekbar)
        if (mSeekBar != null) {
            mSeekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                //进度变化时触发
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    Log.d(javaClass.name, "SeekBar onProgressChanged: " + progress)
                    // Fires for drags and for progress set from the handler's what 3 message, so
                    // the label refreshes in both cases.
                    setPlayTime()
                }

                //开始拖动时触发
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    Log.d(javaClass.name, "SeekBar onStartTrackingTouch")
                }

                /**
                 * 1 停止拖动时触发
                 * 2 用户设置播放进度
                 * 3 在有效进度内，进行拖动时能正常播放
                 */
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // Seeks once on release rather than on every step of the drag; progress uses
                    // the same units as the duration from onPrepared, which setPlayTime formats as
                    // seconds.
                    val progress = seekBar.progress
                    try {
                        mPlayer.seekTo(progress)
                    } catch (e: Exception) {
                        Log.d(
                            javaClass.name,
                            "调整播放进度失败 mPlayer.seekTo(progress) " + "error: " + e
                        )
                    }
                    setPlayTime()
                    // Marks the player as playing and clears the background, which is this class's
                    // playing look for the button.
                    if (!isPlaying) {
                        isPlaying = true
                        val playButton =
                            requireView().findViewById<Button>(R.id.site_acdevice_cloud_player_button)
                        playButton.background = null
                    }
                    Log.d(javaClass.name, "SeekBar onStopTrackingTouch progress： $progress")
                }
            })
        }

        //全屏
        requireView().findViewById<Button>(R.id.site_acdevice_cloud_fullscreen_button)
            .setOnClickListener {
                clickFullScreen()
            }
    }

    /**
     * 云台列表
     */
    private fun initCloudRecordView() {
        //选择日期
        requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_cloud_search_layout)
            .setOnClickListener {
                //选择
                clickChooseReportDate()
            }
        //适配器
        cloudAdapter =
            SiteACDeviceCloudAdapter(cloudRecordList)
        // The adapter reports the tapped position, which clickCloudRecord uses to index
        // cloudRecordList.
        cloudAdapter!!.setOnItemClickListener(object : SiteACDeviceCloudAdapter.OnItemClickListener {
            override fun onACDeviceCloudItemClick(view: View, position: Int) {
                //选择回放
                clickCloudRecord(position)
            }
        })

        val cloudView =
            requireView().findViewById<RecyclerView>(R.id.site_acdevice_cloud_view)

        cloudView.adapter = cloudAdapter
        cloudView.layoutManager =
            LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.VERTICAL,
                false
            )
    }

    /**
     * 选择回放
     * @param fid
     */
    private fun changePlayRecord(fid: String) {
        // When something is playing it pauses and resets the seek bar to progress 0 and max 0. The
        // next clickPlayVideo then sees progress equal to max and seeks to 0 instead of resuming.
        if (isPlaying) {
            isPlaying = false
            try {
                mPlayer.pause()
            } catch (e: Exception) {
                Log.d(javaClass.name, "暂停播放失败 mPlayer.pause() " + "error: " + e)
            }
            val playButton =
                requireView().findViewById<Button>(R.id.site_acdevice_cloud_player_button)
            playButton.background = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.ic_player_play
            )
            mSeekBar?.progress = 0
            mSeekBar?.max = 0
            setPlayTime()
        }
        val progressLayout =
            requireView().findViewById<LinearLayout>(R.id.site_acdevice_cloud_progress_layout)
        progressLayout.visibility = View.VISIBLE
        // The spinner stays visible until onPrepared hides it, and playback starts one second
        // later through startTimer.
        startTimer(fid)
    }

    /**播放出错时，重新连接
     *
     */
    private fun reconnectPlay() {
        // After two seconds, on a new Timer thread, it resets speed to 1.0 and resumes, posting
        // only the spinner change to the UI thread. That Timer is not stored in playEnableTimer,
        // so stopTimer does not cancel it.
        val task: TimerTask = object : TimerTask() {
            override fun run() {
                if (currentFId != null && currentFId!!.isNotEmpty()) {
                    try {
                        mPlayer.setPlaySpeed(1.0f)
                        mPlayer.resume()
                        requireActivity().runOnUiThread {
                            requireView().findViewById<LinearLayout>(R.id.site_acdevice_cloud_progress_layout).visibility = View.GONE
                        }
                    } catch (e: Exception) {
                        Log.d(
                            javaClass.name,
                            "继续播放player失败 reconnectPlay mPlayer.resume() " + "error: " + e
                        )
                    }
                }
            }
        }
        Timer().schedule(task, 2 * 1000.toLong())
    }

    /**
     * 点击播放
     */
    private fun clickPlayVideo() {
        // Toggles: a playing player is paused and shows the play drawable; a paused one resumes or
        // restarts and clears the background.
        if (isPlaying) {
            isPlaying = false
            try {
                mPlayer.pause()
            } catch (e: Exception) {
                Log.d(javaClass.name, "暂停播放失败 mPlayer.pause() " + "error: " + e)
            }
            val playButton = requireView().findViewById<Button>(R.id.site_acdevice_cloud_player_button)
            playButton.background = ContextCompat.getDrawable(
                requireContext(),
                R.drawable.ic_player_play
            )
        } else {
            isPlaying = true
            val progress =
                mSeekBar?.progress?:0
            // Restart case: with max 120 and progress 120, it seeks to 0 instead of resuming. With
            // max 0 and progress 0, as changePlayRecord leaves them, it also takes this branch.
            if (progress == mSeekBar?.max?:0) {
                try {
                    mPlayer!!.seekTo(0)
                } catch (e: Exception) {
                    Log.d(
                        javaClass.name,
                        "调整播放进度失败 mPlayer.seekTo(0) " + "error: " + e
                    )
                }
            } else {
                try {
                    mPlayer!!.setPlaySpeed(speed)
                    mPlayer!!.resume()
                } catch (e: Exception) {
                    Log.d(javaClass.name, "继续播放失败 mPlayer.resume() " + "error: " + e)
                }
            }
            val playButton = requireView().findViewById<Button>(R.id.site_acdevice_cloud_player_button)
            // A null background is the playing look, and ic_player_play is the paused look, across
            // this class.
            playButton.background = null
        }
    }


    /**
     * 点击全屏
     */
    private fun clickFullScreen() {
        // Entering fullscreen sets the window flag, forces landscape, tells the listener with 1
        // and the player frame, and stretches the player layout to match the parent both ways.
        if (isPortraitStatus) {
            isPortraitStatus = false
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            if (onOptionClickListener != null) {
                onOptionClickListener!!.onCloudOptionClick(
                    1,
                    requireView().findViewById(R.id.site_acdevice_cloud_player_frame)
                )
            }
            val layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
            requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_cloud_player_layout)
                .layoutParams = layoutParams

            requireView().findViewById<Button>(R.id.site_acdevice_cloud_fullscreen_button)
                .background = ContextCompat.getDrawable(
                requireContext(),
                R.mipmap.exitfullscreenbtn
            )

        } else {
            // Leaving fullscreen undoes each step, sends 0 to the listener and restores a fixed
            // height.
            isPortraitStatus = true
            requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            if (onOptionClickListener != null) {
                onOptionClickListener!!.onCloudOptionClick(
                    0,
                    requireView().findViewById(R.id.site_acdevice_cloud_player_frame)
                )
            }
            // The portrait player height is 243dp converted to pixels for this device.
            val playerHeight = DensityUtil.dip2px(
                requireActivity().applicationContext,
                243.0f
            )
            val layoutParams = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                playerHeight
            )
            requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_cloud_player_layout)
                .layoutParams = layoutParams

            requireView().findViewById<Button>(R.id.site_acdevice_cloud_fullscreen_button)
                .background = ContextCompat.getDrawable(
                requireActivity(),
                R.mipmap.fullscreenbtn
            )

        }
    }

    /**
     * 重置云台录像
     */
    fun resetCloudRecordData() {
        // Public reset of the search UI: hides the list, shows the empty view, restores the
        // placeholder text and gray icons and clears the date; cloudRecordList and the player are
        // left as they are.
        requireView().findViewById<RecyclerView>(R.id.site_acdevice_cloud_view).visibility =
            View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_cloud_empty).visibility =
            View.VISIBLE

        val defaultText = getString(R.string.site_acdevice_cloud_search)
        requireView().findViewById<TextView>(R.id.site_acdevice_cloud_search_tv).text = defaultText
        selCloudRecordDate = ""
        requireView().findViewById<TextView>(R.id.site_acdevice_cloud_search_tv)
            .setTextColor(Color.parseColor("#C9C9C9"))

        requireView().findViewById<ImageView>(R.id.site_acdevice_cloud_search_im).setImageDrawable(
            ContextCompat.getDrawable(
                requireContext(),
                R.drawable.ic_acdevice_cloud_search_gray
            )
        )

        requireView().findViewById<ImageView>(R.id.site_acdevice_cloud_search_button)
            .setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_acdevice_cloud_seldate_gray
                )
            )
    }

    /**
     * 搜索云台录像
     */
    private fun searchCloudRecordData() {
        // The request is sent to the address stored in the device's sync variable under this key;
        // the path below is relative to it.
        val addr = ThingsSDK.getSyncVar(things!!.tid, "sessions.1.addr")

        // The same yyyyMMdd value becomes both from and to, so the query covers the single picked
        // day.
        val date = selCloudRecordDate

        val progressLayout = requireView().findViewById<LinearLayout>(R.id.site_acdevice_cloud_progress_layout)
        progressLayout.visibility = View.VISIBLE
        // An anonymous Request subclass whose callbacks handle the result; send() at the end
        // starts it.
        object : Request<DetRecordResult?>(addr, "/record/query-by-time-range?ch=$curChannelId&from=$date&to=$date") {

            override fun onSuccess(data: DetRecordResult?) {
                super.onSuccess(data)
                // The response can arrive after the fragment's view is destroyed, and requireView
                // would throw then.
                if (this@SiteACDeviceCloudRecordFragment.view == null) return
                requireView().findViewById<LinearLayout>(R.id.site_acdevice_cloud_progress_layout)
                    .visibility = View.GONE
                // Each result row becomes a bean with index i, unselected, named after its file,
                // and keeping the row for playback.
                if (data != null && data.result != null) {
                    val reports = data.result
                    val reportNum: Int = reports!!.size
                    cloudRecordList!!.clear()
                    for (i in 0 until reportNum) {
                        val bean = reports[i]
                        val name = bean.file
                        val cloudBean =
                            ACDeviceCloudRecordBean()
                        cloudBean.setIndex(i)
                        cloudBean.setSelected(false)
                        cloudBean.setName(name)
                        cloudBean.setDetRecord(bean)
                        cloudRecordList!!.add(cloudBean)
                    }
                } else {
                    // A null body or result clears the list, so records from an earlier date do
                    // not stay on screen.
                    cloudRecordList!!.clear()
                }
                cloudAdapter!!.notifyDataSetChanged()

                // Shows the list when it has rows and the empty view otherwise.
                if (cloudRecordList!!.size > 0) {
                    requireView().findViewById<RecyclerView>(R.id.site_acdevice_cloud_view)
                        .visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_cloud_empty)
                        .visibility = View.INVISIBLE
                } else {
                    requireView().findViewById<RecyclerView>(R.id.site_acdevice_cloud_view)
                        .visibility = View.INVISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_cloud_empty)
                        .visibility = View.VISIBLE
                }
            }

            override fun onFailure(code: Int, error: String?) {
                super.onFailure(code, error)
                if (this@SiteACDeviceCloudRecordFragment.view == null) return
                // Hides the spinner and shows a failure toast only when the progress layout is
                // found.
                if(requireView().findViewById<LinearLayout>(R.id.site_acdevice_cloud_progress_layout)!= null){
                    val progressLayout =
                        requireView().findViewById<LinearLayout>(R.id.site_acdevice_cloud_progress_layout)
                    progressLayout.visibility = View.GONE
                    showLoadCloudRecordFail()
                }
            }
        }.send()
    }

    /**
     * Shows a short failure toast when the record query fails.
     */
    fun showLoadCloudRecordFail() {
        Toast.makeText(requireContext(), "获取监控失败", Toast.LENGTH_SHORT).show()
    }

    private fun clickCloudRecord(index: Int) {
        // The index comes from the adapter's click position; the row's file name is the fid passed
        // on to the player.
        val recordBean = cloudRecordList[index]

        val detRecord = recordBean.detRecord
        // A row without a record starts no playback, but the selection below still moves to it.
        if(detRecord!=null){
            val fId = detRecord.file
            changePlayRecord(fId)
        }
        val itemNum = cloudRecordList.size
        // Exactly one row ends up selected; each bean is updated in place and set back at the same
        // index.
        for (i in 0 until itemNum) {
            val cloudBean = cloudRecordList[i]
            if (i == index) {
                cloudBean.selected = true
                cloudRecordList.set(i, cloudBean)
            } else {
                if (cloudBean.selected) {
                    cloudBean.selected = false
                    cloudRecordList.set(i, cloudBean)
                }
            }
        }
        cloudAdapter!!.notifyDataSetChanged()
    }

    /**
     * Public. It pauses first if playing and returns if the fragment has no context. It plays only
     * when WRITE_EXTERNAL_STORAGE is granted; otherwise it shows a top message and requests the
     * permission with code 3.
     */
    fun playCloudRecord(fid: String) {
        if (isPlaying) {
            try {
                mPlayer.pause()
            } catch (e: Exception) {
                Log.d(javaClass.name, "暂停播放失败 mPlayer.pause() " + "error: " + e)
            }
        }
        if (context == null) {
            return
        }

        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Set before playFile, so it stays true even when playFile throws and currentFId is
            // left unchanged.
            isPlaying = true
            try {
                mPlayer.setPlaySpeed(speed)
                mPlayer.playFile(fid)
                currentFId = fid
            } catch (e: Exception) {
                Log.d(javaClass.name, "播放录像回放失败 mPlayer.playFile(fid) " + "error: " + e)
            }
            try {
                mPlayer.openListen()
            } catch (e: Exception) {
                Log.d(javaClass.name, "打开监听失败 mPlayer.openListen() " + "error: " + e)
            }
            // Hides the empty placeholder and shows the spinner until onPrepared. It also shows
            // the controls and keeps the screen on until stopPlay clears the flag.
            requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_cloud_player_empty_layout).visibility =
                View.INVISIBLE
            requireView().findViewById<Button>(R.id.site_acdevice_cloud_player_button).background =
                null
            requireView().findViewById<LinearLayout>(R.id.site_acdevice_cloud_progress_layout).visibility =
                View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_cloud_control_layout).visibility =
                View.VISIBLE
            requireActivity().window
                .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            // Kept so either permission callback can dismiss it; a later grant does not retry
            // playback, so the user taps the row again.
            topMsgDialog = Utils.showTopMessage(
                requireActivity(),
                resources.getString(R.string.permission_desc),
                resources.getString(R.string.permission_storage)
            )

            EasyPermissions.requestPermissions(
                this,
                resources.getString(R.string.permission_storage), 3, *storePermissions
            )
        }
    }

    /**
     * 播放结束
     */
    private fun playVideoFinish() {
        // Only reached when progress equals max. clickPlayVideo then pauses and shows the play
        // icon, and the next tap seeks to 0.
        if (isPlaying) {
            requireActivity().runOnUiThread {
                clickPlayVideo()
            }
        }
    }

    /**
     * Pauses through clickPlayVideo if playing, then forces isPlaying false. It stops the player,
     * detaches the play window and drops the keep-screen-on flag.
     */
    private fun stopPlay() {
        if (isPlaying) {
            clickPlayVideo()
        }
        isPlaying = false
        if (context != null) {
            val emptyLayout =
                requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_cloud_player_empty_layout)
            // An invisible empty layout means playback was started, so only then is the play icon
            // restored.
            if (emptyLayout.visibility == View.INVISIBLE) {
                val playButton =
                    requireView().findViewById<Button>(R.id.site_acdevice_cloud_player_button)
                playButton.background = ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_player_play
                )
            }
        }
        try {
            mPlayer.stop()
        } catch (e: Exception) {
            Log.d(javaClass.name, "停止播放失败 mPlayer.stop() " + "error: " + e)
        }
        try {
            mPlayer.setPlayWindow(null)
        } catch (e: Exception) {
            Log.d(javaClass.name, "设置播放窗口失败 mPlayer.setPlayWindow(null) " + "error: " + e)
        }
        val activity = activity
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }


    /**
     * 选择日期
     */
    private fun clickChooseReportDate() {
        // Disabled so a second tap cannot open another picker; it is enabled again when a date is
        // set, or by the delayed task below.
        requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_cloud_search_layout).isEnabled =
            false
        val context = requireContext()

        showDatePickDialog(DatePickerDialog.OnDateSetListener { _, year, month, day ->
            requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_cloud_search_layout).isEnabled =
                true
            // DatePickerDialog months are zero-based, hence month + 1; the label uses dashes and
            // the query value does not.
            val dateText = String.format(Locale.getDefault(), "%04d-%02d-%02d", year, month + 1, day)
            requireView().findViewById<TextView>(R.id.site_acdevice_cloud_search_tv).text =
                dateText
            selCloudRecordDate =
                String.format(Locale.getDefault(), "%04d%02d%02d", year, month + 1, day)

            requireView().findViewById<TextView>(R.id.site_acdevice_cloud_search_tv)
                .setTextColor(Color.parseColor("#03837E"))

            requireView().findViewById<ImageView>(R.id.site_acdevice_cloud_search_im)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_acdevice_cloud_search
                    )
                )

            requireView().findViewById<ImageView>(R.id.site_acdevice_cloud_search_button)
                .setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_acdevice_cloud_seldate
                    )
                )
            // Each confirmed date starts a new query at once.
            searchCloudRecordData()
        }, selCloudRecordDate)

        // A plain thread sleeps one second and then posts back. delayEnableTimeButton checks
        // context, and nothing is posted if the fragment was detached during the sleep.
        val handler = Thread {
            try {
                Thread.sleep(1000)

                activity?.runOnUiThread {
                    delayEnableTimeButton()
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        handler.start()
    }

    /**
     * 显示日期选择控件
     * @param listener
     * @param curDate
     */
    private fun showDatePickDialog(listener: DatePickerDialog.OnDateSetListener, curDate: String) {
        // Seeds the picker from curDate when possible, otherwise from the current date in the
        // default time zone.
        val c = Calendar.getInstance()
        var year: Int
        var month: Int
        var day: Int
        // Expects the yyyyMMdd string of the last pick; the month is zero-based after parsing.
        // Any string that does not parse falls back to today's date.
        if (curDate.isNotEmpty()) {
            try {
                year = curDate.substring(0, 4).toInt()
                month = curDate.substring(4, 6).toInt() - 1
                day = curDate.substring(6, 8).toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                year = c[Calendar.YEAR]
                month = c[Calendar.MONTH]
                day = c[Calendar.DAY_OF_MONTH]
            }
        } else {
            year = c[Calendar.YEAR]
            month = c[Calendar.MONTH]
            day = c[Calendar.DAY_OF_MONTH]
        }
        // The listener receives the year, zero-based month and day that searchCloudRecordData's
        // date is built from.
        val datePickerDialog =
            DatePickerDialog(requireContext(), DatePickerDialog.THEME_HOLO_LIGHT, listener, year, month, day)
        datePickerDialog.show()
    }

    /**
     * 选择日期一秒后重新启用日期选择
     */
    fun delayEnableTimeButton() {
        // Skips the view lookup when the fragment is detached, since requireView would throw.
        if (context != null) {
            requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_cloud_search_layout).isEnabled =
                true
        }
    }

    /**
     * Builds the label as progress / max; for progress 30 and max 120 it is secondToTime(30) + "/"
     * + secondToTime(120).
     */
    private fun setPlayTime() {
        var text = StringUtils.secondToTime(mSeekBar?.progress ?: 0)
        text = text + "/" + StringUtils.secondToTime(mSeekBar?.max ?: 0)
        (requireView().findViewById<TextView>(R.id.site_acdevice_cloud_control_time)).text =
            text
    }


    /**
     * The single permission checked in playCloudRecord; it is also used to test for permanent
     * denial.
     */
    private val storePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Shown while the system permission prompt is up; both permission callbacks dismiss and null
     * it.
     */
    private var topMsgDialog: DialogTopMessage? = null

    /**
     * Hands the result to EasyPermissions, which calls back onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }

    /**
     * Only dismisses the top message; playback is not restarted here.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        Log.d(javaClass.name, "EasyPermissions.PermissionCallbacks 申请成功时调用")
        if (topMsgDialog != null) {
            topMsgDialog!!.dismiss()
            topMsgDialog = null
        }

    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        Log.d(javaClass.name, "EasyPermissions.PermissionCallbacks 申请拒绝时调用")
        // 3 is the request code used in playCloudRecord. A permanently denied storage permission
        // opens the app settings dialog.
        if (requestCode == 3) {
            val deniedPermissions = ArrayList(
                listOf(
                    *storePermissions
                )
            )
            if (EasyPermissions.somePermissionPermanentlyDenied(this, deniedPermissions)) {
                AppSettingsDialog.Builder(this)
                    .setTitle(getString(R.string.permission_title))
                    .setRationale(getString(R.string.permission_storage))
                    .build().show()
            }
        }

        if (topMsgDialog != null) {
            topMsgDialog!!.dismiss()
            topMsgDialog = null
        }
    }

    /**
     * Bound to the Looper of the thread that constructs the fragment. Messages: what 1 sets max
     * from the duration, what 2 sets secondary progress from buffering, and what 3 sets progress
     * and checks for the end.
     */
    private val handler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                1 -> {
                    if (mSeekBar != null) {
                        mSeekBar!!.max = msg.arg1
                    }
                    setPlayTime()
                }

                2 -> if (mSeekBar != null) {
                    mSeekBar!!.secondaryProgress = msg.arg1
                }

                3 -> {
                    if (mSeekBar != null) {
                        mSeekBar?.progress = msg.arg1
                    }
                    setPlayTime()
                    val duration: Int = mSeekBar?.max ?: 0
                    if (duration > 0) {
                        // With max 120, a position of 120 ends playback. The duration > 0 guard
                        // skips the check while max is still 0.
                        if (msg.arg1 == duration) {
                            playVideoFinish()
                        }
                    }
                }
            }
            // Returning false lets Handler's own handleMessage run as well.
            return false
        }
    })

    override fun onPrepared(isVideo: Boolean, duration: Int, timestamp: Long) {
        Log.d(
            javaClass.name,
            "onPrepared() 是否为视频：" + isVideo + "  录像时长：" + duration + "秒"
        )

        // A reported duration of 0 becomes 20, so the seek bar never gets a zero max from this
        // callback.
        val time = if (duration == 0) {
            20
        } else {
            duration
        }
        // Seek bar changes go through the handler, and view visibility changes below go through
        // runOnUiThread.
        val message = handler.obtainMessage()
        message.what = 1
        message.arg1 = time
        handler.sendMessage(message)
        if (context != null) {
            requireActivity().runOnUiThread {
                // Reveals the player frame and controls, hides the placeholder and spinner, and
                // shows the button in its playing look.
                requireView().findViewById<FrameLayout>(R.id.site_acdevice_cloud_player_frame).visibility =
                    View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.site_acdevice_cloud_player_empty_layout)
                    .visibility = View.INVISIBLE
                requireView().findViewById<Button>(R.id.site_acdevice_cloud_player_button).background =
                    null

                requireView().findViewById<Button>(R.id.site_acdevice_cloud_player_button).visibility =
                    View.VISIBLE
                requireView().findViewById<Button>(R.id.site_acdevice_cloud_fullscreen_button).visibility =
                    View.VISIBLE

                requireView().findViewById<LinearLayout>(R.id.site_acdevice_cloud_progress_layout).visibility =
                    View.INVISIBLE
            }
        }
    }

    /**
     * Each buffer position becomes a what 2 message that sets the seek bar's secondary progress.
     */
    override fun onBufferUpdate(position: Int) {
        Log.d(javaClass.name, "onBufferUpdate() position:$position")
        val message = handler.obtainMessage()
        message.what = 2
        message.arg1 = position
        handler.sendMessage(message)
    }

    /**
     * Each position becomes a what 3 message; end of playback is detected there, not in
     * onComplete.
     */
    override fun onProgress(position: Int) {
        Log.d(javaClass.name, "onProgress() position:$position")
        val message = handler.obtainMessage()
        message.what = 3
        message.arg1 = position
        handler.sendMessage(message)
    }

    /**
     * Only logs; the cached state changes nothing in this class.
     */
    override fun onCacheComplete() {
        Log.d(javaClass.name, "onCacheComplete()")
    }

    /**
     * Only logs; talk state is not used by playback.
     */
    override fun onTalkOpen(isOpen: Boolean) {
        Log.d(javaClass.name, "onTalkOpen() open:$isOpen")
    }

    /**
     * Only logs; playVideoFinish is triggered by progress reaching max instead.
     */
    override fun onComplete() {
        Log.d(javaClass.name, "onComplete()")
    }

    /**
     * Errors 10930 to 10933 show the spinner and call reconnectPlay; any other code shows a toast
     * containing the code.
     */
    override fun onError(errorCode: Int) {
        Log.d(javaClass.name, "onError() error:$errorCode")
        if (context != null) {
            requireActivity().runOnUiThread {
                if (errorCode == 10930 || errorCode == 10931 || errorCode == 10932 || errorCode == 10933) {
                    Log.d(
                        javaClass.name,
                        "reconnectPlay ======================> 重新连接 error:$errorCode"
                    )
                    val progressLayout =
                        requireView().findViewById<LinearLayout>(R.id.site_acdevice_cloud_progress_layout)
                    progressLayout.visibility = View.VISIBLE
                    reconnectPlay()
                } else {
                    Toast.makeText(
                        requireContext(),
                        "播放监控失败 error [$errorCode]",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

    }

    /**
     * position is 1 when entering fullscreen and 0 when leaving; view is the player frame.
     */
    interface OnOptionClickListener {
        fun onCloudOptionClick(position: Int, view: View)
    }
}
