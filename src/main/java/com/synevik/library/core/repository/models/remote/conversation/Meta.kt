/*
 * Holds the two optional socket events that Gson reads from the meta object, under notify and
 * private_message_notify.
 */
package com.synevik.library.core.repository.models.remote.conversation

import com.google.gson.annotations.SerializedName
import com.synevik.library.core.repository.models.socket.Event

class Meta {
    @SerializedName("notify")
    var notify: Event? = null

    @SerializedName("private_message_notify")
    var notifyPrivate: Event? = null
}
