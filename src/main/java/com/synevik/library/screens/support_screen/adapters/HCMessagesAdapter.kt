package com.synevik.library.screens.support_screen.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.core.repository.models.additional.AgentAvatar
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.options.design.HCChatAreaTheme
import com.synevik.library.screens.support_screen.adapters.holders.AdapterListener
import com.synevik.library.screens.support_screen.adapters.holders.HCBaseMessageHolder
import com.synevik.library.screens.support_screen.adapters.holders.HCFileMessageHolder
import com.synevik.library.screens.support_screen.adapters.holders.HCImageMessageHolder
import com.synevik.library.screens.support_screen.adapters.holders.HCPosition
import com.synevik.library.screens.support_screen.adapters.holders.HCProgressViewHolder
import com.synevik.library.screens.support_screen.adapters.holders.HCSystemMessageHolder
import com.synevik.library.screens.support_screen.adapters.holders.HCTextMessageHolder
import com.synevik.library.screens.support_screen.adapters.holders.HCVideoMessageHolder
import com.synevik.library.screens.support_screen.adapters.holders.MessageTypes
import com.synevik.library.utils.extensions.getPx
import com.synevik.library.utils.extensions.sameDateAs

/**
 * Adapter for the SyneVik support chat items.
 * Binds [DataItem] items to message holders and notifies the listener about the first agent message.
 */
internal class HCMessagesAdapter(
        context: Context,
        private val listener: AdapterListener,
        private val chatAreaTheme: HCChatAreaTheme,
        private val isBrandingEnabled: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Inflater is used for inflating chat items.
     */
    private val inflater by lazy { LayoutInflater.from(context) }

    /**
     * Layouts controller is used for providing layouts by views types depending on layout direction.
     */
    private val layoutsController = LtrController(context)

    /**
     *  Current chat item messages.
     */
    val items = mutableListOf<DataItem>()

    /**
     * Indicator to know if footer is added or not.
     * If the footer is added the progress bar is shown at the bottom of the list.
     */
    private var footerAdded = false

    /**
     * Shows last message id.
     */
    var lastMessageId: Int? = null

    /**
     * Footer position indicates the position where shows the progress bar.
     * If the footer is added the progress bar is shown at the bottom of the list.
     */
    private var footerPosition: Int? = null

    /**
     * Indicates whether the listener should be notified about the next agent message.
     */
    var shouldSignalAboutAgent = true

    /**
     * Adds a new message at the start of the list.
     */
    private fun addMessage(message: DataItem) {
        // Index 0 holds the newest message, so a new one goes to the front.
        items.add(0, message)
        notifyDataSetChanged()
    }

    /**
     * Adds all items to list at once.
     * If it's updating the set of items is added to the top of the list
     * else the set is added to the bottom.
     */
    fun addAll(messages: List<DataItem>, isUpdating: Boolean = false) {
        // Newest first, matching the list order; a batch with times 300, 100, 200 becomes 300,
        // 200, 100.
        val sortedMessages = messages.sortedByDescending { it.attributes.timeMillis }
        if (isUpdating) {
            // Update batches are newer than what is shown and go on top; history pages are older
            // and go after the current oldest item.
            items.addAll(0, sortedMessages)
        } else {
            // Only history pages change lastMessageId.
            saveLastId(sortedMessages)
            items.addAll(sortedMessages)
        }
        // An empty batch turns signalling back on; any message in the batch not marked mine turns
        // it off until addAll runs again.
        val firstAgentMsg = sortedMessages.firstOrNull { !it.attributes.isMine }
        shouldSignalAboutAgent = firstAgentMsg == null
        notifyDataSetChanged()
    }

    /**
     * Adds the loading item to the list.
     * Nothing is added if the footer is already added - the footer is the loading item.
     */
    fun addLoadingFooter(action: (() -> Unit)? = null) {
        if (footerAdded) {
            return
        }
        // Read before the add, so it equals the index the footer lands at; with 5 items the footer
        // sits at index 5.
        footerPosition = itemCount
        items.add(DataItem().apply {
            this.attributes.viewType = MessageTypes.LOADING
        })
        val itemInsertionPosition = footerPosition
        if (itemInsertionPosition != null) {
            notifyItemInserted(itemInsertionPosition)
        }
        footerAdded = true
        // The callback runs only when a footer was actually added.
        action?.invoke()
    }

    /**
     * Tries to find the message with first actual id from API.
     *
     * @return [DataItem.id] if the message exists otherwise null.
     */
    fun getFirstMessageId(): Int? {
        // Ids of zero or below are skipped; index 0 is newest, so this returns the newest message
        // with a positive id.
        return items.firstOrNull { it.id > 0 }?.id
    }


    override fun getItemCount() = items.size

    override fun getItemId(index: Int): Long {
        return items[index].id.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].attributes.viewType.value
    }

    /**
     * Collects the leading messages which are not read and whose author is not me,
     * then marks them as read.
     *
     * @return ids of uneard messages.
     */
    fun getLastNotMyMessagesIds(): List<Int> {
        // Only the unbroken run from the newest message counts; it ends at the first message that
        // is mine or whose isRead is not exactly false.
        val notMyMessages = items.takeWhile {
            !it.attributes.isMine && it.attributes.isRead == false
        }
        val ids = ArrayList<Int>(notMyMessages.size)
        for (dataItem in notMyMessages) {
            ids.add(dataItem.id)
        }
        if (ids.isNotEmpty()) {
            // The run is a prefix of items, so the first ids.count() entries are exactly the
            // collected ones; a second call then returns an empty list.
            repeat(ids.count()) {
                items[it].attributes.isRead = true
            }
        }
        return ids
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
        val currentItem = items[index]
        // System messages are bound without date, grouping or margins.
        if (holder is HCSystemMessageHolder) {
            holder.bind(currentItem)
        } else {
            // index + 1 is the older neighbour and index - 1 the newer one; both are null at the
            // ends of the list.
            val precedingMsgData = items.getOrNull(index + 1)
            // The date is shown when this message falls on a different day than the one just
            // older.
            val shouldShowDate = !currentItem.attributes.timeMillis.sameDateAs(precedingMsgData?.attributes?.timeMillis)
            val followingMsgData = items.getOrNull(index - 1)

            val isContinuousWithPrecedingMsg = isContinuous(currentItem, precedingMsgData)
            val isContinuousWithFollowingMsg = isContinuous(followingMsgData, currentItem)

            // For three same-author, same-day messages at indices 2, 1, 0, index 2 gets FIRST, 1
            // gets MIDDLE and 0 gets LAST.
            val position = when {
                !isContinuousWithPrecedingMsg && !isContinuousWithFollowingMsg -> {
                    HCPosition.SINGLE
                }
                !isContinuousWithPrecedingMsg && isContinuousWithFollowingMsg -> {
                    HCPosition.FIRST
                }
                isContinuousWithPrecedingMsg && isContinuousWithFollowingMsg -> {
                    HCPosition.MIDDLE
                }
                isContinuousWithPrecedingMsg && !isContinuousWithFollowingMsg -> {
                    HCPosition.LAST
                }
                else -> {
                    HCPosition.SINGLE
                }
            }

            if (holder is HCBaseMessageHolder) {
                holder.bind(currentItem, shouldShowDate, position)
                setMargins(holder.itemView, position, index)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val messageType = MessageTypes.from(viewType)
        val view = inflateView(parent, messageType)
        return when {
            messageType.isText() -> {
                HCTextMessageHolder(view, chatAreaTheme, listener)
            }
            messageType.isVideo() -> {
                HCVideoMessageHolder(view, chatAreaTheme, listener)
            }
            messageType.isImage() -> {
                HCImageMessageHolder(view, chatAreaTheme, listener)
            }
            messageType.isFile() -> {
                HCFileMessageHolder(view, chatAreaTheme, listener)
            }
            // Unknown types (NONE) get the system row layout, so they are bound as system rows.
            messageType.isSystem() || messageType == MessageTypes.NONE -> {
                HCSystemMessageHolder(view, chatAreaTheme)
            }
            else -> {
                // LOADING gets a progress holder.
                HCProgressViewHolder(view, chatAreaTheme)
            }
        }
    }

    /**
     * Gets index of the item which is the same message.
     * @see [DataItem.sameAs]
     *
     * @return the index of item or -1 if the item doesn't exists
     */
    private fun indexOfMessage(message: DataItem): Int {
        var index = -1
        for (item in items) {
            // index lags one behind the loop until a match, so ++index is the position of the
            // first match.
            if (item.sameAs(message)) {
                return ++index
            }
            index++
        }
        return -1
    }

    /**
     * Creates a new view by given type: inflates the parent layout and
     * inflates the child layout into its FrameLayout #content_stub, if present.
     *
     * @return inflated view.
     */
    private fun inflateView(parent: ViewGroup, viewType: MessageTypes): View {
        val childLayout = layoutsController.getLayoutChildByType(viewType)
        val parentLayout = layoutsController.getLayoutParentByType(viewType)
        // attachToRoot is false because RecyclerView attaches the returned view itself.
        val view = inflater.inflate(parentLayout, parent, false)
        val stubFr = view.findViewById<FrameLayout>(R.id.content_stub)
        // Without content_stub the child layout is never inflated and the parent is used alone.
        if (null != stubFr) {
            // Inflated against the stub so its layout params come from the stub, then added by
            // hand.
            val child = inflater.inflate(childLayout, stubFr, false)
            stubFr.addView(child)
        }
        return view
    }

    /**
     * Checks to know is current message continuous with preceding message or not.
     *
     * Compares the messages by author name, sender and date.
     * */
    private fun isContinuous(currentMsgData: DataItem?, precedingMsgData: DataItem?): Boolean {
        val currentMsgAttrs = currentMsgData?.attributes
        val precedingMsgAttrs = precedingMsgData?.attributes
        // Both must exist, share authorName and from, and fall on the same day; a null neighbour
        // ends the group.
        return currentMsgAttrs != null &&
                precedingMsgAttrs != null &&
                currentMsgAttrs.authorName == precedingMsgAttrs.authorName &&
                currentMsgAttrs.from == precedingMsgAttrs.from &&
                currentMsgAttrs.timeMillis.sameDateAs(precedingMsgAttrs.timeMillis)
    }

    /**
     * Adds the new message or updates the same existing one.
     * Notifies the listener about the first agent message.
     *
     * @return Boolean which indicates to know was the message added or updated.
     * Result 'true' means the message is added as the new item otherwise 'false'
     * indicates that the same existing message was updated.
     */
    fun onNewMessage(message: DataItem): Boolean {
        val updatingItemIndex = indexOfMessage(message)
        val containsMessage = updatingItemIndex >= 0
        if (containsMessage) {
            updateMessage(updatingItemIndex, message)
        } else {
            addMessage(message)
        }
        // Fires at most once until addAll resets the flag, and also when the message only replaced
        // an existing one.
        if (shouldSignalAboutAgent && !message.attributes.isMine) {
            listener.onGotAgentMessage(AgentAvatar(message.attributes.agentId, message.attributes.authorName, message.attributes.avatarFixed))
            shouldSignalAboutAgent = false
        }
        return !containsMessage
    }

    /**
     * Removes loading item at footer position.
     *
     * @see [footerPosition]
     */
    fun removeLoadingFooter() {
        // Messages added on top since the footer was added have moved it, so it is looked up. Without
        // a footer nothing changes and footerAdded keeps its value.
        val footerPosition = items.indexOfFirst { it.attributes.viewType.isLoading() }
        if (footerPosition < 0) {
            return
        }
        items.removeAt(footerPosition)
        notifyItemRemoved(footerPosition)
        // The neighbouring item was bound with the footer as a neighbour, so it is rebound to
        // recompute its date and grouping.
        notifyItemChanged(footerPosition - 1)
        footerAdded = false
    }

    /**
     * Saves the id of the last message at given list, or null if it isn't an actual id.
     */
    private fun saveLastId(messages: List<DataItem>) {
        if (messages.isEmpty()) {
            return
        }
        // The batch is newest first, so last() is its oldest message.
        messages.last().apply {
            // A non-positive id is not an actual id and clears lastMessageId.
            lastMessageId = if (this.id > 0) {
                this.id
            } else {
                null
            }
        }
    }

    /**
     * Sets the top and bottom margin to the item view depending on POSITION.
     * For POSITION [HCPosition.MIDDLE] and [HCPosition.LAST], a small top margin is set.
     * Otherwise a large top margin is set.
     * For the first item in the list, a bottom margin depending on the branding label is set.
     */
    private fun setMargins(view: View, itemPosInGroup: HCPosition, itemPosInList: Int) {
        val context = view.context
        // Only index 0, the newest message, gets a bottom margin, sized by whether the branding
        // label is shown.
        val btmMargin = if (isBrandingEnabled && itemPosInList == 0) {
            context.getPx(R.dimen.hc_branding_height_plus)
        } else if (!isBrandingEnabled && itemPosInList == 0) {
            context.getPx(R.dimen.hc_branding_height_hided)
        } else {
            0
        }
        val topMargin = when (itemPosInGroup) {
            HCPosition.MIDDLE, HCPosition.LAST -> {
                context.getPx(R.dimen.hc_messages_top_margin_group)
            }
            else -> {
                context.getPx(R.dimen.hc_messages_top_margin_other_group)
            }
        }

        (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
            setMargins(0, topMargin, 0, btmMargin)
        }

        // Reassigning the same params makes the view request a new layout so the changed margins
        // take effect.
        view.layoutParams = view.layoutParams
    }

    /**
     * Replaces the message at given index and refreshes the data set.
     */
    private fun updateMessage(existingIndex: Int, item: DataItem) {
        // The message keeps its current slot even if its time changed.
        items[existingIndex] = item
        notifyDataSetChanged()
    }

    /**
     * Removes message at current adapter.
     * @see [DataItem.sameAs]
     *
     */
    fun removeMessage(message: DataItem) {
        val existingIndex = indexOfMessage(message)
        // A message with no match is ignored.
        if (existingIndex >= 0) {
            items.removeAt(existingIndex)
            notifyDataSetChanged()
        }
    }
}
