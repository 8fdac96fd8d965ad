/*
 * Lets keyboards commit rich content. Each new input connection advertises GIF and any-image MIME
 * types and is wrapped so that committed content reaches onCommitContent. That method asks for the
 * read grant when flagged and sends the content URI to sendGif or sendImage by MIME type. It
 * returns true only when the content was handed on; with no listener set, every commit is refused.
 */
package com.synevik.library.utils.views.edit_text

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat

/**
 * Message field that also takes GIFs and images committed by the keyboard (rich content) and hands
 * their content URI to the listener.
 */
class RichEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreateInputConnection(editorInfo: EditorInfo): InputConnection? {
        // When the base connection is null, no MIME types are advertised and no wrapper is made.
        val inputConnection = super.onCreateInputConnection(editorInfo) ?: return null
        // Keyboards read these types from editorInfo to decide whether to offer GIFs or images in
        // this field.
        EditorInfoCompat.setContentMimeTypes(editorInfo, arrayOf(MIME_GIF, MIME_IMAGE))
        return InputConnectionCompat.createWrapper(inputConnection, editorInfo, ::onCommitContent)
    }

    private fun onCommitContent(content: InputContentInfoCompat, flags: Int, opts: android.os.Bundle?): Boolean {
        val listener = listener ?: return false
        // With this flag the URI can be read only after requestPermission; if that throws, false
        // tells the keyboard the content was not taken and the listener is not called.
        if (flags and InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION != 0) {
            try {
                content.requestPermission()
            } catch (e: Exception) {
                return false
            }
        }
        val description = content.description
        val uri = content.contentUri.toString()
        when {
            description.hasMimeType(MIME_GIF) -> listener.sendGif(uri)
            description.hasMimeType(MIME_IMAGE) -> listener.sendImage(uri)
            else -> return false
        }
        return true
    }

    interface Listener {
        fun sendGif(contentUri: String?)
        fun sendImage(contentUri: String?)
    }

    private companion object {
        const val MIME_GIF = "image/gif"
        const val MIME_IMAGE = "image/*"
    }
}
