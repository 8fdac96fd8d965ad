/*
 * Shows a video link in a Material bottom sheet. The Builder gathers the texts, colour resources
 * and a Listener; its show() creates a one-use controller that inflates the sheet layout, fills
 * and colours its views and wires the two actions. Copy reports the link on display, while open
 * prefers the play link, and both actions then close the sheet. The shared isVisible flag follows
 * the dialog's show and dismiss callbacks.
 */
package com.galrovan.library.ui.bottom_menu

import android.content.Context
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.synevik.library.R

/**
 * Bottom sheet for a video link: its title, site and link, with "copy link" and "open link"
 * actions reported to the [Listener].
 */
class BottomVideoController private constructor(private val builder: Builder) {

    companion object {
        // Set while a video sheet is shown, cleared when it is dismissed.
        var isVisible = false
    }

    abstract class Listener {
        abstract fun copyLink(link: String)

        abstract fun openLinkIn(link: String)
    }

    class Builder(val context: Context?) {
        internal var hostText: String? = null
        internal var playLink: String? = null
        internal var title: String? = null
        internal var videoUrl: String? = null
        /**
         * These are colour resource ids, not colour values; show() resolves them with
         * ContextCompat.getColor.
         */
        @ColorRes internal var backgroundColor: Int = android.R.color.white
        @ColorRes internal var titleColor: Int = android.R.color.black
        @ColorRes internal var textColor: Int = android.R.color.darker_gray
        /**
         * Optional: with no listener, both actions only close the sheet.
         */
        internal var listener: Listener? = null

        fun setHostText(hostText: String?) = apply { this.hostText = hostText }

        fun setPlayLink(playLink: String?) = apply { this.playLink = playLink }

        fun setTitle(title: String?) = apply { this.title = title }

        fun setVideoUrl(videoUrl: String?) = apply { this.videoUrl = videoUrl }

        fun setBackgroundColor(@ColorRes color: Int) = apply { backgroundColor = color }

        fun setTitleColor(@ColorRes color: Int) = apply { titleColor = color }

        fun setTextColor(@ColorRes color: Int) = apply { textColor = color }

        fun setListener(listener: Listener) = apply { this.listener = listener }

        /**
         * Each call builds a new controller and sheet, so calling it twice shows two sheets; with
         * a null context nothing is shown.
         */
        fun show() = BottomVideoController(this).show()
    }

    private fun show() {
        val context = builder.context ?: return
        val dialog = BottomSheetDialog(context)
        // Inflated without a parent because the dialog takes the view as its content further down.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_gv_video_sheet, null)
        view.setBackgroundColor(ContextCompat.getColor(context, builder.backgroundColor))
        val titleColor = ContextCompat.getColor(context, builder.titleColor)
        val textColor = ContextCompat.getColor(context, builder.textColor)

        view.findViewById<TextView>(R.id.gv_video_title).apply {
            text = builder.title
            setTextColor(titleColor)
            // A blank or missing title or host hides its row instead of leaving an empty line.
            visibility = if (builder.title.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        view.findViewById<TextView>(R.id.gv_video_host).apply {
            text = builder.hostText
            setTextColor(textColor)
            visibility = if (builder.hostText.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        // The link shown and copied is the message's url, or the play link when there is none; if
        // both are null, the url row stays empty.
        val link = builder.videoUrl ?: builder.playLink
        view.findViewById<TextView>(R.id.gv_video_url).apply {
            // The underline covers the whole text, from index 0 to its length.
            text = link?.let { SpannableString(it).apply { setSpan(UnderlineSpan(), 0, length, 0) } }
            setTextColor(textColor)
        }
        view.findViewById<TextView>(R.id.gv_action_copy).apply {
            // The action rows use the title colour, not the text colour.
            setTextColor(titleColor)
            setOnClickListener {
                // The sheet closes even when there is no link or no listener.
                link?.let { builder.listener?.copyLink(it) }
                dialog.dismiss()
            }
        }
        view.findViewById<TextView>(R.id.gv_action_open).apply {
            setTextColor(titleColor)
            // Open prefers the page's play link over the link on display.
            setOnClickListener {
                (builder.playLink ?: link)?.let { builder.listener?.openLinkIn(it) }
                dialog.dismiss()
            }
        }

        dialog.setContentView(view)
        // Set from the show callback, so the flag turns true only once the sheet appears, and
        // false on any dismissal, including the one after an action.
        dialog.setOnShowListener { isVisible = true }
        dialog.setOnDismissListener { isVisible = false }
        dialog.show()
    }
}
