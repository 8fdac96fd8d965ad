package com.synevik.library.utils.image.glide.deflt

import okhttp3.w

fun getUnsafeOkHttpClient(): w {
    try {
        // Default TLS settings: certificate chains and host names are verified
        val builder = w.b()

        val okHttpClient: w = builder.a()
        return okHttpClient
    } catch (e: Exception) {
        throw RuntimeException(e)
    }
}
