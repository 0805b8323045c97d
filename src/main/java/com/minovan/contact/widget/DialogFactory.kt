/*
 * Builds and runs a bottom-anchored account dialog whose rows are shown or hidden by a numeric
 * type: 1 edits the nickname, 3 changes the password using the old one, 4 checks a verification
 * code sent to the stored mobile, 5 sets a new password without the old one, and 0 and 2 only
 * switch rows, with 2 also able to request a code for a typed phone number. showDialog must run
 * first: it inflates R.layout.dialog_layout, binds every view field, calls initViews for the type,
 * stores the type in targetNum and only then wires listeners in setupEvents. Clicks go to onClick,
 * which checks the input, writes any failure into the error text, and otherwise calls
 * OkHttpClientUtil with a NetworkCallback. Each callback passes its message and an apiType code to
 * refreshUI. On the activity's UI thread, refreshUI then shows the message, starts a 60-second
 * resend countdown held in mTimer, or dismisses the dialog and notifies OnDialogListener.
 */
package com.minovan.contact.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.minovan.contact.R
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.StringUtils
import com.minovan.contact.util.StrongPwdValidator

import org.json.JSONObject

/**
 * The View base class supplies context, resources and windowToken, while the visible UI lives in
 * the separate Dialog that showDialog builds. This object is also the single click listener for
 * every button in that dialog, and onClick tells the buttons apart by view id.
 */
class DialogFactory(context: Context) : View(context), View.OnClickListener {

    /**
     * Every view field below is null until showDialog binds it from the dialog layout. Members
     * that dereference these fields with !! throw if they are called before showDialog.
     */
    private var titleTv: TextView? = null
    private var go: TextView? = null
    /**
     * The public getters with private setters let callers read the bound input fields, while only
     * this class rebinds them on each showDialog.
     */
    var usernameEdt: ClearEditText? = null
        private set
    var phoneEdt: ClearEditText? = null
        private set
    var phoneF: TextView? = null
        private set
    var identifyEdt: ClearEditText? = null
        private set
    var oldPasswordEdt: ClearEditText? = null
        private set
    var newPasswordEdt: ClearEditText? = null
        private set
    var checkPasswordEdt: ClearEditText? = null
        private set
    private var linearLine1: LinearLayout? = null
    private var linearLine2: LinearLayout? = null
    private var linearLine3: LinearLayout? = null
    private var linearLineF: LinearLayout? = null
    private var linearLineW: LinearLayout? = null
    private var linearLineOld: LinearLayout? = null
    private var linearLineNew: LinearLayout? = null
    private var linearLineTel: LinearLayout? = null
    private var determineBtn: Button? = null
    private var dismissBtn: Button? = null
    var identifySend: TextView? = null
        private set
    var identifySendF: TextView? = null
        private set
    var identifyF: ClearEditText? = null
        private set
    var error: TextView? = null
        private set
    private var linearLayout: LinearLayout? = null
    private var showPwdOld: ImageView? = null
    private var showPwd: ImageView? = null
    private var showPwdCheck: ImageView? = null
    var rule: TextView? = null
        private set
    /**
     * Holds the one running resend countdown. Every code path cancels and nulls the old timer
     * before starting another, and the dismiss button and the dismiss listener cancel it too, so
     * no tick writes into a closed dialog.
     */
    var mTimer: CountDownTimer? = null

    /**
     * Called after a successful submit closes the dialog. Every call shown passes 1 as position
     * and the completed type (targetNum) as dialogView.
     */
    interface OnDialogListener {
        fun onDialog(v: DialogInterface?, position: Int, dialogView: Int)
    }

    private var onDialogListener: OnDialogListener? = null

    /**
     * Set by initViews. refreshUI and hideKeyboard reach the UI thread and the input method
     * service through it, so while it is null their UI work is skipped.
     */
    private var activity: AppCompatActivity? = null
    /**
     * Set to the chosen type by initViews and put back to -1 by the dismiss button, so -1 means
     * that no type is active.
     */
    private var dialogView = -1
    /**
     * Copy of the type, assigned in showDialog right after initViews. The submit branch of onClick
     * and every listener notification read it.
     */
    private var targetNum = -1
    /**
     * Each showDialog call replaces this with a new Dialog, and all view fields are rebound to
     * that dialog's views.
     */
    private var dialog: Dialog? = null

    fun setOnDialogListener(onDialogListener: OnDialogListener?) {
        this.onDialogListener = onDialogListener
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The timer is cancelled before dismissing so that its callbacks stop touching the
            // views. The dismiss listener set in showDialog repeats this cancel for dismissals
            // that do not come through this button.
            R.id.dismiss_button -> { //取消(关闭)
                if (this.mTimer != null) {
                    this.mTimer!!.cancel()
                    this.mTimer = null
                }
                this.dialog!!.dismiss()
                this.dialogView = -1
            }
            R.id.identify_send -> { //发送验证(修改号码)
                // Clears the previous error before the new check. If phoneEdt is null, the safe
                // call yields null, and toString turns it into the text "null".
                error?.text = ""
                val tel = this.phoneEdt?.text.toString()
                // Only a numeric phone reaches the request. Otherwise the localized hint is shown
                // and nothing is sent.
                if (!StringUtils.isNumeric(tel)) {
                    error!!.text = context.resources.getString(R.string.login_num)
                    return
                }
                // On success, refreshUI code 0 starts the countdown on identifySend. On failure,
                // the server message is shown in the error text.
                OkHttpClientUtil.sendVerification(this.context, tel, object : NetworkCallback {
                    override fun onNetworkSuccess(url: String, data: JSONObject) {
                        refreshUI("", 0)
                    }

                    override fun onNetworkFail(url: String, msg: String, code: Int) {
                        refreshUI(msg, 0)
                    }
                })
            }
            R.id.identify_send_forget -> { //忘记密码验证
                error?.text = ""
                // Uses the mobile stored in SharedPrefs rather than a typed one. A missing value
                // becomes the text "null" through toString.
                val tel = SharedPrefs.getUserMobile(this.context).toString()
                if (!StringUtils.isNumeric(tel)) {
                    error!!.text = context.resources.getString(R.string.login_num)
                    return
                }
                // Code 3 drives the countdown on identifySendF, the send label of the
                // forgot-password rows, instead of identifySend.
                OkHttpClientUtil.sendVerification(this.context, tel, object : NetworkCallback {
                    override fun onNetworkSuccess(url: String, data: JSONObject) {
                        refreshUI("", 3)
                    }

                    override fun onNetworkFail(url: String, msg: String, code: Int) {
                        refreshUI(msg, 3)
                    }
                })
            }
            // Submit branches on targetNum. Only types 1, 3, 4 and 5 have a branch, so for types 0
            // and 2 a tap here does nothing.
            R.id.identify_submit -> {
                if (targetNum == 1) {
                    // The nickname checks run in order: empty, then more than 20 characters, then
                    // emoji. The first failure writes its message and returns, so a 21-character
                    // name stops at the length check.
                    if (this.usernameEdt?.text?.length == 0) {
                        this.error!!.text =
                            this.resources.getString(R.string.ng_no_name)
                        return
                    }
                    if ((this.usernameEdt?.text?.length ?: 0) > 20) {
                        this.error!!.text =
                            this.resources.getString(R.string.ng_tomuch_name)
                        return
                    }
                    val nickname = this.usernameEdt?.text?.toString() ?: ""
                    if (StringUtils.hasEmoji(nickname)) {
                        this.error!!.text =
                            this.resources.getString(R.string.please_input_noemoji)
                        return
                    }
                    // With no stored mobile, no request is sent and no message appears.
                    val mobile = SharedPrefs.getUserMobile(this.context)
                    if (mobile != null) {
                        // resetInfo gets the mobile, the nickname and empty strings for the
                        // remaining fields. Both outcomes go to refreshUI code 5, which on success
                        // saves the name as the display name.
                        OkHttpClientUtil.resetInfo(this.context, mobile, this.usernameEdt?.text?.toString(), "", "", "", "", object : NetworkCallback {
                            override fun onNetworkSuccess(url: String, data: JSONObject) {
                                refreshUI("", 5)
                            }

                            override fun onNetworkFail(url: String, msg: String, code: Int) {
                                refreshUI(msg, 5)
                            }
                        })
                    }
                } else if (targetNum == 3 || targetNum == 5) {
                    // Types 3 and 5 share this branch. Only type 3 requires the old password,
                    // because type 5 hides the old-password row. All three empty-field checks
                    // report the same ng_no_pw message.
                    if (targetNum == 3 && this.oldPasswordEdt?.text?.isEmpty() == true) {
                        this.error!!.text =
                            this.resources.getString(R.string.ng_no_pw)
                        return
                    }
                    if (this.newPasswordEdt?.text?.isEmpty() == true) {
                        this.error!!.text =
                            this.resources.getString(R.string.ng_no_pw)
                        return
                    }
                    if (this.checkPasswordEdt?.text?.isEmpty() == true) {
                        this.error!!.text =
                            this.resources.getString(R.string.ng_no_pw)
                        return
                    }
                    val passWord = this.newPasswordEdt?.text.toString()
                    val passWord2 = this.checkPasswordEdt?.text.toString()
                    // Equality is checked before strength, so a mismatched pair reports ng_pw_diff
                    // even when both passwords are weak.
                    if (passWord != passWord2) {
                        this.error!!.text =
                            this.resources.getString(R.string.ng_pw_diff)
                        return
                    } else if (StrongPwdValidator.isValidPwd(context, this.newPasswordEdt?.text.toString()).isNotEmpty()) {
                        this.error!!.text =
                            this.resources.getString(R.string.password_rule_err)
                        return
                    } else if (targetNum == 3) {
                        //修改密码
                        val mobile = SharedPrefs.getUserMobile(this.context)
                        if (mobile != null) {
                            val oldpwd = this.oldPasswordEdt?.text?.toString()
                            val newpwd = this.newPasswordEdt?.text?.toString()
                            // Type 3 sends the mobile, an empty nickname, the old password and the
                            // new password. Success and failure both use code 4, so success closes
                            // the dialog.
                            OkHttpClientUtil.resetInfo(this.context, mobile, "", oldpwd, newpwd, "", "", object : NetworkCallback {
                                override fun onNetworkSuccess(url: String, data: JSONObject) {
                                    refreshUI("", 4)
                                }

                                override fun onNetworkFail(url: String, msg: String, code: Int) {
                                    refreshUI(msg, 4)
                                }
                            })
                        }
                    } else if (targetNum == 5) {
                        //忘记密码重置
                        val mobile = SharedPrefs.getUserMobile(this.context)
                        if (mobile != null) {
                            val pwd = this.newPasswordEdt?.text?.toString() ?: ""
                            // Type 5 sends only the mobile and the new password. It also uses code
                            // 4, so success closes the dialog in the same way as type 3.
                            OkHttpClientUtil.resetPassword(this.context, mobile, pwd, object : NetworkCallback {
                                override fun onNetworkSuccess(url: String, data: JSONObject) {
                                    refreshUI("", 4)
                                }

                                override fun onNetworkFail(url: String, msg: String, code: Int) {
                                    refreshUI(msg, 4)
                                }
                            })
                        }
                    }
                } else if (targetNum == 4) {
                    //忘记密码验证
                    val password = this.identifyF?.text?.toString() ?: ""
                    // Type 4 checks the text of identifyF against the stored mobile. On success,
                    // code 6 hides the keyboard, dismisses the dialog and notifies the listener
                    // with targetNum 4.
                    val mobile = SharedPrefs.getUserMobile(this.context)
                    if (mobile != null) {
                        OkHttpClientUtil.checkVerification(this.context, mobile, password, object : NetworkCallback {
                            override fun onNetworkSuccess(url: String, data: JSONObject) {
                                refreshUI("", 6)
                            }

                            override fun onNetworkFail(url: String, msg: String, code: Int) {
                                refreshUI(msg, 6)
                            }
                        })
                    }
                }
            }
            // The three eye icons each toggle one password field between plain and masked input.
            R.id.show_pwd_old -> {
                setPasswordOldVisibility() //是否显示文本密文
            }
            R.id.show_pwd_reg -> {
                setPasswordVisibility() //是否显示文本密文
            }
            R.id.show_pwd_again_reg -> {
                setPasswordAgainVisibility() //是否显示文本密文
            }
        }
    }

    /**
     * All types share one layout, so each case sets dialogView and the visibility of the shared
     * rows explicitly. Types 1 and 3 also restyle both buttons. Type 5 is the only case that hides
     * the old-password row and the dismiss button. Types 3 and 5 reveal the rule text, which
     * showDialog hid before this call.
     */
    private fun initViews(type: Int, act: AppCompatActivity) {
        this.activity = act
        when (type) {
            0 -> {
                //注销用户
                titleTv?.text = this.resources.getString(R.string.delete_user)
                this.dialogView = 0
                // Type 0 shows only the go_away text, with every input row hidden.
                this.go!!.visibility = View.VISIBLE
                this.usernameEdt!!.visibility = View.GONE
                this.linearLine1!!.visibility = View.GONE
                this.linearLine2!!.visibility = View.GONE
                this.linearLine3!!.visibility = View.GONE
                this.linearLineF!!.visibility = View.GONE
                this.linearLineW!!.visibility = View.GONE
                this.linearLineTel!!.visibility = View.GONE
            }
            1 -> {
                //修改昵称
                titleTv?.text = this.resources.getString(R.string.nick_reset)
                this.dialogView = 1
                this.go!!.visibility = View.GONE
                this.usernameEdt!!.visibility = View.VISIBLE
                this.linearLine1!!.visibility = View.VISIBLE
                this.linearLine2!!.visibility = View.GONE
                this.linearLine3!!.visibility = View.GONE
                this.linearLineF!!.visibility = View.GONE
                this.linearLineW!!.visibility = View.GONE
                this.linearLineTel!!.visibility = View.GONE
                // The confirm button gets the shape_corner_base fill, and the cancel button gets
                // grey text with the shape_corner_line2 outline.
                determineBtn?.background = if(context != null ) ContextCompat.getDrawable(context, R.drawable.shape_corner_base) else null
                dismissBtn?.setTextColor(Color.parseColor("#ff85849c"))
                dismissBtn?.background = if(context != null ) ContextCompat.getDrawable(context, R.drawable.shape_corner_line2) else null
            }
            2 -> {
                //修改手机
                titleTv?.text = this.resources.getString(R.string.tel_reset)
                this.dialogView = 2
                this.go!!.visibility = View.GONE
                this.usernameEdt!!.visibility = View.GONE
                this.linearLine1!!.visibility = View.GONE
                // Type 2 shows only the phone row, where identify_send requests a code for the
                // typed number.
                this.linearLine2!!.visibility = View.VISIBLE
                this.linearLine3!!.visibility = View.GONE
                this.linearLineF!!.visibility = View.GONE
                this.linearLineW!!.visibility = View.GONE
                this.linearLineTel!!.visibility = View.GONE
            }
            3 -> {
                //修改密码
                titleTv?.text = this.resources.getString(R.string.pw_reset2)
                this.dialogView = 3
                this.go!!.visibility = View.GONE
                this.usernameEdt!!.visibility = View.GONE
                this.linearLine1!!.visibility = View.GONE
                this.linearLine2!!.visibility = View.GONE
                // Type 3 shows the password block, including the old-password row that it never
                // hides.
                this.linearLine3!!.visibility = View.VISIBLE
                this.linearLineF!!.visibility = View.GONE
                this.linearLineW!!.visibility = View.GONE
                this.linearLineTel!!.visibility = View.GONE
                determineBtn?.background = if(context != null ) ContextCompat.getDrawable(context, R.drawable.shape_corner_base) else null
                dismissBtn?.setTextColor(Color.parseColor("#ff85849c"))
                dismissBtn?.background = if(context != null ) ContextCompat.getDrawable(context, R.drawable.shape_corner_line2) else null
                rule!!.visibility = View.VISIBLE
                rule!!.text = this.resources.getString(R.string.password_rule)
            }
            4 -> {
                //忘记密码验证
                val sb = StringBuilder()
                // Masks the stored mobile as its first three characters, four stars, then
                // everything from index 7 on. For example, "13812345678" becomes "138****5678". A
                // null value or one shorter than 7 characters throws here.
                val mob1 = SharedPrefs.getUserMobile(context)!!.substring(0, 3)
                sb.append(mob1).append("****")
                val mob2 = SharedPrefs.getUserMobile(context)!!.substring(7)
                sb.append(mob2)
                titleTv?.text = this.resources.getString(R.string.pwd_forget)
                phoneF?.text = sb.toString()
                this.dialogView = 4
                this.go!!.visibility = View.GONE
                this.usernameEdt!!.visibility = View.GONE
                this.linearLine1!!.visibility = View.GONE
                this.linearLine2!!.visibility = View.GONE
                this.linearLine3!!.visibility = View.GONE
                // Type 4 shows the forgot-password code row, a warning row and the masked
                // telephone row.
                this.linearLineF!!.visibility = View.VISIBLE
                this.linearLineW!!.visibility = View.VISIBLE
                this.linearLineTel!!.visibility = View.VISIBLE
                // The confirm button is relabelled next_step, because this type only checks the
                // code before closing.
                determineBtn?.text = this.resources.getString(R.string.next_step)
            }
            5 -> {
                titleTv?.text = this.resources.getString(R.string.pwd_forget)
                dialogView = 5
                go!!.visibility = View.GONE
                usernameEdt!!.visibility = View.GONE
                linearLine1!!.visibility = View.GONE
                linearLine2!!.visibility = View.GONE
                // Type 5 reuses the password block, but the old-password row inside it is hidden,
                // matching the submit branch that skips the old-password check.
                linearLine3!!.visibility = View.VISIBLE
                linearLineOld!!.visibility = View.GONE
                linearLineF!!.visibility = View.GONE
                linearLineW!!.visibility = View.GONE
                linearLineTel!!.visibility = View.GONE
                dismissBtn?.visibility = View.GONE
                rule!!.visibility = View.VISIBLE
                rule!!.text = resources.getString(R.string.password_rule)
            }
        }
    }

    /**
     * Must run after showDialog has bound the views, since each listener is attached with !!.
     * Every focus listener shows the clear icon and the shape_corner_line4 outline on its row
     * while the field has focus, and restores shape_corner_line2 when focus leaves.
     */
    private fun setupEvents() {
        this.identifySend!!.setOnClickListener(this)
        this.identifySendF!!.setOnClickListener(this)
        this.determineBtn!!.setOnClickListener(this)
        this.dismissBtn!!.setOnClickListener(this)
        this.showPwdOld!!.setOnClickListener(this)
        this.showPwd!!.setOnClickListener(this)
        this.showPwdCheck!!.setOnClickListener(this)
        this.identifyF!!.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    identifyF!!.setClearIconVisible(true)
                    linearLineF?.background = ContextCompat.getDrawable(context, R.drawable.shape_corner_line4)
                } else {
                    identifyF!!.setClearIconVisible(false)
                    linearLineF?.background = ContextCompat.getDrawable(context, R.drawable.shape_corner_line2)
                }
            }
        }
        this.identifyF!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Passes the code text through StringUtils.stringFilter and writes the result back
                // only when the filter changed something. Moving the cursor to the end keeps
                // typing from jumping to the start after setText.
                if (identifyF!!.text.toString().isNotEmpty()) {
                    var editable = identifyF!!.text.toString()
                    val str: String = StringUtils.stringFilter(editable)
                    // setText fires onTextChanged again. That nested pass writes nothing once the
                    // filtered text equals the current text, which is what ends the repetition.
                    if (editable != str) {
                        identifyF!!.setText(str)
                        //设置新的光标所在位置
                        identifyF!!.setSelection(str.length)
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        this.usernameEdt!!.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    usernameEdt!!.setClearIconVisible(true);
                    linearLine1?.background = ContextCompat.getDrawable(context, R.drawable.shape_corner_line4)
                } else {
                    usernameEdt!!.setClearIconVisible(false);
                    linearLine1?.background = ContextCompat.getDrawable(context, R.drawable.shape_corner_line2)
                }
            }
        }
        this.usernameEdt!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Applies the same filter-and-replace step to the nickname as to the code field,
                // so characters removed by stringFilter never stay in the field.
                if (usernameEdt!!.text.toString().isNotEmpty()) {
                    var editable = usernameEdt!!.text.toString()
                    val str: String = StringUtils.stringFilter(editable)
                    if (editable != str) {
                        usernameEdt!!.setText(str)
                        //设置新的光标所在位置
                        usernameEdt!!.setSelection(str.length)
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        this.oldPasswordEdt!!.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    oldPasswordEdt!!.setClearIconVisible(true);
                    linearLineOld?.background = ContextCompat.getDrawable(context, R.drawable.shape_corner_line4)
                } else {
                    oldPasswordEdt!!.setClearIconVisible(false);
                    linearLineOld?.background = ContextCompat.getDrawable(context, R.drawable.shape_corner_line2)
                }
            }
        }
        this.oldPasswordEdt!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // The password watchers do nothing. The password fields are only checked on submit.
            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

            override fun afterTextChanged(s: Editable) {}
        })
        this.newPasswordEdt!!.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    newPasswordEdt!!.setClearIconVisible(true);
                    linearLineNew?.background = ContextCompat.getDrawable(context, R.drawable.shape_corner_line4)
                } else {
                    newPasswordEdt!!.setClearIconVisible(false);
                    linearLineNew?.background = ContextCompat.getDrawable(context, R.drawable.shape_corner_line2)
                }
            }
        }
        this.newPasswordEdt!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

            override fun afterTextChanged(s: Editable) {}
        })
        this.checkPasswordEdt!!.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    checkPasswordEdt!!.setClearIconVisible(true);
                    // The confirm-password field highlights the register_again_layout row held in
                    // linearLayout, not a row named after the field.
                    linearLayout?.background = ContextCompat.getDrawable(context, R.drawable.shape_corner_line4)
                } else {
                    checkPasswordEdt!!.setClearIconVisible(false);
                    linearLayout?.background = ContextCompat.getDrawable(context, R.drawable.shape_corner_line2)
                }
            }
        }
        this.checkPasswordEdt!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

            override fun afterTextChanged(s: Editable) {}
        })

    }

    /**
     * The icon's selected state records the current mode. When the icon is selected, the
     * new-password field uses the visible-password variation. When it is not, the field uses
     * masked text input, TYPE_CLASS_TEXT combined with the password variation.
     */
    private fun setPasswordVisibility() {
        if (!showPwd!!.isSelected) {
            showPwd!!.isSelected = true
            newPasswordEdt!!.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            showPwd!!.isSelected = false
            newPasswordEdt!!.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        }
    }

    /**
     * Does the same toggle as setPasswordVisibility, for the confirm field and its own icon.
     */
    private fun setPasswordAgainVisibility() {
        if (!showPwdCheck!!.isSelected) {
            showPwdCheck!!.isSelected = true
            checkPasswordEdt!!.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            showPwdCheck!!.isSelected = false
            checkPasswordEdt!!.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        }
    }

    /**
     * Here the selected flag of the old-password field itself, not of its icon, records the mode.
     * This method is public, unlike the other two toggles.
     */
    fun setPasswordOldVisibility() {
        if (!oldPasswordEdt!!.isSelected) {
            oldPasswordEdt!!.isSelected = true
            oldPasswordEdt!!.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            oldPasswordEdt!!.isSelected = false
            oldPasswordEdt!!.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        }
    }

    /**
     * Each call builds a new Dialog, so the views and listeners bound by an earlier call are
     * replaced. type must be one of the cases in initViews for any rows to be switched.
     */
    fun showDialog(type: Int, act: AppCompatActivity) {
        this.dialog = Dialog(context, R.style.ThemeOverlay_AppCompat_Dialog)
        dialog!!.show()
        // The content is set right after show, so the findViewById calls below resolve against
        // this dialog's layout. Any id missing from that layout leaves a null field, which later
        // !! uses throw on.
        dialog!!.setContentView(R.layout.dialog_layout)

        this.titleTv = dialog!!.findViewById(R.id.dialog_title) as TextView?
        this.go =  dialog!!.findViewById(R.id.go_away) as TextView?
        this.usernameEdt = dialog!!.findViewById(R.id.user_name) as ClearEditText?
        this.phoneEdt = dialog!!.findViewById(R.id.number_edt) as ClearEditText?
        this.phoneF = dialog!!.findViewById(R.id.tel_num) as TextView?
        this.identifyEdt = dialog!!.findViewById(R.id.identify_edit) as ClearEditText?
        this.oldPasswordEdt = dialog!!.findViewById(R.id.old_password) as ClearEditText?
        this.newPasswordEdt = dialog!!.findViewById(R.id.new_password) as ClearEditText?
        this.checkPasswordEdt = dialog!!.findViewById(R.id.checked_password) as ClearEditText?
        this.linearLine1 = dialog!!.findViewById(R.id.line1) as LinearLayout?
        this.linearLine2 = dialog!!.findViewById(R.id.line2) as LinearLayout?
        this.linearLine3 = dialog!!.findViewById(R.id.line3) as LinearLayout?
        this.linearLineF = dialog!!.findViewById(R.id.forget) as LinearLayout?
        this.linearLineW = dialog!!.findViewById(R.id.line_warning) as LinearLayout?
        this.linearLineOld = dialog!!.findViewById(R.id.old_pw_line) as LinearLayout?
        this.linearLineNew = dialog!!.findViewById(R.id.new_pw_line) as LinearLayout?
        this.linearLineTel = dialog!!.findViewById(R.id.telephone) as LinearLayout?
        this.determineBtn = dialog!!.findViewById(R.id.identify_submit) as Button?
        this.dismissBtn = dialog!!.findViewById(R.id.dismiss_button) as Button?
        this.identifySend = dialog!!.findViewById(R.id.identify_send) as TextView?
        this.identifySendF = dialog!!.findViewById(R.id.identify_send_forget) as TextView?
        this.identifyF = dialog!!.findViewById(R.id.identify_forget) as ClearEditText?
        this.linearLayout = dialog!!.findViewById(R.id.register_again_layout) as LinearLayout?
        this.showPwdOld = dialog!!.findViewById(R.id.show_pwd_old) as ImageView?
        this.showPwd = dialog!!.findViewById(R.id.show_pwd_reg) as ImageView?
        this.showPwdCheck = dialog!!.findViewById(R.id.show_pwd_again_reg) as ImageView?
        this.error = dialog!!.findViewById(R.id.err_str) as TextView?
        this.rule = dialog!!.findViewById(R.id.rule_str) as TextView?
        this.rule!!.visibility = View.GONE

        val window = dialog!!.window
        // initViews runs before targetNum is assigned. It does not read targetNum, so this order
        // has no effect on the rows it sets.
        this.initViews(type, act)
        this.targetNum = type
        // The window is set to fill the width at the bottom of the screen with content height.
        // These attributes take effect only when they are written back near the end of this
        // method.
        window!!.decorView.setPadding(0, 0, 0, 0)
        val layoutParams = window.attributes
        layoutParams.gravity = Gravity.BOTTOM
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.horizontalMargin = 0f
        window.decorView.setBackgroundColor(Color.WHITE)
        // Tapping outside closes the dialog. The dismiss listener then cancels the countdown,
        // which covers this path and any other dismissal that skips the dismiss button.
        dialog!!.setCanceledOnTouchOutside(true)
        dialog!!.setOnDismissListener { di: DialogInterface? ->
            if (mTimer != null) {
                mTimer!!.cancel()
                mTimer = null
            }
        }
        window.setBackgroundDrawableResource(R.drawable.shape_corner_bottom)
        // Writing the attributes back is what applies the gravity, width, height and margin set
        // above.
        window.attributes = layoutParams
        // Listeners are attached last, once every field has been bound.
        setupEvents()
    }

    /**
     * 界面刷新
     */
    fun refreshUI(msg: String, apiType: Int) {
        // A non-empty message means the request failed. It is posted to the UI thread because
        // network callbacks may arrive on other threads. While activity is null, no message
        // appears.
        if (msg.isNotEmpty()) {
            this.activity?.runOnUiThread(Runnable {
                this.error?.text = msg
            })
        } else {
            // On success, any running countdown is cancelled on the caller's thread. Each timer
            // case cancels again inside its runnable before creating a new timer.
            if (this.mTimer != null) {
                this.mTimer!!.cancel()
                this.mTimer = null
            }
            when (apiType) {
                0 -> {
                    //修改号码发送验证
                    activity?.runOnUiThread(Runnable {
                        if (mTimer != null) {
                            mTimer!!.cancel()
                            mTimer = null
                        }
                        // Counts down 60000 ms with a tick every 1000 ms. Each tick shows the
                        // whole seconds left followed by identify_after, so 42800 ms left shows
                        // 42. onFinish restores the identify_txt label.
                        mTimer = object :
                            CountDownTimer(60000L, 1000) {
                            override fun onFinish() {
                                identifySend!!.text =
                                    resources.getString(R.string.identify_txt)
                            }

                            override fun onTick(millisUntilFinished: Long) {
                                val str = (millisUntilFinished / 1000).toString() + resources.getString(R.string.identify_after)
                                identifySend!!.text = str
                            }
                        }.start()
                    })
                }
                // Code 1 dismisses the dialog and notifies the listener.
                1 -> {
                    activity?.runOnUiThread(Runnable {
                        dialog!!.dismiss()
                        if (onDialogListener != null) {
                            onDialogListener!!.onDialog(dialog as DialogInterface, 1, targetNum)
                        }
                    })
                }
                // Code 3 runs the same 60-second countdown as code 0, but on the forgot-password
                // send label identifySendF.
                3 -> {
                    //忘记密码验证
                    activity?.runOnUiThread(Runnable {
                        if (mTimer != null) {
                            mTimer!!.cancel()
                            mTimer = null
                        }
                        mTimer = object :
                            CountDownTimer(60000L, 1000) {
                            override fun onFinish() {
                                identifySendF!!.text =
                                    resources.getString(R.string.identify_txt)
                            }

                            override fun onTick(millisUntilFinished: Long) {
                                val str = (millisUntilFinished / 1000).toString() + resources.getString(R.string.identify_after)
                                identifySendF!!.text = str
                            }
                        }.start()
                    })
                }
                // Code 4 follows a password change (type 3) or a reset (type 5). It hides the
                // keyboard before dismissing, then reports targetNum to the listener.
                4 -> {
                    //密码修改或重置
                    activity?.runOnUiThread(Runnable {
                        hideKeyboard()
                        dialog!!.dismiss()
                        if (onDialogListener != null) {
                            onDialogListener!!.onDialog(dialog as DialogInterface, 1, targetNum)
                        }
                    })
                }
                // Code 5 saves the nickname field's current text as the display name in
                // SharedPrefs before closing and notifying the listener.
                5 -> {
                    //修改用户名
                    activity?.runOnUiThread(Runnable {
                        val nickname = this.usernameEdt?.text?.toString()
                        SharedPrefs.setDisplayName(this.context, nickname)
                        dialog!!.dismiss()
                        if (onDialogListener != null) {
                            onDialogListener!!.onDialog(dialog as DialogInterface, 1, targetNum)
                        }
                    })
                }
                // Code 6 follows a successful code check for type 4. It hides the keyboard,
                // dismisses the dialog and reports targetNum to the listener.
                6 -> {
                    //忘记密码验证
                    activity?.runOnUiThread(Runnable {
                        hideKeyboard()
                        dialog!!.dismiss()
                        if (onDialogListener != null) {
                            onDialogListener!!.onDialog(dialog as DialogInterface, 1, targetNum)
                        }
                    })
                }
            }
        }
    }

    private fun hideKeyboard() {
        // Gets the input method manager from the activity, then hides the soft keyboard for this
        // view's windowToken, but only when the manager exists and reports that it is active.
        val mInputMonitor = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (mInputMonitor != null && mInputMonitor.isActive()) {
            mInputMonitor.hideSoftInputFromWindow(windowToken, 0)
        }
    }
}
