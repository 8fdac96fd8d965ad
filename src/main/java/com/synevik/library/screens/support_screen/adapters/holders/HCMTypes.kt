/*
 * Builds the action lists for the support chat's bottom menus: a fixed pair of picker actions for
 * attaching content, and a per-message list chosen by the message's view type. Every entry is made
 * through BottomMenuDataItem.createByAction, and the message menu puts the debug entry last when
 * asked and drops repeated actions before returning.
 */
package com.synevik.library.screens.support_screen.adapters.holders

import com.synevik.library.utils.bottom_menu.BottomMenuDataItem

/**
 * Image picker comes before file picker in the returned list.
 */
fun getFilePickerMenu(): List<BottomMenuDataItem> {
    return listOf(
        BottomMenuDataItem.createByAction(BottomMenuDataItem.Action.OPEN_IMAGE_PICKER),
        BottomMenuDataItem.createByAction(BottomMenuDataItem.Action.OPEN_FILE_PICKER),
    )
}

/**
 * Types not listed below get no entries of their own, so they return an empty list, or only DEBUG
 * when isDebug is true.
 */
fun getMessageMenu(viewMessageType: MessageTypes, isDebug: Boolean): List<BottomMenuDataItem> {
    val menuItemList = mutableListOf<BottomMenuDataItem>()

    // data items depend on viewType of message
    when (viewMessageType) {
        MessageTypes.TEXT_CUSTOMER,
        MessageTypes.TEXT_AGENT,
        -> {
            menuItemList.add(BottomMenuDataItem.createByAction(BottomMenuDataItem.Action.COPY))
        }

        MessageTypes.FILE_CUSTOMER,
        MessageTypes.FILE_AGENT,
        -> {
            menuItemList.add(BottomMenuDataItem.createByAction(BottomMenuDataItem.Action.COPY))
            menuItemList.add(BottomMenuDataItem.createByAction(BottomMenuDataItem.Action.OPEN_LINK))
            menuItemList.add(BottomMenuDataItem.createByAction(BottomMenuDataItem.Action.SHARE_FILE))
        }

        MessageTypes.IMAGE_CUSTOMER,
        MessageTypes.IMAGE_AGENT,
        -> {
            menuItemList.add(BottomMenuDataItem.createByAction(BottomMenuDataItem.Action.COPY))
            menuItemList.add(BottomMenuDataItem.createByAction(BottomMenuDataItem.Action.OPEN_LINK))
            menuItemList.add(BottomMenuDataItem.createByAction(BottomMenuDataItem.Action.SHARE_FILE))
        }

        // Video messages get copy and open link but no SHARE_FILE entry.
        MessageTypes.VIDEO_CUSTOMER,
        MessageTypes.VIDEO_AGENT,
        -> {
            menuItemList.add(BottomMenuDataItem.createByAction(BottomMenuDataItem.Action.COPY))
            menuItemList.add(BottomMenuDataItem.createByAction(BottomMenuDataItem.Action.OPEN_LINK))
        }

        else -> Unit
    }

    // Appended after the type entries, so DEBUG is always the last item when present.
    if (isDebug) {
        menuItemList.add(BottomMenuDataItem.createByAction(BottomMenuDataItem.Action.DEBUG))
    }

    // distinctBy keeps the first item for each action; for example FILE_AGENT with isDebug true
    // yields COPY, OPEN_LINK, SHARE_FILE, DEBUG in that order.
    return menuItemList.distinctBy { it.action }
}
