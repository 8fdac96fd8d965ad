/*
 * Binds the pre-chat form's continue button row. It styles the row from the theme and sends each
 * tap to the adapter listener's onContinueClick.
 */
package com.synevik.library.utils.views.pre_chat_form.holders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.synevik.library.options.design.HCTheme
import com.synevik.library.utils.extensions.tint
import com.synevik.library.utils.views.pre_chat_form.PreChatFormAdapter

internal class ButtonHolder(itemView: View, private val theme: HCTheme) : RecyclerView.ViewHolder(itemView) {
    fun bind(listener: PreChatFormAdapter.Listener) {
        with(itemView) {
            // With a custom main color, the current background drawable is tinted in place.
            // Otherwise the theme's selector resource replaces the background.
            if (theme.usesCustomMainColor()) {
                background.current.tint(itemView.context, theme.mainColor)
            } else {
                setBackgroundResource(theme.preChatTheme.buttonContinueBackgroundSelector)
            }
            setOnClickListener { listener.onContinueClick() }
        }
    }
}
