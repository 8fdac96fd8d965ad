package com.synevik.library.utils.image.glide.target

import android.graphics.Bitmap
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.synevik.library.R
import com.synevik.library.utils.extensions.getPx
import com.synevik.library.utils.extensions.getResizedHeight

/**
 * Shows a loaded bitmap with the view sized to it: the view's own width when it lies in
 * (0, hc_max_message_elements_wight], else that maximum, and the height kept to the bitmap's aspect
 * ratio.
 */
class ResizeBitmapFactory(view: AppCompatImageView) : BitmapImageViewTarget(view) {

    override fun setResource(resource: Bitmap?) {
        if (resource != null && resource.width > 0 && resource.height > 0) {
            resizeView(view, resource.width.toFloat(), resource.height.toFloat())
        }
        super.setResource(resource)
    }
}

internal fun resizeView(view: android.widget.ImageView, width: Float, height: Float) {
    val maxWidth = view.context.getPx(R.dimen.hc_max_message_elements_wight)
    val newWidth = if (view.width in 1..maxWidth) view.width else maxWidth
    view.layoutParams?.let { params ->
        params.width = newWidth
        params.height = getResizedHeight(width, height, newWidth)
        view.layoutParams = params
    }
}
