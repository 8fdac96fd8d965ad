/*
 * Each call to create builds a new OkHttp client and Retrofit instance, so the base url is read
 * from the registration data at that moment. A client built before any registration is saved gets
 * an empty organisation name. Registration clients carry RegistrationInterceptor and device
 * clients DeviceInterceptor. Both keep OkHttp's default timeouts unless withTimeouts is false. The
 * two top-level functions are shorthands that always ask for timeouts.
 */
package com.synevik.library.core.repository.remote

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.synevik.library.core.repository.Repository
import com.synevik.library.core.repository.remote.interceptors.DeviceInterceptor
import com.synevik.library.core.repository.remote.interceptors.RegistrationInterceptor
import com.synevik.library.core.repository.remote.strategies.ExcludeStrategy
import com.synevik.library.utils.constants.getOrganizationUrl
import com.synevik.library.utils.gson.LowercaseEnumTypeAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Api clients for the organisation saved in the registration data. The same Gson
 * reads the server's answers and writes the SDK's saved data.
 */
internal object RetrofitCreator {

    /**
     * Skips fields chosen by ExcludeStrategy and routes enums through
     * LowercaseEnumTypeAdapterFactory in both directions, so any change here also changes how the
     * SDK's saved data is read back.
     */
    val gson: Gson = GsonBuilder()
        .setExclusionStrategies(ExcludeStrategy())
        .registerTypeAdapterFactory(LowercaseEnumTypeAdapterFactory())
        .create()

    fun initRegistrationApi(): Api = create(RegistrationInterceptor(), true)

    /**
     * Without timeouts, a long upload is not cut off.
     */
    fun initDeviceApi(withTimeouts: Boolean): Api = create(DeviceInterceptor(), withTimeouts)

    private fun create(interceptor: Interceptor, withTimeouts: Boolean): Api {
        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .apply {
                // OkHttp treats a timeout of zero as none. Reads and writes then wait without
                // limit, while the connect timeout keeps its default.
                if (!withTimeouts) {
                    readTimeout(0, TimeUnit.SECONDS)
                    writeTimeout(0, TimeUnit.SECONDS)
                }
            }
            .build()
        // With no registration data the organisation is "", so a "%s" in the address is simply
        // removed. Retrofit rejects a base url that does not end in "/".
        return Retrofit.Builder()
            .baseUrl(getOrganizationUrl(Repository.getRegistrationData()?.organization ?: ""))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(Api::class.java)
    }
}

/**
 * Registration calls always keep the timeouts.
 */
internal fun createRegistrationApi(): Api = RetrofitCreator.initRegistrationApi()

/**
 * The timed device client; a long upload needs initDeviceApi(false) instead.
 */
internal fun createDeviceApi(): Api = RetrofitCreator.initDeviceApi(true)
