/*
 * Keeps two socket.io connections to the organization's server, one on the default path for chat
 * traffic and one on the /onliner path for presence, and turns their events into local broadcasts.
 * initMessagingSocket and initOnlinerSocket must run before any emit or subscribe call, because
 * both sockets are lateinit and reading them earlier throws. Each subscribe method sends a
 * "subscribe" emit and registers a handler for the named event. Incoming payloads are parsed with
 * Gson or parseMessage and sent as Intents with action hc_BROADCAST, told apart by the "type"
 * extra. typingEvent is shared state: subscribeForTypingEvents sets it and emitTyping reuses it.
 */
package com.synevik.library.core.repository.socket

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.synevik.library.core.repository.Repository
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.core.repository.models.remote.messages.MessageFile
import com.synevik.library.core.repository.models.socket.Event
import com.synevik.library.core.repository.models.socket.OnlineStatus
import com.synevik.library.core.repository.models.socket.PushMessage
import com.synevik.library.core.repository.models.socket.SocketTyping
import com.synevik.library.core.repository.models.socket.TypingUser
import com.synevik.library.core.repository.remote.RetrofitCreator
import com.synevik.library.core.repository.remote.errors.ErrorHandler
import com.synevik.library.utils.constants.getOrganizationUrl
import com.synevik.library.utils.extensions.toMillisVarArg
import com.synevik.library.utils.message.HCMessageUtils
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject

object ActiveSocketStore : SocketStore {
    private const val TAG = "HcSocket"

    /**
     * Invoked only from the messaging socket's reconnect handler; the onliner socket's handler
     * does not call it.
     */
    private var reconnectEvent: (() -> Unit)? = null
    private var socketSecureData: JSONObject? = null
    private lateinit var messagingSocket: Socket
    private lateinit var onlinerSocket: Socket

    /**
     * Set by subscribeForTypingEvents and read by emitTyping, and by the next
     * subscribeForTypingEvents call to remove the old handler.
     */
    private var typingEvent: String = ""

    private fun getMessengerOptions() = IO.Options().apply {
        reconnection = true
    }

    /**
     * Same reconnect setting as the messaging socket, but served under the /onliner path on the
     * same host.
     */
    private fun getOnlinerOptions() = IO.Options().apply {
        path = "/onliner"
        reconnection = true
    }

    /**
     * Wraps one socket payload in a single-item Flowable that yields the message with its action
     * set; nothing runs until it is subscribed.
     */
    fun parseMessage(jsonObject: JSONObject): Flowable<DataItem> {
        return Flowable.just(jsonObject)
            .map {
                // The message payload is stored under the key that names its action
                val action = when {
                    // Checks run in this order, so a payload holding both "update" and "edit" keys
                    // is treated as "update"; a payload with none of the three is read from its
                    // "add" key.
                    it.has("update") -> "update"
                    it.has("edit") -> "edit"
                    it.has("remove") -> "remove"
                    else -> "add"
                }
                val actionObject = it.optJSONObject(action)
                action to actionObject
            }
            .map {
                val push = RetrofitCreator.gson.fromJson(
                    it.second?.toString(),
                    PushMessage::class.java
                )
                // Derived fields are filled after Gson parsing: milliseconds from the time field,
                // the nested "file" object as a MessageFile, and the text split into parts.
                push.timeMillis = push.time.toMillisVarArg()
                push.messageFile = RetrofitCreator.gson.fromJson(it.second?.optJSONObject("file")?.toString(), MessageFile::class.java)
                push.messageParts = HCMessageUtils.checkParts(push.text, push.isMine)

                push.toMessage().apply {
                    this.action = it.first
                }
            }
    }

    fun sendBroadcast(context: Context, message: DataItem?) {
        message ?: return
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            setupMessageIntent(message)
        )
    }

    /**
     * All three intent builders share the hc_BROADCAST action; receivers tell message, onliner and
     * typing apart by the "type" extra.
     */
    private fun setupMessageIntent(data: DataItem) = Intent("hc_BROADCAST").apply {
        putExtra("type", "message")
        putExtra("data", data)
    }

    fun setupOnlineStatusIntent(data: OnlineStatus) = Intent("hc_BROADCAST").apply {
        putExtra("type", "onliner")
        putExtra("online_id", data.id)
        putExtra("online_status", data.isOnline)
    }

    fun setupTypingIntent(isTyping: Boolean, typingUser: TypingUser) = Intent("hc_BROADCAST").apply {
        putExtra("type", "typing")
        putExtra("user", typingUser)
        putExtra("typing_status", isTyping)
    }

    override fun emitOnline() {
        val data = mapOf(
            "organization" to Repository.getRegistrationData()?.organization,
            "id" to Repository.getDeviceId(),
            "secret" to Repository.getSecret(),
            "type" to "devices"
        )
        // Registers this device as present on the onliner socket; it is sent again after either
        // socket reconnects.
        onlinerSocket.emit("register", JSONObject(data))
        Log.d(TAG, "emitOnline")
    }

    override fun emitTyping() {
        val data = mapOf(
            "event_id" to typingEvent,
            "event_data" to mapOf(
                "user" to mapOf(
                    "type" to "customer",
                    "id" to Repository.getChatId(),
                    "name" to Repository.getUser()?.name,
                    "avatar" to null
                )
            )
        )
        // Sent through the messaging socket under the typingEvent name, with the customer as the
        // typing user.
        messagingSocket.emit("message", JSONObject(data))
    }

    override fun initMessagingSocket() {
        // A missing registration organization falls back to an empty string before the URL is
        // built.
        val organization = getOrganizationUrl(Repository.getRegistrationData()?.organization ?: "")
        val socket = IO.socket(organization, getMessengerOptions())

        socket.connect()

        // On reconnect the listener runs first, then connect is called and presence is registered
        // again; emitOnline reads onlinerSocket, so initOnlinerSocket must have run by then.
        socket.on("reconnect") {
            reconnectEvent?.invoke()
            socket.connect()
            emitOnline()
            Log.d(TAG, "reconnected")
        }
        messagingSocket = socket
    }

    override fun initOnlinerSocket() {
        val organization = getOrganizationUrl(Repository.getRegistrationData()?.organization ?: "")
        val socket = IO.socket(organization, getOnlinerOptions())

        socket.connect()
        socket.on("reconnect") {
            socket.connect()
            emitOnline()
            Log.d(TAG, "onliner reconnected")
        }
        onlinerSocket = socket

        emitOnline()
    }

    override fun setReconnectListener(action: () -> Unit) {
        reconnectEvent = action
    }

    /**
     * Each payload is a JSON object of OnlineStatus values keyed by strings; the keys are ignored
     * and every value is broadcast as its own onliner intent, so two entries yield two broadcasts.
     */
    override fun subscribeForAgentsOnlineStatus(context: Context, pubSub: Event) {
        messagingSocket.emit("subscribe", pubSub.toJsonObject())
        messagingSocket.on(pubSub.event) {
            val type = object : TypeToken<HashMap<String, OnlineStatus>>() {}.type
            val statusMap = Gson().fromJson<HashMap<String, OnlineStatus>>(it[0].toString(), type)
            statusMap.keys.forEach { key ->
                statusMap[key]?.let { value ->
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                        setupOnlineStatusIntent(value)
                    )
                }
            }
        }
    }

    override fun subscribeForMessagesEvents(context: Context) {
        // Without stored event data the method does nothing, neither registering a handler nor
        // subscribing.
        val eventData = Repository.getMessagesEventsData() ?: return

        // Removes handlers from an earlier call so that repeat calls do not broadcast each message
        // twice.
        messagingSocket.off(eventData.event)

        messagingSocket.on(eventData.event) {
            parseMessage(it[0] as JSONObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ message ->
                    Log.d(TAG, (it[0] as JSONObject).toString())
                    // Messages whose sender attribute is "tech" are parsed but not broadcast.
                    if (message.attributes.from != "tech") {
                        sendBroadcast(context, message)
                    }
                }, ErrorHandler(context) {
                    messagingSocket.emit("reconnect")
                })
        }

        socketSecureData = eventData.toJsonObject()
        messagingSocket.emit("subscribe", socketSecureData)
    }

    override fun subscribeForTypingEvents(context: Context) {
        // Drops the handler of an earlier call first, as subscribeForMessagesEvents does.
        messagingSocket.off(typingEvent)
        // For example, organization acme and chat id 42 give typingInsight[acme][42]; a null
        // organization becomes the text null.
        typingEvent = "typingInsight[${Repository.getRegistrationData()?.organization}][${Repository.getChatId()}]"
        val data = hashMapOf("event_id" to typingEvent)
        messagingSocket.emit("subscribe", JSONObject(data))
        Log.d(TAG, "subscribeForTypingEvents")
        messagingSocket.on(typingEvent) {
            // Payloads that are null or lack a "user" key are ignored; only typing-started
            // broadcasts are sent, with typing_status always true.
            if (it[0] == null) return@on
            val json = JsonParser().parse(it[0].toString())
            if (!json.asJsonObject.has("user")) return@on
            val typing = Gson().fromJson(json.asJsonObject, SocketTyping::class.java)
            typing.user?.let { user ->
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                    setupTypingIntent(true, user)
                )
            }
        }
    }

    override fun unsubscribeFromMessageEvents() {
        // Only the messaging socket is disconnected; the onliner socket and the registered
        // handlers are left in place.
        if (!messagingSocket.connected())
            return

        messagingSocket.disconnect()
    }

}
