/*
 * Base screen for previewing an item. It sets the subclass's layout, reads a PreviewerModel from
 * the launching intent, passes it to the subclass through initWithData, and then fills a shared
 * bottom bar with the author and the send time. Subclasses supply layout and initWithData. The
 * layout must contain the back button, sender name, time, toolbar and bottom bar views looked up
 * here by id. One flag tracks whether the toolbar and bottom bar are shown.
 */
package com.synevik.library.screens.preview

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.synevik.library.R
import com.synevik.library.utils.extensions.animateGone
import com.synevik.library.utils.extensions.animateVisible
import com.synevik.library.utils.extensions.gone
import com.synevik.library.utils.extensions.isToday
import com.synevik.library.utils.extensions.isYesterday
import com.synevik.library.utils.extensions.toStrDate
import com.synevik.library.utils.extensions.toast
import java.util.Locale

abstract class HCPreviewerActivity : AppCompatActivity() {
    companion object {
        const val MODEL = "model"
        private const val ANIM_DURATION = 300L

    }

    /**
     * Starts true because both bars are visible when the layout is first inflated;
     * toggleBarsVisibility relies on it matching what is on screen.
     */
    private var areBarsVisible = true

    abstract fun initWithData(message: PreviewerModel)

    abstract val layout: Int

    private fun initActivityWithData() {
        // If the intent has no extras at all, this block is skipped and nothing is initialised.
        intent.extras?.apply {
            val model = getParcelable<PreviewerModel>(MODEL)
            // A missing model shows a toast and closes the screen before initWithData runs, so
            // subclasses never receive null.
            if (model == null) {
                this@HCPreviewerActivity.toast("Something went wrong")
                finish()
                return
            }
            initWithData(model)
            initBottomBar(model)
        }
    }

    open fun initBottomBar(message: PreviewerModel) {
        val senderName = findViewById<TextView>(R.id.sender_name)
        if (!message.showAuthor) {
            senderName.gone()
        } else {
            senderName.text = message.author
        }

        val dateFormat = "h:mm a"
        val timeMillis = message.time

        // Today and yesterday get localized words; any older time is formatted with the weekday,
        // month, day and year pattern.
        val itemDate: String = when {
            timeMillis.isToday() -> getString(R.string.hc_today)
            timeMillis.isYesterday() -> getString(R.string.hc_yesterday)
            else -> timeMillis.toStrDate("EEE, MMM d, yyyy")
        }
        // Gives for example the today string, the sent-at string and "3:05 PM"; Locale.ENGLISH
        // applies to this join only.
        val finalDate =
            String.format(Locale.ENGLISH, "%s %s %s", itemDate, getString(R.string.hc_sent_at), timeMillis.toStrDate(dateFormat))
        findViewById<TextView>(R.id.time_millis).text = finalDate
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any findViewById here and before initActivityWithData, since subclasses
        // reach their views during initWithData.
        setContentView(layout)

        findViewById<View>(R.id.action_back).setOnClickListener {
            onBackPressed()
        }
        initActivityWithData()
    }

    protected fun toggleBarsVisibility() {
        val bottomBar = findViewById<View>(R.id.bottom_bar)
        val toolBar = findViewById<View>(R.id.toolbar)
        if (areBarsVisible) {
            toolBar.animateGone(ANIM_DURATION)
            bottomBar.animateGone(ANIM_DURATION)
        } else {
            toolBar.animateVisible(ANIM_DURATION)
            bottomBar.animateVisible(ANIM_DURATION)
        }
        // Flipped after the animations start, so the next call runs the opposite animation.
        areBarsVisible = !areBarsVisible
    }
}
