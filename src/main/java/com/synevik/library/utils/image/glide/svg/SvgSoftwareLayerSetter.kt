/*
 * Listener for SVG loads into an ImageView. On success it sizes the view to the drawable's aspect
 * ratio, turns on a software layer and shows the PictureDrawable. On failure it clears the layer,
 * shows a placeholder image and logs the root causes. Both callbacks return false, so Glide still
 * runs its own target handling afterwards.
 */
package com.synevik.library.utils.image.glide.svg

import android.graphics.drawable.PictureDrawable
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.target.Target
import com.synevik.library.R
import kotlin.math.roundToInt

class SvgSoftwareLayerSetter(private val defaultWidth: Int) : RequestListener<PictureDrawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any,
        target: Target<PictureDrawable>,
        isFirstResource: Boolean,
    ): Boolean {
        // Works only when the target is an ImageViewTarget holding an ImageView.
        val view = (target as ImageViewTarget<*>).view as ImageView
        view.setLayerType(View.LAYER_TYPE_NONE, null)
        view.setImageResource(R.drawable.image_placeholder)

        val errors = e?.rootCauses?.toString() ?: "???????"
        Log.e("Glide", errors)
        return false
    }

    override fun onResourceReady(
        resource: PictureDrawable,
        model: Any,
        target: Target<PictureDrawable>,
        dataSource: DataSource,
        isFirstResource: Boolean,
    ): Boolean {
        val view = (target as ImageViewTarget<*>).view as ImageView

        // With defaultWidth 300, a view 200 wide keeps 200. A view 0 wide (not yet laid out) or
        // 500 wide gets 300.
        val newValue = if (view.width > 0 && view.width <= defaultWidth) {
            view.width
        } else {
            defaultWidth
        }

        // Keeps the SVG's aspect ratio: width 300 with an intrinsic 100×50 drawable gives 300 /
        // 100 × 50 = 150.
        val suggestedHeight = (newValue.toFloat() / resource.intrinsicWidth * resource.intrinsicHeight).roundToInt()
        val params = view.layoutParams
        params.height = suggestedHeight
        params.width = newValue
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        view.setImageDrawable(resource)
        return false
    }
}
