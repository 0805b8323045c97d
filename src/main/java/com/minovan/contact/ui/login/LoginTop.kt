/*
 * Drives the login form. showMode switches which inputs are visible and records the mode. login
 * validates the fields for that mode and calls the matching request with one shared callback.
 * sendVerification asks for an SMS code and locks its button for a countdown. Every message,
 * whether from validation, the server or a failed WeChat login, goes through refreshUI into the
 * same error line, which also hides the progress bar. On success the session is saved before
 * MainActivity starts and this screen finishes.
 */
package com.minovan.contact.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.minovan.contact.MainActivity
import com.minovan.contact.R
import com.minovan.contact.base.BaseLoginActivity
import com.minovan.contact.bean.UserBean
import com.minovan.contact.ui.register.RegisterActivity
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.StringUtils
import com.minovan.contact.util.TrimGetUtils
import com.minovan.contact.widget.ClearEditText
import com.minovan.contact.widget.GodFinger
import com.minovan.contact.wxapi.WXEntryActivity

import org.json.JSONObject

/**
 * 登录页: with the user name and password, or with the mobile and an SMS code. A login stores the
 * token and the user, then opens MainActivity. Links open registration and the WeChat login.
 */
class LoginTop : BaseLoginActivity() {

    /** true: password login; false: SMS code login */
    private var passwordMode = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_top)
        // The WeChat and phone-bind screens finish the whole login chain after a login.
        GodFinger.addActivity(this)
        initViews()
        setupEvents()
    }

    override fun onResume() {
        super.onResume()
        // WXEntryActivity leaves a failed WeChat login's message for the login screen (a bind's, "bundle", is the profile's)
        val wechatMsg = SharedPrefs.getWeixinErroMsg(this)
        // The message is cleared once shown, so it appears on this resume only and not on every
        // later one.
        if (SharedPrefs.getAction(this) != "bundle" && !wechatMsg.isNullOrEmpty()) {
            refreshUI(wechatMsg)
            SharedPrefs.setWeixinErroMsg(this, "")
        }
    }

    override fun initViews() {
        supportActionBar?.hide()
        // The screen opens in password mode, matching the field's initial value.
        showMode(true)
    }

    override fun setupEvents() {
        findViewById<TextView>(R.id.login_mode_password).setOnClickListener { showMode(true) }
        findViewById<TextView>(R.id.login_mode_code).setOnClickListener { showMode(false) }
        findViewById<View>(R.id.login_btn).setOnClickListener { login() }
        findViewById<TextView>(R.id.identify_send).setOnClickListener { sendVerification() }
        findViewById<TextView>(R.id.login_register).setOnClickListener { regist() }
        // The action extra tells WXEntryActivity to log in or register; a failure comes back
        // through onResume.
        findViewById<TextView>(R.id.login_wechat).setOnClickListener {
            // 微信登录 (WXEntryActivity)
            startActivity(Intent(this, WXEntryActivity::class.java).putExtra("action", "regOrLogin"))
        }
    }

    /**
     * login reads passwordMode to pick both its checks and its request. The error line is cleared
     * so a message from the other mode does not linger.
     */
    private fun showMode(password: Boolean) {
        passwordMode = password
        findViewById<TextView>(R.id.login_mode_password).isSelected = password
        findViewById<TextView>(R.id.login_mode_code).isSelected = !password
        findViewById<LinearLayout>(R.id.login_password_layout).visibility = if (password) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.login_code_layout).visibility = if (password) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.err_login).text = ""
    }

    override fun regist() {
        startActivity(Intent(this, RegisterActivity::class.java))
    }

    override fun login() {
        // The same user field holds the user name in password mode and the mobile in code mode.
        // All three fields are read whatever the mode.
        val user = TrimGetUtils.getPhoneNum(findViewById<ClearEditText>(R.id.login_user))
        val password = TrimGetUtils.getPassword(findViewById<ClearEditText>(R.id.login_password))
        val code = TrimGetUtils.getIdentify(findViewById<ClearEditText>(R.id.login_verification_tv))
        // The first failing check wins. For example, in code mode "abc" is not empty but not
        // numeric, so login_num is shown and the code field is never checked.
        val error = when {
            user.isEmpty() -> getString(if (passwordMode) R.string.ng_no_user else R.string.ng_no_tel)
            !passwordMode && !StringUtils.isNumeric(user) -> getString(R.string.login_num)
            passwordMode && password.isEmpty() -> getString(R.string.ng_no_pw)
            !passwordMode && code.isEmpty() -> getString(R.string.ng_no_cer)
            else -> ""
        }
        if (error.isNotEmpty()) {
            refreshUI(error)
            return
        }
        // The progress bar shown here is hidden again by refreshUI on failure; on success the
        // screen finishes instead.
        findViewById<TextView>(R.id.err_login).text = ""
        findViewById<ProgressBar>(R.id.mProgressBarLogin).visibility = View.VISIBLE
        val callback = object : NetworkCallback {
            override fun onNetworkSuccess(url: String, data: JSONObject) {
                // The session is stored before MainActivity is started.
                saveUserData(data)
                runOnUiThread {
                    startActivity(Intent(this@LoginTop, MainActivity::class.java))
                    finish()
                }
            }

            override fun onNetworkFail(url: String, msg: String, code: Int) {
                refreshUI(msg)
            }
        }
        // Both requests share the one callback, so success and failure are handled the same way in
        // either mode.
        if (passwordMode) {
            OkHttpClientUtil.loginWithPassword(applicationContext, user, password, callback)
        } else {
            OkHttpClientUtil.loginWithVerfication(applicationContext, user, code, callback)
        }
    }

    /** 发送验证码; a sent code starts the 60 s countdown on the button. */
    private fun sendVerification() {
        val mobile = TrimGetUtils.getPhoneNum(findViewById<ClearEditText>(R.id.login_user))
        // The same checks that login applies to the mobile in code mode.
        if (mobile.isEmpty() || !StringUtils.isNumeric(mobile)) {
            refreshUI(getString(if (mobile.isEmpty()) R.string.ng_no_tel else R.string.login_num))
            return
        }
        // Disabled at once, so further taps send no more requests while one is pending. It is
        // enabled again on failure or when the countdown ends.
        findViewById<TextView>(R.id.identify_send).isEnabled = false
        OkHttpClientUtil.sendVerification(applicationContext, mobile, object : NetworkCallback {
            override fun onNetworkSuccess(url: String, data: JSONObject) {
                runOnUiThread {
                    // Runs 60000 ms with a tick every 1000 ms. The label shows whole seconds left;
                    // for example, 42500 ms shows 42 followed by the identify_after text.
                    object : CountDownTimer(60000, 1000) {
                        override fun onTick(ms: Long) {
                            findViewById<TextView>(R.id.identify_send).text = (ms / 1000).toString() + getString(R.string.identify_after)
                        }

                        /**
                         * Gives the button back its normal text and lets the user ask for a new
                         * code.
                         */
                        override fun onFinish() {
                            findViewById<TextView>(R.id.identify_send).isEnabled = true
                            findViewById<TextView>(R.id.identify_send).text = getString(R.string.identify_txt)
                        }
                    }.start()
                }
            }

            override fun onNetworkFail(url: String, msg: String, code: Int) {
                // Only the button is restored; no countdown starts for a failed send.
                runOnUiThread { findViewById<TextView>(R.id.identify_send).isEnabled = true }
                refreshUI(msg)
            }
        })
    }

    /** Shows a failure's message and hides the progress; network callbacks come off the main thread. */
    private fun refreshUI(msg: String) {
        runOnUiThread {
            findViewById<ProgressBar>(R.id.mProgressBarLogin).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.err_login).text = msg
        }
    }

    /** Stores the session as the phone-bind login does: the token, then the user. */
    private fun saveUserData(dataJson: JSONObject) {
        // optString stores an empty token when the answer has no accessToken.
        SharedPrefs.setToken(this, dataJson.optString("accessToken"))
        UserBean.saveSharedPrefsJson(applicationContext, dataJson)
    }
}
