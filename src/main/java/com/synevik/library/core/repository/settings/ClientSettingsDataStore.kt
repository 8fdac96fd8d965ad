/*
 * Singleton holding the app-private SharedPreferences file for client settings.
 */
package com.synevik.library.core.repository.settings

import android.content.Context
import android.content.SharedPreferences

object ClientSettingsDataStore : SettingsDataStore {
  private const val SETTINGS_FILE = "SettingsFile"
  
  /**
   * init must run first, because reading sp earlier throws UninitializedPropertyAccessException.
   */
  lateinit var sp: SharedPreferences
  
  override fun init(context: Context) {
    sp = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE)
  }
}
