/*
 * Id and type pair read by Gson; both stay null when missing from the JSON.
 */
package com.synevik.library.core.repository.models.remote.chats

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Data {
    @SerializedName("id")
    @Expose
    var id: Int? = null

    @SerializedName("type")
    @Expose
    var type: String? = null
}
