/*
 * Gson model of a conversation messages response: the conversation, its DataItem messages, meta
 * events, and agents keyed by integer id.
 */
package com.synevik.library.core.repository.models.remote.conversation

import com.google.gson.annotations.SerializedName

import java.util.HashMap

class ResponseConversationMessages {
    @SerializedName("conversation")
    var conversation: Conversation? = null

    @SerializedName("data")
    var data: List<DataItem>? = null

    @SerializedName("meta")
    var meta: Meta? = null

    @SerializedName("agents")
    var agents: Map<Int, Agent> = HashMap()
}
