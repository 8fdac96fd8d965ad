/*
 * Holds the toolbar styling options as an immutable object: colors, back icon, visibility, status
 * bar icon style and avatar theme. It can only be created through its Builder. The companion build
 * creates a Builder filled with defaults, runs the caller's block on it, and hands the builder to
 * a private constructor that copies each value through the builder's getters. The defaults are a
 * white background, status bar and outline, light status bar icons, a visible toolbar, the library
 * back icon and a default avatar theme.
 */
package com.synevik.library.options.design

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.synevik.library.R

/**
 * The primary constructor is private, so callers must go through the Builder.
 */
class HCToolbarAreaTheme private constructor(
    val agentsTextColor: Int,
    val isVisible: Boolean,
    @ColorRes val backgroundColor: Int?,
    @DrawableRes val backButtonDrawableRes: Int,
    @DrawableRes val statusBarColor: Int?,
    @DrawableRes outlineColor: Int?,
    isStatusBarLight: Boolean,
    val avatarTheme: HCAvatarTheme?
) {
    /**
     * Stored from the constructor parameter; the getter returns the field unchanged.
     */
    val outlineColor = outlineColor
        get() = field
    val isStatusBarLight = isStatusBarLight
        get() = field

    /**
     * Arguments are passed in the same order as the primary constructor's parameters. A new option
     * needs a Builder field, a getter and an argument here.
     */
    private constructor(builder: Builder) : this(
        builder.getAgentsTextColor(),
        builder.isVisible(),
        builder.getBackgroundColor(),
        builder.getToolbarBackButtonDrawableRes(),
        builder.getStatusBarColor(),
        builder.getOutlineColor(),
        builder.isStatusBarLight(),
        builder.getAvatarTheme()
    )

    companion object {
        // For example, build { setVisible(false) } yields a hidden toolbar with every other value
        // left at its default.
        fun build(block: Builder.() -> Unit): HCToolbarAreaTheme {
            val builder = Builder()
            // The block runs on the fresh builder before build, so only the setters it calls
            // change the defaults.
            builder.block()
            return builder.build()
        }
    }

    class Builder {

        @ColorRes
        private var agentsTextColor = R.color.hc_color_chats_text

        private var isVisible = true

        @ColorRes
        private var backgroundColor = android.R.color.white

        @ColorRes
        private var statusBarColor = android.R.color.white

        @ColorRes
        private var outlineColor = android.R.color.white

        @DrawableRes
        private var toolbarBackButtonDrawableRes = R.drawable.ic_hc_back

        private var isStatusBarLight = true

        /**
         * Built eagerly for every builder. Passing null to setAvatarTheme leaves the resulting
         * theme without an avatar theme.
         */
        private var avatarTheme: HCAvatarTheme? = HCAvatarTheme.Builder().build()

        /**
         * Each call creates a new theme from the builder's current values. The builder can be
         * changed and built again without affecting earlier results.
         */
        fun build(): HCToolbarAreaTheme {
            return HCToolbarAreaTheme(this)
        }

        fun getAgentsTextColor() = agentsTextColor

        fun getAvatarTheme() = avatarTheme

        fun getBackgroundColor() = backgroundColor

        fun getOutlineColor() = outlineColor

        fun getStatusBarColor() = statusBarColor

        fun getToolbarBackButtonDrawableRes() = toolbarBackButtonDrawableRes

        fun isStatusBarLight() = isStatusBarLight

        fun isVisible() = isVisible

        /**
         * Цвет заголовка чата
         */
        fun setAgentsTextColor(@ColorRes agentsTextColor: Int): Builder {
            this.agentsTextColor = agentsTextColor
            // Like every setter here, it returns the same builder so that calls can be chained.
            return this
        }

        /**
         * Тема аватара
         */
        fun setAvatarTheme(avatarTheme: HCAvatarTheme?): Builder {
            this.avatarTheme = avatarTheme
            return this
        }

        /**
         * Иконка кнопки "Назад"
         */
        fun setBackButtonDrawableRes(resource: Int): Builder {
            // Unlike the color setters, this parameter carries no resource annotation, so any
            // integer is accepted as is.
            this.toolbarBackButtonDrawableRes = resource
            return this
        }

        /**
         * Цвет тулбара (заголовка)
         */
        fun setBackgroundColor(@ColorRes backgroundColor: Int): Builder {
            this.backgroundColor = backgroundColor
            return this
        }

        /**
         * Цвет обводки
         */
        fun setOutlineColor(@ColorRes outlineColor: Int): Builder {
            this.outlineColor = outlineColor
            return this
        }

        /**
         * Цвет статус бара
         */
        fun setStatusBarColor(@ColorRes statusBarColor: Int): Builder {
            this.statusBarColor = statusBarColor
            return this
        }

        /**
         * Тип иконок в статус баре.
         */
        fun setStatusBarLight(value: Boolean): Builder {
            // Defaults to true.
            this.isStatusBarLight = value
            return this
        }

        /**
         * Отображается ли тулбар в чате.
         */
        fun setVisible(visible: Boolean): Builder {
            // Defaults to true, so the toolbar is shown unless this is set to false.
            this.isVisible = visible
            return this
        }
    }
}
