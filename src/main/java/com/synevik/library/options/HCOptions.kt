/*
 * Bundles the library's settings for allowed file extensions, the pre-chat form and the theme into
 * one value object, built through a fluent Builder or the companion build block. The builder
 * starts with a default pre-chat form and theme and no extensions, and each setter replaces one
 * value and returns the same builder for chaining. equals and hashCode are written by hand so that
 * two options whose extension arrays hold equal elements count as equal.
 */
package com.synevik.library.options

import com.synevik.library.options.design.HCTheme
import com.synevik.library.options.files.FileExtension

data class HCOptions(
    val fileExtensions: Array<FileExtension>?,
    val preChatFormSettings: HCPreChatForm?,
    val theme: HCTheme
) {

    private constructor(builder: Builder) : this(
        builder.fileExtensions,
        builder.preChatFormSettings,
        builder.theme
    )

    // File extensions are compared by content, not by array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HCOptions

        val fileExtensions = this.fileExtensions
        if (fileExtensions != null) {
            // If this side has extensions and the other has none, they are unequal; if both are
            // null, the check falls through to the other fields.
            val otherExtensions = other.fileExtensions ?: return false
            if (!fileExtensions.contentEquals(otherExtensions)) return false
        } else if (other.fileExtensions != null) {
            return false
        }
        if (preChatFormSettings != other.preChatFormSettings) return false
        if (theme != other.theme) return false

        return true
    }

    override fun hashCode(): Int {
        // contentHashCode matches the content-based equals, so equal options hash alike; null
        // extensions contribute 0.
        var result = fileExtensions?.contentHashCode() ?: 0
        result = 31 * result + (preChatFormSettings?.hashCode() ?: 0)
        result = 31 * result + theme.hashCode()
        return result
    }

    companion object {
        @JvmStatic
        fun createDefault(): HCOptions {
            val builder = Builder()
            // Only the theme is replaced here; the pre-chat form keeps the builder default and the
            // extensions stay null.
            builder.setTheme(
                HCTheme.Builder(-1).build()
            )
            return builder.build()
        }

        inline fun build(block: Builder.() -> Unit): HCOptions {
            // Applies the caller's setters to a fresh builder, e.g. build { setTheme(t) } gives
            // options with theme t and the defaults for everything else.
            return Builder().apply(block).build()
        }
    }

    class Builder {
        var preChatFormSettings: HCPreChatForm = HCPreChatForm.Builder().build()
            private set

        private var extensions: Array<FileExtension>? = null

        val fileExtensions: Array<FileExtension>?
            get() = extensions

        private var themeValue: HCTheme = HCTheme.Builder().build()

        val theme: HCTheme
            get() = themeValue

        fun build(): HCOptions {
            return HCOptions(this)
        }

        fun setFileExtensions(fileExtensions: Array<FileExtension>): Builder {
            // Keeps the caller's array reference, so later changes to that array are seen by
            // options built from this builder.
            extensions = fileExtensions
            return this
        }

        fun setPreChatForm(formSettings: HCPreChatForm): Builder {
            preChatFormSettings = formSettings
            return this
        }

        fun setTheme(theme: HCTheme): Builder {
            themeValue = theme
            return this
        }
    }

}
