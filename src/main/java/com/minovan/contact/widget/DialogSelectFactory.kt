/*
 * Shows a dialog anchored to the bottom of the screen, with a title and three buttons; this View
 * supplies its context and resources. showDialog builds the dialog, finds its views, lets
 * initViews pick a title from raw, and wires the buttons last. Each button press dismisses the
 * dialog and reports a fixed code to the optional OnSelectedListener: 1 for take_photo, 2 for
 * take_album and 0 for cancel.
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
import android.widget.TextView
import com.minovan.contact.R

class DialogSelectFactory @JvmOverloads constructor(
  context: Context
) : View(context), View.OnClickListener {
  
  private var dialog: Dialog? = null
  private var takePhotoBtn: Button? = null
  private var pickPhoneBtn: Button? = null
  private var cancelBtn: Button? = null
  private var titleTv: TextView? = null
  
  /**
   * Both keep their values across showDialog calls; targetNum takes every raw value, dialogView
   * only the ones initViews recognises.
   */
  private var dialogView = -1
  private var targetNum = -1
  
  private var onDialogListener: OnDialogListener? = null
  private var onSelectedListener: OnSelectedListener? = null
  
  fun setOnSelectedListener(onSelectedListener: OnSelectedListener?) {
    this.onSelectedListener = onSelectedListener
  }
  
  interface OnSelectedListener {
    fun OnSelected(v: View?, position: Int)
  }
  
  interface OnDialogListener {
    fun onDialog(v: DialogInterface?, position: Int, dialogView: Int)
  }
  
  override fun onClick(v: View) {
    when (v.id) {
      R.id.take_photo -> {
        dialog!!.dismiss()
        if (onSelectedListener != null) {
          onSelectedListener?.OnSelected(v, 1)
        }
      }
      R.id.take_album -> {
        dialog!!.dismiss()
        if (onSelectedListener != null) {
          onSelectedListener?.OnSelected(v, 2)
        }
      }
      R.id.cancel -> {
        dialog!!.dismiss()
        if (onSelectedListener != null) {
          onSelectedListener?.OnSelected(v, 0)
        }
      }
      else -> {
      }
    }
  }
  
  /**
   * Maps 0 to 3 to a title string and records the same value in dialogView; for example, raw 2
   * shows tel_reset. A raw of 600 only records the value, and any other raw leaves both the
   * layout's title and the previous dialogView as they were.
   */
  private fun initViews(raw: Int) {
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
        titleTv?.text = resources.getString(R.string.pw_reset)
        dialogView = 3
      }
      600 -> {
        dialogView = 600
      }
      else -> {
      }
    }
  }
  
  private fun setupEvents() {
    takePhotoBtn!!.setOnClickListener(this)
    pickPhoneBtn!!.setOnClickListener(this)
    cancelBtn!!.setOnClickListener(this)
  }
  
  fun showDialog(raw: Int) {
    
    dialog = Dialog(getContext(), R.style.ThemeOverlay_AppCompat_Dialog)
    dialog!!.show()
    dialog!!.setContentView(R.layout.dialog_bottom)
    
    titleTv = dialog!!.findViewById(R.id.dialog_title)
    takePhotoBtn = dialog!!.findViewById(R.id.take_photo)
    pickPhoneBtn = dialog!!.findViewById(R.id.take_album)
    cancelBtn = dialog!!.findViewById(R.id.cancel)
    
    val window = dialog!!.window
    
    // Must follow the findViewById calls so titleTv is set; otherwise the safe call would skip the
    // title.
    initViews(raw)
    targetNum = raw
    
    val root = window!!.decorView
    root.setPadding(0, 0, 0, 0)
    
    val lp = window.attributes
    lp.gravity = Gravity.BOTTOM
    lp.width = WindowManager.LayoutParams.MATCH_PARENT
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT
    lp.horizontalMargin = 0f
    
    window.decorView.setBackgroundColor(Color.WHITE)
    window.setBackgroundDrawableResource(R.drawable.shape_corner_bottom)
    window.attributes = lp
    
    // Called after the buttons are found, since setupEvents dereferences all three with !!.
    setupEvents()
  }
}
