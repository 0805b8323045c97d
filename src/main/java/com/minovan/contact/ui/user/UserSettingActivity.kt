/*
 * Builds the signed-in user's settings screen. It fills name, username, company, app version and
 * avatar from SharedPrefs and package info, and wires row clicks to cache clearing, editing
 * screens, a browser link and a dialog flow. initViews runs from onCreate and again on every
 * onResume, so values saved by other screens show again when the user comes back. setupEvents
 * registers this activity as the DialogStatus listener, and onDialog branches on the integer
 * dialog code it is given. The dialog helpers are created in onCreate before setupEvents, which
 * dereferences dialogStatus with !!.
 */
package com.minovan.contact.ui.user

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.bean.UserBean
import com.minovan.contact.ui.login.LoginTop
import com.minovan.contact.ui.setting.PreferenceArmDisarmSettingActivity
import com.minovan.contact.util.CommonDialog
import com.minovan.contact.util.DataCleanManager
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.StringUtils
import com.minovan.contact.util.huanxin.HuanXinCallback
import com.minovan.contact.util.huanxin.HuanXinMgr
import com.minovan.contact.widget.DialogFactory
import com.minovan.contact.widget.DialogSelectFactory
import com.minovan.contact.widget.DialogStatus
import com.minovan.contact.wxapi.WXEntryActivity

import java.io.File

import com.bumptech.glide.load.resource.bitmap.RoundedCorners

/**
 * Implements DialogStatus.OnDialogListener so that the DialogStatus built in onCreate can report
 * back through onDialog.
 */
class UserSettingActivity : BaseActivity(), DialogStatus.OnDialogListener {

    private var dialogFactory: DialogFactory? = null
    private var dialogSelectFactory: DialogSelectFactory? = null
    /**
     * Nullable because it is only created in onCreate, but setupEvents and onDialog use !!, so
     * both must run after that assignment.
     */
    private var dialogStatus: DialogStatus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentView = layoutInflater.inflate(R.layout.user_layout_setting, null)
        setContentView(contentView)
        val mTitle = resources.getString(R.string.setting)
        // supportActionBar!! throws if the activity's theme gives it no action bar.
        supportActionBar!!.title = mTitle
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.abc_vector_test)
        supportActionBar!!.elevation = 0f

        dialogFactory = DialogFactory(this)

        dialogStatus = DialogStatus(this)

        dialogSelectFactory = DialogSelectFactory(this)

        // initViews comes before setupEvents, and both come after the dialog helpers, because
        // setupEvents needs dialogStatus to be non-null.
        initViews()
        setupEvents()
    }

    override fun initViews() {
        super.initViews()
        val userName = SharedPrefs.getUserName(this)
        val displayname = SharedPrefs.getDisplayName(this)
        val company = SharedPrefs.getCompany(this)

        // If StringUtils.isValidStr rejects the stored display name, the field is reset to an
        // empty string.
        findViewById<TextView>(R.id.my_name_setting).text = displayname
        if (!StringUtils.isValidStr(findViewById<TextView>(R.id.my_name_setting).text?.toString())) findViewById<TextView>(
            R.id.my_name_setting
        ).text = ""

        findViewById<TextView>(R.id.version_app).text = getAppVersionName(this)
        if (!StringUtils.isValidStr(findViewById<TextView>(R.id.version_app).text?.toString())) findViewById<TextView>(
            R.id.version_app
        ).text = ""

        // The name is padded with two spaces on each side. When it is valid, that padded text is
        // read back and wrapped again, so "alice" becomes two spaces, the label, "  alice  ", then
        // two more spaces.
        findViewById<TextView>(R.id.my_user_name_setting).text = "  $userName  "
        findViewById<TextView>(R.id.my_user_name_setting).visibility = View.VISIBLE
        if (!StringUtils.isValidStr(userName)) {
            findViewById<TextView>(R.id.my_user_name_setting).text = ""
            // INVISIBLE keeps the row's space in the layout, unlike the GONE used for the company
            // area below.
            findViewById<TextView>(R.id.my_user_name_setting).visibility = View.INVISIBLE
        } else {
            val temp =
                "  " + resources.getString(R.string.mine_cell_username) + findViewById<TextView>(R.id.my_user_name_setting).text + "  "
            findViewById<TextView>(R.id.my_user_name_setting).text = temp
        }

        findViewById<TextView>(R.id.my_company_setting).text = company
        findViewById<LinearLayout>(R.id.my_company_setting_area).visibility = View.VISIBLE
        // The whole company area is hidden when the text is empty or is the literal text "null" or
        // "NULL".
        if (findViewById<TextView>(R.id.my_company_setting).text.isEmpty() || findViewById<TextView>(R.id.my_company_setting).text.equals(
                "null"
            ) || findViewById<TextView>(R.id.my_company_setting).text.equals("NULL")
        ) {
            findViewById<TextView>(R.id.my_company_setting).text = ""
            findViewById<LinearLayout>(R.id.my_company_setting_area).visibility = View.GONE
        }

        initAvatar()
    }

    private fun initAvatar() {
        val head_temp = SharedPrefs.getHead(getApplicationContext())
        // 66 * 2 gives 132, which RoundedCorners takes as the corner radius in pixels.
        val dp = 66 * 2
        val radius = dp
        val multi = radius
        val options = RequestOptions().transform(RoundedCorners(multi))
        // Glide.with(view) ties the load to that view's lifecycle. The placeholder shows until the
        // image at the stored head path finishes loading.
        Glide.with(findViewById<ImageView>(R.id.circle_image_setting))
            .load(head_temp)
            .placeholder(R.drawable.ic_defalt_header)
            .apply(options)
            .into(findViewById<ImageView>(R.id.circle_image_setting))
    }

    override fun onResume() {
        super.onResume()

        // This refreshes the fields after returning from UserEditorActivity. On first launch it
        // runs right after the call in onCreate, so initViews runs twice.
        initViews()
    }

    override fun setupEvents() {
        super.setupEvents()

        // 弹框监听
        dialogStatus!!.setOnDialogListener(this)

        // 退出登录
        findViewById<View>(R.id.user_delete).setOnClickListener { dialogStatus?.showDialog(this, 0x384, "") }

        // Asks for confirmation before clearing the cache. Only the exact return value "succeed"
        // shows the success toast; any other value shows the failure toast.
        findViewById<View>(R.id.clear_link).setOnClickListener {
            CommonDialog.Builder(this)
                .setMessage(resources.getString(R.string.userdetail_localstore_clean))
                .setNegativeButton(resources.getString(R.string.cancel)
                ) { dialog, _ -> dialog.dismiss() }
                .setMessageColor(Color.BLACK)
                .setPositiveButton(resources.getString(R.string.confirm)
                ) { dialog, _ ->
                    dialog.dismiss()
                    if (DataCleanManager.clearAllCache(this) == "succeed") {
                        Toast.makeText(
                            this,
                            resources.getString(R.string.userdetail_localstore_clean_success),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            this,
                            resources.getString(R.string.userdetail_localstore_clean_fail),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }.setWith(0.8f)
                .create().show()
        }

        // The version row has a click listener that does nothing.
        findViewById<LinearLayout>(R.id.version_link).setOnClickListener { }

        // 用户账号信息--编辑联系信息
        findViewById<LinearLayout>(R.id.editor_setting)?.setOnClickListener {
            // Opens the editor for the user's contact details; this screen stays on the back
            // stack.
            val intent = Intent(this@UserSettingActivity, UserEditorActivity::class.java)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.preference_arm_disarm_setting).setOnClickListener {
            startActivity(Intent(this@UserSettingActivity, PreferenceArmDisarmSettingActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.record_link).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            val content_url = Uri.parse("https://beian.miit.gov.cn/")
            intent.data = content_url
            // The resolveActivity check makes a device with no app for ACTION_VIEW show a toast
            // instead of calling startActivity with no handler.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                Toast.makeText(this, resources.getString(R.string.setting_record_noweb), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every menu item, including the home-as-up arrow, closes this screen.
        finish()
        return true
    }

    override fun onDialog(v: DialogInterface?, position: Int, dialog: Int) {
        when (dialog) {
            // Code 0x2 opens another DialogStatus dialog with code 0x386. When 0x386 comes back
            // here, it falls to the else branch and refreshes the views.
            0x2 -> dialogStatus!!.showDialog(this, 0x386, "")
            0x384 -> {
                //清空环信账号绑定信息
                HuanXinMgr.getInstance()?.logout(object : HuanXinCallback {
                    // The callback only logs failures. The steps below run straight after logout
                    // is called, without waiting for this result.
                    override fun onHuanXinSDKCallback(type: String, msg: String, success: Boolean) {
                        if (!success) {
                            Log.e("UserEditorActivity", msg)
                        }
                    }
                })

                //清空用户本地图片目录
                val picturePath = UserBean.getPicturePath(applicationContext)
                val file = File(picturePath)
                // The folder is deleted only when the picture path is an existing directory; a
                // missing path or a plain file is left as it is.
                if (file.isDirectory) {
                    DataCleanManager.deleteDir(file)
                }

                //返回登录界面
                val intent = Intent(this@UserSettingActivity, LoginTop::class.java)
                // This activity is not finished here, so it stays below LoginTop.
                startActivity(intent)
            }
            0x385 -> {
                val intent = Intent(this@UserSettingActivity, WXEntryActivity::class.java)
                // Passes the extra "action" = "bundle" to WXEntryActivity.
                intent.putExtra("action", "bundle")
                startActivity(intent)
            }
            else -> {
                // Any other code re-reads SharedPrefs into the views.
                initViews()
            }
        }
    }


    /**
     * Returns the installed package's versionName. It returns "" when that name is empty or the
     * package lookup throws NameNotFoundException, and initViews then runs the result through
     * isValidStr.
     */
    private fun getAppVersionName(context: Context): String {
        var versionName: String = ""
        try {
            val pm = context.packageManager
            val packageInfo = pm.getPackageInfo(context.packageName, 0)
            versionName = packageInfo.versionName
            if (versionName.isEmpty()) {
                return ""
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            versionName = ""
        }

        return versionName
    }
}
