package com.synevik.library.utils.extensions

import android.content.Context
import com.synevik.library.core.repository.remote.errors.ErrorHandler
import com.synevik.library.core.repository.remote.errors.NoInternetConnectionException
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import java.net.ProtocolException
import retrofit2.HttpException

private const val BACKOFF_START_COUNT = 15

/**
 * Returns the same disposable so the call can end a subscribe chain.
 */
internal fun Disposable.bind(compositeDisposable: CompositeDisposable): Disposable {
    compositeDisposable.add(this)
    return this
}

internal fun Flowable<Throwable>.retryCheckerFlowable(context: Context): Flowable<out Any> {
    // Retries are capped at 16: the error after the last one is rethrown, so the stream ends with
    // it rather than completing. Errors of other kinds rethrow the original throwable.
    return this.zipWith(
        Flowable.range(1, BACKOFF_START_COUNT + 2),
        BiFunction<Throwable, Int, Int> { throwable, attempt ->
            if (attempt > BACKOFF_START_COUNT + 1) throw throwable
            val error = ErrorHandler.generateError(context, throwable)
            // Offline errors always wait the same delay; other retriable errors back off by attempt number
            when {
                error is NoInternetConnectionException -> {
                    // RetryDelay turns 5 into a 32-second wait.
                    5
                }
                error is ProtocolException || error is HttpException -> {
                    // Attempt n waits 2^n seconds: 2 s first, 65536 s on the 16th.
                    attempt
                }
                else -> {
                    throw throwable
                }
            }
        }
    )
        .flatMap(RetryDelay)
}
