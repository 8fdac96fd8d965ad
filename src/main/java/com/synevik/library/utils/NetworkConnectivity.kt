/*
 * Checks network connectivity once per subscription through hasNetworkConnection and wraps the
 * answer in RxJava sources. A connected device yields true. An offline device yields an error
 * carrying NoInternetConnectionException, so callers can chain the check ahead of remote work.
 */
package com.synevik.library.utils

import android.content.Context
import com.synevik.library.core.repository.remote.errors.NoInternetConnectionException
import com.synevik.library.utils.extensions.hasNetworkConnection
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.SingleEmitter

object NetworkConnectivity {

    /**
     * Flowable.create runs the check again for each subscriber. When connected, it emits a single
     * true and then completes; the LATEST strategy keeps only the newest value if downstream lags.
     */
    fun getStateFlowable(context: Context): Flowable<Boolean> =
        Flowable.create<Boolean>({ emitter ->
            if (context.hasNetworkConnection()) {
                emitter.onNext(true)
            } else {
                emitter.onError(NoInternetConnectionException(context))
            }
            emitter.onComplete()
        }, BackpressureStrategy.LATEST)

    /**
     * Single variant of the same check: succeeds with true when connected, otherwise fails with
     * NoInternetConnectionException.
     */
    fun getStateSingle(context: Context): Single<Boolean> =
        Single.create { emitter: SingleEmitter<Boolean> ->
            if (context.hasNetworkConnection()) {
                emitter.onSuccess(true)
            } else {
                emitter.onError(NoInternetConnectionException(context))
            }
            emitter.onSuccess(true)
        }
}
