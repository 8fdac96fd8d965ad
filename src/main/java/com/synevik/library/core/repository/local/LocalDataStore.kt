/*
 * Declares the contract for the SDK's on-device store: setup, reset, and a get/save pair for each
 * piece of persisted state. The integer ids come back as the NONE sentinel when they are absent.
 * The object getters return null when absent, and getOptions always returns an HCOptions.
 */
package com.synevik.library.core.repository.local

import android.content.Context

import com.synevik.library.core.repository.models.local.Device
import com.synevik.library.core.repository.models.local.InitModel
import com.synevik.library.core.repository.models.remote.application.GetApplicationResponse
import com.synevik.library.core.repository.models.remote.conversation.Agent
import com.synevik.library.core.repository.models.socket.Event
import com.synevik.library.core.repository.models.user.HCUser
import com.synevik.library.options.HCOptions

internal interface LocalDataStore {

    /**
     * In the shown implementation this opens the preference files, and every other method depends
     * on it having run.
     */
    fun init(context: Context)

    /**
     * The shown implementation keeps the application and registration data through a clear.
     */
    fun clear()

    /**
     * Returns NONE when no id is stored, as getUserId and getChatId do.
     */
    fun getDeviceId(): Int

    fun getUserId(): Int

    fun saveUserId(id: Int?)

    fun saveDeviceId(id: Int?)

    fun getChatId(): Int

    fun saveChatId(id: Int?)

    fun getDevice(): Device?

    fun saveDeviceData(device: Device?)

    fun getMessagesEventsData(): Event?

    fun saveMessagesEventsData(pubSub: Event)

    /**
     * Returns null both when nothing is stored and when the stored map is empty.
     */
    fun getCurrentChatAgents() : Map<Int, Agent>?

    fun saveCurrentChatAgents(agents: Map<Int, Agent>?)

    fun getApplication(): GetApplicationResponse?

    fun saveApplication(application: GetApplicationResponse?)

    fun getRegistrationData(): InitModel?

    fun saveRegistrationData(registrationData: InitModel?)

    fun getFirebaseToken(): String?

    fun saveFirebaseToken(token: String?)

    fun getSecret(): String?

    fun saveSecret(secret: String?)

    fun getUser(): HCUser?

    fun saveUser(user: HCUser?)

    fun saveUserNameIsRequested(value: Boolean)

    fun userNameIsRequested() : Boolean

    fun isPermissionsDialogShown() : Boolean

    fun savePermissionsDialogShown(value: Boolean)

    fun getOptions() : HCOptions

    fun saveOptions(opts: HCOptions?)

    companion object {
        // Sentinel meaning "no id stored"; the id getters return it instead of null.
        const val NONE = -1
    }
}
