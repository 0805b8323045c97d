/*
 * An edit text that empties itself when its right-hand compound drawable area is tapped. It
 * registers itself as its own focus listener and text watcher, and both paths feed
 * setClearIconVisible. The icon should be shown only while the field is focused and holds text.
 */
package com.minovan.contact.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

class ClearEditText : AppCompatEditText, View.OnFocusChangeListener,
    TextWatcher {

    private var clearDrawable: Drawable? = null

    private var hasFouc: Boolean = false

    constructor(context: Context?) : super(context!!)

    @JvmOverloads
    constructor(
            context: Context?,
            attrs: AttributeSet?,
            editTextStyle: Int = android.R.attr.editTextStyle)
            : super(context!!, attrs, editTextStyle) {
        init()
        setEvent()
    }

    private fun init() {
        val paint = this.paint
        // Clearing all paint flags turns off the default text rendering flags such as
        // anti-aliasing.
        paint.flags = 0

        // Index 2 of compoundDrawables is the right drawable; the platform clear icon is the
        // fallback when none is set.
        clearDrawable = compoundDrawables[2]
        if (clearDrawable == null) {
            clearDrawable = context?.let { ContextCompat.getDrawable(it, android.R.drawable.ic_menu_close_clear_cancel) }
        }
        clearDrawable!!.setBounds(0, 0, 50, 50)
        setClearIconVisible(false)

    }


    private fun setEvent() {
        onFocusChangeListener = this
        addTextChangedListener(this)
    }


    override fun onTouchEvent(event: MotionEvent): Boolean {

        if (MotionEvent.ACTION_UP == event.action && null != compoundDrawables[2]) {
            // A tap counts only between the text area's right edge and the right padding: width
            // 500, totalPaddingRight 80 and paddingRight 10 accept x from 420 to 490.
            val touchable = event.x > width - totalPaddingRight && event.x < width - paddingRight

            if (touchable) {
                // Setting empty text fires onTextChanged, which asks to hide the icon while
                // focused.
                setText("")
            }
        }
        // The event still goes through the default handling, so the tap also moves focus and the
        // cursor.
        return super.onTouchEvent(event)
    }


    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Text changes while unfocused leave the icon alone; onFocusChange sets its state when
        // focus arrives.
        if (hasFouc) {
            setClearIconVisible(s.isNotEmpty())
        }
    }


    override fun onFocusChange(v: View, hasFocus: Boolean) {
        this.hasFouc = hasFocus
        when {
            this.hasFouc -> {
                text?.run { setClearIconVisible(isNotEmpty()) }
            }
            else -> {
                setClearIconVisible(false)
            }
        }
    }


    fun setClearIconVisible(visible: Boolean
    ) {
    }

    override fun afterTextChanged(s: Editable) {

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }
}
