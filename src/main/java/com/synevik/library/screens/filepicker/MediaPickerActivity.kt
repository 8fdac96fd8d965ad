/*
 * Reads the limit and theme from the FilePickerBuilder extras and queries every external image
 * once while building the view. The images fill a grid through PickerAdapter, each cell loaded by
 * Glide from its file path. When the selection reaches the limit, the screen ends at once; below
 * it, a done button shows while anything is selected.
 */
package com.synevik.library.screens.filepicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.synevik.library.R
import java.io.File

/**
 * Photo picker: a grid of the device's images, newest first. Returns the chosen file paths under
 * [FilePickerBuilder.KEY_SELECTED_PHOTOS].
 */
internal class MediaPickerActivity : BaseFilePickerActivity() {

    /**
     * A missing extra gives 1, so one tap finishes. Zero or less lets nothing be selected.
     */
    private val maxCount by lazy { intent.getIntExtra(FilePickerBuilder.EXTRA_MAX_COUNT, 1) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before inflation for the theme to take effect.
        setTheme(intent.getIntExtra(FilePickerBuilder.EXTRA_THEME, R.style.LibAppTheme))
        onCreate(savedInstanceState, R.layout.activity_hc_file_picker)
    }

    override fun initView() {
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.hc_picker_photos)
        val photos = queryPhotos()
        // The empty view shows only when the query found no images.
        findViewById<View>(R.id.picker_empty).visibility = if (photos.isEmpty()) View.VISIBLE else View.GONE
        val done = findViewById<View>(R.id.action_done)
        findViewById<RecyclerView>(R.id.picker_list).apply {
            layoutManager = GridLayoutManager(context, COLUMNS)
            adapter = PickerAdapter(photos, R.layout.item_hc_picker_photo, maxCount, { view, path ->
                val image = view.findViewById<ImageView>(R.id.picker_image)
                // centerCrop fills the cell and cuts off what overflows.
                Glide.with(image).load(File(path)).centerCrop().into(image)
            }) { selection ->
                if (selection.size >= maxCount) {
                    // Reaching the limit returns at once, without the done button.
                    finishWith(selection)
                } else {
                    done.visibility = if (selection.isEmpty()) View.GONE else View.VISIBLE
                    // The listener is replaced on each change so it sends the latest selection.
                    done.setOnClickListener { finishWith(selection) }
                }
            }
        }
    }

    private fun queryPhotos(): List<String> {
        val photos = mutableListOf<String>()
        // With no selection clause every image row is returned, newest added first; a null cursor
        // gives an empty list.
        contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.Media.DATA),
            null,
            null,
            MediaStore.Images.Media.DATE_ADDED + " DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Rows without a path are skipped.
                cursor.getString(0)?.let { photos.add(it) }
            }
        }
        return photos
    }

    private fun finishWith(paths: List<String>) {
        // The extra takes an ArrayList, so the paths are copied into one.
        setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra(FilePickerBuilder.KEY_SELECTED_PHOTOS, ArrayList(paths)))
        finish()
    }

    override fun onBackClick() {
        // Back cancels even with images selected.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private companion object {
        /**
         * Columns of the photo grid.
         */
        const val COLUMNS = 3
    }
}
