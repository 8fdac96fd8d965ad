/*
 * Describes one row of the pre-chat form: a title, an input field or the continue button. Input
 * rows carry a hint, given either as a string resource or as plain text, plus a key that labels
 * their value, a required flag, an input type and an optional validation regex. Title and button
 * rows are built from their type alone and keep the defaults.
 */
package com.synevik.library.utils.views.pre_chat_form.models

import android.text.InputType

import androidx.annotation.StringRes

import com.google.gson.annotations.SerializedName

class PreChatItem {
    enum class Type(val value: Int) {
        /**
         * Gson reads and writes these constants under the names given here.
         */
        @SerializedName("title")
        TITLE(0),
        @SerializedName("item")
        ITEM(1),
        @SerializedName("button")
        BUTTON(2);

        companion object {
            /**
             * Unknown values fall back to ITEM. For example, from(7) returns ITEM.
             */
            fun from(findValue: Int): Type = Type.values().firstOrNull { it.value == findValue } ?: ITEM
        }
    }

    var type: Type = Type.ITEM
    var isRequired: Boolean = false
    @StringRes
    var hintRes: Int? = null
    var hint: String? = null
    var inputType: Int? = InputType.TYPE_CLASS_TEXT
    var validationRegex : String? = null
    var key: String = ""

    /**
     * Both field constructors leave type at its ITEM default.
     */
    constructor(hint: String, key: String, isRequired: Boolean, inputType: Int?, validationRegex: String?) {
        this.hint = hint
        this.key = key
        this.isRequired = isRequired
        this.inputType = inputType
        this.validationRegex = validationRegex
    }

    constructor(@StringRes hint: Int, key: String, isRequired: Boolean, inputType: Int?, validationRegex: String?) {
        this.hintRes = hint
        this.key = key
        this.isRequired = isRequired
        this.inputType = inputType
        this.validationRegex = validationRegex
    }

    constructor(type: Type) {
        this.type = type
    }
}
