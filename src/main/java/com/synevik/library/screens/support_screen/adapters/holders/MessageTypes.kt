/*
 * Lists the chat row kinds, each with an Int code and a serialized name for Gson. Codes are
 * grouped in tens by content kind, with customer rows ending in 0 and agent rows ending in 1. The
 * helper methods test membership in those groups, and from() maps a code back to its constant.
 */
package com.synevik.library.screens.support_screen.adapters.holders

import com.google.gson.annotations.SerializedName

enum class MessageTypes(val value: Int) {

    @SerializedName("none")
    NONE(-1),

    @SerializedName("view_type_system_message")
    SYSTEM(0),

    @SerializedName("loading")
    LOADING(1),

    @SerializedName("view_type_text_message_me")
    TEXT_CUSTOMER(10),

    @SerializedName("view_type_text_message_other")
    TEXT_AGENT(11),

    @SerializedName("view_type_file_message_me")
    FILE_CUSTOMER(20),

    @SerializedName("view_type_file_message_other")
    FILE_AGENT(21),

    @SerializedName("view_type_image_message_me")
    IMAGE_CUSTOMER(40),

    @SerializedName("view_type_image_message_other")
    IMAGE_AGENT(41),

    /**
     * Video rows serialize under the url_message names.
     */
    @SerializedName("view_type_url_message_me")
    VIDEO_CUSTOMER(50),

    @SerializedName("view_type_url_message_other")
    VIDEO_AGENT(51);

    fun isFile() = this == FILE_CUSTOMER || this == FILE_AGENT

    fun isImage() = this == IMAGE_CUSTOMER || this == IMAGE_AGENT

    fun isText() = this == TEXT_CUSTOMER || this == TEXT_AGENT

    fun isVideo() = this == VIDEO_CUSTOMER || this == VIDEO_AGENT

    fun isSystem() = this == SYSTEM

    fun isLoading() = this == LOADING

    /**
     * NONE, SYSTEM and LOADING are neither customer nor agent, so isCustomer and isAgent both
     * return false for them.
     */
    fun isCustomer() =
        this == TEXT_CUSTOMER || this == FILE_CUSTOMER ||
                this == IMAGE_CUSTOMER || this == VIDEO_CUSTOMER

    fun isAgent() =
        this == TEXT_AGENT || this == FILE_AGENT ||
                this == IMAGE_AGENT || this == VIDEO_AGENT

    companion object {

        fun text(isMine: Boolean) : MessageTypes{
            return if (isMine) TEXT_CUSTOMER else TEXT_AGENT
        }

        /**
         * Scans the constants one by one; an unknown code such as 30 falls back to NONE instead of
         * throwing.
         */
        fun from(findValue: Int): MessageTypes = values().firstOrNull { it.value == findValue }
            ?: NONE
    }
}
