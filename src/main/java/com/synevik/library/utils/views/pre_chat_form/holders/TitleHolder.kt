/*
 * Styles the pre-chat form's welcome row from the theme. The card background and the message text
 * take the pre-chat theme's colors. bind takes no item, so each bind changes only colors and no
 * content.
 */
package com.synevik.library.utils.views.pre_chat_form.holders

import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.synevik.library.R
import com.synevik.library.options.design.HCTheme
import com.synevik.library.utils.extensions.getColor

internal class TitleHolder(itemView: View, private val theme: HCTheme) : RecyclerView.ViewHolder(itemView) {
    fun bind() {
        with(itemView) {
            val preChatTheme = theme.preChatTheme

            findViewById<CardView>(R.id.welcome_card).setCardBackgroundColor(getColor(preChatTheme.messageBackgroundColor))
            findViewById<TextView>(R.id.welcome_message).setTextColor(getColor(preChatTheme.messageTextColor))
        }
    }
}
