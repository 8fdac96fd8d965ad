/*
 * Top-level device response: the data node plus a nullable list of included entries.
 */
package com.synevik.library.core.repository.models.remote.device

import com.google.gson.annotations.SerializedName

data class DeviceResponse(
    @SerializedName("data")
    var data: Data?,
    @SerializedName("included")
    var included: List<Included?>?
)
