package com.synevik.library.utils.image.glide.deflt

import okhttp3.OkHttpClient

fun getUnsafeOkHttpClient(): OkHttpClient {
    try {
        // Default TLS settings: certificate chains and host names are verified
        val builder = OkHttpClient.Builder()

        val okHttpClient: OkHttpClient = builder.build()
        return okHttpClient
    } catch (e: Exception) {
        throw RuntimeException(e)
    }
}
