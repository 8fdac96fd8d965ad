/*
 * Gson model for the agents block of an application response, holding agents by integer id and a
 * meta section.
 */
package com.synevik.library.core.repository.models.remote.application

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.synevik.library.core.repository.models.remote.conversation.Agent

class Agents {
    /**
     * Gson turns each JSON object key into an Int key; stays null when absent.
     */
    @Expose
    @SerializedName("data")
    var data: Map<Int, Agent>? = null

    @Expose
    @SerializedName("meta")
    var meta: Meta? = null
}
