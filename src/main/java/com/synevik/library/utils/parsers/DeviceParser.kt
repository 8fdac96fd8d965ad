/*
 * Builds a nested HashMap payload describing this device, shaped as {data: {type: "devices", id?,
 * attributes?, relationships: {application: {data: {type: "applications", id}}, customer?}}}. The
 * device id and application registration id come from Repository, while attributes and customer
 * data come from the passed Device and HCUser through their toHashMap methods.
 */
package com.synevik.library.utils.parsers

import com.synevik.library.core.repository.Repository
import com.synevik.library.core.repository.models.local.Device
import com.synevik.library.core.repository.models.user.HCUser
import java.util.HashMap

class DeviceParser {

    /**
     * Wraps the application id as {data: {type: "applications", id: appId}} so it can sit under
     * the "application" relationship key.
     */
    private fun getApplicationRelationship(appId: Int): HashMap<String, Any> {
        return hashMapOf<String, Any>(
            KEY_DATA to hashMapOf(
                KEY_TYPE to TYPE_APPLICATIONS,
                KEY_ID to appId
            )
        )
    }

    /**
     * When the device or its data is null, the result is only {data: {type: "devices"}}, with no
     * id, attributes or relationships.
     */
    fun createDeviceMap(device: Device?, user: HCUser?, considerDeviceIds: Boolean): HashMap<String, Any> {
        val dataHashMap: HashMap<String, Any> = hashMapOf(KEY_TYPE to TYPE_VALUE)
        val deviceData = device?.data
        if (device != null && deviceData != null) {
            // The id is included only on request, and its value comes from Repository rather than
            // from the passed device.
            if (considerDeviceIds) {
                dataHashMap[KEY_ID] = Repository.getDeviceId()
            }
            // Attributes are added only when present, so the key is left out entirely rather than
            // set to null.
            deviceData.attributes?.let {
                dataHashMap[KEY_ATTRIBUTES] = it.toHashMap()
            }
            val relationshipsHashMap: HashMap<String, Any> = hashMapOf(
                KEY_APPLICATION to getApplicationRelationship(Repository.getRegistrationData()?.id ?: 0)
            )
            // The customer relationship holds whatever user.toHashMap returns and is added only
            // for a non-null user.
            if (user != null) {
                relationshipsHashMap[KEY_CUSTOMER] = user.toHashMap()
            }
            dataHashMap[KEY_RELATIONSHIPS] = relationshipsHashMap
        }

        return hashMapOf(
            KEY_DATA to dataHashMap
        )
    }


    companion object {
        const val KEY_ID = "id"
        const val KEY_TYPE = "type"
        const val KEY_DATA = "data"
        const val KEY_APPLICATION = "application"
        const val KEY_ATTRIBUTES = "attributes"
        const val KEY_RELATIONSHIPS = "relationships"
        const val KEY_CUSTOMER = "customer"
        const val TYPE_VALUE = "devices"
        const val TYPE_CUSTOMERS = "customers"
        const val TYPE_CUSTOMER = "customer"
        const val TYPE_APPLICATIONS = "applications"

        /**
         * Field key names for device and customer attribute maps.
         */
        const val KEY_DEVICE_MANUFACTURER = "device_manufacturer"
        const val KEY_DEVICE_MODEL = "device_model"
        const val KEY_OS_VERSION = "os_version"
        const val KEY_PHONE = "phone"
        const val KEY_COMPANY = "company"
        const val KEY_LOCALE = "locale"
        const val KEY_TIMEZONE = "timezone"
        const val KEY_SDK_VERSION = "sdk_version"
        const val KEY_APP_VERSION = "app_version"
        const val KEY_DEVICE_NAME = "device_name"
        const val KEY_SESSIONS = "sessions"
        const val KEY_NAME = "name"
        const val KEY_USER_ID = "user_id"
        const val KEY_CUSTOM_DATA = "custom_data"
        const val KEY_EMAIL = "email"
        const val KEY_PUSH_DEVICE = "device_id"
    }

}
