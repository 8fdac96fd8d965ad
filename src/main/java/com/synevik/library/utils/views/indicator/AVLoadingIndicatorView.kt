/*
 * Animates three dots from one ValueAnimator. The animator runs a phase from 0 to 1 every 900 ms,
 * looping; each update stores the phase and invalidates. onDraw turns the phase into a radius per
 * dot, each dot lagging the previous one by a sixth of a cycle. Attach, detach and visibility
 * callbacks start or cancel the animator.
 */
package com.synevik.library.utils.views.indicator

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Loading indicator: three dots in a row that grow and shrink one after the other. It animates
 * only while it is attached and visible.
 */
class AVLoadingIndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private var phase = 0f
    /**
     * The interpolator is linear so the phase moves evenly in time; the easing comes from the sine
     * in onDraw.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = CYCLE_MS
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            phase = it.animatedValue as Float
            invalidate()
        }
    }

    fun setIndicatorColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        // The 48 by 16 dp default applies under wrap_content; an exact size from the parent wins,
        // and an at-most limit caps it.
        setMeasuredDimension(
            resolveSize((DEFAULT_WIDTH_DP * density).toInt(), widthMeasureSpec),
            resolveSize((DEFAULT_HEIGHT_DP * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        // Each dot gets an equal-width cell, e.g. a content width of 144 px gives cells of 48 with
        // dot centres at 24, 72 and 120.
        val cell = contentWidth / DOTS.toFloat()
        // The largest radius is 80% of half the smaller of cell width and content height, e.g.
        // cell 48 and height 48 give 19.2 px.
        val maxRadius = min(cell, contentHeight.toFloat()) / 2 * 0.8f
        val centerY = paddingTop + contentHeight / 2f
        for (i in 0 until DOTS) {
            // Adding 1 before the modulo keeps the value non-negative, e.g. phase 0.1 and dot 2
            // give (0.1 - 0.333 + 1) % 1 = 0.767.
            val dotPhase = (phase - i / (DOTS * 2f) + 1f) % 1f
            // Over dotPhase 0..1 the sine rises from 0 to 1 and back, so the scale runs from 0.4
            // to 1.0 at dotPhase 0.5 and back to 0.4.
            val scale = 0.4f + 0.6f * sin(dotPhase * PI).toFloat()
            canvas.drawCircle(paddingLeft + cell * (i + 0.5f), centerY, maxRadius * scale, paint)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimation()
    }

    override fun onDetachedFromWindow() {
        // Cancelling before super stops further invalidate calls once the view leaves the window.
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        // This callback also fires when an ancestor's visibility changes, and isShown accounts for
        // ancestors.
        super.onVisibilityChanged(changedView, visibility)
        updateAnimation()
    }

    private fun updateAnimation() {
        if (isAttachedToWindow && isShown) {
            // The isStarted check keeps repeated callbacks from restarting the animator, which
            // would reset the phase to 0.
            if (!animator.isStarted) animator.start()
        } else {
            animator.cancel()
        }
    }

    private companion object {
        const val DOTS = 3
        const val CYCLE_MS = 900L
        const val DEFAULT_WIDTH_DP = 48
        const val DEFAULT_HEIGHT_DP = 16
    }
}
