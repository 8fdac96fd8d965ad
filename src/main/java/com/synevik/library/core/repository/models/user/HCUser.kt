/*
 * Models a customer profile whose fields map to JSON keys through Gson annotations, and prepares
 * it for the remote API. The primary constructor is private, so code can only create instances
 * through the nested Builder, which the build DSL, createEmpty and from all use. The builder path
 * fills six fields and always leaves firstSeen, source, referrer and firedTriggers null. toHashMap
 * wraps the profile in a data/type/id/attributes envelope and takes the id from Repository rather
 * than from the profile itself. customDataJsonObject offers the custom data as an org.json object.
 */
package com.synevik.library.core.repository.models.user

import com.google.gson.annotations.SerializedName
import com.synevik.library.core.repository.Repository
import com.synevik.library.core.repository.local.LocalDataStore
import org.json.JSONException
import org.json.JSONObject

class HCUser private constructor(
    @SerializedName(value = "company") var company: String?,
    @SerializedName(value = "custom_data") var customData: Map<String, Any>?,
    @SerializedName(value = "email") var email: String?,
    @SerializedName(value = "firedTriggers") var firedTriggers: List<String>?,
    @SerializedName(value = "first_seen") var firstSeen: String?,
    @SerializedName(value = "name") var name: String?,
    @SerializedName(value = "phone") var phone: String?,
    @SerializedName(value = "referrer") var referrer: String?,
    @SerializedName(value = "source") var source: String?,
    @SerializedName(value = "user_id") var userId: String?
) {

    /**
     * Used only by Builder.build; copies the builder's six fields and sets the four remaining
     * fields to null.
     */
    private constructor(builder: Builder) : this(
        userId = builder.userId,
        name = builder.name,
        email = builder.email,
        company = builder.company,
        phone = builder.phone,
        customData = builder.customData,
        firstSeen = null,
        source = null,
        referrer = null,
        firedTriggers = null
    )

    /**
     * Each with* setter returns the same builder through apply, so calls chain, and the public
     * vars can also be assigned directly, as the build DSL allows.
     */
    class Builder {
        var userId: String? = null
        var name: String? = null
        var email: String? = null
        var company: String? = null
        var phone: String? = null
        var customData: Map<String, Any>? = null

        fun withUserId(value: String) = apply { userId = value }
        fun withName(value: String) = apply { name = value }
        fun withEmail(value: String) = apply { email = value }
        fun withCompany(value: String) = apply { company = value }
        fun withPhone(value: String) = apply { phone = value }
        // Unlike the other setters this one accepts null, which clears custom data set earlier.
        fun withCustomData(value: Map<String, Any>?) = apply { customData = value }
        fun build() = HCUser(this)
    }

    /**
     * Recomputed on every read: null when custom data is null or empty, otherwise a new JSONObject
     * built from a mutable copy; a JSONException is printed and turned into null.
     */
    val customDataJsonObject: JSONObject?
        get() = try {
            // Copying the mutable property into a local lets the null check smart-cast it.
            val customData = this.customData
            if (customData.isNullOrEmpty()) null else JSONObject(customData.toMutableMap())
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }

    /**
     * Builds {"data": {"type": "customer", "id": ..., "attributes": {...}}}. The key "id" is sent
     * only when Repository.getUserId() is not -1.
     */
    fun toHashMap(): HashMap<String, Any> = hashMapOf<String, Any>().apply {
        val userData = hashMapOf<String, Any?>()
        put("type", "customer")
        if (Repository.getUserId() != LocalDataStore.NONE) {
            put("id", Repository.getUserId())
        }
        // The attributes map accepts null values, so user_id, name, email and company are sent as
        // null entries when unset, while a null phone becomes "" and custom_data is left out
        // entirely when null.
        userData["user_id"] = userId
        userData["name"] = name
        userData["email"] = email
        userData["company"] = company
        userData["phone"] = phone.orEmpty()
        if (customData != null) {
            userData["custom_data"] = customData!!
        }
        put("attributes", userData)
    }.let { data ->
        hashMapOf("data" to data)
    }


    override fun toString(): String {
        return "HCUser(company=$company, customData=$customData, email=$email, firedTriggers=$firedTriggers, firstSeen=$firstSeen, name=$name, phone=$phone, referrer=$referrer, source=$source, userId=$userId)"
    }

    companion object {
        /**
         * The block runs with the Builder as receiver, e.g. build { name = "Ann"; withPhone("1") }
         * gives a user with that name and phone and every other field null.
         */
        fun build(block: Builder.() -> Unit): HCUser {
            return Builder().apply(block).build()
        }

        @JvmStatic
        fun createEmpty(): HCUser {
            return Builder()
                .build()
        }

        /**
         * Changes the caller's map in place by removing name, email, phone and company, e.g.
         * {name=Ann, plan=pro} gives name Ann, customData {plan=pro}, and leaves the caller's map
         * as {plan=pro}. customData is an empty map rather than null when nothing remains, so
         * toHashMap still sends an empty custom_data while customDataJsonObject returns null.
         */
        fun from(data: MutableMap<String, String>): HCUser {
            val name = data["name"]
            data.remove("name")
            val email = data["email"]
            data.remove("email")
            val phone = data["phone"]
            data.remove("phone")
            val company = data["company"]
            data.remove("company")
            // Every entry left after taking out the known fields becomes custom data
            val customData = hashMapOf<String, String>()
            data.forEach {
                customData[it.key] = it.value
            }
            return Builder().apply {
                // Keys that are absent leave the matching builder field null, because the setter
                // is called only for present values.
                name?.let { withName(it) }
                email?.let { withEmail(it) }
                phone?.let { withPhone(it) }
                company?.let { withCompany(it) }
                withCustomData(customData)
            }.build()
        }
    }
}
