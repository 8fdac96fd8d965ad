package com.taltavio.client

fun interface Listener {
    /**
     * Receives event arguments as varargs; the list may be empty.
     */
    fun call(vararg args: Any)

}
