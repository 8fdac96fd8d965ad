package com.synevik.library.screens.filepicker

import android.content.Intent
import android.os.Bundle
import androidx.annotation.StyleRes
import androidx.fragment.app.Fragment
import com.synevik.library.R

/**
 * Starts the picker screens for a fragment. The chosen paths come back to the fragment's
 * onActivityResult: request [REQUEST_CODE_PHOTO] with [KEY_SELECTED_PHOTOS], request
 * [REQUEST_CODE_DOC] with [KEY_SELECTED_DOCS], both as string array lists of file paths.
 */
class FilePickerBuilder private constructor() {

    private var maxCount = 1
    @StyleRes
    private var theme = R.style.LibAppTheme
    private var docSupport = true
    private val fileTypes = Bundle()

    fun setMaxCount(maxCount: Int) = apply { this.maxCount = maxCount }

    fun setActivityTheme(@StyleRes theme: Int) = apply { this.theme = theme }

    /** With doc support off, only the groups given to [addFileSupport] are offered. */
    fun enableDocSupport(enable: Boolean) = apply { docSupport = enable }

    /** Offers the files whose extension is one of [extensions] under the group [title]. */
    fun addFileSupport(title: String, extensions: Array<String>) = apply {
        fileTypes.putStringArray(title, extensions)
    }

    fun pickPhoto(fragment: Fragment) {
        fragment.startActivityForResult(intent(fragment, MediaPickerActivity::class.java), REQUEST_CODE_PHOTO)
    }

    fun pickFile(fragment: Fragment) {
        fragment.startActivityForResult(intent(fragment, DocumentPickerActivity::class.java), REQUEST_CODE_DOC)
    }

    private fun intent(fragment: Fragment, activity: Class<*>) =
        Intent(fragment.requireContext(), activity)
            .putExtra(EXTRA_MAX_COUNT, maxCount)
            .putExtra(EXTRA_THEME, theme)
            .putExtra(EXTRA_DOC_SUPPORT, docSupport)
            .putExtra(EXTRA_FILE_TYPES, fileTypes)

    companion object {
        const val REQUEST_CODE_PHOTO = 233
        const val REQUEST_CODE_DOC = 234
        const val KEY_SELECTED_PHOTOS = "SELECTED_PHOTOS"
        const val KEY_SELECTED_DOCS = "SELECTED_DOCS"

        internal const val EXTRA_MAX_COUNT = "MAX_COUNT"
        internal const val EXTRA_THEME = "THEME"
        internal const val EXTRA_DOC_SUPPORT = "DOC_SUPPORT"
        internal const val EXTRA_FILE_TYPES = "FILE_TYPES"

        @JvmStatic
        fun getInstance() = FilePickerBuilder()
    }
}
