/*
 * Binds the parts that every chat message row shares: the day header, author name, bubble colour,
 * sent-status icon, time, avatar with online dot, and the bubble corners that its position in the
 * group enables. Subclasses override bind and must call it first, because it stores the DataItem
 * that the long-press menu from attachMenu later reads. bind sets visibility in a fixed order:
 * setAvatarVisibility decides whether the avatar container shows, and checkAvatarToSet loads an
 * avatar only when that container is visible and the message is last or single in its group.
 */
package com.synevik.library.screens.support_screen.adapters.holders

import android.graphics.Color
import android.view.View
import android.widget.Space
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.core.repository.Repository
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.core.repository.models.remote.messages.MessageModel
import com.synevik.library.options.design.HCChatAreaTheme
import com.synevik.library.options.design.HCTheme
import com.synevik.library.utils.extensions.getColor
import com.synevik.library.utils.extensions.getPlaceholderText
import com.synevik.library.utils.extensions.gone
import com.synevik.library.utils.extensions.invisible
import com.synevik.library.utils.extensions.isToday
import com.synevik.library.utils.extensions.isVisible
import com.synevik.library.utils.extensions.isYesterday
import com.synevik.library.utils.extensions.loadAvatar
import com.synevik.library.utils.extensions.tintRes
import com.synevik.library.utils.extensions.toStrDate
import com.synevik.library.utils.extensions.visible
import com.synevik.library.utils.extensions.visibleOrGone
import com.synevik.library.utils.views.RoundCornerLayout
import com.synevik.library.utils.views.avatar_view.HCAvatarViewThemed
import com.synevik.library.utils.views.avatar_view.HCOnlineView

@Suppress("RedundantModalityModifier")
open class HCBaseMessageHolder(
    view: View,
    private val chatAreaTheme: HCChatAreaTheme,
    private val listener: AdapterListener?
) : RecyclerView.ViewHolder(view) {

    /**
     * Set at the start of each bind, and reading it before the first bind throws, so listeners
     * attached by attachMenu depend on bind having run.
     */
    protected lateinit var messageData: DataItem

    private val systemText: TextView = view.findViewById(R.id.hc_date_text)
    private val shortNameContainer: View = view.findViewById(R.id.hc_ic_container)
    /**
     * Nullable because a layout may lack this view, and every use goes through a safe call.
     */
    private val textTime: TextView? = view.findViewById(R.id.hc_text_group_chat_time)
    private val avatarImage: HCAvatarViewThemed = view.findViewById(R.id.hc_avatar)
    private val cardGroupChatMessage: RoundCornerLayout = view.findViewById(R.id.hc_card_group_chat_message)
    private val onlineStatus: HCOnlineView = view.findViewById(R.id.hc_online_status)
    private val noAvatarSpace: View = view.findViewById(R.id.no_avatar_space)
    private val messageContainer = view.findViewById<View>(R.id.hc_group_chat_message_container)
    private val sentStatusImage = view.findViewById<AppCompatImageView>(R.id.hc_sent_status)
    private val updatedStatusImage = view.findViewById<AppCompatImageView>(R.id.hc_updated_status)
    private val authorName = view.findViewById<TextView>(R.id.hc_text_author)
    /**
     * Optional in the layout like textTime, so it is used only through safe calls.
     */
    private val nameSpace = view.findViewById<Space?>(R.id.name_space)

    /**
     * Resource flag that reverses which side counts as the customer group when bind chooses
     * corners.
     */
    private val direction = itemView.context.resources.getBoolean(R.bool.hc_direction)

    /**
     * Read from the repository options on first use and then kept for the life of this holder.
     */
    private val hcTheme: HCTheme by lazy { createHcTheme() }

    private fun createHcTheme(): HCTheme = Repository.getOptions().theme

    /**
     * Does nothing unless bind has already made the avatar container visible. The online dot shows
     * only when a listener exists and reports the agent as online, so a null listener hides it.
     */
    private fun checkAvatarToSet(message: MessageModel) {
        if (shortNameContainer.isVisible()) {
            setAvatar(
                    avatarImage,
                    message.avatarFixed,
                    message.authorName
            )

            if (listener?.isAgentOnline(message.agentId) == true) {
                onlineStatus.show()
            } else {
                onlineStatus.hide()
            }
        }
    }



    /**
     * Incoming messages show the coloured author name and keep the spacer only for agent images.
     * Own messages never show the name, and they keep the spacer except for customer images.
     */
    private fun setAuthorNameParams(isMineMessage: Boolean, message: MessageModel) {
        if (!isMineMessage) {
            authorName.visible()
            authorName.text = message.authorName
            authorName.setTextColor(itemView.getColor(chatAreaTheme.authorNameColor))

            when (message.viewType) {
                MessageTypes.IMAGE_AGENT -> {
                    nameSpace?.visible()
                }
                else -> {
                    nameSpace?.gone()
                }
            }
        } else {
            if (message.viewType != MessageTypes.IMAGE_CUSTOMER) {
                authorName.gone()
                nameSpace?.visible()
            } else {
                authorName.gone()
                nameSpace?.gone()
            }
        }
    }

    /**
     * The placeholder text and theme are applied before any load, so a null or blank avatar URL
     * leaves the placeholder showing.
     */
    private fun setAvatar(avatarImage: HCAvatarViewThemed?, avatar: String?, placeholder: String?) {
        avatarImage?.apply {

            placeholderText = placeholder.getPlaceholderText()
            attachWithHcTheme(hcTheme)

            visible()

            avatar?.let {
                if (it.isNotBlank()) {
                    loadAvatar(it)
                }
            }
        }
    }

    /**
     * side receives isMineMessage. Incoming messages, and any message when the customer avatar is
     * enabled, keep an avatar slot: it is visible for the last or single message of a group and
     * invisible, keeping its width, for first and middle ones. Own messages with the avatar off
     * drop the slot and show the spacer instead.
     */
    private fun setAvatarVisibility(
            isAvatarVisible: Boolean,
            positionInGroup: HCPosition,
            side: Boolean
    ) {
        if (isAvatarVisible || !side) {
            noAvatarSpace.gone()
            when (positionInGroup) {
                HCPosition.FIRST, HCPosition.MIDDLE -> shortNameContainer.invisible()
                HCPosition.LAST, HCPosition.SINGLE -> shortNameContainer.visible()
                else -> Unit
            }
        } else {
            shortNameContainer.gone()
            noAvatarSpace.visible()
        }
    }


    private fun setThemeParams(message: MessageModel, isMineMessage: Boolean) {
        // Emoji-only messages get no bubble colour on either side.
        val bgColor = when {
            message.isOnlyEmoji -> Color.TRANSPARENT
            isMineMessage -> itemView.getColor(chatAreaTheme.outcomingBubbleColor)
            else -> itemView.getColor(chatAreaTheme.incomingBubbleColor)
        }

        messageContainer.setBackgroundColor(bgColor)

        chatAreaTheme.systemMessageColor?.let {
            systemText.setTextColor(itemView.getColor(it))
        }

        if (isMineMessage) {
            // The when has no else branch, so it covers every SentStatus value, and a new value
            // fails to compile here until it gets an icon.
            val statusImage = when (message.sentStatus) {
                MessageModel.SentStatus.SENT -> R.drawable.hc_ic_done
                MessageModel.SentStatus.READ -> R.drawable.hc_ic_done_all
                MessageModel.SentStatus.WAITING -> R.drawable.hc_ic_watch_later
            }

            sentStatusImage.setImageResource(statusImage)
        }

        // The time colour also tints both status icons, and with no colour set they are left as
        // they are.
        chatAreaTheme.timeTextColor?.let {
            textTime?.setTextColor(itemView.getColor(it))
            sentStatusImage.tintRes(it)
            updatedStatusImage.tintRes(it)
        }

        // Falls back to white when the theme has no background colour.
        onlineStatus.setNewColors(
            android.R.color.black,
            chatAreaTheme.backgroundColor ?: android.R.color.white,
            R.color.hc_color_online_bg
        )
    }

    /**
     * The listener reads messageData when the press happens, so a recycled holder reports the
     * message it is bound to at that moment.
     */
    protected fun attachMenu(vararg view: View) {
        view.forEach {
            it.setOnLongClickListener {
                listener?.onLongClick(messageData)
                true
            }
        }
    }

    @CallSuper
    open fun bind(
            messageData: DataItem,
            isNewDay: Boolean,
            positionInGroup: HCPosition
    ) {
        // Stored first, so the code below and any later clicks see the new item.
        this.messageData = messageData
        val message = messageData.attributes

        val isMineMessage = message.isMine

        systemText.run {
            if (isNewDay) {
                // Example: a message from today shows the localized today string, and an older one
                // is formatted with weekday, month, day and year by the pattern.
                text = when {
                    message.timeMillis.isToday() -> itemView.context.getString(R.string.hc_today)
                    message.timeMillis.isYesterday() -> itemView.context.getString(R.string.hc_yesterday)
                    else -> message.timeMillis.toStrDate("EEE, MMM d, yyyy")
                }
            }

            visibleOrGone(isNewDay)
        }


        // This class always hides the updated-status icon, and the sent icon shows only on own
        // messages.
        updatedStatusImage.gone()
        sentStatusImage.visibleOrGone(isMineMessage)

        // Example: with direction false, an own message gives false and an incoming one gives
        // true. With direction true it is the reverse.
        val isInCustomerGroup = if (direction) isMineMessage else !isMineMessage
        setAuthorNameParams(isMineMessage, message)

        // A missing avatar theme counts as the customer avatar being hidden.
        val isCustomerAvatarVisible = chatAreaTheme.avatarTheme?.isCustomerAvatarVisible ?: false

        setThemeParams(message, isMineMessage)

        textTime?.text = message.timeFormatted

        // Must run before the position switch below, because checkAvatarToSet tests the visibility
        // set here.
        setAvatarVisibility(
            isCustomerAvatarVisible,
            positionInGroup,
            isMineMessage
        )

        // First and single enable both top corners, last and single enable both bottom corners,
        // and each remaining corner is enabled only on the side that isInCustomerGroup picks.
        // Example: MIDDLE with isInCustomerGroup true enables only topStart and bottomStart.
        when (positionInGroup) {
            HCPosition.FIRST -> {
                cardGroupChatMessage.setCornerEnabled(
                    topStart = true,
                    topEnd = true,
                    bottomStart = isInCustomerGroup,
                    bottomEnd = !isInCustomerGroup
                )
            }
            HCPosition.MIDDLE -> {
                cardGroupChatMessage.setCornerEnabled(
                    topStart = isInCustomerGroup,
                    topEnd = !isInCustomerGroup,
                    bottomStart = isInCustomerGroup,
                    bottomEnd = !isInCustomerGroup
                )
            }
            HCPosition.LAST -> {
                checkAvatarToSet(message)
                cardGroupChatMessage.setCornerEnabled(
                    topStart = isInCustomerGroup,
                    topEnd = !isInCustomerGroup,
                    bottomStart = true,
                    bottomEnd = true
                )
            }
            HCPosition.SINGLE -> {
                checkAvatarToSet(message)
                cardGroupChatMessage.setCornerEnabled(
                    topStart = true,
                    topEnd = true,
                    bottomStart = true,
                    bottomEnd = true
                )
            }
            else -> Unit
        }

        // The bubble always gets the long-press menu, and subclasses add further views through
        // attachMenu.
        attachMenu(cardGroupChatMessage)
    }
}
