package com.synevik.library.utils.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.synevik.library.R
import com.synevik.library.options.design.HCChatAreaTheme
import com.synevik.library.options.design.HCTheme

/**
 * The "powered by" line under the messages. The theme's branding picks dark text for a light chat
 * area (LIGHT) or light text for a dark one (DARK).
 */
class BrandingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        if (text.isNullOrEmpty()) setText(R.string.hc_branding)
        gravity = Gravity.CENTER
    }

    fun setBrandingTheme(theme: HCTheme) {
        setTextColor(
            when (theme.chatAreaTheme.branding) {
                HCChatAreaTheme.Branding.DARK -> Color.argb(180, 255, 255, 255)
                else -> Color.argb(140, 0, 0, 0)
            }
        )
    }
}
