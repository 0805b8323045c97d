/*
 * Builds a bottom-anchored status dialog whose title, text, icon and buttons depend on a numeric
 * type, and reports the user's choice to an OnDialogListener. showDialog inflates the layout,
 * caches its views, lets initViews style them for the type, then wires the three buttons to
 * onClick. For type 900 the confirm button starts a delete-user request, whose success or error
 * comes back through refreshUI. Other choices either go straight to the listener or just close the
 * dialog. dialogView holds the active type between these calls and drops to -1 once a choice is
 * handled.
 */
package com.minovan.contact.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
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

import org.json.JSONObject

// Dialog types: 900 delete user, 901 unbind WeChat, 902 phone reset, 903 title suffix
class DialogStatus(context: Context) :
    View(
        context
    ), View.OnClickListener {
    private var content: TextView? = null
    private var cancelBtn: Button? = null
    private var determineBtn: Button? = null
    private var dismissBtn: Button? = null
    /**
     * Rebuilt on every showDialog call; onClick dismisses it, and refreshUI may show it again
     * after a failed delete.
     */
    private var dialog: Dialog? = null
    private var onDialogListener: OnDialogListener? = null
    private var confirmLayout: LinearLayout? = null
    private var cancelLayout: LinearLayout? = null
    private var titleTv: TextView? = null
    private var statusImg: ImageView? = null
    private var activity: AppCompatActivity? = null
    /**
     * Context handed to showDialog, used only to load the drawables in initViews.
     */
    private var mContext: Context? = null
    /**
     * Type being shown (900 to 903), or -1 when none; onClick reads it to choose the action, so it
     * stays set while a delete request is in flight.
     */
    private var dialogView = -1
    private var targetNum = -1

    /**
     * Replaces any earlier listener; with null, every callback in this class is skipped.
     */
    fun setOnDialogListener(onDialogListener: OnDialogListener?) {
        this.onDialogListener = onDialogListener
    }

    /**
     * Every branch dismisses the dialog first. The confirm button acts by type, the dismiss button
     * only closes and clears the type, and the cancel button reports the current type.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.determine_button -> {
                dialog!!.dismiss()
                // For 901 the choice goes to the listener with which=1; any further work is the
                // listener's.
                if (dialogView == 901) {
                    onDialogListener?.onDialog(dialog, 1, dialogView)
                    dialogView = -1
                } else if (dialogView == 900) {
                    // With no stored user id no request is sent, the dialog stays closed and
                    // dialogView stays 900.
                    SharedPrefs.getUserId(context)?.let { userId ->
                        OkHttpClientUtil.deleteUser(
                            context,
                            userId,
                            object : NetworkCallback {
                                override fun onNetworkSuccess(interfaceType: String, response: JSONObject) {
                                    // An empty message tells refreshUI the deletion succeeded.
                                    refreshUI("")
                                }

                                override fun onNetworkFail(
                                    interfaceType: String,
                                    errMessage: String,
                                    errorCode: Int
                                ) {
                                    // A failure leaves dialogView at 900, so the confirm button of
                                    // the re-shown dialog sends the delete again.
                                    refreshUI(errMessage)
                                }
                            })
                    }
                }
            }
            R.id.dismiss_button -> {
                dialog!!.dismiss()
                dialogView = -1
            }
            // Reached from the type-902 layout, whose only visible row is the cancel one; the
            // listener gets which=1 and the current type, e.g. 902.
            R.id.cancel_button -> {
                dialog!!.dismiss()
                onDialogListener?.onDialog(dialog, 1, dialogView)
                dialogView = -1
            }
        }
    }

    /**
     * Needs the views found by showDialog; the !! calls throw if the layout lacks those ids. Types
     * outside 900 to 903 leave the layout and dialogView unchanged.
     */
    private fun initViews(typeNum: Int, str: String) {
        when (typeNum) {
            902 -> {
                titleTv?.text = resources.getString(R.string.tel_reset)
                dialogView = 902
                cancelLayout!!.visibility = View.VISIBLE
                confirmLayout!!.visibility = View.GONE
                content!!.text = resources.getString(R.string.tel_reset_success)
            }
            // 900 and 901 share one style: confirm row shown, dismiss button filled with white
            // text, confirm button outlined in grey with a label set per type.
            900 -> {
                titleTv?.text = resources.getString(R.string.delete_user)
                dialogView = 900
                cancelLayout!!.visibility = View.GONE
                confirmLayout!!.visibility = View.VISIBLE
                content!!.text = resources.getString(R.string.is_ok_delete_user)
                statusImg?.background = mContext?.let {
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.ic_garbage
                    )
                }
                dismissBtn?.background = mContext?.let {
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.shape_corner_base
                    )
                }
                dismissBtn?.setTextColor(Color.WHITE)
                determineBtn?.background = mContext?.let {
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.shape_corner_line2
                    )
                }
                determineBtn?.text = resources.getString(R.string.zhuxiao)
                determineBtn?.setTextColor(resources.getColor(R.color.button_grey))
            }
            901 -> {
                titleTv?.text = resources.getString(R.string.weixin_delete)
                dialogView = 901
                cancelLayout!!.visibility = View.GONE
                confirmLayout!!.visibility = View.VISIBLE
                content!!.text = resources.getString(R.string.is_ok_delete_weixin)
                statusImg?.background = mContext?.let {
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.ic_wechat_grey
                    )
                }
                dismissBtn?.background = mContext?.let {
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.shape_corner_base
                    )
                }
                dismissBtn?.setTextColor(Color.WHITE)
                determineBtn?.background = mContext?.let {
                    ContextCompat.getDrawable(
                        it,
                        R.drawable.shape_corner_line2
                    )
                }
                determineBtn?.text = resources.getString(R.string.weixin_jiebang)
                determineBtn?.setTextColor(resources.getColor(R.color.button_grey))
            }
            903 -> {
                // Appends to the title already there, e.g. the layout's default text; the button
                // rows keep whatever the layout sets.
                titleTv?.text = titleTv?.text.toString() + str
                dialogView = 903
            }
            else -> {
            }
        }
    }

    /**
     * Runs only after the views are found; all three buttons go to onClick, which switches on the
     * view id.
     */
    private fun setupEvents() {
        determineBtn!!.setOnClickListener(this)
        dismissBtn!!.setOnClickListener(this)
        cancelBtn!!.setOnClickListener(this)
    }

    /**
     * typeNum picks the style and str is used only for type 903.
     */
    fun showDialog(applicationContext: Context, typeNum: Int, str: String) {
        targetNum = typeNum
        // A new Dialog is built on each call, overwriting the cached views; it is shown before its
        // content is set.
        dialog = Dialog(context, R.style.ThemeOverlay_AppCompat_Dialog)
        dialog!!.show()
        dialog!!.setContentView(R.layout.dialog_status)
        titleTv = dialog!!.findViewById(R.id.dialog_title)
        cancelLayout = dialog!!.findViewById(R.id.cancel_layout)
        confirmLayout = dialog!!.findViewById(R.id.confirm_layout)
        determineBtn = dialog!!.findViewById(R.id.determine_button)
        dismissBtn = dialog!!.findViewById(R.id.dismiss_button)
        cancelBtn = dialog!!.findViewById(R.id.cancel_button)
        content = dialog!!.findViewById(R.id.dialog_content)
        statusImg = dialog!!.findViewById(R.id.status_img)
        // Assigned before initViews so the drawable lookups there have a context rather than
        // falling back to null backgrounds.
        mContext = applicationContext
        val window = dialog!!.window
        initViews(typeNum, str)
        // Strips the decor padding so the full-width, bottom-gravity window sits flush with the
        // screen edges.
        window!!.decorView.setPadding(0, 0, 0, 0)
        val layoutParams = window.attributes
        layoutParams.gravity = Gravity.BOTTOM
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.horizontalMargin = 0f
        window.decorView.setBackgroundColor(Color.WHITE)
        window.setBackgroundDrawableResource(R.drawable.shape_corner_bottom)
        // The edited attributes are written back so the window applies the new gravity and size.
        window.attributes = layoutParams
        setupEvents()
    }

    /**
     * An empty message means success: stored prefs are cleared and the listener hears type 900
     * with which=1. Any other text is an error shown in the title.
     */
    fun refreshUI(message: String) {
        if (message.isEmpty()) {
            SharedPrefs.clear(context)
            onDialogListener?.onDialog(dialog, 1, 900)
            dialogView = -1
        } else {
            // The error replaces the title, and the dialog that onClick dismissed is shown again,
            // on the main thread, as the reply comes on the network's.
            Handler(Looper.getMainLooper()).post {
                titleTv?.text = message
                titleTv?.setTextColor(Color.RED)
                dialog?.show()
            }
        }
    }

    /**
     * which is 1 in every call in this class; dialogView carries the type, such as 900 after a
     * successful delete.
     */
    interface OnDialogListener {
        fun onDialog(dialogInterface: DialogInterface?, which: Int, dialogView: Int)
    }

}
