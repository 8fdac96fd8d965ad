/*
 * Handles Firebase pushes and token refreshes for the chat SDK. A data message without the hc_type
 * key is dropped before anything else happens. Otherwise it is posted as a notification only while
 * the chat fragment is not active, so an open chat suppresses it. In both cases a broadcast on
 * SyneVik.EVENTS reports an unread-count change. A refreshed token is logged in truncated form and
 * handed to Repository.
 */
package com.synevik.library.core

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.synevik.library.core.repository.Repository
import com.synevik.library.screens.support_screen.SyneVikChatFragment
import com.synevik.library.utils.push.HCNotificationCenter
import com.synevik.library.utils.push.HCSocketPush

class HCFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val MESSAGE_TYPE_ID = "hc_type"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        if (remoteMessage.data.isNotEmpty()) {
            // A missing type key ends handling here, so no notification and no unread broadcast
            // are sent for it.
            if (remoteMessage.data[MESSAGE_TYPE_ID] == null) return
            if (!SyneVikChatFragment.isActive()) {
                HCNotificationCenter.init(this)
                HCNotificationCenter.addNotification(this, HCSocketPush(remoteMessage))
            } else {
                Log.d(HELP_CRUNCH_D, "don't show push: isActive")
            }
            sendBroadcast(Intent(SyneVik.EVENTS).apply {
                putExtra(SyneVik.EVENT_TYPE, SyneVik.Event.ON_UNREAD_COUNT_CHANGED)
            })
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 10 characters are logged.
        Log.d(HELP_CRUNCH_D, "token: " + token.take(10) + "...")
        Repository.saveFirebaseToken(token)
    }

}
