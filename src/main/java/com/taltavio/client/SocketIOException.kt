package com.taltavio.client

/**
 * Exception with an optional message and cause; Kotlin does not force callers to catch it.
 */
class SocketIOException : Exception {
    constructor() : super() {}
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
