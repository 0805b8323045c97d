/*
 * Acts as the launch screen: it waits out a three-second animation, asks for the latest version
 * over the network, and when that request fails routes to the guide, login or the main screen.
 * Before the animation starts, onCreate records push data from the launching intent. That data
 * comes from a deep link's JSON options or an appData extra; when neither is present, a stored
 * flag is set based on the referring package. A launcher start over an existing task finishes at
 * once, without running any of this.
 */
package com.minovan.contact.ui.splash

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView

import com.minovan.contact.MainActivity
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.ui.login.LoginTop
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs

import org.json.JSONException
import org.json.JSONObject

class SplashActivity : BaseActivity() {

    /**
     * Both views are assigned in initView before iniImage animates them. They are lateinit, so
     * reading either one earlier throws.
     */
    lateinit var mImgStartTop: View
    lateinit var mImgStartBottom: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)

        // A launcher start on top of an existing task just brings that task forward
        if (!isTaskRoot) {
            val intent = intent
            val action = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action == Intent.ACTION_MAIN) {
                finish()
                return
            }
        }
        getPushParam()
        initView()
    }

    private fun initView() {
        mImgStartTop = findViewById<ImageView>(R.id.imageView_splash_bottom)
        mImgStartBottom = findViewById<ImageView>(R.id.imageView_splash_bottom)
        iniImage()
    }

    private fun iniImage() {
        // Scales from 1.0 to 1.0 on both axes, so the views keep their size. The animation only
        // times a 3000 ms wait before onAnimationEnd.
        val anim = ScaleAnimation(
            1.0f, 1.0f, 1.0f, 1.0f,
            Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f
        )
        anim.fillAfter = true
        anim.duration = 3000L
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                // Resolves to the private no-argument startActivity below, not the framework
                // overload that takes an Intent.
                startActivity()
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        mImgStartTop.startAnimation(anim)
        mImgStartBottom.startAnimation(anim)
    }

    private fun startActivity() {
        val callback = object : NetworkCallback {
            override fun onNetworkSuccess(url: String, data: JSONObject) {
            }

            // Routing continues from this failure callback into refreshBeforeGetNewVersion.
            override fun onNetworkFail(url: String, msg: String, code: Int) {
                refreshBeforeGetNewVersion()
            }
        }
        OkHttpClientUtil.getNewVersion(this@SplashActivity, callback)
    }

    private fun refreshBeforeGetNewVersion() {
        val ctx = this@SplashActivity
        // The guide is marked as displayed before it starts, so later launches skip it.
        // GuideActivity then makes its own login check when it finishes.
        if (SharedPrefs.shouldDisplayGuide(ctx)) {
            SharedPrefs.setDisplayedGuide(ctx)
            startActivity(
                Intent(ctx, GuideActivity::class.java)
            )
            finish()
            return
        }

        val userId = SharedPrefs.getUserId(ctx)
        // A null or empty id leads to LoginTop. Only the branch with a stored id calls
        // showPushActivity, after starting MainActivity and before finish.
        if (userId.isNullOrEmpty()) {
            startActivity(
                Intent(ctx, LoginTop::class.java)
            )
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        } else {
            startActivity(
                Intent(ctx, MainActivity::class.java)
            )
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            showPushActivity()
            finish()
        }
    }

    /**
     * Returns the package's versionName, or an empty string when the name is empty or null or when
     * the package lookup throws NameNotFoundException.
     */
    private fun getAppVersionName(context: Context): String {
        var versionName = ""
        try {
            val packageManager = context.packageManager
            val packageName = context.packageName
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            versionName = packageInfo.versionName
            if (!TextUtils.isEmpty(versionName)) {
            } else {
                versionName = ""
            }

        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionName
    }

    private fun getPushParam() {
        val intent = intent

        // This branch needs a "rong" scheme and an isFromPush query parameter. Only the value
        // "true" goes on to read the options extra, and the appData string inside it becomes
        // pushParamStr.
        if (intent.data?.scheme == "rong" && intent.data?.getQueryParameter("isFromPush") != null) {
            if (intent.data!!.getQueryParameter("isFromPush") == "true") {
                // A push link without an "options" extra is skipped; malformed JSON is only
                // logged.
                val pushData = intent.getStringExtra("options") ?: return
                try {
                    val jsonObject = JSONObject(pushData)
                    if (jsonObject.has("appData")) {
                        pushParamStr = jsonObject.getString("appData")
                        Log.d("SplashActivity", "pushData:" + jsonObject.getString("appData"))
                    }
                } catch (e: JSONException) {
                    Log.d("SplashActivity", "error: $e")
                }
            }
        } else if (intent.extras?.get("appData") != null) {
            val data = intent.extras?.get("appData")
            if (data != null) {
                pushParamStr = data.toString()
            }
            Log.d("SplashActivity", "离线推送 appData不为空 " + pushParamStr)
            Log.d("SplashActivity", "离线推送 " + intent.toString())
        } else {
            // When neither is present, the referring package decides. If it is this app or one of
            // the three listed push-service packages, the push-chat flag is set to whether a user
            // id is stored. Any other referrer leaves the flag unchanged.
            val launcherPkgName = reflectGetReferrer()
            Log.d("SecondActivity", "离线推送 launcherPkgName: $launcherPkgName")
            if (launcherPkgName == "com.minovan.contact" || launcherPkgName == "com.vivo.pushservice" || launcherPkgName == "com.coloros.mcs" || launcherPkgName == "com.huawei.android.pushagent") {
                val userId = SharedPrefs.getUserId(applicationContext)
                if (userId.isNullOrEmpty()) {
                    SharedPrefs.setShouldShowPushChat(applicationContext, false)
                } else {
                    SharedPrefs.setShouldShowPushChat(applicationContext, true)
                }

            }
        }
    }

    // Reads the hidden Activity.mReferrer field to learn which package started this activity
    private fun reflectGetReferrer(): String? {
        // Returns the field's value when it is a String and null when it holds anything else or
        // nothing. It returns an empty string only if the field is missing. Neither null nor the
        // empty string matches the package names the caller compares against.
        try {
            val clzz = Activity::class.java
            val declaredField = clzz.getDeclaredField("mReferrer")
            declaredField.isAccessible = true
            val value = declaredField.get(this)
            if (value != null && value.javaClass == String::class.java) {
                return value as String?
            }
            return null
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        }

        return ""
    }
}
