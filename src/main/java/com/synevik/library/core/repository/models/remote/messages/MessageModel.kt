/*
 * Models one chat message as Gson reads it from the server and as it moves between Android
 * components inside a Parcel. Gson or the Parcel constructor fills the raw fields. The derived
 * getters for send status, ownership, send time and markdown fallback recompute on every read,
 * while the lazy ones compute once on first read and then stay fixed. writeToParcel and the Parcel
 * constructor must keep the same field order, and fields left out of both, such as viewType, come
 * back as defaults. checkImage derives previewLink from viewType, the text and the attached file,
 * so viewType must be set before it runs.
 */
package com.synevik.library.core.repository.models.remote.messages

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.synevik.library.screens.support_screen.adapters.holders.MessageTypes
import com.synevik.library.utils.annotations.Exclude
import com.synevik.library.utils.constants.IMAGE_TYPE_AVATAR
import com.synevik.library.utils.constants.IMAGE_TYPE_FULL
import com.synevik.library.utils.constants.IMAGE_TYPE_SVG
import com.synevik.library.utils.constants.getFileUrlByType
import com.synevik.library.utils.extensions.toStrDate
import com.synevik.library.utils.message.HCMessageUtils

import java.util.Locale

/**
 * **MessageModel**
 *
 * ### property isMine: [Boolean] — (get) returns [Boolean]
 * - if response from -> 'customer', returns true
 * ### property isTech: [Boolean] — (get) returns [Boolean]
 * - if response from -> 'tech', returns true
 *
 * ### property sentStatus: [SentStatus] — (get) returns [SentStatus]
 * - if [isRead] == null, it means that message in [SentStatus.WAITING] status
 * - if [isRead] == true, it means that message in [SentStatus.READ] status
 * - if [isRead] == false, it means that message in [SentStatus.SENT] status
 * ### property isOnlyEmoji: [Boolean] — check is only emoji or not
 * ### property timeFormatted: [String] — (get) time formatted string (lazy);
 * ### property avatarFixed: [String] — (get) formatted avatar string (lazy);
 * ### property previewLink: [String] — image preview link, set by [CREATOR.checkImage]
 * ### property videoUrl: [String] — (get) video url (lazy);
 * ### property messageFile: [MessageFile]— used for setup image preview;
 * ### property messageParts: [List] — parts of the message;
 *
 * */
data class MessageModel(
    @SerializedName("text") // as message in chat
    var textString: String? = null
) : Parcelable {
    /**
     * Gson sets the backing field directly, and the getter returns textString whenever that field
     * is null. Because this field is not parcelled, after a Parcel round trip it always mirrors
     * textString.
     */
    @SerializedName("markdown_text") // as message in chat
    var markdownTextString: String? = null
        get() = field ?: textString

    /**
     * Zero tells the framework the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    @SerializedName("cid")
    var cid: String? = null

    @SerializedName("notify_by_email")
    var isNotifyByEmail = false

    @SerializedName("is_private")
    var isPrivate = false

    @SerializedName("sending_type")
    var sendingType: String? = null

    @SerializedName("from")
    var from: String? = null

    @SerializedName("html_text")
    var htmlText: String? = null

    /**
     * Stays 0 until something sets it, and the lazy timeFormatted reads it only once.
     */
    var timeMillis: Long = 0

    @SerializedName("author_name")
    var authorName: String? = null

    @SerializedName("metadata")
    var metadata: List<String>? = null

    @SerializedName("removed")
    var removed = false

    @SerializedName("read")
    var isRead: Boolean? = null

    @SerializedName("agent_id")
    var agentId = 0

    @SerializedName("customer_notified")
    var isCustomerNotified = false

    @SerializedName("avatar")
    var avatar: String? = null

    @SerializedName("conversation_id")
    var conversationId = 0

    @SerializedName("updated")
    var updated: String? = null

    @SerializedName("broadcast_type")
    var broadType: String? = null

    @SerializedName("broadcast_sending_type")
    var broadSendingType: String? = null

    /**
     * The server's time of the message; HCMessageUtils.prepare turns it into timeMillis.
     */
    @SerializedName("time")
    var time: String? = null

    /**
     * Not parcelled, so an unparcelled copy is SYSTEM again, and checkImage does nothing for it
     * until an image type is assigned.
     */
    var viewType = MessageTypes.SYSTEM
    var messageId = 0
    @SerializedName("file")
    var messageFile: MessageFile? = null
    var filePath: String? = null
    var isOnlyEmoji = false
    var previewLink: String? = null
    var messageParts: List<MessagePart>? = null

    // falls back to timeMillis while no send time is set
    var sendTimeMillis = 0L
        get() = if (field == 0L) timeMillis else field

    /**
     * Exact, case-sensitive match, so a null or any other sender gives false.
     */
    val isMine: Boolean get() = from == "customer"

    /**
     * A null sender gives false through the elvis, and otherwise it is the same exact match
     * against tech.
     */
    val isTech: Boolean get() = from?.let { from == "tech" } ?: false


    val sentStatus: SentStatus
        get() =
            when (isRead) {
                true -> SentStatus.READ
                false -> SentStatus.SENT
                else -> SentStatus.WAITING
            }

    /**
     * The annotation targets the generated lazy delegate field rather than the property itself.
     */
    @delegate:Exclude
    val timeFormatted: String by lazy {
        // Computed once on first read and cached, so timeMillis must already hold the message
        // time, because a later change does not update this text.
        timeMillis.toStrDate("h:mm a")
    }

    @delegate:Exclude
    val avatarFixed: String? by lazy {
        // Also cached on first read, so changing avatar afterwards still returns the URL built
        // from the old value.
        getFileUrlByType(IMAGE_TYPE_AVATAR, avatar)
    }

    // lowercases everything up to the last '/', keeps the file name as is
    @delegate:Exclude
    val videoUrl: String? by lazy {
        textString
            ?.trim()
            ?.let { string ->
                string.lastIndexOf("/")
                    .let {
                        // A trailing slash makes it + 1 equal the length, so the string is
                        // returned unchanged. With no slash, it is -1, the prefix is empty and the
                        // text also comes back unchanged, as does an empty string.
                        if (it + 1 < string.length) string.substring(0, it + 1).lowercase(Locale.getDefault())
                            .plus(string.substring(it + 1)) else string
                    }
            }
    }

    /**
     * Equality and hashCode depend only on textString, so two messages with the same text but
     * different ids, times or senders count as equal in sets, maps and list comparisons.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is MessageModel && textString == other.textString
    }

    /**
     * A null textString hashes to 0 through Kotlin's nullable hashCode.
     */
    override fun hashCode(): Int = textString.hashCode()

    /**
     * Naming the companion CREATOR gives MessageModel the static CREATOR field that Android's
     * Parcelable lookup expects.
     */
    companion object CREATOR : Parcelable.Creator<MessageModel> {
        override fun createFromParcel(parcel: Parcel): MessageModel {
            return MessageModel(parcel)
        }

        override fun newArray(size: Int): Array<MessageModel?> {
            return arrayOfNulls(size)
        }

        // Only image view types are touched, and every other message keeps whatever previewLink it
        // already had.
        fun checkImage(messageModel: MessageModel) {
            if (messageModel.viewType.isImage()) {
                val path = messageModel.messageFile
                messageModel.previewLink = when {
                    // The .svg test is case-sensitive and is checked before the attached file. For
                    // example, text "logo.svg" with no file sets previewLink to "logo.svg" itself.
                    messageModel.textString?.endsWith(".svg") == true -> {
                        if (path != null) getFileUrlByType(
                            IMAGE_TYPE_SVG,
                            path.cdnName,
                            path.originalFilename
                        ) else messageModel.textString
                    }
                    // A non-SVG image with a file gets the full-size URL built from its CDN name.
                    // With no file, the text is handed to HCMessageUtils.Checker.getImageLink.
                    path != null -> getFileUrlByType(IMAGE_TYPE_FULL, path.cdnName)
                    else -> HCMessageUtils.Checker.getImageLink(messageModel.textString)
                }
            }
        }
    }

    /**
     * Reads values back in exactly the order writeToParcel writes them, starting with textString
     * through the primary constructor. Reordering either side shifts every later field.
     * markdownTextString, time, sendTimeMillis and viewType are not read and keep their defaults.
     */
    constructor(parcel: Parcel) : this(parcel.readString()) {
        cid = parcel.readString()
        isNotifyByEmail = parcel.readByte() != 0.toByte()
        isPrivate = parcel.readByte() != 0.toByte()
        sendingType = parcel.readString()
        from = parcel.readString()
        htmlText = parcel.readString()
        timeMillis = parcel.readLong()
        authorName = parcel.readString()
        metadata = parcel.createStringArrayList()
        removed = parcel.readByte() != 0.toByte()
        // readValue pairs with writeValue so that a null isRead, meaning WAITING, survives the
        // round trip, which a single byte could not encode.
        isRead = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        agentId = parcel.readInt()
        isCustomerNotified = parcel.readByte() != 0.toByte()
        avatar = parcel.readString()
        conversationId = parcel.readInt()
        updated = parcel.readString()
        broadType = parcel.readString()
        broadSendingType = parcel.readString()
        messageId = parcel.readInt()
        // The MessageFile class loader lets the nested Parcelable be rebuilt.
        messageFile = parcel.readParcelable(MessageFile::class.java.classLoader)
        filePath = parcel.readString()
        isOnlyEmoji = parcel.readByte() != 0.toByte()
        previewLink = parcel.readString()
        // The list was written with writeValue, and the MessagePart class loader lets its elements
        // be recreated as MessagePart.
        messageParts = parcel.readValue(MessagePart::class.java.classLoader) as List<MessagePart>?
    }

    enum class SentStatus {
        /**
         * These names make Gson use the lowercase strings sent, read and waiting in JSON.
         */
        @SerializedName("sent") SENT,
        @SerializedName("read") READ,
        @SerializedName("waiting") WAITING
    }

    override fun toString(): String {
        // Prints one field per line, and viewType appears under the label viewMessageType.
        return "MessageModel(textString=$textString\n" +
                " cid=$cid\n" +
                " isNotifyByEmail=$isNotifyByEmail\n" +
                " isPrivate=$isPrivate\n" +
                " sendingType=$sendingType\n" +
                " from=$from\n" +
                " htmlText=$htmlText\n" +
                " timeMillis=$timeMillis\n" +
                " authorName=$authorName\n" +
                " metadata=$metadata\n" +
                " removed=$removed\n" +
                " isRead=$isRead\n" +
                " agentId=$agentId\n" +
                " isCustomerNotified=$isCustomerNotified\n" +
                " avatar=$avatar\n" +
                " conversationId=$conversationId\n" +
                " updated=$updated\n" +
                " broadType=$broadType\n" +
                " broadSendingType=$broadSendingType\n" +
                " viewMessageType=$viewType\n" +
                " messageId=$messageId\n" +
                " messageFile=$messageFile\n" +
                " filePath=$filePath\n" +
                " isOnlyEmoji=$isOnlyEmoji\n" +
                " previewLink=$previewLink\n" +
                " messageParts=$messageParts)"
    }

    /**
     * Booleans go out as bytes 1 or 0, and the order here must stay identical to the Parcel
     * constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(textString)
        parcel.writeString(cid)
        parcel.writeByte(if (isNotifyByEmail) 1 else 0)
        parcel.writeByte(if (isPrivate) 1 else 0)
        parcel.writeString(sendingType)
        parcel.writeString(from)
        parcel.writeString(htmlText)
        parcel.writeLong(timeMillis)
        parcel.writeString(authorName)
        parcel.writeStringList(metadata)
        parcel.writeByte(if (removed) 1 else 0)
        // writeValue keeps null distinguishable from false for the WAITING status.
        parcel.writeValue(isRead)
        parcel.writeInt(agentId)
        parcel.writeByte(if (isCustomerNotified) 1 else 0)
        parcel.writeString(avatar)
        parcel.writeInt(conversationId)
        parcel.writeString(updated)
        parcel.writeString(broadType)
        parcel.writeString(broadSendingType)
        parcel.writeInt(messageId)
        parcel.writeParcelable(messageFile, flags)
        parcel.writeString(filePath)
        parcel.writeByte(if (isOnlyEmoji) 1 else 0)
        parcel.writeString(previewLink)
        parcel.writeValue(messageParts)
    }
}
