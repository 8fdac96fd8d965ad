/*
 * Holds an immutable set of Android color and drawable resource IDs, plus a branding flag and an
 * optional avatar theme, for styling a chat area. Values are gathered in the nested Builder, which
 * starts with library defaults and changes one field per setter call. build() passes the Builder
 * to a private secondary constructor, which reads each property into the primary constructor.
 * Because both constructors are private, every instance comes from Builder.build() or from the
 * companion build(block). That function runs the block on a fresh Builder and then builds it.
 */
package com.synevik.library.options.design

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.synevik.library.R

/**
 * The primary constructor is private and is only called from the secondary constructor below.
 * Several parameters are declared Int?, but the matching Builder properties are non-null Int. So
 * backgroundColor, systemMessageColor, timeTextColor, progressViewsColor and the fab values always
 * hold a resource ID. avatarTheme is the only value that can be null, and only after
 * setAvatarTheme(null).
 */
class HCChatAreaTheme private constructor(
        @ColorRes val backgroundColor: Int?,

        @ColorRes val incomingBubbleColor: Int,
        @ColorRes val outcomingBubbleColor: Int,
        @ColorRes val incomingBubbleTextColor: Int,
        @ColorRes val outcomingBubbleTextColor: Int,
        @ColorRes val incomingBubbleLinkColor: Int,
        @ColorRes val outcomingBubbleLinkColor: Int,

        @ColorRes val systemMessageColor: Int?,

        @ColorRes val timeTextColor: Int?,

        @ColorRes val progressViewsColor: Int?,

        @DrawableRes val fabDownBackgroundRes: Int?,
        @DrawableRes val fabDownIconRes: Int?,

        @DrawableRes val fabDownBatchBackgroundRes: Int?,
        @ColorRes val fabDownTextColor: Int?,

        @ColorRes val incomingFileTextColor: Int,
        @ColorRes val outcomingFileTextColor: Int,
        @ColorRes val incomingFileIconBackgroundColor: Int,
        @ColorRes val outcomingFileIconBackgroundColor: Int,

        @ColorRes val incomingMarkdownCodeBackgroundColor: Int,
        @ColorRes val outcomingMarkdownCodeBackgroundColor: Int,
        @ColorRes val incomingMarkdownCodeTextColor: Int,
        @ColorRes val outcomingMarkdownCodeTextColor: Int,
        @ColorRes val incomingBlockQuoteColor: Int,
        @ColorRes val outcomingBlockQuoteColor: Int,

        @ColorRes val authorNameColor: Int,

        val branding: Branding,
        val avatarTheme: HCAvatarTheme?
) {

    /**
     * Two-valued flag kept as given. The Builder defaults to LIGHT unless setBrandingType changes
     * it.
     */
    enum class Branding {
        LIGHT,
        DARK
    }

    /**
     * Copies each Builder property by name at the moment build() runs, so the order of the setter
     * calls does not matter. Adding a themed value means adding it in three places: the primary
     * constructor, a Builder property with a setter, and this mapping. Otherwise the new value is
     * not carried into the theme.
     */
    private constructor(builder: Builder) : this(
            backgroundColor = builder.backgroundColor,
            incomingBubbleColor = builder.incomingBubbleColor,
            outcomingBubbleColor = builder.outcomingBubbleColor,
            incomingBubbleTextColor = builder.incomingBubbleTextColor,
            outcomingBubbleTextColor = builder.outcomingBubbleTextColor,
            incomingBubbleLinkColor = builder.incomingBubbleLinkColor,
            outcomingBubbleLinkColor = builder.outcomingBubbleLinkColor,
            systemMessageColor = builder.systemMessageColor,
            timeTextColor = builder.timeTextColor,
            progressViewsColor = builder.progressViewsColor,
            fabDownBackgroundRes = builder.fabDownBackgroundRes,
            fabDownIconRes = builder.fabDownIconRes,
            fabDownBatchBackgroundRes = builder.fabDownBatchBackgroundRes,
            fabDownTextColor = builder.fabDownTextColor,
            incomingFileTextColor = builder.incomingFileTextColor,
            outcomingFileTextColor = builder.outcomingFileTextColor,
            incomingFileIconBackgroundColor = builder.incomingFileIconBackgroundColor,
            outcomingFileIconBackgroundColor = builder.outcomingFileIconBackgroundColor,
            incomingMarkdownCodeBackgroundColor = builder.incomingMarkdownCodeBackgroundColor,
            outcomingMarkdownCodeBackgroundColor = builder.outcomingMarkdownCodeBackgroundColor,
            incomingMarkdownCodeTextColor = builder.incomingMarkdownCodeTextColor,
            outcomingMarkdownCodeTextColor = builder.outcomingMarkdownCodeTextColor,
            incomingBlockQuoteColor = builder.incomingBlockQuoteColor,
            outcomingBlockQuoteColor = builder.outcomingBlockQuoteColor,
            authorNameColor = builder.authorNameColor,
            branding = builder.branding,
            avatarTheme = builder.avatarTheme
    )

    /**
     * Each property has a public getter and a private setter, so values change only through the
     * set* methods. A Builder used without any setter calls yields a theme made up entirely of the
     * defaults listed here.
     */
    class Builder {
        // Uses the platform white color. The other color defaults point at library resources.
        @ColorRes
        var backgroundColor: Int = android.R.color.white
            private set

        @ColorRes
        var incomingBubbleColor: Int = R.color.hc_color_chat_bubble_other
            private set

        @ColorRes
        var outcomingBubbleColor: Int = R.color.hc_main_color
            private set

        @ColorRes
        var incomingBubbleTextColor: Int = R.color.hc_color_group_chat_text_other
            private set

        @ColorRes
        var outcomingBubbleTextColor: Int = R.color.hc_color_group_chat_text_me
            private set

        @ColorRes
        var incomingBubbleLinkColor: Int = R.color.hc_main_color
            private set

        @ColorRes
        var outcomingBubbleLinkColor: Int = R.color.hc_color_group_chat_text_me_link
            private set

        // The system message default is the same hint color used below for both markdown code
        // backgrounds. Changing one does not change the others.
        @ColorRes
        var systemMessageColor: Int = R.color.hc_color_chats_text_hint
            private set

        // This link color is also the default for the outgoing link, both file icon backgrounds
        // and the progress views. These parts look alike until they are set separately.
        @ColorRes
        var timeTextColor: Int = R.color.hc_color_group_chat_text_me_link
            private set

        // The incoming and outgoing file icon defaults are identical. Both setters must be called
        // to tell the two sides apart.
        @ColorRes
        var incomingFileIconBackgroundColor: Int = R.color.hc_color_group_chat_text_me_link
            private set

        @ColorRes
        var outcomingFileIconBackgroundColor: Int = R.color.hc_color_group_chat_text_me_link
            private set

        // The outgoing file text default is the incoming text color, not the outgoing bubble text
        // color. Outgoing files keep the incoming text color unless setOutcomingFileTextColor is
        // called.
        @ColorRes
        var incomingFileTextColor: Int = R.color.hc_color_group_chat_text_other
            private set

        @ColorRes
        var outcomingFileTextColor: Int = R.color.hc_color_group_chat_text_other
            private set

        @ColorRes
        var incomingMarkdownCodeBackgroundColor: Int = R.color.hc_color_chats_text_hint
            private set

        @ColorRes
        var outcomingMarkdownCodeBackgroundColor: Int = R.color.hc_color_chats_text_hint
            private set

        @ColorRes
        var incomingMarkdownCodeTextColor: Int = R.color.hc_color_group_chat_text_other
            private set

        @ColorRes
        var outcomingMarkdownCodeTextColor: Int = R.color.hc_color_group_chat_text_other
            private set

        @ColorRes
        var incomingBlockQuoteColor: Int = R.color.hc_color_group_chat_text_other
            private set

        @ColorRes
        var outcomingBlockQuoteColor: Int = R.color.hc_color_group_chat_text_other
            private set

        @ColorRes
        var authorNameColor: Int = R.color.hc_color_group_chat_text_other
            private set

        @ColorRes
        var progressViewsColor: Int = R.color.hc_color_group_chat_text_me_link
            private set

        // The three fab properties here, and fabDownBackgroundRes below, hold drawable resource
        // IDs, not colors. They must be set through the matching drawable setters.
        @DrawableRes
        var fabDownBackgroundRes: Int = R.drawable.bg_hc_image_item
            private set

        @DrawableRes
        var fabDownIconRes: Int = R.drawable.ic_hc_down
            private set

        @DrawableRes
        var fabDownBatchBackgroundRes: Int = R.drawable.hc_bg_batch
            private set

        @ColorRes
        var fabDownTextColor: Int = android.R.color.white
            private set

        // Each Builder builds its own default avatar theme eagerly from an empty configuration
        // block, so builders do not share one default instance.
        var avatarTheme: HCAvatarTheme? = HCAvatarTheme.build {  }
            private set

        var branding: Branding = Branding.LIGHT
            private set

        // Every setter uses apply and returns this same Builder, so calls can be chained. Setting
        // a value twice keeps the last one. @ColorRes and @DrawableRes are only checked by lint,
        // so a wrong resource type is not rejected at run time.
        fun setBackgroundColor(@ColorRes backgroundColor: Int) = apply {
            this.backgroundColor = backgroundColor
        }

        fun setSystemMessageColor(@ColorRes systemMessageColor: Int) = apply {
            this.systemMessageColor = systemMessageColor
        }

        fun setTimeTextColor(@ColorRes timeTextColor: Int) = apply {
            this.timeTextColor = timeTextColor
        }

        fun setIncomingBubbleColor(@ColorRes incomingBubbleColor: Int) = apply {
            this.incomingBubbleColor = incomingBubbleColor
        }

        fun setOutcomingBubbleColor(@ColorRes outcomingBubbleColor: Int) = apply {
            this.outcomingBubbleColor = outcomingBubbleColor
        }

        fun setIncomingBubbleTextColor(@ColorRes incomingBubbleTextColor: Int) = apply {
            this.incomingBubbleTextColor = incomingBubbleTextColor
        }

        fun setOutcomingBubbleTextColor(@ColorRes outcomingBubbleTextColor: Int) = apply {
            this.outcomingBubbleTextColor = outcomingBubbleTextColor
        }

        fun setIncomingBubbleLinkColor(@ColorRes incomingBubbleLinkColor: Int) = apply {
            this.incomingBubbleLinkColor = incomingBubbleLinkColor
        }

        fun setOutcomingBubbleLinkColor(@ColorRes outcomingBubbleLinkColor: Int) = apply {
            this.outcomingBubbleLinkColor = outcomingBubbleLinkColor
        }

        fun setIncomingBlockQuoteColor(@ColorRes incomingBlockQuoteColor: Int) = apply {
            this.incomingBlockQuoteColor = incomingBlockQuoteColor
        }

        fun setOutcomingBlockQuoteColor(@ColorRes outcomingBlockQuoteColor: Int) = apply {
            this.outcomingBlockQuoteColor = outcomingBlockQuoteColor
        }

        fun setAuthorNameColor(@ColorRes authorNameColor: Int) = apply {
            this.authorNameColor = authorNameColor
        }

        fun setProgressViewsColor(@ColorRes progressViewsColor: Int) = apply {
            this.progressViewsColor = progressViewsColor
        }

        fun setFabDownBackgroundRes(@DrawableRes resource: Int) = apply {
            this.fabDownBackgroundRes = resource
        }

        // Writes fabDownIconRes even though the setter name drops "Down".
        fun setFabIconRes(@DrawableRes resource: Int) = apply {
            this.fabDownIconRes = resource
        }

        // Sets the background drawable that the Builder defaults to hc_bg_batch. It is kept apart
        // from fabDownBackgroundRes.
        fun setFabDownBatchBackgroundRes(@DrawableRes resource: Int) = apply {
            this.fabDownBatchBackgroundRes = resource
        }

        fun setFabDownTextColor(@ColorRes fabDownTextColor: Int) = apply {
            this.fabDownTextColor = fabDownTextColor
        }

        fun setIncomingFileIconBackgroundColor(@ColorRes incomingFileIconBackgroundColor: Int) = apply {
            this.incomingFileIconBackgroundColor = incomingFileIconBackgroundColor
        }

        fun setOutcomingFileIconBackgroundColor(@ColorRes outcomingFileIconBackgroundColor: Int) = apply {
            this.outcomingFileIconBackgroundColor = outcomingFileIconBackgroundColor
        }

        fun setIncomingFileTextColor(@ColorRes incomingFileTextColor: Int) = apply {
            this.incomingFileTextColor = incomingFileTextColor
        }

        fun setOutcomingFileTextColor(@ColorRes outcomingFileTextColor: Int) = apply {
            this.outcomingFileTextColor = outcomingFileTextColor
        }

        // The four code setters write the incomingMarkdown… and outcomingMarkdown… properties.
        // Their names leave out "Markdown".
        fun setIncomingCodeBackgroundColor(@ColorRes incomingMarkdownCodeBackgroundColor: Int) = apply {
            this.incomingMarkdownCodeBackgroundColor = incomingMarkdownCodeBackgroundColor
        }

        fun setOutcomingCodeBackgroundColor(@ColorRes outcomingMarkdownCodeBackgroundColor: Int) = apply {
            this.outcomingMarkdownCodeBackgroundColor = outcomingMarkdownCodeBackgroundColor
        }

        fun setIncomingCodeTextColor(@ColorRes incomingMarkdownCodeTextColor: Int) = apply {
            this.incomingMarkdownCodeTextColor = incomingMarkdownCodeTextColor
        }

        fun setOutcomingCodeTextColor(@ColorRes outcomingMarkdownCodeTextColor: Int) = apply {
            this.outcomingMarkdownCodeTextColor = outcomingMarkdownCodeTextColor
        }

        // Accepts null, which is the only way the built theme's avatarTheme becomes null.
        fun setAvatarTheme(avatarTheme: HCAvatarTheme?) = apply {
            this.avatarTheme = avatarTheme
        }

        // The setter name says BrandingType but it writes the branding property.
        fun setBrandingType(branding: Branding) = apply {
            this.branding = branding
        }

        // Each call creates a new theme from the current values. The Int values are copied, so
        // later setter calls do not change a theme already built. The avatar theme reference is
        // passed along rather than copied.
        fun build() = HCChatAreaTheme(this)

    }

    companion object {
        /**
         * For example, build { setBackgroundColor(android.R.color.black) } gives a theme with that
         * background and every other value left at its Builder default.
         */
        fun build(block: Builder.() -> Unit): HCChatAreaTheme {
            return Builder().apply(block).build()
        }
    }
}
