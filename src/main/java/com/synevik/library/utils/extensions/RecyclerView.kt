/*
 * Helpers that tune a RecyclerView: one shows or hides a companion view as the list scrolls, and
 * the other turns off item change animations. The scroll check reads only the adapter item at
 * position 0. It measures the gap between that item's bottom and the list's padded bottom, in
 * units of the item's bottom margin.
 */
package com.synevik.library.utils.extensions

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

internal fun RecyclerView.attachScrollToFade(view: View? = null, brandingEnabled: Boolean) {
    if (brandingEnabled) {
        addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(rv, dx, dy)
                    // When position 0 is not laid out, findViewByPosition returns null and the
                    // view's visibility stays as it was.
                    val firstItem = (layoutManager as LinearLayoutManager).findViewByPosition(0)
                    firstItem?.let {
                        val bottomFirstItem = firstItem.bottom
                        val marginFirstBottom =
                            (firstItem.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                        val height = rv.bottom - rv.paddingBottom
                        val currentBottomItem = height - bottomFirstItem
                        // Example: list bottom 1000, padding 0, first item bottom 970 and margin
                        // 40 give 30/40 = 0.75, so the view is shown.
                        val currentVisibleFraction =
                            currentBottomItem * 1f / marginFirstBottom
                        view?.visibleOrGone(currentVisibleFraction > 0.5f)
                    }
                }
            }
        )
    }
}

/**
 * Throws if itemAnimator is null or not a SimpleItemAnimator.
 */
internal fun RecyclerView.disableChangeAnimations() {
    (itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)
}
