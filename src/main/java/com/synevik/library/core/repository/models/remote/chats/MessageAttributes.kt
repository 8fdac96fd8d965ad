/*
 * Gson model of a message's attributes, each property mapped from its snake_case key and left null
 * when that key is missing.
 */
package com.synevik.library.core.repository.models.remote.chats

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class MessageAttributes {
    @SerializedName("agent_id")
    @Expose
    var agentId: Int? = null

    /**
     * Typed as Any, so Gson fills it with whatever JSON type arrives: a number becomes a Double,
     * an object a map, a string a String.
     */
    @SerializedName("updated")
    @Expose
    var updated: Any? = null

    @SerializedName("read")
    @Expose
    var read: Boolean? = null

    /**
     * The list elements are untyped too, so JSON objects inside it arrive as maps rather than
     * model classes.
     */
    @SerializedName("file")
    @Expose
    var file: List<Any?>? = null

    @SerializedName("author_name")
    @Expose
    var authorName: String? = null

    @SerializedName("subject")
    @Expose
    var subject: String? = null

    @SerializedName("is_private")
    @Expose
    var isPrivate: Boolean? = null

    @SerializedName("avatar")
    @Expose
    var avatar: String? = null

    @SerializedName("sending_type")
    @Expose
    var sendingType: Boolean? = null

    @SerializedName("broadcast")
    @Expose
    var broadcast: Any? = null

    @SerializedName("text")
    @Expose
    var text: String? = null

    @SerializedName("markdown_text")
    @Expose
    var markdownText: String? = null

    @SerializedName("customer_notified")
    @Expose
    var customerNotified: Boolean? = null

    @SerializedName("attachments")
    @Expose
    var attachments: List<Any?>? = null

    @SerializedName("conversation_id")
    @Expose
    var conversationId: Int? = null

    @SerializedName("notify_by_email")
    @Expose
    var notifyByEmail: Boolean? = null

    @SerializedName("metadata")
    @Expose
    var metadata: List<Any?>? = null

    @SerializedName("html_text")
    @Expose
    var htmlText: String? = null

    @SerializedName("from")
    @Expose
    var from: String? = null

    /**
     * Kept as the raw string sent in the JSON; nothing here parses it into a date.
     */
    @SerializedName("time")
    @Expose
    var time: String? = null
}
