/*
 * Draws an avatar from a mutable Options holder. The paints copy their colours, text size and
 * typeface when the drawable is created, while the size, border width, avatar, placeholder text
 * and gradient flags are read on every draw. draw lays everything out in a square of getSize()
 * pixels from the canvas origin, not from the drawable's bounds. The intrinsic width and height
 * follow the same size. setAlpha and setColorFilter reach only the border, background and text
 * paints.
 */
package com.synevik.library.utils.views.avatar_view

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * A round avatar of options.getSize() pixels: a border ring of the border colour, and inside it
 * the avatar drawable cut to a circle or, without one, the placeholder text on the placeholder
 * background. The gradients darken the lower half of the avatar or of the background.
 */
internal class AvatarDrawable(private val options: Options) : Drawable() {

    /**
     * These values are copied once; calling the Options colour setters after construction does not
     * change these paints.
     */
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = options.borderColorValue }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = options.backgroundColorValue }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = options.textColorValue
        textSize = options.textSizeValue
        textAlign = Paint.Align.CENTER
        // Without a typeface the paint keeps its default one.
        options.typefaceValue?.let { typeface = it }
    }

    override fun draw(canvas: Canvas) {
        val size = options.getSize()
        if (size <= 0) return
        val center = size / 2f
        // The border is clamped to 0..size/2, e.g. size 100 with border 70 gives 50 and an inner
        // radius of 0; a negative width becomes 0.
        val borderWidth = options.borderWidthValue.coerceIn(0, size / 2)
        val innerRadius = center - borderWidth

        // The border is a filled full circle; the content drawn over it at innerRadius leaves only
        // a ring of borderWidth visible.
        if (borderWidth > 0) canvas.drawCircle(center, center, center, borderPaint)

        val avatar = options.avatarDrawableValue
        if (avatar != null) {
            // The avatar's own bounds are only borrowed for this draw and are put back afterwards,
            // so other users of that drawable keep their bounds.
            val oldBounds = Rect(avatar.bounds)
            val save = canvas.save()
            // The clip cuts the square avatar to the inner circle; the shade is drawn before
            // restoring, so it stays inside the same circle.
            canvas.clipPath(Path().apply { addCircle(center, center, innerRadius, Path.Direction.CW) })
            // e.g. size 100 and border 4 give bounds 4..96, the square around the inner circle of
            // radius 46.
            avatar.setBounds(borderWidth, borderWidth, size - borderWidth, size - borderWidth)
            avatar.draw(canvas)
            avatar.bounds = oldBounds
            if (options.avatarGradientValue) canvas.drawCircle(center, center, innerRadius, shadePaint(size))
            canvas.restoreToCount(save)
        } else {
            canvas.drawCircle(center, center, innerRadius, backgroundPaint)
            if (options.backgroundGradientValue) canvas.drawCircle(center, center, innerRadius, shadePaint(size))
            // A null placeholder counts as empty, so only the background and optional shade are
            // drawn.
            val text = options.placeholderTextValue?.toString().orEmpty()
            if (text.isNotEmpty()) {
                // drawText takes the baseline, so the text is moved down by half its cap height.
                val bounds = Rect()
                textPaint.getTextBounds(text, 0, text.length, bounds)
                canvas.drawText(text, center, center + bounds.height() / 2f, textPaint)
            }
        }
    }

    /**
     * Each call builds a new paint whose gradient runs from transparent at half height to SHADE at
     * the bottom; CLAMP keeps the whole top half transparent.
     */
    private fun shadePaint(size: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(0f, size / 2f, 0f, size.toFloat(), Color.TRANSPARENT, SHADE, Shader.TileMode.CLAMP)
    }

    override fun getIntrinsicWidth() = options.getSize()

    override fun getIntrinsicHeight() = options.getSize()

    override fun setAlpha(alpha: Int) {
        borderPaint.alpha = alpha
        backgroundPaint.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        borderPaint.colorFilter = colorFilter
        backgroundPaint.colorFilter = colorFilter
        textPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT

    /**
     * Setter holder with no checks; AvatarDrawable reads it at construction for the paints and at
     * each draw for the rest.
     */
    class Options {
        internal var avatarDrawableValue: Drawable? = null
        internal var placeholderTextValue: CharSequence? = null
        private var sizeValue = 0
        internal var textColorValue = Color.WHITE
        internal var textSizeValue = 0f
        internal var borderColorValue = Color.WHITE
        internal var backgroundColorValue = Color.GRAY
        /**
         * Border width in pixels; it is clamped only at draw time.
         */
        internal var borderWidthValue = 0
        internal var backgroundGradientValue = false
        internal var avatarGradientValue = false
        internal var typefaceValue: Typeface? = null

        fun setAvatarDrawable(drawable: Drawable?) { avatarDrawableValue = drawable }
        fun setPlaceholderText(text: CharSequence?) { placeholderTextValue = text }
        fun setSize(size: Int) { sizeValue = size }
        fun getSize(): Int = sizeValue
        fun setTextColor(color: Int) { textColorValue = color }
        fun setTextSize(size: Float) { textSizeValue = size }
        fun setBorderColor(color: Int) { borderColorValue = color }
        fun setBackgroundPlaceholderColor(color: Int) { backgroundColorValue = color }
        fun setBorderWidth(width: Int) { borderWidthValue = width }
        fun setBackgroundGradient(enabled: Boolean) { backgroundGradientValue = enabled }
        fun setAvatarGradient(enabled: Boolean) { avatarGradientValue = enabled }
        fun setTextTypeface(typeface: Typeface?) { typefaceValue = typeface }
    }

    private companion object {
        val SHADE = Color.argb(90, 0, 0, 0)
    }
}
