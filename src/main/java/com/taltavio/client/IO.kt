package com.taltavio.client

/**
 * Opens sockets through the socket.io client (io.socket:socket.io-client 1.x).
 */
object IO {

    /**
     * The socket.io client's options; its public fields (path, reconnection, ...) are set
     * directly.
     */
    class Options : io.socket.client.IO.Options()

    @JvmStatic
    fun socket(uri: String, opts: Options): Socket = Socket(io.socket.client.IO.socket(uri, opts))
}
