/*
 * Builds a customer event payload and sends it through Repository under this instance's device id.
 * The payload is nested as data, then a one-item array, then attributes.
 */
package com.synevik.library.core

import com.synevik.library.core.repository.Repository
import com.synevik.library.utils.extensions.currentTimeMillis
import com.synevik.library.utils.extensions.toStrDate

import io.reactivex.Flowable

import java.util.TimeZone

class SyneVikViewModel {

    private val repository by lazy { Repository }
    /**
     * The id is read once on first use, so a device id saved later is not seen by this instance.
     */
    private val deviceId by lazy { Repository.getDeviceId() }

    fun sendCustomerEvent(eventName: String, url: String?, urlTitle: String?): Flowable<Any> {
        val payload = hashMapOf<String, Any>()

        // created_at is the current time formatted in UTC, with a literal Z suffix.
        val data = hashMapOf<String, Any?>(
                Pair("name", eventName),
                Pair("created_at", currentTimeMillis().toStrDate("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", timezone = TimeZone.getTimeZone("UTC"))))

        // The nested data entry appears only when url is non-null, and urlTitle may still be null
        // inside it.
        if (url != null) {
            data += Pair("data", hashMapOf("title" to urlTitle, "url" to url))
        }

        payload["data"] = arrayOf(hashMapOf("attributes" to data))

        return repository.sendCustomerEvent(deviceId, payload)
    }
}
