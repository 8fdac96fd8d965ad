package com.synevik.library.core

import android.content.Context
import android.net.Uri

import com.synevik.library.core.repository.Repository
import com.synevik.library.screens.support_screen.core.DisconnectionSender

import io.reactivex.disposables.a

import java.io.File
import java.util.HashMap

/**
 * Also acts as DisconnectionSender's listener, which hands message data and a send time back
 * through sendMessageData.
 */
object SyneVikMessagesSender : DisconnectionSender.Listener {

    private val repository = Repository
    private val disposables = a()
    private var context: Context? = null
    /**
     * Built eagerly with this object and the shared disposables container, so init only has to
     * pass the context.
     */
    private val disconnectionSender = DisconnectionSender(this, disposables)

    fun init(context: Context) {
        disconnectionSender.init(context)
    }

    fun sendMessage(text: String, callback: Callback<Any>?) {
    }

    fun sendMessage(uri: File, callback: Callback<Any>?) {
    }

    fun sendMessage(uri: Uri, callback: Callback<Any>?) {
    }

    override fun sendMessageData(messagesData: HashMap<String, Any?>, sendTimeMillis: Long) {

    }
}
