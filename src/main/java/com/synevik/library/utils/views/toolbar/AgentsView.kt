/*
 * Shows a row of up to three overlapping agent avatars plus a "+N" counter, each scaling and
 * fading in with a staggered delay, with one online indicator per slot managed by
 * AgentsOnlinerView. setDesign must be called before any avatar is built, because setAvatar reads
 * the lateinit theme. show either only refreshes online states, when the new list contains every
 * current agent, or replaces the data, fades out and rebuilds through create; tryToAddAgent
 * appends one agent without rebuilding. Indicators are attached only when an avatar's entrance
 * animation ends, and updateOnliner waits long enough for that before applying statuses.
 */
package com.synevik.library.utils.views.toolbar

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.annotation.RequiresApi
import com.synevik.library.R
import com.synevik.library.core.repository.models.additional.AgentAvatar
import com.synevik.library.options.design.HCTheme
import com.synevik.library.utils.constants.DEFAULT_AVATAR_TEXT_PERCENTAGE
import com.synevik.library.utils.constants.SMALL_AVATAR_TEXT_PERCENTAGE
import com.synevik.library.utils.extensions.getColor
import com.synevik.library.utils.extensions.getPlaceholderText
import com.synevik.library.utils.extensions.getPx
import com.synevik.library.utils.extensions.loadAvatar
import com.synevik.library.utils.extensions.visible
import com.synevik.library.utils.views.avatar_view.HCAvatarView

class AgentsView : FrameLayout {
    constructor(context: Context) : super(context) {
        layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        )
        // Left-to-right is forced because avatars and indicators are placed with left margins, so
        // slots stack from the left in every locale.
        layoutDirection = View.LAYOUT_DIRECTION_LTR
    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {
        layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        )
        layoutDirection = View.LAYOUT_DIRECTION_LTR
    }

    constructor(context: Context, attr: AttributeSet?, defStyle: Int) : super(context, attr, defStyle) {
        layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        )
        layoutDirection = View.LAYOUT_DIRECTION_LTR
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attr: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(context, attr, defStyle, defStyleRes) {
        layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        )
        layoutDirection = View.LAYOUT_DIRECTION_LTR
    }

    /**
     * Agents in display order; for the first three, the list index is also the slot and the
     * indicator key.
     */
    private val data = arrayListOf<AgentAvatar>()
    /**
     * Highest position animated since the last show; setAnimation skips positions at or below it.
     */
    private var lastPosition = -1
    /**
     * Number of avatar slots in use, at most three; getAgentsNames also rewrites it, and
     * updateOnliner reads it later.
     */
    private var visibleItemsCount: Int = 0
    internal var onlinerView = AgentsOnlinerView(this)

    private lateinit var hcTheme: HCTheme

    fun setDesignOnliner(
            @ColorRes outlineColor: Int,
            @ColorRes centerColor: Int
    ) {
        onlinerView.setDesign(outlineColor, centerColor)
    }

    /**
     * A view whose position is not above lastPosition is added without animation and its callback
     * never runs, so it gets no indicator. show resets lastPosition to -1, so a rebuild animates
     * slots 0, 1, 2 and the counter in order.
     */
    private fun setAnimation(view: View?, position: Int, onAnimationEnd: (() -> Unit)? = null) {
        if (view == null) return
        if (position > lastPosition) {
            animateScale(view, position, onAnimationEnd)
            lastPosition = position
        }
    }

    private fun animateScale(view: View, position: Int, onAnimationEnd: (() -> Unit)?) {
        // Position -1 uses a fixed 150 ms delay and 300 ms duration; any other position waits 150
        // ms times (position + 1) and runs 150 ms. For example, slot 2 starts at 450 ms and ends
        // at 600 ms, so slots appear one after another.
        val ltr = position == -1
        val pos = position + 1
        view.scaleX = 0f
        view.scaleY = 0f
        view.alpha = 0f

        val animSet = AnimatorSet()
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 0f, 1f)
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 0f, 1f)
        val anim = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        scaleX.startDelay = if (ltr) DURATION_IN_RIGHT_LEFT else DURATION_IN_RIGHT_LEFT * pos
        scaleY.startDelay = if (ltr) DURATION_IN_RIGHT_LEFT else DURATION_IN_RIGHT_LEFT * pos
        scaleX.duration = if (ltr) DURATION_IN_RIGHT_LEFT * 2 else DURATION_IN_RIGHT_LEFT
        scaleY.duration = if (ltr) DURATION_IN_RIGHT_LEFT * 2 else DURATION_IN_RIGHT_LEFT
        anim.startDelay = if (ltr) DURATION_IN_RIGHT_LEFT else DURATION_IN_RIGHT_LEFT * pos
        anim.duration = if (ltr) DURATION_IN_RIGHT_LEFT * 2 else DURATION_IN_RIGHT_LEFT
        animSet.playTogether(scaleX, scaleY, anim)
        // All three animators share the same timing, so the alpha listener stands for the whole
        // set; it also fires on cancel, so the indicator is still added.
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                onAnimationEnd?.invoke()
            }

            override fun onAnimationCancel(animation: Animator?) {
                onAnimationEnd?.invoke()
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
        animSet.start()
    }

    private fun addAgent(agent: AgentAvatar, position: Int) {
        val child = getAvatarChild(agent, position)
        // The indicator waits for the animation's end because its offset uses the avatar's
        // measuredWidth, which stays zero until the view added below has been measured.
        setAnimation(child, position) {
            onlinerView.addItem(child, position)
        }
        addView(child)
    }

    private fun addCounter(position: Int, id: Int) {
        // 5 agents give "+2".
        val counterData = (data.size - MAX_VISIBLE_AVATARS).let { AgentAvatar(-1, "+$it", null) }
        // forceFullText shows "+N" whole at the smaller text size. id is the counter's slot
        // (margin and indicator key), while position only orders its animation.
        val counterItem = getAvatarChild(counterData, id, true)
        setAnimation(counterItem, position) {
            onlinerView.addItem(counterItem, id)
        }
        addView(counterItem)
    }

    private fun setItems(agents: List<AgentAvatar>?) {
        // A null or empty list leaves the current views and data untouched.
        if (agents.isNullOrEmpty()) return
        removeAllViews()
        data.clear()
        data.addAll(agents)
    }

    fun setDesign(theme: HCTheme) {
        hcTheme = theme
    }

    fun show(agents: List<AgentAvatar>?) {
        if (agents.isNullOrEmpty()) return
        lastPosition = -1
        when {
            data.isNotEmpty() -> {
                // Superset check by equals: if data is [A, B] and agents is [A, B, C], only online
                // states are refreshed and C is not drawn. Any missing agent leads to a full
                // replace with a fade-out.
                if (agents.containsAll(data)) {
                    updateOnliner(agents)
                } else {
                    setItems(agents)
                    animateRemove()
                }
            }
            else -> {
                setItems(agents)
                create()
            }
        }
    }

    private fun create() {
        // Example: 5 agents draw slots 0 to 2, then the counter "+2" in slot 3, which animates
        // fourth.
        visibleItemsCount = if (data.size > MAX_VISIBLE_AVATARS) MAX_VISIBLE_AVATARS else data.size
        for (i in 0 until visibleItemsCount) {
            addAgent(data[i], i)
        }
        if (visibleItemsCount < data.size) {
            addCounter(visibleItemsCount, MAX_VISIBLE_AVATARS)
        }

        updateOnliner(data)
    }

    fun changeAgentOnlineStatus(isOnline: Boolean, agentId: Int) {
        // An unknown id gives -1, which changeOnlineStatus ignores; only indices that received an
        // indicator respond.
        val index = data.indexOfFirst { it.id == agentId }
        onlinerView.changeOnlineStatus(isOnline, index)
    }

    private fun updateOnliner(agents: List<AgentAvatar>) {
        // Waits three 150 ms steps per avatar plus one item, or two when a counter is shown. With
        // 3 avatars and a counter, (3 + 2) * 450 = 2250 ms; 2 avatars alone give 1350 ms. Both
        // come well after the last entrance (slot 2 ends at 600 ms) has attached its indicator.
        val delay = (visibleItemsCount + if (visibleItemsCount < data.size) 2 else 1) * DURATION_IN_RIGHT_LEFT * 3
        postDelayed({
            // visibleItemsCount is read when the block runs, and statuses come by index from the
            // passed list. An index beyond that list throws, is caught, and that slot is skipped.
            for (i in 0 until visibleItemsCount) {
                try {
                    val isOnline = agents[i].isOnline
                    onlinerView.changeOnlineStatus(isOnline, i)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }, delay)
    }

    fun getAgentsNames(): String {
        // Names and counter use at most three entries, and this overwrites the shared
        // visibleItemsCount.
        visibleItemsCount = if (data.size > MAX_VISIBLE_NAMES) MAX_VISIBLE_NAMES else data.size

        val agentsString = StringBuilder()
        val isLtr = context.resources.getBoolean(R.bool.hc_direction)
        // When hc_direction is false the "more" text leads the names; when true it follows them.
        // Example with five named agents and hc_direction true: "A, B, C " followed by
        // hc_more_agents formatted with 2.
        if (visibleItemsCount < data.size && !isLtr) {
            val counter = data.size - visibleItemsCount
            agentsString
                    .append(context.getString(R.string.hc_more_agents, counter))
                    .append(" ")
        }

        for (i in 0 until visibleItemsCount) {
            // Agents with a null simpleName are skipped, but the separator choice still follows
            // the index.
            data[i].simpleName?.let {
                agentsString.append(it)
                if (i < visibleItemsCount - 1) {
                    agentsString.append(", ")
                } else {
                    agentsString.append(" ")
                }
            }
        }

        if (visibleItemsCount < data.size && isLtr) {
            val counter = data.size - visibleItemsCount
            agentsString.append(context.getString(R.string.hc_more_agents, counter))
        }

        return agentsString.toString()
    }

    /**
     * Fades this whole view out over 500 ms. Only a normal end clears the children, restores alpha
     * and rebuilds from data; a cancel does nothing further.
     */
    private fun animateRemove() {
        ObjectAnimator.ofFloat(this, "alpha", 1f, 0f).apply {
            duration = 500
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    removeAllViews()
                    this@AgentsView.alpha = 1f
                    create()
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
        }.start()
    }

    fun tryToAddAgent(agent: AgentAvatar): Boolean {
        // Agents are unique by id; a repeat returns false and changes nothing.
        val existing = data.find { it.id == agent.id }
        if (existing != null) return false

        data.add(agent)
        when {
            data.size <= MAX_VISIBLE_AVATARS -> {
                // The next free slot: the first agent goes to slot 0.
                addAgent(agent, data.size - 1)
                visibleItemsCount = data.size
            }
            else -> {
                // Once there were more agents than slots, the counter sits at the counter slot:
                // it is removed so a counter with the new count takes its place.
                if (data.size > MAX_VISIBLE_AVATARS + 1) {
                    removeViewAt(MAX_VISIBLE_AVATARS)
                }
                // The counter shows data.size - 3, so a fifth agent gives "+2". It animates only
                // if lastPosition is still below 1. visibleItemsCount stays unchanged in this
                // branch.
                addCounter(1, MAX_VISIBLE_AVATARS)
            }
        }
        // Raises every tagged indicator above the avatar or counter just added, which would
        // otherwise be drawn over them.
        onlinerView.bringToFront()
        return true
    }

    /**
     * Each slot is shifted right by position times hc_agents_view_margin; with a 20 px step, slot
     * 2 starts 40 px from the left. Avatars overlap whenever the step is smaller than the icon
     * size.
     */
    private fun getAvatarChild(agent: AgentAvatar, position: Int, forceFullText: Boolean = false): View {
        val child = View.inflate(context, R.layout.layout_hc_agents_item, null)
        setAvatar(child, agent.avatar, agent.name, forceFullText)

        val params = FrameLayout.LayoutParams(
                child.context.getPx(R.dimen.hc_icon_message_size),
                child.context.getPx(R.dimen.hc_icon_message_size),
                Gravity.CENTER_VERTICAL
        )
        val margin = position * child.context.getPx(R.dimen.hc_agents_view_margin)
        Log.d("MARGIN", margin.toString())
        params.setMargins(
                margin,
                0, 0, 0
        )
        child.layoutParams = params
        return child
    }

    private fun setAvatar(child: View, avatar: String?, nameNullable: String?, forceFullText: Boolean = false) {
        val avatarView = child.findViewById<HCAvatarView>(R.id.hc_avatar)

        val toolbarAvatarTheme = hcTheme.toolbarAreaTheme.avatarTheme
        // With a custom main colour, that colour is used for the border and text on a white
        // background. Otherwise the toolbar background and the avatar theme's placeholder colours
        // apply, with white and black filling in whatever is null.
        val avatarBorderColor = if (hcTheme.usesCustomMainColor())
            hcTheme.mainColor
        else
            hcTheme.toolbarAreaTheme.backgroundColor ?: android.R.color.white

        val avatarBgColor = if (hcTheme.usesCustomMainColor() || toolbarAvatarTheme == null)
            android.R.color.white
        else
            toolbarAvatarTheme.avatarPlaceholderBackgroundColor ?: android.R.color.white

        val textColor = if (hcTheme.usesCustomMainColor())
            hcTheme.mainColor
        else {
            toolbarAvatarTheme?.avatarPlaceholderTextColor ?: android.R.color.black
        }

        // Forced text shows the name as it is, or "?" when it is null; otherwise
        // getPlaceholderText derives the text from the possibly null name.
        val placeholder = when {
            forceFullText -> nameNullable ?: "?"
            else -> nameNullable.getPlaceholderText()
        }

        avatarView.textColor = child.getColor(textColor)
        avatarView.backgroundPlaceholderColor = child.getColor(avatarBgColor)
        if (forceFullText) {
            avatarView.textSizePercentage = SMALL_AVATAR_TEXT_PERCENTAGE
        } else {
            avatarView.textSizePercentage = DEFAULT_AVATAR_TEXT_PERCENTAGE
        }

        avatarView.placeholderText = placeholder
        avatarView.borderColor = child.getColor(avatarBorderColor)
        avatarView.visible()

        // A null or blank avatar keeps the text placeholder; otherwise the image is loaded through
        // loadAvatar.
        if (!avatar.isNullOrBlank()) {
            avatarView.loadAvatar(avatar)
        }
    }

    companion object {
        /**
         * Base step for entrance delays and durations, and for the status delay in updateOnliner.
         */
        private const val DURATION_IN_RIGHT_LEFT = 150L
        private const val MAX_VISIBLE_NAMES = 3
        private const val MAX_VISIBLE_AVATARS = 3
    }

    private val isLtr = context.resources.getBoolean(R.bool.hc_direction)
}
