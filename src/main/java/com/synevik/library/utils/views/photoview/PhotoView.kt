/*
 * Three matrices drive the display. baseMatrix fits the drawable into the padded content area.
 * zoomMatrix collects every pinch, double tap and drag. applyMatrix multiplies the two, keeps the
 * result over the view and sets it as the image matrix. resetMatrix rebuilds the fit and clears
 * the zoom whenever the drawable or the size changes. It waits until both the view and the image
 * report a positive size.
 */
package com.synevik.library.utils.views.photoview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image view for the full-screen preview: the image is fitted to the view, pinching zooms it
 * (1x to 4x), a double tap switches between 1x and 2x, and a zoomed image is dragged by one
 * finger without the parent taking the gesture. A single tap is a click.
 */
class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * The image fitted into the padded area, centred; only resetMatrix rebuilds it.
     */
    private val baseMatrix = Matrix()
    /**
     * User zoom and pan, applied after the fit in view coordinates; its x scale is the zoom level,
     * 1 meaning fitted.
     */
    private val zoomMatrix = Matrix()
    /**
     * Product of baseMatrix and zoomMatrix, reused on every applyMatrix call.
     */
    private val drawMatrix = Matrix()
    /**
     * Image bounds mapped into view coordinates by applyMatrix.
     */
    private val rect = RectF()

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // At zoom 3 with a scaleFactor of 1.5 the target 4.5 clamps to 4, so the factor is 4/3
            // and the zoom lands on exactly 4.
            val target = (scale() * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
            val factor = target / scale()
            zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            applyMatrix()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        // Fires only once a second tap is ruled out, so a double tap never also clicks.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Any zoom above 1 returns to 1, and 1 goes to 2; at 3.2 the factor is 1/3.2 about the
            // tap point, and applyMatrix then recentres the image.
            val target = if (scale() > MIN_SCALE) MIN_SCALE else DOUBLE_TAP_SCALE
            val factor = target / scale()
            zoomMatrix.postScale(factor, factor, e.x, e.y)
            applyMatrix()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // At fitted size drags are left unhandled; distanceX is the old position minus the new
            // one, so negating it moves the image with the finger.
            if (scale() <= MIN_SCALE) return false
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            applyMatrix()
            return true
        }
    })

    init {
        super.setScaleType(ScaleType.MATRIX)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        resetMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resetMatrix()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (drawable == null) return super.onTouchEvent(event)
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // While zoomed (or pinching) the parent must not take the drag, e.g. as a swipe to close.
        parent?.requestDisallowInterceptTouchEvent(scale() > MIN_SCALE || event.pointerCount > 1)
        // Claims every event so the rest of the gesture keeps arriving here.
        return true
    }

    /**
     * Zoom is only ever scaled uniformly and translated, so the x scale alone is the zoom level.
     */
    private fun scale(): Float {
        val values = FloatArray(9)
        zoomMatrix.getValues(values)
        return values[Matrix.MSCALE_X]
    }

    private fun resetMatrix() {
        val image = drawable ?: return
        val viewWidth = width - paddingLeft - paddingRight
        val viewHeight = height - paddingTop - paddingBottom
        // Before layout, or for a drawable with no intrinsic size, the matrices are left as they
        // are.
        if (viewWidth <= 0 || viewHeight <= 0 || image.intrinsicWidth <= 0 || image.intrinsicHeight <= 0) return
        // A 1000x500 image in a 400x800 area scales by 0.4 to 400x200, with its top at 300.
        baseMatrix.setRectToRect(
            RectF(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat()),
            RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat()),
            Matrix.ScaleToFit.CENTER
        )
        // A new image or size drops the user's zoom and pan.
        zoomMatrix.reset()
        applyMatrix()
    }

    /** Keeps the image over the view: no empty edge while it is larger, centred while smaller. */
    private fun applyMatrix() {
        val image = drawable ?: return
        drawMatrix.set(baseMatrix)
        // Zoom comes after the fit, so gesture focus points in view coordinates apply directly.
        drawMatrix.postConcat(zoomMatrix)
        rect.set(0f, 0f, image.intrinsicWidth.toFloat(), image.intrinsicHeight.toFloat())
        drawMatrix.mapRect(rect)
        val viewWidth = (width - paddingLeft - paddingRight).toFloat()
        val viewHeight = (height - paddingTop - paddingBottom).toFloat()
        // With a 400 wide area, an image 800 wide at left 50 gets dx -50, so no gap opens at the
        // left. An image 300 wide at left 20 gets dx 30, which leaves it centred at left 50.
        val dx = when {
            rect.width() <= viewWidth -> (viewWidth - rect.width()) / 2 - rect.left
            rect.left > 0 -> -rect.left
            rect.right < viewWidth -> viewWidth - rect.right
            else -> 0f
        }
        val dy = when {
            rect.height() <= viewHeight -> (viewHeight - rect.height()) / 2 - rect.top
            rect.top > 0 -> -rect.top
            rect.bottom < viewHeight -> viewHeight - rect.bottom
            else -> 0f
        }
        // Kept in zoomMatrix so the next gesture starts from the corrected place, and in
        // drawMatrix so this frame shows it.
        zoomMatrix.postTranslate(dx, dy)
        drawMatrix.postTranslate(dx, dy)
        imageMatrix = drawMatrix
    }

    private companion object {
        const val MIN_SCALE = 1f
        const val MAX_SCALE = 4f
        const val DOUBLE_TAP_SCALE = 2f
    }
}
