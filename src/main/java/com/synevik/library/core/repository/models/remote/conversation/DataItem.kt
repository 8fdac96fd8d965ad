/*
 * Holds one conversation message read by Gson: a MessageModel plus id, type and an action tag. The
 * item can pass through an Android Parcel, give the text to copy for its view type, test whether
 * it matches another item, and build a nested map for sending. Parcel writing and reading must
 * keep the same order: id, attributes, type, action. Equality uses only id, while sameAs uses
 * looser rules.
 */
package com.synevik.library.core.repository.models.remote.conversation

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import com.synevik.library.core.repository.Repository
import com.synevik.library.core.repository.models.remote.messages.MessageModel
import com.synevik.library.screens.support_screen.adapters.holders.MessageTypes
import com.synevik.library.utils.extensions.getCurrentFormattedTime

data class DataItem(
    @SerializedName("id")
    var id: Int = 0
) : Parcelable {

    @SerializedName("attributes")
    var attributes: MessageModel = MessageModel()

    @SerializedName("type")
    var type: String? = "messages"

    var action: String = "add"

    /**
     * Reads in the order writeToParcel writes. A null attributes value becomes a new MessageModel,
     * and a null action becomes "add".
     */
    constructor(parcel: Parcel) : this(parcel.readInt()) {
        with(parcel) {
            attributes = parcel.readParcelable(MessageModel::class.java.classLoader) ?: MessageModel()
            type = readString()
            action = readString() ?: "add"
        }
    }

    /**
     * Returns the first trimmed value that looks like a URL
     */
    private fun getSupposedUrl(vararg strings: String?): String? {
        for (string in strings) {
            string ?: continue
            string.trim().let { url ->
                if (Regex("((?i)(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/))?((?i)[a-z0-9])+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,5}(:[0-9]{1,5})?(\\/.*)?")
                        .matches(url)) return url
            }
        }
        return null
    }

    /**
     * Match for content to copy
     */
    fun getTextToCopy(): String {
        val textString = attributes.textString

        // The candidates are checked in this order, so previewLink beats the file URL, and the
        // file URL beats the text.
        val urlFromMessage = getSupposedUrl(
            attributes.previewLink,
            attributes.messageFile?.fileUrl,
            attributes.textString
        )

        // Each branch returns a non-null string, and "" if nothing is found. Image messages fall
        // back from the URL to the text, while file messages give only a URL.
        return when (attributes.viewType) {
            MessageTypes.TEXT_CUSTOMER, MessageTypes.TEXT_AGENT ->
                textString ?: ""
            MessageTypes.IMAGE_CUSTOMER, MessageTypes.IMAGE_AGENT ->
                urlFromMessage ?: textString ?: ""
            MessageTypes.VIDEO_CUSTOMER, MessageTypes.VIDEO_AGENT ->
                textString ?: ""
            MessageTypes.FILE_CUSTOMER, MessageTypes.FILE_AGENT ->
                urlFromMessage ?: ""
            MessageTypes.NONE -> attributes.textString ?: ""
            else -> textString ?: ""
        }
    }


    /**
     * Returns true if any single check holds. A zero time or id on message disables that check, so
     * unset values never match. For example, two items with id 0 but sendTimeMillis 1500 both
     * match. The checks are not symmetric: tempPath and isRead are read from this item only.
     */
    fun sameAs(message: DataItem): Boolean =
        (message.attributes.timeMillis != 0L && attributes.timeMillis == message.attributes.timeMillis) ||
                (message.attributes.sendTimeMillis != 0L && attributes.sendTimeMillis == message.attributes.sendTimeMillis) ||
                (message.id != 0 && id == message.id) ||
                (attributes.messageFile?.tempPath != null && message.attributes.messageFile?.originalFilename == attributes.messageFile?.originalFilename) ||
                (message.attributes.textString == attributes.textString && attributes.isRead == null)

    /**
     * The text is sent as both markdown_text and text. The time is the current time, not the
     * item's own. A file map is added only when messageFile exists.
     */
    fun toMessageData(): HashMap<String, Any?> = hashMapOf(
        "data" to hashMapOf(
            "type" to "messages",
            "attributes" to hashMapOf<String, Any?>(
                "markdown_text" to attributes.textString,
                "text" to attributes.textString,
                "time" to getCurrentFormattedTime(),
                "from" to "client",
                "author_name" to Repository.getUser()?.name
            ).also { hashMap ->
                attributes.messageFile?.let { hashMap["file"] = it.toMap() }
            }
        )
    )

    override fun toString(): String {
        return "DataItem(id=$id, attributes=$attributes, type=$type, action='$action')"
    }


    /**
     * The order must match the Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeInt(id)
            writeParcelable(attributes, flags)
            writeString(type)
            writeString(action)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DataItem> {
        override fun createFromParcel(parcel: Parcel): DataItem {
            return DataItem(parcel)
        }

        override fun newArray(size: Int): Array<DataItem?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Two items with id 0 are equal even if their content differs. hashCode returns the same id,
     * so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DataItem) return false

        return id == other.id
    }

    override fun hashCode(): Int {
        return id
    }
}
