/*
 * Splits a text into typed MessagePart pieces. Each registered regex marks its matches with a
 * type, and the text between matches gets the fallback type. Patterns are registered with
 * addPattern and other before build is called. The builder keeps them, so build can run on several
 * texts.
 */
package com.synevik.library.utils.text

import com.synevik.library.core.repository.models.remote.messages.MessagePart
import com.synevik.library.screens.support_screen.adapters.holders.MessageTypes
import java.util.regex.Pattern

class PatternPartsBuilder {

    private val patterns = mutableListOf<PartPatternItem>()
    private var typeForOther: MessageTypes = MessageTypes.NONE

    inner class PartPatternItem(
        var pattern: Pattern,
        var type: MessageTypes
    )

    fun build(editable: CharSequence): List<MessagePart> {
        val map: MutableMap<IntRange?, MessageTypes> = mutableMapOf()
        // Boundaries where the text is cut into parts
        val indexes = sortedSetOf<Int>().also { it.add(0) }

        patterns.forEach { model ->
            val matcher = model.pattern.matcher(editable)

            while (matcher.find()) {
                val start = matcher.start()
                val end = matcher.end()


                val range = start..end

                indexes.add(start)
                indexes.add(end)

                // If two patterns match exactly the same span, the pattern added later overwrites
                // the earlier type.
                map[range] = model.type
            }
        }

        indexes.add(editable.length)

        // Each pair of neighbouring boundaries becomes a part; unmatched ranges get typeForOther
        val parts = indexes.windowed(2) { (a, b) ->

            val substring = editable.substring(a until b).trim()
            // A type is found only when a and b are exactly one match's start and end. Any other
            // span, including pieces of a match cut by another match's boundary, falls back to
            // typeForOther.
            val type = map[a..b] ?: typeForOther

            MessagePart(substring, type)
        }

        /**
         * Parts are trimmed before this filter, so whitespace-only gaps between matches are
         * dropped from the result.
         */
        return parts
            .toMutableList()
            .filterNot { it.value.isBlank() || "([\\n]*)".toRegex().matches(it.value) }
    }

    fun addPattern(pattern: Pattern, type: MessageTypes) = apply {
        this.patterns.add(PartPatternItem(pattern, type))
    }

    fun other(type: MessageTypes) = apply {
        typeForOther = type
    }
}
