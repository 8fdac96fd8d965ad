package com.synevik.library.utils.message

import com.synevik.library.core.repository.models.remote.messages.MessageModel
import com.synevik.library.core.repository.models.remote.messages.MessagePart
import com.synevik.library.screens.support_screen.adapters.holders.MessageTypes
import com.synevik.library.utils.extensions.isVideoUrl
import com.synevik.library.utils.extensions.toMillisVarArg
import com.synevik.library.utils.text.PatternPartsBuilder
import java.util.regex.Pattern

/**
 * Works out how a message is shown: its view type, and the parts (text, image links, video links)
 * its text splits into.
 */
object HCMessageUtils {

    private val LINK = Pattern.compile("(?i)\\b(?:https?://|www\\.)\\S+")
    private val IMAGE_LINK = Regex("(?i)(?:https?://|www\\.)\\S+\\.(?:png|jpe?g|gif|webp|bmp|svg)(?:[?#]\\S*)?")

    /**
     * Fills in what a message from the server leaves out: its time in milliseconds, its parts, its
     * view type and its image preview link.
     */
    @JvmStatic
    fun prepare(message: MessageModel) = message.apply {
        if (timeMillis == 0L) timeMillis = time.toMillisVarArg()
        messageParts = checkParts(textString, isMine)
        viewType = Checker(textString?.trim())
            .withFile(messageFile?.cdnName?.isNotBlank())
            .withFilePath(filePath != null)
            .withFileType(messageFile?.resourceType)
            .withUserRole(from)
            .withParts((messageParts?.size ?: 0) > 1)
            .checkReturnType()
        MessageModel.checkImage(this)
    }

    /**
     * Splits text at every image or video link, e.g. "look https://x.io/a.png here" gives a text
     * part "look", an image part and a text part "here". Text without such links is one text part;
     * null or blank text gives null.
     */
    @JvmStatic
    fun checkParts(text: String?, isMine: Boolean): List<MessagePart>? {
        if (text.isNullOrBlank()) return null
        val builder = PatternPartsBuilder().other(MessageTypes.text(isMine))
        val matcher = LINK.matcher(text)
        while (matcher.find()) {
            val link = matcher.group()
            val type = when {
                Checker.getImageLink(link) != null -> if (isMine) MessageTypes.IMAGE_CUSTOMER else MessageTypes.IMAGE_AGENT
                link.isVideoUrl() -> if (isMine) MessageTypes.VIDEO_CUSTOMER else MessageTypes.VIDEO_AGENT
                else -> continue
            }
            builder.addPattern(Pattern.compile(Pattern.quote(link)), type)
        }
        return builder.build(text)
    }

    /**
     * Collects what is known about a message, then picks its view type: tech messages are system
     * messages, a file is an image or a file by its resource type, and text is an image or video
     * when it is only such a link (text with several parts stays text).
     */
    class Checker(private val text: String?) {
        private var hasFile = false
        private var hasFilePath = false
        private var fileType: String? = null
        private var userRole: String? = null
        private var hasParts = false

        fun withFile(hasFile: Boolean?) = apply { this.hasFile = hasFile == true }

        fun withFilePath(hasFilePath: Boolean) = apply { this.hasFilePath = hasFilePath }

        fun withFileType(fileType: String?) = apply { this.fileType = fileType }

        fun withUserRole(userRole: String?) = apply { this.userRole = userRole }

        fun withParts(hasParts: Boolean) = apply { this.hasParts = hasParts }

        fun checkReturnType(): MessageTypes {
            if (userRole == "tech") return MessageTypes.SYSTEM
            val isMine = userRole == "customer"
            if (hasFile || hasFilePath) {
                return if (fileType == "image") {
                    if (isMine) MessageTypes.IMAGE_CUSTOMER else MessageTypes.IMAGE_AGENT
                } else {
                    if (isMine) MessageTypes.FILE_CUSTOMER else MessageTypes.FILE_AGENT
                }
            }
            if (text.isNullOrBlank()) return MessageTypes.NONE
            return when {
                hasParts -> MessageTypes.text(isMine)
                getImageLink(text) != null -> if (isMine) MessageTypes.IMAGE_CUSTOMER else MessageTypes.IMAGE_AGENT
                text.isVideoUrl() -> if (isMine) MessageTypes.VIDEO_CUSTOMER else MessageTypes.VIDEO_AGENT
                else -> MessageTypes.text(isMine)
            }
        }

        companion object {
            /**
             * The trimmed text when it is a link to an image file, else null.
             */
            @JvmStatic
            fun getImageLink(text: String?): String? =
                text?.trim()?.takeIf { IMAGE_LINK.matches(it) }
        }
    }
}
