/*
 * Gson model of a notification descriptor with an event id, a signature and a validity limit.
 */
package com.synevik.library.core.repository.models.remote.application

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Notify {
    @Expose
    @SerializedName("event_id")
    var eventId: String? = null

    @Expose
    @SerializedName("signature")
    var signature: String? = null

    /**
     * Parsed as a whole number and left null when absent.
     */
    @Expose
    @SerializedName("valid_until")
    var validUntil: Int? = null
}
