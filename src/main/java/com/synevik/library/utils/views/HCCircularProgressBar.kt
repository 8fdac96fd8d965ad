/*
 * Draws a ring indicator inside the largest square that fits within the padding. setProgress
 * stores a clamped value and invalidates. onDraw then works out the square and oval again from the
 * current size and padding and draws the track and the progress arc. Both paints share one stroke
 * width.
 */
package com.synevik.library.utils.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/**
 * Ring progress indicator: a faint full circle with an arc over it for the progress, 0 to 100,
 * starting at the top and running clockwise.
 */
class HCCircularProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var progress = 0f
    /**
     * Stroke width in pixels, 3 dp times the screen density, e.g. 9 px at density 3; both paints
     * use it so the arc lies exactly on the track.
     */
    private val strokeWidth = 3 * resources.displayMetrics.density
    private val oval = RectF()

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@HCCircularProgressBar.strokeWidth
        color = Color.argb(80, 255, 255, 255)
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@HCCircularProgressBar.strokeWidth
        strokeCap = Paint.Cap.ROUND
        color = Color.WHITE
    }

    fun setProgress(progress: Float) {
        // Values outside 0..100 are clamped, so the sweep stays between 0 and a full turn.
        this.progress = progress.coerceIn(0f, MAX_PROGRESS)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom)
        // A view with no room left after padding draws nothing.
        if (size <= 0) return
        val half = strokeWidth / 2
        // Centres the square in the padded area, e.g. width 120 with 10 px side padding and height
        // 80 gives size 80 and left 10 + (100 - 80) / 2 = 20.
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2f
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2f
        // Strokes are drawn centred on the path, so the oval is inset by half the stroke; without
        // this the outer half of the ring would be cut off at the square's edge.
        oval.set(left + half, top + half, left + size - half, top + size - half)
        canvas.drawOval(oval, backgroundPaint)
        // -90 degrees is twelve o'clock; the sweep is 360 * progress / 100, e.g. progress 25 gives
        // 90 degrees, a quarter turn clockwise.
        canvas.drawArc(oval, -90f, 360f * progress / MAX_PROGRESS, false, progressPaint)
    }

    private companion object {
        const val MAX_PROGRESS = 100f
    }
}
