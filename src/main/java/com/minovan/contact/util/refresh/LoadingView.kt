/*
 * Draws a circular progress indicator: a yellow ring with a red arc over it whose length follows
 * sweepAngle. Assigning sweepAngle redraws the view, so callers only need to set the property.
 */
package com.minovan.contact.util.refresh

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class LoadingView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var sweepAngle = 0f
        set(value) {
            field = value
            // Requesting a redraw here makes onDraw pick up the new angle without any extra call
            // from the caller.
            invalidate()
        }

    val bgPaint = Paint().apply {
        color = Color.YELLOW
        strokeWidth = 20f
        style = Paint.Style.STROKE
    }

    val fgPaint = Paint().apply {
        color = Color.RED
        strokeWidth = 20f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        // Radius is half the smaller side minus the stroke width, so the stroke stays inside the
        // view: 200x100 gives 50 - 20 = 30.
        canvas.drawCircle(
                width / 2f,
                height / 2f,
                (Math.min(width.toFloat(), height.toFloat()) / 2f - bgPaint.strokeWidth),
                bgPaint
        )

        // The arc starts at -90 degrees, the top, and runs clockwise for positive sweepAngle; its
        // bounds span the whole view inset by the stroke width, so in a non-square view the arc is
        // elliptical.
        canvas.drawArc(
                fgPaint.strokeWidth,
                fgPaint.strokeWidth,
                (width - fgPaint.strokeWidth),
                (height - fgPaint.strokeWidth),
                -90.0f,
                sweepAngle,
                false,
                fgPaint
        )
    }
}
