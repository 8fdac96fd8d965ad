/*
 * Sends customer messages to the current chat. Text goes straight out as a request map. A File or
 * Uri is first turned into a local file, uploaded, and then sent as a message built from the
 * upload response. init stores the Context and must run first: while it is null, every send
 * returns without calling the callback. All requests run on the io scheduler, report on the main
 * thread, and are bound to one CompositeDisposable that is shared with the DisconnectionSender,
 * which hands failed text messages back through sendMessageData.
 */
package com.synevik.library.core

import android.content.Context
import android.net.Uri

import com.synevik.library.R
import com.synevik.library.core.repository.Repository
import com.synevik.library.core.repository.local.LocalDataStore
import com.synevik.library.core.repository.remote.errors.ErrorHandler
import com.synevik.library.screens.support_screen.adapters.holders.MessageTypes
import com.synevik.library.screens.support_screen.core.DisconnectionSender
import com.synevik.library.utils.extensions.asRequestBody
import com.synevik.library.utils.extensions.bind
import com.synevik.library.utils.extensions.currentTimeMillis
import com.synevik.library.utils.parsers.MessageParser

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.net.URLEncoder
import java.util.HashMap

import okhttp3.MultipartBody

/**
 * A singleton that passes itself to DisconnectionSender at construction, so that queued messages
 * come back to this object.
 */
internal object SyneVikMessagesSender : DisconnectionSender.Listener {

    private val repository = Repository
    private val disposables = CompositeDisposable()
    private var context: Context? = null
    private val disconnectionSender = DisconnectionSender(this, disposables)

    /**
     * The Context is kept for the object's lifetime and is used for string resources, the cache
     * folder and each ErrorHandler.
     */
    fun init(context: Context) {
        this.context = context
        disconnectionSender.init(context)
    }

    fun sendMessage(text: String, callback: Callback<Any>?) {
        // The temporary message is stamped with the current time and turned into a map. That same
        // map is what gets queued if the send fails.
        val message = MessageParser.createTempMessage(text, MessageTypes.TEXT_CUSTOMER, currentTimeMillis())
        send(message.toMessageData(), callback)
    }

    fun sendMessage(file: File, callback: Callback<Any>?) {
        // The file already exists, so no copying step is needed.
        sendFile(Flowable.just(file), callback)
    }

    /**
     * A content Uri is copied to the cache folder first, under its last path segment.
     */
    fun sendMessage(uri: Uri, callback: Callback<Any>?) {
        val context = context ?: return
        // fromCallable defers the work until subscription, and subscribeOn puts it on the io
        // scheduler. The copy therefore runs off the main thread, and only after canSend has
        // passed.
        sendFile(Flowable.fromCallable {
            if (uri.scheme == null || uri.scheme == "file") return@fromCallable File(uri.path!!)
            // Two uris with the same last segment write to the same cache file. A null input
            // stream makes the !! throw inside the callable, and that error reaches the
            // ErrorHandler.
            File(context.cacheDir, uri.lastPathSegment ?: "file").also { file ->
                context.contentResolver.openInputStream(uri)!!.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
            }
        }, callback)
    }

    /**
     * Uploads the file, then sends the message that carries it.
     */
    private fun sendFile(file: Flowable<File>, callback: Callback<Any>?) {
        // The chat is checked before any copying or upload starts.
        if (!canSend(callback)) return
        val context = context ?: return
        file
            .flatMap {
                // The name is URL-encoded as UTF-8, so "my photo.jpg" is sent as "my+photo.jpg".
                repository.uploadFile(
                    MultipartBody.Part.createFormData("file", URLEncoder.encode(it.name, "utf-8"), it.asRequestBody())
                )
            }
            .flatMap { repository.sendMessage(repository.getChatId(), MessageParser().createMessage(it)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback?.onSuccess(it) }, ErrorHandler(context) { callback?.onError(it.message ?: "") })
            .bind(disposables)
    }

    /**
     * A text that fails to go out waits in the DisconnectionSender queue and is sent again when
     * the network comes back.
     */
    private fun send(messagesData: HashMap<String, Any?>, callback: Callback<Any>?) {
        if (!canSend(callback)) return
        val context = context ?: return
        repository.sendMessage(repository.getChatId(), messagesData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { callback?.onSuccess(it) },
                ErrorHandler(context) {
                    // The map is queued before the callback runs. A resend passes a null callback,
                    // and if it fails this branch queues the map again.
                    disconnectionSender.putMessage(messagesData)
                    callback?.onError(it.message ?: "")
                }
            )
            .bind(disposables)
    }

    /**
     * Messages go to the customer's chat, which exists once the device is registered.
     */
    private fun canSend(callback: Callback<Any>?): Boolean {
        // NONE means no chat id is saved yet. The callback gets a localized error only if a
        // Context is set.
        if (repository.getChatId() != LocalDataStore.NONE) return true
        context?.let { callback?.onError(it.getString(R.string.hc_chat_not_created_error)) }
        return false
    }

    /**
     * The retry entry point for DisconnectionSender. Resends have no callback, so their outcome is
     * not reported to any caller.
     */
    override fun sendMessageData(messagesData: HashMap<String, Any?>, sendTimeMillis: Long) {
        send(messagesData, null)
    }
}
