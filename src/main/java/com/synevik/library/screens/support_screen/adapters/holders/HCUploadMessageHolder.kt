/*
 * Adds upload progress to message holders. When bound to the user's own message, the holder
 * registers a local receiver on UPLOAD_BROADCAST and matches each intent to its message by
 * comparing the intent's time extra with sendTimeMillis. A matching UPLOAD_RESULT updates the
 * circular progress; UPLOAD_COMPLETE marks the holder done, unregisters it and hides the progress;
 * UPLOAD_ERROR shows retry in place of cancel. Cancel is passed to the AdapterListener, and retry
 * restarts UploadWorker with the same send time. Subclasses can override the open hooks and read
 * or set the flags through the protected accessors.
 */
package com.synevik.library.screens.support_screen.adapters.holders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.synevik.library.R
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.options.design.HCChatAreaTheme
import com.synevik.library.utils.extensions.gone
import com.synevik.library.utils.extensions.visible
import com.synevik.library.utils.extensions.visibleOrGone
import com.synevik.library.utils.upload.UploadWorker
import com.synevik.library.utils.views.HCCircularProgressBar

abstract class HCUploadMessageHolder(
    view: View,
    chatAreaTheme: HCChatAreaTheme,
    private val listener: AdapterListener
) : HCBaseMessageHolder(view, chatAreaTheme, listener) {
    private val progressContainer: View = view.findViewById(R.id.hc_progress_bar_container)
    private val progressBar: HCCircularProgressBar = view.findViewById(R.id.hc_progress_bar)
    private val actionCancel: AppCompatImageButton = view.findViewById(R.id.hc_action_cancel)
    private val actionRetry: AppCompatImageButton = view.findViewById(R.id.hc_action_retry)

    /**
     * Time extra of the latest broadcast received; stays 0 until one arrives.
     */
    private var intentTime: Long = 0L
    private var isSameHolder: Boolean = false
    private var isProgressVisibleValue: Boolean = false
    private var isCompleted: Boolean = false

    /**
     * A send time of 0 never matches. For example, intentTime 42 and sendTimeMillis 42 give
     * isSameHolder true, and progress stays visible until isCompleted is set.
     */
    private fun refreshHasProgress() {
        isSameHolder = messageData.attributes.sendTimeMillis != 0L
                && intentTime == messageData.attributes.sendTimeMillis
        isProgressVisibleValue = isSameHolder && !isCompleted
    }

    private val fileBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // Every broadcast overwrites intentTime, including broadcasts for other messages, so
            // the match reflects only the latest intent.
            intentTime = intent.getLongExtra("time", 0L)
            refreshHasProgress()
            if (intent.hasExtra("UPLOAD_RESULT")) {
                if (isSameHolder) {
                    // The extra is a fraction that onProgressChanged scales to a percentage; it
                    // defaults to 0.5 if the value is unreadable.
                    val progressPercent = intent.getFloatExtra("UPLOAD_RESULT", 0.5f)
                    onProgressChanged(progressPercent)
                }
            } else if (intent.hasExtra("UPLOAD_COMPLETE")) {
                if (isSameHolder) {
                    isCompleted = true
                    // The receiver is removed before the refresh; because isCompleted is now true,
                    // the refresh clears the visible-progress flag.
                    unsubscribeUpload()
                    refreshHasProgress()
                    onSuccess()
                }
            } else if (intent.hasExtra("UPLOAD_ERROR")) {
                if (isSameHolder) {
                    refreshHasProgress()
                    onFailure()
                }
            }
        }
    }


    private fun subscribeUpload() {
        // Messages that are not the user's own never register, so they receive no upload
        // broadcasts.
        if (!messageData.attributes.isMine) return

        LocalBroadcastManager.getInstance(itemView.context)
            .registerReceiver(fileBroadcastReceiver, IntentFilter("UPLOAD_BROADCAST"))
    }

    fun unsubscribeUpload() {
        LocalBroadcastManager.getInstance(itemView.context).unregisterReceiver(fileBroadcastReceiver)
    }

    override fun bind(messageData: DataItem, isNewDay: Boolean, positionInGroup: HCPosition) {
        super.bind(messageData, isNewDay, positionInGroup)
        subscribeUpload()

        refreshHasProgress()
        // Visibility at bind time comes from the combined check in isProgressVisible, not only
        // from earlier broadcasts.
        progressContainer.visibleOrGone(isProgressVisible())

        actionCancel.setOnClickListener {
            cancelUpload()
        }

        actionRetry.setOnClickListener {
            retryUpload()
        }
    }

    open fun onProgressChanged(progress: Float) {
        progressContainer.visible()
        // A fraction of 0.25 sets the bar to 25.
        progressBar.setProgress(progress * 100)
    }

    open fun onSuccess() {
        progressContainer.gone()
        listener.onUploadComplete()
    }

    // The container stays, with retry in place of cancel.
    open fun onFailure() {
        progressContainer.visible()
        actionCancel.gone()
        actionRetry.visible()
    }

    // Uploads the kept local file again under the same send time, so the broadcasts still match.
    open fun retryUpload() {
        // Without a kept temp path, retry does nothing and the buttons stay as they are.
        val path = messageData.attributes.messageFile?.tempPath ?: return
        actionRetry.gone()
        actionCancel.visible()
        UploadWorker.start(path, messageData.attributes.sendTimeMillis)
    }

    open fun cancelUpload() {
        listener.cancelUpload(messageData.attributes.sendTimeMillis)
    }

    /**
     * True when a local temp file is kept, or a matching broadcast arrived before completion, or
     * the listener reports progress for a non-zero send time.
     */
    protected fun isProgressVisible(): Boolean =
        messageData.attributes.messageFile?.tempPath != null || isProgressVisibleValue
                || (messageData.attributes.sendTimeMillis != 0L
                && listener.isProgressVisible(messageData.attributes.sendTimeMillis))

    protected fun isCompleted(): Boolean = isCompleted

    protected fun setSameHolder(value: Boolean) {
        isSameHolder = value
    }

    protected fun isSameHolder(): Boolean = isSameHolder

    protected fun setCompleted(value: Boolean) {
        isCompleted = value
    }
}
