/*
 * Gson-mapped online flag for one id; missing keys leave id 0 and isOnline false.
 */
package com.synevik.library.core.repository.models.socket

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class OnlineStatus {
    @SerializedName("id")
    @Expose
    var id: Int = 0

    @SerializedName("is_online")
    @Expose
    var isOnline: Boolean = false
}
