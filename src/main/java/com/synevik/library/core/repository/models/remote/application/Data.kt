/*
 * Gson model of the application record, with its attributes, id, type and customer secret.
 */
package com.synevik.library.core.repository.models.remote.application

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Data {
    @Expose
    @SerializedName("attributes")
    var attributes: AppAttributes? = null

    /**
     * Read from a sibling of "attributes", not from inside it; null when the key is absent.
     */
    @Expose
    @SerializedName("customer_authentication_secret")
    var customerAuthenticationSecret: String? = null

    @Expose
    @SerializedName("id")
    var id: Int? = null

    @Expose
    @SerializedName("type")
    var type: String? = null
}
