/*
 * Device attributes mapped by Gson to snake_case keys, with every field nullable except sessions,
 * which defaults to 0. toHashMap builds a smaller map from these values plus the live Build.MODEL.
 */
package com.synevik.library.core.repository.models.local

import android.os.Build
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Attributes {

    @SerializedName("last_seen")
    @Expose
    var lastSeen: String? = null
    @SerializedName("first_launch")
    @Expose
    var firstLaunch: String? = null
    @SerializedName("device_model")
    @Expose
    var deviceModel: String? = null
    @SerializedName("device_free_space")
    @Expose
    var deviceFreeSpace: Long? = null
    @SerializedName("device_total_space")
    @Expose
    var deviceTotalSpace: Long? = null
    @SerializedName("locale")
    @Expose
    var locale: String? = null
    /**
     * Property named id but serialized and mapped as "device_id".
     */
    @SerializedName("device_id")
    @Expose
    var id: String? = null
    @SerializedName("push_enabled")
    @Expose
    var pushEnabled: Boolean? = null
    @SerializedName("app_version")
    @Expose
    var appVersion: String? = null
    @SerializedName("timezone")
    @Expose
    var timezone: String? = null
    @SerializedName("network")
    @Expose
    var network: String? = null
    @SerializedName("jailbroken")
    @Expose
    var jailbroken: Boolean? = null
    @SerializedName("device_manufacturer")
    @Expose
    var deviceManufacturer: String? = null
    @SerializedName("os_version")
    @Expose
    var osVersion: String? = null
    @SerializedName("sdk_version")
    @Expose
    var sdkVersion: String? = null
    @SerializedName("device_free_memory")
    @Expose
    var deviceFreeMemory: Long? = null
    /**
     * Non-null Int, so a missing "sessions" key leaves 0 rather than null.
     */
    @SerializedName("sessions")
    @Expose
    var sessions: Int = 0

    /**
     * Copies only some fields: lastSeen, firstLaunch, space and memory figures, pushEnabled,
     * network and jailbroken are left out. Null fields still appear as keys with null values.
     */
    fun toHashMap(): HashMap<String, Any?> {
        // device_name is read from the running device's Build.MODEL at call time, not from the
        // stored deviceModel.
        return hashMapOf("locale" to locale,
                "device_id" to id,
                "sessions" to sessions,
                "timezone" to timezone,
                "app_version" to appVersion,
                "device_manufacturer" to deviceManufacturer,
                "device_model" to deviceModel,
                "os_version" to osVersion,
                "sdk_version" to sdkVersion,
                "device_name" to Build.MODEL)
    }
}
