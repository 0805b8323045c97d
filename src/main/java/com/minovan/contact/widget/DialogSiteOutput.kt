/*
 * Shows a bottom sheet for one site output: a title, an open or closed status badge, and, when the
 * output is closed, a time field whose number is checked before anything is reported. showDialog
 * saves its raw argument as dialogView, builds and styles the dialog, and then connects the done
 * and cancel buttons to onClick. Cancel always reports position 3. Done reports position 1 only
 * when the time field is empty or holds a number from 0 to 255; otherwise the dialog stays open
 * and a red error tip appears. After either report dialogView becomes -1, so only the first report
 * carries the raw value.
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

class DialogSiteOutput(context: Context) : View(context),View.OnClickListener{
    private var dialog: Dialog? = null
    /**
     * Public fields that callers may set or read; nothing in this class uses them.
     */
    var item:SiteDetailInterface?=null

    /**
     * Public, so a caller can read the entered text from the field after the callback.
     */
    var timeEdt:EditText?=null
    private var statusTV:TextView?=null
    private var titleTV:TextView?=null
    private var tipTV:TextView?=null
    private var tipCloseTV:TextView?=null
    private var timeLayout:ConstraintLayout?=null
    private var sendBtn:Button?=null
    private var cancelBtn:Button?=null

    /**
     * Holds the raw argument of the latest showDialog call until a report is sent, then -1; it is
     * 2 before the first call.
     */
    private var dialogView=2
    var siteNo:String=""
    var areaId:String=""

    private var onDialogListener:OnDialogListener?=null

    fun setOnDialogListener(onDialogListener:OnDialogListener?){
        this.onDialogListener =onDialogListener
    }

    interface OnDialogListener {
        fun onDialog(v: DialogInterface?, position:Int,dialogView:Int)
    }


    override fun onClick(v: View) {
        when(v?.id){
            // Cancel skips validation entirely and reports 3 with the current dialogView.
            R.id.dialog_site_output_button_cancel->{
                dialog!!.dismiss()
                if (this.onDialogListener !=null){
                    this.onDialogListener!!.onDialog(this.dialog!!,3,dialogView)
                }
                dialogView=-1
            }
            R.id.dialog_site_output_button_done->{
                // -1 marks an empty field, which is accepted as "no time given" rather than
                // treated as an error.
                var time:Int
                if (timeEdt?.text?.toString().isNullOrEmpty())
                        time=-1
                else{
                    // Text that is not a whole number becomes Int.MIN_VALUE, which fails the
                    // range check below.
                    time=(timeEdt?.text?.toString() ?: "-1").toIntOrNull() ?: Int.MIN_VALUE
                }
                // Examples: empty gives -1 and passes; "120" passes; "300" fails above 255; "abc"
                // becomes Int.MIN_VALUE and fails; a typed "-1" passes just like an empty field.
                if(time!=-1 && (time<0 || time>255)) {
                    // On failure the dialog stays open and no callback fires, so the user can
                    // correct the value and press done again.
                    tipTV?.text = resources.getString(R.string.site_detail_dialog_tip_output_err)
                    tipTV?.setTextColor(Color.parseColor("#EE493D"))
                }
                else{
                    // Reports 1 only after a valid or empty time; the listener reads the value
                    // itself, because only the position is passed.
                    dialog!!.dismiss()
                    if (this.onDialogListener !=null){
                        this.onDialogListener!!.onDialog(this.dialog!!,1,dialogView)
                    }
                    dialogView=-1
                }
            }
        }
    }

    /**
     * cancelBtn is set only by the later lookup in showDialog, so this must run after that lookup.
     */
    private fun setupEvents() {
        sendBtn!!.setOnClickListener(this)
        cancelBtn!!.setOnClickListener(this)
    }

    /**
     * raw becomes dialogView for the callbacks; open selects which of the two status layouts is
     * shown.
     */
    fun showDialog(applicationContext:Context,raw:Int,title:String,open:Boolean) {
        dialogView=raw
        dialog = Dialog(context, R.style.ThemeOverlay_AppCompat_Dialog)
        dialog!!.show()

        dialog!!.setContentView(R.layout.dialog_site_output)
        // The casts assume each id exists in dialog_site_output with the matching view type.
        titleTV = dialog!!.findViewById<View>(R.id.dialog_site_output_title_tv) as TextView
        titleTV?.setText(title)
        statusTV = dialog!!.findViewById<View>(R.id.dialog_site_output_status_tv) as TextView
        timeEdt = dialog!!.findViewById<View>(R.id.dialog_site_output_time_tv) as EditText
        timeLayout = dialog!!.findViewById<View>(R.id.dialog_site_output_time_layout) as ConstraintLayout
        sendBtn = dialog!!.findViewById<View>(R.id.dialog_site_output_button_done) as Button
        tipTV = dialog!!.findViewById<View>(R.id.dialog_site_output_tip_tv) as TextView
        tipCloseTV=dialog!!.findViewById<View>(R.id.dialog_site_output_tip_close_tv) as TextView

        // Open hides the time entry and shows the closed-output tip. tipTV is made INVISIBLE
        // rather than GONE, so it still keeps its space in the layout.
        if (open){
            statusTV?.setText(context.getText(R.string.site_output_open_full))
            statusTV?.setTextColor(Color.parseColor("#058E41"))
            statusTV?.setBackground(context.getDrawable(R.drawable.home_cell_status_green_corner))
            timeEdt?.visibility= View.GONE
            timeLayout?.visibility=View.GONE
            tipTV?.visibility=View.INVISIBLE
            tipCloseTV?.visibility=View.VISIBLE
        }
        else{
            // Closed shows the time entry with its tip and hides the closed-output tip.
            statusTV?.setText(context.getText(R.string.site_output_close_full))
            statusTV?.setTextColor(Color.parseColor("#A1A1A1"))
            statusTV?.setBackground(context.getDrawable(R.drawable.home_cell_status_gray_corner))
            timeEdt?.visibility=View.VISIBLE
            timeLayout?.visibility=View.VISIBLE
            tipTV?.visibility=View.VISIBLE
            tipCloseTV?.visibility=View.INVISIBLE
        }

        // Same ids as the earlier lookups, so tipTV and sendBtn point to the same views; cancelBtn
        // is found only here.
        tipTV = dialog!!.findViewById(R.id.dialog_site_output_tip_tv)
        sendBtn = dialog!!.findViewById(R.id.dialog_site_output_button_done)
        cancelBtn = dialog!!.findViewById(R.id.dialog_site_output_button_cancel)

        // Anchors the window to the bottom at full width with a white, shaped background, the same
        // styling as the option sheet.
        val win = dialog!!.getWindow()!!
        win.getDecorView().setPadding(0, 0, 0, 0)
        val lp = win.getAttributes()
        lp.gravity= Gravity.BOTTOM
        lp.width = WindowManager.LayoutParams.MATCH_PARENT // 设置宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT // 设置高度
        lp.horizontalMargin = 0F // 设置宽度占满屏幕
        win.getDecorView().setBackgroundColor(Color.WHITE)
        win.setBackgroundDrawableResource(R.drawable.shape_corner_bottom)
        win.setAttributes(lp)

        // Runs last so that both buttons have been found before listeners are attached.
        setupEvents()
    }
}
