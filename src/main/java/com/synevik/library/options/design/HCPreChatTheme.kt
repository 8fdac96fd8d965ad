/*
 * Holds the resource ids that style a pre-chat screen: its background, the continue button
 * selector, the input field and a message block. Being a data class, it gets equals, hashCode,
 * toString and copy over its seven properties, and its primary constructor is public, so a theme
 * can be built directly or through Builder. The Builder keeps defaults, chained setters and
 * getters that the private secondary constructor reads in order.
 */
package com.synevik.library.options.design

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

import com.synevik.library.R

/**
 * backgroundColor is nullable only through this public constructor or copy; the Builder always
 * supplies a non-null value.
 */
data class HCPreChatTheme(
    @ColorRes val backgroundColor: Int?,
    @DrawableRes val buttonContinueBackgroundSelector: Int,
    @ColorRes val inputFieldTextColor: Int,
    @DrawableRes val inputFieldBackgroundDrawableRes: Int,
    @ColorRes val inputFieldTextHintColor: Int,
    @ColorRes val messageBackgroundColor: Int,
    @ColorRes val messageTextColor: Int,
) {

    /**
     * As with the other themes, the arguments are positional Ints, so their order has to match the
     * primary constructor exactly.
     */
    private constructor(builder: Builder) : this(
        builder.getBackgroundColor(),
        builder.getButtonBackgroundSelector(),
        builder.getInputFieldTextColor(),
        builder.getInputFieldBackgroundDrawableRes(),
        builder.getInputFieldTextHintColor(),
        builder.getMessageBackgroundColor(),
        builder.getMessageTextColor()
    )

    class Builder {

        @ColorRes private var backgroundColor: Int = android.R.color.white
        @DrawableRes private var buttonBackgroundSelector: Int = R.drawable.selector_btn_send
        @ColorRes private var inputFieldTextColor: Int = R.color.hc_color_chats_text
        @ColorRes private var inputFieldTextHintColor: Int = R.color.hc_color_chats_text
        @ColorRes private var messageBackgroundColor: Int = android.R.color.white
        @ColorRes private var messageTextColor: Int = R.color.hc_color_chats_text
        // Its type is inferred as Int from the default resource id.
        @DrawableRes private var inputFieldBackgroundDrawableRes = R.drawable.item_chat_field

        fun setInputFieldTextColor(@ColorRes inputFieldTextColor: Int) =
            apply { this.inputFieldTextColor = inputFieldTextColor }

        fun setInputFieldTextHintColor(@ColorRes inputFieldTextHintColor: Int) =
            apply { this.inputFieldTextHintColor = inputFieldTextHintColor }

        fun setBackgroundColor(@ColorRes backgroundColor: Int) =
            apply { this.backgroundColor = backgroundColor }

        fun setMessageBackgroundColor(@ColorRes messageBackgroundColor: Int) =
            apply { this.messageBackgroundColor = messageBackgroundColor }

        fun setMessageTextColor(@ColorRes messageTextColor: Int) =
            apply { this.messageTextColor = messageTextColor }

        fun setInputFieldBackgroundDrawableRes(@DrawableRes resource: Int) =
            apply { inputFieldBackgroundDrawableRes = resource }

        // The setter name refers to a continue button, but it writes buttonBackgroundSelector,
        // which build passes on as buttonContinueBackgroundSelector.
        fun setButtonContinueBackgroundSelector(@DrawableRes selector: Int) =
            apply { this.buttonBackgroundSelector = selector }

        fun getButtonBackgroundSelector() = buttonBackgroundSelector
        fun getInputFieldTextColor() = inputFieldTextColor
        fun getInputFieldTextHintColor() = inputFieldTextHintColor
        fun getBackgroundColor() = backgroundColor
        fun getMessageBackgroundColor() = messageBackgroundColor
        fun getMessageTextColor() = messageTextColor
        fun getInputFieldBackgroundDrawableRes() = inputFieldBackgroundDrawableRes

        fun build() = HCPreChatTheme(this)

    }

    companion object {
        /**
         * It creates a fresh Builder for every call, so properties the block leaves unset always
         * fall back to the defaults above.
         */
        fun build(block: Builder.() -> Unit) = Builder().apply(block).build()
    }

}
