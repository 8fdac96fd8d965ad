/*
 * Serializes any enum as the lowercased toString of its constant and reads it back through a table
 * keyed by that text. Gson asks the factory per type: non-enum types get null, so other adapters
 * handle them. The table is built once in create and shared by read and write.
 */
package com.synevik.library.utils.gson

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.util.Locale

internal class LowercaseEnumTypeAdapterFactory : TypeAdapterFactory {

    private fun Any?.toLowercase() = toString().lowercase(Locale.US)

    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val rawType = type.rawType

        if (rawType == null || !rawType.isEnum) {
            return null
        }

        // Keys come from the constants' lowercased toString. If two constants lower to the same
        // text, associateBy keeps the last one.
        val lowercaseToConstant = rawType.enumConstants
            ?.associateBy { it.toLowercase() }
            .orEmpty()

        return object : TypeAdapter<T>() {
            override fun read(reader: JsonReader): T? {
                return if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    null
                } else {
                    @Suppress("UNCHECKED_CAST")
                    lowercaseToConstant[reader.nextString()] as T?
                }
            }

            override fun write(out: JsonWriter, value: T?) {
                if (value == null) {
                    out.nullValue()
                } else {
                    out.value(value.toLowercase())
                }
            }
        }
    }

}
