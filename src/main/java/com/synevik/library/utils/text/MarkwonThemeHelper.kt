/*
 * Holds four color resource ids for rendering Markdown links, inline code, code backgrounds and
 * quote blocks. Instances are made only through the Builder, usually via the companion build
 * function, which runs a configuration block on a fresh Builder and then builds. The resulting
 * object is read-only.
 */
package com.synevik.library.utils.text

import androidx.annotation.ColorRes
import com.synevik.library.R

class MarkwonThemeHelper private constructor(
    @ColorRes val linkColor: Int,
    @ColorRes val codeColor: Int,
    @ColorRes val codeBgColor: Int,
    @ColorRes val quoteBlockColor: Int
) {

    private constructor(builder: Builder) : this(
        builder.linkColor,
        builder.codeColor,
        builder.codeBgColor,
        builder.quoteBlockColor
    )

    companion object {
        // A lambda with Builder as receiver lets callers write build { link(R.color.x) }; any
        // color not set in the block keeps its default.
        fun build(block: Builder.() -> Unit): MarkwonThemeHelper =
            Builder().apply(block).build()
    }

    class Builder {
        /**
         * All four defaults point to the same color resource, so an unconfigured helper draws
         * every element in one color. The private setters force changes through the fluent methods
         * below, each of which returns the Builder so calls can be chained.
         */
        @ColorRes
        var linkColor: Int = R.color.hc_color_group_chat_text_me_link
            private set

        @ColorRes
        var codeColor: Int = R.color.hc_color_group_chat_text_me_link
            private set

        @ColorRes
        var codeBgColor: Int = R.color.hc_color_group_chat_text_me_link
            private set

        @ColorRes
        var quoteBlockColor: Int = R.color.hc_color_group_chat_text_me_link
            private set

        fun build() = MarkwonThemeHelper(this)

        fun code(@ColorRes color: Int) = apply { this.codeColor = color }
        fun codeBackground(@ColorRes color: Int) = apply { this.codeBgColor = color }

        fun link(@ColorRes color: Int) = apply { this.linkColor = color }
        fun quoteBlock(@ColorRes color: Int) = apply { this.quoteBlockColor = color }
    }
}
