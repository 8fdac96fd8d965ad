/*
 * Device response data node read by Gson: SecretAttributes, id, type, included entries and chat
 * relationships, all nullable.
 */
package com.synevik.library.core.repository.models.remote.device

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("attributes")
    var attributes: SecretAttributes?,
    @SerializedName("id")
    var id: Int?,
    @SerializedName("included")
    var included: List<Any?>?,
    @SerializedName("relationships")
    var relationships: Relationships?,
    @SerializedName("type")
    var type: String?
)
