/*
 * Lets the avatar take its colors from an HCTheme instead of from XML attributes.
 */
package com.synevik.library.utils.views.avatar_view

import android.content.Context
import android.util.AttributeSet
import com.synevik.library.R
import com.synevik.library.options.design.HCTheme
import com.synevik.library.utils.extensions.getColor

internal class HCAvatarViewThemed : HCAvatarView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The border uses the custom main color when one is set, otherwise the toolbar background.
     * Missing theme values fall back to the listed resources, each value is converted with
     * getColor, and invalidate redraws with the new colors.
     */
    fun attachWithHcTheme(hcTheme: HCTheme) {
        val avatarTheme = hcTheme.getChatAreaTheme().avatarTheme
        val mainColor = if (hcTheme.usesCustomMainColor()) hcTheme.getMainColor()
        else hcTheme.getToolbarAreaTheme().backgroundColor ?: android.R.color.white
        val backgroundColor = avatarTheme?.avatarPlaceholderBackgroundColor ?: R.color.hc_main_color
        val textColor = avatarTheme?.avatarPlaceholderTextColor ?: android.R.color.white

        this.textColor = getColor(textColor)
        backgroundPlaceholderColor = getColor(backgroundColor)
        borderColor = getColor(mainColor)

        invalidate()
    }
}
