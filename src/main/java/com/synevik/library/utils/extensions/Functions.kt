package com.synevik.library.utils.extensions

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes

// Plain forms of extensions declared beside, for callers that pass the receiver as an argument.
// They live in their own file, whose JVM class differs from that of the extensions.

@ColorInt
fun getPrimaryIconColor(@ColorInt color: Int): Int = color.getPrimaryIconColor()

@ColorInt
fun getPrimaryTextColor(@ColorInt color: Int): Int = color.getPrimaryTextColor()

@ColorInt
fun color(context: Context, @ColorRes res: Int): Int = context.color(res)

internal fun getPx(context: Context, @DimenRes res: Int): Int = context.getPx(res)
