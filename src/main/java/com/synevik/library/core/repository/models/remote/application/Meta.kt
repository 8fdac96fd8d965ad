/*
 * Holds the "notify" entry of agents metadata, deserialized as a socket Event.
 */
package com.synevik.library.core.repository.models.remote.application

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.synevik.library.core.repository.models.socket.Event

class Meta {
    @Expose
    @SerializedName("notify")
    var notify: Event? = null
}
