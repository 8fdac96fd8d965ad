/*
 * Gson model of one message record: an id and type, with the remaining fields nested in an
 * attributes object that stays null when absent.
 */
package com.synevik.library.core.repository.models.remote.chats

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Message {
    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("type")
    @Expose
    var type: String? = null

    @SerializedName("attributes")
    @Expose
    var attributes: MessageAttributes? = null
}
