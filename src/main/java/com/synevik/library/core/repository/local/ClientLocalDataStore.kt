/*
 * Keeps the SDK's state on the device in two private SharedPreferences files, turning model
 * objects into JSON with the gson instance shared from RetrofitCreator. sp holds the user, device
 * and chat ids, the device, user, agents, event data, flags and options; rsp holds the
 * application, registration data, Firebase token and secret. init must run before any other call,
 * because both preference handles are lateinit. clear empties both files but writes back the
 * application and registration data it read first, so those two survive a reset.
 */
package com.synevik.library.core.repository.local

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.gson.reflect.TypeToken
import com.synevik.library.core.repository.models.local.Device
import com.synevik.library.core.repository.models.local.InitModel
import com.synevik.library.core.repository.models.remote.application.GetApplicationResponse
import com.synevik.library.core.repository.models.remote.conversation.Agent
import com.synevik.library.core.repository.models.socket.Event
import com.synevik.library.core.repository.models.user.HCUser
import com.synevik.library.core.repository.remote.RetrofitCreator
import com.synevik.library.options.HCOptions

/**
 * A single object, so every caller shares the same two preference handles once init has set them.
 */
internal object ClientLocalDataStore : LocalDataStore {

    /**
     * The preference file names: sp opens LOCAL_FILE and rsp opens REGISTRATION_FILE.
     */
    private const val LOCAL_FILE = "com.synevik.sdk.local_file"
    private const val REGISTRATION_FILE = "com.synevik.sdk.registration_file"

    private const val OPTIONS = "options"
    private const val APPLICATION = "application"
    private const val DEVICE_ATTRIBUTES = "device_attributes"
    private const val REGISTRATION_DATA = "registration_data"
    private const val MESSAGE_PUBSUB = "message_pubsub"
    private const val CURRENT_CHAT_AGENTS = "CURRENT_CHAT_AGENTS"

    private const val DEVICE_ID = "device_id"
    private const val CHAT_ID = "chat_id"
    private const val USER_ID = "user_id"
    private const val FIREBASE_TOKEN = "firebase_token"
    private const val SECRET = "secret"
    private const val USER = "user"
    private const val NAME_REQUESTED = "name_requested"
    private const val PERMISSIONS_DIALOG = "permissions_dialog"

    private val gson = RetrofitCreator.gson

    /**
     * Reading either handle before init throws UninitializedPropertyAccessException.
     */
    lateinit var sp: SharedPreferences
    lateinit var rsp: SharedPreferences

    override fun init(context: Context) {
        sp = context.getSharedPreferences(LOCAL_FILE, Context.MODE_PRIVATE)
        rsp = context.getSharedPreferences(REGISTRATION_FILE, Context.MODE_PRIVATE)
    }

    /**
     * Both values must be read before the clears, or they would be lost; apply updates the
     * in-memory preferences at once, so the later saves land after the clear and persist.
     */
    override fun clear() {
        val application = getApplication()
        val registrationData = getRegistrationData()

        sp.edit().clear().apply()
        rsp.edit().clear().apply()
        saveApplication(application)
        saveRegistrationData(registrationData)

        Log.w("LocalData", "cleared")
    }

    /**
     * Returns LocalDataStore.NONE (-1) when no device id was ever saved; getUserId and getChatId
     * do the same.
     */
    override fun getDeviceId(): Int {
        return sp.getInt(DEVICE_ID, LocalDataStore.NONE)
    }

    override fun getUserId(): Int {
        return sp.getInt(USER_ID, LocalDataStore.NONE)
    }

    /**
     * A null id is skipped, so the stored id stays in place; only clear removes it.
     */
    override fun saveUserId(id: Int?) {
        id?.let { sp.edit().putInt(USER_ID, it).apply() }
    }

    override fun saveDeviceId(id: Int?) {
        id?.let { sp.edit().putInt(DEVICE_ID, it).apply() }
    }

    override fun getChatId(): Int {
        return sp.getInt(CHAT_ID, LocalDataStore.NONE)
    }

    override fun saveChatId(id: Int?) {
        id?.let {sp.edit().putInt(CHAT_ID, it).apply()}
    }

    /**
     * Returns null when nothing is stored; otherwise the JSON written by saveDeviceData is parsed
     * back into a Device.
     */
    override fun getDevice(): Device? {
        return sp.getString(DEVICE_ATTRIBUTES, null)?.let {
            gson.fromJson(it, Device::class.java)
        }
    }

    override fun saveDeviceData(device: Device?) {
        device?.let {
            sp.edit().putString(DEVICE_ATTRIBUTES, gson.toJson(it)).apply()
        }
    }

    override fun getMessagesEventsData(): Event? {
        return sp.getString(MESSAGE_PUBSUB, null)?.let {
            gson.fromJson(it, Event::class.java)
        }
    }

    /**
     * Unlike most setters here, this takes a non-null Event, so a save always overwrites the
     * stored value.
     */
    override fun saveMessagesEventsData(pubSub: Event) {
        return sp.edit().putString(MESSAGE_PUBSUB, gson.toJson(pubSub)).apply()
    }

    /**
     * The anonymous TypeToken keeps the generic Map<Int, Agent> type for Gson; JSON object keys
     * are strings and are read back as Int.
     */
    override fun getCurrentChatAgents(): Map<Int, Agent>? {
        val json = sp.getString(CURRENT_CHAT_AGENTS, null) ?: return null
        // A stored null map is serialized as "null" and parses back to null
        val data: Map<Int, Agent>? = gson.fromJson(json, object : TypeToken<Map<Int, Agent>>() {}.type)
        // An empty map counts as absent, for example saveCurrentChatAgents(emptyMap()) stores "{}"
        // and this returns null.
        return if (data.isNullOrEmpty()) null else data
    }

    override fun saveCurrentChatAgents(agents: Map<Int, Agent>?) {
        // A null map is not skipped: it is written as "null" and replaces any stored agents.
        return sp.edit().putString(CURRENT_CHAT_AGENTS, gson.toJson(agents)).apply()
    }

    override fun getApplication(): GetApplicationResponse? {
        return rsp.getString(APPLICATION, null)?.let {
            gson.fromJson(it, GetApplicationResponse::class.java)
        }
    }

    /**
     * Application data lives in rsp and is kept across clear.
     */
    override fun saveApplication(application: GetApplicationResponse?) {
        application?.let {
            rsp.edit().putString(APPLICATION, gson.toJson(application)).apply()
        }
    }

    override fun getRegistrationData(): InitModel? {
        return rsp.getString(REGISTRATION_DATA, null)?.let {
            gson.fromJson(it, InitModel::class.java)
        }
    }

    override fun saveRegistrationData(registrationData: InitModel?) {
        registrationData?.let {
            rsp.edit().putString(REGISTRATION_DATA, gson.toJson(it)).apply()
        }
    }

    override fun getFirebaseToken(): String? {
        return rsp.getString(FIREBASE_TOKEN, null).also {
            Log.d("FA", "Token in db: $it")
        }
    }

    override fun saveFirebaseToken(token: String?) {
        token?.let {
            rsp.edit().putString(FIREBASE_TOKEN, it).apply()
        }
    }

    override fun getSecret(): String? {
        return rsp.getString(SECRET, null)
    }

    override fun saveSecret(secret: String?) {
        secret?.let {
            rsp.edit().putString(SECRET, it).apply()
        }
    }

    override fun getUser(): HCUser? {
        return sp.getString(USER, null)?.let {
            gson.fromJson(it, HCUser::class.java)
        }
    }

    override fun saveUser(user: HCUser?) {
        user?.let {
            sp.edit().putString(USER, gson.toJson(it)).apply()
        }
    }

    /**
     * This flag and the permissions-dialog flag read back as false until first saved.
     */
    override fun saveUserNameIsRequested(value: Boolean) {
        sp.edit().putBoolean(NAME_REQUESTED, value).apply()
    }

    override fun userNameIsRequested(): Boolean {
        return sp.getBoolean(NAME_REQUESTED, false)
    }

    override fun isPermissionsDialogShown(): Boolean {
        return sp.getBoolean(PERMISSIONS_DIALOG, false)
    }

    override fun savePermissionsDialogShown(value: Boolean) {
        sp.edit().putBoolean(PERMISSIONS_DIALOG, value).apply()
    }

    /**
     * With nothing stored, fresh defaults from HCOptions.createDefault() are returned; they are
     * not written back.
     */
    override fun getOptions(): HCOptions {
        val options = sp.getString(OPTIONS, null) ?: return HCOptions.createDefault()
        return gson.fromJson(options, HCOptions::class.java)
    }

    override fun saveOptions(opts: HCOptions?) {
        opts?.let {
            sp.edit().putString(OPTIONS, gson.toJson(it)).apply()
        }
    }
}
