package com.taltavio.client

/**
 * A socket.io socket; every call is handed to the socket.io client's socket.
 */
class Socket internal constructor(private val socket: io.socket.client.Socket) {

    fun connect(): Socket = apply { socket.connect() }

    fun disconnect(): Socket = apply { socket.disconnect() }

    fun connected(): Boolean = socket.connected()

    fun on(event: String, listener: Listener): Socket = apply {
        socket.on(event) { args -> listener.call(*args) }
    }

    /**
     * Removes every listener of the event.
     */
    fun off(event: String): Socket = apply { socket.off(event) }

    fun emit(event: String, vararg args: Any?): Socket = apply { socket.emit(event, *args) }
}
