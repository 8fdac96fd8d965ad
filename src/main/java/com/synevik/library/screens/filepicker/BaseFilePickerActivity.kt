/*
 * Sets up the shared frame of a file picker screen. Subclasses call the two-argument onCreate with
 * their layout, which inflates it, wires the back button to onBackClick, themes the toolbar area,
 * then calls initView and reports a screen-opened event. The theme comes from the repository
 * options. onDestroy reports the matching screen-closed event.
 */
package com.synevik.library.screens.filepicker

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import com.synevik.library.R
import com.synevik.library.core.SyneVik
import com.synevik.library.core.repository.Repository
import com.synevik.library.options.design.HCTheme
import com.synevik.library.utils.extensions.color
import com.synevik.library.utils.extensions.getColor
import com.synevik.library.utils.extensions.getPrimaryIconColor
import com.synevik.library.utils.extensions.getPrimaryTextColor
import com.synevik.library.utils.extensions.isColorLight
import com.synevik.library.utils.extensions.sendHcEvent
import com.synevik.library.utils.extensions.setStatusBarColor
import com.synevik.library.utils.extensions.setSystemBarLight
import com.synevik.library.utils.extensions.tintColor
import com.synevik.library.utils.extensions.visibleOrGone

internal abstract class BaseFilePickerActivity : AppCompatActivity() {

    /**
     * Lazy, so the options are first read during theming inside onCreate, after setContentView.
     */
    private val design: HCTheme by lazy { Repository.getOptions().theme }


    protected abstract fun initView()
    abstract fun onBackClick()

    /**
     * The framework onCreate(Bundle?) is not overridden to call this, so subclasses must call this
     * overload.
     */
    protected fun onCreate(savedInstanceState: Bundle?, @LayoutRes layout: Int) {
        super.onCreate(savedInstanceState)

        setContentView(layout)
        findViewById<View>(R.id.action_back).setOnClickListener { onBackClick() }

        // Must follow setContentView because it finds the toolbar views by id.
        initToolbarArea()

        initView()

        sendHcEvent(SyneVik.Event.SCREEN_OPENED, SyneVik.Screen.FILE_PICKER)
    }

    private fun initToolbarArea() {
        val toolbarAreaTheme = design.toolbarAreaTheme

        // && binds tighter than ||, so light system bars apply when the theme asks for them
        // without a custom main color, or whenever the main color is light.
        if (toolbarAreaTheme.isStatusBarLight && !design.usesCustomMainColor() || color(design.mainColor).isColorLight()) {
            setSystemBarLight()
        }
        toolbarAreaTheme.statusBarColor?.let { setStatusBarColor(color(it))}

        findViewById<Toolbar>(R.id.toolbar).apply {
            visibleOrGone(toolbarAreaTheme.isVisible)
            toolbarAreaTheme.backgroundColor?.let { setBackgroundColor(color(it)) }

            // Title text color follows the toolbar background
            this@BaseFilePickerActivity.findViewById<TextView>(R.id.toolbar_title)
                .setTextColor(getPrimaryTextColor(background.getColor()))
        }

        findViewById<AppCompatImageButton>(R.id.action_back).apply {
            setImageResource(toolbarAreaTheme.backButtonDrawableRes)
            // Tints the back icon with a color derived from the main color, but only when a custom
            // main color is set and automatic icon painting is on.
            if (design.usesCustomMainColor() && design.shouldPaintIconsAutomatically) {
                tintColor(getPrimaryIconColor(color(design.mainColor)))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        sendHcEvent(SyneVik.Event.SCREEN_CLOSED, SyneVik.Screen.FILE_PICKER)
    }
}
