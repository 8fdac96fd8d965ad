/*
 * Declares the socket operations ActiveSocketStore implements: socket setup, presence and typing
 * emits, a reconnect callback, and subscriptions for presence, messages and typing.
 */
package com.synevik.library.core.repository.socket

import android.content.Context
import com.synevik.library.core.repository.models.socket.Event

interface SocketStore {
    fun emitOnline()
    fun emitTyping()
    fun initMessagingSocket()
    fun initOnlinerSocket()
    fun setReconnectListener(action: () -> Unit)
    fun subscribeForAgentsOnlineStatus(context: Context, pubSub: Event)
    fun subscribeForMessagesEvents(context: Context)
    fun subscribeForTypingEvents(context: Context)
    fun unsubscribeFromMessageEvents()
}
