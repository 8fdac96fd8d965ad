/*
 * Creates chat messages in two forms. The companion's createTempMessage builds a local DataItem
 * for a customer message, from text or a file, and fills its display fields. The instance
 * createMessage turns an upload response into an outgoing payload {data: {type: "messages",
 * attributes: {text, time, from: "client", author_name, file?}}}.
 */
package com.synevik.library.utils.parsers

import android.webkit.MimeTypeMap
import com.synevik.library.core.repository.Repository
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.core.repository.models.remote.messages.MessageFile
import com.synevik.library.core.repository.models.remote.upload.ResponseUpload
import com.synevik.library.screens.support_screen.adapters.holders.MessageTypes
import com.synevik.library.utils.emojify.EmojiUtils
import com.synevik.library.utils.extensions.getCurrentFormattedTime
import com.synevik.library.utils.message.HCMessageUtils
import java.io.File
import java.net.URLEncoder
import java.util.HashMap

class MessageParser {

    companion object {
        fun createTempMessage(message: String? = null,
                              messageType: MessageTypes? = null,
                              sendTime: Long,
                              file: File? = null) : DataItem {
            // Emoji conversion runs first, so both the stored text and the emoji-only check use
            // the converted string.
            val preparedMessage = EmojiUtils.emojify(message)
            return DataItem().also {
                it.attributes.authorName = Repository.getUser()?.name
                // The display time and the send time start out as the same value.
                it.attributes.timeMillis = sendTime
                it.attributes.sendTimeMillis = sendTime
                it.attributes.from = "customer"

                // A file's name takes the place of the message text whenever a file is given.
                it.attributes.textString = file?.name?: preparedMessage
                // The emoji-only flag is computed only when the type passed in is TEXT_CUSTOMER; a
                // null type gives false here even though it becomes TEXT_CUSTOMER below.
                it.attributes.isOnlyEmoji = if(messageType == MessageTypes.TEXT_CUSTOMER) EmojiUtils.isEmoji(preparedMessage) else false
                it.attributes.messageParts = HCMessageUtils.checkParts(it.attributes.textString, true)

                it.attributes.viewType = messageType?: MessageTypes.TEXT_CUSTOMER

                file?.let { fileData ->
                    it.attributes.messageFile = MessageFile().apply {
                        // The byte length is stored as a decimal string, for example a 2048-byte
                        // file gives "2048".
                        this.size = "${fileData.length()}"
                        // URL-encoding turns "my photo.jpg" into "my+photo.jpg".
                        originalFilename = URLEncoder.encode(fileData.name, "utf-8")
                        fileExtension = getExtension(fileData.absolutePath)
                        tempPath = fileData.absolutePath
                    }
                }
            }

        }

        private fun getExtension(absolutePath: String): String{
            // A path with no recognisable extension, such as "/x/report", gives an empty string,
            // which becomes "?".
            val extension = MimeTypeMap.getFileExtensionFromUrl(absolutePath)
            return if(extension.isBlank()){ "?" } else extension
        }

    }

    /**
     * Attaches the file map only when one is given. The time comes from getCurrentFormattedTime at
     * the moment of the call.
     */
    private fun createMessage(message: String, messageFile: HashMap<String, Any?>? = null): HashMap<String, Any?> {

        val attributeValues: HashMap<String, Any?> = hashMapOf(
            "text" to message,
            "time" to getCurrentFormattedTime(),
            "from" to "client",
            "author_name" to Repository.getUser()?.name
        )

        if(messageFile != null){
            attributeValues["file"] = messageFile
        }

        val messages = hashMapOf(
            "type" to "messages",
            "attributes" to attributeValues
        )

        return hashMapOf(
            "data" to messages
        )

    }

    /**
     * The upload's publicId serves as both the message text and the "cdn_name". When publicId is
     * null, the fallback text is sent with no file map at all.
     */
    fun createMessage(responseUpload: ResponseUpload): HashMap<String, Any?>{
        return responseUpload.publicId.let { publicId ->
            if(publicId == null){
                return@let createMessage("Something went wrong")
            }else{
                return@let createMessage(publicId, hashMapOf(
                    "resource_type" to responseUpload.resourceType,
                    "cdn_name" to responseUpload.publicId,
                    "size" to responseUpload.bytes,
                    "extensions" to responseUpload.format,
                    "original_filename" to responseUpload.originalFilename
                ))
            }
        }

    }

}
