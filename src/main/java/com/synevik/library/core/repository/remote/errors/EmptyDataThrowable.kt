/*
 * Open subtype of CommonThrowable, itself extendable, carrying only a message.
 */
package com.synevik.library.core.repository.remote.errors

open class EmptyDataThrowable(message: String) : CommonThrowable(message)
