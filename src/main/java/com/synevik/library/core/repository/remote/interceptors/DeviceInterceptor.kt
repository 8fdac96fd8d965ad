/*
 * OkHttp interceptor that adds an Authorization header built from Repository's device id and
 * secret to every request, along with fixed SDK-Version and Connection headers.
 */
package com.synevik.library.core.repository.remote.interceptors

import com.synevik.library.core.repository.Repository

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class DeviceInterceptor : Interceptor {
  @Throws(IOException::class)
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    
    // Read on each request, so a change in Repository applies to the next call.
    val credentials = """Bearer device="${Repository.getDeviceId()}" secret="${Repository.getSecret()}""""
    
    val newRequest = request.newBuilder()
    newRequest.header("Authorization", credentials)
    newRequest.header("SDK-Version", "2.0.1")
    newRequest.header("Connection", "close")
    newRequest.method(request.method(), request.body())
    
    return chain.proceed(newRequest.build())
  }
}
