/*
 * Compile-time boolean switches that other code can read to turn features on or off.
 */
package com.synevik.library.utils.debug

const val isMessageTypeLogEnabled = false
const val isVideoLogEnabled = false
const val IS_AVATAR_ENABLED_IN_NOTIFICATIONS = true
const val isMessagesCacheEnabled = false
const val ALL_AGENTS_IS_ONLINE = true
