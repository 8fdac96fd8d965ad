/*
 * Result listener whose handlers default to doing nothing, so subclasses override only onSuccess
 * or onError.
 */
package com.synevik.library.core

abstract class Callback<T> {

    open fun onSuccess(result: T) {

    }

    open fun onError(message: String) {

    }

}
