/*
 * Gson model linking a device Data resource to its Application under "application".
 */
package com.synevik.library.core.repository.models.local

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Relationships {

    @SerializedName("application")
    @Expose
    var application: Application? = null

}
