/*
 * Plays device recordings from local storage inside a fragment: it lists the .cms files found
 * under the app's record folder for the current tid, and plays the one the user taps through a
 * Player from CWPlayer. Once the fragment starts with things set, loadFragmentData wires the
 * controls, builds a fresh player and fills the list. Tapping a row stops any current playback,
 * shows a progress indicator and, after a one-second timer, checks the storage permission and
 * calls playRecord. Player callbacks arrive as messages on a Handler that drives the SeekBar and
 * the time label, and reaching the end pauses through the same path as the play button. isPlaying
 * and isPortraitStatus are the shared state that the click handlers, the seek listener and the
 * callbacks flip.
 */
package com.minovan.contact.ui.home

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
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
import com.welnonor.player.player.CWPlayer
import com.welnonor.player.player.OnPlayListener
import com.welnonor.player.player.Player
import com.hyphenate.util.DensityUtil
import com.minovan.contact.R
import com.minovan.contact.bean.ACDeviceLocalRecordBean
import com.minovan.contact.ui.news.SiteACDeviceLocalAdapter
import com.minovan.contact.util.StringUtils
import com.minovan.contact.util.Utils
import com.minovan.contact.util.alarmcloud.AlarmManager
import com.minovan.contact.widget.DialogTopMessage

import java.io.File
import java.util.Timer
import java.util.TimerTask

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class SiteACDeviceLocalRecordFragment : Fragment(), OnPlayListener, EasyPermissions.PermissionCallbacks {

    /**
     * Lets the host react to full-screen toggles: position is 1 when switching to landscape and 0
     * when returning to portrait, and view is the player frame.
     */
    interface OnOptionClickListener {
        fun onLocalOptionClick(position: Int, view: View)
    }

    private var onOptionClickListener: OnOptionClickListener? = null
    /**
     * Must be set before onStart for anything to load; its tid is handed to the player in
     * initPlayer.
     */
    var things: Things? = null
    /**
     * Created lazily by startTimer and reused for later schedules until stopTimer cancels it and
     * sets it to null, since a cancelled Timer cannot schedule again.
     */
    private var playEnableTimer: Timer? = null
    /**
     * Banner shown while the storage permission is requested; both permission callbacks dismiss
     * and clear it.
     */
    private var topMsgDialog: DialogTopMessage? = null
    private val storePermissions = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Names the subfolder of the record directory that getLocalVideos scans.
     */
    var tid: String = ""
    /**
     * Passed to setServer each time initPlayer builds a player.
     */
    var deviceUrl: String = ""
    /**
     * Replaced by initPlayer, which releases this first instance before creating its own.
     */
    private var mPlayer: Player = CWPlayer.newInstance()
    private var isPortraitStatus : Boolean = true
    /**
     * True while playback is running or resumed; it decides whether the play button pauses or
     * resumes, whether changePlayRecord must stop first, and whether reaching the end triggers a
     * pause.
     */
    private var isPlaying : Boolean = false
    /**
     * The same list instance is given to the adapter, so it is cleared and refilled in place and
     * the adapter is then told through notifyDataSetChanged.
     */
    private val localRecordList = ArrayList<ACDeviceLocalRecordBean>()
    private var localAdapter: SiteACDeviceLocalAdapter? = null
    /**
     * Its max holds the duration and its progress the position, both treated as seconds by
     * setPlayTime; it stays null until initOptionButton finds it.
     */
    private var mSeekBar: SeekBar? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frame_site_acdevice_local_record, container, false)
    }

    /**
     * Runs on every start, so each return to the foreground rebuilds the controls, the player and
     * the list; without things nothing is loaded and the player stays unconfigured.
     */
    override fun onStart() {
        super.onStart()
        if (things != null) {
            loadFragmentData()
        }
    }

    fun setOnOptionClickListener(listener: OnOptionClickListener) {
        this.onOptionClickListener = listener
    }

    /**
     * Playback starts one second after the request, on the UI thread, because TimerTask runs on
     * the timer's own thread and views may only be touched from the UI thread. Nothing is played
     * if the fragment has been detached when the task fires.
     */
    private fun startTimer(index: Int) {
        val timerTask: TimerTask = object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread( {
                    if (isAdded) {
                        playLocalRecord(index)
                    }
                })
            }
        }
        // Reuses the existing timer, so rapid taps queue their tasks on one thread; each task
        // still plays its own index.
        if (playEnableTimer == null) {
            playEnableTimer = Timer()
        }
        playEnableTimer?.schedule(timerTask, 1000)
    }

    private fun stopTimer() {
        playEnableTimer?.let {
            it.cancel()
            playEnableTimer = null
        }
    }

    /**
     * Failures are logged and swallowed so that callers such as initPlayer and releaseResource
     * carry on.
     */
    private fun releasePlayer() {
        try {
            mPlayer.release()
        } catch (e : Exception) {
            Log.d(this.javaClass.name, "释放资源失败 mPlayer.release() error: $e")
        }
    }

    /**
     * Teardown for the host: stops playback and clears the window, frees the player, then cancels
     * the timer, which discards any pending delayed play.
     */
    fun releaseResource() {
        try {
            stopPlay()
            releasePlayer()
            stopTimer()
        } catch (e : InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Always starts from a new player: the old one is released first, then each setup call sits in
     * its own try so that one failing step, such as a missing view or token, does not skip the
     * rest.
     */
    private fun initPlayer() {
        try {
            releasePlayer()
            mPlayer = CWPlayer.newInstance()

            try {
                mPlayer.setPlayWindow(requireView().findViewById(R.id.site_acdevice_local_player_frame) as FrameLayout)
            } catch (e : Exception) {
                Log.d(this.javaClass.name, "设置播放窗口失败 mPlayer.setPlayWindow() error: $e")
            }

            try {
                mPlayer.setOnPlayListener(this)
            } catch (e : Exception) {
                Log.d(this.javaClass.name, "设置播放监听回调失败 mPlayer.setOnPlayListener(this) error: $e")
            }
            try {
                // 设置流媒体服务器
                mPlayer.setServer(deviceUrl)
            } catch (e : Exception) {
                Log.d(this.javaClass.name, "设置流媒体服务器信息失败 mPlayer.setServer($deviceUrl) error: $e")
            }

            try {
                //设置当前回话的token
                val alarmManager = AlarmManager.getInstance()
                val session = alarmManager.argumentsSession
                // Without a session the player is left without a token, and only a log line
                // records it.
                if (session != null) {
                    mPlayer.setToken(session.toString())
                } else {
                    Log.d(this.javaClass.name, "things.session is null")
                }
            } catch (e : Exception) {
                Log.d(this.javaClass.name, "设置会话Token失败 mPlayer.setToken(session.toString()) error: $e")
            }

            try {
                // things is non-null here when reached through onStart, which checks it before
                // loadFragmentData.
                mPlayer.setTid(things!!.tid)
            } catch (e : Exception) {
                Log.d(this.javaClass.name, "设置当前播放设备的TID失败 mPlayer.setTid(things!!.tid) error: $e")
            }

            try {
                mPlayer.enableCapture()
            } catch (e : Exception) {
                Log.d(this.javaClass.name, "设置当前的播放器支持抓图功能失败 mPlayer.enableCapture() error: $e")
            }

            try {
                mPlayer.setDebugMode(false)
            } catch (e : Exception) {
                Log.d(this.javaClass.name, "开启调试模式失败 mPlayer.setDebugMode(Contants.Alarm_Debug) error: $e")
            }
        } catch (e : Exception) {
            Log.d(this.javaClass.name, "获取播放器实例失败 mPlayer = CWPlayer.newInstance() error: $e")
        }

        // The frame is made visible again because stopPlay hides it.
        val playerFrame  = requireView().findViewById(R.id.site_acdevice_local_player_frame) as FrameLayout
        playerFrame.visibility = View.VISIBLE
    }

    /**
     * The order matters: the controls and mSeekBar exist before the player can report progress,
     * and the adapter exists before reloadLocalRecordData uses it.
     */
    private fun loadFragmentData() {
        initOptionButton()
        initPlayer()
        initLocalRecordView()
    }

    private fun initOptionButton() {
        val playerButton : Button = requireView().findViewById(R.id.site_acdevice_local_player_button) as Button
        playerButton.background = null
        (requireView().findViewById(R.id.site_acdevice_local_player_button) as Button).setOnClickListener {
            clickPlayVideo()
        }

        // Stays null if the layout has no such seekbar, and then progress updates and seeks are
        // skipped.
        mSeekBar = view?.findViewById(R.id.site_acdevice_local_control_seekbar) as SeekBar?
        mSeekBar?.let {
            it.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Fires for changes the handler makes as well as for drags, so the time label
                // follows both.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    Log.d("SiteACDeviceLocalRecordFragment", "SeekBar onProgressChanged: $progress")
                    setPlayTime()
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    Log.d("SiteACDeviceLocalRecordFragment", "SeekBar onStartTrackingTouch")
                }

                // Seeks only when the drag ends, not on every change; a seek also counts as
                // playing again, so the play icon is cleared even if playback was paused.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    val progress = seekBar.progress
                    try {
                        mPlayer.seekTo(progress)
                    } catch (e : Exception) {
                        Log.d(this.javaClass.name, "调整播放进度失败 mPlayer.seekTo(progress) error: $e")
                    }
                    setPlayTime()
                    if (!isPlaying) {
                        isPlaying = true
                        val playerButton : Button = requireView().findViewById(R.id.site_acdevice_local_player_button) as Button
                        playerButton.background = null
                    }
                    Log.d("SiteACDeviceLocalRecordFragment", "SeekBar onStopTrackingTouch progress： $progress")
                }
            })
        }

        (requireView().findViewById(R.id.site_acdevice_local_fullscreen_button) as Button).setOnClickListener {
            clickFullScreen()
        }
    }

    /**
     * Rescans storage on each call and switches between the list and the empty layout; it needs
     * localAdapter, so it is only called after initLocalRecordView has set it.
     */
    private fun reloadLocalRecordData() {
        localRecordList.clear()
        val list = getLocalVideos()
        if (!list.isNullOrEmpty()) {
            localRecordList.addAll(list)
        }
        localAdapter!!.notifyDataSetChanged()

        if (localRecordList.size > 0) {
            val localRecordView : RecyclerView = requireView().findViewById(R.id.site_acdevice_local_view) as RecyclerView
            localRecordView.visibility = View.VISIBLE

            val emptyView : ConstraintLayout = requireView().findViewById(R.id.site_acdevice_local_empty_layout) as ConstraintLayout
            emptyView.visibility = View.INVISIBLE

        } else {
            val localRecordView : RecyclerView = requireView().findViewById(R.id.site_acdevice_local_view) as RecyclerView
            localRecordView.visibility = View.INVISIBLE

            val emptyView : ConstraintLayout = requireView().findViewById(R.id.site_acdevice_local_empty_layout) as ConstraintLayout
            emptyView.visibility = View.VISIBLE
        }
    }

    private fun initLocalRecordView() {
        // Row taps go through changePlayRecord rather than straight to playback, so the current
        // stream is stopped and the delay applied.
        localAdapter = SiteACDeviceLocalAdapter(localRecordList)
        localAdapter?.setOnItemClickListener(object : SiteACDeviceLocalAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                changePlayRecord(position)
            }
        })

        val localRecordView : RecyclerView = requireView().findViewById(R.id.site_acdevice_local_view) as RecyclerView
        localRecordView.adapter = localAdapter
        localRecordView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        reloadLocalRecordData()
    }

    /**
     * Toggles between pause and play; the button shows the play icon while paused and no
     * background while playing.
     */
    private fun clickPlayVideo() {
        if (isPlaying) {
            isPlaying = false;
            try {
                mPlayer.pause()
            } catch (e : Exception) {
                Log.d(this.javaClass.name, "暂停播放失败 mPlayer.pause() error: $e")
            }

            val playerButton : Button = requireView().findViewById(R.id.site_acdevice_local_player_button) as Button
            playerButton.background = ContextCompat.getDrawable(requireContext(), R.drawable.ic_player_play)
        } else {
            isPlaying = true
            val progress = mSeekBar?.progress ?: 0
            val max = mSeekBar?.max ?: 0
            // At the end, resume would have nothing to play, so this seeks to the start instead:
            // progress 120 with max 120 seeks to 0. Before any onPrepared both values are 0, which
            // also takes this branch.
            if (progress == max) {
                try {
                    mPlayer.seekTo(0)
                } catch (e : Exception) {
                    Log.d(this.javaClass.name, "调整播放进度失败 mPlayer.seekTo(0) error: $e")
                }
            } else {
                try {
                    mPlayer.resume()
                } catch (e : Exception) {
                    Log.d(this.javaClass.name, "继续播放失败 mPlayer.resume() error: $e")
                }
            }

            val playerButton : Button = requireView().findViewById(R.id.site_acdevice_local_player_button) as Button
            playerButton.background = null
        }
    }

    /**
     * Switches between landscape full screen and portrait; the listener is told first, then the
     * player layout is resized and the button icon swapped.
     */
    private fun clickFullScreen() {
        if (isPortraitStatus) {
            isPortraitStatus = false
            requireActivity().window.addFlags(1024)
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            onOptionClickListener?.let {
                val playerFrame  = requireView().findViewById(R.id.site_acdevice_local_player_frame) as FrameLayout
                it.onLocalOptionClick(1, playerFrame)
            }

            // In landscape the player layout fills its parent.
            val rootLayout = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
            val playerLayout : ConstraintLayout = requireView().findViewById(R.id.site_acdevice_local_player_layout) as ConstraintLayout
            playerLayout.layoutParams = rootLayout

            val fullscreenBtn : Button = requireView().findViewById(R.id.site_acdevice_local_fullscreen_button) as Button
            fullscreenBtn.background = ContextCompat.getDrawable(requireContext(), R.mipmap.exitfullscreenbtn)
        } else {
            isPortraitStatus = true
            requireActivity().window.clearFlags(1024)
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            onOptionClickListener?.let {
                val playerFrame  = requireView().findViewById(R.id.site_acdevice_local_player_frame) as FrameLayout
                it.onLocalOptionClick(0, playerFrame)
            }

            // Portrait restores a fixed height of 243dp, converted to pixels for the current
            // density.
            val height = DensityUtil.dip2px(requireActivity().applicationContext, 243.0f)
            val rootLayout = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, height)
            val playerLayout : ConstraintLayout = requireView().findViewById(R.id.site_acdevice_local_player_layout) as ConstraintLayout
            playerLayout.layoutParams = rootLayout

            val fullscreenBtn : Button = requireView().findViewById(R.id.site_acdevice_local_fullscreen_button) as Button
            fullscreenBtn.background = ContextCompat.getDrawable(requireActivity(), R.mipmap.fullscreenbtn)
        }
    }

    /**
     * Stops the current stream and zeros the seekbar before scheduling the new index, so the time
     * label reads zero while the progress indicator shows during the one-second wait.
     */
    private fun changePlayRecord(index: Int) {
        if (isPlaying) {
            isPlaying = false
            mSeekBar?.let {
                it.progress = 0
                it.max = 0
            }
            setPlayTime()
            try {
                mPlayer.stop()
            } catch (e : Exception) {
                Log.d(this.javaClass.name, "停止播放失败 mPlayer.stop() error: $e")
            }
        }
        val progressLayout :LinearLayout = requireView().findViewById(R.id.site_acdevice_local_progress_layout) as LinearLayout
        progressLayout.visibility = View.VISIBLE

        startTimer(index)
    }

    /**
     * Called from the timer task; index refers to localRecordList as it stands when the task
     * fires. Without the storage permission it only asks for it, and a later grant does not
     * replay, so the user has to tap again.
     */
    fun playLocalRecord(index: Int) {
        if (ActivityCompat.checkSelfPermission(requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            val progressLayout :LinearLayout = requireView().findViewById(R.id.site_acdevice_local_progress_layout) as LinearLayout
            progressLayout.visibility = View.VISIBLE

            val playerToolBar : ConstraintLayout = requireView().findViewById(R.id.site_acdevice_local_control_layout) as ConstraintLayout
            playerToolBar.visibility = View.VISIBLE

            val localRecord = localRecordList[index]
            val filePath = localRecord.getName()
            // An entry without a path stops here with a toast, before the player is touched.
            if (filePath.isNullOrEmpty()) {
                Toast.makeText(requireContext(), "播放录像失败 文件不存在", Toast.LENGTH_SHORT).show()
                return
            }

            try {
                //播放本地文件
                mPlayer.playRecord(filePath)
            } catch (e : Exception) {
                Log.d(this.javaClass.name, "播放本地文件失败 mPlayer.playRecord(filePath) error: $e")
            }

            isPlaying = true

            val emptyView : ConstraintLayout = requireView().findViewById(R.id.site_acdevice_local_empty_layout) as ConstraintLayout
            emptyView.visibility = View.INVISIBLE

            val playerButton : Button = requireView().findViewById(R.id.site_acdevice_local_player_button) as Button
            playerButton.background = null

            // Marks only the chosen row as selected and clears the flag on any other row that had
            // it, so at most one row is highlighted.
            for (i in 0 until localRecordList.size) {
                val record = localRecordList[i]
                if (i == index) {
                    record.setSelected(true)
                    localRecordList[i] = record
                } else if (record.getSelected()) {
                    record.setSelected(false)
                    localRecordList[i] = record
                }
            }

            localAdapter!!.notifyDataSetChanged()

            //屏幕常亮
            requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            // Request code 3 links this request to the denial handling in onPermissionsDenied.
            topMsgDialog = Utils.showTopMessage(requireActivity(), resources.getString(R.string.permission_desc),
                resources.getString(R.string.permission_storage))
            EasyPermissions.requestPermissions(this, resources.getString(R.string.permission_storage),
                3, *storePermissions)
        }
    }

    /**
     * Called from the handler when progress reaches max. Reusing clickPlayVideo pauses and shows
     * the play icon, so the next tap sees progress equal to max and restarts from zero.
     */
    private fun playVideoFinish() {
        if (isPlaying) {
            requireActivity().runOnUiThread(java.lang.Runnable {
                clickPlayVideo()
            })
        }
    }

    /**
     * Leaves the player instance alive but stopped and detached from its window; releasePlayer
     * frees it separately.
     */
    private fun stopPlay() {
        isPlaying = false

        val emptyView : ConstraintLayout = requireView().findViewById(R.id.site_acdevice_local_player_empty_layout) as ConstraintLayout
        // The play icon is restored only after onPrepared has hidden the player placeholder.
        if (emptyView.visibility == View.INVISIBLE) {
            val playerButton : Button = requireView().findViewById(R.id.site_acdevice_local_player_button) as Button
            playerButton.background = ContextCompat.getDrawable(requireContext(), R.drawable.ic_player_play)
        }

        val playerFrame  = requireView().findViewById(R.id.site_acdevice_local_player_frame) as FrameLayout
        playerFrame.visibility = View.INVISIBLE

        try {
            //停止播放资源
            mPlayer.stop()
        } catch (e : Exception) {
            Log.d(this.javaClass.name, "停止播放失败 mPlayer.stop() error: $e")
        }

        try {
            //清空播放窗口
            mPlayer.setPlayWindow(null)
        } catch (e : Exception) {
            Log.d(this.javaClass.name, "设置播放窗口失败 mPlayer.setPlayWindow(null) error: $e")
        }

        //释放屏幕常亮
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Lists the files in external storage/package name/record/tid whose extension is exactly cms;
     * a missing folder or a null listing yields an empty list.
     */
    private fun getLocalVideos(): ArrayList<ACDeviceLocalRecordBean> {
        val localRecordList = ArrayList<ACDeviceLocalRecordBean>()
        val sdCardDir = Environment.getExternalStorageDirectory().toString()
        val recordPath = sdCardDir + "/" + requireActivity().applicationContext.packageName + "/record/" + tid
        val mVideoFile = File(recordPath)
        if (mVideoFile.isDirectory) {
            val fileList = mVideoFile.listFiles()
            if (fileList != null) {
                for (file in fileList) {
                    val fileName = file.name
                    val idx = fileName.lastIndexOf('.')
                    // Requires a dot that is not the last character: for clip.cms the dot is at 4
                    // of length 8 and the extension is cms, while for clip. the dot is last and
                    // the file is skipped.
                    if (idx > -1 && idx < fileName.length - 1) {
                        val extension = fileName.substring(idx + 1)
                        if (extension == "cms") {
                            val item = ACDeviceLocalRecordBean()
                            // The index is the position in listing order, taken before the sort
                            // below.
                            item.setIndex(localRecordList.size)
                            item.setSelected(false)
                            item.setName(file.absolutePath)
                            localRecordList.add(item)
                        }
                    }
                }
            }
        }
        // Sorts by full path in descending order, so within one folder b.cms comes before a.cms.
        localRecordList.sortWith { o1, o2 -> o2.getName().compareTo(o1.getName()) }
        return localRecordList
    }

    /**
     * Formats position and length from the seekbar as seconds, falling back to 0/0 when there is
     * no seekbar.
     */
    private fun setPlayTime() {
        val progressPos = mSeekBar?.progress ?: 0
        val progressMax = mSeekBar?.max ?: 0
        val timeStr = StringUtils.secondToTime(progressPos) + "/" + StringUtils.secondToTime(progressMax)
        val localTimeText : TextView = requireView().findViewById(R.id.site_acdevice_local_control_time) as TextView
        localTimeText.text = timeStr
    }

    // OnPlayListener
    /**
     * 回放文件就绪后调用
     *
     * @param isVideo 是否为视频
     * @param duration 录像时长
     * @param timestamp 开始时间戳
     */
    override fun onPrepared(isVideo: Boolean, duration: Int, timestamp: Long) {
        Log.w("SiteACDeviceLocalRecordFragment", "onPrepared() 是否为视频：$isVideo  录像时长：$duration 秒  开始时间戳：$timestamp")
        val msg = handler.obtainMessage()
        msg.what = 1
        // A zero duration is replaced with 20, so the seekbar still gets a nonzero max and the end
        // check in the handler can fire.
        msg.arg1 = if (duration == 0) 20 else duration
        handler.sendMessage(msg)

        // The callback is not assumed to run on the UI thread, so views change through
        // runOnUiThread while seekbar values go through the handler.
        requireActivity().runOnUiThread(java.lang.Runnable {
            val progressLayout :LinearLayout = requireView().findViewById(R.id.site_acdevice_local_progress_layout) as LinearLayout
            progressLayout.visibility = View.GONE

            val playerLayout : FrameLayout = requireView().findViewById(R.id.site_acdevice_local_player_frame) as FrameLayout
            playerLayout.visibility = View.VISIBLE

            val emptyView : ConstraintLayout = requireView().findViewById(R.id.site_acdevice_local_player_empty_layout) as ConstraintLayout
            emptyView.visibility = View.INVISIBLE

            val fullscreenBtn : Button = requireView().findViewById(R.id.site_acdevice_local_fullscreen_button) as Button
            fullscreenBtn.visibility = View.VISIBLE

            val playButton : Button = requireView().findViewById(R.id.site_acdevice_local_player_button) as Button
            playButton.background = null

            playButton.visibility = View.VISIBLE
        })
    }

    override fun onBufferUpdate(position: Int) {
        Log.v("SiteACDeviceLocalRecordFragment", "onBufferUpdate() position:$position")
        // The buffered position is shown as the seekbar's secondary progress, set through the
        // handler.
        val msg = handler.obtainMessage()
        msg.what = 2
        msg.arg1 = position
        handler.sendMessage(msg)
    }

    override fun onProgress(position: Int) {
        Log.d("SiteACDeviceLocalRecordFragment", "onProgress() position:$position")
        // Message 3 moves the seekbar and may end playback in the handler.
        val msg = handler.obtainMessage()
        msg.what = 3
        msg.arg1 = position
        handler.sendMessage(msg)
    }

    override fun onCacheComplete() {
        Log.d("SiteACDeviceLocalRecordFragment", "onCacheComplete()")
    }

    override fun onTalkOpen(open: Boolean) {
        Log.d("SiteACDeviceLocalRecordFragment", "onTalkOpen() open:$open")
    }

    override fun onComplete() {
        Log.d("SiteACDeviceLocalRecordFragment", "onComplete()")
    }

    override fun onError(errorCode: Int) {
        Log.d("SiteACDeviceLocalRecordFragment", "onError() error:$errorCode")
        // Hides the loading indicator and shows the error code; isPlaying and the player are left
        // as they are.
        requireActivity().runOnUiThread(java.lang.Runnable {
            val progressLayout : LinearLayout = requireView().findViewById(R.id.site_acdevice_local_progress_layout) as LinearLayout
            progressLayout.visibility = View.GONE

            Toast.makeText(requireContext(), "播放监控失败 error [$errorCode]", Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; what 1 sets the duration, 2
     * the buffered position and 3 the playing position. Returning false lets the Handler's own
     * handleMessage run as well, which does nothing here.
     */
    @SuppressLint("HandlerLeak")
    private val handler = Handler(Handler.Callback { msg ->
        when (msg.what) {
            1 -> {
                mSeekBar?.max = msg.arg1
                setPlayTime()
            }
            2 -> {
                mSeekBar?.secondaryProgress = msg.arg1
            }
            3 -> {
                mSeekBar?.progress = msg.arg1
                setPlayTime()

                val max = mSeekBar?.max ?: 0
                // max must be positive, so a seekbar reset to 0/0 does not count as finished.
                if (max > 0 && msg.arg1 == max) {
                    playVideoFinish()
                }
            }
        }
        return@Callback false
    })

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>, grantResults: IntArray
    ) {
        // EasyPermissions then calls onPermissionsGranted or onPermissionsDenied on this fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 把申请权限的回调交由EasyPermissions处理
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
    }

    // 申请成功的回调
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // Only dismisses the banner; playback is not retried here.
        Log.d("EasyPermissions.PermissionCallbacks", "申请成功时调用")
        topMsgDialog?.let {
            it.dismiss()
            topMsgDialog = null
        }
    }

    // 申请失败的回调
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        Log.d("EasyPermissions.PermissionCallbacks", "申请拒绝时调用")
        // For storage, a permanent denial can only be undone in the system settings, so that
        // dialog is offered; any other request code just closes the banner.
        if (requestCode == 3) {
            val perms = ArrayList(listOf(*storePermissions))
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                AppSettingsDialog.Builder(this).setTitle(getString(R.string.permission_title))
                    .setRationale(getString(R.string.permission_storage))
                    .build().show()
            }
        }

        topMsgDialog?.let {
            it.dismiss()
            topMsgDialog = null
        }
    }
}
