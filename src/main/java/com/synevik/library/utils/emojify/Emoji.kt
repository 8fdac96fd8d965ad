package com.synevik.library.utils.emojify

/**
 * One entry of assets/emoticons/emoji.json: the emoji character and its shortcode names.
 */
class Emoji {
    var emoji: String? = null
    var aliases: List<String> = emptyList()
}
