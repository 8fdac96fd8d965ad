/*
 * Gson model pairing a nullable numeric id with a type string, left null when JSON omits them.
 */
package com.synevik.library.core.repository.models.local

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ApplicationData {

    @SerializedName("id")
    @Expose
    var id: Int? = null
    @SerializedName("type")
    @Expose
    var type: String? = null

}
