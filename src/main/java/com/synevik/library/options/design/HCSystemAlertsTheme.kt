/*
 * Bundles eight Android color and drawable resource IDs that style dialogs, the welcome screen and
 * toasts into one Serializable theme object. The theme's constructors are private, so a theme can
 * only be made through Builder, either directly or via the companion's build function. Builder
 * starts every field at a library or platform default and lets callers override individual values
 * with chained setters before build copies them into an immutable theme.
 */
package com.synevik.library.options.design

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.synevik.library.R
import java.io.Serializable

class HCSystemAlertsTheme private constructor(
    @ColorRes val dialogsHeaderColor: Int?,
    @ColorRes val warningDialogsHeaderColor: Int?,
    @DrawableRes val dialogAcceptButtonDrawableRes: Int?,
    @DrawableRes val dialogCancelButtonDrawableRes: Int?,
    @ColorRes val welcomeScreenBackgroundColor: Int?,
    @ColorRes val welcomeScreenTextColor: Int?,
    @DrawableRes val toastsBackgroundDrawableRes: Int?,
    @ColorRes val toastsTextColor: Int?
) : Serializable {

    /**
     * Copies the builder's current values in parameter order; because every builder field is a
     * non-null Int, each property of a built theme is non-null even though it is typed Int?.
     */
    private constructor(
        builder: Builder
    ) : this(
        builder.dialogsHeaderColor,
        builder.warningDialogsHeaderColor,
        builder.dialogAcceptButtonDrawableRes,
        builder.dialogCancelButtonDrawableRes,
        builder.welcomeScreenBackgroundColor,
        builder.welcomeScreenTextColor,
        builder.toastsBackgroundDrawableRes,
        builder.toastsTextColor
    )

    companion object {
        // The block runs with a fresh Builder as receiver, so any setter it skips keeps its
        // default; for example build { setToastsTextColor(x) } changes only toastsTextColor.
        fun build(block: Builder.() -> Unit): HCSystemAlertsTheme = Builder().apply(block).build()
    }

    class Builder {
        @ColorRes
        var dialogsHeaderColor: Int = R.color.hc_color_group_chat_text_me_link
            /**
             * The private setter forces changes through the set methods below, which return the
             * builder so calls can be chained.
             */
            private set

        @ColorRes
        var warningDialogsHeaderColor: Int = R.color.hc_color_group_chat_text_me_link
            private set

        @DrawableRes
        var dialogAcceptButtonDrawableRes: Int = R.drawable.btn_hc_rounded_default
            private set

        @DrawableRes
        var dialogCancelButtonDrawableRes: Int = R.drawable.btn_hc_rounded_default
            private set

        @ColorRes
        var welcomeScreenBackgroundColor: Int = android.R.color.white
            private set

        @ColorRes
        var welcomeScreenTextColor: Int = R.color.hc_color_chats_text
            private set

        @DrawableRes
        var toastsBackgroundDrawableRes: Int = R.drawable.hc_bubble_out
            private set

        @ColorRes
        var toastsTextColor: Int = android.R.color.white
            private set

        fun setDialogAcceptButtonDrawableRes(@DrawableRes resource: Int) = apply {
            dialogAcceptButtonDrawableRes = resource
        }

        fun setDialogCancelButtonDrawableRes(@DrawableRes resource: Int) = apply {
            dialogCancelButtonDrawableRes = resource
        }

        fun setDialogsHeaderColor(@ColorRes dialogsHeaderColor: Int) =
            apply { this.dialogsHeaderColor = dialogsHeaderColor }

        fun setToastsBackgroundDrawableRes(@DrawableRes resource: Int) = apply {
            toastsBackgroundDrawableRes = resource
        }

        fun setToastsTextColor(@ColorRes toastsTextColor: Int) =
            apply { this.toastsTextColor = toastsTextColor }

        fun setWarningDialogsHeaderColor(@ColorRes warningDialogsHeaderColor: Int) =
            apply { this.warningDialogsHeaderColor = warningDialogsHeaderColor }

        /**
         * Writes welcomeScreenBackgroundColor, and the next setter writes welcomeScreenTextColor,
         * despite the WelcomeMessage naming.
         */
        fun setWelcomeMessageBackgroundColor(@ColorRes welcomeScreenBackgroundColor: Int) =
            apply { this.welcomeScreenBackgroundColor = welcomeScreenBackgroundColor }

        fun setWelcomeMessageTextColor(@ColorRes welcomeScreenTextColor: Int) =
            apply { this.welcomeScreenTextColor = welcomeScreenTextColor }

        /**
         * Each call snapshots the current values into a new theme, so later setter calls do not
         * alter themes already built.
         */
        fun build() = HCSystemAlertsTheme(this)

    }
}
