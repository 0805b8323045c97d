/*
 * Shows a bottom-anchored dialog for switching an output and reports the user's choice to a
 * listener; it extends View only to have a Context and act as the click listener. showDialog must
 * run first: it creates the Dialog, stores its views in fields, fills the title and status, shows
 * the time field only when the output is closed, and wires both buttons to onClick. onClick checks
 * the optional time, stores it in overtime, dismisses, and calls the listener with code 1 for
 * confirm or 3 for cancel plus the raw value given to showDialog.
 */
package com.minovan.contact.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.minovan.contact.R
import com.minovan.contact.bean.SiteDetailInterface

class DialogACDeviceOutput(context: Context) : View(context), View.OnClickListener {
    private var onDialogListener: OnDialogListener? = null
    private var dialog: Dialog? = null
    /**
     * Holds the raw argument of showDialog so it can be passed back in the callback; it is set to
     * -1 after either button is handled.
     */
    private var dialogView = 1
    private var titleTV: TextView? = null
    private var statusTV: TextView? = null

    private var timeEdt: EditText? = null
    private var timeLayout: ConstraintLayout? = null
    private var sendBtn: Button? = null
    private var cancelBtn: Button? = null
    private var tipTV: TextView? = null
    private var tipCloseTV: TextView? = null

    /**
     * Keeps the last accepted time text; an empty field leaves it unchanged, so a value from an
     * earlier confirm survives.
     */
    var overtime: String = ""
    var item: SiteDetailInterface? = null

    fun setOnDialogListener(onDialogListener: OnDialogListener?) {
        this.onDialogListener = onDialogListener
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.dialog_site_output_button_done -> {
                // -1 stands for an empty field, which skips the range check below and confirms
                // without a time.
                var otInt = -1
                if (timeEdt?.text?.toString()?.isEmpty() == false) {
                    // Non-digit or overflowing text such as "999999999999" maps to an out-of-range
                    // value so the range check below rejects it.
                    otInt = timeEdt?.text?.toString()?.toIntOrNull() ?: Int.MAX_VALUE
                }
                // Accepted range is 0..255; an empty field means no value
                if (otInt != -1 && (otInt <0 || otInt >255)) {
                    // The dialog stays open and the tip turns red, so the user can correct the
                    // value and press again.
                    tipTV?.setText(R.string.site_detail_dialog_tip_output_err)
                    tipTV?.setTextColor(Color.parseColor("#EE493D"))
                    return
                }
                // For input "30", otInt is 30, the check passes and overtime becomes "30".
                if (timeEdt?.text?.isNotEmpty() == true) {
                    overtime = timeEdt?.text.toString()
                }

                // The dialog is dismissed before the listener runs, and the listener receives the
                // same dialog with code 1.
                dialog!!.dismiss()
                onDialogListener?.onDialog(dialog!!, 1, dialogView)
                dialogView = -1
            }
            R.id.dialog_site_output_button_cancel -> {
                dialog!!.dismiss()
                // Cancel does not touch overtime, so any typed text is discarded.
                onDialogListener?.onDialog(dialog!!, 3, dialogView)
                dialogView = -1
            }
            else -> {
            }
        }
    }

    private fun setupEvents() {
        sendBtn!!.setOnClickListener(this)
        cancelBtn!!.setOnClickListener(this)
    }

    /**
     * When open is true the time input is hidden and the closing tip is shown; when false the
     * input and its tip are visible.
     */
    fun showDialog(applicationContext: Context, raw: Int, title: String, open: Boolean) {
        dialogView = raw
        dialog =
            Dialog(context, R.style.ThemeOverlay_AppCompat_Dialog).apply {
                // The views are looked up after setContentView, and the window attributes are
                // changed after show.
                show()
                setContentView(R.layout.dialog_acdevice_output)

                titleTV = findViewById<View>(R.id.dialog_site_output_title_tv) as TextView
                titleTV?.text = title
                statusTV = findViewById<View>(R.id.dialog_site_output_status_tv) as TextView
                timeEdt = findViewById<View>(R.id.dialog_site_output_time_tv) as EditText
                timeLayout = findViewById<View>(R.id.dialog_site_output_time_layout) as ConstraintLayout
                sendBtn = findViewById<View>(R.id.dialog_site_output_button_done) as Button
                cancelBtn = findViewById(R.id.dialog_site_output_button_cancel)
                tipTV = findViewById<View>(R.id.dialog_site_output_tip_tv) as TextView
                tipCloseTV = findViewById(R.id.dialog_site_output_tip_close_tv)

                // Strings and drawables come from this View's context, not from the dialog.
                val viewContext = this@DialogACDeviceOutput.context
                if(open) {
                    statusTV?.text = viewContext.getText(R.string.site_output_open_full)
                    statusTV?.setTextColor(Color.parseColor("#058E41"))
                    statusTV?.background = viewContext.getDrawable(R.drawable.home_cell_status_green_corner)

                    timeEdt?.visibility = View.GONE
                    timeLayout?.visibility = View.GONE
                    tipTV?.visibility = View.INVISIBLE
                    tipCloseTV?.visibility = View.VISIBLE

                }else{
                    statusTV?.text = viewContext.getText(R.string.site_output_close_full)
                    statusTV?.setTextColor(Color.parseColor("#A1A1A1"))
                    statusTV?.background = viewContext.getDrawable(R.drawable.home_cell_status_gray_corner)

                    timeEdt?.visibility = View.VISIBLE
                    timeLayout?.visibility = View.VISIBLE
                    tipTV?.visibility = View.VISIBLE
                    tipCloseTV?.visibility = View.INVISIBLE
                }

                // The window fills the screen width at the bottom and wraps its content height.
                window!!.run {
                    decorView.setPadding(0, 0, 0, 0)
                    val layoutParams = attributes
                    layoutParams.gravity = Gravity.BOTTOM
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
                    layoutParams.horizontalMargin = 0.0f
                    decorView.setBackgroundColor(Color.WHITE)
                    setBackgroundDrawableResource(R.drawable.shape_corner_bottom)
                    attributes = layoutParams
                }
            }
        // Runs after the dialog is built because it relies on the buttons found above; the !!
        // would throw if they were still null.
        setupEvents()
    }

    /**
     * position is 1 for confirm or 3 for cancel, and dialogView is the raw value passed to
     * showDialog.
     */
    interface OnDialogListener {
        fun onDialog(v: DialogInterface, position: Int, dialogView: Int)
    }
}
