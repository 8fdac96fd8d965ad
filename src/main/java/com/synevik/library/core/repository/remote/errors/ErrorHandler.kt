/*
 * Turns a Throwable from a remote call into a CommonThrowable with a localized message and passes
 * it to an optional callback. As an RxJava Consumer, accept logs the throwable and delegates the
 * mapping to generateError, which callers can also use directly.
 */
package com.synevik.library.core.repository.remote.errors

import android.content.Context
import android.util.Log

import com.synevik.library.R

import io.reactivex.exceptions.CompositeException
import io.reactivex.functions.Consumer

import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.HttpException

class ErrorHandler(
  private val context: Context,
  private val onFailure: ((CommonThrowable) -> Unit)? = null
) : Consumer<Throwable> {
  
  override fun accept(throwable: Throwable) {
    // AssertionError skips generateError. It is logged under a fixed tag and is always reported
    // with the generic unknown-error text.
    if (throwable is AssertionError) {
      Log.e(
        "SyneVik",
        "Can't map server response. \nAdd -keep class com.synevik.** { *; } to the proguard-rules.pro if you enabled obfuscation of your project"
      )
      
      onFailure?.invoke(CommonThrowable(context.getString(R.string.hc_handler_unknown_error)))
      return
    }
    Log.w(ErrorHandler::class.java.name, throwable)
    onFailure?.invoke(generateError(context, throwable))
  }
  
  companion object {
    fun generateError(context: Context, throwable: Throwable): CommonThrowable {
      // Protocol, socket, unknown-host and timeout failures all become
      // NoInternetConnectionException. Unmatched types keep their own localized message when they
      // have one.
      return when (throwable) {
        is ProtocolException,
        is SocketException,
        is UnknownHostException,
        is SocketTimeoutException -> {
          NoInternetConnectionException(context)
        }
        is CompositeException ->
          CommonThrowable(context.getString(R.string.hc_handler_unknown_error))
        is HttpException -> {
          // For example, code 403 gives AccessThrowable, while 500 gives the generic
          // CommonThrowable.
          if (throwable.code() == 401 || throwable.code() == 403) {
            AccessThrowable(context.getString(R.string.hc_chat_deleted_error))
          } else {
            CommonThrowable(context.getString(R.string.hc_handler_unknown_error))
          }
        }
        is NoInternetConnectionException -> NoInternetConnectionException(context)
        else -> CommonThrowable(
          throwable.localizedMessage ?: context.getString(R.string.hc_handler_unknown_error)
        )
      }
    }
  }
}
