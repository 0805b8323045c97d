/*
 * Shows a full-width option sheet at the bottom of the screen and reports which button the user
 * pressed through a callback. showDialog must run before any click can arrive. It builds the
 * Dialog, finds the buttons, styles the window, and then calls setupEvents to make this object
 * their click handler. Each click dismisses the dialog and then passes the listener a position
 * code (0 user, 1 contact, 2 cancel, 3 order, 4 service) along with dialogTag. The View base class
 * is used here only for its context.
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

class DialogSiteOption(context: Context) : View(context),View.OnClickListener{
    private var dialog: Dialog? = null
    private var userBtn: Button? = null
    private var contactBtn: Button? = null
    private var orderBtn: Button? = null
    private var serviceBtn: Button? = null
    private var cancelBtn: Button? = null
    private var titleTv: TextView? = null
    private var onDialogListener:DialogSiteOption.OnDialogListener?=null
    private var showContactBtn:Boolean=false
    /**
     * Sent unchanged as the dialogView argument of every callback; nothing in this class assigns
     * it again.
     */
    private var dialogTag=3

    /**
     * A null listener is allowed: clicks still dismiss the dialog but report nothing.
     */
    fun setOnDialogListener(onDialogListener:DialogSiteOption.OnDialogListener?){
        this.onDialogListener =onDialogListener
    }

    interface OnDialogListener {
        /**
         * position is the button code chosen in onClick; dialogView is this dialog's tag, always 3
         * here.
         */
        fun onDialog(v: DialogInterface?, position:Int,dialogView:Int)
    }


    /**
     * All five buttons share this handler and are matched by id; any other id does nothing. The
     * dialog is dismissed before the listener runs, so the listener gets a dialog that is already
     * closed.
     */
    override fun onClick(v: View) {
        when(v?.id){
            R.id.btn_user->{
                dialog!!.dismiss()
                if (this.onDialogListener !=null){
                    this.onDialogListener!!.onDialog(this.dialog!!,0,dialogTag)
                }
            }
            R.id.btn_contact->{
                dialog!!.dismiss()
                if (this.onDialogListener !=null){
                    this.onDialogListener!!.onDialog(this.dialog!!,1,dialogTag)
                }
            }
            R.id.cancel->{
                dialog!!.dismiss()
                if (this.onDialogListener !=null){
                    this.onDialogListener!!.onDialog(this.dialog!!,2,dialogTag)
                }
            }
            R.id.btn_order->{
                dialog!!.dismiss()
                if (this.onDialogListener !=null){
                    this.onDialogListener!!.onDialog(this.dialog!!,3,dialogTag)
                }
            }
            R.id.btn_service->{
                dialog!!.dismiss()
                if (this.onDialogListener !=null){
                    this.onDialogListener!!.onDialog(this.dialog!!,4,dialogTag)
                }
            }
        }
    }

    /**
     * Needs the button fields that showDialog fills, so showDialog calls it only after every
     * lookup is done.
     */
    private fun setupEvents() {
        userBtn!!.setOnClickListener(this)
        contactBtn!!.setOnClickListener(this)
        orderBtn!!.setOnClickListener(this)
        serviceBtn!!.setOnClickListener(this)
        cancelBtn!!.setOnClickListener(this)
    }

    /**
     * Each call builds a new Dialog and sets the button fields again; clicks on earlier dialogs
     * still reach onClick, but that method always acts on the newest dialog.
     */
    fun showDialog(showContact:Boolean) {
        dialog = Dialog(context, R.style.ThemeOverlay_AppCompat_Dialog)
        dialog!!.show()

        dialog!!.setContentView(R.layout.dialog_site_option)

        // The lookups must come after setContentView, because the views exist only once the layout
        // has been inflated.
        titleTv = dialog!!.findViewById(R.id.dialog_title)
        userBtn = dialog!!.findViewById(R.id.btn_user)
        contactBtn = dialog!!.findViewById(R.id.btn_contact)
        orderBtn=dialog!!.findViewById(R.id.btn_order)
        serviceBtn = dialog!!.findViewById(R.id.btn_service)
        cancelBtn = dialog!!.findViewById(R.id.cancel)
        // The window is assumed to be present once the dialog has been shown.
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

        this.showContactBtn=showContact

        // GONE rather than INVISIBLE, so a hidden contact button takes up no space in the sheet.
        if (showContact)
            this.contactBtn!!.visibility=View.VISIBLE
        else
            this.contactBtn!!.visibility=View.GONE

        // Order and service are shown on every call, whatever the layout's defaults are.
        this.orderBtn!!.visibility=View.VISIBLE
        this.serviceBtn!!.visibility=View.VISIBLE

        setupEvents()
    }
}
