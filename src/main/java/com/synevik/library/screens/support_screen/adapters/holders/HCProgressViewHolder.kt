/*
 * Holds a loading-indicator row for the chat list and tints the indicator with the theme's
 * progress color, resolved through itemView.getColor. The tint is applied once, at construction,
 * and the indicator keeps its default color when the theme sets none.
 */
package com.synevik.library.screens.support_screen.adapters.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.options.design.HCChatAreaTheme
import com.synevik.library.utils.extensions.getColor
import com.synevik.library.utils.views.indicator.AVLoadingIndicatorView

class HCProgressViewHolder(
    view: View,
    chatAreaTheme: HCChatAreaTheme,
) : RecyclerView.ViewHolder(view) {

    init {
        chatAreaTheme.progressViewsColor?.let {
            itemView.findViewById<AVLoadingIndicatorView>(R.id.hc_progress_indicator)
                .setIndicatorColor(itemView.getColor(it))
        }
    }
}
