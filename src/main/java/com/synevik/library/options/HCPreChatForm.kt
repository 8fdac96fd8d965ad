package com.synevik.library.options

import android.text.InputType
import com.synevik.library.utils.views.pre_chat_form.models.PreChatItem

/**
 * The fields the chat asks for before the first message when no user exists yet. An empty form
 * skips that step. Saved with the options through Gson.
 */
class HCPreChatForm private constructor(internal val data: MutableList<PreChatItem>?) {

    class Builder {
        private val items = mutableListOf<PreChatItem>()

        /**
         * The keys "name", "email", "phone" and "company" fill the user; any other key goes to
         * its custom data.
         */
        @JvmOverloads
        fun withField(
            hint: String,
            key: String,
            isRequired: Boolean = false,
            inputType: Int = InputType.TYPE_CLASS_TEXT,
            validationRegex: String? = null
        ) = apply { items.add(PreChatItem(hint, key, isRequired, inputType, validationRegex)) }

        fun build() = HCPreChatForm(items.toMutableList())
    }
}
