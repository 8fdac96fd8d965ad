/*
 * Gson model of a conversation's state: active flag, id, closing details, rating, and its first
 * and last messages as MessageModel objects.
 */
package com.synevik.library.core.repository.models.remote.conversation

import com.google.gson.annotations.SerializedName
import com.synevik.library.core.repository.models.remote.messages.MessageModel

class Data {

    /**
     * The closing fields are untyped, so Gson yields null, a string, a Double or a map, whichever
     * the JSON holds.
     */
    @SerializedName("closed_at")
    var closedAt: Any? = null

    @SerializedName("closed_by")
    var closedBy: Any? = null

    @SerializedName("rating")
    var rating: Any? = null

    @SerializedName("is_active")
    var isActive: Boolean = false

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("last_message")
    var lastMessage: MessageModel? = null

    @SerializedName("first_message")
    var firstMessage: MessageModel? = null

}
