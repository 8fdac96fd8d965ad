/*
 * Base throwable type that every remote error here extends.
 */
package com.synevik.library.core.repository.remote.errors

open class CommonThrowable(message: String) : Throwable(message)
