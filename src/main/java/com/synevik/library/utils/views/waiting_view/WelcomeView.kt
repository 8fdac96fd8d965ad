/*
 * Welcome card shown while waiting, with show, hide and theming on top of its inflated layout.
 * show and hide both delegate their movement to ItemAnimation.animate, and show first makes the
 * view visible. setTheme colors the card, the message text and the progress indicator from the
 * theme, each only when the matching theme value is non-null.
 */
package com.synevik.library.utils.views.waiting_view

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.cardview.widget.CardView
import com.synevik.library.R
import com.synevik.library.options.design.HCTheme
import com.synevik.library.utils.animation.ItemAnimation
import com.synevik.library.utils.extensions.getColor
import com.synevik.library.utils.extensions.isVisible
import com.synevik.library.utils.extensions.visible
import com.synevik.library.utils.views.indicator.AVLoadingIndicatorView

internal class WelcomeView : LinearLayout {
    constructor(context: Context?) : super(context) {
        inflate(context, R.layout.layout_hc_welcome_view, this)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.layout_hc_welcome_view, this)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.layout_hc_welcome_view, this)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        inflate(context, R.layout.layout_hc_welcome_view, this)
    }

    fun hide() {
        // Visibility is not changed here directly; any change is left to ItemAnimation.animate
        // with these arguments.
        ItemAnimation.animate(this, 0, 2)
    }

    fun setTheme(theme: HCTheme) {
        val systemAlertsTheme = theme.systemAlerts
        val chatAreaTheme = theme.chatAreaTheme

        val welcomeCard = findViewById<CardView>(R.id.welcome_card)
        val welcomeCardColor = systemAlertsTheme.welcomeScreenBackgroundColor
        // A null theme color leaves the card background from the layout.
        welcomeCardColor?.let { welcomeCard?.setCardBackgroundColor(getColor(it)) }

        val widgetText = findViewById<TextView>(R.id.synevikChatWelcomeMessageText)
        // The text color is applied only when both the view exists and the theme gives a color.
        widgetText?.let {
            val textColorId = systemAlertsTheme.welcomeScreenTextColor
            textColorId?.let { textColor -> widgetText.setTextColor(getColor(textColor)) }
        }

        val progressColor = chatAreaTheme.progressViewsColor
        // The progress indicator is looked up only when a color is set.
        progressColor?.let { color ->
            findViewById<AVLoadingIndicatorView>(R.id.progress_waiting)
                    .setIndicatorColor(getColor(color))
        }
    }

    fun show() {
        // Returning early when already visible keeps repeated show calls from restarting the
        // animation.
        if (isVisible()) return
        visible()
        ItemAnimation.animate(this, 0, 0)
    }
}
