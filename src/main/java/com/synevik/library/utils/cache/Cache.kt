package com.synevik.library.utils.cache

import android.content.Context

import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.core.repository.remote.RetrofitCreator

import java.io.File

/**
 * The file lives in cacheDir, which the system may clear, so readers must cope with it being
 * absent.
 */
const val MESSAGES_CACHE_FILE_NAME = "dhGFfaOfJhgfKjf"

fun Context.clearMessagesCache() {
    File(cacheDir, MESSAGES_CACHE_FILE_NAME).apply {
        safeDelete()
    }
}

fun Context.getMessagesCache(): List<DataItem> {
    File(cacheDir, MESSAGES_CACHE_FILE_NAME).apply {
        // Duplicates are dropped by sendTimeMillis and then by timeMillis, each time keeping the
        // first one. The result is sorted ascending by timeMillis. An empty or cut-off file, as a
        // failed write leaves, reads as an empty list.
        return if (exists()) {
            try {
                RetrofitCreator.gson
                    .fromJson<List<DataItem>?>(
                        readText(), object : TypeToken<List<DataItem>>() {}.type
                    )
                    .orEmpty()
                    .distinctBy { it.attributes.sendTimeMillis }
                    .distinctBy { it.attributes.timeMillis }
                    .sortedBy { it.attributes.timeMillis }
            } catch (e: JsonParseException) {
                emptyList()
            }
        } else {
            emptyList()
        }
    }
}

fun File?.safeDelete() {
    if (this != null && exists()) {
        delete()
    }
}

fun Context.writeMessagesToCache(messages: List<DataItem>) {
    // An empty list writes nothing, so any earlier cache stays; use clearMessagesCache to remove
    // it.
    if (messages.isEmpty()) return

    try {
        File(cacheDir, MESSAGES_CACHE_FILE_NAME).apply {
            writeText(RetrofitCreator.gson.toJson(messages))
        }
    } catch (e: Exception) {
        // Write failures are printed and otherwise ignored.
        e.printStackTrace()
    }
}
