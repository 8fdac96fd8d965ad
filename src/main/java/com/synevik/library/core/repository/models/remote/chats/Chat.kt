/*
 * Gson model whose data field holds one chat's info object.
 */
package com.synevik.library.core.repository.models.remote.chats

import com.google.gson.annotations.SerializedName

data class Chat(
        @SerializedName("data") var data: ChatInfoData?
)
