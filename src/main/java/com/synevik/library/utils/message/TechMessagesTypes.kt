/*
 * Maps each kind of system (technical) chat message to an enum constant that carries a numeric
 * code and a lowercase Gson name. Lookups run either by integer code through `from` or by text
 * through `getTypeByMessage`, and both return NONE when nothing matches.
 */
package com.synevik.library.utils.message

import com.google.gson.annotations.SerializedName
import java.util.Locale

enum class TechMessagesTypes(val value: Int){
    @SerializedName("none")
    NONE(-1),
    @SerializedName("conversation_closed")
    CONVERSATION_CLOSED(0),
    @SerializedName("conversation_reopened")
    CONVERSATION_REOPENED(1),
    @SerializedName("conversation_replied")
    CONVERSATION_REPLIED(2),
    @SerializedName("chat_transferred")
    CHAT_TRANSFERRED(3),
    @SerializedName("by")
    BY(4),
    @SerializedName("conversation_started")
    CONVERSATION_STARTED(5),
    @SerializedName("chat_assigned")
    CHAT_ASSIGNED(6),
    @SerializedName("chat_unassigned")
    CHAT_UNASSIGNED(7),
    @SerializedName("set_rating")
    SET_RATING(8),
    @SerializedName("request_rating")
    REQUEST_RATING(9),
    @SerializedName("transcript_sent")
    TRANSCRIPT_SENT(10),
    @SerializedName("client_blocked")
    CLIENT_BLOCKED(11),
    @SerializedName("client_unblocked")
    CLIENT_UNBLOCKED(12),
    @SerializedName("client_subscribed")
    CLIENT_SUBSCRIBED(13),
    @SerializedName("client_unsubscribed")
    CLIENT_UNSUBSCRIBED(14),
    @SerializedName("chat_status_changed")
    CHAT_STATUS_CHANGED(15),
    @SerializedName("resolution_time")
    RESOLUTION_TIME(16);

    companion object {
        /**
         * Scans every constant linearly for a matching code, so an unknown code such as 42 gives
         * NONE, the same result as the explicit -1.
         */
        infix fun from(findValue: Int): TechMessagesTypes = TechMessagesTypes.values().firstOrNull { it.value == findValue } ?: NONE

        fun getTypeByMessage(textString: String?): TechMessagesTypes {
            // A null text skips this block and the elvis branch returns NONE.
            textString?.let {
                return try{
                    // Each Gson name uppercased with Locale.ROOT equals its constant name, so
                    // "chat_assigned" maps to CHAT_ASSIGNED whatever the device locale is. valueOf
                    // throws for any other text, and that exception is mapped to NONE.
                    TechMessagesTypes.valueOf(it.toUpperCase(Locale.ROOT))
                }catch (ex: IllegalArgumentException){
                    NONE
                }
            } ?: return NONE
        }
    }
}
