/*
 * Draws a circular avatar inside the largest square that fits the canvas. The view holds only
 * style values (colors, border width, gradient flags, typeface, text size and scale, placeholder
 * text), some read from XML attributes at construction and all settable through public properties.
 * On each draw it measures the canvas, packs these values and the current drawable into
 * AvatarDrawable.Options, and has a new AvatarDrawable paint the canvas. Setting a property does
 * not redraw by itself; the new value is used at the next onDraw.
 */
package com.synevik.library.utils.views.avatar_view

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat
import com.synevik.library.R
import com.synevik.library.utils.extensions.getPx
import kotlin.math.min

internal open class HCAvatarView : AppCompatImageView {

    companion object {
        /**
         * Multiplier applied to the computed text size in onDraw; 1.0 leaves it unchanged, and it
         * is also the fallback when the XML omits av_text_size_percentage.
         */
        const val DEFAULT_TEXT_SIZE_PERCENTAGE: Float = 1.0F //corresponds to 100%
    }

    @ColorInt
    var textColor: Int = 0

    @ColorInt
    var backgroundPlaceholderColor: Int = 0

    @ColorInt
    var borderColor: Int = 0

    var borderWidth: Int = 0

    var backgroundGradient: Boolean = false
    var avatarGradient: Boolean = false
    var textTypeface: Typeface? = null

    private var circleCenterXValue: Int = 0
    private var circleCenterYValue: Int = 0
    private var circleRadius: Int = 0
    private var viewSize: Int = 0
    private var circleRect: Rect? = null

    private var defaultBorderWidth: Int = 0
    private var defaultBorderColor: Int = 0
    private var defaultTextSizePercentage: Float = DEFAULT_TEXT_SIZE_PERCENTAGE

    var textSizePercentage: Float = DEFAULT_TEXT_SIZE_PERCENTAGE

    /**
     * Zero or negative means automatic: onDraw then uses a third of the drawn size, so a 90px view
     * gets 30px text before textSizePercentage scales it.
     */
    var textSize: Float = -1.0F
    var placeholderText: CharSequence? = "?"

    constructor(context: Context) : super(context) { init(context, null) }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) { init(context, attrs) }

    constructor (context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context, attrs) }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr) { init(context, attrs) }

    /**
     * Each read falls back to the defaults from setDefaultBorderValues, to false or to 1.0, so
     * attributes missing from the XML keep those values. The typeface is replaced only when a font
     * resource id other than 0 is given.
     */
    private fun configureStyleValues(typedArray: TypedArray) {
        borderColor = typedArray.getColor(R.styleable.HCAvatarView_av_border_color, defaultBorderColor)
        borderWidth = typedArray.getDimensionPixelSize(R.styleable.HCAvatarView_av_border_width, defaultBorderWidth)
        textSizePercentage = typedArray.getFloat(R.styleable.HCAvatarView_av_text_size_percentage, DEFAULT_TEXT_SIZE_PERCENTAGE)
        avatarGradient = typedArray.getBoolean(R.styleable.HCAvatarView_av_avatar_gradient, false)
        backgroundGradient = typedArray.getBoolean(R.styleable.HCAvatarView_av_background_gradient, false)

        val textTypefaceId = typedArray.getResourceId(R.styleable.HCAvatarView_android_fontFamily, 0)
        if (textTypefaceId != 0) {
            textTypeface = ResourcesCompat.getFont(context, textTypefaceId)
        }
    }

    /**
     * Defaults must be set before the attributes are read, since configureStyleValues uses them as
     * fallbacks; the TypedArray is recycled in finally even if a read throws.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        setDefaultBorderValues()

        if (attrs != null) {
            val typedArray = context.theme.obtainStyledAttributes(attrs,
                    R.styleable.HCAvatarView, 0, 0)

            try {
                configureStyleValues(typedArray)
            } finally {
                typedArray.recycle()
            }
        }
    }

    /**
     * Caps the border at a third of the side: on a 90px view a 40px border becomes 30px, while a
     * 20px border stays.
     */
    private fun maximizeAvailableBorderSize() {
        if (this.viewSize / 3 < borderWidth) {
            borderWidth = this.viewSize / 3
        }
    }

    /**
     * Fits a square of the smaller canvas side: for a 100x80 canvas the side is 80 and the offsets
     * are 10 and 0, and with a 6px border the inner radius is (80 - 12) / 2 = 34.
     */
    private fun saveBasicValues(canvas: Canvas) {

        val canvasHeight = canvas.height
        val canvasWidth = canvas.width
        val viewSide = min(canvasWidth, canvasHeight)
        this.viewSize = viewSide
        circleCenterXValue = (canvasWidth - viewSide) / 2
        circleCenterYValue = (canvasHeight - viewSide) / 2
        circleRadius = (viewSide - this.borderWidth * 2) / 2
        circleRect = Rect(0, 0, this.viewSize, this.viewSize)

        maximizeAvailableBorderSize()
    }

    private fun setDefaultBorderValues() {
        defaultBorderColor = Color.WHITE
        defaultBorderWidth = getPx(context, R.dimen.hc_default_border_width)
        defaultTextSizePercentage = DEFAULT_TEXT_SIZE_PERCENTAGE
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        saveBasicValues(canvas)

        // A zero-size canvas leaves nothing to draw.
        if (viewSize == 0) {
            return
        }

        val options = AvatarDrawable.Options()
        options.setAvatarDrawable(drawable)
        options.setPlaceholderText(placeholderText)
        options.setSize(viewSize)
        options.setTextColor(textColor)

        val calculatedTextSize: Float = if (textSize <= 0) (options.getSize() / 3).toFloat() else textSize
        options.setTextSize(calculatedTextSize * textSizePercentage)
        options.setBorderColor(borderColor)
        options.setBackgroundPlaceholderColor(backgroundPlaceholderColor)
        options.setBorderWidth(borderWidth)
        options.setBackgroundGradient(backgroundGradient)
        options.setAvatarGradient(avatarGradient)
        options.setTextTypeface(textTypeface)

        val avatarDrawable = AvatarDrawable(options)
        avatarDrawable.draw(canvas)
    }
}
