/*
 * Holds outgoing message payloads queued while offline and replays them to the listener once the
 * network returns. init starts a polling stream that reads the network state every two seconds.
 * When that state changes from no network to network, it drains the queue. The instance lock
 * guards both queueing and draining. The subscription belongs to the given CompositeDisposable, so
 * disposing that stops the polling.
 */
package com.synevik.library.screens.support_screen.core

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.synevik.library.utils.extensions.bind
import com.synevik.library.utils.extensions.toMillis
import com.synevik.library.utils.extensions.hasNetworkConnection

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

internal class DisconnectionSender(
    private val listener: Listener,
    private val disposables: CompositeDisposable
) {

    private val data = arrayListOf<HashMap<String, Any?>>()
    /**
     * Starts true, so polling must first see no network before any drain happens; a first reading
     * of true triggers nothing.
     */
    private var hasNetwork = true

    val itemCount get() = data.size

    @Synchronized
    fun putMessage(messagesData: HashMap<String, Any?>) {
        // contains uses HashMap equality, so a payload with the same keys and values as a queued
        // one is skipped even if it is a different map.
        if (!data.contains(messagesData)) {
            data.add(messagesData)
        }
    }

    fun init(context: Context) {
        // timer emits once after two seconds and repeat resubscribes when it completes, giving a
        // check about every two seconds; an error ends the stream after printing, and polling does
        // not resume.
        Flowable.timer(2, TimeUnit.SECONDS)
            .flatMap {
                Flowable.just(context.hasNetworkConnection())
            }
            .repeat()
            .subscribe(
                { hasNetworkConnection ->
                    if (hasNetwork != hasNetworkConnection) {
                        hasNetwork = hasNetworkConnection
                        if (hasNetwork) {
                            checkDataToSend()
                        }
                    }
                },
                {
                    it.printStackTrace()
                }
            )
            .bind(disposables)
    }

    // Sends queued messages one after another, each delayed by a further DELAY
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    private fun checkDataToSend() {
        val iterator = data.iterator()
        var ordinalNumber = 1

        while (iterator.hasNext()) {
            val item = iterator.next()

            // Each send is posted to the main thread; with three queued items they run about 400,
            // 800 and 1200 ms later, in queue order.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    // The payload must hold a data map that holds an attributes map; a missing or
                    // differently typed entry makes these casts throw on the main thread.
                    val messageData = item["data"] as HashMap<String, Any?>
                    val attributes: HashMap<String, Any?> =
                        messageData["attributes"] as HashMap<String, Any?>
                    val messageTime =
                        attributes["time"].toString().toMillis("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ")

                    listener.sendMessageData(item, messageTime)
                },
                DELAY * ordinalNumber
            )

            // Items leave the queue as soon as they are scheduled, not when sent, so a later drain
            // does not post them again.
            iterator.remove()
            ordinalNumber++
        }
    }

    internal interface Listener {
        fun sendMessageData(messagesData: HashMap<String, Any?>, sendTimeMillis: Long)
    }

    companion object {
        private const val DELAY = 400L
    }

}
