/*
 * Binds a chat row for a message that carries a video URL: it colours the preview's link and title
 * by sender, asks Repository.videoService for a preview of that URL, and fills the preview views
 * when the result arrives. The videoModel field links the asynchronous callback and the card's
 * click handler, so a click reaches the listener only after a preview has loaded for the message
 * currently bound. Each bind clears that field. The callback compares the holder's messageData
 * with the item it was started for, so a recycled row never shows or opens another message's
 * video.
 */
package com.synevik.library.screens.support_screen.adapters.holders

import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.galrovan.library.api.models.video.VideoPreviewModel
import com.synevik.library.R
import com.synevik.library.core.repository.Repository
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.options.design.HCChatAreaTheme
import com.synevik.library.utils.extensions.asBitmap
import com.synevik.library.utils.extensions.getResizedHeight
import com.synevik.library.utils.extensions.loadDefaultImage
import com.synevik.library.utils.extensions.getPx
import com.synevik.library.utils.extensions.getColor
import com.synevik.library.utils.extensions.gone
import com.synevik.library.utils.extensions.visible

internal class HCVideoMessageHolder(
    view: View,
    private val chatAreaTheme: HCChatAreaTheme,
    private val listener: AdapterListener
) : HCBaseMessageHolder(view, chatAreaTheme, listener) {

    private val textUrlPreviewSiteName: TextView =
        view.findViewById(R.id.hc_text_url_preview_site_name)
    private val imageUrlPreviewMain: AppCompatImageView =
        view.findViewById(R.id.hc_image_url_preview_main)
    private val textUrlPreviewTitle: TextView =
        view.findViewById(R.id.hc_text_url_preview_title)
    private val textUrlPreviewTitleContainer: View =
        view.findViewById(R.id.title_container)
    /**
     * Nullable because findViewById returns null when the inflated layout has no such view; every
     * use is a safe call, so such layouts just skip showing or hiding the preview block.
     */
    private val urlPreviewContainer: LinearLayout? =
        view.findViewById(R.id.hc_url_preview_container)
    private val containerGroupChatMessage: FrameLayout =
        view.findViewById(R.id.hc_card_group_chat_message)
    /**
     * Last preview received for the bound message; it stays null until loadVideoPreview calls
     * back, and the card click handler reads it.
     */
    private var videoModel: VideoPreviewModel? = null

    override fun bind(
        messageData: DataItem,
        isNewDay: Boolean,
        positionInGroup: HCPosition
    ) = with(messageData) {
        super.bind(this, isNewDay, positionInGroup)

        val message = messageData.attributes
        // Inside with(messageData), attributes is the same object as message, so isMine picks
        // outgoing or incoming link colours from the theme.
        val linkColor = if (attributes.isMine) {
            itemView.getColor(chatAreaTheme.outcomingBubbleLinkColor)
        } else {
            itemView.getColor(chatAreaTheme.incomingBubbleLinkColor)
        }
        textUrlPreviewSiteName.setTextColor(linkColor)
        val textColor = if (attributes.isMine) {
            itemView.getColor(chatAreaTheme.outcomingBubbleTextColor)
        } else {
            itemView.getColor(chatAreaTheme.incomingBubbleTextColor)
        }

        textUrlPreviewTitle.setTextColor(textColor)

        val videoUrl = message.videoUrl
        // A recycled row drops the previous message's preview until this one's arrives.
        videoModel = null
        // The handler reads videoModel when tapped, not when set, so taps before the preview loads
        // do nothing and later taps use the loaded model.
        containerGroupChatMessage.setOnClickListener {
            videoModel?.let { listener.onVideoClick(it, message.viewType) }
        }

        // No preview is requested, and none is shown, when the message has no video URL.
        if (videoUrl == null) urlPreviewContainer?.gone()
        if (videoUrl != null) {

            // The preview is requested again on every bind; nothing in this holder keeps it across
            // rebinds.
            Repository.videoService.loadVideoPreview(videoUrl) {
                // A late preview for a message this row no longer shows is dropped.
                if (this@HCVideoMessageHolder.messageData !== messageData) return@loadVideoPreview
                videoModel = it
                // The link text comes from the preview's own videoUrl, not from the message's URL.
                setData(it.videoUrl, it.thumbnailUrl, it.title)
            }
        }
    }

    /**
     * Shows the preview block, then fills or hides each part: the link line depends on url being
     * non-null, and the image and title depend on whether title is the not-found marker.
     */
    private fun setData(url: String?, thumbnailUrl: String?, title: String?) {
        urlPreviewContainer?.visible()
        if (url != null) {
            SpannableString(url).let {
                // The underline covers the whole string, from index 0 to its length, with no span
                // flags.
                it.setSpan(UnderlineSpan(), 0, it.length, 0)
                textUrlPreviewSiteName.text = it
            }
            textUrlPreviewSiteName.visible()
        } else {
            textUrlPreviewSiteName.gone()
        }

        // Exact, case-sensitive match; any other title, including null, takes the thumbnail
        // branch.
        if (title == "Not found") {
            // Missing video: show a generated "404" placeholder image instead of a thumbnail
            val color = itemView.getColor(R.color.hc_color_not_found_other)
            val textColor = itemView.getColor(android.R.color.black)
            val width = itemView.context.getPx(R.dimen.hc_max_preview_elements_wight)
            val height = itemView.context.getPx(R.dimen.hc_video_preview_height)

            val bitmap = "404".asBitmap(textColor, color, width, height)
            imageUrlPreviewMain.setImageBitmap(bitmap)
            imageUrlPreviewMain.apply {
                // The image view is sized to the message-element width, while the bitmap was drawn
                // at the preview-element width.
                val previewWidth = context.getPx(R.dimen.hc_max_message_elements_wight)
                layoutParams.apply {
                    this.height = getResizedHeight(bitmap.width.toFloat(), bitmap.height.toFloat(), previewWidth)
                    this.width = previewWidth
                }
            }
            // The title block is hidden here and shown again in the other branch, which matters
            // when a recycled row switches between the two cases.
            textUrlPreviewTitleContainer.gone()
        } else {
            textUrlPreviewTitle.text = title
            textUrlPreviewTitleContainer.visible()
            imageUrlPreviewMain.loadDefaultImage(thumbnailUrl)
        }
    }

}
