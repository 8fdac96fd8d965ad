package com.synevik.library.utils.image.glide.deflt

import android.content.Context
import com.bumptech.glide.Registry
import com.bumptech.glide.a
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.module.c
import java.io.InputStream

@GlideModule
internal class DefaultModule : c() {

    /**
     * A new client is built on every call, and OkHttpUrlLoader.Factory uses that client for the
     * model type given here.
     */
    override fun registerComponents(context: Context, glide: a, registry: Registry) {
        val okHttpClient = getUnsafeOkHttpClient()

        registry
            .b(
                com.bumptech.glide.load.model.a::class.java,
                InputStream::class.java,
                OkHttpUrlLoader.Factory(okHttpClient)
            )
    }
}
