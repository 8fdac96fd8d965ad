/*
 * Holds the text and icon resources for a dialog, with preset factories for custom errors, logout
 * and permissions. Defaults match the permissions preset.
 */
package com.synevik.library.utils.dialog

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.synevik.library.R

class DialogModel {

    @StringRes
    var dialogTitle = R.string.hc_permissions_content

    @StringRes
    var dialogOkTitle = R.string.hc_permissions_ok

    @StringRes
    var dialogCancelTitle = R.string.hc_permissions_cancel

    @DrawableRes
    var icon = R.drawable.ic_hc_attach_file

    /**
     * When non-null, the dialogs show this text instead of the dialogTitle resource.
     */
    var dialogTitleString: String? = null

    companion object {

        /**
         * Uses the given text as title with an error icon; the cancel label keeps its default.
         */
        @JvmStatic
        fun customError(text: String) = DialogModel().also {
            it.dialogTitleString = text
            it.dialogOkTitle = R.string.hc_permissions_ok
            it.icon = R.drawable.ic_error
        }

        fun logout() = DialogModel().also {
            it.dialogTitle = R.string.hc_chat_deleted_error
            it.dialogOkTitle = R.string.hc_permissions_ok
            it.icon = R.drawable.ic_error
        }

        /**
         * Sets the same values as the defaults, so the result equals DialogModel().
         */
        fun permissions() = DialogModel().also {
            it.dialogTitle = R.string.hc_permissions_content
            it.dialogOkTitle = R.string.hc_permissions_ok
            it.dialogCancelTitle = R.string.hc_permissions_cancel
            it.icon = R.drawable.ic_hc_attach_file
        }
    }
}
