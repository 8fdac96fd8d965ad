/*
 * Glide library module that sends every GlideUrl fetch through the OkHttp client from
 * getDefaultOkHttpClient.
 */
package com.synevik.library.utils.image.glide.deflt

import android.content.Context
import com.bumptech.glide.Registry
import com.bumptech.glide.Glide
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.LibraryGlideModule
import java.io.InputStream

@GlideModule
internal class DefaultModule : LibraryGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val okHttpClient = getDefaultOkHttpClient()

        // replace drops any loaders already registered for GlideUrl to InputStream instead of
        // adding beside them, so this OkHttp loader is the only one used for that pair.
        registry
            .replace(
                GlideUrl::class.java,
                InputStream::class.java,
                OkHttpUrlLoader.Factory(okHttpClient)
            )
    }
}
