/*
 * Gson model of a chat's id, blocked flag and type; absent keys stay null.
 */
package com.synevik.library.core.repository.models.remote.chats

import com.google.gson.annotations.SerializedName

data class ChatInfoData(
        @SerializedName("id") var id: Int?,
        @SerializedName("is_blocked") var isBlocked: Boolean?,
        @SerializedName("type") var type: String?
)
