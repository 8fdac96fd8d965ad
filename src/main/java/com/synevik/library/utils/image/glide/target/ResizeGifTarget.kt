package com.synevik.library.utils.image.glide.target

import android.widget.ImageView
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.ImageViewTarget

/**
 * Shows a loaded GIF with the view sized as ResizeBitmapFactory sizes bitmaps; the GIF starts
 * playing when it is set.
 */
class ResizeGifTarget(view: ImageView) : ImageViewTarget<GifDrawable>(view) {

    override fun setResource(resource: GifDrawable?) {
        if (resource != null && resource.intrinsicWidth > 0 && resource.intrinsicHeight > 0) {
            resizeView(view, resource.intrinsicWidth.toFloat(), resource.intrinsicHeight.toFloat())
        }
        view.setImageDrawable(resource)
    }
}
