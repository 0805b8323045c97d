/*
 * Sends a phone number and an SMS-style verification code to the server through OkHttpClientUtil,
 * together with the nick, headImg and openId extras of the launching Intent. The user first
 * requests a code, which on success starts a 60-second resend countdown, then submits phone and
 * code. Both requests report through a NetworkCallback whose outcome funnels into refreshUI. A
 * successful bind stores the returned token and user data, opens MainActivity and finishes every
 * activity registered in GodFinger. Text watchers keep the bind button grey and unclickable until
 * both fields hold text, and focus listeners move the underline highlight between the two fields.
 */
package com.minovan.contact.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.minovan.contact.MainActivity
import com.minovan.contact.R
import com.minovan.contact.base.BaseActivity
import com.minovan.contact.bean.UserBean
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.StringUtils
import com.minovan.contact.widget.ClearEditText
import com.minovan.contact.widget.GodFinger

import org.json.JSONObject

class PhoneBindActivity : BaseActivity() {

    /**
     * Registering with GodFinger before initViews lets the bind success handler finish this screen
     * along with the others. The !! on supportActionBar throws if the theme provides no action
     * bar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = layoutInflater.inflate(R.layout.phone_bind, null)
        supportActionBar!!.hide()
        setContentView(view)
        GodFinger.addActivity(this)
        initViews()
    }

    /**
     * All wiring reads views by id at the moment an event fires rather than caching them, so each
     * listener sees the current field contents.
     */
    override fun initViews() {
        super.initViews()

        val loginBtn: Button? = findViewById(R.id.bind_btn)
        if (loginBtn != null) {
            loginBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The code field is checked first, so an empty code reports bind_empty even
                    // when the phone is also invalid. Only after that is the phone run through
                    // StringUtils.isNumeric.
                    val inputCode: ClearEditText = findViewById(R.id.login_verification_tv)
                    if (inputCode.text.isNullOrEmpty()) {
                        val viewById: TextView = findViewById(R.id.err_login)
                        viewById.setText(resources.getString(R.string.bind_empty))
                    } else {
                        val myPhoneTxt: ClearEditText = findViewById(R.id.my_phone)
                        if (!StringUtils.isNumeric(myPhoneTxt.text.toString())) {
                            val viewById: TextView = findViewById(R.id.err_login)
                            viewById.setText(resources.getString(R.string.login_num))
                        } else {
                            val viewById: TextView = findViewById(R.id.err_login)
                            // Clearing the error line before the request means any later text
                            // there comes from refreshUI on failure.
                            viewById.setText("")

                            val progressBar: ProgressBar = findViewById(R.id.mProgressBarLogin)
                            progressBar.visibility = View.VISIBLE

                            // getStringExtra yields null for any extra the caller did not put, and
                            // those nulls are passed straight to bindPhoneNumber.
                            val nick = getIntent().getStringExtra("nick")
                            val headImg = getIntent().getStringExtra("headImg")
                            val openId = getIntent().getStringExtra("openId")

                            // Argument order is context, phone, nick, code, headImg, openId,
                            // callback; phone and code are read again from the fields here, not
                            // from the locals above.
                            OkHttpClientUtil.bindPhoneNumber(applicationContext,
                                findViewById<ClearEditText>(R.id.my_phone).getText().toString(),nick,
                                findViewById<ClearEditText>(R.id.login_verification_tv).getText().toString(),
                                    headImg, openId,
                                object : NetworkCallback {
                                    // refreshUI treats a non-empty msg as an error: it hides the
                                    // progress bar and shows msg on the err_login line.
                                    override fun onNetworkFail(url:String, msg: String, code: Int) {
                                        refreshUI(msg)
                                    }

                                    override fun onNetworkSuccess(url:String,data: JSONObject) {
                                        // The token and user data are saved before MainActivity
                                        // starts, so the next screen can read them from
                                        // SharedPrefs.
                                        saveUserData(data)

                                        val mInfo = Intent(
                                            applicationContext,
                                            MainActivity::class.java
                                        )
                                        startActivity(mInfo)

                                        // GodFinger.activity includes this screen, added in
                                        // onCreate, so the loop closes the bind screen too and
                                        // leaves MainActivity as the visible one.
                                        for (activity in GodFinger.activity) {
                                            activity.finish()
                                        }
                                    }
                                })
                        }
                    }
                }
            })
        }

        val btnSend: Button = findViewById(R.id.bind_btn)
        // setOnClickListener above marks a view clickable, so the button is made unclickable after
        // that call. It stays so until a text watcher sees both fields non-empty.
        btnSend.isClickable = false
        // 验证码
        val verificationTv: TextView? = findViewById(R.id.identify_send)
        if (verificationTv != null) {
            verificationTv.setOnClickListener(object : View.OnClickListener {
                // The check order is: an empty phone shows ng_no_tel, and a non-numeric phone
                // shows login_num. Only a passing number shows the progress bar and requests a
                // code.
                override fun onClick(v: View) {
                    val myPhoneTxt: ClearEditText = findViewById(R.id.my_phone)
                    if (myPhoneTxt.text.isNullOrEmpty()) {
                        val viewById: TextView = findViewById(R.id.err_login)
                        viewById.setText(resources.getString(R.string.ng_no_tel))
                    } else {
                        val myPhoneTxt: ClearEditText = findViewById(R.id.my_phone)
                        if (!StringUtils.isNumeric(myPhoneTxt.text.toString())) {
                            val viewById: TextView = findViewById(R.id.err_login)
                            viewById.setText(resources.getString(R.string.login_num))
                        } else {
                            val viewById: TextView = findViewById(R.id.err_login)
                            viewById.setText("")

                            val progressBar: ProgressBar = findViewById(R.id.mProgressBarLogin)
                            progressBar.visibility = View.VISIBLE

                            OkHttpClientUtil.sendVerification(applicationContext,
                                findViewById<ClearEditText>(R.id.my_phone).getText().toString(),
                                object : NetworkCallback {
                                    override fun onNetworkFail(url:String, msg: String, code: Int) {
                                        refreshUI(msg)
                                    }

                                    override fun onNetworkSuccess(url:String,data: JSONObject) {
                                        // An empty message is refreshUI's signal for success: it
                                        // hides the progress bar and starts the resend countdown.
                                        refreshUI("")
                                    }
                                })
                        }
                    }
                }
            })
        }

        // 手机号输入框
        val numPhoneTxt: ClearEditText? = findViewById(R.id.my_phone)
        // While the phone field has focus, line1 gets the highlighted underline and line2 the
        // plain one, and the clear icon shows. Losing focus only hides the icon. This listener is
        // replaced by the assignment further down.
        numPhoneTxt!!.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus -> // 此处为得到焦点时的处理内容
                if (hasFocus) {
                    val myPhoneTxt: ClearEditText = findViewById(R.id.my_phone)
                    myPhoneTxt.setClearIconVisible(true)
                    val lineOne: LinearLayout? = findViewById(R.id.line1)
                    if (lineOne != null) {
                        lineOne.setBackground(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.border_under_bar_high_light
                            )
                        )
                    }
                    val lineTwo: LinearLayout? = findViewById(R.id.line2)
                    if (lineTwo != null) {
                        lineTwo.setBackground(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.border_under_bar
                            )
                        )
                    }
                } else {
                    // 此处为失去焦点时的处理内容
                    val myPhoneTxt: ClearEditText = findViewById(R.id.my_phone)
                    myPhoneTxt.setClearIconVisible(false)
                }
            }

        findViewById<ClearEditText>(R.id.my_phone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Each edit is passed through StringUtils.stringFilter. If the result differs, the
            // field is rewritten and the cursor moved to its end.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val myPhoneTxt: ClearEditText = findViewById(R.id.my_phone)
                if (!myPhoneTxt.getText().isNullOrEmpty()) {
                    val stringA = findViewById<ClearEditText>(R.id.my_phone).getText().toString()
                    val stringB = StringUtils.stringFilter(stringA)
                    // setText fires this watcher again. The comparison stops that nested call from
                    // writing when the filtered text already equals the field.
                    if (stringA != stringB) {
                        findViewById<ClearEditText>(R.id.my_phone).setText(stringB)
                        findViewById<ClearEditText>(R.id.my_phone).setSelection(stringB.length)
                    }
                }
            }

            // The button is enabled only when both fields are non-empty. For example, phone "138"
            // with an empty code gives shape_corner_grey and unclickable; typing "5" into the code
            // switches it to shape_corner_base and clickable.
            override fun afterTextChanged(s: Editable) {
                val myPhoneTxt: ClearEditText = findViewById(R.id.my_phone)
                if (
                    !myPhoneTxt.getText().isNullOrEmpty()
                    && !findViewById<ClearEditText>(R.id.login_verification_tv).getText().isNullOrEmpty()) {
                    findViewById<Button>(R.id.bind_btn).setBackground(
                        ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.shape_corner_base
                        )
                    )
                    findViewById<Button>(R.id.bind_btn).setClickable(true)
                } else {
                    findViewById<Button>(R.id.bind_btn).setBackground(
                        ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.shape_corner_grey
                        )
                    )
                    findViewById<Button>(R.id.bind_btn).setClickable(false)
                }
            }
        })

        val myPhoneTxt: ClearEditText = findViewById(R.id.my_phone)
        // Because onFocusChangeListener holds a single listener, this assignment is the one that
        // runs for the phone field. Unlike the earlier one, it also clears err_login when focus
        // arrives.
        myPhoneTxt.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus -> // 此处为得到焦点时的处理内容
                if (hasFocus) {
                    val viewById: TextView = findViewById(R.id.err_login)
                    viewById.setText("")
                    // 此处为得到焦点时的处理内容
                    val myPhoneTxt: ClearEditText = findViewById(R.id.my_phone)
                    myPhoneTxt.setClearIconVisible(true)
                    val lineOne: LinearLayout? = findViewById(R.id.line1)
                    if (lineOne != null) {
                        lineOne.setBackground(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.border_under_bar_high_light
                            )
                        )
                    }
                    val lineTwo: LinearLayout? = findViewById(R.id.line2)
                    if (lineTwo != null) {
                        lineTwo.setBackground(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.border_under_bar
                            )
                        )
                    }
                } else {
                    // 此处为失去焦点时的处理内容
                    val myPhoneTxt: ClearEditText = findViewById(R.id.my_phone)
                    myPhoneTxt.setClearIconVisible(false)
                }
            }

        // This second watcher on the phone field repeats the enable rule without filtering. Both
        // watchers run on every edit and reach the same button state.
        findViewById<ClearEditText>(R.id.my_phone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (
                    !findViewById<ClearEditText>(R.id.my_phone).getText().isNullOrEmpty()
                    && !findViewById<ClearEditText>(R.id.login_verification_tv).getText().isNullOrEmpty()) {
                    findViewById<Button>(R.id.bind_btn).setBackground(
                        ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.shape_corner_base
                        )
                    )
                    findViewById<Button>(R.id.bind_btn).setClickable(true)
                } else {
                    findViewById<Button>(R.id.bind_btn).setBackground(
                        ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.shape_corner_grey
                        )
                    )
                    findViewById<Button>(R.id.bind_btn).setClickable(false)
                }
            }
        })

        // 验证码输入框
        val usernameTxt: ClearEditText = findViewById<ClearEditText>(R.id.login_verification_tv)
        // Focus on the code field mirrors the phone field's handler with the highlights swapped:
        // line2 is highlighted and line1 plain, and any error text is cleared.
        usernameTxt.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus -> // 此处为得到焦点时的处理内容
                if (hasFocus) {
                    val viewById: TextView = findViewById(R.id.err_login)
                    viewById.setText("")

                    val usernameTxt: ClearEditText =
                        findViewById(R.id.login_verification_tv)
                    usernameTxt.setClearIconVisible(true)
                    val lineOne: LinearLayout? = findViewById(R.id.line1)
                    if (lineOne != null) {
                        lineOne.setBackground(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.border_under_bar
                            )
                        )
                    }
                    val lineTwo: LinearLayout? = findViewById(R.id.line2)
                    if (lineTwo != null) {
                        lineTwo.setBackground(
                            ContextCompat.getDrawable(
                                applicationContext,
                                R.drawable.border_under_bar_high_light
                            )
                        )
                    }
                } else {
                    // 此处为失去焦点时的处理内容
                    val usernameTxt: ClearEditText =
                        findViewById(R.id.login_verification_tv)
                    usernameTxt.setClearIconVisible(false)
                }
            }

        findViewById<ClearEditText>(R.id.login_verification_tv).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // The same filter-and-rewrite step as for the phone, applied to the verification code
            // with the same guard against rewriting unchanged text.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val usernameTxt: ClearEditText =
                    findViewById(R.id.login_verification_tv)
                if (!usernameTxt.getText().isNullOrEmpty()) {
                    val stringA =
                        findViewById<ClearEditText>(R.id.login_verification_tv).getText()
                            .toString()
                    val stringB = StringUtils.stringFilter(stringA)
                    if (stringA != stringB) {
                        findViewById<ClearEditText>(R.id.login_verification_tv).setText(stringB)
                        findViewById<ClearEditText>(R.id.login_verification_tv).setSelection(stringB.length)
                    }
                }
            }

            // Because this watcher re-evaluates the enable rule, the button state follows edits to
            // the code field as well as the phone field.
            override fun afterTextChanged(s: Editable) {
                val myPhoneTxt: ClearEditText = findViewById(R.id.my_phone)
                if (
                    !myPhoneTxt.getText().isNullOrEmpty()
                    && !findViewById<ClearEditText>(R.id.login_verification_tv).getText().isNullOrEmpty()) {
                    findViewById<Button>(R.id.bind_btn).setBackground(
                        ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.shape_corner_base
                        )
                    )
                    findViewById<Button>(R.id.bind_btn).setClickable(true)
                } else {
                    findViewById<Button>(R.id.bind_btn).setBackground(
                        ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.shape_corner_grey
                        )
                    )
                    findViewById<Button>(R.id.bind_btn).setClickable(false)
                }
            }
        })
    }



    /**
     * Toggles showpwd's selected state and sets one of two input types on the field accordingly,
     * so each call flips between the two.
     */
    private fun setPasswordAgainVisibility(
        password: ClearEditText, showpwd: ImageView
    ) {
        if (!showpwd.isSelected()) {
            showpwd.setSelected(true)
            password.inputType = 0x00000090
        } else {
            showpwd.setSelected(false)
            password.inputType = 0x00000081
        }
    }

    /**
     * The empty value is passed to SharedPrefs.setLoadingOver on every destroy, including the one
     * caused by the finish loop after a successful bind.
     */
    override fun onDestroy() {
        super.onDestroy()
        SharedPrefs.setLoadingOver(applicationContext, "")
    }

    /**
     * Callable from any thread that delivers a network callback, since both branches post their
     * view changes with runOnUiThread.
     */
    public fun refreshUI(msg: String) {
        if (msg.length > 0) {
            runOnUiThread(object : Runnable {
                override fun run() {
                    val progressBar: ProgressBar = findViewById(R.id.mProgressBarLogin)
                    progressBar.visibility = View.INVISIBLE
                    val viewById: TextView = findViewById(R.id.err_login)
                    viewById.setText(
                        msg
                    )
                }
            })
        } else {
            // 开启倒计时
            runOnUiThread(object : Runnable {
                override fun run() {
                    val progressBar: ProgressBar = findViewById(R.id.mProgressBarLogin)
                    progressBar.visibility = View.INVISIBLE
                    // The timer runs for 60000 ms with a tick each 1000 ms. identify_send is
                    // disabled on each tick and re-enabled only in onFinish, so a new code cannot
                    // be requested during the countdown.
                    object : CountDownTimer(60000, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            val button: TextView = findViewById(R.id.identify_send)
                            button.setEnabled(false)
                            // Whole seconds are obtained by integer division. For example, 42300
                            // ms remaining gives 42, shown followed by the identify_after string.
                            val finish = (millisUntilFinished / 1000).toString() + resources.getString(
                                R.string.identify_after)
                            val buttonTxt: TextView = findViewById(R.id.identify_send)
                            buttonTxt.setText(finish)
                        }

                        override fun onFinish() {
                            // When the countdown ends, the button is re-enabled and its original
                            // identify_txt label is restored.
                            val button: TextView = findViewById(R.id.identify_send)
                            button.setEnabled(true)
                            val buttonTxt: TextView = findViewById(R.id.identify_send)
                            buttonTxt.setText(
                                resources.getString(R.string.identify_txt)
                            )
                        }
                    }.start()
                }
            })
        }
    }

    public fun saveUserData(dataJson: JSONObject) {
        // optString returns an empty string when accessToken is absent, so a token is always
        // written, possibly empty.
        SharedPrefs.setToken(this, dataJson.optString("accessToken"))
        // 缓存用户信息
        UserBean.saveSharedPrefsJson(applicationContext, dataJson)

        // The toast is posted to the UI thread because saveUserData runs inside the network
        // success callback.
        runOnUiThread(object : Runnable {
            override fun run() {
                Toast.makeText(this@PhoneBindActivity,resources.getString(R.string.userdetail_wechat_bind_success),Toast.LENGTH_LONG).show();

            }
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Consuming the back key keeps the user on this screen. Other keys return false without
        // calling super, leaving them unhandled here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return false
    }

}
