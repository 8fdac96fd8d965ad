/*
 * Gson model of a device resource: type plus attributes and relationships objects, each null if
 * the JSON lacks it.
 */
package com.synevik.library.core.repository.models.local

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Data {

    @SerializedName("type")
    @Expose
    var type: String? = null
    @SerializedName("relationships")
    @Expose
    var relationships: Relationships? = null
    @SerializedName("attributes")
    @Expose
    var attributes: Attributes? = null

}
