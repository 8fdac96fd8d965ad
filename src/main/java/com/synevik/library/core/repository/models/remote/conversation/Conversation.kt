/*
 * Gson wrapper whose data field holds one conversation's details.
 */
package com.synevik.library.core.repository.models.remote.conversation

import com.google.gson.annotations.SerializedName

class Conversation {

    @SerializedName("data")
    var data: Data? = null

}
