/*
 * Helpers for sizing a video view and recognising video links. getHeight derives a height from a
 * width and an aspect ratio. Context.getWidth falls back to the screen width. isVideoUrl tests a
 * string against one combined pattern covering several video hosting sites.
 */
package com.galrovan.library.utils

import android.content.Context
import android.graphics.Point
import android.view.WindowManager
import kotlin.math.roundToInt

/**
 * A null or non-positive size falls back to 16:9 using integer division first, so a 1000 px view
 * gives 1000 / 16 = 62, then 62 * 9 = 558. Otherwise it divides by width/height and rounds, so 4x3
 * at 1000 px gives 750.
 */
fun getHeight(width: Float?, height: Float?, videoViewWidth: Int): Int {
    return if (width == null || width <= 0f || height == null || height <= 0) {
        videoViewWidth / 16 * 9
    } else {
        (videoViewWidth / (width / height)).roundToInt()
    }
}

/**
 * A widthRes of zero or below is replaced by the default display's width in pixels. Any positive
 * value is returned unchanged.
 */
fun Context.getWidth(widthRes: Int): Int {
    return if (widthRes <= 0) {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        size.x
    } else {
        widthRes
    }
}

/**
 * A null receiver is false, and matches() requires the whole string to fit the pattern, not just
 * to contain a link.
 */
fun String?.isVideoUrl(): Boolean {
    if (this != null) {
        val pattern = "(?:http(?:s)?:\\/\\/)?(?:www.)?(?:m.)?(?:music.)?youtu(?:be|.be)?(?:\\.com)?(?:(?:\\w*.?:\\/\\/)?\\w*.?\\w*-?.?\\w*\\/(?:embed|e|v|watch|.*\\/)?\\??(?:feature=\\w*\\.?\\w*)?&?(?:v=)?\\/?)([\\w\\d_-]{11})(?:\\S+)?|(?:http[s]?://)(?:w{3})?(?:player\\.)?rutube\\.ru/video/(?:embed/)?([A-Za-z0-9]+)[/]?(\\?.+)?" +
                "|(?:http[s]?://)(?:w{3})?(?:player\\.)?vimeo\\.com/(?:[a-z]*/)*([0-9]{6,11})[?]?" +
                "|(?:http[s]?://)?(?:www.|web.|m.)?(?:facebook|fb)?.com/(?:(?:video.php|watch?/)?\\?v=|.+/videos(?:/.+)?/)(\\d+)\\S*" +
                "|(?:http[s]?://)?(?:www\\.)?(?:(?:dailymotion\\.com(?:/embed)?/video)|dai\\.ly)/([a-zA-Z0-9]+)(?:_[\\w_-]+)?" +
                "|(?:http[s]?:\\/\\/)?(?:.+)?(?:wistia\\.(?:com|net)|wi\\.st)\\/(?:medias|embed|series)\\/(?:iframe\\/?)?(?:\\S+\\?\\S*wvideoid=)?([a-zA-Z0-9]+)\\S*|(?:http[s]?://)?(?:.+)?vzaar.com/?(?:videos/)?([a-zA-Z0-9]+)\\S*"
        val r = pattern.toRegex()
        return r.matches(this)
    }
    return false
}
