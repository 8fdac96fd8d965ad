/*
 * Maps a chat push message received over the socket, with fields filled by Gson from the
 * snake_case JSON keys, and turns it into a list item through toMessage. toMessage copies the
 * fields into a new MessageModel. It derives the model's view type with HCMessageUtils.Checker,
 * runs the model through MessageModel.CREATOR.checkImage, and wraps it in a DataItem keyed by the
 * message id.
 */
package com.synevik.library.core.repository.models.socket

import com.google.gson.annotations.SerializedName
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.core.repository.models.remote.messages.MessageFile
import com.synevik.library.core.repository.models.remote.messages.MessageModel
import com.synevik.library.core.repository.models.remote.messages.MessagePart
import com.synevik.library.utils.message.HCMessageUtils

data class PushMessage(

        @SerializedName("agent_id")
        var agentId: Int?,

        @SerializedName("author_name")
        var authorName: String?,

        @SerializedName("avatar")
        var avatar: String?,

        @SerializedName("broadcast_sending_type")
        var broadcastSendingType: Boolean?,

        @SerializedName("broadcast_type")
        var broadcastType: Boolean?,

        @SerializedName("cid")
        var cid: String?,

        @SerializedName("conversation_id")
        var conversationId: Int?,

        @SerializedName("customer_notified")
        var customerNotified: Boolean?,

        @SerializedName("from")
        var from: String?,

        @SerializedName("html_text")
        var htmlText: String?,

        @SerializedName("id")
        var id: Int?,

        @SerializedName("markdown_text")
        var markdownText: String?,

        @SerializedName("metadata")
        var metadata: Any?,

        @SerializedName("notify_by_email")
        var notifyByEmail: Boolean?,

        @SerializedName("read")
        var read: Boolean?,

        @SerializedName("subject")
        var subject: Any?,

        @SerializedName("text")
        var text: String?,

        @SerializedName("time")
        var time: String?,

        @SerializedName("updated")
        var updated: Any?
) {

    var timeMillis: Long = 0L

    var messageFile: MessageFile? = null

    var messageParts: List<MessagePart>? = null

    var isOnlyEmoji = false

    /**
     * True only for the exact sender string "customer"; null or any other value gives false.
     */
    val isMine: Boolean
        get() {
            return from == "customer"
        }

    fun toMessage(): DataItem {
        // A missing id becomes 0 in the returned item.
        val dataItem = DataItem(id ?: 0)
        // Values are read from this push message explicitly, not from the model being filled
        val message = MessageModel(text).apply {
            // The model's agentId is overwritten only when the push carries one, so a null here
            // leaves the model's own value in place.
            this@PushMessage.agentId?.let { agentId = it }
            authorName = this@PushMessage.authorName
            avatar = this@PushMessage.avatar
            from = this@PushMessage.from
            timeMillis = this@PushMessage.timeMillis
            markdownTextString = this@PushMessage.markdownText
            isRead = this@PushMessage.read
            messageFile = this@PushMessage.messageFile
            isOnlyEmoji = this@PushMessage.isOnlyEmoji
            messageParts = this@PushMessage.messageParts
        }

        // The view type is decided after the model is filled, from its trimmed text, whether a
        // file has a non-blank CDN name, whether a file path is set, the file's resource type, the
        // sender role, and whether there is more than one part. One part or none gives false for
        // withParts.
        HCMessageUtils.Checker(message.textString?.trim())
                .withFile(message.messageFile?.cdnName?.isNotBlank())
                .withFilePath(message.filePath != null)
                .withFileType(message.messageFile?.resourceType)
                .withUserRole(message.from)
                .withParts((message.messageParts?.size ?: 0) > 1)
                .checkReturnType()
                .let { message.viewType = it }

        // Runs after viewType is assigned, so it sees the computed type.
        MessageModel.CREATOR.checkImage(message)

        dataItem.attributes = message

        return dataItem
    }

}
