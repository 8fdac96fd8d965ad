/*
 * Loads remote images into image views through Glide, and draws text into bitmaps for placeholders
 * and icons. The loaders choose a pipeline from an explicit extension or the URL suffix. SVG goes
 * through a PictureDrawable request with a size-limited listener, GIF through Glide's GIF decoder,
 * and anything else loads as a bitmap. The preview loaders differ from the regular ones in two
 * ways: they show image_placeholder while loading, and for GIF and bitmap they load into resizing
 * targets instead of the view itself. The GIF and SVG requests share one cross-fade factory.
 */
package com.synevik.library.utils.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.synevik.library.R
import com.synevik.library.utils.image.glide.svg.SvgSoftwareLayerSetter
import com.synevik.library.utils.image.glide.target.ResizeBitmapFactory
import com.synevik.library.utils.image.glide.target.ResizeGifTarget
import kotlin.math.roundToInt

/**
 * Shared by the GIF and SVG loaders; with cross-fade enabled, the previous drawable or placeholder
 * fades out while the new image fades in.
 */
private val factory = DrawableCrossFadeFactory.Builder()
    .apply { setCrossFadeEnabled(true) }
    .build()

internal fun String.asBitmap(
    textColor: Int,
    backgroundColor: Int,
    width: Int,
    height: Int,
    textSize: Float = -1f,
): Bitmap {
    // With no positive textSize, the text is a third of the width, e.g. width 96 gives 32f, and
    // the layout below is then 64 pixels wide.
    val resultSpSize = if (textSize <= 0) width.toFloat() / 3 else textSize
    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        this.textSize = resultSpSize
        color = textColor
    }
    val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    // The layout wraps at twice the text size, so longer strings break onto more lines, but only
    // the first line is measured for centering.
    val staticLayout = StaticLayout(
        this,
        textPaint,
        resultSpSize.roundToInt() * 2,
        Layout.Alignment.ALIGN_NORMAL,
        1f,
        0f,
        false
    )
    val textLeft = staticLayout.getLineLeft(0)
    val textWidth = staticLayout.getLineWidth(0)
    val textHeight = staticLayout.getLineBottom(0)
    val canvas = Canvas(image)
    canvas.drawColor(backgroundColor)
    // Shifts the origin so the first line's box sits in the middle; subtracting getLineLeft
    // cancels any offset the alignment gives the line inside the layout width.
    canvas.translate(
        (width - textWidth) / 2f - textLeft,
        (height - textHeight) / 2f
    )
    staticLayout.draw(canvas)
    return image
}

internal fun String.asBitmapPlaceholder(
    context: Context, @ColorRes textColor: Int,
    @ColorRes backgroundColor: Int, textSize: Float = -1f,
): Bitmap {
    // The bitmap is a square of hc_icon_push_size pixels with a filled circle inside it; both
    // colour arguments are resource ids, not colour values.
    val iconSize = context.getPx(R.dimen.hc_icon_push_size)

    val bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)

    val bitmapCopy = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(bitmapCopy)

    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, textColor)
        // The default text size is a third of the icon side, e.g. 90 px gives 30f.
        this.textSize = if (textSize <= 0) iconSize.toFloat() / 3
        else textSize
        setShadowLayer(1f, 0f, 1f, Color.WHITE)
        typeface = ResourcesCompat.getFont(context, R.font.sfp_regular)
    }
    val backgroundPaint = Paint()
    backgroundPaint.color = ContextCompat.getColor(context, backgroundColor)
    backgroundPaint.style = Paint.Style.FILL
    backgroundPaint.flags = Paint.ANTI_ALIAS_FLAG
    canvas.drawCircle(
        iconSize / 2f,
        iconSize / 2f,
        iconSize / 2f,
        backgroundPaint
    )

    val bounds = Rect()
    paint.getTextBounds(this, 0, this.length, bounds)
    // x centres the measured text width using integer division; y is the baseline, placed half the
    // text bounds height below the centre so the glyphs sit roughly centred vertically.
    canvas.drawText(
        this,
        ((bitmapCopy.width - bounds.width()) / 2).toFloat(),
        ((bitmapCopy.height + bounds.height()) / 2).toFloat(),
        paint
    )

    return bitmapCopy
}

/**
 * Scales height in proportion to a width of maxImageSize, e.g. 200x100 with max 300 gives 150; the
 * division happens in Float, so small widths don't truncate.
 */
internal fun getResizedHeight(width: Float, height: Float, maxImageSize: Int): Int {
    return (maxImageSize / width * height).roundToInt()
}

internal fun ImageView.loadAvatar(
    imageUrl: String
) {
    // No request is made when the context isn't available, so the view keeps its current content.
    if (context.isAvailable()) {
        Glide.with(context)
            .load(imageUrl)
            .centerCrop()
            .into(this)
    }
}

/**
 * Loads as a bitmap with a cross-fade and caches only the fetched source data on disk, not the
 * decoded result.
 */
internal fun ImageView.loadDefaultImage(imageUrl: String?) {
    if (context.isAvailable()) {
        Glide.with(this)
            .asBitmap()
            .load(imageUrl)
            .transition(BitmapTransitionOptions().crossFade())
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .into(this)
    }
}

private fun loadGifImage(imageView: ImageView, imageUrl: String?) {
    Glide.with(imageView)
        .asGif()
        .transition(DrawableTransitionOptions.withCrossFade(factory))
        .load(imageUrl)
        .into(imageView)
}

/**
 * A ResizeGifTarget receives the GIF instead of the view, and image_placeholder shows while it
 * loads.
 */
private fun loadGifPreview(imageView: ImageView, imageUrl: String?) {
    Glide.with(imageView)
        .asGif()
        .transition(DrawableTransitionOptions.withCrossFade(factory))
        .placeholder(R.drawable.image_placeholder)
        .load(imageUrl)
        .into(ResizeGifTarget(imageView))
}

internal fun AppCompatImageView.loadImage(imageUrl: String?, extension: String? = null) {
    // Null or blank URLs return without any request, leaving the view as it is.
    if (imageUrl.isNullOrBlank()) {
        return
    }
    // Either the extension argument or the URL suffix selects a branch, with SVG checked first;
    // suffix checks are case-sensitive, so ".SVG" falls through to the bitmap loader.
    if (extension == "svg" || imageUrl.endsWith(".svg")) {
        loadSvgImage(this, imageUrl)
    } else {
        if (extension == "gif" || imageUrl.endsWith(".gif")) {
            loadGifImage(
                imageView = this,
                imageUrl = imageUrl
            )
        } else {
            loadDefaultImage(imageUrl)
        }
    }
}

internal fun AppCompatImageView.loadPreview(imageUrl: String?, extension: String? = null) {
    // Any exception raised while building or starting a request is swallowed without being
    // reported.
    try {
        if (context.isAvailable()) {
            // Here GIF is tested before SVG, the reverse of loadImage; a null URL skips both and
            // reaches the bitmap request.
            if (imageUrl != null && (imageUrl.endsWith(".gif") || extension == "gif")) {
                loadGifPreview(this@loadPreview, imageUrl)
            } else if (imageUrl != null && (imageUrl.endsWith(".svg") || extension == "svg")) {
                loadSvgPreview(this@loadPreview, imageUrl)
            } else {
                // Bitmaps go to a ResizeBitmapFactory target wrapping this view rather than
                // straight into the view.
                Glide.with(this)
                    .asBitmap()
                    .load(imageUrl)
                    .placeholder(R.drawable.image_placeholder)
                    .transition(BitmapTransitionOptions().crossFade())
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.image_placeholder)
                    .into(ResizeBitmapFactory(this))
            }
        }
    } catch (_: Exception) {
    }
}

private fun loadSvgImage(imageView: ImageView, imageUrl: String?) {
    // maxSize is hc_max_message_elements_wight in pixels and is handed to the listener; the URL is
    // parsed to a Uri before loading.
    val maxSize = imageView.context.getPx(R.dimen.hc_max_message_elements_wight)
    Glide.with(imageView)
        .`as`(PictureDrawable::class.java)
        .listener(SvgSoftwareLayerSetter(maxSize))
        .load(Uri.parse(imageUrl))
        .transition(DrawableTransitionOptions.withCrossFade(factory))
        .into(imageView)
}

internal fun loadSvgPreview(imageView: ImageView, imageUrl: String) {
    // Same request as loadSvgImage plus image_placeholder, but the URL is loaded as a String
    // instead of a parsed Uri.
    val maxSize = imageView.context.getPx(R.dimen.hc_max_message_elements_wight)
    Glide.with(imageView)
        .`as`(PictureDrawable::class.java)
        .placeholder(R.drawable.image_placeholder)
        .listener(SvgSoftwareLayerSetter(maxSize))
        .load(imageUrl)
        .transition(DrawableTransitionOptions.withCrossFade(factory))
        .into(imageView)
}
