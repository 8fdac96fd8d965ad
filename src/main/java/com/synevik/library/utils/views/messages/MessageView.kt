/*
 * Rebuilds its rows from the message parts on each setParts call, choosing an image, an underlined
 * video link or a markdown text view per part. Side, theme and emoji flag are read only while rows
 * are built, so they must be set before setParts; changing them later does not restyle existing
 * rows. Taps on links, e-mails, images and videos and long presses all go to one listener, and
 * with none set they do nothing.
 */
package com.synevik.library.utils.views.messages

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.util.AttributeSet
import android.util.Patterns
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.galrovan.library.api.models.video.VideoPreviewModel
import com.synevik.library.core.repository.Repository
import com.synevik.library.core.repository.models.remote.messages.MessagePart
import com.synevik.library.options.design.HCChatAreaTheme
import com.synevik.library.utils.extensions.color
import com.synevik.library.utils.extensions.loadMarkdownText
import com.synevik.library.utils.extensions.loadPreview
import com.synevik.library.utils.text.MarkwonThemeHelper
import java.util.regex.Pattern

/**
 * The body of a text message, one row per part: text parts as markdown with their links and
 * e-mail addresses clickable, image parts as the image, video parts as their link. Colours come
 * from the chat-area theme for the side set by setSide.
 */
class MessageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var isMine = false
    private var onlyEmoji = false
    /**
     * Without a theme the text keeps the TextView default colour, and links fall back to
     * holo_blue_dark.
     */
    private var theme: HCChatAreaTheme? = null
    private var listener: Listener? = null

    init {
        orientation = VERTICAL
    }

    fun setSide(isMine: Boolean) {
        this.isMine = isMine
    }

    fun setTheme(theme: HCChatAreaTheme) {
        this.theme = theme
    }

    fun setOnlyEmoji(onlyEmoji: Boolean) {
        this.onlyEmoji = onlyEmoji
    }

    fun setTextListener(listener: Listener) {
        this.listener = listener
    }

    fun setParts(parts: List<MessagePart>?) {
        // Old rows are removed first; a null or empty list leaves the view empty.
        removeAllViews()
        parts?.forEach { part ->
            val view = when {
                part.type.isImage() -> imageView(part.value)
                part.type.isVideo() -> videoView(part.value)
                else -> textView(part.value)
            }
            // The long press is consumed even with no listener set.
            view.setOnLongClickListener {
                listener?.onTextLongClick()
                true
            }
            addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
    }

    private fun textView(value: String): TextView {
        val textView = styledTextView()
        // The rendered markdown is copied into a mutable builder so that spans can be added and
        // replaced.
        val text = SpannableStringBuilder(context.loadMarkdownText(markwonTheme(), value))
        // The "mailto:" prefix is what linkSpan later checks to route a tap to onEmailClick; web
        // matches get no prefix and keep the text exactly as matched.
        addLinks(text, Patterns.EMAIL_ADDRESS, "mailto:")
        addLinks(text, Patterns.WEB_URL, "")
        // Every URLSpan, from the markdown or just added, is replaced over the same range by a
        // ClickableSpan, so a tap goes to the listener instead of URLSpan's default view intent.
        text.getSpans(0, text.length, URLSpan::class.java).forEach { span ->
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            text.removeSpan(span)
            text.setSpan(linkSpan(span.url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = text
        // LinkMovementMethod makes the ClickableSpans respond to taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
        // Applied after styledTextView's default size, so emoji-only text is shown at 32 sp.
        if (onlyEmoji) textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, EMOJI_TEXT_SIZE_SP)
        return textView
    }

    private fun imageView(url: String): View = AppCompatImageView(context).apply {
        // Keeps the image's aspect ratio while the row wraps its content.
        adjustViewBounds = true
        loadPreview(url)
        setOnClickListener { listener?.onImageClick(url) }
    }

    private fun videoView(url: String): View = styledTextView().apply {
        text = SpannableStringBuilder(url).apply {
            setSpan(UnderlineSpan(), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        setTextColor(context.color(linkColor()))
        setOnClickListener {
            // The preview model, which may be null, reaches the listener only through the video
            // service callback.
            Repository.videoService.loadVideoPreview(url) { model -> listener?.onVideoClick(model) }
        }
    }

    private fun styledTextView() = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP)
        theme?.let {
            setTextColor(context.color(if (isMine) it.outcomingBubbleTextColor else it.incomingBubbleTextColor))
        }
        setLinkTextColor(context.color(linkColor()))
    }

    /**
     * Returns a colour resource id, which context.color resolves wherever it is used.
     */
    private fun linkColor(): Int = theme?.let {
        if (isMine) it.outcomingBubbleLinkColor else it.incomingBubbleLinkColor
    } ?: android.R.color.holo_blue_dark

    /**
     * Without a theme no markdown colours are set and the helper's defaults apply.
     */
    private fun markwonTheme() = MarkwonThemeHelper.build {
        theme?.let {
            link(linkColor())
            code(if (isMine) it.outcomingMarkdownCodeTextColor else it.incomingMarkdownCodeTextColor)
            codeBackground(if (isMine) it.outcomingMarkdownCodeBackgroundColor else it.incomingMarkdownCodeBackgroundColor)
            quoteBlock(if (isMine) it.outcomingBlockQuoteColor else it.incomingBlockQuoteColor)
        }
    }

    /** Marks each match that no link covers yet; emails go first so their domain is not taken as a web link. */
    private fun addLinks(text: SpannableStringBuilder, pattern: Pattern, prefix: String) {
        // Adding spans does not change the text, so the matcher's positions stay valid while links
        // are added.
        val matcher = pattern.matcher(text)
        while (matcher.find()) {
            // A match is skipped when any existing URLSpan overlaps its range, e.g. text already
            // linked by markdown or an e-mail span from the earlier pass.
            if (text.getSpans(matcher.start(), matcher.end(), URLSpan::class.java).isEmpty()) {
                text.setSpan(URLSpan(prefix + matcher.group()), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
    }

    private fun linkSpan(url: String) = object : ClickableSpan() {
        override fun onClick(widget: View) {
            // The prefix is stripped, so onEmailClick gets just the address.
            if (url.startsWith("mailto:")) listener?.onEmailClick(url.removePrefix("mailto:"))
            else listener?.onLinkClick(url)
        }
    }

    interface Listener {
        fun onTextLongClick()
        fun onLinkClick(link: String)
        fun onEmailClick(email: String)
        fun onImageClick(imageUrl: String)
        fun onVideoClick(model: VideoPreviewModel?)
    }

    private companion object {
        const val TEXT_SIZE_SP = 15f
        const val EMOJI_TEXT_SIZE_SP = 32f
    }
}
