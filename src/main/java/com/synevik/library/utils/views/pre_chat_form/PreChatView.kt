/*
 * Hosts the pre-chat form: it inflates its layout, takes a theme via setTheme, then builds the
 * field list with initForm, which reads the lateinit theme and so needs setTheme called first.
 * Field edits from the adapter land in a key-to-value map. On continue, every configured field is
 * checked in order, and if all pass, the non-null values go out as an HCUser along with the
 * message type stored by show. show and hide run the item animation and send screen opened or
 * closed events, each returning early if visibility already matches.
 */
package com.synevik.library.utils.views.pre_chat_form

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.LinearLayout

import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.synevik.library.R
import com.synevik.library.core.SyneVik
import com.synevik.library.core.repository.models.user.HCUser
import com.synevik.library.options.design.HCTheme
import com.synevik.library.utils.animation.ItemAnimation
import com.synevik.library.utils.extensions.getColor
import com.synevik.library.utils.extensions.hideKeyboard
import com.synevik.library.utils.extensions.isVisible
import com.synevik.library.utils.extensions.sendHcEvent
import com.synevik.library.utils.extensions.toast
import com.synevik.library.utils.extensions.visible
import com.synevik.library.utils.views.pre_chat_form.models.PreChatItem

import java.util.HashMap

class PreChatView : LinearLayout, PreChatFormAdapter.Listener {

    private var listener: Listener? = null
    private lateinit var theme: HCTheme
    private var preChatData: List<PreChatItem>? = null
    /**
     * Latest value per field key, filled by onFieldChanged; keys never edited are absent, so their
     * lookups yield null.
     */
    private val data = HashMap<String, String?>()
    /**
     * Set by show and passed unchanged to onGotPreChatData; stays -1 if show was never called.
     */
    private var messageType = -1

    constructor(context: Context?) : super(context) {
        inflate(context, R.layout.layout_hc_pre_chat_form, this)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.layout_hc_pre_chat_form, this)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.layout_hc_pre_chat_form, this)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflate(context, R.layout.layout_hc_pre_chat_form, this)
    }

    fun initForm(preChatData: List<PreChatItem>?) {
        this.preChatData = preChatData
        val dataList = findViewById<RecyclerView>(R.id.data_list)
        dataList.setHasFixedSize(true)
        val adapter = PreChatFormAdapter(this, theme)
        // A null list leaves the adapter empty, without even the title or button rows.
        preChatData?.let(adapter::setData)
        dataList.adapter = adapter
        dataList.layoutManager = LinearLayoutManager(dataList.context)

        // The dimension is truncated to whole pixels before it is used as the row spacing.
        dataList.resources.getDimension(R.dimen.hc_pre_chat_items_padding).toInt().also {
            dataList.addItemDecoration(MarginItemDecoration(it))
        }
    }

    fun show(type: Int) {
        // Already visible: no animation, no keyboard hiding, no event, and messageType is kept.
        if (isVisible()) return
        visible()
        ItemAnimation.animate(this, 0, 1)
        context.hideKeyboard()
        messageType = type

        context.sendHcEvent(SyneVik.Event.SCREEN_OPENED, SyneVik.Screen.PRE_CHAT_FORM)
    }

    fun hide() {
        if (!isVisible()) return
        ItemAnimation.animate(this, 0, 2)

        context.sendHcEvent(SyneVik.Event.SCREEN_CLOSED, SyneVik.Screen.PRE_CHAT_FORM)
    }

    fun setupListener(listener: Listener) {
        this.listener = listener
    }

    fun setTheme(theme: HCTheme) {
        this.theme = theme
        theme.preChatTheme.backgroundColor?.let {
            findViewById<LinearLayout>(R.id.pre_chat_container).setBackgroundColor(getColor(it))
        }
    }

    override fun onContinueClick() {
        context.hideKeyboard()

        // If initForm was not given a list, continue does nothing.
        val preChatData = preChatData ?: return
        // Stops at the first invalid field, so only that field's error toast appears and the
        // listener is not called.
        preChatData.forEach {
            if (!isValid(it, data[it.key])) return
        }
        // Null values are dropped before HCUser.from, so a field set to null is left out.
        listener?.onGotPreChatData(messageType, HCUser.from(data.mapNotNull { (key, value) -> value?.let { key to it } }.toMap(HashMap())))
    }

    override fun onFieldChanged(key: String, value: String?) {
        data[key] = value
    }

    private fun isValid(item: PreChatItem?, value: String?): Boolean {
        if (item == null) return false

        val isNotNullOrEmpty = !value.isNullOrBlank()
        var isValid = true

        val validationRegex = item.validationRegex
        val stringRes = item.hintRes
        // The pattern check runs before the required check. An optional field left empty skips
        // it; a required one without a value fails it.
        if (validationRegex != null && (item.isRequired || isNotNullOrEmpty) && (value == null || !value.matches(validationRegex.toRegex()))) {
            val errorHint = if (stringRes != null) context.getString(stringRes) else item.hint
            context.toast(context.getString(R.string.hc_pattern_error, errorHint))
            return false
        }
        // For required fields, blank counts as missing, e.g. "  " fails here even with no pattern.
        if (item.isRequired) {
            isValid = isNotNullOrEmpty
            if (!isValid) {
                val errorHint = if (stringRes != null) context.getString(stringRes) else item.hint
                context.toast(context.getString(R.string.hc_required_error, errorHint))
            }
        }
        return isValid
    }

    interface Listener {

        fun onGotPreChatData(messageType: Int, user: HCUser)
    }
}
