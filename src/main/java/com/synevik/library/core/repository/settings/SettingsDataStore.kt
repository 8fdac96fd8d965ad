/*
 * Settings storage whose implementations are set up from an Android Context.
 */
package com.synevik.library.core.repository.settings

import android.content.Context

interface SettingsDataStore {
    fun init(context: Context)
}
