/*
 * Holds notification styling: a channel title given as text or as a string resource, a small icon,
 * a messages counter switch, a color value and an optional avatar theme. It uses the same Builder
 * flow as the other themes: setters chained through apply, getters read by a private constructor,
 * and a companion build(block) that configures and builds in one call.
 */
package com.synevik.library.options.design

import android.graphics.Color

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.synevik.library.R

/**
 * Both title fields start as null; setting one does not clear the other, so a theme can carry
 * both, and nothing here chooses between them.
 */
class HCNotificationsTheme private constructor(
    val channelTitle: String?,
    @StringRes val channelTitleRes: Int?,
    @DrawableRes val smallIcon: Int,
    val messagesCounterEnabled: Boolean,
    @ColorInt val color: Int,
    val avatarTheme: HCAvatarTheme?
) {

    private constructor(builder: Builder) : this(
        builder.getChannelTitle(),
        builder.getChannelTitleRes(),
        builder.getSmallIcon(),
        builder.getMessagesCounterEnabled(),
        builder.getColor(),
        builder.getAvatarTheme()
    )

    class Builder {

        @StringRes private var channelTitleRes: Int? = null
        private var channelTitle: String? = null
        @DrawableRes private var smallIcon: Int = R.drawable.hc_logo
        private var messagesCounterEnabled: Boolean = true
        // Unlike the other properties, this is a ready ARGB color int rather than a resource id;
        // the hex string is parsed again each time a Builder is created.
        @ColorInt private var color: Int = Color.parseColor("#4c82f8")
        private var avatarTheme: HCAvatarTheme? = null

        fun setChannelTitleRes(@StringRes resource: Int) = apply { this.channelTitleRes = resource }

        fun setChannelTitle(title: String) = apply { this.channelTitle = title }

        fun setSmallIconRes(@DrawableRes resource: Int) = apply { this.smallIcon = resource }

        fun setMessagesCounterEnabled(enabled: Boolean) =
            apply { this.messagesCounterEnabled = enabled }

        fun setColor(@ColorInt color: Int) = apply { this.color = color }

        // It accepts null, so a caller can clear an avatar theme set earlier on the same builder.
        fun setAvatarTheme(avatarTheme: HCAvatarTheme?) =
            apply { this.avatarTheme = avatarTheme }

        fun getChannelTitleRes() = channelTitleRes
        fun getChannelTitle() = channelTitle
        fun getSmallIcon() = smallIcon
        fun getMessagesCounterEnabled() = messagesCounterEnabled
        fun getColor() = color
        fun getAvatarTheme() = avatarTheme

        fun build() = HCNotificationsTheme(this)

    }

    companion object {
        fun build(block: Builder.() -> Unit) = Builder().apply(block).build()
    }

}
