package com.synevik.library.core.repository.remote.interceptors

import com.synevik.library.core.repository.Repository

import java.io.IOException

import okhttp3.a0
import okhttp3.t

class DeviceInterceptor : t {
  @Throws(IOException::class)
  override fun intercept(chain: t.a): a0 {
    val request = chain.request()
    
    // Values are read from Repository on every request, so updated credentials apply next call.
    val credentials = """Bearer device="${Repository.deviceId}" secret="${Repository.secret}""""
    
    val newRequest = request.f()
    newRequest.a("Authorization", credentials)
    // Keep equal to RegistrationInterceptor's SDK-Version.
    newRequest.a("SDK-Version", "2.0.1")
    newRequest.a("Connection", "close")
    newRequest.a(request.e(), request.a())
    
    return chain.a(newRequest.a())
  }
}
