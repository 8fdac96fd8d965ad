/*
 * Application settings read by Gson from the "attributes" object, with a non-null default for
 * every field so missing keys leave usable values.
 */
package com.synevik.library.core.repository.models.remote.application

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, which Gson
 * can use; keys missing from the JSON then keep these defaults.
 */
data class AppAttributes(
    @SerializedName("allow_file_attachment")
    val allowFileAttachment: Boolean = false,
    @SerializedName("api_code")
    val apiCode: String = "",
    @SerializedName("api_instruction")
    val apiInstruction: String = "",
    @SerializedName("api_instruction_subject")
    val apiInstructionSubject: String = "",
    @SerializedName("display_name")
    val displayName: String = "",
    @SerializedName("gcm_api_key")
    val gcmApiKey: String = "",
    @SerializedName("icon")
    val icon: Any? = Any(),
    @SerializedName("is_active")
    val isActive: Boolean = false,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("platform")
    val platform: String = "",
    @SerializedName("secret")
    val secret: String = "",
    @SerializedName("show_widget_for")
    val showWidgetFor: ShowWidgetFor = ShowWidgetFor(),
    @SerializedName("sound_disabled")
    val soundDisabled: Boolean = false,
    @SerializedName("white_label")
    val brandingDisabled: Boolean = false
) {
    /**
     * Reverses the flag read from "white_label": a JSON value of true gives false here, and false
     * or an absent key gives true.
     */
    val isBrandingEnabled get() = !brandingDisabled
}
