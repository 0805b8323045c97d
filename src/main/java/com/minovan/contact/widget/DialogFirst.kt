/*
 * Builds a password-reset dialog anchored to the bottom of the screen and handles its clicks. The
 * dialog's title also has variants for delete-user, name-reset and phone-reset type codes.
 * showDialog must run first: it creates the Dialog, inflates its layout, stores the child views in
 * fields, records the old password and type code, and only then wires the click handlers. On
 * confirm with type 3, the two entries are compared and then checked by StrongPwdValidator.
 * OkHttpClientUtil.resetInfo then sends the stored mobile number with the old and new passwords,
 * and its callback reports back through refreshUI. The host is told about closing through
 * OnDialogListener, with a position code (3 for the dismiss button, 1 for a successful reset) and
 * the dialog type.
 */
package com.minovan.contact.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.minovan.contact.R
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import com.minovan.contact.util.StrongPwdValidator
import org.json.JSONObject

class DialogFirst(context: Context): View(context), View.OnClickListener {

    /**
     * Error line of the dialog; it shows the mismatch message, the validator's message or the
     * server's failure message.
     */
    private var err: TextView? = null
    private var newPasswordEdt: EditText? = null // 重置身份验证信息-新密码
    private var checkPasswordEdt: EditText? = null // 重置身份验证信息-确认密码
    private var determineBtn: Button? = null
    private var dismissBtn: Button? = null
    private var showPwd: ImageView? = null
    private var showPwdCheck: ImageView? = null
    private var titleTv: TextView? = null
    private var dialog: Dialog? = null
    private var linearLayout1: LinearLayout? = null
    private var linearLayout2: LinearLayout? = null
    /**
     * Set by initViews to the raw type (0 to 3); any other raw value leaves it at -1.
     */
    private var dialogView: Int = -1    // 对话框类型，关闭对话框要用
    /**
     * Copy of the raw type given to showDialog; it decides what the confirm button does, and 3
     * runs the password reset.
     */
    private var targetNum: Int = -1
    /**
     * Password passed to showDialog; it is sent as the old password in the reset request.
     */
    private var oldPw: String = ""

    /**
     * Receives the dialog, a position code (3 when the dismiss button closes it, 1 after a
     * successful reset) and the dialog type.
     */
    interface OnDialogListener{
        fun onDialog(v: DialogInterface?, position: Int, dialogView: Int)
    }

    private var onDialogListener: OnDialogListener?=null
    /**
     * Both getters return null until showDialog has looked up the fields.
     */
    fun getCheckPasswordEdt(): EditText? {
        return checkPasswordEdt
    }

    fun getNewPasswordEdt(): EditText? {
        return newPasswordEdt
    }

    fun setOnDialogListener(listener: OnDialogListener?) {
        onDialogListener = listener
    }

    /**
     * Receives clicks from the four views registered in setupEvents.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.dismiss_button -> {
                dialog!!.dismiss()
                // The listener gets the current type before it is cleared to -1 on the next line.
                onDialogListener?.onDialog(dialog, 3, dialogView)
                dialogView = -1
            }
            R.id.show_pwd_reg -> {
                setPasswordVisibility()
            }
            R.id.show_pwd_again_reg -> {
                setPasswordAgainVisibility()
            }
            R.id.determine_button->{
                when (targetNum) {
                    1 -> {

                    }
                    2 -> {

                    }
                    3 -> {
                        // The match check runs first, so the validator only sees entries that are
                        // equal; for example "abc" against "abd" shows ng_pw_diff.
                        if(newPasswordEdt?.text.toString() != checkPasswordEdt?.text.toString()) {
                            err?.text = resources.getString(R.string.ng_pw_diff)
                        } else if (StrongPwdValidator.isValidPwd(context, newPasswordEdt?.text.toString()).isNotEmpty()) {
                            err?.text = StrongPwdValidator.isValidPwd(context, newPasswordEdt?.text.toString())

                        } else {
                            // With no stored mobile number no request is sent, and the dialog
                            // stays open with no message.
                            val vmobile = SharedPrefs.getUserMobile(context)
                            if (vmobile != null) {
                                // Arguments are sent in order: the mobile number, an empty string,
                                // the old password, the new password and two more empty strings.
                                OkHttpClientUtil.resetInfo(context,
                                    vmobile,
                                    "",
                                    oldPw,
                                    newPasswordEdt?.text?.toString(),
                                    "",
                                    "",
                                    object : NetworkCallback {
                                        override fun onNetworkSuccess(url: String, data: JSONObject) {
                                            // Passing an empty message is how refreshUI recognises
                                            // success.
                                            refreshUI("")
                                        }

                                        override fun onNetworkFail(url: String, msg: String, statusCode: Int) {
                                            refreshUI(msg)
                                        }
                                    })
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the title and records the type; for type 3 the given title is appended to the layout's
     * existing title text, and any raw value outside 0 to 3 changes nothing.
     */
    private fun initViews(raw: Int, title: String) {
        when (raw) {
            0 -> {
                titleTv?.text = resources.getString(R.string.delete_user)
                dialogView = 0
            }
            1 -> {
                titleTv?.text = resources.getString(R.string.name_reset)
                dialogView = 1
            }
            2 -> {
                titleTv?.text = resources.getString(R.string.tel_reset)
                dialogView = 2
            }
            3 -> {
                titleTv?.text = titleTv?.text.toString() + title
                dialogView = 3
            }
        }
    }

    /**
     * Relies on the lookups in showDialog; each !! throws if the layout lacks that view.
     */
    private fun setupEvents(): Unit {
        determineBtn!!.setOnClickListener(this)
        dismissBtn!!.setOnClickListener(this)
        showPwd!!.setOnClickListener(this)
        showPwdCheck!!.setOnClickListener(this)
    }

    /**
     * The eye icon's selected flag holds the state: selected shows the password as plain text,
     * unselected masks it again.
     */
    fun setPasswordVisibility() {
        when (!showPwd!!.isSelected) {
            true -> {
                showPwd!!.isSelected = true
                newPasswordEdt!!.inputType =
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
            }
            else -> {
                showPwd!!.isSelected = false
                newPasswordEdt!!.inputType =
                    InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            }
        }
    }

    /**
     * The toggle state here is the selected flag of the confirm field itself, switching the same
     * two input types.
     */
    fun setPasswordAgainVisibility() {
        when (!checkPasswordEdt!!.isSelected) {
            true -> {
                checkPasswordEdt!!.isSelected = true
                checkPasswordEdt!!.inputType =
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
            }
            else -> {
                checkPasswordEdt!!.isSelected = false
                checkPasswordEdt!!.inputType =
                    InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
            }
        }
    }

    /**
     * applicationContext is used only to load the border drawables in the focus listeners; the
     * Dialog itself is built with this view's context.
     */
    fun showDialog(applicationContext: Context, raw: Int, title: String, pw: String) {
        dialog = Dialog(
            context,
            R.style.ThemeOverlay_AppCompat_Dialog
        )

        dialog!!.show()
        // The content view must be set before any findViewById call, because the lookups below
        // search this layout.
        dialog!!.setContentView(R.layout.dialog_first)
        titleTv = dialog!!.findViewById(R.id.dialog_title)
        err = dialog!!.findViewById(R.id.red_str)
        newPasswordEdt = dialog!!.findViewById(R.id.new_password)
        // Whichever field gains focus gets the highlighted border and the other field gets the
        // plain one; losing focus does nothing, since the other field's gain handles it.
        newPasswordEdt!!.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                // 获取焦点的输入框边框高亮
                when (hasFocus) {
                    true->{
                        // The layout fields are assigned further down, but focus events only
                        // arrive after showDialog returns, so they are set by then.
                        linearLayout1?.background = ContextCompat.getDrawable(applicationContext, R.drawable.border_high_light)
                        linearLayout2?.background = ContextCompat.getDrawable(applicationContext, R.drawable.border)
                    }
                    false -> {}
                }
            }
        }
        checkPasswordEdt = dialog!!.findViewById(R.id.checked_password)
        checkPasswordEdt!!.onFocusChangeListener = object : OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                when (hasFocus) {
                    true->{
                        linearLayout1?.background = ContextCompat.getDrawable(applicationContext, R.drawable.border)
                        linearLayout2?.background = ContextCompat.getDrawable(applicationContext, R.drawable.border_high_light)
                    }
                    false -> {}
                }
            }
        }
        determineBtn = dialog!!.findViewById(R.id.determine_button)
        dismissBtn = dialog!!.findViewById(R.id.dismiss_button)
        linearLayout1 = dialog!!.findViewById(R.id.register_layout)
        linearLayout2 = dialog!!.findViewById(R.id.register_again_layout)
        showPwd = dialog!!.findViewById(R.id.show_pwd_reg)
        showPwdCheck = dialog!!.findViewById(R.id.show_pwd_again_reg)
        this.oldPw = pw
        var window: Window? = null
        window = dialog!!.window
        // initViews must come after titleTv is found, or the title is not set.
        initViews(raw, title)
        this.targetNum = raw
        // The window is placed at the bottom at full width and content height, with no padding or
        // horizontal margin, a white decor view and the shape_corner_bottom background.
        window!!.decorView.setPadding(0, 0, 0, 0)
        val layoutParams = window.attributes
        layoutParams.gravity = Gravity.BOTTOM
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.horizontalMargin = 0f
        window.decorView.setBackgroundColor(Color.WHITE)
        window.setBackgroundDrawableResource(R.drawable.shape_corner_bottom)
        // Assigning the edited attributes back is what applies them to the already-shown window.
        window.attributes = layoutParams
        // Handlers are attached last, after every view they touch has been looked up.
        setupEvents()
    }

    fun refreshUI(msg: String): Unit {
        // An empty message means the request succeeded, and the dialog closes with position 1 and
        // type 3; a non-empty one keeps it open and shows the message in the error line.
        if (msg.isEmpty()) {
            // The network callback may arrive off the main thread, so view changes are posted to
            // the main thread.
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    dialog!!.dismiss()
                    onDialogListener?.onDialog(dialog, 1, 3)
                }
            })
        }
        else {
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    err?.text = msg
                }
            })
        }
    }
}
