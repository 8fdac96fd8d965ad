/*
 * Gives each subclass activity the SynevikChatsTheme style, applied in onCreate after the
 * superclass call.
 */
package com.synevik.library.screens.support_screen

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.synevik.library.R

internal open class HCBaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.SynevikChatsTheme)
    }
}
