package com.synevik.library.utils.push

import com.google.firebase.messaging.RemoteMessage
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HCSocketPush {
    @Expose
    @SerializedName("from")
    var from: String? = null

    var avatarUrl: String? = null

    var organization: String? = null

    @Expose
    @SerializedName("type")
    var type: String? = null

    @Expose
    @SerializedName("status")
    var status: Int = 0

    @Expose
    @SerializedName("text")
    var text: String? = null

    @Expose
    @SerializedName("chat_id")
    var chatId: Int = 0

    @Expose
    @SerializedName("is_new_chat")
    var isNewChat: Boolean? = null

    @Expose
    @SerializedName("silent")
    var silent: Boolean? = null

    @Expose
    @SerializedName("author_name")
    var authorName: String? = null

    var badgeCount: Int = 0

    constructor()

    constructor(remoteMessage: RemoteMessage) : this() {
        // The name prefers "agent" and falls back to "name"; from is set only from "agent".
        authorName = remoteMessage.data["agent"] ?: remoteMessage.data["name"]
        from = remoteMessage.data["agent"]
        organization = remoteMessage.data["organization"]
        avatarUrl = remoteMessage.data["avatar"]
        text = remoteMessage.data["message"]
        // A missing or non-numeric value such as "abc" becomes 0. The badge count follows the same
        // rule.
        chatId = remoteMessage.data["chat_id"]?.toIntOrNull() ?: 0
        badgeCount = remoteMessage.data["badge"]?.toIntOrNull() ?: 0
    }
}
