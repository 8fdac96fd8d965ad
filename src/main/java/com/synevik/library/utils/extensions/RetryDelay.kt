/*
 * Turns a retry count into a timer that emits once after 2^count seconds, e.g. count 5 waits 32
 * seconds.
 */
package com.synevik.library.utils.extensions

import io.reactivex.Flowable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit
import kotlin.math.pow

internal object RetryDelay : Function<Int, Flowable<Long>> {
    override fun apply(retryCount: Int): Flowable<Long> {
        return Flowable.timer(2.0.pow(retryCount.toDouble()).toLong(), TimeUnit.SECONDS)
    }
}
