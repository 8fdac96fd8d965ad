/*
 * Wraps the typing user that Gson reads from a socket typing payload.
 */
package com.synevik.library.core.repository.models.socket

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SocketTyping {

    @SerializedName("user")
    @Expose
    var user: TypingUser? = null

}
