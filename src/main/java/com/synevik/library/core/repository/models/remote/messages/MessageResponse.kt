package com.synevik.library.core.repository.models.remote.messages

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Event response structure
 *
 * ***
 * Can contains:
 * `add`: [MessageModel] added message
 * `update`: [MessageModel] updated message
 * ***
 *
 *
 * */
class MessageResponse {
    /**
     * This is the "add" payload. Its setter is private, so setAdd is the only outside way to
     * replace it.
     */
    @Expose
    @SerializedName("add")
    var message: MessageModel? = null
        private set

    @Expose
    @SerializedName("update")
    var update: MessageModel? = null

    fun setAdd(add: MessageModel) {
        message = add
    }
}
