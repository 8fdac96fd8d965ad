/*
 * Holds an event id, an expiry and a mutable signature, and can render them as an org.json object.
 */
package com.synevik.library.core.repository.models.socket

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

data class Event(
    @SerializedName("event_id")
    val event: String,
    @SerializedName("valid_until")
    val validUntil: Int,
    var signature: String
) {
    fun toJsonObject(): JSONObject {
        return JSONObject().apply {
            // These keys match the SerializedName values, so Gson and this method emit the same
            // field names.
            put("event_id", event)
            put("valid_until", validUntil)
            put("signature", signature)
        }
    }
}
