package com.galrovan.library.api.models.video

/**
 * Link preview of a video page: [videoUrl] is the link as written in the message, [playLink] the
 * page's player link (the video url when the page names none), [hostName] the site, [title] the
 * page title ([VideoPreviewModel.NOT_FOUND] when the page does not exist) and [thumbnailUrl] its
 * preview image.
 */
data class VideoPreviewModel(
    val videoUrl: String?,
    val playLink: String?,
    val hostName: String?,
    val title: String?,
    val thumbnailUrl: String?
) {
    companion object {
        const val NOT_FOUND = "Not found"
    }
}
