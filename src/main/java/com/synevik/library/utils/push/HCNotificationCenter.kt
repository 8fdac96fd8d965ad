package com.synevik.library.utils.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_UPDATE_CURRENT
import android.content.Context
import android.content.Context.NOTIFICATION_SERVICE
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.SparseArray
import androidx.core.app.NotificationCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.synevik.library.R
import com.synevik.library.core.repository.Repository
import com.synevik.library.options.HCOptions
import com.synevik.library.options.design.HCNotificationsTheme
import com.synevik.library.screens.support_screen.SyneVikChatActivity
import com.synevik.library.utils.extensions.asBitmapPlaceholder
import com.synevik.library.utils.extensions.checkAndCreateNotificationChannel
import com.synevik.library.utils.extensions.getPlaceholderText
import java.util.LinkedList

/**
 * Process-wide state: unread messages are kept per chat for as long as the process lives, and each
 * chat gets one notification.
 */
object HCNotificationCenter {
    /**
     * show() posts through this, so init() must run before any notification is shown, or the
     * lateinit access throws.
     */
    private lateinit var notificationManager: NotificationManager

    /**
     * Repository.getChatId() is read once, on first use; later changes to it are not picked up here.
     */
    private val NOTIFICATION_ID by lazy { Repository.getChatId() }

    private const val GROUP_KEY = "key"

    private val issuedMessages = LinkedList<CharSequence>()
    /**
     * Keyed by chatId; a push without a usable chat id lands under 0.
     */
    private val sUnreadMessages = SparseArray<ArrayList<SimpleMessage>>()

    fun addNotification(
        context: Context,
        item: HCSocketPush?,
        options: HCOptions = Repository.getOptions()
    ) {
        if (item == null) return

        issuedMessages.add(item.text.orEmpty())

        // The same list object is stored and then passed to show(), so the inbox lines and the
        // counter cover every unread message of that chat.
        val notFilteredMessagesList: ArrayList<SimpleMessage>? = sUnreadMessages.get(item.chatId)
        val finalMessagesList: ArrayList<SimpleMessage>

        if (notFilteredMessagesList != null) {
            notFilteredMessagesList.add(SimpleMessage(item.authorName, item.text))
            sUnreadMessages.put(item.chatId, notFilteredMessagesList)
            finalMessagesList = notFilteredMessagesList
        } else {
            finalMessagesList = ArrayList()
            finalMessagesList.add(SimpleMessage(item.authorName, item.text))
            sUnreadMessages.put(item.chatId, finalMessagesList)
        }

        val placeholder = options.theme.notificationsTheme.avatarTheme

        // The avatar here is always the text placeholder. Without an avatar theme it uses white
        // text on hc_main_color.
        val placeholderText = item.authorName.getPlaceholderText()
        val textColor = placeholder?.avatarPlaceholderTextColor ?: android.R.color.white
        val backgroundColor = placeholder?.avatarPlaceholderBackgroundColor
            ?: R.color.hc_main_color

        show(
            context = context,
            item = item,
            avatarBitmap = placeholderText.asBitmapPlaceholder(context, textColor, backgroundColor),
            messagesList = finalMessagesList,
            options = options
        )
    }

    @JvmOverloads
    fun hideNotification(context: Context, id: Int, clearUnreadList: Boolean = false) {
        val manager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Clearing drops every chat's list and cancels all notifications from this manager,
        // whatever id is passed. Without clearing, only that chat's list and notification go.
        if (clearUnreadList) {
            sUnreadMessages.clear()
            manager.cancelAll()
        } else {
            sUnreadMessages.delete(id)
            manager.cancel(id)
        }
    }

    fun hideNotifications(context: Context) {
        hideNotification(context, NOTIFICATION_ID, true)
    }

    fun init(context: Context) {
        notificationManager =
            context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        context.checkAndCreateNotificationChannel()
    }


    private fun checkAvatarAndShowNotification(
        context: Context,
        item: HCSocketPush,
        finalMessagesList: ArrayList<SimpleMessage>,
        options: HCOptions
    ) {
        // Either callback ends in show(), so one load posts one notification. A failed avatar load
        // falls back to the same placeholder addNotification uses.
        Glide.with(context)
            .asBitmap()
            .load(item.avatarUrl)
            .apply(RequestOptions.circleCropTransform())
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    bitmap: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    show(context, item, bitmap, finalMessagesList, options)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    val avatarTheme = options.theme.notificationsTheme.avatarTheme

                    val placeholderText = item.authorName.getPlaceholderText()
                    val textColor = avatarTheme?.avatarPlaceholderTextColor
                        ?: android.R.color.white
                    val backgroundColor = avatarTheme?.avatarPlaceholderBackgroundColor
                        ?: R.color.hc_main_color

                    val avatarPlaceholder = placeholderText.asBitmapPlaceholder(context, textColor, backgroundColor)

                    show(context, item, avatarPlaceholder, finalMessagesList, options)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // ignore it
                }
            })
    }

    private fun createInboxStyle(list: ArrayList<SimpleMessage>): NotificationCompat.InboxStyle {
        val inboxStyle = NotificationCompat.InboxStyle()

        for (unreadMessage in list) {
            // A null name or message is printed as the text "null".
            inboxStyle.addLine("${unreadMessage.name}: ${unreadMessage.message}")
        }

        return inboxStyle
    }

    private fun getBuilder(
        context: Context,
        title: String?,
        largeIcon: Bitmap?,
        contentIntent: PendingIntent,
        summaryText: StringBuilder,
        list: ArrayList<SimpleMessage>,
        theme: HCNotificationsTheme
    ): NotificationCompat.Builder {
        val inboxStyle =
            createInboxStyle(list).also { inboxStyle -> inboxStyle.setSummaryText(summaryText) }

        return NotificationCompat.Builder(context, ANDROID_CHANNEL_ID).apply {
            setContentText(summaryText.toString())
            setContentTitle(title)
            setSmallIcon(theme.smallIcon)
            setLargeIcon(largeIcon)
            color = theme.color
            setContentIntent(contentIntent)
            setAutoCancel(true)
            setStyle(inboxStyle)
            // PRIORITY_MAX only affects devices before Android 8; from then on the channel
            // importance decides.
            priority = Notification.PRIORITY_MAX
            // Every notification joins one group. Group summaries stay silent, and the individual
            // notifications alert.
            setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
            setGroup(GROUP_KEY)
        }
    }

    private fun getIntent(context: Context): Intent {
        return Intent(context, SyneVikChatActivity::class.java).also { intent ->
            intent.flags = FLAG_ACTIVITY_BROUGHT_TO_FRONT
        }
    }

    private fun getPendingIntent(context: Context, chatId: Int): PendingIntent {
        // Using chatId as the request code keeps one PendingIntent per chat; FLAG_UPDATE_CURRENT
        // reuses and updates an existing one.
        return PendingIntent.getActivity(
            context,
            chatId,
            getIntent(context),
            FLAG_UPDATE_CURRENT
        )
    }

    internal fun show(
        context: Context,
        item: HCSocketPush,
        avatarBitmap: Bitmap?,
        messagesList: ArrayList<SimpleMessage>,
        options: HCOptions
    ) {
        val theme = options.theme.notificationsTheme
        val pendingIntent = getPendingIntent(context, item.chatId)
        // Example: counter on, 3 messages, no title set gives "(3) Support".
        val additionalText = StringBuilder().apply {
            if (theme.messagesCounterEnabled) {
                append("(")
                    .append(messagesList.size)
                    .append(") ")
            }

            val title = theme.channelTitle
                ?: theme.channelTitleRes?.let(context::getString)
                ?: "Support"

            append(title)
        }

        // The notification title is the newest message text; the summary goes in the content line.
        val builder = getBuilder(
            context,
            item.text,
            avatarBitmap,
            pendingIntent,
            additionalText,
            messagesList,
            theme
        )

        val notification: Notification = builder.build()
        // The chat id is the notification id, so a new push for the same chat replaces its
        // notification.
        notificationManager.notify(item.chatId, notification)
    }

    class SimpleMessage(var name: String?, var message: String?)

    const val ANDROID_CHANNEL_ID = "com.synevik.agent.ANDROID.client"
}
