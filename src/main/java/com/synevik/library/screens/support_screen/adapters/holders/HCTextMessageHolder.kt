/*
 * Binds a text message row: after the base holder's bind it configures a MessageView with the
 * message side, theme, emoji-only flag and message parts, then installs a listener that forwards
 * the view's gestures to the AdapterListener. Long clicks and image clicks pass the whole
 * DataItem, while link, email and video clicks pass the message's viewType along with the target.
 */
package com.synevik.library.screens.support_screen.adapters.holders

import android.view.View
import com.galrovan.library.api.models.video.VideoPreviewModel
import com.synevik.library.R
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.options.design.HCChatAreaTheme
import com.synevik.library.utils.views.messages.MessageView

class HCTextMessageHolder(
    view: View,
    private val chatAreaTheme: HCChatAreaTheme,
    private val listener: AdapterListener
) : HCBaseMessageHolder(view, chatAreaTheme, listener) {
    private val mTextGroupChatMessage: MessageView = view.findViewById(R.id.hc_text_group_chat_message)

    /**
     * The base bind runs first, so the base holder's setup is done before the message view is
     * configured.
     */
    override fun bind(messageData: DataItem, isNewDay: Boolean, positionInGroup: HCPosition) {
        super.bind(messageData, isNewDay, positionInGroup)

        val message = messageData.attributes
        val isMine = message.isMine

        mTextGroupChatMessage.run {
            setSide(isMine)
            setTheme(chatAreaTheme)
            setOnlyEmoji(message.isOnlyEmoji)
            setParts(messageData.attributes.messageParts)
            // A new listener is set on each bind and captures this messageData, so a recycled
            // holder reports the message it currently shows.
            setTextListener(object : MessageView.Listener {
                override fun onTextLongClick() {
                    listener.onLongClick(messageData)
                }

                override fun onLinkClick(link: String) {
                    listener.onUrlClick(link, message.viewType)
                }

                override fun onEmailClick(email: String) {
                    listener.onUrlClick("mailto:$email", message.viewType)
                }

                override fun onImageClick(imageUrl: String) {
                    listener.onImageClick(imageUrl, messageData)
                }

                override fun onVideoClick(model: VideoPreviewModel?) {
                    // A click without a preview model is ignored.
                    model ?: return
                    listener.onVideoClick(model, message.viewType)
                }
            })
        }
    }

}
