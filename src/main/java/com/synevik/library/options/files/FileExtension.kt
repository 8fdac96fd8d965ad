/*
 * Describes a named, serializable group of file extensions, whose equality and hash depend on the
 * title and the array's contents.
 */
package com.synevik.library.options.files

import java.io.Serializable

data class FileExtension(val title: String, val extensions: Array<String>): Serializable {

    constructor(title: String, extension: String) : this(title, arrayOf(extension))

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FileExtension

        if (title != other.title) return false
        // Arrays compare by reference with !=, so contentEquals is needed for equal extension
        // lists to count as equal.
        if (!extensions.contentEquals(other.extensions)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + extensions.contentHashCode()
        return result
    }


}
