/*
 * Binds a file message. After the shared bubble setup, it colours the extension badge, name and
 * size by side, fills them from the message file, and reports taps on the bubble as a URL click.
 * The badge is hidden while upload progress shows, made invisible on each progress update and
 * shown again on success.
 */
package com.synevik.library.screens.support_screen.adapters.holders

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.synevik.library.R
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.options.design.HCChatAreaTheme
import com.synevik.library.utils.extensions.getColor
import com.synevik.library.utils.extensions.invisible
import com.synevik.library.utils.extensions.visible
import com.synevik.library.utils.extensions.visibleOrGone

class HCFileMessageHolder(
    view: View,
    private val chatAreaTheme: HCChatAreaTheme,
    private val listener: AdapterListener
): HCUploadMessageHolder(view, chatAreaTheme, listener) {

    private val extensionBadge: TextView = view.findViewById(R.id.hc_file_d)
    private val fileName: TextView = view.findViewById(R.id.hc_file_name)
    private val fileSize: TextView = view.findViewById(R.id.hc_file_size)
    private val containerGroupChatMessage: FrameLayout = view.findViewById(R.id.hc_card_group_chat_message)

    override fun bind(messageData: DataItem, isNewDay: Boolean, positionInGroup: HCPosition) {
        super.bind(messageData, isNewDay, positionInGroup)
        val message = messageData.attributes

        val messageFile = message.messageFile

        // first is the bubble text colour used for name and size, second is the badge background,
        // and third is the badge text colour.
        val theme = when {
            message.isMine -> {
                Triple(
                    itemView.getColor(chatAreaTheme.outcomingBubbleTextColor),
                    itemView.getColor(chatAreaTheme.outcomingFileIconBackgroundColor),
                    itemView.getColor(chatAreaTheme.outcomingFileTextColor)
                )
            }
            else -> {
                Triple(
                    itemView.getColor(chatAreaTheme.incomingBubbleTextColor),
                    itemView.getColor(chatAreaTheme.incomingFileIconBackgroundColor),
                    itemView.getColor(chatAreaTheme.incomingFileTextColor)
                )
            }
        }

        extensionBadge.setBackgroundColor(theme.second)
        extensionBadge.setTextColor(theme.third)

        fileName.setTextColor(theme.first)
        fileSize.setTextColor(theme.first)

        // With no file, the badge shows "?" and the name and size are cleared.
        extensionBadge.text = messageFile?.fileExtension ?: "?"
        fileName.text = messageFile?.originalFilename
        fileSize.text = messageFile?.sizeFormatted

        // Reads messageFile at tap time, so a message with no file sends a null URL along with its
        // view type.
        containerGroupChatMessage.setOnClickListener {
            listener.onUrlClick(message.messageFile?.fileUrl, message.viewType)
        }

        // Example: a message bound while its upload is still in progress starts with the badge
        // gone.
        extensionBadge.visibleOrGone(!isProgressVisible())
    }

    override fun onProgressChanged(progress: Float) {
        super.onProgressChanged(progress)
        // Set to invisible rather than gone, so the badge keeps its layout space during progress
        // updates.
        extensionBadge.invisible()
    }

    override fun onSuccess() {
        super.onSuccess()
        extensionBadge.visible()
    }
}
