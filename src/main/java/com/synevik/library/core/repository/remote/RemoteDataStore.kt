/*
 * The contract for the remote data source: each method returns an RxJava stream of response models
 * for application data, server time, chats, messages, devices or uploads. Callers depend on this
 * interface rather than on Api directly, and ClientRemoteDataStore implements it by delegating to
 * Retrofit.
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
import retrofit2.http.Part

internal interface RemoteDataStore {

    fun getApplication(appId: Int): Flowable<GetApplicationResponse>

    fun getServerTime(): Flowable<ResponseBody>

    fun createChat(chatData: HashMap<String, Any>): Flowable<CreateChatResponse>

    fun getConversationMessages(chatId: Int, params: HashMap<String, Any>): Flowable<ResponseConversationMessages>

    /**
     * Emits the count of unread agent messages for the chat.
     */
    fun getUnreadMessagesCount(chatId: Int): Flowable<Int>

    /**
     * Response<Void> lets callers check the HTTP status without a parsed body.
     */
    fun logout(deviceId: Int): Flowable<Response<Void>>

    fun readMessages(chatId: Int, messagesData: HashMap<String, Any>): Flowable<Response<Void>>

    fun registerDevice(jsonData: HashMap<String, Any>): Flowable<DeviceResponse>

    fun sendCustomerEvent(chatId: Int, @Body jsonData: HashMap<String, Any>): Flowable<Any>

    fun sendMessage(chatId: Int, messagesData: HashMap<String, Any?>): Flowable<ResponseSendMessage>

    fun updateUser(userId: Int, userData: HashMap<String, Any>): Flowable<DeviceResponse>

    fun uploadFile(@Part filePart: MultipartBody.Part): Flowable<ResponseUpload>

    /**
     * Hooks for setting up the device and registration clients; the shown implementation leaves
     * both empty.
     */
    fun initDeviceRemote()

    fun initRegistrationRemote()

}
