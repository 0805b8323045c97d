/*
 * Shows a result dialog anchored to the bottom of the screen, with a title, a success or failure
 * icon and a cancel button; this View supplies only its context and resources. showDialog builds
 * and displays the dialog, stores raw as dialogView, and wires the cancel button last, once the
 * views it needs have been found. onClick then dismisses the dialog and reports to the optional
 * listener.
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
import android.widget.ImageView
import android.widget.TextView
import com.minovan.contact.R

class DialogScanResult @JvmOverloads constructor(
  context: Context
) : View(context), View.OnClickListener {
  
  private var dialog: Dialog? = null
  private var cancelBtn: Button? = null
  private var iconImage: ImageView? = null
  private var titleTV: TextView? = null
  
  /**
   * Tag passed back to the listener; set from raw on each show and reset to -1 after a cancel.
   */
  private var dialogView = 1
  
  private var onDialogListener: OnDialogListener? = null
  
  fun setOnDialogListener(onDialogListener: OnDialogListener?) {
    this.onDialogListener = onDialogListener
  }
  
  interface OnDialogListener {
    fun onDialog(v: DialogInterface?, position: Int, dialogView: Int)
  }
  
  override fun onClick(v: View) {
    when (v.getId()) {
      R.id.dialog_scan_result_button_cancel -> {
        dialog!!.dismiss()
        if (onDialogListener != null) {
          // Reports position 3 with the raw value from showDialog, before the reset below.
          onDialogListener!!.onDialog(dialog, 3, dialogView)
        }
        dialogView = -1
      }
    }
  }
  
  private fun setupEvents() {
    cancelBtn!!.setOnClickListener(this)
  }
  
  fun showDialog(applicationContext: Context, raw: Int, title: String, isSuccess: Boolean) {
    
    this.dialogView = raw
    
    dialog = Dialog(getContext(), R.style.ThemeOverlay_AppCompat_Dialog)
    
    dialog!!.show()
    // The content view must be set before the findViewById calls below, or they would find nothing
    // and the casts would fail.
    dialog!!.setContentView(R.layout.dialog_scan_result)
    titleTV = dialog!!.findViewById<View>(R.id.dialog_scan_result_im_tip_tv) as TextView
    titleTV?.text = title
    iconImage = dialog!!.findViewById<View>(R.id.dialog_scan_result_im) as ImageView
    if (isSuccess) {
      iconImage?.setImageResource(R.mipmap.joinin_success)
    } else {
      iconImage?.setImageResource(R.mipmap.joinin_fail)
    }
    cancelBtn = dialog!!.findViewById<Button>(R.id.dialog_scan_result_button_cancel)
    
    val window = dialog!!.window
    val root = window!!.decorView
    root.setPadding(0, 0, 0, 0)
    
    // Pins the window to the bottom edge at full width, with its height fitting the content.
    val lp = window!!.attributes
    lp.gravity = Gravity.BOTTOM
    lp.width = WindowManager.LayoutParams.MATCH_PARENT
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT
    lp.horizontalMargin = 0f
    
    window!!.decorView.setBackgroundColor(Color.WHITE)
    window!!.setBackgroundDrawableResource(R.drawable.shape_corner_bottom)
    window!!.attributes = lp
    
    setupEvents()
  }
}
