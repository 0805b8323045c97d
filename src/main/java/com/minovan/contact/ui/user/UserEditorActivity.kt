/*
 * Shows and edits the signed-in user's profile: it fetches the user detail from the server, then
 * fills in the name, account name, masked phone, WeChat binding state and avatar. Taps open
 * dialogs for the name, password, WeChat unbinding, logout and avatar source. Network callbacks
 * lead into refreshUI, which chooses a branch from the message and a type code: 0 for logout, 1
 * for avatar upload, 2 for user detail and 3 for WeChat unbind. An avatar change runs pick or
 * capture, then the system crop screen writing to cropedPhotoFile, then upload, linked by request
 * codes in onActivityResult. Dialog results arrive as numeric action ids in onDialog and
 * OnSelected.
 */
package com.minovan.contact.ui.user

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.bean.UserBean
import com.minovan.contact.ui.login.LoginTop
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.StringUtils.isValidStr
import com.minovan.contact.widget.DialogFactory
import com.minovan.contact.widget.DialogSelectFactory
import com.minovan.contact.widget.DialogStatus
import com.minovan.contact.wxapi.WXEntryActivity

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * One onDialog override serves both the DialogFactory and DialogStatus listener interfaces, so
 * action codes from both dialogs arrive in the same when block.
 */
class UserEditorActivity : BaseActivity(), DialogSelectFactory.OnSelectedListener,
    DialogFactory.OnDialogListener, DialogStatus.OnDialogListener {
    private var dialogFactory: DialogFactory? = null
    private var dialogStatus: DialogStatus? = null
    /**
     * Filled only by the getUserDetail success callback in loadDataAPI; initViews reads the
     * profile from here, not from SharedPrefs.
     */
    private var userInfo: UserBean? = null
    private var dialogSelectFactory: DialogSelectFactory? = null
    /**
     * Target file of the crop screen, set in cropPhoto and read by uploadAvatar once request 3
     * returns; null until a crop has been started.
     */
    private var cropedPhotoFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        layoutInflater.inflate(R.layout.user_detail, null).also { setContentView(it) }
        supportActionBar!!.title = resources.getString(R.string.user_reset2)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_vector_test)
        dialogFactory = DialogFactory(this)
        dialogStatus = DialogStatus(this)
        dialogSelectFactory = DialogSelectFactory(this)
        // Clears the stored WeChat error before initViews runs, so the toast at the end of
        // initViews does not repeat an old message.
        SharedPrefs.setWeixinErr(applicationContext,"")
        // The detail request is started before the views are filled; initViews runs again from
        // refreshUI type 2 once the request answers, so fields can stay blank until then.
        loadDataAPI()
        initViews()
        setupEvents()
    }

    /**
     * Copies userInfo into the views and is safe to call repeatedly; refreshUI and the default
     * branch of onDialog both call it to redraw the profile.
     */
    override fun initViews() {
        super.initViews()
        findViewById<TextView?>(R.id.my_name)!!.text = userInfo?.displayName
        // Text that isValidStr rejects is replaced by an empty string, so a null field shows blank
        // instead of any placeholder text.
        if (!isValidStr(findViewById<TextView>(R.id.my_name).text?.toString())) {
            findViewById<TextView>(R.id.my_name).text = ""
        }
        findViewById<TextView?>(R.id.sys_name)!!.text = userInfo?.userName
        if (!isValidStr(findViewById<TextView>(R.id.sys_name).text?.toString())) {
            findViewById<TextView>(R.id.sys_name).text = ""
        }
        findViewById<TextView?>(R.id.phone_number)!!.text = userInfo?.mobile
        if (!isValidStr(findViewById<TextView>(R.id.phone_number).text?.toString())) {
            findViewById<TextView>(R.id.phone_number).text = ""
        } else {
            // mask the middle digits of the phone number
            var phonenumber: String? = null
            // Keeps the first three and the last two characters, e.g. 13812345678 becomes
            // 138******78; the text must have at least 11 characters or subSequence throws.
            findViewById<TextView>(R.id.phone_number).text.also {
                phonenumber = it.subSequence(0, 3).toString() + "******" + it.subSequence(9, 11).toString()
            }
            findViewById<TextView>(R.id.phone_number).text = phonenumber
        }

        // The label and the stored WeChat action follow the same test the click handler in
        // setupEvents uses, so the tap opens binding exactly when the label reads unbound.
        if (!isValidStr(userInfo?.getWechatUniID())) {
            findViewById<TextView?>(R.id.my_wechat)!!.text = resources.getString(R.string.unbound)
            findViewById<TextView?>(R.id.my_wechat)!!.setTextColor(resources.getColor(R.color.button_grey));
            application?.let { SharedPrefs.setWeixinAction(it, "to_bundle") };
        }else{
            findViewById<TextView?>(R.id.my_wechat)!!.text = resources.getString(R.string.bound)
            findViewById<TextView?>(R.id.my_wechat)!!.setTextColor(resources.getColor(R.color.base_background_color));

            application?.let { SharedPrefs.setWeixinAction(it, "to_unbind") };
        }

        updateAvatar()

        // A message longer than one character is shown as a long toast; the empty value written in
        // onCreate shows nothing.
        val errMsg = application?.let { SharedPrefs.getWeixinErr(it) };
        if(errMsg!!.length>1){
            Toast.makeText(
                applicationContext,
                errMsg,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Loads the avatar source stored in SharedPrefs with Glide, showing the default header
     * drawable until it loads and rounding the corners with an 84 pixel radius.
     */
    private fun updateAvatar(){
        val circleImage = findViewById<ImageView>(R.id.circle_image_detail)
        val user = SharedPrefs.getHead(this)
        val requestOptions: RequestOptions =
            RequestOptions().transform(RoundedCorners(42 * 2))
        Glide.with(applicationContext).load(user).placeholder(R.drawable.ic_defalt_header)
            .apply(requestOptions)
            .into(circleImage)
    }

    override fun setupEvents() {
        super.setupEvents()
        val avatarBtn = findViewById<ImageView>(R.id.circle_image_detail)
        avatarBtn?.setOnClickListener {
            // From Android 11 (API 30) the picker opens only with all-files access; otherwise the
            // settings screen is launched with request 4, and onActivityResult opens the picker
            // when that screen returns RESULT_OK.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                    intent.setData(Uri.parse("package:" + applicationContext.getPackageName()))
                    startActivityForResult(intent,4)

                }else{
                    // Hides any earlier error before a new avatar attempt, so a stale upload
                    // message is not left on screen.
                    findViewById<TextView>(R.id.err_user).visibility=View.INVISIBLE
                    dialogSelectFactory?.showDialog(600)
                }

            }else {
                findViewById<TextView>(R.id.err_user).visibility=View.INVISIBLE
                dialogSelectFactory?.showDialog(600)
            }

        }

        // Listeners are attached after the avatar click handler is set up but before any dialog
        // can be shown, so every dialog result reaches this activity.
        dialogSelectFactory!!.setOnSelectedListener(this)
        dialogFactory!!.setOnDialogListener(this)
        dialogStatus!!.setOnDialogListener(this)

        findViewById<TextView?>(R.id.my_name)!!.setOnClickListener {
            dialogFactory?.showDialog(1, this)
        }

        // The password row is clickable and shows its arrow only when a non-empty user name is
        // stored; otherwise taps do nothing and the arrow is hidden.
        val userName = SharedPrefs.getUserName(this)
        if(userName!=null && userName.length>0) {
            val pwdBtn = findViewById<LinearLayout?>(R.id.password)!!
            pwdBtn.setOnClickListener {
                dialogFactory?.showDialog(3, this)
            }
            findViewById<ImageView>(R.id.password_arrow).visibility = View.VISIBLE
        }
        else{
            findViewById<ImageView>(R.id.password_arrow).visibility =View.INVISIBLE
        }

        findViewById<TextView>(R.id.my_wechat).setOnClickListener{
            // Unbound as initViews labels it: no valid WeChat id.
            if (!isValidStr(userInfo?.getWechatUniID())) {
                val intent = Intent(this, WXEntryActivity::class.java)
                intent.putExtra("action", "bundle");
                // Request code 1 is also checked in onActivityResult, where a non-OK result with a
                // stored WeChat error message shows that message and reloads the profile.
                startActivityForResult(intent,1)
            }
            else{
                // A bound account first asks for confirmation; the 901 action coming back through
                // onDialog performs the actual unbind.
                dialogStatus!!.showDialog(applicationContext,901,"")
            }
        }

        findViewById<LinearLayout>(R.id.logout).setOnClickListener {
            // With no stored user id, no request is made and only the error text is set.
            val uid = SharedPrefs.getUserId(applicationContext)
            if (uid != null) {
                findViewById<ProgressBar>(R.id.user_detail_loading_progress).visibility = View.VISIBLE
                OkHttpClientUtil.logout(applicationContext, uid, object : NetworkCallback {

                    override fun onNetworkSuccess(url: String, data: JSONObject) {
                        // Success passes an empty message, which makes refreshUI take the type 0
                        // branch and log the user out; a failure message is shown in err_user
                        // instead.
                        refreshUI("", 0, data)
                    }

                    override fun onNetworkFail(url: String, msg: String, type: Int) {
                        refreshUI(msg, 0, null)
                    }
                })
            } else {
                findViewById<TextView>(R.id.err_user).text = resources.getString(R.string.logout_ng)
            }
        }
    }

    /**
     * Every menu item, including the home-as-up arrow, closes the activity.
     */
    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        finish()
        return true
    }

    /**
     * The picked image returns under request 2, where onActivityResult names it with a timestamp
     * and sends it to the crop screen.
     */
    private fun dispatchPickIntent() {
        val photoPickerIntent =
            Intent(Intent.ACTION_PICK, null)
        photoPickerIntent.setDataAndType(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            "image/*"
        )
        startActivityForResult(photoPickerIntent, 2)
    }

    override fun onDialog(v: DialogInterface?, p: Int, action: Int) {
        Log.i("###############", "onDialog:" + action)
        when (action) {
            // Action 1 is the name dialog opened from my_name; on success the profile is fetched
            // again so the new name appears.
            1 -> {
                if (p == 1) {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.userdetail_config_success),
                        Toast.LENGTH_LONG
                    ).show()
                    loadDataAPI()
                } else {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.userdetail_config_fail),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            2 -> {
                dialogStatus!!.showDialog(applicationContext,902,"")
            }
            // Action 3 is the password dialog; success only shows a toast because nothing on
            // screen depends on the password.
            3 -> {
                if (p == 1) {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.userdetail_config_success),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            // Opens the login screen with a fade and finishes this activity, so back does not
            // return to the profile.
            900 -> {
                val intent = Intent(this, LoginTop::class.java)
                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                finish()
            }
            901->{
                OkHttpClientUtil.unbindWechat(applicationContext, object : NetworkCallback {
                    override fun onNetworkFail(url: String, msg: String, type: Int) {
                        refreshUI(msg, 3, null)
                    }

                    override fun onNetworkSuccess(url: String, data: JSONObject) {
                        // The stored uid is cleared before refreshUI, which shows the success text
                        // and reloads the profile because data is non-null.
                        SharedPrefs.setUid(applicationContext, "")
                        refreshUI(resources.getString(R.string.userdetail_wechat_unbind_success), 3, data)
                    }

                })
            }
            else -> {
                initViews()
            }
        }
    }

    override fun OnSelected(v: View?, id: Int) {
        when (id) {
            1 -> {
                checkCameraPermissionAndStart()
            }
            2 -> {
                checkAlbumPermissionAndStart()
            }
        }
    }

    /**
     * Request codes: 1 leads to crop of capturedImageUri, 2 to crop of a picked image, 3 to upload
     * of the cropped file, and 4 to the all-files-access settings return.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        Log.i("#########","onActivityResult")

        super.onActivityResult(requestCode, resultCode, data)
        // Read before the result check because only the non-OK branch for request 1 uses it.
        val errMsg = SharedPrefs.getWeixinErroMsg(this);

        if (resultCode == RESULT_OK) {
            if (requestCode == 4) {
                findViewById<TextView>(R.id.err_user).visibility=View.INVISIBLE
                dialogSelectFactory?.showDialog(600)
            } else if (requestCode == 1) {
                val uri = capturedImageUri
                cropPhoto(uri, true)

            } else if (requestCode == 2) {
                if (data != null) {
                    val uri = data.data
                    // yyyyMMddHHmmss gives a 14-digit name with one-second resolution; cropPhoto
                    // appends .jpg to it.
                    val timestamp =
                        SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date(System.currentTimeMillis()))
                    imageName = timestamp
                    cropPhoto(uri, false)
                }
            } else if (requestCode == 3) {
                uploadAvatar()
            }
        }else{
            if(requestCode==1 && errMsg!=null&& errMsg!="") {
                Toast.makeText(applicationContext, errMsg, Toast.LENGTH_SHORT).show()
                SharedPrefs.setWeixinErroMsg(this,"");
                loadDataAPI()
            }
        }
    }

    private fun uploadAvatar() {
        // A null file means no crop has been started; the permission_camera text is then shown in
        // err_user through refreshUI type 1.
        if (cropedPhotoFile != null) {
            findViewById<ProgressBar>(R.id.user_detail_loading_progress).visibility = View.VISIBLE
            OkHttpClientUtil.uploadAvatar(this, cropedPhotoFile!!, object : NetworkCallback {
                override fun onNetworkSuccess(url: String, data: JSONObject) {
                    refreshUI("", 1, data)
                }

                override fun onNetworkFail(url: String, msg: String, type: Int) {
                    refreshUI(msg, 1, null)
                }
            })
        } else {
            refreshUI(
                applicationContext.resources.getString(R.string.permission_camera),
                1,
                null
            )
        }
    }

    /**
     * Asks the system crop activity for a 1:1 crop scaled to 300 by 300; with return-data false,
     * the result is written to the EXTRA_OUTPUT file and not returned in the intent.
     */
    private fun cropPhoto(uri: Uri?, isCaptured: Boolean) {
        val intent = Intent("com.android.camera.action.CROP")
        // The read and write grant flags are added only for a captured photo.
        if (isCaptured) {
            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        }
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", "true")
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        intent.putExtra("outputX", 300)
        intent.putExtra("outputY", 300)
        intent.putExtra("scale", true)
        intent.putExtra("return-data", false)

        val cropedImageName: String = imageName + ".jpg"
        // From API 29 the output goes to the public Pictures directory, on older versions to the
        // app's external cache directory.
        cropedPhotoFile = if (Build.VERSION.SDK_INT >= 29) {
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), cropedImageName)
        } else {
            File(externalCacheDir, cropedImageName)
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropedPhotoFile))
        val uri = Uri.fromFile(cropedPhotoFile)
        // capturedImageUri is replaced with the crop output file once the crop screen has been
        // asked to write there.
        capturedImageUri = uri
        startActivityForResult(intent, 3)
    }

    /**
     * A non-empty msg always takes the first branch whatever the type: type 3 shows a toast and
     * reloads when data is present, and every other type shows msg in err_user. Only an empty msg
     * reaches the type-specific success branches.
     */
    fun refreshUI(msg: String, type: Int, data: JSONObject?) {
        if (msg.isNotEmpty()) {
            runOnUiThread {
                findViewById<ProgressBar>(R.id.user_detail_loading_progress).visibility =
                    View.INVISIBLE
                if (type == 3) {
                    Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                    if (data != null) {
                        loadDataAPI()
                    }
                } else {
                    findViewById<TextView>(R.id.err_user).visibility =  View.VISIBLE
                    findViewById<TextView>(R.id.err_user).text = msg
                }
            }
        } else if (type == 0) { // for logout
            application?.let {
                UserBean.logoutUser(this)
            }
        }else if (type == 1) { // for upload avatar
            runOnUiThread {
                findViewById<ProgressBar>(R.id.user_detail_loading_progress).visibility =
                    View.INVISIBLE
                // A missing header field stores an empty string, so updateAvatar then shows the
                // placeholder.
                val user = data?.optString("header") ?: ""
                SharedPrefs.setHead(this, user)
                updateAvatar()
            }
        } else if (type == 2) { // for get user detail
            data?.also {
                val user = it.optJSONObject("user")?.toString() ?: ""
                // This local type shadows the parameter inside the block, so the later comparisons
                // no longer refer to the type code.
                val type = object : TypeToken<UserBean?>() {}.type
                // An empty or missing "user" object makes Gson return null here; nothing is
                // saved then.
                val userBean: UserBean? = Gson().fromJson(user, type)
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.user_detail_loading_progress).visibility =
                        View.INVISIBLE
                    if (userBean != null) UserBean.saveSharedPrefs(this, userBean)
                    initViews()
                }
            }
        }
    }

    private fun loadDataAPI() {
        // Shows the progress bar; every refreshUI branch except logout success hides it again.
        findViewById<ProgressBar>(R.id.user_detail_loading_progress).visibility = View.VISIBLE
        OkHttpClientUtil.getUserDetail(this, object : NetworkCallback {
            override fun onNetworkSuccess(url: String, data: JSONObject) {
                // The same "user" object is parsed twice: here into userInfo for display, and
                // again in refreshUI type 2 for saving to SharedPrefs.
                val user = data.optJSONObject("user")?.toString() ?: ""
                val type = object : TypeToken<UserBean?>() {}.type
                val userBean: UserBean? = Gson().fromJson(user, type)
                userInfo = userBean
                refreshUI("", 2, data)
            }

            override fun onNetworkFail(url: String, msg: String, type: Int) {
                Log.d("GET", "onNetworkFail: $msg")
                // A failure keeps the previous userInfo and shows msg in err_user, since the
                // non-empty message takes the first branch of refreshUI.
                refreshUI(msg, 2, null)
            }

        })
    }


}
