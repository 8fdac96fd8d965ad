/*
 * Turns ":code:" shortcodes in text into emoji characters, drawing on SimpleEmojiHelper and on an
 * emoji list read once from the "emoticons/emoji.json" asset. initEmojiData has to run before
 * lookups can hit the loaded list. getEmoji tries the helper first, then the map keyed by emoji
 * character, and last a scan of every entry's aliases.
 */
package com.synevik.library.utils.emojify

import android.annotation.SuppressLint
import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

object EmojiUtils: AbstractEmoji() {

    private var emojiData: MutableMap<String?, Emoji> = hashMapOf()

    private val emojiDataList: MutableList<Emoji> = arrayListOf()

    private val simpleEmojiHelper = SimpleEmojiHelper()

    /**
     * Each ":word:" token is looked up without its colons, so ":smile:" is looked up as "smile"; a
     * code with no match stays as it is.
     */
    fun emojify(text: String?): String? = text?.replace("(:\\w+:)".toRegex()) {
            return@replace getEmoji(it.value.replace(":", ""))?.emoji ?: it.value
        }

    fun getEmoji (code: String?): Emoji? {
        if (code == null) return null
        val simpleEmoji = simpleEmojiHelper.getSimpleEmoji(code)
        if (simpleEmoji != null) {
            return Emoji().apply { this.emoji = simpleEmoji }
        }
        val item = emojiData[code] ?: emojiData[""]
        if (item != null) {
            return item
        } else {
            var emojiCode = code
            // If shortCodePattern matches, its first group replaces the code before the alias
            // scan.
            val matcher = shortCodePattern.matcher(code)
            if (matcher.find()) {
                emojiCode = matcher.group(1) ?: ""
            }
            for (emoji in emojiDataList) {
                if (emoji.aliases.contains(emojiCode)) {
                    return emoji
                }
            }
        }
        return null
    }

    @SuppressLint("CheckResult")
    fun initEmojiData(context: Context) {
        simpleEmojiHelper.init(context)
        // The JSON is loaded only while the map is empty, but the helper is initialised again on
        // every call.
        if (emojiData.isEmpty()) {
            try {
                val gson = GsonBuilder()
                    .serializeNulls()
                    .setPrettyPrinting()
                    .create()

                val json = context.assets.open("emoticons/emoji.json")
                    .bufferedReader()
                    .use { it.readText() }

                emojiDataList.addAll(gson.fromJson<List<Emoji>>(json, object : TypeToken<List<Emoji>>() {}.type))

                // Keys are the emoji characters themselves, and when two entries share a character
                // the later one wins.
                emojiData.putAll(emojiDataList.map { it.emoji to it })


            } catch (e: Exception) {
                // If reading or parsing fails, the map stays empty, so a later call attempts the
                // load again.
                e.printStackTrace()
            }

        }
    }
    /**
     * This is true for any code the helper resolves, even one absent from the JSON list.
     */
    fun isEmoji(code: String?): Boolean = code != null && getEmoji(code) != null
}
