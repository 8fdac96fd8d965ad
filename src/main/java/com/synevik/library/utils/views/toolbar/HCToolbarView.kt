/*
 * Toolbar layout that shows an agents view plus one status line, which normally holds the agents'
 * names and is saved in mLastStatus. Typing and "updating" states replace that text for a while,
 * and returnToLastStatus (or a null typing result) puts the saved names back. setStatusUpdating
 * shows the updating text through a main-looper Handler only after one second, and
 * returnToLastStatus cancels it. setDesign applies theme colors to the agents view, back button,
 * text, status bar, background and outline, or hides the whole toolbar.
 */
package com.synevik.library.utils.views.toolbar

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.synevik.library.R
import com.synevik.library.core.repository.models.additional.AgentAvatar
import com.synevik.library.options.design.HCTheme
import com.synevik.library.utils.extensions.getPrimaryIconColor
import com.synevik.library.utils.extensions.getPrimaryTextColor
import com.synevik.library.utils.extensions.isColorLight
import com.synevik.library.utils.extensions.setStatusBarColor
import com.synevik.library.utils.extensions.setSystemBarLight
import com.synevik.library.utils.extensions.getColor
import com.synevik.library.utils.extensions.tintColor
import com.synevik.library.utils.extensions.visibleOrGone

internal class HCToolbarView : LinearLayout {
    /**
     * Resolved on first access, which can only happen after the constructor has inflated the
     * layout that holds these child views.
     */
    private val info_text by lazy { findViewById<TextView>(R.id.info_text) }
    private val agents by lazy { findViewById<AgentsView>(R.id.agents) }
    private val action_back by lazy { findViewById<ImageView>(R.id.action_back) }
    private val toolbarOutline by lazy { findViewById<View>(R.id.toolbarOutline) }
    /**
     * Names text to restore after typing or updating ends; it stays null until setAgentsNames has
     * run once.
     */
    private var mLastStatus: CharSequence? = null
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Posted with a one-second delay by setStatusUpdating; it overwrites whatever status is
     * showing at that moment.
     */
    private val updateRunnable = Runnable {
        info_text.text = SpannableString(context.getString(R.string.hc_messages_updating))
    }

    constructor(context: Context?) : super(context) {
        inflate(context, R.layout.layout_hc_toolbar, this)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.layout_hc_toolbar, this)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.layout_hc_toolbar, this)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        inflate(context, R.layout.layout_hc_toolbar, this)
    }

    /**
     * The names are both shown and saved, so later temporary statuses have them to fall back to.
     */
    private fun setAgentsNames() {
        val agentsNames = agents.getAgentsNames()

        info_text.text = agentsNames
        mLastStatus = agentsNames
    }

    fun changeAgentOnlineStatus(isOnline: Boolean, agentId: Int) {
        agents.changeAgentOnlineStatus(isOnline, agentId)
    }

    /**
     * With a null list no avatars are shown, but the names are still read from whatever the agents
     * view already holds.
     */
    fun initAgentsView(avatarsList: List<AgentAvatar>?) {
        if (avatarsList != null)
            agents.show(avatarsList)

        setAgentsNames()
    }

    fun returnToLastStatus() {
        // Removing the pending runnable first stops a late "updating" text from replacing the
        // restored status.
        progressHandler.removeCallbacks(updateRunnable)
        info_text.text = mLastStatus
    }

    fun setDesign(hcTheme: HCTheme) {
        agents.setDesign(hcTheme)
        // The white fallback binds only to the else branch: with a custom main color that color is
        // used, otherwise the toolbar background, or white when that is null.
        agents.setDesignOnliner(
                if (hcTheme.usesCustomMainColor()) hcTheme.mainColor else hcTheme.toolbarAreaTheme.backgroundColor
                        ?: android.R.color.white, R.color.hc_color_online_bg)

        val toolbarAreaTheme = hcTheme.toolbarAreaTheme
        visibleOrGone(toolbarAreaTheme.isVisible)

        // The agents styling above runs even for a hidden toolbar; everything below is skipped.
        if (!toolbarAreaTheme.isVisible) return

        val usesCustomMainColor = hcTheme.usesCustomMainColor()

        action_back.setImageResource(toolbarAreaTheme.backButtonDrawableRes)

        val color = getColor(hcTheme.mainColor)

        // The icon is tinted only for a custom main color with automatic painting on; otherwise
        // the drawable keeps its own colors.
        if (usesCustomMainColor && hcTheme.shouldPaintIconsAutomatically)
            action_back.tintColor(color.getPrimaryIconColor())

        val agentsTextColor = if (usesCustomMainColor) {
            color.getPrimaryTextColor()
        } else getColor(toolbarAreaTheme.agentsTextColor)

        info_text.setTextColor(agentsTextColor)

        // && binds before ||, so light system bars are set when the theme asks for them without a
        // custom color, or whenever the main color is light. Nothing here switches them back to
        // dark.
        if (toolbarAreaTheme.isStatusBarLight && !hcTheme.usesCustomMainColor() || getColor(hcTheme.mainColor).isColorLight()) {
            context?.setSystemBarLight()
        }

        // Each optional color below is applied only when non-null; a null leaves the current color
        // unchanged.
        toolbarAreaTheme.statusBarColor?.let { statusBarColorValue ->
            val statusBarColor = getColor(statusBarColorValue)
            context?.setStatusBarColor(statusBarColor)
        }

        toolbarAreaTheme.backgroundColor?.let { backgroundColorValue ->
            val backgroundColor = getColor(backgroundColorValue)
            setBackgroundColor(backgroundColor)
        }

        toolbarAreaTheme.outlineColor?.let { outlineColorValue ->
            val outlineColor = getColor(outlineColorValue)
            toolbarOutline.setBackgroundColor(outlineColor)
        }
    }

    fun setHomeButtonListener(function: () -> Unit) {
        action_back.setOnClickListener {
            function()
        }
    }

    fun setStatusUpdating() {
        progressHandler.removeCallbacks(updateRunnable)
        // Each call pushes the message back, so calls 500 ms apart never show it; it appears only
        // after 1000 ms with no further call.
        progressHandler.postDelayed(updateRunnable, 1000)
    }

    fun setTypingStatus(result: SpannableString?) {
        // A null result ends the typing state by showing the saved names.
        info_text.text = result ?: mLastStatus
    }

    /**
     * Returns true only when the agents view accepts the avatar, and only then are the names
     * refreshed.
     */
    fun tryToAddAgent(agentAvatar: AgentAvatar): Boolean {
        var result = false

        if (agents.tryToAddAgent(agentAvatar)) {
            setAgentsNames()
            result = true
        }

        return result
    }
}
