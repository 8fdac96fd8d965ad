/*
 * Holds the resource ids that style a message input area: the send button, the attachments icon,
 * the input field, the area background and the message menu. Values are collected in a mutable
 * Builder, and a private constructor copies each one out through the builder's getters into an
 * immutable val. Both constructors are private, so a theme can only come from Builder.build() or
 * the companion build(block), which makes a Builder, runs the block on it as receiver and then
 * builds. Setters return the builder through apply, so they chain in any order, and a later call
 * for the same property overwrites an earlier one.
 */
package com.synevik.library.options.design

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

import com.synevik.library.R

/**
 * Outside code cannot call this constructor, so every instance passes through Builder;
 * backgroundDrawableRes, backgroundColor and buttonIcon are nullable here, but the Builder only
 * ever supplies null for backgroundDrawableRes.
 */
class HCMessageAreaTheme private constructor(
    val buttonType: ButtonType,
    @ColorRes val buttonTextColor: Int,
    @DrawableRes val backgroundDrawableRes: Int?,
    @ColorRes val backgroundColor: Int?,
    @DrawableRes val buttonSendBackgroundSelector: Int,
    @DrawableRes val buttonIcon: Int?,
    @DrawableRes val attachmentsIcon: Int,
    @ColorRes val inputFieldTextColor: Int,
    @DrawableRes val inputFieldBackgroundDrawableRes: Int,
    @ColorRes val inputFieldTextHintColor: Int,
    @ColorRes val messageMenuBackgroundColor: Int,
    @ColorRes val messageMenuTextColor: Int,
    @ColorRes val messageMenuIconColor: Int,
    @ColorRes val messageMenuSummaryTextColor: Int
) {

    /**
     * Arguments are positional and most are plain Int, so swapping two of them still compiles and
     * silently exchanges the resources; each getter is read once, at build time, so later changes
     * to the builder do not reach a theme already built.
     */
    private constructor(builder: Builder) : this(
        builder.getButtonType(),
        builder.getButtonTextColor(),
        builder.getBackgroundDrawableRes(),
        builder.getBackgroundColor(),
        builder.getButtonBackgroundSelector(),
        builder.getButtonIcon(),
        builder.getAttachmentsIcon(),
        builder.getInputFieldTextColor(),
        builder.getInputFieldBackgroundDrawableRes(),
        builder.getInputFieldTextHintColor(),
        builder.getMessageMenuBackgroundColor(),
        builder.getMessageMenuTextColor(),
        builder.getMessageMenuIconColor(),
        builder.getMessageMenuSummaryTextColor()
    )

    /**
     * The builder starts from ICON, so TEXT appears only after an explicit setButtonType call.
     */
    enum class ButtonType {
        TEXT,
        ICON
    }

    /**
     * A builder can be reused: each build() copies the current Int and enum values, so one builder
     * can produce several themes that differ only in what was changed between the calls.
     */
    class Builder {

        private var buttonType: ButtonType = ButtonType.ICON
        @DrawableRes private var buttonTextColor: Int = R.drawable.hc_text_color_state
        @ColorRes private var backgroundColor: Int = android.R.color.white
        @DrawableRes private var buttonBackgroundSelector: Int = R.drawable.selector_btn_send
        @DrawableRes private var buttonIcon: Int = R.drawable.ic_hc_send
        @DrawableRes private var attachmentsIcon: Int = R.drawable.ic_hc_attach_file
        @ColorRes private var inputFieldTextColor: Int = R.color.hc_color_chats_text
        @ColorRes private var inputFieldTextHintColor = R.color.hc_color_chats_text
        @DrawableRes private var inputFieldBackgroundDrawableRes = R.drawable.item_chat_field
        /**
         * This is the one property that starts as null, and because its setter takes a non-null
         * Int, it cannot be reset to null once set.
         */
        @DrawableRes private var backgroundDrawableRes: Int? = null
        @ColorRes private var messageMenuBackgroundColor: Int = android.R.color.white
        @ColorRes private var messageMenuIconColor: Int = R.color.hc_main_color
        @ColorRes private var messageMenuTextColor: Int = R.color.hc_color_chats_text
        @ColorRes private var messageMenuSummaryTextColor: Int = R.color.hc_color_chats_text

        fun setButtonTextColor(@ColorRes buttonTextColor: Int) =
            apply { this.buttonTextColor = buttonTextColor }

        fun setBackgroundDrawableRes(@DrawableRes resource: Int) =
            apply { this.backgroundDrawableRes = resource }

        fun setBackgroundColor(@ColorRes backgroundColor: Int) =
            apply { this.backgroundColor = backgroundColor }

        fun setButtonIcon(@DrawableRes resource: Int) =
            apply { this.buttonIcon = resource }

        fun setButtonType(type: ButtonType) =
            apply { this.buttonType = type }

        fun setButtonSendBackgroundSelector(@DrawableRes resource: Int) =
            apply { this.buttonBackgroundSelector = resource }

        fun setAttachmentsIcon(@DrawableRes resource: Int) =
            apply { this.attachmentsIcon = resource }

        fun setInputFieldTextColor(@ColorRes inputFieldTextColor: Int) =
            apply { this.inputFieldTextColor = inputFieldTextColor }

        fun setInputFieldTextHintColor(@ColorRes inputFieldTextHintColor: Int) =
            apply { this.inputFieldTextHintColor = inputFieldTextHintColor }

        fun setInputFieldBackgroundDrawableRes(@DrawableRes resource: Int) =
            apply { this.inputFieldBackgroundDrawableRes = resource }

        fun setMessageMenuBackgroundColor(@ColorRes messageMenuBackgroundColor: Int) =
            apply { this.messageMenuBackgroundColor = messageMenuBackgroundColor }

        fun setMessageMenuIconColor(@ColorRes messageMenuIconColor: Int) =
            apply { this.messageMenuIconColor = messageMenuIconColor }

        fun setMessageMenuTextColor(@ColorRes messageMenuTextColor: Int) =
            apply { this.messageMenuTextColor = messageMenuTextColor }

        fun setMessageMenuSummaryTextColor(@ColorRes messageMenuSummaryTextColor: Int) =
            apply { this.messageMenuSummaryTextColor = messageMenuSummaryTextColor }

        /**
         * These getters are public so the private constructor of the outer class can read the
         * private fields; callers can also use them to inspect the builder's current state.
         */
        fun getButtonType() = buttonType
        fun getButtonTextColor() = buttonTextColor
        fun getBackgroundDrawableRes() = backgroundDrawableRes
        fun getBackgroundColor() = backgroundColor
        fun getButtonBackgroundSelector() = buttonBackgroundSelector
        fun getButtonIcon() = buttonIcon
        fun getAttachmentsIcon() = attachmentsIcon
        fun getInputFieldTextColor() = inputFieldTextColor
        fun getInputFieldTextHintColor() = inputFieldTextHintColor
        fun getInputFieldBackgroundDrawableRes() = inputFieldBackgroundDrawableRes
        fun getMessageMenuBackgroundColor() = messageMenuBackgroundColor
        fun getMessageMenuIconColor() = messageMenuIconColor
        fun getMessageMenuTextColor() = messageMenuTextColor
        fun getMessageMenuSummaryTextColor() = messageMenuSummaryTextColor

        fun build() = HCMessageAreaTheme(this)
    }

    companion object {
        /**
         * For example, build { setButtonType(ButtonType.TEXT) } returns a theme with buttonType
         * TEXT and every other property at the Builder defaults.
         */
        fun build(block: Builder.() -> Unit) = Builder().apply(block).build()
    }
}
