package com.synevik.library.screens.support_screen.core

/**
 * The progress indicator a load drives: FULL is the screen's progress status, LIST the loading
 * footer of the message list, SNACK_BAR the toolbar's "updating" status.
 */
internal enum class Loader {
    FULL,
    LIST,
    SNACK_BAR
}
