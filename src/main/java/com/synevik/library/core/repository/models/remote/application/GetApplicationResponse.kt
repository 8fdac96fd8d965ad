/*
 * Top-level Gson model of the get-application response, nesting the agents, application data and
 * status flags. Every field is nullable and stays null when its key is missing.
 */
package com.synevik.library.core.repository.models.remote.application

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class GetApplicationResponse {
    @Expose
    @SerializedName("agents")
    var agents: Agents? = null

    @Expose
    @SerializedName("data")
    var data: Data? = null

    /**
     * Typed as Any, so Gson builds generic maps, lists and primitives rather than typed models.
     */
    @Expose
    @SerializedName("included")
    var included: List<Any>? = null

    @Expose
    @SerializedName("is_mobile")
    var isMobile: Boolean? = null

    @Expose
    @SerializedName("is_team_online")
    var isTeamOnline: Boolean? = null

    /**
     * Also typed as Any, so its structure is left untyped.
     */
    @Expose
    @SerializedName("operating_hours")
    var operatingHours: Any? = null
}
