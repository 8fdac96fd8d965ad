/*
 * Shows a system message as one text view filled from the attributes' textString. On every bind it
 * applies the theme's system message color if one is set; otherwise the text keeps its current
 * color. The class and bind are open, so subclasses can extend how a row is bound.
 */
package com.synevik.library.screens.support_screen.adapters.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.options.design.HCChatAreaTheme
import com.synevik.library.utils.extensions.getColor

open class HCSystemMessageHolder(
    view: View,
    private val chatAreaTheme: HCChatAreaTheme,
) : RecyclerView.ViewHolder(view) {
    private val systemText: TextView = view.findViewById(R.id.hc_date_text)

    private fun setThemeParams() {
        chatAreaTheme.systemMessageColor?.let {
            val color = itemView.getColor(it)
            systemText.setTextColor(color)
        }
    }

    open fun bind(messageData: DataItem) {
        val message = messageData.attributes
        systemText.text = message.textString
        setThemeParams()
    }
}
