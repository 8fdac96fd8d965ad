/*
 * Binds an image message: it picks a preview source, then either loads it into the image view or
 * clears the view. Taps are reported as image clicks, and long presses open the shared menu.
 */
package com.synevik.library.screens.support_screen.adapters.holders

import android.util.Log
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.synevik.library.R
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.options.design.HCChatAreaTheme
import com.synevik.library.utils.extensions.loadPreview

class HCImageMessageHolder(
    view: View,
    chatAreaTheme: HCChatAreaTheme,
    private val listener: AdapterListener
): HCUploadMessageHolder(view, chatAreaTheme, listener) {

    private val imageView: AppCompatImageView = view.findViewById(R.id.hc_image)

    override fun bind(messageData: DataItem, isNewDay: Boolean, positionInGroup: HCPosition) {
        super.bind(messageData, isNewDay, positionInGroup)
        messageData.attributes.apply {
            // The preview link takes priority, and the file's temporary path is the fallback.
            val preview = previewLink
                ?: messageFile?.tempPath

            if (preview != null) {
                Log.d("Preview", preview)
            } else {
                Log.d("Preview", "\n=============\n$this\n=============")
            }

            // When there is no source, or the source is the literal marker string, the image is
            // cleared instead of loaded.
            if (preview == null || preview == "tmpImageMessage") {
                imageView.setImageBitmap(null)
            } else if (messageFile != null) {
                imageView.loadPreview(
                    messageFile?.tempPath ?: preview,
                    messageFile?.fileExtension
                )
            } else {
                imageView.loadPreview(preview)
            }
        }

        imageView.setOnClickListener  {
            // Passes null as the image and hands over the whole message.
            listener.onImageClick(null, messageData)
        }

        attachMenu(imageView)
    }
}
