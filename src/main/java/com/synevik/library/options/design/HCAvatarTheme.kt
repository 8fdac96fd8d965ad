/*
 * Holds the avatar display settings: whether the customer avatar is shown, and the color resource
 * ids for the placeholder text and background. Both constructors are private, so instances come
 * only from Builder.build(), either called directly or through the companion build block.
 */
package com.synevik.library.options.design

import androidx.annotation.ColorRes
import com.synevik.library.R

class HCAvatarTheme private constructor(
    var isCustomerAvatarVisible: Boolean,
    @ColorRes val avatarPlaceholderTextColor: Int?,
    @ColorRes val avatarPlaceholderBackgroundColor: Int?
) {

    private constructor(builder: Builder) : this(
        builder.isCustomerAvatarVisible,
        builder.avatarPlaceholderTextColor,
        builder.avatarPlaceholderBackgroundColor
    )

    companion object {
        inline fun build(block: Builder.() -> Unit): HCAvatarTheme {
            return Builder().apply(block).build()
        }
    }

    class Builder {

        var isCustomerAvatarVisible: Boolean = false
            private set

        @ColorRes
        var avatarPlaceholderTextColor: Int = R.color.hc_color_group_chat_text_me_link
            private set

        @ColorRes
        var avatarPlaceholderBackgroundColor: Int = R.color.hc_color_chat_bubble_me
            private set

        fun setPlaceholderBackgroundColor(@ColorRes avatarPlaceholderBackgroundColor: Int): Builder {
            this.avatarPlaceholderBackgroundColor = avatarPlaceholderBackgroundColor
            return this
        }

        fun setPlaceholderTextColor(@ColorRes avatarPlaceholderTextColor: Int): Builder {
            this.avatarPlaceholderTextColor = avatarPlaceholderTextColor
            return this
        }

        /**
         * Each call creates a new theme from the builder's current values, so one builder can
         * produce several themes.
         */
        fun build(): HCAvatarTheme {
            return HCAvatarTheme(this)
        }
    }
}
