/*
 * Draws a small status dot made of three concentric filled circles: an outer outline, a border
 * ring and a center, sized from the smaller side of the canvas. The widths and the border color
 * come from the avatar view's styleable attributes at construction, while setNewColors can change
 * all three paint colors later. The view starts hidden and is shown or hidden through show() and
 * hide(), which run ItemAnimation scale animations and track a hide that is still in progress.
 */
package com.synevik.library.utils.views.avatar_view

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import com.synevik.library.R
import com.synevik.library.utils.animation.ItemAnimation
import com.synevik.library.utils.extensions.getPx
import kotlin.math.min

/**
 * HCAvatarView online status circle view
 */

internal class HCOnlineView : View {

    private var circleCenterXValue: Int = 0
    private var circleCenterYValue: Int = 0
    private var circleRadius: Int = 0
    private var viewSize: Int = 0
    private var circleRect: Rect? = null
    // Set by hide() for its scale-down, which ends in GONE; show() clears it.
    private var isHiding = false

    private var borderWidth: Int = 0
    private var outlineWidth: Int = 0

    private var defaultOutlineWidth: Int = 0
    private var defaultBorderWidth: Int = 0

    private var defaultCenterColor: Int = 0
    private var defaultBorderColor: Int = 0

    private var outlineColor = Color.parseColor("#ffffff")
    private var borderColor = Color.parseColor("#ffffff")
    private var centerColor = Color.parseColor("#5ad782")

    private val outlinePaint = Paint()
    private val borderPaint = Paint()
    private val centerPaint = Paint()

    constructor(context: Context) : super(context) { init(context, null) }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context, attrs) }

    constructor (context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context, attrs) }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr) { init(context, attrs) }

    private fun configureBorderValues(typedArray: TypedArray) {
        borderColor = typedArray.getColor(R.styleable.HCAvatarView_av_border_color, defaultBorderColor)
        borderWidth = typedArray.getDimensionPixelSize(R.styleable.HCAvatarView_av_border_width, defaultBorderWidth)
        outlineWidth = typedArray.getDimensionPixelSize(R.styleable.HCAvatarView_av_outline_width, defaultOutlineWidth)
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // Starts GONE, so the dot appears only once show() is called.
        visibility = View.GONE
        setDefaultBorderValues()

        // Reuses the HCAvatarView styleable. Only the border color and the two widths are read, so
        // the outline and center colors keep their field values until setNewColors.
        if (attrs != null) {
            val typedArray = context.theme.obtainStyledAttributes(attrs,
                    R.styleable.HCAvatarView, 0, 0)

            try {
                configureBorderValues(typedArray)
            } finally {
                typedArray.recycle()
            }
        }

        // The paints are configured once here; later color changes go through setNewColors, which
        // updates both the stored colors and the paints.
        borderPaint.isAntiAlias = true
        borderPaint.style = Paint.Style.FILL
        borderPaint.color = borderColor

        outlinePaint.isAntiAlias = true
        outlinePaint.style = Paint.Style.FILL
        outlinePaint.color = outlineColor

        centerPaint.isAntiAlias = true
        centerPaint.style = Paint.Style.FILL
        centerPaint.color = centerColor
    }

    /**
     * Same cap as in the avatar view: the border may be at most a third of the side, for example
     * 12px on a 36px view.
     */
    private fun maximizeAvailableBorderSize() {
        if (this.viewSize / 3 < borderWidth) {
            borderWidth = this.viewSize / 3
        }
    }

    /**
     * The inner radius leaves room for both rings on each side: on a 40x30 canvas the side is 30
     * and the x offset 5, and with a 3px border and a 2px outline the center radius is (30 - 6 -
     * 4) / 2 = 10.
     */
    private fun saveBasicValues(canvas: Canvas) {

        val canvasHeight = canvas.height
        val canvasWidth = canvas.width
        val viewSide = min(canvasWidth, canvasHeight)
        this.viewSize = viewSide
        circleCenterXValue = (canvasWidth - viewSide) / 2
        circleCenterYValue = (canvasHeight - viewSide) / 2
        circleRadius = (viewSide - this.borderWidth * 2 - this.outlineWidth * 2) / 2
        circleRect = Rect(0, 0, this.viewSize, this.viewSize)

        maximizeAvailableBorderSize()
    }

    private fun setDefaultBorderValues() {
        defaultBorderColor = ContextCompat.getColor(context, android.R.color.white)
        defaultCenterColor = Color.parseColor("#5ad782")
        defaultBorderWidth = getPx(context, R.dimen.hc_default_border_width)
        defaultOutlineWidth = getPx(context, R.dimen.hc_default_outline_width)
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }

    /**
     * Does nothing when already GONE. Otherwise it marks the view as hiding and sets GONE only
     * when the scale-down finishes, so the dot stays visible during the animation.
     */
    fun hide() {
        if (visibility == GONE) return
        isHiding = true
        ItemAnimation.showScaleDown(this@HCOnlineView, object : ItemAnimation.AnimListener {
            override fun onFinish() {
                visibility = GONE
            }
        })
    }

    override fun onDraw(canvas: Canvas) {
        saveBasicValues(canvas)

        if (viewSize == 0) {
            return
        }

        // Moves the origin to the top-left corner of the centered square, so the circles can be
        // placed at (radius, radius).
        canvas.translate(circleCenterXValue.toFloat(), circleCenterYValue.toFloat())

        // Drawn from outer to inner, each circle covers the middle of the previous one and leaves
        // a ring: with the numbers above, radii of 15, 13 and 10 give a 2px outline and a 3px
        // border.
        val radius = (circleRadius + borderWidth + outlineWidth).toFloat()
        canvas.drawCircle(radius, radius, radius, outlinePaint)
        canvas.drawCircle(radius, radius, (circleRadius + borderWidth).toFloat(), borderPaint)
        canvas.drawCircle(radius, radius, circleRadius.toFloat(), centerPaint)
    }

    /**
     * Takes color resource ids, not color values, resolves them through the context and redraws.
     */
    fun setNewColors(@ColorRes borderColor: Int, @ColorRes outlineColor: Int, @ColorRes centerColor: Int) {
        this.outlineColor = ContextCompat.getColor(context, outlineColor)
        this.borderColor = ContextCompat.getColor(context, borderColor)
        this.centerColor = ContextCompat.getColor(context, centerColor)

        borderPaint.color = this.borderColor
        outlinePaint.color = this.outlineColor
        centerPaint.color = this.centerColor

        invalidate()
    }

    fun show() {
        // Becomes visible before the scale-up starts, so the animation is seen. Repeated calls
        // while already visible do nothing, unless hide() is scaling it down: the scale-up then
        // replaces that animation.
        if (visibility == VISIBLE && !isHiding) return
        isHiding = false
        visibility = VISIBLE
        ItemAnimation.showScaleUP(this@HCOnlineView, object : ItemAnimation.AnimListener {
            override fun onFinish() {}
        })
    }
}
