package com.synevik.library.utils.image.glide.deflt

import okhttp3.OkHttpClient

fun getDefaultOkHttpClient(): OkHttpClient {
    try {
        // Default TLS settings: certificate chains and host names are verified
        val builder = OkHttpClient.Builder()

        return builder.build()
    } catch (e: Exception) {
        throw RuntimeException(e)
    }
}
