/*
 * Applies the saved chat theme to an already inflated chat layout. Construction first loads two
 * bundled fonts, then styles the toolbar, the pre-chat form, the message input area, the chat
 * background, the system alerts and the scroll-down button, in that order. Colors and drawables in
 * the theme are resource ids that are resolved through the view's context. Nullable theme values
 * are skipped, so the layout's own defaults remain. The fonts must be loaded before the later
 * steps read them, and getSendButton reports which send control the message-area step left
 * visible.
 */
package com.synevik.library.options.design

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.synevik.library.R
import com.synevik.library.core.repository.Repository
import com.synevik.library.utils.extensions.getColor
import com.synevik.library.utils.extensions.getPrimaryIconColor
import com.synevik.library.utils.extensions.replaceColor
import com.synevik.library.utils.extensions.tint
import com.synevik.library.utils.extensions.tintColor
import com.synevik.library.utils.extensions.tintRes
import com.synevik.library.utils.extensions.visibleOrGone
import com.synevik.library.utils.views.BrandingView
import com.synevik.library.utils.views.edit_text.RichEditText
import com.synevik.library.utils.views.indicator.AVLoadingIndicatorView
import com.synevik.library.utils.views.pre_chat_form.PreChatView
import com.synevik.library.utils.views.toolbar.HCToolbarView
import com.synevik.library.utils.views.waiting_view.WelcomeView

class HCThemeController(private val view: View) {

    /**
     * Not read in this class. It stays null when the asset cannot be loaded.
     */
    var mediumFont: Typeface? = null
    /**
     * Applied to the badge on the scroll-down button and to the text send button when non-null. If
     * loading failed, those views keep their layout typeface.
     */
    var regularFont: Typeface? = null
    /**
     * The theme of the saved options, read once, on first access from the init block.
     */
    val theme: HCTheme by lazy { Repository.getOptions().theme }

    /**
     * initFonts has to run first because initMessageArea and initDownFab read regularFont. If they
     * ran earlier, they would see null and skip the font.
     */
    init {
        initFonts()

        initToolbarArea(theme)
        initPreChatForm(theme)
        initMessageArea(theme)
        initChatArea(theme)
        initSystemAlerts(theme)
        initDownFab(theme)
    }

    /**
     * The container and progress views are only painted when the theme supplies those colors. The
     * branding view is looked up with a null check, so a layout without it is simply skipped.
     */
    private fun initChatArea(theme: HCTheme) {
        with(theme.getChatAreaTheme()) {

            backgroundColor?.let { backgroundColor ->
                view.findViewById<CoordinatorLayout>(R.id.chat_container).setBackgroundColor(
                    view.getColor(backgroundColor)
                )
            }

            progressViewsColor?.let { progressViewsColor ->
                view.findViewById<AVLoadingIndicatorView>(R.id.progress)
                    .setIndicatorColor(
                        view.getColor(progressViewsColor)
                    )
            }

            view.findViewById<BrandingView>(R.id.brandingView)?.setBrandingTheme(theme)
        }
    }

    /**
     * Every part of the scroll-down button is optional. Automatic painting needs both a custom
     * main color and the shouldPaintIconsAutomatically flag.
     */
    private fun initDownFab(theme: HCTheme) {
        val paintAutomatically = theme.usesCustomMainColor() && theme.shouldPaintIconsAutomatically

        with(theme.getChatAreaTheme()) {
            fabDownBackgroundRes?.let { drawable ->
                view.findViewById<AppCompatImageView>(R.id.fab_image)
                    .setBackgroundResource(drawable)
                // The recolor only runs after a new background resource has been set. Without
                // fabDownBackgroundRes the layout's own background is never repainted.
                if (paintAutomatically) {
                    view.findViewById<AppCompatImageView>(R.id.fab_image).background.current
                        .replaceColor(view.getColor(theme.mainColor))
                }
            }

            fabDownBatchBackgroundRes?.let { drawable ->
                view.findViewById<TextView>(R.id.fab_batch).setBackgroundResource(drawable)
            }

            fabDownIconRes?.let { icon ->
                view.findViewById<AppCompatImageView>(R.id.fab_image).setImageResource(icon)
                // The icon gets getPrimaryIconColor of the main color rather than the main color
                // itself. This keeps it readable on top of the repainted background.
                if (paintAutomatically) {
                    view.findViewById<AppCompatImageView>(R.id.fab_image).tintColor(
                        getPrimaryIconColor(view.getColor(theme.mainColor))
                    )
                }
            }

            fabDownTextColor?.let { color ->
                view.findViewById<TextView>(R.id.fab_batch).setTextColor(view.getColor(color))
            }

            regularFont?.let { font ->
                view.findViewById<TextView>(R.id.fab_batch).typeface = font
            }
        }
    }

    private fun initFonts() {
        // Any failure, such as a missing asset, is swallowed. If the medium font fails, the
        // regular font is never attempted, so both stay null.
        try {
            mediumFont = Typeface.createFromAsset(view.context.assets, "fonts/medium_font.ttf")
            regularFont = Typeface.createFromAsset(view.context.assets, "fonts/regular_font.ttf")
        } catch (e: Exception) {
        }
    }

    private fun initMessageArea(theme: HCTheme) {
        with(theme.getMessageAreaTheme()) {

            backgroundColor?.let { backgroundColor ->
                view.findViewById<LinearLayout>(R.id.message_area).setBackgroundColor(
                    view.getColor(backgroundColor)
                )
            }

            // When both a color and a drawable are given, the drawable wins because it is set
            // after the color.
            backgroundDrawableRes?.let { backgroundDrawable ->
                view.findViewById<LinearLayout>(R.id.message_area)
                    .setBackgroundResource(backgroundDrawable)
            }

            // These input-field values are non-nullable, so they are always applied.
            with(view.findViewById<RichEditText>(R.id.edtMsg)) {
                setTextColor(view.getColor(inputFieldTextColor))
                setBackgroundResource(inputFieldBackgroundDrawableRes)

                setHintTextColor(view.getColor(inputFieldTextHintColor))
            }

            // The badge font is also set again in initDownFab.
            regularFont?.let { font ->
                view.findViewById<TextView>(R.id.fab_batch).typeface = font
                view.findViewById<AppCompatButton>(R.id.btnSendText).typeface = font
            }

            // Exactly one send control is shown: the icon button for ICON, and the text button for
            // every other button type.
            val isSendButtonImage = buttonType == HCMessageAreaTheme.ButtonType.ICON

            with(view.findViewById<AppCompatImageButton>(R.id.btnSendIcon)) {
                visibleOrGone(isSendButtonImage)

                buttonIcon?.let { buttonIcon ->
                    setImageResource(buttonIcon)
                    // The padding is cleared so the custom icon is not inset by the button's
                    // layout padding.
                    setPadding(0, 0, 0, 0)
                }
            }

            with(view.findViewById<AppCompatButton>(R.id.btnSendText)) {
                visibleOrGone(!isSendButtonImage)
            }

            if (isSendButtonImage) {
                view.findViewById<AppCompatImageButton>(R.id.btnSendIcon).apply {
                    setBackgroundResource(buttonSendBackgroundSelector)
                    if (theme.usesCustomMainColor()) {
                        // Only the drawable for the selector's current state is tinted.
                        background.current.tint(view.context, theme.mainColor)
                    }
                }

            } else {
                if (theme.usesCustomMainColor()) {
                    // Alpha 50 out of 255 is about 20 percent opacity. For example, a main color
                    // of 0xFF2196F3 gives a disabled color of 0x322196F3.
                    val mainColor = view.getColor(theme.mainColor)
                    // Disabled state uses the main color with low alpha
                    val disabledColor = Color.argb(
                        50,
                        Color.red(mainColor),
                        Color.green(mainColor),
                        Color.blue(mainColor)
                    )
                    // The negative attribute matches the not-enabled state. Because the first
                    // matching state set wins, the enabled entry is listed first.
                    view.findViewById<AppCompatButton>(R.id.btnSendText).setTextColor(
                        ColorStateList(
                            arrayOf(
                                intArrayOf(android.R.attr.state_enabled),
                                intArrayOf(-android.R.attr.state_enabled)
                            ),
                            intArrayOf(
                                mainColor,
                                disabledColor
                            )
                        )
                    )

                } else {
                    // Without a custom main color, the button's text colors for all states come
                    // from the buttonTextColor state-list resource.
                    view.findViewById<AppCompatButton>(R.id.btnSendText).setTextColor(
                        ContextCompat.getColorStateList(view.context, buttonTextColor)
                    )
                }
            }

            view.findViewById<AppCompatImageButton>(R.id.attachmentButton)
                .setImageResource(attachmentsIcon)

            // This compares resource ids, not resolved color values. A different id that holds the
            // same color still triggers the tint.
            if (theme.mainColor != R.color.hc_main_color)
                view.findViewById<AppCompatImageButton>(R.id.attachmentButton)
                    .tintRes(theme.mainColor)
        }

    }

    /**
     * The form applies the theme itself.
     */
    private fun initPreChatForm(theme: HCTheme) {
        with(view.findViewById<PreChatView>(R.id.pre_chat_form)) {
            setTheme(theme)
        }
    }

    /**
     * The welcome view styles itself from the whole theme.
     */
    private fun initSystemAlerts(theme: HCTheme) {
        with(view.findViewById<WelcomeView>(R.id.synevikChatWelcomeMessage)) {
            setTheme(theme)
        }
    }

    private fun initToolbarArea(theme: HCTheme) {
        view.findViewById<HCToolbarView>(R.id.toolbar_view).setDesign(theme)
    }

    /**
     * Depends on the visibility set by initMessageArea, so it is only meaningful after
     * construction. GONE and INVISIBLE both lead to the text button being returned.
     */
    fun getSendButton(): View {
        val sendIcon = view.findViewById<AppCompatImageButton>(R.id.btnSendIcon)
        return if (sendIcon.visibility == ImageButton.VISIBLE)
            view.findViewById<AppCompatImageButton>(R.id.btnSendIcon)
        else
            view.findViewById<AppCompatButton>(R.id.btnSendText)
    }

}
