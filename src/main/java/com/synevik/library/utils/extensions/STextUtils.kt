/*
 * Renders Markdown into styled text for TextViews and formats byte counts for display. The
 * Markdown path builds a Markwon instance with theme colours on every call. It falls back to the
 * raw string when rendering produces nothing.
 */
package com.synevik.library.utils.extensions

import android.content.Context
import android.text.Spanned
import android.widget.TextView
import com.synevik.library.utils.text.MarkwonThemeHelper
import io.noties.markwon.MarkwonVisitor
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.core.MarkwonTheme
import java.util.Locale
import kotlin.math.ln
import kotlin.math.pow
import org.commonmark.node.SoftLineBreak

internal fun TextView.loadMarkdownText(text: String?, theme: MarkwonThemeHelper) {
    text?.let {
        val textNew = context.loadMarkdownText(theme, text)
        // A null text leaves the TextView untouched; an empty rendering shows the source string
        // instead.
        if (textNew.isNotEmpty()) {
            this.text = textNew
        } else this.text = text
    }
}

internal fun Long.toHumanReadableByteCount(si: Boolean): String {
    val unit = if (si) 1000 else 1024
    if (this < unit) return "$this B"
    // exp is the whole number of unit powers, e.g. 1536 with si false gives exp 1, prefix "Ki" and
    // "1.5 KiB", while si true prints "1.5 kB"; below the unit, plain bytes are printed.
    val exp = (ln(this.toDouble()) / ln(unit.toDouble())).toInt()
    val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + if (si) "" else "i"
    return String.format(Locale.ENGLISH, "%.1f %sB", this / unit.toDouble().pow(exp.toDouble()), pre)
}

fun Context.loadMarkdownText(theme: MarkwonThemeHelper, text: String): Spanned {
    return Markwon
        .builder(this)
        .usePlugin(object : AbstractMarkwonPlugin() {
            override fun configureTheme(builder: MarkwonTheme.Builder) {
                builder
                    .codeTextColor(this@loadMarkdownText.color(theme.codeColor))
                    .codeBackgroundColor(this@loadMarkdownText.color(theme.codeBgColor))
                    .linkColor(this@loadMarkdownText.color(theme.linkColor))
                    .blockQuoteColor(this@loadMarkdownText.color(theme.quoteBlockColor))
                    .blockQuoteWidth(6)
            }
            // Soft line breaks inside a paragraph start a new line instead of collapsing to a
            // space.
            override fun configureVisitor(builder: MarkwonVisitor.Builder) {
                builder.on(
                    SoftLineBreak::class.java
                ) { visitor, _ -> visitor.ensureNewLine() }
            }
        })
        .build()
        .toMarkdown(text)
}
