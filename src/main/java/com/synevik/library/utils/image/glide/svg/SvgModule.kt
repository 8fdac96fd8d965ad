/*
 * Registers the SVG decoder and transcoder with Glide and sets the flag that isGlideAppGenerated
 * reads.
 */
package com.synevik.library.utils.image.glide.svg

import android.content.Context
import android.graphics.drawable.PictureDrawable
import com.bumptech.glide.Registry
import com.bumptech.glide.Glide
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.LibraryGlideModule
import com.caverock.androidsvg.SVG
import com.synevik.library.utils.image.glide.extensions.isSvgModuleCalled
import java.io.InputStream

/**
 * A Glide module for loading [SVG] images
 */
@GlideModule
open class SvgModule : LibraryGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Once Glide has run this module, isGlideAppGenerated can return true.
        isSvgModuleCalled = true

        registry.register(SVG::class.java, PictureDrawable::class.java, SvgDrawableTranscoder())
        // append places this decoder after any InputStream decoders already registered, rather
        // than replacing them.
        registry.append(InputStream::class.java, SVG::class.java, SvgDecoder())
    }
}
