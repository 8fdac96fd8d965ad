/*
 * Binds one input row of the pre-chat form to a PreChatItem. It sets the field's hint, input type,
 * IME action and theme colors, shows or hides the required marker, and reports each text change to
 * the adapter listener under the item's key. Each bind builds a new TextWatcher and first removes
 * the one from the previous bind, so a recycled row never reports edits for an item it no longer
 * shows.
 */
package com.synevik.library.utils.views.pre_chat_form.holders

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView

import com.synevik.library.R
import com.synevik.library.options.design.HCTheme
import com.synevik.library.utils.extensions.getColor
import com.synevik.library.utils.extensions.visibleOrGone
import com.synevik.library.utils.views.pre_chat_form.PreChatFormAdapter
import com.synevik.library.utils.views.pre_chat_form.models.PreChatItem

internal class ItemHolder(itemView: View, private val theme: HCTheme) : RecyclerView.ViewHolder(itemView) {
    private var item: PreChatItem? = null
    /**
     * Holds the watcher added by the last bind so the next bind can detach it. It is null before
     * the first bind.
     */
    private var watcher: TextWatcher? = null

    fun bind(item: PreChatItem, isLast: Boolean, listener: PreChatFormAdapter.Listener) {
        with(itemView) {
            this@ItemHolder.item = item

            val preChatTheme = theme.preChatTheme

            // A string resource hint takes precedence over the plain hint text.
            val hint = if (item.hintRes != null) context.getString(item.hintRes!!) else item.hint
            findViewById<AppCompatEditText>(R.id.field).apply {
                setHint(hint)
                // A null inputType falls back to plain text.
                inputType = item.inputType ?: InputType.TYPE_CLASS_TEXT
                // Only the last input row gets the Done action; every earlier row gets Next.
                imeOptions = if (!isLast) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE

                setTextColor(itemView.getColor(preChatTheme.inputFieldTextColor))
                setBackgroundResource(preChatTheme.inputFieldBackgroundDrawableRes)
                setHintTextColor(itemView.getColor(preChatTheme.inputFieldTextHintColor))

                // A recycled row drops the watcher of the item it showed before.
                removeTextChangedListener(watcher)
                watcher = object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // A null Editable is passed on as a null value for this key.
                        listener.onFieldChanged(item.key, s?.toString())
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                }
                addTextChangedListener(watcher)
            }


            findViewById<TextView>(R.id.required_indicator).visibleOrGone(item.isRequired)
        }
    }
}
