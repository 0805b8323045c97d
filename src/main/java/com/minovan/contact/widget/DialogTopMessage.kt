/*
 * Shows a top-anchored, full-width dialog with a title and a message over a transparent window
 * background, and closes it on request. showDialog builds a fresh Dialog on each call and keeps
 * only the newest, so dismiss closes just that one and does nothing before any showDialog.
 */
package com.minovan.contact.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.minovan.contact.R

class DialogTopMessage(context: Context) :
    View(context) {
    private var contentView: TextView? = null
    private var dialog: Dialog? = null
    private var titleView: TextView? = null

    fun showDialog(title: String, content: String) {
        dialog = Dialog(context, R.style.ThemeOverlay_AppCompat_Dialog)
        dialog!!.show()
        dialog!!.setContentView(R.layout.dialog_top_message)
        // The cast throws if the layout has no view with this id, since findViewById then returns
        // null.
        titleView = dialog!!.findViewById<View>(R.id.dialog_top_message_title) as TextView
        titleView?.text = title
        contentView = dialog!!.findViewById<View>(R.id.dialog_top_message_content) as TextView
        contentView?.text = content
        val window = dialog!!.window
        window!!.decorView.setPadding(0, 0, 0, 0)
        val layoutParams = window.attributes
        layoutParams.gravity = Gravity.TOP
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.horizontalMargin = 0f
        // Fully transparent, so only the layout's own background shows.
        window.decorView.setBackgroundColor(Color.parseColor("#00000000"))
        window.attributes = layoutParams
    }

    fun dismiss() {
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

}
