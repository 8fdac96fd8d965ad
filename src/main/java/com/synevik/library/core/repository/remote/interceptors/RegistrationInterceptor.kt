/*
 * OkHttp interceptor that authorizes requests with the product id and secret from Repository's
 * registration data, and adds the same fixed SDK-Version and Connection headers.
 */
package com.synevik.library.core.repository.remote.interceptors

import com.synevik.library.core.repository.Repository

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class RegistrationInterceptor : Interceptor {
  @Throws(IOException::class)
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    
    // Without registration data, both values fall back to defaults. The data is fetched twice,
    // once for each field.
    val productId = Repository.getRegistrationData()?.id ?: 0
    val secret = Repository.getRegistrationData()?.secret ?: ""
    val credentials = """Bearer product="$productId" secret="$secret""""
    
    val newRequest = request.newBuilder()
    newRequest.header("SDK-Version", "2.0.1")
    newRequest.header("Authorization", credentials)
    newRequest.header("Connection", "close")
    newRequest.method(request.method(), request.body())
    
    return chain.proceed(newRequest.build())
  }
}
