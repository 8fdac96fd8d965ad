/*
 * Supplies two sample file-extension groups, documents and images, as FileExtension objects.
 */
package com.synevik.library.utils.samples

import com.synevik.library.options.files.FileExtension

class Basic {
    fun getImagesFileExtensions() = arrayOf(
        FileExtension("Docs", arrayOf("pdf", "docx", "txt")),
        FileExtension("Images", arrayOf("jpg", "jpeg", "gif", "png"))
    )
}
