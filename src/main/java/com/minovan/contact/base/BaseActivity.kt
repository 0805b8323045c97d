/*
 * Shared base for the app's screens, which registers each one with a common activity manager and
 * runs several flows they share. The camera, album and phone-state flows check a permission,
 * explain it in a top message and request it through EasyPermissions, which routes the answer to
 * onPermissionsGranted or onPermissionsDenied. A privacy dialog is fetched and compared with the
 * last version the user agreed to, and it is re-attached after the system recreates the screen. A
 * push payload held in pushParamStr is turned into the matching screen. It also offers a weekday
 * office-hours check and keyboard hiding.
 */
package com.minovan.contact.base

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.ui.help.ChatLoginActivity
import com.minovan.contact.ui.home.SiteContactActivity
import com.minovan.contact.ui.home.SitePartHistoryActivity
import com.minovan.contact.ui.news.NewsDetailActivity
import com.minovan.contact.ui.notifications.NotificationsActivity
import com.minovan.contact.ui.sitepurview.SitePurviewActivity
import com.minovan.contact.ui.web.WebActivity
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.Utils
import com.minovan.contact.widget.DialogTopMessage
import com.minovan.contact.widget.OverLayWindow
import com.minovan.contact.widget.OverLayWindowCallback
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks

/**
 *
 * Activity基类
 *
 */
abstract class BaseActivity : AppCompatActivity(), PermissionCallbacks {

    /**
     * Shared manager taken in onCreate; each instance is added there and removed in onDestroy, so
     * the manager holds only screens that have not yet been destroyed.
     */
    protected var baseActivityManager: BaseActivityManager? = null

    // 相机权限
    private val cameraPerms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)

    // 相册权限
    private val albumPerms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * Push payload as a JSON string with "type" and "id"; showPushActivity reads it and clears it
     * once a type has been handled.
     */
    var pushParamStr: String? = null

    /**
     * Explanation shown while a permission request is pending; both permission callbacks dismiss
     * it and set it back to null.
     */
    protected var topMsgDialog: DialogTopMessage? = null

    /**
     * Set by startCamera so a subclass can read the captured photo when the camera result arrives
     * with request code RC_CAMERA_PERM.
     */
    var capturedImageUri: Uri? = null
    var imageName: String? = null
    private var gson: Gson? = null

    /**
     * RequestCode
     */

    companion object {
        // 相机权限
        const val RC_CAMERA_PERM = 1

        // 相册权限
        const val RC_ALBUM_PERM = 2

        // 电话状态权限
        const val RC_PHONE_PERM = 4
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("BaseActivity", this.javaClass.simpleName)
        // Registration happens before the privacy dialog check below, so a screen that reopens the
        // dialog is already known to the manager.
        baseActivityManager = BaseActivityManager.activityManager
        baseActivityManager?.addActivity(this)
        gson = Gson()
        // A privacy dialog the system recreated has no callback: it is shown again with one.
        (supportFragmentManager.findFragmentByTag("2") as? OverLayWindow)?.takeIf { it.showAgreeBtn }?.let {
            // commitNow removes the old fragment at once, before showPrivacyDialog adds the new
            // dialog under the same tag. A new instance starts with protocolVisible false, so
            // showPrivacyDialog does not skip the dialog.
            supportFragmentManager.beginTransaction().remove(it).commitNow()
            showPrivacyDialog(it.newVersion)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 从管理器中移除activity
        baseActivityManager?.removeActivity(this)
    }

    override fun onRestart() {
        super.onRestart()
        // A missing key reads as false, so both checks below also run when nothing has stored this
        // flag.
        val isCurrentRunningForeground  = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .getBoolean("isCurrentRunningForeground", false)
        if (!isCurrentRunningForeground) {
            // The callbacks are empty: the reply is not handled on this screen.
            OkHttpClientUtil.getNewVersion(this, object: NetworkCallback{
                override fun onNetworkFail(url: String, msg: String, code: Int) {}
                override fun onNetworkSuccess(url: String, data: JSONObject) {}
            })
            // 检查是否需要显示隐私政策
            tryShowPrivacyDialog()
        }
    }
    /**
     * 初始化View
     */
    protected open fun initViews() {

    }

    /**
     * 初始化Data
     */
    protected open fun initData() {

    }

    /**
     * 事件绑定
     */
    protected open fun setupEvents() {

    }

    /**
     * True only Monday to Friday, strictly between 08:30 and 17:30 Shanghai time. For example,
     * 09:05 on a Tuesday returns true, while exactly 08:30 or any time on Saturday returns false.
     */
    fun inWorkTime(): Boolean {
        val weekday = getCurrentWeekday()
        if (1 <= weekday && weekday <=5) {
            val currentTime = getCurrentTime("HH:mm")
            // Zero-padded "HH:mm" strings sort in time order, so a plain string comparison works:
            // "09:05" > "08:30" because '9' > '8' at the second character.
            if (currentTime > "08:30" && currentTime < "17:30") {
                return true
            }
        }
        return false
    }
    private fun getCurrentWeekday(): Int {
        val calendar: Calendar = Calendar.getInstance()
        calendar.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        val date = Date()
        calendar.time = date
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 1 gives Sunday = 0 and
        // Monday..Friday = 1..5.
        return calendar.get(Calendar.DAY_OF_WEEK) - 1
    }
    private fun getCurrentTime(timeFormat: String): String {
        val timeStamp = System.currentTimeMillis()
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return sdf.format(timeStamp)
    }

    /**
     * 检查相机权限是否OK
     */
    fun checkCameraPermissionAndStart() {
        // With camera and storage already granted it goes straight on. Otherwise the answer
        // arrives later through onPermissionsGranted or onPermissionsDenied with RC_CAMERA_PERM,
        // and those callbacks repeat the camera check.
        if(EasyPermissions.hasPermissions(this, *cameraPerms)) {
            if (Utils.hasCamera(this)) {
                startCamera()
            } else {
                val message = this.getString(R.string.can_not_take_photo)
                Utils.showDialog(this, "", message)
            }
        } else {
            val desc01 = resources.getString(R.string.permission_desc)
            val desc02 = resources.getString(R.string.permission_camera_album)
            // Kept in topMsgDialog so either permission callback can close it once the system
            // prompt is answered.
            topMsgDialog = Utils.showTopMessage(this, desc01, desc02)

            val message = resources.getString(R.string.permission_camera_album)
            EasyPermissions.requestPermissions(this, message, RC_CAMERA_PERM, *cameraPerms)
        }
    }

    /**
     * 启动相机
     */
    open fun startCamera() {
        // A 14-digit timestamp down to the second becomes the file name. Two captures within the
        // same second would share a name.
        val photoName = SimpleDateFormat("yyyyMMddHHmmss").format(Date(System.currentTimeMillis())) as String
        val outputImage = File(this.applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$photoName.jpg")

        imageName = photoName
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The authority must match the provider the app declares as packageName + ".provider". The
        // camera app writes the full-size photo to this URI instead of returning a thumbnail.
        capturedImageUri = FileProvider.getUriForFile(this, packageName + ".provider", outputImage)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri)
        // The permission request code is reused as the activity request code, so a subclass's
        // result handler tells camera (1) from album (2) by it.
        startActivityForResult(intent, RC_CAMERA_PERM)
    }

    /**
     * 检查相册使用权限
     */
    fun checkAlbumPermissionAndStart() {
        if(EasyPermissions.hasPermissions(this, *albumPerms)) {
            startPickAlbum()
        } else {
            val desc01 = resources.getString(R.string.permission_desc)
            val desc02 = resources.getString(R.string.permission_album)
            topMsgDialog = Utils.showTopMessage(this, desc01, desc02)

            val message = resources.getString(R.string.permission_album)
            EasyPermissions.requestPermissions(this, message, RC_ALBUM_PERM, *albumPerms)
        }
    }

    /**
     * 打开相册
     */
    open fun startPickAlbum() {
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        // The picked image comes back to the subclass's result handler under RC_ALBUM_PERM.
        startActivityForResult(intent, BaseActivity.RC_ALBUM_PERM)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions turns the raw result into the onPermissionsGranted or
        // onPermissionsDenied calls below, with this activity as the receiver.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.d("EasyPermissions.PermissionCallbacks", "申请成功时调用")

        when (requestCode) {
            RC_CAMERA_PERM -> {
                if (Utils.hasCamera(this)) {
                    startCamera()
                } else {
                    val message = this.getString(R.string.can_not_take_photo)
                    Utils.showDialog(this, "", message)
                }
            }
            RC_ALBUM_PERM -> { startPickAlbum() }
            // startChatActivity takes no message here, so a msg given to showChatActivity before
            // the request is not passed on.
            RC_PHONE_PERM -> { startChatActivity() }
        }

        // Runs after every request code, including codes this switch does not handle, so the
        // explanation never outlives the system prompt.
        if (topMsgDialog != null) {
            topMsgDialog?.dismiss()
            topMsgDialog = null
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Log.d("EasyPermissions.PermissionCallbacks", "申请拒绝时调用")

        when(requestCode) {
            RC_CAMERA_PERM -> {
                // The settings dialog appears only after a "don't ask again" denial. A plain
                // denial just closes the explanation, and the user can be asked again next time.
                if (EasyPermissions.somePermissionPermanentlyDenied(this, cameraPerms.toList())) {
                    AppSettingsDialog.Builder(this)
                            .setTitle(getString(R.string.permission_title))
                            .setRationale(getString(R.string.permission_camera))
                            .build()
                            .show()
                }
            }
            RC_ALBUM_PERM -> {
                if (EasyPermissions.somePermissionPermanentlyDenied(this, albumPerms.toList())) {
                    AppSettingsDialog.Builder(this)
                            .setTitle(getString(R.string.permission_title))
                            .setRationale(getString(R.string.permission_album))
                            .build()
                            .show()
                }
            }
            RC_PHONE_PERM -> {
                val readPhone = arrayOf(Manifest.permission.READ_PHONE_STATE)
				if (EasyPermissions.somePermissionPermanentlyDenied(this, readPhone.toList())) {
                    AppSettingsDialog.Builder(this)
                        .setTitle(getString(R.string.permission_title))
                        .setRationale(getString(R.string.permission_phone_num))
                        .build()
                        .show()
                }
            }
        }

        if (topMsgDialog != null) {
            topMsgDialog?.dismiss()
            topMsgDialog = null
        }
    }

    fun tryShowPrivacyDialog() {
        OkHttpClientUtil.getPrivateVersion(this, object: NetworkCallback {
            override fun onNetworkSuccess(url: String, data: JSONObject) {
                val detailStr = data.optString("detail")
                val item = JSONObject(detailStr)
                val currentVersion = item.optString("createDate")
                val displayedVersion = SharedPrefs.getDisplayedPrivateVersion(applicationContext)
                // Versions are compared as strings, and a missing stored value counts as empty.
                // The dialog appears only when the server's createDate sorts after the one last
                // agreed to.
                if (currentVersion.compareTo(displayedVersion ?: "") > 0) {
                    // the reply comes on an OkHttp thread; fragments are shown on the main thread,
                    // on a screen still in front: one closing or stopped by then is left, and the
                    // next check shows the dialog again
                    runOnUiThread { if (!isFinishing && !supportFragmentManager.isStateSaved) showPrivacyDialog(currentVersion) }
                }
            }
            override fun onNetworkFail(url: String, msg: String, code: Int) {}
        })

    }

    /** protocol show tag */
    private var protocolVisible = false

    fun showPrivacyDialog(version: String) {
        // Guards against showing a second dialog when onCreate, onRestart and the network reply
        // ask at once. It is cleared by agree or close, not by other dismissals.
        if (protocolVisible) {
            return
        }
        protocolVisible = true
        val privacy = resources.getString(R.string.privacy)
        val context = this
        val overLayWindow = OverLayWindow(privacy, true, version)
        overLayWindow.setCallBack(object: OverLayWindowCallback {
            override fun onAgreeClick() {
                // The agreed version is stored first, so the next tryShowPrivacyDialog finds
                // nothing newer and stays quiet.
                SharedPrefs.setDisplayedPrivateVersion(context, version)
                protocolAgree()
                protocolVisible = false
            }
            override fun onCloseClick() {
                protocolVisible = false
            }
        })
        // Any fragment under tag "1" is removed before the privacy dialog is added under tag "2".
        // onCreate looks for tag "2" after a recreation.
        supportFragmentManager.findFragmentByTag("1")?.let {
            supportFragmentManager.beginTransaction().remove(it).commitNow();
        }
        overLayWindow.show(supportFragmentManager, "2")
        // Makes the show transaction run now, so a findFragmentByTag("2") right after this call
        // already sees the dialog.
        supportFragmentManager.executePendingTransactions()
    }

    // 关闭键盘
    fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if(imm != null) {
            // isActive is checked first; the hide request is sent only while the input method is
            // active.
            if (imm.isActive) {
                imm.hideSoftInputFromWindow(view.windowToken,  0)
            }
        }
    }

    open fun protocolAgree() {

    }

    fun showPushActivity() {
        // Nothing happens when no push payload is set. Type "0" and unknown types keep the
        // payload, so a later call sees it again.
        if (pushParamStr == null) {
            return
        }
        try {
            val json = JSONObject(pushParamStr ?: "")
            // A payload without "type" makes get throw JSONException, which the catch below logs.
            val type = json.get("type").toString()
            when (type) {
                "0" -> {
                }
                "1" -> {
                    val id = json.get("id")
                    val intent = Intent(this, SitePartHistoryActivity::class.java)
                    intent.putExtra("siteNo", "" + id)
                    startActivity(intent)
                    pushParamStr = null
                }
                "2" -> {
                    val intent = Intent(this, NotificationsActivity::class.java)
                    startActivity(intent)
                    pushParamStr = null
                }
                "3" -> {
                    val siteId = json.get("id")?.toString()
                    val siteNo = siteId ?: ""
                    // For types "3" and "4" the payload is cleared right after the request starts,
                    // not when the reply comes. A failed lookup is only logged and is not retried.
                    OkHttpClientUtil.getSiteInformation(this, siteNo, object : NetworkCallback {
                        override fun onNetworkSuccess(url: String, data: JSONObject) {
                            val detailStr = data.optString("detail")
                            val itemType = object : TypeToken<SiteBean?>() {}.type
                            // A "detail" that parses to null ends the reply quietly, so no screen
                            // opens.
                            val item: SiteBean = Gson().fromJson(detailStr, itemType) ?: return
                            showSiteContact(type, item)
                        }

                        override fun onNetworkFail(url: String, msg: String, code: Int) {
                            Log.d(this.javaClass.name, "getSiteInformation onNetworkFail: $msg")
                        }
                    })
                    pushParamStr = null
                }
                "4" -> {
                    val siteId = json.get("id")?.toString()
                    val siteNo = siteId ?: ""
                    OkHttpClientUtil.getSiteInformation(this, siteNo, object : NetworkCallback {
                        override fun onNetworkSuccess(url: String, data: JSONObject) {
                            val detailStr = data.optString("detail")
                            val itemType = object : TypeToken<SiteBean?>() {}.type
                            val item: SiteBean = Gson().fromJson(detailStr, itemType) ?: return
                            // The outer type is passed on, so showSiteContact opens the preview
                            // screen for "4" and the purview screen for "3".
                            showSiteContact(type, item)
                        }
                        override fun onNetworkFail(url: String, msg: String, code: Int) {
                            Log.d(this.javaClass.name, "getSiteInformation onNetworkFail: $msg")
                        }
                    })
                    pushParamStr = null
                }
                "5" -> {
                    val id = json.get("id")
                    val intent = Intent(this, NewsDetailActivity::class.java)
                    intent.putExtra("title", resources.getString(R.string.news_detail_title))
                    intent.putExtra("id", "" + id)
                    startActivity(intent)
                    pushParamStr = null
                }
                "6" -> {
                    // For type "6" the "id" field holds the address that WebActivity loads.
                    val url = json.get("id")
                    val intent = Intent(this, WebActivity::class.java)
                    intent.putExtra("title", "详情")
                    intent.putExtra("url", "" + url)
                    startActivity(intent)
                    pushParamStr = null
                }
            }
        } catch (ex: JSONException) {
            Log.d("BaseActivity", "error: $ex")
        }

    }

    /**
     * Routes a fetched site: "3" opens the purview screen, and "4" opens the contact screen in
     * preview mode if the site allows it. Any other type does nothing.
     */
    fun showSiteContact(type: String, siteItem: SiteBean) {
        if (type == "3") {
            val intent = Intent(this, SitePurviewActivity::class.java)
            intent.putExtra("site", Gson().toJson(siteItem))
            startActivity(intent)
        } else if (type == "4") {
            if (siteItem.canPreviewContact()) {
                val intent = Intent(this, SiteContactActivity::class.java)
                intent.putExtra("previewMode", "1")
                intent.putExtra("site", Gson().toJson(siteItem))
                startActivity(intent)
            } else {
                val message = resources.getString(R.string.common_rule_fail)
                // Called from the site request's reply, off the main thread
                runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
            }
        }
    }

    fun showChatActivity(msg: String? = null) {
        // Nothing happens if a chat screen already exists, which avoids opening a second one.
        if (!Utils.isExsitChatActivity()) {
            val readPhone = arrayOf(Manifest.permission.READ_PHONE_STATE)
            // With READ_PHONE_STATE already granted, the chat opens with msg. Otherwise it opens
            // from onPermissionsGranted under RC_PHONE_PERM.
            if (EasyPermissions.hasPermissions(this, *readPhone)) {
                startChatActivity(msg)
            } else {

                val desc01 = resources.getString(R.string.permission_desc)
                val desc02 = resources.getString(R.string.permission_phone_num)
                topMsgDialog = Utils.showTopMessage(this, desc01, desc02)

                EasyPermissions.requestPermissions(this, resources.getString(R.string.permission_phone_num), RC_PHONE_PERM, *readPhone)
            }
        }
    }

    private fun startChatActivity(msg: String? = "") {
        val chatIntent = Intent(this, ChatLoginActivity::class.java)
        // No message is sent as "", so the chat sends no first text.
        chatIntent.putExtra("notificationMsg", msg ?: "")
        startActivity(chatIntent)
    }
}
