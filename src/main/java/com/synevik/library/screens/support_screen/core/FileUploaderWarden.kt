/*
 * Tracks file-upload states by message time, read from local broadcasts with the UPLOAD_BROADCAST
 * action, and passes the returned message of each completed upload to the listener. create
 * registers the receiver and destroy unregisters it, so the two calls must be paired. Callers read
 * the recorded states through uploadsCount and checkProgress.
 */
package com.synevik.library.screens.support_screen.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.core.repository.models.remote.messages.ResponseSendMessage

internal class FileUploaderWarden(
    private val context: Context,
    private val listener: Listener
) {

    internal interface Listener {
        fun onFileSent(dataItem: DataItem)
    }

    enum class UploadState {
        IN_PROGRESS, FAILED, COMPLETE
    }

    /**
     * Entries are only overwritten, never removed, so a finished upload keeps its last state.
     */
    private val stateMap = HashMap<Long, UploadState>()
    private val fileBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // An intent with no time extra is recorded under key 0.
            val messageTime = intent.getLongExtra("time", 0)
            // Extras are checked in this order, so an intent carrying several markers takes only
            // the first matching state; UPLOAD_RESULT marks an upload as still running.
            if (intent.hasExtra("UPLOAD_RESULT")) {
                stateMap[messageTime] = UploadState.IN_PROGRESS
            } else if (intent.hasExtra("UPLOAD_COMPLETE")) {
                stateMap[messageTime] = UploadState.COMPLETE
                val responseSendMessage =
                    intent.getParcelableExtra<ResponseSendMessage>("message")
                // The state becomes COMPLETE even when the intent carries no message; in that case
                // the listener is not called.
                responseSendMessage?.data?.let {
                    listener.onFileSent(it)
                }
            } else if (intent.hasExtra("UPLOAD_ERROR")) {
                stateMap[messageTime] = UploadState.FAILED
            }
        }
    }

    val uploadsCount: Int
        get() {
            return stateMap.values.count { it == UploadState.IN_PROGRESS }
        }

    fun checkProgress(time: Long): Boolean {
        // Times with no recorded state return false, as do failed and completed uploads.
        return stateMap[time] == UploadState.IN_PROGRESS
    }

    fun create() {
        LocalBroadcastManager.getInstance(context).registerReceiver(
            fileBroadcastReceiver,
            IntentFilter("UPLOAD_BROADCAST")
        )
    }

    fun destroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(fileBroadcastReceiver)
    }
}
