/*
 * Extensions that show, hide and fade views, tint images and drawables from colour resources or
 * colour ints, and hide the keyboard on touch. The plain visibility setters write only when the
 * state differs. The animated ones fade alpha over a default 100 ms, setting visibility first when
 * showing and only in the end action when hiding. Colour resources are turned into colour ints
 * through the context.color extension before being applied as SRC_IN or lighting filters.
 */
package com.synevik.library.utils.extensions

import android.content.Context
import android.graphics.LightingColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import com.synevik.library.utils.image.ColorFilterGenerator

fun View.getColor(@ColorRes color: Int) = context.color(color)

fun View.isVisible() = visibility == View.VISIBLE

fun View.visible() {
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }
}

fun View.visibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.visibleOrInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

// Hides the keyboard on a quick tap or when a drag leaves the view's bottom edge
fun View?.attachWithKeyboardHideEvent(viewForFocus: View? = null) {
    // A null view is ignored, so callers can pass an optional view.
    this ?: return
    setOnTouchListener(object : View.OnTouchListener {
        // Time of the last ACTION_DOWN, read on ACTION_UP to tell a quick tap from a long press.
        private var touchTime = 0L

        override fun onTouch(view: View, event: MotionEvent) = when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchTime = System.currentTimeMillis()
                // Returning true claims the gesture so this listener gets the later MOVE and UP
                // events, which return false and let the view handle them too.
                true
            }
            MotionEvent.ACTION_MOVE -> {
                // event.y is relative to the view, so exceeding its height means the finger is
                // below the bottom edge; this fires on every such move event.
                if (event.y > height) {
                    hide(view)
                }
                false
            }
            MotionEvent.ACTION_UP -> {
                // A release within 400 ms counts as a tap: down at 1000 and up at 1350 hides the
                // keyboard, while up at 1400 does not.
                if (touchTime + 400 > System.currentTimeMillis()) {
                    hide(view)
                }
                false
            }
            else -> false
        }

        private fun hide(view: View) {
            (view.context).hideKeyboard()
            // Focus goes to viewForFocus if given, else to the touched view, which is made
            // focusable first so requestFocus can succeed.
            val target = viewForFocus ?: view
            target.apply {
                isFocusable = true
                isClickable = true
                isFocusableInTouchMode = true
                requestFocus()
            }
        }
    })
}

fun View.animateVisible(duration: Long = 100) {
    // Alpha is set to 0 before showing, so the fade always starts from transparent.
    if (visibility != View.VISIBLE) {
        alpha = 0f
        visibility = View.VISIBLE
        animate()
            .setDuration(duration)
            .alpha(1f)
    }
}

fun View.gone() {
    if (visibility != View.GONE) {
        visibility = View.GONE
    }
}


fun View.animateGone(
    duration: Long = 100
) {
    if (visibility != View.GONE) {
        // The view stays visible during the fade and becomes GONE only in the end action, leaving
        // alpha at 0 for animateVisible to reset.
        animate()
            .setDuration(duration)
            .alpha(0f)
            .withEndAction { visibility = View.GONE }
    }
}

fun View.invisible() {
    if (visibility != View.INVISIBLE) {
        visibility = View.INVISIBLE
    }
}

fun View.animateInvisible(
    duration: Long = 100
) {
    // Same fade as animateGone, but the view keeps its layout space once hidden.
    if (visibility != View.INVISIBLE) {
        animate()
            .setDuration(duration)
            .alpha(0f)
            .withEndAction { visibility = View.INVISIBLE }
    }
}

fun ImageView.tintColor(@ColorInt color: Int) {
    // SRC_IN keeps the image's alpha and replaces its colour with the given one.
    setColorFilter(color, PorterDuff.Mode.SRC_IN)
}

fun ImageView.tintRes(@ColorRes color: Int) = tintColor(context.color(color))

/**
 * LightingColorFilter multiplies each RGB channel by the first colour and then adds the second.
 */
fun AppCompatImageView.tintLighting(@ColorRes colorMultiply: Int, @ColorRes colorAdd: Int) =
    setColorFilter(
        LightingColorFilter(
            context.color(colorMultiply),
            context.color(colorAdd)
        )
    )

fun EditText.text() = text?.toString()

fun Drawable.tint(context: Context, @ColorRes color: Int) {
    // Turns the resource into a colour int and recolours the drawable while keeping its alpha.
    colorFilter =
        PorterDuffColorFilter(context.color(color), PorterDuff.Mode.SRC_IN)
}

fun Drawable.replaceColor(@ColorInt color: Int) {
    colorFilter = ColorFilterGenerator.from(this)
        .to(color)
}
