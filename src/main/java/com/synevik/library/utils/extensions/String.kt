/*
 * Extensions on nullable strings: emoji processing, adding a web scheme to bare links, making one-
 * or two-letter initials for placeholders, and testing whether text is a link to a known video
 * host. A null receiver returns null, "?" or false rather than failing.
 */
package com.synevik.library.utils.extensions

import androidx.emoji.text.EmojiCompat
import java.util.Locale

fun String?.emojifyCompat(): CharSequence? {
    this?.let {
        return EmojiCompat.get().process(it)
    }
    return this
}

fun String?.fixUrl(): String? {
    this ?: return null
    return when {
        Regex("^(http[s]?://|mailto:).+").matches(this) -> this
        Regex("(/*).*").matches(this) -> {
            // drops leading slashes before adding the scheme
            Regex("(/*).*").find(this)?.groups?.get(1)?.let {
                "http://" + this.substring(it.value.length)
            } ?: "http://$this"
        }
        else -> "http://$this"
    }
}

fun String?.getPlaceholderText(upperCase: Boolean = true): String {
    if (this.isNullOrBlank()) return "?"
    val words = this
        .split(" ")
        .dropLastWhile { it.isEmpty() }
        .toTypedArray()

    // The blank check above guarantees at least one element, but a leading space makes it empty,
    // which is why emptiness is tested.
    val first = words[0]
    val firstLetter =
        if (first.isNotEmpty()) first[0].toString() else ""
    // With two or more words the second word's initial is used, otherwise the first word's second
    // character: "ann lee" gives "AL", "ann" gives "AN", "a" gives "A".
    val secondLetter = if (words.size > 1) {
        if (words[1].isNotEmpty()) words[1][0].toString() else ""
    } else if (first.length > 1) first[1].toString() else ""
    var nameLetters = firstLetter + secondLetter
    // Happens when the first two pieces are empty, as with "  x", which splits into "", "", "x".
    if (firstLetter.isEmpty() && secondLetter.isEmpty()) {
        nameLetters = "?"
    }
    if (upperCase) return nameLetters.uppercase(Locale.getDefault())
    return nameLetters
}

fun String?.isVideoUrl(): Boolean {
    this ?: return false
    val videoRegex =
        "(?:http(?:s)?:\\/\\/)?(?:www.)?(?:m.)?(?:music.)?youtu(?:be|.be)?(?:\\.com)?(?:(?:\\w*.?:\\/\\/)?\\w*.?\\w*-?.?\\w*\\/(?:embed|e|v|watch|.*\\/)?\\??(?:feature=\\w*\\.?\\w*)?&?(?:v=)?\\/?)([\\w\\d_-]{11})(?:\\S+)?|(?:http[s]?://)(?:w{3})?(?:player\\.)?rutube\\.ru/video/(?:embed/)?([A-Za-z0-9]+)[/]?(\\?.+)?|(?:http[s]?://)(?:w{3})?(?:player\\.)?vimeo\\.com/(?:[a-z]*/)*([0-9]{6,11})[?]?|(?:http[s]?://)?(?:www.|web.|m.)?(?:facebook|fb)?.com/(?:(?:video.php|watch?/)?\\?v=|.+/videos(?:/.+)?/)(\\d+)\\S*|(?:http[s]?://)?(?:www\\.)?(?:(?:dailymotion\\.com(?:/embed)?/video)|dai\\.ly)/([a-zA-Z0-9]+)(?:_[\\w_-]+)?|(?:http[s]?:\\/\\/)?(?:.+)?(?:wistia\\.(?:com|net)|wi\\.st)\\/(?:medias|embed|series)\\/(?:iframe\\/?)?(?:\\S+\\?\\S*wvideoid=)?([a-zA-Z0-9]+)\\S*|(?:http[s]?://)?(?:.+)?vzaar.com/?(?:videos/)?([a-zA-Z0-9]+)\\S*"
    // matches needs the whole string to fit one host alternative, so a link inside other text
    // gives false.
    return Regex(videoRegex).matches(this)
}
