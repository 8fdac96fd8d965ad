/*
 * Relationships of the device response data, holding the linked chat, which may be null.
 */
package com.synevik.library.core.repository.models.remote.device

import com.google.gson.annotations.SerializedName
import com.synevik.library.core.repository.models.remote.chats.Chat

data class Relationships(
    @SerializedName("chat")
    var chat: Chat?
)
