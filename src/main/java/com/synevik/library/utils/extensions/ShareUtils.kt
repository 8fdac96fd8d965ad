/*
 * Builds a send intent with optional text and an optional stream URI, wraps it in a chooser titled
 * from a string resource, and starts it as a new task only when some app can handle the send.
 */
package com.synevik.library.utils.extensions

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.synevik.library.R

fun Context.sendTo(
    uri: Uri? = null,
    text: String? = null,
    type: String? = "file/*"
) {
    val shareIntent = Intent(Intent.ACTION_SEND)
    shareIntent.type = type
    if (text != null) shareIntent.putExtra(Intent.EXTRA_TEXT, text)
    if (uri != null) shareIntent.putExtra(Intent.EXTRA_STREAM, uri)

    val title: CharSequence = resources.getString(R.string.hc_send_intent_title)
    val chooser: Intent = Intent.createChooser(shareIntent, title)
    // Checks the inner send intent rather than the chooser, and returns silently when no app can
    // take it.
    if (shareIntent.resolveActivity(packageManager) == null) {
        return
    }
    chooser.apply {
        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a non-activity Context such as an
        // application context.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(chooser, null)
}
