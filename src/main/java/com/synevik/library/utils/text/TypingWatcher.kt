/*
 * Turns edits in a text field into typing-started, repeated still-typing, typing-stopped and
 * send-enabled signals for a listener. Each afterTextChanged posts a stop check on a Handler, and
 * onTextChanged cancels the pending one first, so the check only runs once edits pause for delay
 * milliseconds. Send state is reported only when the text switches between blank and non-blank.
 */
package com.synevik.library.utils.text

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher

class TypingWatcher(
    private val delay: Long = DELAY,
    private val resendDelay: Long = RESEND_DELAY,
    private val listener: Listener,
) : TextWatcher {

    interface Listener {
        fun onTypingChanged(isTyping: Boolean)
        fun sendEnable(isEnable: Boolean)
    }

    init {
        listener.sendEnable(false)
    }

    private var isTyping = false
    private var isSendEnable = false

    private var lastTextEdit = 0L
    private var startTextEdit = 0L
    private val handler = Handler()

    private val inputFinishChecker = object: Runnable {
        override fun run() {
            // With the default delay of 1000 the threshold is the last edit plus 500 ms, so a
            // check that fires on schedule passes it.
            if (System.currentTimeMillis() > lastTextEdit + delay - 500) {
                isTyping = false
                listener.onTypingChanged(false)
            }
        }
    }

    override fun afterTextChanged(editable: Editable) {
        if (editable.toString().isNotEmpty() && !isTyping) {
            listener.onTypingChanged(true)
        }
        if (!isTyping) {
            startTextEdit = System.currentTimeMillis()
        }
        // With the default 3000, typing that continues past 2500 ms after startTextEdit repeats
        // onTypingChanged(true) and restarts that window.
        if (System.currentTimeMillis() > startTextEdit + resendDelay - 500) {
            startTextEdit = System.currentTimeMillis()
            listener.onTypingChanged(true)
        }
        isTyping = true
        lastTextEdit = System.currentTimeMillis()
        handler.postDelayed(inputFinishChecker, delay)

        if (editable.isBlank() && isSendEnable) {
            isSendEnable = false
            listener.sendEnable(false)
        } else if (editable.isNotBlank() && !isSendEnable) {
            isSendEnable = true
            listener.sendEnable(true)
        }
    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        // Clearing every pending check before afterTextChanged posts a new one leaves at most one
        // scheduled per edit.
        handler.removeCallbacks(inputFinishChecker)
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

    companion object {
        private const val DELAY: Long = 1000 //milliseconds
        private const val RESEND_DELAY: Long = 3000 //milliseconds
    }
}
