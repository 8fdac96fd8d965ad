/*
 * Loads a JSON object of emoticon-to-emoji string pairs from the app assets into a map, then uses
 * it to swap emoticons in text for their emoji, or back again. init must run first. Until then the
 * map is empty, replaceInText returns its input unchanged and getSimpleEmoji returns null.
 */
package com.synevik.library.utils.emojify

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.util.regex.Pattern

class SimpleEmojiHelper {

    private val simpleEmojiData = mutableMapOf<String, String>()

    fun init(context: Context) {
        val gson: Gson = GsonBuilder().apply {
            serializeNulls()
            setPrettyPrinting()
        }.create()

        val simpleEmojiJson =
            context.assets
                .open("emoticons/simple_emoji.json")
                .bufferedReader()
                .use { it.readText() }

        val simpleEmojiType = object : TypeToken<Map<String, String>>() {}.type
        val simpleEmojiMap = gson.fromJson<Map<String, String>>(simpleEmojiJson, simpleEmojiType)
        // putAll overwrites keys that are already present, so a second init call reloads the same
        // pairs instead of duplicating them.
        simpleEmojiData.putAll(simpleEmojiMap)
    }

    fun replaceInText(text: String, reverse: Boolean = false): String {
        var newText = text
        // Entries are applied one after another in the map's insertion order, each working on the
        // previous result, so an earlier replacement can change what a later key matches. Forward
        // mode matches a key only at a boundary: with key ":)", "hi :)" has the emoticon replaced,
        // but "x:)" and ":))" stay as they are. Reverse mode replaces every occurrence of the
        // emoji, with no boundary check.
        simpleEmojiData.forEach { (key: String, value: String) ->
            if (reverse) {
                newText = newText.replace(value, key)
            } else {
                newText = newText.replace(
                    getEmoticonSearchRegex(key).toRegex(),
                    value
                )
            }
        }

        return newText
    }

    fun getSimpleEmoji(text: String): String? {
        return simpleEmojiData[text]
    }

    // Matches the emoticon only when it is not glued to other word or emoticon characters
    private fun getEmoticonSearchRegex(emoticon: String): String {
        // Pattern.quote makes characters such as ( and * in the emoticon match literally instead
        // of acting as regex syntax.
        return REGEX_NEGATIVE_LOOKBEHIND + "(" + Pattern.quote(emoticon) + ")" + REGEX_NEGATIVE_LOOKAHEAD
    }

    companion object {
        private const val REGEX_NEGATIVE_LOOKBEHIND = "(?<![-_\\w\\d)(;:*<>=\\/])"
        private const val REGEX_NEGATIVE_LOOKAHEAD = "(?![-_\\w\\d)(;:*<>=\\/])"
        private const val REGEX_SURROUNDING_CHARS_DISALLOWED = "[-_\\w\\d)(;:*<>=\\/]"
    }
}
