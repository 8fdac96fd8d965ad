/*
 * Declares the Retrofit HTTP endpoints the remote layer calls: application lookup, server time,
 * chats and messages, device registration and updates, customer events and file upload. Paths are
 * relative, so they resolve against the base URL of whichever Retrofit instance creates the
 * interface. Path segments come from the Int parameters, and request bodies come from hash maps
 * serialized by the configured converter. Most calls return an RxJava Flowable and a few return a
 * Single, while endpoints whose body is not parsed return Response<Void> so callers can still read
 * the status.
 */
package com.synevik.library.core.repository.remote

import com.synevik.library.core.repository.models.remote.application.GetApplicationResponse
import com.synevik.library.core.repository.models.remote.chats.CreateChatResponse
import com.synevik.library.core.repository.models.remote.conversation.ResponseConversationMessages
import com.synevik.library.core.repository.models.remote.device.DeviceResponse
import com.synevik.library.core.repository.models.remote.messages.ResponseSendMessage
import com.synevik.library.core.repository.models.remote.upload.ResponseUpload
import io.reactivex.Flowable
import io.reactivex.Single
import okhttp3.ResponseBody
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.QueryMap

internal interface Api {

    @GET("api/v2/applications/{appId}")
    fun getApplication(
        @Path(value = "appId") appId: Int
    ): Flowable<GetApplicationResponse>

    @GET("time")
    fun getServerTime(): Flowable<ResponseBody>

    @POST("api/v2/chats")
    fun createChat(
        @Body jsonData: HashMap<String, Any>
    ): Flowable<CreateChatResponse>

    /**
     * Each QueryMap entry becomes a query string parameter, and callers choose the keys.
     */
    @GET("api/v3/chats/{chatId}/messages")
    fun getChatLastConversation(
        @Path(value = "chatId") chatId: Int,
        @QueryMap config: HashMap<String, Any>
    ): Flowable<ResponseConversationMessages>

    /**
     * The response body is parsed directly as an Int by the converter.
     */
    @GET("api/v3/chats/{chatId}/messages/agent/unread")
    fun getUnreadMessagesCount(
        @Path(value = "chatId") chatId: Int
    ): Flowable<Int>

    /**
     * A PATCH with no request body; the device is identified only by the path.
     */
    @PATCH("api/v2/devices/{deviceId}/logout")
    fun logout(
        @Path(value = "deviceId") deviceId: Int
    ): Flowable<Response<Void>>

    @PATCH("api/v2/chats/{chatId}/messages")
    fun readMessages(
        @Path(value = "chatId") chatId: Int,
        @Body jsonData: HashMap<String, Any>
    ): Flowable<Response<Void>>

    @POST("api/v2/devices")
    fun registerDevice(
        @Body jsonData: HashMap<String, Any>
    ): Flowable<DeviceResponse>

    @POST("api/v2/devices/{deviceId}/events")
    fun customerEvent(
        @Path("deviceId") deviceId: Int,
        @Body jsonData: HashMap<String, Any>
    ): Flowable<Any>

    /**
     * The body map allows null values; whether they are written out depends on the converter's
     * settings.
     */
    @POST("api/v2/chats/{chatId}/messages")
    fun sendMessage(
        @Path(value = "chatId") chatId: Int,
        @Body jsonData: HashMap<String, Any?>
    ): Flowable<ResponseSendMessage>

    /**
     * Posts to the same endpoint as sendMessage, but as a Single that emits one response or an
     * error.
     */
    @POST("api/v2/chats/{chatId}/messages")
    fun sendMessageS(
        @Path(value = "chatId") chatId: Int,
        @Body jsonData: HashMap<String, Any?>
    ): Single<ResponseSendMessage>

    @PATCH("api/v2/devices/{deviceId}")
    fun updateUser(
        @Path(value = "deviceId") deviceId: Int,
        @Body jsonData: HashMap<String, Any>
    ): Flowable<DeviceResponse>

    /**
     * Three methods post one multipart part to the same upload path and differ only in return
     * type: Flowable here, Single for the other two.
     */
    @Multipart
    @POST("uploadcare")
    fun uploadFile(
        @Part filePart: MultipartBody.Part
    ): Flowable<ResponseUpload>

    @Multipart
    @POST("uploadcare")
    fun uploadFileForService(
        @Part filePart: MultipartBody.Part
    ): Single<ResponseUpload>

    @Multipart
    @POST("uploadcare")
    fun uploadFileS(
        @Part filePart: MultipartBody.Part
    ): Single<ResponseUpload>


}
