/*
 * Reads its limit, theme and extension groups from the extras that FilePickerBuilder puts on the
 * intent. It queries MediaStore once while building the view and hands the paths to PickerAdapter.
 * Each row shows the file name, the first group its extension falls in, and its size. The screen
 * finishes as soon as the selection reaches the limit; below that, a done button shows while
 * anything is selected.
 */
package com.synevik.library.screens.filepicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import java.io.File
import java.util.Locale

/**
 * Document picker: the device's files whose extension belongs to one of the groups given to
 * [FilePickerBuilder.addFileSupport] (or, with none given and doc support on, the common document
 * types). Returns the chosen file paths under [FilePickerBuilder.KEY_SELECTED_DOCS].
 */
internal class DocumentPickerActivity : BaseFilePickerActivity() {

    /**
     * A missing extra gives 1, so a single tap finishes the screen. Zero or less lets nothing be
     * selected, because the adapter refuses every tap.
     */
    private val maxCount by lazy { intent.getIntExtra(FilePickerBuilder.EXTRA_MAX_COUNT, 1) }

    /** Group title to its lowercase extensions. */
    private val fileTypes: Map<String, List<String>> by lazy {
        val given = intent.getBundleExtra(FilePickerBuilder.EXTRA_FILE_TYPES)
        // Each bundle key is a group title; a missing array becomes an empty group.
        val groups = given?.keySet()?.associateWith { title ->
            given.getStringArray(title).orEmpty().map { it.lowercase(Locale.ROOT) }
        }.orEmpty()
        // The defaults apply only when no group was given and doc support is on, which is its
        // default. Given groups always replace the defaults. With doc support off and no groups,
        // the map is empty and the list stays empty.
        if (groups.isEmpty() && intent.getBooleanExtra(FilePickerBuilder.EXTRA_DOC_SUPPORT, true)) {
            DEFAULT_TYPES
        } else {
            groups
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme has to run before any view is inflated, or the theme is not applied.
        setTheme(intent.getIntExtra(FilePickerBuilder.EXTRA_THEME, R.style.LibAppTheme))
        onCreate(savedInstanceState, R.layout.activity_hc_file_picker)
    }

    override fun initView() {
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.hc_picker_documents)
        // Queried once, so files added while the screen is open do not appear.
        val documents = queryDocuments()
        findViewById<View>(R.id.picker_empty).visibility = if (documents.isEmpty()) View.VISIBLE else View.GONE
        val done = findViewById<View>(R.id.action_done)
        findViewById<RecyclerView>(R.id.picker_list).apply {
            layoutManager = LinearLayoutManager(context)
            // The adapter gets only paths; each bound row looks its size up again in documents,
            // where every path is found.
            adapter = PickerAdapter(documents.map { it.first }, R.layout.item_hc_picker_document, maxCount, { view, path ->
                val file = File(path)
                // The first group in map order wins, so an extension listed under two titles shows
                // under the earlier one. A file in no group shows only its size.
                val group = fileTypes.entries.firstOrNull { file.extension.lowercase(Locale.ROOT) in it.value }?.key
                view.findViewById<TextView>(R.id.picker_name).text = file.name
                view.findViewById<TextView>(R.id.picker_info).text = listOfNotNull(
                    group,
                    Formatter.formatShortFileSize(context, documents.first { it.first == path }.second)
                ).joinToString(" · ")
            }) { selection ->
                if (selection.size >= maxCount) {
                    // Reaching the limit ends the screen with no done tap.
                    finishWith(selection)
                } else {
                    done.visibility = if (selection.isEmpty()) View.GONE else View.VISIBLE
                    // The listener is replaced on each change so it sends the latest selection.
                    done.setOnClickListener { finishWith(selection) }
                }
            }
        }
    }

    /** Paths with their sizes, newest first. */
    private fun queryDocuments(): List<Pair<String, Long>> {
        // Duplicates are dropped so each extension adds one clause. With none, there is nothing to
        // match, so no query runs.
        val extensions = fileTypes.values.flatten().distinct()
        if (extensions.isEmpty()) return emptyList()
        val data = MediaStore.Files.FileColumns.DATA
        val documents = mutableListOf<Pair<String, Long>>()
        // The clauses are OR-ed together; "pdf" becomes the argument "%.pdf", matching paths that
        // end in ".pdf". A null cursor leaves the list empty.
        contentResolver.query(
            MediaStore.Files.getContentUri("external"),
            arrayOf(data, MediaStore.Files.FileColumns.SIZE),
            extensions.joinToString(" OR ") { "$data LIKE ?" },
            extensions.map { "%.$it" }.toTypedArray(),
            MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows without a path are skipped.
                cursor.getString(0)?.let { documents.add(it to cursor.getLong(1)) }
            }
        }
        return documents
    }

    private fun finishWith(paths: List<String>) {
        // The extra takes an ArrayList, so the list is copied into one.
        setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra(FilePickerBuilder.KEY_SELECTED_DOCS, ArrayList(paths)))
        finish()
    }

    override fun onBackClick() {
        // Back always cancels, even after files were selected.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private companion object {
        /**
         * linkedMapOf keeps this order, which decides the group shown for a row.
         */
        val DEFAULT_TYPES = linkedMapOf(
            "PDF" to listOf("pdf"),
            "DOC" to listOf("doc", "docx"),
            "PPT" to listOf("ppt", "pptx"),
            "XLS" to listOf("xls", "xlsx"),
            "TXT" to listOf("txt")
        )
    }
}
