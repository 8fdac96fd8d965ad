/*
 * Builds OkHttp request bodies from files, labelling them by whether the path looks like an image
 * name or link.
 */
package com.synevik.library.utils.extensions

import java.io.File
import kotlin.text.Regex
import okhttp3.MediaType
import okhttp3.RequestBody

internal fun File.asRequestBody(): RequestBody {
    return RequestBody.create(MediaType.parse(path.getMimeType()), this)
}

fun String.getMimeType(): String {
    val regex = Regex("(?:\\!\\[[\\w ]+\\][\\(]?)?((?:http[s]?:\\/\\/)?[\\S]+\\.(?:png|jpg|jpeg|gif|svg))[\\)]?[\\S]*", RegexOption.IGNORE_CASE)
    val matchResult = regex.find(this)

    return if (matchResult != null) {
        "image/*"
    } else "file/*"
}
