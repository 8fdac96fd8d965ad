/*
 * A singleton implementation of RemoteDataStore that forwards each call unchanged to one of two
 * Api instances, adding no mapping, caching or error handling. The registration instance handles
 * application lookup, server time and device registration, and the device instance handles the
 * other calls. Both instances are created lazily, on first use, by createRegistrationApi and
 * createDeviceApi. Because both init methods are empty, creation does not happen when init is
 * called.
 */
package com.synevik.library.core.repository.remote

import com.synevik.library.core.repository.models.remote.application.GetApplicationResponse
import com.synevik.library.core.repository.models.remote.chats.CreateChatResponse
import com.synevik.library.core.repository.models.remote.conversation.ResponseConversationMessages
import com.synevik.library.core.repository.models.remote.device.DeviceResponse
import com.synevik.library.core.repository.models.remote.messages.ResponseSendMessage
import com.synevik.library.core.repository.models.remote.upload.ResponseUpload
import io.reactivex.Flowable
import okhttp3.ResponseBody
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body

internal object ClientRemoteDataStore : RemoteDataStore {

    /**
     * Default lazy is synchronized, so creation runs once even if several threads reach it first;
     * if creation throws, the next access tries again.
     */
    private val registrationApi: Api by lazy { createRegistrationApi() }

    private val deviceApi: Api by lazy { createDeviceApi() }

    /**
     * Empty body; the lazy properties make explicit setup unnecessary for this implementation.
     */
    override fun initDeviceRemote() {

    }

    override fun initRegistrationRemote() {

    }

    override fun createChat(chatData: HashMap<String, Any>): Flowable<CreateChatResponse> =
        deviceApi.createChat(chatData)

    override fun getApplication(appId: Int): Flowable<GetApplicationResponse> =
        registrationApi.getApplication(appId)

    override fun getConversationMessages(
        chatId: Int,
        params: HashMap<String, Any>
    ): Flowable<ResponseConversationMessages> =
        deviceApi.getChatLastConversation(chatId, params)

    override fun getServerTime(): Flowable<ResponseBody> = registrationApi.getServerTime()

    /**
     * The return type is inferred from the Api call as Flowable<Int>.
     */
    override fun getUnreadMessagesCount(chatId: Int) =
        deviceApi.getUnreadMessagesCount(chatId)

    override fun logout(deviceId: Int): Flowable<Response<Void>> = deviceApi.logout(deviceId)

    override fun readMessages(chatId: Int, messagesData: HashMap<String, Any>): Flowable<Response<Void>> =
        deviceApi.readMessages(chatId, messagesData)

    override fun registerDevice(jsonData: HashMap<String, Any>): Flowable<DeviceResponse> =
        registrationApi.registerDevice(jsonData)

    override fun sendCustomerEvent(chatId: Int, @Body jsonData: HashMap<String, Any>): Flowable<Any> =
        deviceApi.customerEvent(chatId, jsonData)

    override fun sendMessage(chatId: Int, messagesData: HashMap<String, Any?>): Flowable<ResponseSendMessage> =
        deviceApi.sendMessage(chatId, messagesData)


    override fun updateUser(userId: Int, userData: HashMap<String, Any>): Flowable<DeviceResponse> =
        deviceApi.updateUser(userId, userData)


    /**
     * Uses the Flowable upload variant, so the Single upload methods in Api are not reached
     * through this class.
     */
    override fun uploadFile(filePart: MultipartBody.Part): Flowable<ResponseUpload> =
        deviceApi.uploadFile(filePart)

}
