/*
 * Runs a phone-number registration screen where the user enters a phone number, a verification
 * code and a password twice, accepts the agreement, and submits. Focus listeners highlight the
 * underline of the field being edited. Four identical text watchers keep the register button
 * clickable only while all four fields are non-empty. The identify button checks the phone number
 * and requests a code through OkHttpClientUtil, and on success refreshUI runs a 60-second
 * countdown in that button. regist checks each input in a fixed order and shows the first failure
 * in the err_reg line; otherwise it dims the window and hands the values to MyAsyncTaskReg, with
 * this activity set as its over-listener.
 */
package com.minovan.contact.ui.register

import android.animation.ValueAnimator
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.minovan.contact.R
import com.minovan.contact.base.BaseLoginActivity
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.StringUtils
import com.minovan.contact.util.StrongPwdValidator
import com.minovan.contact.util.TrimGetUtils
import com.minovan.contact.widget.ClearEditText
import com.minovan.contact.widget.GodFinger
import com.minovan.contact.widget.OverLayWindow

import org.json.JSONObject

/**
 * Implements MyAsyncTaskReg.OnOverListener so the registration task started in regist can be given
 * this activity through setOnOverListener.
 */
class RegisterActivity : BaseLoginActivity(), MyAsyncTaskReg.OnOverListener {
    /**
     * Holds the err_reg view found in initViews; the methods below look that view up again with
     * findViewById instead of reading this field.
     */
    private var err: TextView? = null
    /**
     * The send-code button. onClick disables it before requesting a code, and it is enabled again
     * on a failed request or when a countdown finishes.
     */
    private var identifyBtn: TextView? = null
    private var localRegisterGuard: ClearEditText? = null
    /**
     * line1 to line4 are the underline bars of the phone, code, password and repeat-password
     * fields, in that order. Each focus listener gives its own field's bar the highlight drawable
     * and resets the other three.
     */
    private var line1: LinearLayout? = null
    private var line2: LinearLayout? = null
    private var line3: LinearLayout? = null
    private var line4: LinearLayout? = null
    /**
     * Container of the repeat-password row. regist treats an empty repeat password as missing only
     * while this container is visible.
     */
    private var linearLayout: LinearLayout? = null
    private var localRegisterPhone: ClearEditText? = null
    private var localRegisterRePassword: ClearEditText? = null
    private var localRegisterPassword: ClearEditText? = null
    private var registbtn: Button? = null
    private var retistrBackBtn: Button? = null
    /**
     * The selected state of showPwd and showPwdCheck records which of two input types the matching
     * password field currently has.
     */
    private var showPwd: ImageView? = null
    private var showPwdCheck: ImageView? = null
    /**
     * nickName, uid and headImg come from the starting intent and are forwarded unchanged to
     * MyAsyncTaskReg when the user submits.
     */
    private var nickName: String? = ""
    private var uid: String? = ""
    private var headImg: String? = ""

    /**
     * Fills the three extras, then sets the layout and calls initViews, setupEvents and initData
     * in that order. setupEvents dereferences registbtn, which initViews assigns, so initViews
     * must run first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getStringExtra returns null for a missing extra, and "" + null gives the text "null".
        // These fields are therefore never null, and the !! reads in regist() do not throw.
        this.nickName = "" + this.intent.getStringExtra("nick")
        this.uid = "" + this.intent.getStringExtra("uid")
        this.headImg = "" + this.intent.getStringExtra("headImg")
        setContentView(R.layout.regist_layout)
        initViews()
        setupEvents()
        initData()
    }

    /**
     * Looks up every view, then attaches a focus listener and a text watcher to each of the four
     * input fields.
     */
    override fun initViews() {
        super.initViews()
        supportActionBar!!.hide()
        localRegisterPhone = findViewById(R.id.register_tel)
        localRegisterGuard = findViewById(R.id.identify_code)
        identifyBtn = findViewById(R.id.identify_btn)
        err = findViewById(R.id.err_reg)
        localRegisterPassword = findViewById(R.id.register_pw)
        showPwd = findViewById(R.id.show_pwd_reg)
        localRegisterRePassword = findViewById(R.id.register_pw_again)
        showPwdCheck = findViewById(R.id.show_pwd_again_reg)
        registbtn = findViewById(R.id.register_btn)
        retistrBackBtn = findViewById(R.id.register_back)
        linearLayout = findViewById(R.id.register_again_layout)
        line1 = findViewById(R.id.line1)
        line2 = findViewById(R.id.line2)
        line3 = findViewById(R.id.line3)
        line4 = findViewById(R.id.line4)
        // On focus this shows the clear icon, highlights line1 and resets line2 to line4. On blur
        // only the clear icon is hidden; the underline keeps its highlight until another field
        // gains focus.
        localRegisterPhone!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    localRegisterPhone!!.setClearIconVisible(true)
                    if (line1 != null) {
                        line1!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar_high_light
                        )
                    }
                    if (line2 != null) {
                        line2!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar
                        )
                    }
                    if (line3 != null) {
                        line3!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar
                        )
                    }
                    if (line4 != null) {
                        line4!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar
                        )
                    }
                } else {
                    localRegisterPhone!!.setClearIconVisible(false)
                }
            }
        }
        // Same pattern for the verification-code field, which highlights line2.
        localRegisterGuard!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    localRegisterGuard!!.setClearIconVisible(true)
                    if (line1 != null) {
                        line1!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar
                        )
                    }
                    if (line2 != null) {
                        line2!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar_high_light
                        )
                    }
                    if (line3 != null) {
                        line3!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar
                        )
                    }
                    if (line4 != null) {
                        line4!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar
                        )
                    }
                } else {
                    localRegisterGuard!!.setClearIconVisible(false)
                }
            }
        }
        // Same pattern for the password field, which highlights line3.
        localRegisterPassword!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    localRegisterPassword!!.setClearIconVisible(true)
                    if (line1 != null) {
                        line1!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar
                        )
                    }
                    if (line2 != null) {
                        line2!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar
                        )
                    }
                    if (line3 != null) {
                        line3!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar_high_light
                        )
                    }
                    if (line4 != null) {
                        line4!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar
                        )
                    }
                } else {
                    localRegisterPassword!!.setClearIconVisible(false)
                }
            }
        }
        // Same pattern for the repeat-password field, which highlights line4.
        localRegisterRePassword!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    localRegisterRePassword!!.setClearIconVisible(true)
                    if (line1 != null) {
                        line1!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar
                        )
                    }
                    if (line2 != null) {
                        line2!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar
                        )
                    }
                    if (line3 != null) {
                        line3!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar
                        )
                    }
                    if (line4 != null) {
                        line4!!.background = ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.border_under_bar_high_light
                        )
                    }
                } else {
                    localRegisterRePassword!!.setClearIconVisible(false)
                }
            }
        }
        // All four watchers run the same check, so typing in any field re-evaluates all four
        // fields together.
        localRegisterPhone!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {
                // The parameter is shadowed, and each level reads a field's current text directly,
                // so the result does not depend on which field fired. Example: with phone, code
                // and password filled but repeat empty, the button is grey and unclickable; typing
                // one character into repeat gives it the base background and makes it clickable.
                val editable = localRegisterPhone!!.text
                if (editable != null && editable.length > 0) {
                    val editable = localRegisterGuard!!.text
                    if (editable != null && editable.length > 0) {
                        val editable = localRegisterPassword!!.text
                        if (editable != null && editable.length > 0) {
                            val editable = localRegisterRePassword!!.text
                            if (editable != null && editable.length > 0) {
                                registbtn!!.background  = ContextCompat.getDrawable(
                                    applicationContext,
                                    R.drawable.shape_corner_base
                                )
                                registbtn!!.isClickable = true
                                // Returning here skips the disabling branch below. That branch
                                // runs whenever any of the four fields has null or empty text.
                                return
                            }
                        }
                    }
                }
                registbtn!!.background = ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.shape_corner_grey
                )
                registbtn!!.isClickable = false
            }
        })
        // Identical to the phone watcher, attached to the code field.
        localRegisterGuard!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {
                val editable = localRegisterPhone!!.text
                if (editable != null && editable.length > 0) {
                    val editable = localRegisterGuard!!.text
                    if (editable != null && editable.length > 0) {
                        val editable = localRegisterPassword!!.text
                        if (editable != null && editable.length > 0) {
                            val editable = localRegisterRePassword!!.text
                            if (editable != null && editable.length > 0) {
                                registbtn!!.background  = ContextCompat.getDrawable(
                                    applicationContext,
                                    R.drawable.shape_corner_base
                                )
                                registbtn!!.isClickable = true
                                return
                            }
                        }
                    }
                }
                registbtn!!.background = ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.shape_corner_grey
                )
                registbtn!!.isClickable = false
            }
        })
        // Identical to the phone watcher, attached to the password field.
        localRegisterPassword!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {
                val editable = localRegisterPhone!!.text
                if (editable != null && editable.length > 0) {
                    val editable = localRegisterGuard!!.text
                    if (editable != null && editable.length > 0) {
                        val editable = localRegisterPassword!!.text
                        if (editable != null && editable.length > 0) {
                            val editable = localRegisterRePassword!!.text
                            if (editable != null && editable.length > 0) {
                                registbtn!!.background  = ContextCompat.getDrawable(
                                    applicationContext,
                                    R.drawable.shape_corner_base
                                )
                                registbtn!!.isClickable = true
                                return
                            }
                        }
                    }
                }
                registbtn!!.background = ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.shape_corner_grey
                )
                registbtn!!.isClickable = false
            }
        })
        // Identical to the phone watcher, attached to the repeat-password field.
        localRegisterRePassword!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            override fun afterTextChanged(editable: Editable) {
                val editable = localRegisterPhone!!.text
                if (editable != null && editable.length > 0) {
                    val editable = localRegisterGuard!!.text
                    if (editable != null && editable.length > 0) {
                        val editable = localRegisterPassword!!.text
                        if (editable != null && editable.length > 0) {
                            val editable = localRegisterRePassword!!.text
                            if (editable != null && editable.length > 0) {
                                registbtn!!.background  = ContextCompat.getDrawable(
                                    applicationContext,
                                    R.drawable.shape_corner_base
                                )
                                registbtn!!.isClickable = true
                                return
                            }
                        }
                    }
                }
                registbtn!!.background = ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.shape_corner_grey
                )
                registbtn!!.isClickable = false
            }
        })
    }

    /**
     * Any menu item closes this screen, calls finish on each activity held in GodFinger.activity,
     * and returns true to mark the item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        finish()
        for (activity in GodFinger.activity) {
            activity.finish()
        }
        return true
    }

    /**
     * Starts the register button unclickable. Only the text watchers make it clickable, once all
     * four fields have text.
     */
    override fun setupEvents() {
        super.setupEvents()
        registbtn!!.isClickable = false
    }

    /**
     * Routes clicks by view id. The eye icon and its line view both toggle the same password
     * field.
     */
    fun onClick(v: View) {
        when (v.id) {
            R.id.agreementRuleRgt -> agreeBoxAgreement()

            R.id.privacyRuleRgt -> agreeBoxPrivacy()

            R.id.register_btn -> regist()

            R.id.show_pwd_reg -> setPasswordVisibility()

            R.id.show_pwd_reg_line -> setPasswordVisibility()

            R.id.register_back -> registBack()

            R.id.show_pwd_again_reg -> setPasswordAgainVisibility()

            R.id.show_pwd_again_reg_line -> setPasswordAgainVisibility()

            R.id.identify_btn -> {
                // The phone checks for sending a code come first. Empty text shows ng_no_tel, and
                // text that StringUtils.isNumeric rejects shows login_num. Each case hides
                // info_reg and shows err_reg.
                if (localRegisterPhone!!.text.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.err_reg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.info_reg).visibility = View.GONE
                    findViewById<TextView>(R.id.err_reg).text =
                        resources.getString(R.string.ng_no_tel)
                    return
                }
                if (!StringUtils.isNumeric(localRegisterPhone!!.text.toString())) {
                    findViewById<TextView>(R.id.err_reg).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.info_reg).visibility = View.GONE
                    findViewById<TextView>(R.id.err_reg).text =
                        resources.getString(R.string.login_num)
                    return
                }
                // The number sent is the one produced by TrimGetUtils.getPhoneNum, not the raw
                // text checked above. If that result is empty, the else branch shows ng_no_tel
                // through refreshUI.
                if (localRegisterPhone != null && TrimGetUtils.getPhoneNum(localRegisterPhone!!).isNotEmpty()) {
                    // Disabled before the request so it cannot be pressed again. After success it
                    // is enabled only when the countdown ends; after a failure it is enabled at
                    // once.
                    identifyBtn?.isEnabled = false
                    OkHttpClientUtil.sendVerification(
                        applicationContext,
                        TrimGetUtils.getPhoneNum(localRegisterPhone!!),
                        object : NetworkCallback {
                            override fun onNetworkSuccess(url: String, data: JSONObject) {
                                // An empty message with apiType 0 selects the countdown branch of
                                // refreshUI, which posts its work with runOnUiThread.
                                refreshUI("", 0)
                            }

                            override fun onNetworkFail(
                                url: String,
                                msg: String,
                                responseCode: Int
                            ) {
                                // Runs the button change through runOnUiThread whatever thread the
                                // callback uses; refreshUI then shows msg in the error line.
                                runOnUiThread { identifyBtn?.isEnabled = true }
                                refreshUI(msg, 0)
                            }
                        })
                    // When the stored loading flag is "1", a countdown starts right away without
                    // waiting for the network reply. The flag is then cleared, so a later press
                    // does not take this branch until the flag is set again.
                    if (SharedPrefs.getLoadingOver(this@RegisterActivity) == "1") {
                        // The same 60-second countdown as in refreshUI.
                        object : CountDownTimer(60000, 1000) {
                            override fun onTick(ms:Long){
                                // Integer division truncates, so ms = 45500 shows 45 followed by
                                // the identify_after text.
                                findViewById<TextView>(R.id.identify_btn).text =
                                    (ms / 1000).toString() + this@RegisterActivity.resources.getString(
                                        R.string.identify_after
                                    )
                            }
                            override fun onFinish() {
                                findViewById<TextView>(R.id.identify_btn).text =
                                    this@RegisterActivity.resources.getString(R.string.identify_txt)
                                identifyBtn?.isEnabled = true
                            }
                        }.start()
                        SharedPrefs.setLoadingOver(this@RegisterActivity, "")
                    }
                    return
                } else {
                    val errMsg = resources.getString(R.string.ng_no_tel)
                    refreshUI(errMsg,0)
                }
            }
        }
    }

    /**
     * Resets the loading flag to empty whenever this screen is destroyed, so the checks in onClick
     * and onOver never read a "1" left by it. It also removes the activity from the base class's
     * manager.
     */
    override fun onDestroy() {
        super.onDestroy()
        SharedPrefs.setLoadingOver(applicationContext, "")
        baseActivityManager?.removeActivity(this)
    }

    /**
     * A stored flag of "1" closes the screen. Any other stored value is shown as the error text,
     * with info_reg hidden.
     */
    override fun onOver() {
        if (SharedPrefs.getLoadingOver(applicationContext) == "1") {
            finish()
            return
        }
        findViewById<TextView>(R.id.err_reg).visibility = View.VISIBLE
        findViewById<TextView>(R.id.info_reg).visibility = View.GONE
        findViewById<TextView>(R.id.err_reg).text =
            SharedPrefs.getLoadingOver(applicationContext)
    }

    /**
     * Runs the base class's handling and then closes this screen.
     */
    override fun registBack() {
        super.registBack()
        finish()
    }

    /**
     * Validates in a fixed order and stops at the first failure, writing its message to err_reg
     * and hiding info_reg. The order is: phone empty, phone not numeric, code empty, password
     * fields absent, password empty, passwords differ, weak password, agreement unchecked. Only
     * when every check passes does it show the progress bar, dim the window and start the task.
     */
    override fun regist() {
        super.regist()
        // Each value is null only when its field is null. The TrimGetUtils helpers produce the
        // strings that the checks below test.
        val password = localRegisterPassword?.let { TrimGetUtils.getPassword(it) }
        val password2 = localRegisterRePassword?.let { TrimGetUtils.getPassword(it) }
        val trim = localRegisterPhone?.let { TrimGetUtils.getPhoneNum(it) }
        val trim2 = localRegisterGuard?.let { TrimGetUtils.getIdentify(it) }



        if (trim != null && trim.isEmpty()) {
            findViewById<TextView>(R.id.err_reg).visibility = View.VISIBLE
            findViewById<TextView>(R.id.info_reg).visibility = View.GONE
            findViewById<TextView>(R.id.err_reg).text = resources.getString(R.string.ng_no_tel)
            return
        }
        if(!StringUtils.isNumeric(trim!!)){
            findViewById<TextView>(R.id.err_reg).visibility = View.VISIBLE
            findViewById<TextView>(R.id.info_reg).visibility = View.GONE
            findViewById<TextView>(R.id.err_reg).text = resources.getString(R.string.login_num)
            return
        }

        if (trim2 != null && trim2.isEmpty()) {
            findViewById<TextView>(R.id.err_reg).visibility = View.VISIBLE
            findViewById<TextView>(R.id.info_reg).visibility = View.GONE
            findViewById<TextView>(R.id.err_reg).text = resources.getString(R.string.ng_no_cer)
            return
        }

        // Without both password fields there is nothing to check or submit
        if (password == null || password2 == null) {
            return
        }

        // An empty repeat password counts as missing only while the repeat row is visible. With
        // the row hidden, an empty repeat password and a non-empty password pass this check and
        // then fail the mismatch check below with ng_pw_diff.
        if (password.isEmpty() || (password2.isEmpty() && linearLayout!!.visibility == View.VISIBLE)) {
            findViewById<TextView>(R.id.err_reg).visibility = View.VISIBLE
            findViewById<TextView>(R.id.info_reg).visibility = View.GONE
            findViewById<TextView>(R.id.err_reg).text = resources.getString(R.string.ng_no_pw)
            return
        }

        // != on Kotlin strings compares content, so two separately read but equal strings pass.
        if (password != password2) {
            findViewById<TextView>(R.id.err_reg).visibility = View.VISIBLE
            findViewById<TextView>(R.id.info_reg).visibility = View.GONE
            findViewById<TextView>(R.id.err_reg).text = resources.getString(R.string.ng_pw_diff)
            return
        }

        // StrongPwdValidator.isValidPwd returns a message. Any non-empty result means the password
        // failed, and that message is shown as it is.
        if (StrongPwdValidator.isValidPwd(applicationContext, password).isNotEmpty()) {
            findViewById<TextView>(R.id.err_reg).visibility = View.VISIBLE
            findViewById<TextView>(R.id.info_reg).visibility = View.GONE
            findViewById<TextView>(R.id.err_reg).text = StrongPwdValidator.isValidPwd(applicationContext, password)
            return
        }

        if (StrongPwdValidator.isValidPwd(applicationContext, password2).isNotEmpty()) {
            findViewById<TextView>(R.id.err_reg).visibility = View.VISIBLE
            findViewById<TextView>(R.id.info_reg).visibility = View.GONE
            findViewById<TextView>(R.id.err_reg).text = StrongPwdValidator.isValidPwd(applicationContext, password2)
            return
        }

        // The agreement checkbox is read from the layout at submit time; if it is unchecked,
        // login_agreen is shown.
        if (!findViewById<CheckBox>(R.id.agreeBox).isChecked) {
            findViewById<TextView>(R.id.err_reg).visibility = View.VISIBLE
            findViewById<TextView>(R.id.info_reg).visibility = View.GONE
            findViewById<TextView>(R.id.err_reg).text = resources.getString(R.string.login_agreen)
            return
        }
        // The progress bar appears and the window fades from alpha 1 to 0.5 before the task
        // starts.
        findViewById<ProgressBar>(R.id.mProgressBarLogin).visibility = View.VISIBLE
        dimBackground(1f, 0.5f)

        // The task receives the listener, progress bar, window, context and err view. It also gets
        // tel, pw and identify read straight from the layout's text rather than from the
        // TrimGetUtils values checked above, plus the three intent extras.
        MyAsyncTaskReg().apply {
            setOnOverListener(this@RegisterActivity)
            progressBar = findViewById(R.id.mProgressBarLogin)
            window = this@RegisterActivity.window
            context = this@RegisterActivity
            tel = findViewById<ClearEditText>(R.id.register_tel).text.toString()
            pw = findViewById<ClearEditText>(R.id.register_pw).text.toString()
            identify = findViewById<ClearEditText>(R.id.identify_code).text.toString()
            nickName = this@RegisterActivity.nickName!!
            uid = this@RegisterActivity.uid!!
            headImg = this@RegisterActivity.headImg!!
            err = findViewById<TextView>(R.id.err_reg)
        }.execute()
    }

    /**
     * Animates the window's alpha from `from` to `to` over 500 ms. Each frame copies the
     * attributes, sets alpha to the animated value and assigns them back; the assignment is what
     * makes the window apply the new alpha.
     */
    private fun dimBackground(from: Float, to: Float) {
        val window = this@RegisterActivity.window
        val valueAnimator = ValueAnimator.ofFloat(from, to)
        valueAnimator.duration = 500
        valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val attributes = window.attributes
                attributes.alpha = animation.animatedValue as Float
                window.attributes = attributes
            }
        })
        valueAnimator.start()
    }

    /**
     * Each press flips the icon's selected state and sets the matching input type, so the two stay
     * paired: selected goes with 0x00000090, not selected with 0x00000081.
     */
    fun setPasswordVisibility() {
        if (!showPwd!!.isSelected) {
            showPwd!!.isSelected = true
            localRegisterPassword!!.inputType = 0x00000090
        } else {
            showPwd!!.isSelected = false
            localRegisterPassword!!.inputType = 0x00000081
        }
    }

    /**
     * The same toggle for the repeat-password field and its own icon, independent of the first
     * toggle.
     */
    fun setPasswordAgainVisibility() {
        if (!showPwdCheck!!.isSelected) {
            showPwdCheck!!.isSelected = true
            localRegisterRePassword!!.inputType = 0x00000090
        } else {
            showPwdCheck!!.isSelected = false
            localRegisterRePassword!!.inputType = 0x00000081
        }
    }

    /**
     * Shows the agreement text in an OverLayWindow dialog. Any fragment tagged "1" is first
     * removed with commitNow. executePendingTransactions then makes the show take effect
     * immediately rather than later.
     */
    private fun agreeBoxAgreement() {
        val content = resources.getString(R.string.agreement)
        val dialog = OverLayWindow(content)
        val tag = "1"
        supportFragmentManager.findFragmentByTag(tag)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitNow()
        }
        dialog.show(supportFragmentManager, "2")
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * Same as agreeBoxAgreement, but with the privacy text.
     */
    private fun agreeBoxPrivacy() {
        val content = resources.getString(R.string.privacy)
        val dialog = OverLayWindow(content)
        val tag = "1"
        supportFragmentManager.findFragmentByTag(tag)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitNow()
        }
        dialog.show(supportFragmentManager, "2")
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * Shows msg in the error line when it is non-empty. An empty msg with apiType 0 means the code
     * was sent, and starts a 60-second countdown in the identify_btn view.
     */
    fun refreshUI(msg:String,apiType:Int){
        // A non-empty msg wins whatever the apiType. It only updates the error line and starts no
        // countdown.
        if (msg.isNotEmpty()) {
            runOnUiThread {
                findViewById<TextView>(R.id.err_reg).visibility = View.VISIBLE
                findViewById<TextView>(R.id.info_reg).visibility = View.GONE
                findViewById<TextView>(R.id.err_reg).text =
                    msg
            }
        }else{
            // Any apiType other than 0 with an empty msg does nothing.
            if(apiType == 0) {
                runOnUiThread {
                    // The timer is created inside runOnUiThread, so its callbacks run on the main
                    // looper and may touch views. It runs 60000 ms in total and ticks every 1000
                    // ms.
                    object :CountDownTimer(60000,1000){
                        override fun onTick(ms:Long){
                            findViewById<TextView>(R.id.identify_btn).text=
                                (ms/1000).toString()+resources.getString(R.string.identify_after)
                        }
                        override fun onFinish(){
                            findViewById<TextView>(R.id.identify_btn).text =
                                resources.getString(R.string.identify_txt)
                            // Enables the button again; onClick disabled it before the code
                            // request.
                            identifyBtn?.isEnabled = true
                        }
                    }.start()
                }
            }
        }
    }
}
