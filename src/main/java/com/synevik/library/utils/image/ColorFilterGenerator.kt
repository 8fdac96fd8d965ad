package com.synevik.library.utils.image

import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import androidx.annotation.ColorInt

/**
 * Builds a colour filter that turns a drawable's own colour into another one. For a drawable with a
 * known colour (ColorDrawable, or GradientDrawable with a solid colour) the filter shifts each
 * channel by the difference, so shading around that colour is kept; for any other drawable it
 * paints the new colour over the shape, keeping its alpha.
 */
class ColorFilterGenerator private constructor(@ColorInt private val fromColor: Int?) {

    fun to(@ColorInt color: Int): ColorFilter {
        val from = fromColor
        val matrix = if (from == null) {
            ColorMatrix(
                floatArrayOf(
                    0f, 0f, 0f, 0f, red(color),
                    0f, 0f, 0f, 0f, green(color),
                    0f, 0f, 0f, 0f, blue(color),
                    0f, 0f, 0f, 1f, 0f
                )
            )
        } else {
            ColorMatrix(
                floatArrayOf(
                    1f, 0f, 0f, 0f, red(color) - red(from),
                    0f, 1f, 0f, 0f, green(color) - green(from),
                    0f, 0f, 1f, 0f, blue(color) - blue(from),
                    0f, 0f, 0f, 1f, 0f
                )
            )
        }
        return ColorMatrixColorFilter(matrix)
    }

    companion object {
        @JvmStatic
        fun from(drawable: Drawable): ColorFilterGenerator {
            val color = when (drawable) {
                is ColorDrawable -> drawable.color
                is GradientDrawable ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) drawable.color?.defaultColor else null
                else -> null
            }
            return ColorFilterGenerator(color)
        }

        private fun red(color: Int) = ((color shr 16) and 0xFF).toFloat()
        private fun green(color: Int) = ((color shr 8) and 0xFF).toFloat()
        private fun blue(color: Int) = (color and 0xFF).toFloat()
    }
}
