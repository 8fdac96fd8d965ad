package com.synevik.library.utils.extensions

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

/**
 * Light when its relative luminance is above one half: white and yellow are light, black, blue and
 * red are dark.
 */
fun @receiver:ColorInt Int.isColorLight(): Boolean = ColorUtils.calculateLuminance(this) > 0.5

/**
 * Icon colour that reads on this background colour: near-black on a light one, white on a dark one.
 */
@ColorInt
fun @receiver:ColorInt Int.getPrimaryIconColor(): Int =
    if (isColorLight()) Color.argb(0x8A, 0, 0, 0) else Color.WHITE

/**
 * Text colour that reads on this background colour: near-black on a light one, white on a dark one.
 */
@ColorInt
fun @receiver:ColorInt Int.getPrimaryTextColor(): Int =
    if (isColorLight()) Color.argb(0xDE, 0, 0, 0) else Color.WHITE

/**
 * The fill colour of a plain colour or shape drawable (from Android 7 for shapes); transparent for
 * any other drawable.
 */
@ColorInt
fun Drawable?.getColor(): Int = when (this) {
    is ColorDrawable -> color
    is GradientDrawable ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) color?.defaultColor ?: Color.TRANSPARENT else Color.TRANSPARENT
    else -> Color.TRANSPARENT
}
