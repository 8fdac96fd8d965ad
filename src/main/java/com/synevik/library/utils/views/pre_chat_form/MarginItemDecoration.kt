/*
 * Spaces RecyclerView rows evenly by giving every item left, right and bottom offsets of the same
 * size.
 */
package com.synevik.library.utils.views.pre_chat_form

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class MarginItemDecoration(private val spaceHeight: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
            outRect: Rect, view: View,
            parent: RecyclerView, state: RecyclerView.State
    ) {
        // Only the first row gets a top offset, so the gap between rows is one spaceHeight, not
        // two.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = spaceHeight
        }
        outRect.left = spaceHeight
        outRect.right = spaceHeight
        outRect.bottom = spaceHeight
    }
}
