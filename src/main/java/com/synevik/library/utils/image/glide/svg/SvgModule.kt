package com.synevik.library.utils.image.glide.svg

import android.content.Context
import android.graphics.drawable.PictureDrawable
import com.bumptech.glide.Registry
import com.bumptech.glide.a
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.c
import com.caverock.androidsvg.SVG
import com.synevik.library.utils.image.glide.extensions.isSvgModuleCalled
import java.io.InputStream

/**
 * A Glide module for loading [SVG] images
 */
@GlideModule
open class SvgModule : c() {

    override fun registerComponents(context: Context, glide: a, registry: Registry) {
        // Set first, so isGlideAppGenerated can report true once this module has run.
        isSvgModuleCalled = true

        // The type pairs chain InputStream to SVG through SvgDecoder, then SVG to PictureDrawable
        // through SvgDrawableTranscoder.
        registry.a(SVG::class.java, PictureDrawable::class.java, SvgDrawableTranscoder())
        registry.a(InputStream::class.java, SVG::class.java, SvgDecoder())
    }
}
