package com.synevik.library.utils.extensions

import java.io.File
import kotlin.text.Regex
import okhttp3.u
import okhttp3.z

internal fun File.asRequestBody(): z {
    return z.create(u.b(path.getMimeType()), this)
}

fun String.getMimeType(): String {
    val regex = Regex("(?:\\!\\[[\\w ]+\\][\\(]?)?((?:http[s]?:\\/\\/)?[\\S]+\\.(?:png|jpg|jpeg|gif|svg))[\\)]?[\\S]*")
    val matchResult = regex.find(this)

    return if (matchResult != null) {
        "image/*"
    } else "file/*"
}
