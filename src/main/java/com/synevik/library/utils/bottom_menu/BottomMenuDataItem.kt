/*
 * Builds the entries of a bottom menu as mutable holders of an icon resource, a title string
 * resource, an optional URL and either an Action or a custom action id. Each built-in Action goes
 * through createByAction to one private factory that sets a fixed icon and title, and asMenuItem
 * on the enum takes the same path. Items from custom keep the default action COPY and carry the
 * caller's id in customAction instead, so customAction is the only field that sets such an item
 * apart from a built-in copy entry.
 */
package com.synevik.library.utils.bottom_menu

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.synevik.library.R

class BottomMenuDataItem {

    companion object {
        private fun openLink(action: Action) =
            BottomMenuDataItem().apply {
                icon = R.drawable.hc_ic_open_in_browser
                titleRes = R.string.hc_menu_open
                this.action = action
            }

        private fun copyItem(action: Action) =
            BottomMenuDataItem().apply {
                icon = R.drawable.hc_ic_content_copy
                titleRes = R.string.hc_menu_copy
                this.action = action
            }

        private fun openFilePicker(action: Action) =
            BottomMenuDataItem().apply {
                icon = R.drawable.ic_hc_attach_file
                titleRes = R.string.hc_menu_item_file
                this.action = action
            }

        private fun openImagePicker(action: Action) =
            BottomMenuDataItem().apply {
                icon = R.drawable.ic_hc_image
                titleRes = R.string.hc_menu_item_photo
                this.action = action
            }

        private fun openViewImage(action: Action) =
            BottomMenuDataItem().apply {
                icon = R.drawable.hc_ic_view_image
                titleRes = R.string.hc_menu_view_image
                this.action = action
            }

        private fun downloadFile(action: Action) =
            BottomMenuDataItem().apply {
                icon = R.drawable.ic_hc_file_download
                titleRes = R.string.hc_download
                this.action = action
            }

        private fun shareFile(action: Action) =
            BottomMenuDataItem().apply {
                icon = R.drawable.ic_hc_share
                titleRes = R.string.hc_share
                this.action = action
            }

        private fun debug(action: Action) =
            BottomMenuDataItem().apply {
                icon = R.drawable.ic_hc_bug_report
                titleRes = R.string.hc_debug
                this.action = action
            }

        /**
         * Leaves action at its default COPY and stores actionId in customAction; passing -1 gives
         * an item whose customAction matches every built-in item, which all keep -1.
         */
        fun custom(actionId: Int, @DrawableRes icon: Int, @StringRes titleRes: Int) =
            BottomMenuDataItem().apply {
                this.icon = icon
                this.titleRes = titleRes
                customAction = actionId
            }

        /**
         * The when covers every Action constant and has no else branch, so adding a constant to
         * the enum stops compiling until it gets a factory here.
         */
        fun createByAction(action: Action): BottomMenuDataItem =
            when (action) {
                Action.COPY -> copyItem(action)
                Action.OPEN_LINK -> openLink(action)
                Action.OPEN_PREVIEW_IMAGE -> openViewImage(action)
                Action.OPEN_FILE_PICKER -> openFilePicker(action)
                Action.OPEN_IMAGE_PICKER -> openImagePicker(action)
                Action.DOWNLOAD_FILE -> downloadFile(action)
                Action.SHARE_FILE -> shareFile(action)
                Action.DEBUG -> debug(action)
            }
    }

    /**
     * Stays null on an item built with the plain constructor; every factory in the companion sets
     * it and titleRes.
     */
    @DrawableRes
    var icon: Int? = null

    @StringRes
    var titleRes: Int? = null

    /**
     * No factory here sets url, so it stays null unless a caller assigns it.
     */
    var url: String? = null
    var action = Action.COPY
    /**
     * -1 marks an item without a custom action; only custom sets another value.
     */
    var customAction = -1

    enum class Action {
        COPY,
        OPEN_LINK,
        OPEN_PREVIEW_IMAGE,
        OPEN_FILE_PICKER,
        OPEN_IMAGE_PICKER,
        DOWNLOAD_FILE,
        SHARE_FILE,
        DEBUG;

        fun asMenuItem(): BottomMenuDataItem = BottomMenuDataItem.createByAction(this)
    }
}
