/*
 * The Builder collects a message, its colour, an optional width ratio and up to two labelled
 * listeners. create then builds the whole view in code: a vertical layout with a centred 16sp
 * message above a row of buttons aligned to the end. Each button that was set passes the dialog
 * and its DialogInterface button constant to its listener. Nothing in create dismisses the dialog
 * on a click, so closing it is left to the listener.
 */
package com.minovan.contact.util

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A message dialog with up to two buttons (negative left, positive right), made by its Builder.
 */
class CommonDialog(context: Context) : Dialog(context) {

    class Builder(private val context: Context) {
        private var message = ""
        private var messageColor = Color.DKGRAY
        /**
         * 0 keeps the window's default width; any positive value scales the screen's width.
         */
        private var widthRatio = 0f
        private var negative: Pair<String, DialogInterface.OnClickListener>? = null
        private var positive: Pair<String, DialogInterface.OnClickListener>? = null

        fun setMessage(message: String) = apply { this.message = message }

        fun setMessageColor(color: Int) = apply { messageColor = color }

        /** The dialog's width as a part of the screen's, e.g. 0.8f. */
        fun setWith(ratio: Float) = apply { widthRatio = ratio }

        fun setNegativeButton(text: String, listener: DialogInterface.OnClickListener) = apply { negative = text to listener }

        fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener) = apply { positive = text to listener }

        fun create(): Dialog {
            val dialog = CommonDialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The padding is 20dp on the top and sides and half that at the bottom; at density 2
            // that is 40px and 20px.
            val pad = Utils.dpToPx(20f, context).toInt()
            val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad / 2) }
            root.addView(TextView(context).apply {
                text = message
                setTextColor(messageColor)
                textSize = 16f
                gravity = Gravity.CENTER
            })
            val buttons = LinearLayout(context).apply { gravity = Gravity.END; setPadding(0, pad, 0, 0) }
            // Each slot is paired with its button constant, so an unset slot is skipped. The row
            // then holds zero, one or two buttons, negative first.
            for ((which, button) in listOf(DialogInterface.BUTTON_NEGATIVE to negative, DialogInterface.BUTTON_POSITIVE to positive)) {
                if (button == null) continue
                buttons.addView(Button(context).apply {
                    text = button.first
                    setOnClickListener { button.second.onClick(dialog, which) }
                })
            }
            root.addView(buttons)
            dialog.setContentView(root)
            if (widthRatio > 0f) {
                // For example, a ratio of 0.8f on a 1080px-wide screen gives 864px, while the
                // height follows the content.
                val width = (context.resources.displayMetrics.widthPixels * widthRatio).toInt()
                dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return dialog
        }
    }
}
