package com.synevik.library.utils.emojify

import java.util.regex.Pattern

/**
 * Shared by the emoji helpers: the shortcode pattern, whose group 1 is the name between the colons
 * (":smile:" gives "smile").
 */
abstract class AbstractEmoji {
    protected val shortCodePattern: Pattern = Pattern.compile(":(\\w+):")
}
