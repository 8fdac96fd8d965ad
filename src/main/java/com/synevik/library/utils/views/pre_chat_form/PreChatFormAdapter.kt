/*
 * Feeds the pre-chat form list. setData wraps the supplied fields between a title row and a button
 * row, and each row's type value decides both which layout is inflated and how its holder is
 * bound. Field and button holders report edits and the continue tap back through the Listener, and
 * the theme is passed on to every holder.
 */
package com.synevik.library.utils.views.pre_chat_form

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.synevik.library.R
import com.synevik.library.options.design.HCTheme
import com.synevik.library.utils.views.pre_chat_form.holders.ButtonHolder
import com.synevik.library.utils.views.pre_chat_form.holders.ItemHolder
import com.synevik.library.utils.views.pre_chat_form.holders.TitleHolder
import com.synevik.library.utils.views.pre_chat_form.models.PreChatItem

class PreChatFormAdapter(private val listener: Listener, private val theme: HCTheme) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var data: MutableList<PreChatItem> = mutableListOf()

    override fun getItemCount() = data.size

    /**
     * The view type is the enum's int value; onCreateViewHolder and onBindViewHolder map it back
     * with Type.from.
     */
    override fun getItemViewType(position: Int) = data[position].type.value

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (PreChatItem.Type.from(holder.itemViewType)) {
            PreChatItem.Type.TITLE -> (holder as TitleHolder).bind()
            // itemCount - 2 is the last field row, since the button always sits at itemCount - 1;
            // e.g. with three fields the count is 5 and position 3 is flagged.
            PreChatItem.Type.ITEM -> (holder as ItemHolder).bind(data[position], position == itemCount - 2, listener)
            PreChatItem.Type.BUTTON -> (holder as ButtonHolder).bind(listener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (PreChatItem.Type.from(viewType)) {
            PreChatItem.Type.TITLE -> TitleHolder(inflater.inflate(R.layout.layout_hc_pre_chat_welcome_message, parent, false), theme)
            PreChatItem.Type.ITEM -> ItemHolder(inflater.inflate(R.layout.layout_hc_pre_chat_item, parent, false), theme)
            PreChatItem.Type.BUTTON -> ButtonHolder(inflater.inflate(R.layout.layout_hc_pre_chat_button, parent, false), theme)
        }
    }

    fun setData(data: List<PreChatItem>) {
        this.data.clear()
        this.data.add(PreChatItem(PreChatItem.Type.TITLE))
        // Where keys repeat, only the first item with that key is kept.
        this.data.addAll(data.distinctBy { it.key })
        this.data.add(PreChatItem(PreChatItem.Type.BUTTON))
        notifyDataSetChanged()
    }

    interface Listener {

        fun onFieldChanged(key: String, value: String?)

        fun onContinueClick()
    }
}
