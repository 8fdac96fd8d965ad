package com.synevik.library.core.repository.remote.strategies

import com.google.gson.a
import com.google.gson.b
import com.synevik.library.utils.annotations.Exclude

class ExcludeStrategy : a {
  override fun shouldSkipClass(clazz: Class<*>): Boolean {
    return false
  }
  
  /**
   * Kotlin gives delegated-property backing fields a $delegate suffix; these are skipped too.
   */
  override fun shouldSkipField(field: b): Boolean {
    return field.a(Exclude::class.java) != null
        || field.a().endsWith("\$delegate")
  }
}
