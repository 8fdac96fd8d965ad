/*
 * Inflates a layout with this group as parent for layout params, without attaching the result to
 * it.
 */
package com.synevik.library.utils.extensions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(layoutRes: Int): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, false)
}
