/*
 * Lets any Context open the chat screen through SyneVik, using default options when none are
 * passed.
 */
package com.synevik.library.core

import android.content.Context
import com.synevik.library.options.HCOptions

@JvmOverloads
fun Context.showChatScreen(options: HCOptions = HCOptions.createDefault()) = SyneVik.showChatScreen(this, options)

internal const val HELP_CRUNCH_D = "HCD"
