/*
 * Forms the InputStream-to-SVG step that SvgModule registers with Glide; SvgDrawableTranscoder
 * then turns its output into a drawable.
 */
package com.synevik.library.utils.image.glide.svg

import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException
import java.io.IOException
import java.io.InputStream

/**
 * Decodes an SVG internal representation from an [java.io.InputStream].
 */
class SvgDecoder : ResourceDecoder<InputStream, SVG> {

    /**
     * Accepts every stream without inspecting it, so non-SVG data reaches decode and fails there.
     */
    override fun handles(source: InputStream, options: Options): Boolean {
        return true
    }

    /**
     * The requested width, height and options are not used. Parse errors are rethrown as
     * IOException, so Glide reports them as a failed load.
     */
    @Throws(IOException::class)
    override fun decode(source: InputStream, width: Int, height: Int, options: Options): Resource<SVG>? {
        try {
            val svg = SVG.getFromInputStream(source)
            return SimpleResource(svg)
        } catch (ex: SVGParseException) {
            throw IOException("Cannot load SVG from stream", ex)
        }
    }
}
