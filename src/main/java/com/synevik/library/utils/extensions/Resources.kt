/*
 * Resolves a dimension resource to a whole pixel size for this context.
 */
package com.synevik.library.utils.extensions

import android.content.Context
import androidx.annotation.DimenRes

internal fun Context.getPx(@DimenRes res: Int): Int {
    return resources.getDimensionPixelSize(res)
}
