package com.synevik.library.utils.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/**
 * View animations. Type 0 fades the view in, 1 slides it up from below while fading in, 2 fades it
 * out and leaves it GONE. position delays the start by one step per position, for list items.
 */
object ItemAnimation {

    private const val DURATION = 300L
    private const val SCALE_DURATION = 200L

    fun animate(view: View, position: Int, type: Int) {
        // The listener goes first, so cancelling a running fade-out does not hide the view.
        view.animate().setListener(null).cancel()
        val delay = position * DURATION / 3
        when (type) {
            0 -> {
                view.alpha = 0f
                view.animate().alpha(1f).setStartDelay(delay).setDuration(DURATION).setListener(null).start()
            }
            1 -> {
                view.alpha = 0f
                view.translationY = view.resources.displayMetrics.density * 80
                view.animate().alpha(1f).translationY(0f)
                    .setStartDelay(delay).setDuration(DURATION).setListener(null).start()
            }
            2 -> {
                view.animate().alpha(0f).setStartDelay(delay).setDuration(DURATION)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            view.animate().setListener(null)
                            view.visibility = View.GONE
                            view.alpha = 1f
                        }
                    }).start()
            }
        }
    }

    fun showScaleUP(view: View, listener: AnimListener) {
        view.scaleX = 0f
        view.scaleY = 0f
        scale(view, 1f, listener)
    }

    fun showScaleDown(view: View, listener: AnimListener) {
        scale(view, 0f, listener)
    }

    private fun scale(view: View, to: Float, listener: AnimListener) {
        view.animate().setListener(null).cancel()
        view.animate().scaleX(to).scaleY(to).setStartDelay(0).setDuration(SCALE_DURATION)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.animate().setListener(null)
                    listener.onFinish()
                }
            }).start()
    }

    interface AnimListener {
        fun onFinish()
    }
}
