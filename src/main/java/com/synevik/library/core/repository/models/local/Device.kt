/*
 * Top-level Gson envelope holding a single Data resource under the "data" key.
 */
package com.synevik.library.core.repository.models.local

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Device {

    @SerializedName("data")
    @Expose
    var data: Data? = null

}
