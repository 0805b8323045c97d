/*
 * Draws the image as a circle: the drawable becomes a bitmap shader scaled to cover the view, and
 * a circle filled with that shader is drawn over a background rectangle, optionally outlined by a
 * border ring. Border width, border color and background color are read once from styled
 * attributes in the constructor, before init builds the paints from them. Each draw recomputes the
 * radius and rebuilds the shader from the current drawable. With no drawable, the circle paint is
 * set to black instead.
 */
package com.minovan.contact.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.minovan.contact.R

import kotlin.math.max

class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {


    private lateinit var paintCircle: Paint
    private lateinit var paintBorder: Paint
    private lateinit var paintBackgroud: Paint

    /**
     * Border stroke width in pixels, taken from a dimension attribute and truncated to Int; 0
     * means no border ring is drawn.
     */
    private var circleBorderWidth: Int = 0

    private var circleBorderColor: Int = 0
    private var vto: ViewTreeObserver? = null
    private var circleBackgroudColor: Int = 0


    /**
     * Half of the smaller view side, recomputed on every draw.
     */
    private var radius: Int = 0

    private lateinit var bitmapShader: BitmapShader


    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.CircleHead)
        val indexCount = array.indexCount
        // Only attributes actually set in XML are iterated, so unset fields keep 0 (transparent
        // color, no border) rather than the getColor defaults.
        for (i in 0 until indexCount) {
            // styleable indexes: 0 background color, 1 border width, 2 border color
            when (val index = array.getIndex(i)) {
                1 -> {
                    circleBorderWidth = array.getDimension(index, 0F).toInt()
                }
                2 -> {
                    circleBorderColor = array.getColor(index, Color.GREEN)
                }
                0 -> {
                    circleBackgroudColor = array.getColor(index, Color.YELLOW)
                }
            }
        }
        // Must run after the attributes are read, because the border and background paints copy
        // the width and colors at this moment; later changes to the fields do not reach the
        // paints.
        init()
    }

    private fun init() {
        paintCircle = Paint()
        paintCircle.isAntiAlias = true
        paintCircle.strokeWidth = 1f

        setLayerType(View.LAYER_TYPE_SOFTWARE, paintCircle)



        paintBorder = Paint()
        paintBorder.isAntiAlias = true
        paintBorder.style = Paint.Style.STROKE
        paintBorder.strokeWidth = circleBorderWidth.toFloat()
        paintBorder.color = circleBorderColor


        paintBackgroud = Paint()
        paintBackgroud.color = circleBackgroudColor
        paintBackgroud.isAntiAlias = true
        paintBackgroud.style = Paint.Style.FILL


    }


    private fun setBitmapShader() {
        // A BitmapDrawable supplies its bitmap directly; any other drawable type is rendered into one.
        val d = drawable
        // Non-bitmap drawables are rendered at their intrinsic size, clamped to at least 1x1
        // because intrinsic size can be -1 and createBitmap rejects non-positive sizes.
        val bitmap = if (d is BitmapDrawable) d.bitmap else Bitmap.createBitmap(
            max(d.intrinsicWidth, 1), max(d.intrinsicHeight, 1), Bitmap.Config.ARGB_8888
        ).also {
            val c = Canvas(it)
            d.setBounds(0, 0, c.width, c.height)
            d.draw(c)
        }

        bitmapShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        // The larger ratio makes the bitmap cover both dimensions: a 100x100 view with a 50x200
        // bitmap gives max(2, 0.5) = 2, so it becomes 100x400 and the overflow falls outside the
        // circle.
        val scale = max(this.width * 1f / bitmap.width, this.height * 1f / bitmap.height)

        val matrix = this.matrix
        // Scaling is applied from the top-left corner, so extra width or height extends past the
        // right or bottom edge rather than being centered.
        matrix.setScale(scale, scale)
        bitmapShader.setLocalMatrix(this.matrix)
        paintCircle.shader = bitmapShader
    }


    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    protected override fun onDraw(canvas: Canvas) {
        // Integer division: a 101x100 view gives radius 50.
        radius = height.coerceAtMost(width) / 2


        if (drawable != null) {

            setBitmapShader()


            // With a shader set, only the paint color's alpha is used, so an opaque color keeps
            // the bitmap fully visible.
            paintCircle.color = (ContextCompat.getColor(context, R.color.white))
            // The background fills the whole rectangle, corners included, before the circle is
            // drawn over it.
            canvas.drawRect(0F, 0F, width.toFloat(), height.toFloat(), paintBackgroud)
            canvas.drawCircle(width / 2f, height / 2f, radius.toFloat(), paintCircle)
        } else {
            paintCircle.color = (ContextCompat.getColor(context, R.color.black))

            canvas.drawCircle(width / 2f, height / 2f, radius.toFloat(), paintCircle)
        }

        if (circleBorderWidth > 0) {
            // Pulling the stroke center in by half its width keeps the ring inside the radius:
            // radius 50 and width 10 put the stroke between 40 and 50.
            canvas.drawCircle(width / 2f, height / 2f, radius - circleBorderWidth / 2f, paintBorder)
        }


    }
}
