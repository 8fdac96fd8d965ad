/*
 * Gson response wrapper whose nullable data field holds an id and type pair.
 */
package com.synevik.library.core.repository.models.remote.chats

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CreateChatResponse {
    @SerializedName("data")
    @Expose
    var data: Data? = null
}
