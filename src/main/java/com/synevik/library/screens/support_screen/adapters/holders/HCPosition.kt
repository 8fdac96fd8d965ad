/*
 * Names a message's place within its group; holders receive it in bind as positionInGroup.
 */
package com.synevik.library.screens.support_screen.adapters.holders

enum class HCPosition {
    NONE,
    FIRST,
    MIDDLE,
    LAST,
    SINGLE,
}
