/*
 * Clips everything the layout draws, children included, to a rounded rectangle path. The path is
 * rebuilt when the corner flags, the size or the layout direction change. draw applies it as a
 * clip around the normal drawing. An enabled corner gets a fixed 16 dp radius and a disabled one
 * stays square.
 */
package com.synevik.library.utils.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * FrameLayout that clips its content to a rectangle whose corners are rounded one by one. Start
 * and end follow the layout direction.
 */
class RoundCornerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Radius in pixels, 16 dp times the density; no method changes it.
     */
    private val radius = 16 * resources.displayMetrics.density
    private val path = Path()
    private val bounds = RectF()
    private var topStart = true
    private var topEnd = true
    private var bottomStart = true
    private var bottomEnd = true

    init {
        // With willNotDraw set, the framework skips draw() on a ViewGroup and calls dispatchDraw
        // directly, so the clip in draw would never apply.
        setWillNotDraw(false)
    }

    fun setCornerEnabled(topStart: Boolean, topEnd: Boolean, bottomStart: Boolean, bottomEnd: Boolean) {
        this.topStart = topStart
        this.topEnd = topEnd
        this.bottomStart = bottomStart
        this.bottomEnd = bottomEnd
        // Before the first layout the width and height are 0, so this path is empty until
        // onSizeChanged rebuilds it at the real size.
        updatePath()
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updatePath()
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        updatePath()
    }

    private fun updatePath() {
        // Start and end are mapped to physical sides, e.g. in right-to-left layouts topStart
        // becomes the top-right corner.
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val topLeft = if (rtl) topEnd else topStart
        val topRight = if (rtl) topStart else topEnd
        val bottomLeft = if (rtl) bottomEnd else bottomStart
        val bottomRight = if (rtl) bottomStart else bottomEnd
        fun r(enabled: Boolean) = if (enabled) radius else 0f
        // addRoundRect takes an x and a y radius per corner in the order top-left, top-right,
        // bottom-right, bottom-left, so each flag appears twice.
        val radii = floatArrayOf(
            r(topLeft), r(topLeft), r(topRight), r(topRight),
            r(bottomRight), r(bottomRight), r(bottomLeft), r(bottomLeft)
        )
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        path.reset()
        path.addRoundRect(bounds, radii, Path.Direction.CW)
    }

    override fun draw(canvas: Canvas) {
        // Saving and restoring keeps the clip to this view's own drawing.
        val count = canvas.save()
        canvas.clipPath(path)
        super.draw(canvas)
        canvas.restoreToCount(count)
    }
}
