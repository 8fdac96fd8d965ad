/*
 * Combines the remote, local, settings and socket stores behind one singleton, so callers reach
 * network calls, saved state and sockets through a single object. Nearly every method forwards to
 * one store unchanged. sendMessage and getConversationMessages also run each returned message's
 * attributes through HCMessageUtils.prepare before subscribers see them. init passes the Context
 * only to the local and settings stores; the socket subscribe methods take their own Context on
 * each call. The object also owns an OkHttpClient, which in this code is used only to build
 * videoService.
 */
package com.synevik.library.core.repository

import android.content.Context

import com.galrovan.library.api.VideoService
import com.synevik.library.core.repository.local.ClientLocalDataStore
import com.synevik.library.core.repository.local.LocalDataStore
import com.synevik.library.core.repository.models.local.Device
import com.synevik.library.core.repository.models.local.InitModel
import com.synevik.library.core.repository.models.remote.application.GetApplicationResponse
import com.synevik.library.core.repository.models.remote.chats.CreateChatResponse
import com.synevik.library.core.repository.models.remote.conversation.Agent
import com.synevik.library.core.repository.models.remote.conversation.ResponseConversationMessages
import com.synevik.library.core.repository.models.remote.device.DeviceResponse
import com.synevik.library.core.repository.models.remote.messages.ResponseSendMessage
import com.synevik.library.core.repository.models.remote.upload.ResponseUpload
import com.synevik.library.core.repository.models.socket.Event
import com.synevik.library.core.repository.models.user.HCUser
import com.synevik.library.core.repository.remote.ClientRemoteDataStore
import com.synevik.library.core.repository.remote.RemoteDataStore
import com.synevik.library.core.repository.settings.ClientSettingsDataStore
import com.synevik.library.core.repository.settings.SettingsDataStore
import com.synevik.library.core.repository.socket.ActiveSocketStore
import com.synevik.library.core.repository.socket.SocketStore
import com.synevik.library.options.HCOptions
import com.synevik.library.utils.message.HCMessageUtils

import io.reactivex.Flowable

import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.ResponseBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient

import retrofit2.Response

/**
 * Implements all four store interfaces, so a caller such as SyneVikMessagesSender needs only this
 * object.
 */
internal object Repository : RemoteDataStore, LocalDataStore, SettingsDataStore, SocketStore {

    /**
     * These are private vals fixed to the client singletons. Changing a backing store means
     * changing these assignments.
     */
    private val remoteDataStore: RemoteDataStore = ClientRemoteDataStore
    private val localDataStore: LocalDataStore = ClientLocalDataStore
    private val settingsDataStore: SettingsDataStore = ClientSettingsDataStore
    private val socketStore: SocketStore = ActiveSocketStore

    // 15-second connect and read timeouts
    private val okHttpClient = OkHttpClient.Builder().apply {
        connectTimeout(15, TimeUnit.SECONDS)
        readTimeout(15, TimeUnit.SECONDS)
    }.build()

    /**
     * Built eagerly when Repository is first accessed, and reuses the client above with its
     * timeouts.
     */
    val videoService = VideoService.Builder().httpClient(okHttpClient).build()

    fun destroy() {

    }

    /**
     * No return type is declared here, so it is inferred from the remote store's method.
     */
    override fun initDeviceRemote() = remoteDataStore.initDeviceRemote()

    override fun initRegistrationRemote() = remoteDataStore.initRegistrationRemote()

    /**
     * doOnNext runs prepare inside the stream, so it happens before the item reaches subscribers
     * on the main thread. A response whose data is null passes through untouched.
     */
    override fun sendMessage(chatId: Int, messagesData: HashMap<String, Any?>): Flowable<ResponseSendMessage> = remoteDataStore.sendMessage(chatId, messagesData)
        .doOnNext { response -> response.data?.let { HCMessageUtils.prepare(it.attributes) } }

    /**
     * SyneVikViewModel passes its device id as this first argument.
     */
    override fun sendCustomerEvent(chatId: Int, jsonData: HashMap<String, Any>): Flowable<Any> = remoteDataStore.sendCustomerEvent(chatId, jsonData)

    override fun readMessages(chatId: Int, messagesData: HashMap<String, Any>): Flowable<Response<Void>> = remoteDataStore.readMessages(chatId, messagesData)

    override fun logout(deviceId: Int): Flowable<Response<Void>> = remoteDataStore.logout(deviceId)

    /**
     * Socket emits are forwarded as they are, with no check here that a socket was initialized.
     */
    override fun emitOnline() = socketStore.emitOnline()

    override fun emitTyping() = socketStore.emitTyping()

    /**
     * Chat creation returns the response only; nothing here saves the new chat id, so saveChatId
     * is a separate call.
     */
    override fun createChat(chatData: HashMap<String, Any>): Flowable<CreateChatResponse> = remoteDataStore.createChat(chatData)

    override fun getApplication(appId: Int): Flowable<GetApplicationResponse> = remoteDataStore.getApplication(appId)

    /**
     * Each message in the returned list goes through prepare, one by one in list order. A null
     * data list skips the step.
     */
    override fun getConversationMessages(
        chatId: Int,
        params: HashMap<String, Any>,
    ): Flowable<ResponseConversationMessages> = remoteDataStore.getConversationMessages(chatId, params)
        .doOnNext { response -> response.data?.forEach { HCMessageUtils.prepare(it.attributes) } }

    override fun updateUser(userId: Int, userData: HashMap<String, Any>): Flowable<DeviceResponse> = remoteDataStore.updateUser(userId, userData)

    /**
     * The part is built by the caller. SyneVikMessagesSender names it "file" and URL-encodes the
     * file name.
     */
    override fun uploadFile(filePart: MultipartBody.Part): Flowable<ResponseUpload> = remoteDataStore.uploadFile(filePart)

    override fun registerDevice(jsonData: HashMap<String, Any>): Flowable<DeviceResponse> = remoteDataStore.registerDevice(jsonData)

    override fun getUnreadMessagesCount(chatId: Int): Flowable<Int> = remoteDataStore.getUnreadMessagesCount(chatId)

    override fun getServerTime(): Flowable<ResponseBody> = remoteDataStore.getServerTime()

    /**
     * Every local read and write goes to the local store on each call, with no caching in this
     * object.
     */
    override fun isPermissionsDialogShown(): Boolean = localDataStore.isPermissionsDialogShown()

    override fun saveApplication(application: GetApplicationResponse?) = localDataStore.saveApplication(application)

    override fun saveUser(user: HCUser?) = localDataStore.saveUser(user)

    override fun saveDeviceData(device: Device?) = localDataStore.saveDeviceData(device)

    override fun saveDeviceId(id: Int?) = localDataStore.saveDeviceId(id)

    override fun saveUserId(id: Int?) = localDataStore.saveUserId(id)

    /**
     * The save methods accept null, and the local store decides what a null value means.
     */
    override fun saveChatId(id: Int?) = localDataStore.saveChatId(id)

    override fun saveRegistrationData(registrationData: InitModel?) = localDataStore.saveRegistrationData(registrationData)

    override fun saveOptions(opts: HCOptions?) = localDataStore.saveOptions(opts)

    override fun savePermissionsDialogShown(value: Boolean) = localDataStore.savePermissionsDialogShown(value)

    override fun userNameIsRequested() = localDataStore.userNameIsRequested()

    override fun saveMessagesEventsData(pubSub: Event) = localDataStore.saveMessagesEventsData(pubSub)

    override fun saveUserNameIsRequested(value: Boolean) = localDataStore.saveUserNameIsRequested(value)

    override fun saveFirebaseToken(token: String?) = localDataStore.saveFirebaseToken(token)

    override fun saveSecret(secret: String?) = localDataStore.saveSecret(secret)

    override fun saveCurrentChatAgents(agents: Map<Int, Agent>?) = localDataStore.saveCurrentChatAgents(agents)

    /**
     * Clears only the local store; the settings and socket stores are not touched.
     */
    override fun clear() = localDataStore.clear()

    override fun getApplication(): GetApplicationResponse? = localDataStore.getApplication()

    override fun getUser(): HCUser? = localDataStore.getUser()

    /**
     * The device, user and chat ids are plain Ints. SyneVikMessagesSender compares getChatId
     * against LocalDataStore.NONE to tell whether a chat exists.
     */
    override fun getDeviceId(): Int = localDataStore.getDeviceId()

    override fun getUserId(): Int = localDataStore.getUserId()

    override fun getRegistrationData(): InitModel? = localDataStore.getRegistrationData()

    override fun getDevice(): Device? = localDataStore.getDevice()

    override fun getOptions(): HCOptions = localDataStore.getOptions()

    override fun getMessagesEventsData(): Event? = localDataStore.getMessagesEventsData()

    override fun getChatId(): Int = localDataStore.getChatId()

    override fun getFirebaseToken(): String? = localDataStore.getFirebaseToken()

    override fun getSecret(): String? = localDataStore.getSecret()

    override fun getCurrentChatAgents(): Map<Int, Agent>? = localDataStore.getCurrentChatAgents()

    /**
     * Only these two stores receive the Context. The remote store takes none, and the socket store
     * gets one per subscribe call.
     */
    override fun init(context: Context) {
        localDataStore.init(context)
        settingsDataStore.init(context)
    }

    /**
     * The sockets are set up by their own calls and are not started by init.
     */
    override fun initOnlinerSocket() = socketStore.initOnlinerSocket()

    override fun initMessagingSocket() = socketStore.initMessagingSocket()

    /**
     * The action is handed to the socket store, which decides when a reconnect triggers it.
     */
    override fun setReconnectListener(action: () -> Unit) = socketStore.setReconnectListener(action)

    override fun subscribeForAgentsOnlineStatus(context: Context, pubSub: Event) = socketStore.subscribeForAgentsOnlineStatus(context, pubSub)

    override fun subscribeForTypingEvents(context: Context) = socketStore.subscribeForTypingEvents(context)

    /**
     * Subscribing takes a Context on every call, rather than using the one given to init.
     */
    override fun subscribeForMessagesEvents(context: Context) = socketStore.subscribeForMessagesEvents(context)

    /**
     * Only message events have an unsubscribe method here; agent status and typing subscriptions
     * have none.
     */
    override fun unsubscribeFromMessageEvents() = socketStore.unsubscribeFromMessageEvents()

}
