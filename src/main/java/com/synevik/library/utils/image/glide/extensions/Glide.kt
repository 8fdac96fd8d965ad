/*
 * Reports true only when Glide's generated app module class can be loaded and SvgModule has
 * already registered its components.
 */
package com.synevik.library.utils.image.glide.extensions

import android.util.Log

internal val isGlideAppGenerated: Boolean
    get() {
        val isGenerated = try {
            Class.forName("com.bumptech.glide.GeneratedAppGlideModuleImpl")
            true
        } catch (exception: ClassNotFoundException) {
            Log.i("SyneVik", "SVG module is not generated")

            false
        }

        return isGenerated && isSvgModuleCalled
    }

/**
 * Stays false until SvgModule.registerComponents runs.
 */
var isSvgModuleCalled = false
