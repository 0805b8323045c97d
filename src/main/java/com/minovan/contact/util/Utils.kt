/*
 * Holds app-wide helpers: simple dialogs, a camera check, process termination, version lookup, a
 * one-at-a-time forced-logout dialog, dp/px conversion and a check for the chat screens on top of
 * the stack. The update path goes showNewVersionDialog, then downloadAndInstallApk. That call
 * enqueues the APK with DownloadManager, shows a progress dialog for a live Activity, polls every
 * 500 ms on the main looper and waits for the completion broadcast. Success calls installApk, and
 * a retryable failure calls retryDownload, which repeats those steps until three retries are used.
 * The top-level showingUserInvalidDialog flag is the only state shared across calls.
 */
package com.minovan.contact.util

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivityManager
import com.minovan.contact.bean.UserBean
import com.minovan.contact.ui.help.ChatActivity
import com.minovan.contact.ui.help.ChatLoginActivity
import com.minovan.contact.widget.DialogTopMessage
import java.io.File

/**
 * Shared top-level flag that any caller can set.
 */
// 是否正在显示登录失效对话框
var showingUserInvalidDialog = false

object Utils {

    /**
     * Shows a DialogTopMessage with the given title and message and returns that instance to the
     * caller.
     */
    fun showTopMessage(context: Context, title: String, msg: String): DialogTopMessage {
        val result = DialogTopMessage(context)
        result.showDialog(title,msg)
        return result
    }

    /**
     * Both listeners have empty bodies, so the single button only closes the dialog through
     * AlertDialog's default button behaviour.
     */
    fun showDialog(context: Context, title: String, msg: String) {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(context.resources.getString(R.string.scan_close)) { dialog, which ->
            }
            .setOnDismissListener {
            }
            .create()
            .show()
    }


    /**
     * 摄像头
     */
    fun hasCamera(context: Context):Boolean{
        val packageManager = context.packageManager
        // If the package manager is null, the elvis returns true, so a camera is assumed present.
        return packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)?:true
    }


    fun closeApp(){
        // Kills the app's own process at once, so work queued after this call in the same process
        // does not run.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    //在线更新app

    fun updateApp(context: Context, downloadUrl: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(downloadUrl)
        // The view intent is dispatched before closeApp kills the process; if no activity can
        // handle the Uri, startActivity throws and closeApp is never reached.
        context.startActivity(intent)
        closeApp()
    }

    /**
     * 新版本提示更新
     * @param versionName 新版本的版本名（可选），用于版本信息展示
     */
    fun showNewVersionDialog(context: Context, downloadUrl: String, versionName: String? = null) {
        // The dialog is not cancelable, so the user must choose: close kills the app, and update
        // starts the in-app download with the optional version name.
        val message = context.resources.getString(R.string.version_new_content)
        AlertDialog.Builder(context)
            .setMessage(message)
            .setTitle(context.resources.getString(R.string.version_new_title))
            .setNegativeButton(context.resources.getString(R.string.scan_close)) { dialog, which ->
                closeApp()
            }
            .setPositiveButton(context.resources.getString(R.string.version_new_update)) { dialog, which ->
                downloadAndInstallApk(context, downloadUrl, versionName)
            }
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * 使用 DownloadManager 下载 APK 并显示进度，下载完成后自动触发安装
     * @param versionName 新版本的版本名（可选），如果提供，将显示在进度对话框标题中
     * @param retryCount 当前重试次数，默认为0
     */
    private fun downloadAndInstallApk(context: Context, downloadUrl: String, versionName: String? = null, retryCount: Int = 0) {
        // A blank URL stops here with a toast before anything is enqueued or registered.
        if (downloadUrl.isBlank()) {
            Toast.makeText(context, "下载链接无效", Toast.LENGTH_SHORT).show()
            return
        }

        // Any exception while parsing, building the dialog, enqueuing or registering the receiver
        // lands in the catch below and ends in a toast.
        try {
            val uri = Uri.parse(downloadUrl)
            // 规范化版本名称用于文件名；为空时退回默认文件名
            val safeVersion = versionName?.trim()?.replace("[^0-9A-Za-z._-]".toRegex(), "-")?.takeIf { it.isNotBlank() }
            // For example, versionName " 2.3.1 beta" trims and becomes "2.3.1-beta", giving
            // minovan-contact-v2.3.1-beta.apk; a null or blank name falls back to update.apk.
            val fileName = safeVersion?.let { "minovan-contact-v${it}.apk" } ?: "update.apk"
            // The system notification stays visible during the download and after it completes,
            // and the download may run over metered and roaming networks.
            val request = DownloadManager.Request(uri)
                .setTitle(context.getString(R.string.version_new_update))
                .setDescription(context.getString(R.string.version_new_content))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
            
            // 保存到应用专用外部目录
            request.setDestinationInExternalFilesDir(context, android.os.Environment.DIRECTORY_DOWNLOADS, fileName)

            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The id returned here is what the poller, the receiver, the cancel button and the tip
            // link all use to find this download.
            val downloadId = manager.enqueue(request)

            // 用于对话框中取消下载时清理和移除回调
            val handler = Handler(Looper.getMainLooper())
            // This var and the receiver below are declared before they are assigned. The click
            // span and cancel lambdas capture the variables themselves, so they see the runnable
            // and receiver created later.
            var progressRunnable: Runnable? = null
            var downloadReceiver: BroadcastReceiver? = null
            // Retries run only while retryCount < 3; the first attempt plus retries numbered 1 to
            // 3 allows four attempts in total.
            val maxRetryCount = 3
            
            // 进度对话框及其控件，非 Activity 环境下保持为 null
            var progressDialog: AlertDialog? = null
            // These stay null when the context is not a live Activity; both pollers then skip all
            // UI updates.
            var progressBar: ProgressBar? = null
            var progressText: TextView? = null
            
            // 确保 context 是 Activity 类型，并且不在 finishing 状态
            if (context is Activity && !context.isFinishing) {
                // 构造进度对话框（增加下载失败时的“此处”点击跳转浏览器）
                val dialogView = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    // Converts 20 dp to whole pixels, e.g. density 3.0 gives 60 px of padding on
                    // every side.
                    val pad = (20 * context.resources.displayMetrics.density).toInt()
                    setPadding(pad, pad, pad, pad)
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }

                val tipTextView = TextView(context).apply {
                    val fullTip = "如遇到下载问题，请点击此处手动下载安装"
                    val spannable = android.text.SpannableString(fullTip)
                    val clickSpan = object : android.text.style.ClickableSpan() {
                        override fun onClick(widget: android.view.View) {
                            // 停止/取消下载并关闭对话框，然后跳转浏览器
                            try {
                                // A throw from any call in this block skips the rest of its
                                // cleanup, but dismiss and updateApp below still run; updateApp
                                // opens the URL in a viewer and kills the process.
                                manager.remove(downloadId)
                                progressRunnable?.let { handler.removeCallbacks(it) }
                                downloadReceiver?.let { context.unregisterReceiver(it) }
                            } catch (_: Exception) {
                            }
                            progressDialog?.dismiss()
                            updateApp(context, downloadUrl)
                        }

                        override fun updateDrawState(ds: android.text.TextPaint) {
                            super.updateDrawState(ds)
                            ds.color = Color.parseColor("#1E90FF")
                            ds.isUnderlineText = false
                        }
                    }
                    // The span runs from the phrase's start index over exactly its four
                    // characters, so only that phrase is tappable.
                    val targetStart = fullTip.indexOf("点击此处")
                    val targetEnd = targetStart + 4
                    spannable.setSpan(clickSpan, targetStart, targetEnd, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    text = spannable
                    // A ClickableSpan only receives taps when the TextView uses
                    // LinkMovementMethod.
                    movementMethod = android.text.method.LinkMovementMethod.getInstance()
                    textSize = 12f
                    setTextColor(Color.GRAY)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    setPadding(0, 0, 0, (12 * context.resources.displayMetrics.density).toInt())
                }

                // The horizontal bar's max is 100, matching the whole percentage the poller
                // computes.
                val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 100
                    isIndeterminate = false
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
                progressBar = progress //赋值，供外部引用
                
                val progressTextView = TextView(context).apply {
                    text = "正在下载 0%"
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    setPadding(0, (12 * context.resources.displayMetrics.density).toInt(), 0, 0)
                }
                progressText = progressTextView

                dialogView.addView(tipTextView)
                dialogView.addView(progress)
                dialogView.addView(progressTextView)

                // The dialog cannot be dismissed by back or outside touch. Cancel stops polling,
                // removes the download and unregisters the receiver, each in its own try so one
                // failure does not skip the next, and then kills the app.
                progressDialog = AlertDialog.Builder(context)
                    .setTitle("下载更新包" + (if (safeVersion != null) " (v$safeVersion)" else ""))
                    .setView(dialogView)
                    .setCancelable(false)
                    .setNegativeButton("取消") { d, _ ->
                        // 用户手动取消下载
                        // 移除进度更新的回调（避免继续更新）
                        progressRunnable?.let { handler.removeCallbacks(it) }
                        // 尝试取消下载任务并解除注册广播接收器
                        try {
                            manager.remove(downloadId)
                        } catch (_: Exception) {
                        }
                        try {
                            downloadReceiver?.let { context.unregisterReceiver(it) }
                        } catch (_: Exception) {
                        }
                        Toast.makeText(context, "已取消下载", Toast.LENGTH_SHORT).show()
                        // 退出应用
                        closeApp()
                    }
                    .create()
                // Shown only on the Activity path; without an Activity the download still runs,
                // with no dialog.
                progressDialog?.show()
            }

            // 轮询下载进度并更新进度条
            progressRunnable = object : Runnable {
                // Each tick queries this one download, updates the bar and reposts itself, and it
                // stops only when the status is successful or failed.
                override fun run() {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = manager.query(query)
                    if (cursor != null && cursor.moveToFirst()) {
                        val bytesDownloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        val totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))

                        // The total size can be zero or negative before it is known, so this guard
                        // avoids dividing by it; it also skips the UI when there is no dialog.
                        if (totalBytes > 0 && progressBar != null && progressText != null) {
                            // Float math gives whole percentages, e.g. 3,000,000 of 12,000,000
                            // bytes gives 25.
                            val progress = (bytesDownloaded * 100f / totalBytes).toInt()
                            progressBar?.progress = progress
                            progressText?.text = "正在下载 $progress%"
                        }

                        // 下载完成或失败时停止轮询
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            // Returning without reposting ends polling. Only success dismisses the
                            // dialog; on failure it stays open for the retry or the
                            // manual-download link.
                            cursor.close()
                            if (status == DownloadManager.STATUS_SUCCESSFUL) progressDialog?.dismiss()
                            return
                        }
                    }
                    // Reached when there is no row yet or the download is still running, before
                    // the next 500 ms repost.
                    cursor?.close()
                    // 每500ms更新一次进度
                    handler.postDelayed(this, 500)
                }
            }
            // The first tick runs 500 ms after enqueueing.
            handler.postDelayed(progressRunnable!!, 500)

            //监听下载完成广播
            downloadReceiver = object : BroadcastReceiver() {
                // The completion broadcast arrives for every DownloadManager download. A missing
                // extra gives -1, and a null intent gives null, so neither matches a real id.
                override fun onReceive(p0: Context?, intent: Intent?) {
                    val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                    if (id != downloadId) return
                    // 查询下载详情
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = manager.query(query)
                    // If the row cannot be read, status stays failed with reason 0, and since 0 is
                    // outside every retry case, this ends in the manual-download toast.
                    var status = DownloadManager.STATUS_FAILED
                    var localUri: String? = null
                    var reason = 0 // 错误原因码
                    if (cursor != null && cursor.moveToFirst()) {
                        status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        // 读取 local uri 作为备用（可能为 content:// 或 file://）
                        localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                        // 获取失败原因码
                        reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    }
                    cursor?.close()

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // 优先使用 DownloadManager 提供的 content Uri
                        val fileUri = manager.getUriForDownloadedFile(downloadId) ?: localUri?.let { Uri.parse(it) }
                        if (fileUri != null) {
                            installApk(context, fileUri)
                            progressDialog?.dismiss()
                        } else {
                            Toast.makeText(context, "文件下载完成但无法获取文件路径", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        //失败时根据reason改进文案，并决定是否重试
                        val reasonMsg = when (reason) {
                            DownloadManager.ERROR_CANNOT_RESUME -> "网络中断，无法恢复下载"
                            DownloadManager.ERROR_DEVICE_NOT_FOUND -> "未找到存储设备"
                            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "文件已存在"
                            DownloadManager.ERROR_FILE_ERROR -> "存储空间不足或无法写入文件"
                            DownloadManager.ERROR_HTTP_DATA_ERROR -> "HTTP传输错误"
                            DownloadManager.ERROR_INSUFFICIENT_SPACE -> "存储空间不足"
                            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "重定向次数过多"
                            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "HTTP错误码: $reason"
                            DownloadManager.ERROR_UNKNOWN -> "未知错误(code: $reason)"
                            else -> "未知错误(code: $reason)"
                        }
                        Log.w("DownloadManager", "download failed, reason=$reason, msg=$reasonMsg, retryCount=$retryCount")
                        
                        // 判断是否应该重试（网络错误、临时故障等）
                        val shouldRetry = when (reason) {
                            DownloadManager.ERROR_FILE_ERROR,
                            DownloadManager.ERROR_CANNOT_RESUME,
                            DownloadManager.ERROR_HTTP_DATA_ERROR,
                            DownloadManager.ERROR_TOO_MANY_REDIRECTS,
                            DownloadManager.ERROR_UNHANDLED_HTTP_CODE,
                            DownloadManager.ERROR_UNKNOWN -> true
                            else -> reason in 400..599 /* 处理服务器比如404,500等4xx、5xx错误 */
                        }
                        
                        // 如果应该重试且未超过最大重试次数，则重试
                        if (shouldRetry && retryCount < maxRetryCount) {
                            // 清理之前的下载任务
                            try {
                                // The failed task is removed before a new one is enqueued under
                                // the same file name.
                                manager.remove(downloadId)
                            } catch (_: Exception) {
                            }
                            
                            // 延迟重试，避免立即重试
                            Handler(Looper.getMainLooper()).postDelayed({
                                Log.i("DownloadManager", "Retrying download, attempt ${retryCount + 1}/$maxRetryCount")
                                // Resets the shared views to 0% and passes the same dialog, views,
                                // manager and handler on, so the dialog that is already open shows
                                // the retry's progress.
                                progressBar?.progress = 0
                                progressText?.text = "正在下载 0%"
                                retryDownload(context, downloadUrl, versionName, retryCount + 1, progressDialog, progressBar, progressText, manager, handler)
                            }, 500) // 延迟500毫秒后重试
                        } else {
                            // 不重试，提示用户手动下载
                            Toast.makeText(context, "无法自动下载，请点击上方提示手动下载安装", Toast.LENGTH_LONG).show()
                        }
                    }
                    // The receiver unregisters itself after any outcome; the try absorbs the
                    // exception thrown when it is no longer registered, and polling is then
                    // stopped.
                    try {
                        context.unregisterReceiver(this)
                    } catch (_: Exception) {
                    }
                    // 下载结束后移除进度轮询回调
                    progressRunnable?.let { handler.removeCallbacks(it) }
                }
            }
            // Registered after polling starts; from here on either the completion broadcast or a
            // terminal status seen by the poller ends the polling.
            context.registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        } catch (e: Exception) {
            // Reports setup failures only: a toast pointing to the app store and an info log.
            Log.i("无法解析下载文件", "$e")
            Toast.makeText(context, "无法解析下载文件,请进入应用商店进行更新！", Toast.LENGTH_SHORT).show()
        }
    }

    //触发安装 APK
    private fun installApk(context: Context, fileUri: Uri) {
        try {
            // The APK MIME type asks the package installer to open the Uri. NEW_TASK allows a
            // non-Activity context, and the read grant lets the installer open a content Uri.
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(fileUri, "application/vnd.android.package-archive")
                // 授予临时读取权限
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // 检查是否有 activity 能处理安装 intent
            if (installIntent.resolveActivity(context.packageManager) != null) {
                // Launched only after resolveActivity finds a handler; otherwise the user gets a
                // toast instead.
                context.startActivity(installIntent)
            } else {
                Toast.makeText(context, "无法打开安装程序", Toast.LENGTH_SHORT).show()
            }
        } catch (ex: Exception) {
            // Any exception from building or launching the install intent becomes a short failure
            // toast.
            Toast.makeText(context, "安装失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 重试下载的辅助函数
     * 用于在下载失败时自动重试
     */
    private fun retryDownload(
        context: Context,
        downloadUrl: String,
        versionName: String?,
        retryCount: Int,
        progressDialog: AlertDialog?,
        progressBar: ProgressBar?,
        progressText: TextView?,
        manager: DownloadManager,
        handler: Handler
    ) {
        // Any exception in this retry attempt is caught below and logged, and it ends with a toast
        // pointing to the manual-download link.
        try {
            val uri = Uri.parse(downloadUrl)
            // Derives the same file name as the first attempt, so the retry writes to the same
            // target.
            val safeVersion = versionName?.trim()?.replace("[^0-9A-Za-z._-]".toRegex(), "-")?.takeIf { it.isNotBlank() }
            val fileName = safeVersion?.let { "minovan-contact-v${it}.apk" } ?: "update.apk"
            
            try {
                // Deletes any leftover file with that name in the app's external downloads folder;
                // a null folder or a failed delete is only logged.
                val dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS)
                dir?.let { file ->
                    val partialFile = File(file, fileName)
                    if (partialFile.exists()) {
                        partialFile.delete()
                        Log.i("DownloadManager", "Deleted old file before retry: $fileName")
                    }
                }
            } catch (e: Exception) {
                Log.w("DownloadManager", "Failed to delete old file", e)
            }
            
            // Uses the same request settings as the first attempt.
            val request = DownloadManager.Request(uri)
                .setTitle(context.getString(R.string.version_new_update))
                .setDescription(context.getString(R.string.version_new_content))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
            request.setDestinationInExternalFilesDir(context, android.os.Environment.DIRECTORY_DOWNLOADS, fileName)

            // Each retry gets a new id, and only this attempt's poller and receiver use it.
            val downloadId = manager.enqueue(request)
            val maxRetryCount = 3
            
            // Unlike the first poller, this one never dismisses the dialog; only this attempt's
            // receiver does, on success.
            val pollRunnable = object : Runnable {
                override fun run() {
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = manager.query(query)
                    if (cursor != null && cursor.moveToFirst()) {
                        val bytesDownloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        val totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))

                        // Updates the views only when the total is known and both views exist.
                        if (totalBytes > 0) {
                            progressBar?.let { pb ->
                                progressText?.let { pt ->
                                    val progress = (bytesDownloaded * 100f / totalBytes).toInt()
                                    pb.progress = progress
                                    pt.text = "正在下载 $progress%"
                                }
                            }
                        }

                        // A terminal status ends polling for this attempt without rescheduling.
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            cursor.close()
                            return
                        }
                    }
                    cursor?.close()
                    handler.postDelayed(this, 500)
                }
            }
            handler.postDelayed(pollRunnable, 500)

            // Repeats the first attempt's completion logic for this attempt's id and calls
            // retryDownload again with retryCount + 1 while a retry is allowed.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(p0: Context?, intent: Intent?) {
                    val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                    if (id != downloadId) return
                    
                    val query = DownloadManager.Query().setFilterById(downloadId)
                    val cursor = manager.query(query)
                    // An unreadable row defaults to failed with reason 0, which does not qualify
                    // for a retry.
                    var status = DownloadManager.STATUS_FAILED
                    var localUri: String? = null
                    var reason = 0
                    if (cursor != null && cursor.moveToFirst()) {
                        status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                        reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    }
                    cursor?.close()

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        val fileUri = manager.getUriForDownloadedFile(downloadId) ?: localUri?.let { Uri.parse(it) }
                        if (fileUri != null) {
                            installApk(context, fileUri)
                            progressDialog?.dismiss()
                        } else {
                            Toast.makeText(context, "文件下载完成但无法获取文件路径", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        val reasonMsg = when (reason) {
                            DownloadManager.ERROR_CANNOT_RESUME -> "网络中断，无法恢复下载"
                            DownloadManager.ERROR_DEVICE_NOT_FOUND -> "未找到存储设备"
                            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "文件已存在"
                            DownloadManager.ERROR_FILE_ERROR -> "存储空间不足或无法写入文件"
                            DownloadManager.ERROR_HTTP_DATA_ERROR -> "HTTP传输错误"
                            DownloadManager.ERROR_INSUFFICIENT_SPACE -> "存储空间不足"
                            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "重定向次数过多"
                            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "HTTP错误码: $reason"
                            DownloadManager.ERROR_UNKNOWN -> "未知错误(code: $reason)"
                            else -> "未知错误(code: $reason)"
                        }
                        Log.w("DownloadManager", "download failed, reason=$reason, msg=$reasonMsg, retryCount=$retryCount")
                        
                        val shouldRetry = when (reason) {
                            DownloadManager.ERROR_FILE_ERROR,
                            DownloadManager.ERROR_CANNOT_RESUME,
                            DownloadManager.ERROR_HTTP_DATA_ERROR,
                            DownloadManager.ERROR_TOO_MANY_REDIRECTS,
                            DownloadManager.ERROR_UNHANDLED_HTTP_CODE,
                            DownloadManager.ERROR_UNKNOWN -> true
                            else -> reason in 400..599
                        }
                        
                        // For example, at retryCount 3 a retryable failure no longer recurses and
                        // falls through to the manual-download toast.
                        if (shouldRetry && retryCount < maxRetryCount) {
                            try {
                                manager.remove(downloadId)
                            } catch (_: Exception) {
                            }
                            // Waits 500 ms before the next attempt, then resets the bar and text
                            // to 0% and recurses.
                            Handler(Looper.getMainLooper()).postDelayed({
                                Log.i("DownloadManager", "Retrying download, attempt ${retryCount + 1}/$maxRetryCount")
                                progressBar?.progress = 0
                                progressText?.text = "正在下载 0%"
                                retryDownload(context, downloadUrl, versionName, retryCount + 1, progressDialog, progressBar, progressText, manager, handler)
                            }, 500)
                        } else {
                            Toast.makeText(context, "无法自动下载，请点击上方提示手动下载安装", Toast.LENGTH_LONG).show()
                        }
                    }
                    // Unregistering itself keeps one receiver per attempt; the polling for this
                    // attempt is removed right after.
                    try {
                        context.unregisterReceiver(this)
                    } catch (_: Exception) {
                    }
                    // Stops this attempt's poller in case it had not seen a terminal status yet.
                    handler.removeCallbacks(pollRunnable)
                }
            }
            // Registered with the completion action filter; the id check inside ignores other
            // downloads.
            context.registerReceiver(receiver, android.content.IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        } catch (e: Exception) {
            Log.e("DownloadManager", "Retry failed", e)
            Toast.makeText(context, "重试失败，请点击上方提示手动下载安装", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 获取当前应用版本名
     */
    fun getAppVersionName(context: Context): String {
        // Stays empty if the package lookup throws NameNotFoundException.
        var appVersionName = ""
        try {
            val packageManager = context.packageManager
            val packageName = context.packageName
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            appVersionName = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // An empty result comes back as the empty string.
        return if (!TextUtils.isEmpty(appVersionName)) appVersionName else ""
    }

    //强制退出登陆
    fun showUserInvalidDialog(context: Context?){
        // The global flag lets only one logout dialog exist at a time; calls made while it is set
        // do nothing.
        if(!showingUserInvalidDialog) {
            // 优先使用传入的 context，如果是 Activity 类型则使用它，否则使用栈顶 Activity
            val activity = when {
                context is Activity -> context
                else -> BaseActivityManager.activityManager?.topActivity()
            }

            // The flag is set only when a live Activity exists, and it is set before the dialog is
            // posted, so a second call that arrives before it appears is also blocked.
            if (activity != null && !activity.isFinishing) {
                showingUserInvalidDialog = true
                //需要在UI线程中显示
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        CommonDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.invlaid_token_message))
                            .setNegativeButton(activity.getString(R.string.invlaid_token_button),
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(
                                        di: DialogInterface,
                                        which: Int
                                    ) {
                                        di.dismiss()
                                        showingUserInvalidDialog = false
                                        // The flag is cleared only in this button handler, after
                                        // the dialog is dismissed, and then the user is logged
                                        // out.
                                        UserBean.logoutUser(activity)
                                    }
                                })
                            .setMessageColor(Color.BLACK)
                            .setWith(0.8f)
                            .create().show()
                        // Preferences are cleared right after the dialog is shown, before the user
                        // taps the button.
                        SharedPrefs.clear(activity)
                    }
                })
            }
        }
    }


    //dp转px
    fun dpToPx(dp: Float, context: Context): Float {
        // The 0.5 is added for rounding once a caller truncates, e.g. 10 dp at density 2.75 gives
        // 28.0.
        return dp * context.resources.displayMetrics.density + 0.5f
    }

    // 根据手机的分辨率从 px(像素) 的单位 转成为 dp
    fun pxToDp(px: Float, context: Context): Float {
        // Undoes dpToPx's 0.5 offset, e.g. 28 px at density 2.75 gives 10 dp.
        return (px - 0.5f) / context.resources.displayMetrics.density
    }


    /**
     * 当前页面是否是聊天界面
     */
    fun isExsitChatActivity(): Boolean{
        val activityManager = BaseActivityManager.activityManager
        val topActivity = activityManager?.topActivity()
        // A null manager or an empty stack gives null, which matches neither type, so the result
        // is false.
        return (topActivity is ChatActivity) || (topActivity is ChatLoginActivity)

    }


}
