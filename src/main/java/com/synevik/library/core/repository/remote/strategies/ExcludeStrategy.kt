/*
 * Gson rule that skips fields, never whole classes.
 */
package com.synevik.library.core.repository.remote.strategies

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.synevik.library.utils.annotations.Exclude

class ExcludeStrategy : ExclusionStrategy {
  override fun shouldSkipClass(clazz: Class<*>): Boolean {
    return false
  }
  
  override fun shouldSkipField(field: FieldAttributes): Boolean {
    // Fields ending in "$delegate" are Kotlin's backing fields for delegated properties, so they
    // are never serialized.
    return field.getAnnotation(Exclude::class.java) != null
        || field.name.endsWith("\$delegate")
  }
}
