/*
 * ViewDragHelper moves the first child through the callback. Touch events reach the helper from
 * onInterceptTouchEvent and onTouchEvent. computeScroll advances the settle animation frame by
 * frame. Offsets are measured from the padded rest position along the axis chosen by
 * setDragDirectMode. finishing is set on release. It blocks new captures, and once the helper goes
 * idle it makes the hosting activity finish.
 */
package com.synevik.library.utils.views.swipe_back

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.customview.widget.ViewDragHelper
import kotlin.math.abs

/**
 * Holds one child that can be dragged away, up or down (VERTICAL) or sideways (HORIZONTAL). Let go
 * past the anchor (a quarter of the layout) or flung, it slides out and the activity finishes;
 * otherwise it slides back. The listener hears each move as a fraction of the anchor (at most 1)
 * and of the whole layout.
 */
class SwipeBackLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    enum class DragDirectMode { VERTICAL, HORIZONTAL }

    interface SwipeBackListener {
        fun onViewPositionChanged(fractionAnchor: Float, fractionScreen: Float)
    }

    private var dragDirectMode = DragDirectMode.VERTICAL
    private var listener: SwipeBackListener? = null
    private var finishing = false
    /**
     * Pixels per second, like the helper's velocities; at density 2.75 this is 2750.
     */
    private val flingVelocity = FLING_VELOCITY_DP * resources.displayMetrics.density

    private val callback: ViewDragHelper.Callback = object : ViewDragHelper.Callback() {
        // Only the first child is dragged, and none while it slides out.
        override fun tryCaptureView(child: View, pointerId: Int) = !finishing && child === getChildAt(0)

        override fun getViewVerticalDragRange(child: View) = if (isVertical()) height else 0

        override fun getViewHorizontalDragRange(child: View) = if (isVertical()) 0 else width

        // The child may move at most one full height either way; the other axis stays pinned to
        // the padding.
        override fun clampViewPositionVertical(child: View, top: Int, dy: Int) =
            if (isVertical()) top.coerceIn(paddingTop - height, paddingTop + height) else paddingTop

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int) =
            if (isVertical()) paddingLeft else left.coerceIn(paddingLeft - width, paddingLeft + width)

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            // With a height of 2000 and an offset of 300, the anchor fraction is 300/500 = 0.6 and
            // the screen fraction 0.15; at 600 the anchor fraction caps at 1.
            val offset = abs(offset(changedView)).toFloat()
            val range = range().toFloat()
            // Before layout the range is 0, and no fraction is reported.
            if (range <= 0) return
            listener?.onViewPositionChanged((offset / (range * ANCHOR)).coerceAtMost(1f), offset / range)
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            val offset = offset(releasedChild)
            val velocity = if (isVertical()) yvel else xvel
            // A fling counts only when it points the way the child is already displaced; a fling
            // back towards rest, or from offset 0, never sends it out.
            val out = abs(offset) > range() * ANCHOR ||
                (abs(velocity) > flingVelocity && velocity * offset > 0)
            // Out means a full range in the direction of the offset, off the layout entirely.
            val target = if (out) (if (offset > 0) range() else -range()) else 0
            finishing = out
            if (isVertical()) dragHelper.settleCapturedViewAt(paddingLeft, paddingTop + target)
            else dragHelper.settleCapturedViewAt(paddingLeft + target, paddingTop)
            // Starts the computeScroll loop that runs the settle.
            invalidate()
        }

        override fun onViewDragStateChanged(state: Int) {
            // When the context is not an Activity, nothing finishes.
            if (state == ViewDragHelper.STATE_IDLE && finishing) {
                (context as? Activity)?.finish()
            }
        }
    }

    /**
     * The callback reads dragHelper only from onViewReleased, which runs after this is set.
     */
    private val dragHelper: ViewDragHelper = ViewDragHelper.create(this, 1f, callback)

    fun setDragDirectMode(dragDirectMode: DragDirectMode) {
        this.dragDirectMode = dragDirectMode
    }

    fun setOnSwipeBackListener(listener: SwipeBackListener) {
        this.listener = listener
    }

    private fun isVertical() = dragDirectMode == DragDirectMode.VERTICAL

    private fun range() = if (isVertical()) height else width

    private fun offset(child: View) = if (isVertical()) child.top - paddingTop else child.left - paddingLeft

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean =
        try {
            dragHelper.shouldInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            // A pointer index the helper lost track of (multi-touch): let the child have it.
            false
        }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returns true so the rest of the gesture keeps coming here.
        dragHelper.processTouchEvent(event)
        return true
    }

    override fun computeScroll() {
        // Each call moves the child one step; it is reposted until the settle ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this)
        }
    }

    private companion object {
        const val ANCHOR = 0.25f
        const val FLING_VELOCITY_DP = 1000
    }
}
