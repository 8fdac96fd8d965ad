/*
 * Callbacks that message view holders send to their host: long presses, clicks on items, URLs,
 * videos and images, upload events, and queries for progress visibility and agent online state. In
 * the holders shown, the base holder asks isAgentOnline and reports long presses, and file and
 * image holders report URL and image clicks.
 */
package com.synevik.library.screens.support_screen.adapters.holders

import com.galrovan.library.api.models.video.VideoPreviewModel
import com.synevik.library.core.repository.models.additional.AgentAvatar
import com.synevik.library.core.repository.models.remote.conversation.DataItem

interface AdapterListener {
    fun onLongClick(model: DataItem, summary: String? = null)

    fun onDataUpdated(index: Int)

    fun onUploadComplete()

    fun onUrlClick(url: String?, viewMessageType: MessageTypes = MessageTypes.NONE)

    fun onVideoClick(videoModel: VideoPreviewModel, viewMessageType: MessageTypes)

    fun onImageClick(image: String?, message: DataItem)

    fun isProgressVisible(sendTimeMillis: Long): Boolean

    fun onClick(model: DataItem)

    fun onImageCancel(cid: String)

    fun onConnectionError()

    fun onGotAgentMessage(avatar: AgentAvatar)

    fun isAgentOnline(agentId: Int): Boolean

    fun cancelUpload(sendTimeMillis: Long)
}
