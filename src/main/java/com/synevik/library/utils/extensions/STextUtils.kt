package com.synevik.library.utils.extensions

import android.content.Context
import android.text.Spanned
import android.widget.TextView
import com.synevik.library.utils.text.MarkwonThemeHelper
import io.noties.markwon.MarkwonVisitor
import io.noties.markwon.d
import java.util.Locale
import kotlin.math.ln
import kotlin.math.pow
import org.commonmark.node.w

/**
 * Null text leaves the view untouched; an empty rendered result falls back to the raw string.
 */
internal fun TextView.loadMarkdownText(text: String?, theme: MarkwonThemeHelper) {
    text?.let {
        val textNew = context.loadMarkdownText(theme, text)
        if (textNew.isNotEmpty()) {
            this.text = textNew
        } else this.text = text
    }
}

/**
 * Values below the unit print as bytes, negatives included. Long range keeps exp at most 6, inside
 * the prefix string. 1536 binary gives "1.5 KiB"; 1500 SI gives "1.5 kB".
 */
internal fun Long.toHumanReadableByteCount(si: Boolean): String {
    val unit = if (si) 1000 else 1024
    if (this < unit) return "$this B"
    val exp = (ln(this.toDouble()) / ln(unit.toDouble())).toInt()
    val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + if (si) "" else "i"
    // Locale.ENGLISH keeps '.' as the decimal separator. One decimal place can round up to the
    // next unit's size, e.g. 1048575 binary shows "1024.0 KiB".
    return String.format(Locale.ENGLISH, "%.1f %sB", this / unit.toDouble().pow(exp.toDouble()), pre)
}

/**
 * The renderer is rebuilt on every call, with colours resolved from theme.
 */
fun Context.loadMarkdownText(theme: MarkwonThemeHelper, text: String): Spanned {
    return d
        .a(this)
        .a(object : io.noties.markwon.a() {
            override fun configureTheme(builder: io.noties.markwon.core.a.a_2) {
                builder
                    .g(this@loadMarkdownText.color(theme.codeColor))
                    .e(this@loadMarkdownText.color(theme.codeBgColor))
                    .i(this@loadMarkdownText.color(theme.linkColor))
                    .b(this@loadMarkdownText.color(theme.quoteBlockColor))
                    .c(6)
            }
            override fun configureVisitor(builder: MarkwonVisitor.a) {
                builder.a(
                    w::class.java
                ) { visitor, _ -> visitor.c() }
            }
        })
        .build()
        .a(text)
}
