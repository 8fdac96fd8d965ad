/*
 * Holds city, country and secret strings read by Gson from their same-named JSON keys; each field
 * is nullable and mutable.
 */
package com.synevik.library.core.repository.models.remote.device

import com.google.gson.annotations.SerializedName

data class SecretAttributes(
    @SerializedName("city") var city: String?,
    @SerializedName("country") var country: String?,
    @SerializedName("secret") var secret: String?
)
