/*
 * Draws small online indicators over avatar views inside a host FrameLayout. addItem inflates an
 * HCOnlineView, places it near the top of a given avatar, adds it to the host and records it under
 * an integer position. changeOnlineStatus later shows or hides the indicator recorded for that
 * position. Colours from setDesign reach only indicators created afterwards, because
 * getOnlineChild copies them in at inflation.
 */
package com.synevik.library.utils.views.toolbar

import android.content.Context
import android.util.Log
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import com.synevik.library.R
import com.synevik.library.utils.extensions.getPx
import com.synevik.library.utils.views.avatar_view.HCOnlineView

class AgentsOnlinerView(
        private val parentView: FrameLayout
) {
    private val context: Context = parentView.context

    private var outlineColor = android.R.color.white
    private var centerColor = R.color.hc_color_online_bg
    private var borderColor = android.R.color.white

    /**
     * Keyed by the caller's position; a later addItem with the same position replaces the entry,
     * so only the newest indicator there is reachable.
     */
    private val childrenMap = SparseArray<HCOnlineView>()

    private fun getOnlineChild(parentView: View?): HCOnlineView {
        val child = View.inflate(context, R.layout.layout_hc_online_item, null) as HCOnlineView
        child.setNewColors(borderColor, outlineColor, centerColor)
        // The tag marks indicators so bringToFront can pick them out among the host's other
        // children.
        child.tag = TAG
        if (parentView != null) {
            // The avatar must carry margin layout params. Offset example: leftMargin 40 and
            // measuredWidth 50 give 40 + 50 * 3 / 5 = 70, over the avatar's right part; an
            // unmeasured avatar (width 0) gets just its left margin.
            val params = parentView.layoutParams as ViewGroup.MarginLayoutParams
            val size = child.context.getPx(R.dimen.hc_onliner_size)
            val layoutParams = FrameLayout.LayoutParams(size, size, Gravity.TOP)
            val left = params.leftMargin + parentView.measuredWidth * 3 / 5
            layoutParams.setMargins(left, 0, 0, 0)
            child.layoutParams = layoutParams
        } else {
            Log.w(this::class.java.simpleName, "parentView is null")
        }
        return child
    }

    fun changeOnlineStatus(isOnline: Boolean, position: Int) {
        // Positions with no indicator, such as -1, are ignored.
        childrenMap[position]?.let {
            if (isOnline) {
                it.show()
            } else {
                it.hide()
            }
        }
    }

    fun addItem(parentView: View?, position: Int) {
        val child = getOnlineChild(parentView)
        childrenMap.put(position, child)
        this.parentView.addView(child)
    }

    fun bringToFront() {
        for (i in 0 until parentView.childCount) {
            val child = parentView.getChildAt(i)
            if (child.tag == TAG) {
                child.bringToFront()
            }
        }
    }

    fun setDesign(
            @ColorRes outlineColor: Int,
            @ColorRes centerColor: Int
    ) {
        this.outlineColor = outlineColor
        this.centerColor = centerColor
    }

    companion object {
        private const val TAG = "onliner"
    }
}
