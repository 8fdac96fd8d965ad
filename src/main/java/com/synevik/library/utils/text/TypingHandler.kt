/*
 * Tracks which users are currently typing and turns them into a colored "names are typing" text
 * for a listener. Each onNewUser call either starts or restarts a per-user timeout posted on a
 * Handler. When the timeout fires, RemoveRunnable drops that user and notifies the listener again.
 * The text is rebuilt by the delegate from the current users list on every read of
 * agentTypingText.
 */
package com.synevik.library.utils.text

import android.content.Context
import android.os.Handler
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.SparseArray
import androidx.annotation.ColorRes
import androidx.annotation.PluralsRes
import com.synevik.library.R
import com.synevik.library.core.repository.models.socket.TypingUser
import com.synevik.library.utils.extensions.color
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class TypingHandler(
    private val context: Context,
    private val listener: Listener,
    private val delayMillis: Long = DELAY,
    @ColorRes private val textSpanColor: Int? = null
) {
    companion object {
        private const val DELAY = 2000L
    }

    /**
     * Typing events from these ids are ignored entirely by onNewUser.
     */
    private val excludedIds = mutableListOf<Int>()

    /**
     * Used only when exactly one user is typing: if that user is a chat owner, the names are
     * omitted.
     */
    var chatOwnerIds: List<Int> = mutableListOf()

    fun excludeUserId(vararg ids: Int) {
        excludedIds.addAll(ids.toList())
    }

    private val agentTypingText: SpannableString? by TypingTextDelegate()

    interface Listener {
        fun onTypingUsersChanged(result: SpannableString?)
    }

    private val mPluralsTyping = R.plurals.hc_typing

    private fun getQuantityString(@PluralsRes id: Int, quantity: Int = 0): String =
        context.resources.getQuantityString(id, quantity)

    private val typingHandlers = SparseArray<Runnable>()

    private val users = mutableListOf<TypingUser>()

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this class must be
     * created on a thread that has one, typically the main thread.
     */
    private val handler = Handler()

    /**
     * This cancels every pending timeout so no listener callback fires after destruction. The
     * users list and the runnable map are left as they are.
     */
    fun onDestroy() {
        (0 until typingHandlers.size()).forEach { index ->
            handler.removeCallbacks(typingHandlers.valueAt(index))
        }
    }

    private inner class TypingTextDelegate : ReadWriteProperty<Any?, SpannableString?> {

        private var agentTypingText: SpannableString? = null

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: SpannableString?) {
            if (value != null && textSpanColor != null) {
                value.setSpan(
                    ForegroundColorSpan(
                        color(
                            context,
                            textSpanColor
                        )
                    ), 0, value.length, Spanned.SPAN_COMPOSING
                )
            }
            agentTypingText = value
        }

        // Builds "Name1, Name2 <typing>" from the first names of the typing users
        override fun getValue(thisRef: Any?, property: KProperty<*>): SpannableString? {
            if (users.isEmpty()) return null

            val builder = StringBuilder()

            val text: String

            // For a lone chat owner, the plural is requested with quantity 0 and no names are
            // added.
            if (users.size == 1 && chatOwnerIds.contains(users[0].id)) {
                text = getQuantityString(mPluralsTyping, 0)
            } else {
                users.forEachIndexed { index, typingOwner ->
                    val result = typingOwner.name.split(" ").firstOrNull()
                    if (result != null) {
                        builder.append(result)

                        // A comma goes after every name but the last, and a space after each. For
                        // example, users "Anna Lee" and "Bob" give "Anna, Bob " followed by the
                        // plural for 2.
                        if (index != users.size - 1) builder.append(",")
                        builder.append(" ")
                    }
                }
                text = builder.append(getQuantityString(mPluralsTyping, users.size)).toString()
            }

            val string = SpannableString(text)
            if (textSpanColor != null) {
                string.setSpan(
                    ForegroundColorSpan(
                        color(
                            context,
                            textSpanColor
                        )
                    ), 0, text.length, Spanned.SPAN_COMPOSING
                )
            }
            agentTypingText = string

            return string
        }
    }

    fun onNewUser(user: TypingUser?) {
        if (user != null) {
            if (excludedIds.contains(user.id)) return

            // Runnables are keyed by user id. A repeat event reposts the same runnable, pushing
            // removal back. With the default 2000 ms delay, events at 0 and 1500 ms remove the
            // user at 3500 ms.
            val runnable: Runnable? = typingHandlers[user.id]
            if (runnable != null) {
                handler.removeCallbacks(runnable)
                handler.postDelayed(runnable, delayMillis)
            } else {
                val removeRunnable = RemoveRunnable(user)
                typingHandlers.put(user.id, removeRunnable)
                handler.postDelayed(removeRunnable, delayMillis)
                users.add(user)
            }

            // The listener is notified even when only the timer was reset, so it may receive
            // unchanged text.
            listener.onTypingUsersChanged(agentTypingText)
        }
    }


    private inner class RemoveRunnable(private val user: TypingUser) : Runnable {
        override fun run() {
            // The user object removed is the one captured at the first event for that id. Removing
            // the map entry lets a later event start a new timeout.
            users.remove(user)
            typingHandlers.remove(user.id)

            listener.onTypingUsersChanged(agentTypingText)
        }

    }
}
