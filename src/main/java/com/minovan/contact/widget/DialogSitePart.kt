/*
 * Builds and shows a bottom-anchored dialog that asks for a site password, using this View only as
 * a holder for the Dialog and its child views. showDialog must run first: it creates the Dialog,
 * looks up the child views, fills the status label and then wires both buttons to onClick. onClick
 * closes the dialog and reports to the OnDialogListener, passing the raw value that showDialog
 * stored. Confirming with an empty password instead shows a red tip and leaves the dialog open.
 */
package com.minovan.contact.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.minovan.contact.R
import com.minovan.contact.bean.SiteBean
import com.minovan.contact.bean.SiteDetailInterface

class DialogSitePart(context: Context) : View(context),
    View.OnClickListener {
    var passwordEdt: EditText? = null
    private var titleTV: TextView? = null
    private var statusTV: TextView? = null
    private var sendBtn: Button? = null
    private var cancelBtn: Button? = null
    private var tipTV: TextView? = null
    /**
     * Holds the raw value from showDialog, which is sent back to the listener. It is reset to -1
     * after each reported click, so any later report before the next showDialog carries -1.
     */
    private var dialogView = 1
    private var dialog: Dialog? = null
    private var onDialogListener: OnDialogListener? = null
    fun setOnDialogListener(onDialogListener: OnDialogListener?) {
        this.onDialogListener = onDialogListener
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.dialog_site_part_button_done -> {
                // A null field or null text counts as length 0, so both take the empty-password
                // branch below.
                val pass = passwordEdt?.text?.toString()?.length ?: 0
                if (pass ==0) {
                    tipTV?.setText(resources.getString(R.string.ng_no_pw))
                    tipTV?.setTextColor(Color.parseColor("#EE493D"))
                } else {
                    // dialog is assigned in showDialog before setupEvents attaches this listener,
                    // so it is set whenever a button click reaches here.
                    dialog!!.dismiss()
                    // With no listener set, the click only closes the dialog.
                    if (null != onDialogListener) onDialogListener!!.onDialog(
                        dialog as DialogInterface?,
                        1,
                        dialogView
                    )
                    dialogView = -1
                }
            }
            // Cancel reports without checking the password field.
            R.id.dialog_site_part_button_cancel -> {
                dialog!!.dismiss()
                if (null != onDialogListener) onDialogListener!!.onDialog(
                    dialog as DialogInterface?,
                    3,
                    dialogView
                )
                dialogView = -1
            }
            else -> {}
        }
    }

    /**
     * Must run after sendBtn and cancelBtn are looked up; the non-null assertions throw if the
     * layout lacks those ids.
     */
    private fun setupEvents() {
        sendBtn!!.setOnClickListener(this)
        cancelBtn!!.setOnClickListener(this)
    }

    var item: SiteDetailInterface? = null
    var siteBean: SiteBean? = null
    var siteNo: String = ""
    var areaId: String = ""
    var safe: Boolean = false

    /**
     * 设置dialog显示内容 及 确定/取消按钮回调监听
     */
    fun showDialog(applicationContext: Context, raw: Int, title: String,
                   siteBean:SiteBean?, safe:Boolean) {
        // Each call creates a new Dialog, and the view fields below are re-pointed to that
        // dialog's children.
        dialog = Dialog(context, R.style.ThemeOverlay_AppCompat_Dialog)
        dialog!!.show()
        dialog!!.setContentView(R.layout.dialog_site_part)
        titleTV = dialog!!.findViewById(R.id.dialog_site_part_title_tv) as TextView

        titleTV?.setText("")
        titleTV?.setVisibility(GONE)
        dialogView = raw
        this.siteBean=siteBean
        this.safe = safe
        statusTV = dialog!!.findViewById(R.id.dialog_site_part_status_tv) as TextView
        // computeSiteStatus runs before statusName, statusColorStr and statusBgDrawableId are read
        // below.
        if(siteBean != null) {
            siteBean.computeSiteStatus()
        }

        if(siteBean != null) {
            statusTV?.setText(siteBean.statusName)
            val color = siteBean.statusColorStr
            // A null or blank color is skipped, so parseColor is not called with it and the label
            // keeps its current text color.
            if (!color.isNullOrBlank()) {
                statusTV?.setTextColor(Color.parseColor(color))
            }
            val bg = siteBean.statusBgDrawableId
            statusTV?.background = getContext().getDrawable(siteBean.statusBgDrawableId)
        }
        // Both branches set the text, color and background, so the values applied from siteBean
        // above are replaced according to the safe flag.
        if(safe) {
            statusTV?.setText(getContext().getText(R.string.site_part_open_full))
            statusTV?.setTextColor(Color.parseColor("#058E41"))
            statusTV?.background = getContext().getDrawable(R.drawable.home_cell_status_green_corner)
        } else{
            statusTV?.setText(getContext().getText(R.string.site_part_close_full))
            statusTV?.setTextColor(Color.parseColor("#A1A1A1"))
            statusTV?.background = getContext().getDrawable(R.drawable.home_cell_status_gray_corner)
        }


        passwordEdt = dialog!!.findViewById(R.id.dialog_site_part_password_tv)
        passwordEdt!!.setOnFocusChangeListener(OnFocusChangeListener { v, hasFocus ->

        })
        tipTV = dialog!!.findViewById(R.id.dialog_site_part_tip_tv)

        sendBtn = dialog!!.findViewById(R.id.dialog_site_part_button_done)
        cancelBtn = dialog!!.findViewById(R.id.dialog_site_part_button_cancel)
        // After show(), the Dialog has a window, which the non-null assertion relies on.
        val window = dialog!!.window!!

//去除默认内边距
        window.getDecorView().setPadding(0, 0, 0, 0)
//设置对话框大小及所在位置
        val wlp = window.attributes

        wlp.gravity = Gravity.BOTTOM //设置在屏幕底端
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        wlp.horizontalMargin = 0f //设定对话框水平间隔0
        window.getDecorView().setBackgroundColor(Color.WHITE) //设置背景为白色
        window.setBackgroundDrawableResource(R.drawable.shape_corner_bottom) //设置圆角背景
        // The attributes object is assigned back to the window so that the changed gravity and
        // size take effect.
        window.attributes = wlp

        setupEvents()
    }

    /**
     * 取消/确认按钮监听
     *
     *
     * position 1==confirm,3==cancel
     */
    interface OnDialogListener {
        fun onDialog(v: DialogInterface?, position: Int, dialogView: Int)
    }
}
