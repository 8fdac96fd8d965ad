package com.synevik.library.core.repository.remote.interceptors

import com.synevik.library.core.repository.Repository

import java.io.IOException

import okhttp3.a0
import okhttp3.t

class RegistrationInterceptor : t {
  @Throws(IOException::class)
  override fun intercept(chain: t.a): a0 {
    val request = chain.request()
    
    // Without registrationData, product falls back to 0 and secret to an empty string instead of
    // throwing.
    val productId = Repository.registrationData?.id ?: 0
    val secret = Repository.registrationData?.secret ?: ""
    val credentials = """Bearer product="$productId" secret="$secret""""
    
    val newRequest = request.f()
    // Keep equal to DeviceInterceptor's SDK-Version.
    newRequest.a("SDK-Version", "2.0.1")
    newRequest.a("Authorization", credentials)
    newRequest.a("Connection", "close")
    newRequest.a(request.e(), request.a())
    
    return chain.a(newRequest.a())
  }
}
