/*
 * Builds and shows a bottom-sheet action menu. Callers configure a Builder with colors, typefaces,
 * a listener, a theme and a Menu, usually through the companion build block. The built controller
 * keeps those values fixed. On show() it inflates the sheet layout, renders an optional markdown
 * summary, adds one row per item and opens a BottomSheetDialogFixed. Menu has its own builder that
 * removes items with a duplicate action and falls back to getMessageMenu when no items were given.
 * A companion isVisible flag, shared by all controllers, follows the dialog's show and dismiss
 * events.
 */
package com.synevik.library.utils.bottom_menu

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.synevik.library.R
import com.synevik.library.options.design.HCTheme
import com.synevik.library.screens.support_screen.adapters.holders.MessageTypes
import com.synevik.library.screens.support_screen.adapters.holders.getMessageMenu
import com.synevik.library.utils.bottom_dialog.BottomSheetDialogFixed
import com.synevik.library.utils.extensions.color
import com.synevik.library.utils.extensions.getColor
import com.synevik.library.utils.extensions.gone
import com.synevik.library.utils.extensions.loadMarkdownText
import com.synevik.library.utils.extensions.tintRes
import com.synevik.library.utils.text.MarkwonThemeHelper

class BottomMenuController private constructor(
    private val context: Context?,
    val listener: Listener?,
    @ColorRes val itemTextColor: Int,
    @ColorRes val textColor: Int,
    @ColorRes val iconsColor: Int,
    @ColorRes val backgroundColor: Int,
    val itemsTypeface: Typeface?,
    val summaryTypeface: Typeface?,
    val menu: Menu?
) {

    /**
     * summaryTypeface falls back to itemsTypeface when the builder left it null, so one typeface
     * call styles both the rows and the summary.
     */
    private constructor(builder: Builder) : this(
        builder.context,
        builder.listener,
        builder.itemTextColor,
        builder.textColor,
        builder.iconsColor,
        builder.backgroundColor,
        builder.itemsTypeface,
        builder.summaryTypeface ?: builder.itemsTypeface,
        builder.menu
    )

    companion object {

        // Shared by every controller. Each dialog's show listener sets it and its dismiss listener
        // clears it, so it reflects the latest such event.
        var isVisible = false

        // Creates a Builder, runs the block on it and builds. The setters are private, so the
        // block must use the fluent set methods.
        fun build(context: Context?, block: Builder.() -> Unit): BottomMenuController =
            Builder(context).apply(block).build()
    }

    /**
     * Defaults: the chats text color for rows, summary and icons, and a white background. Any
     * value left unchanged is used as it is.
     */
    class Builder(val context: Context?) {

        var menu: Menu? = null
            private set

        var listener: Listener? = null
            private set

        @ColorRes
        var itemTextColor: Int = R.color.hc_color_chats_text
            private set

        @ColorRes
        var textColor: Int = R.color.hc_color_chats_text
            private set

        @ColorRes
        var iconsColor: Int = R.color.hc_color_chats_text
            private set

        @ColorRes
        var backgroundColor: Int = android.R.color.white
            private set

        var itemsTypeface: Typeface? = null
            private set

        var summaryTypeface: Typeface? = null
            private set

        fun build(): BottomMenuController {
            return BottomMenuController(this)
        }

        fun setBackgroundColor(@ColorRes backgroundColor: Int): Builder {
            this.backgroundColor = backgroundColor
            return this
        }

        fun setIconsColor(@ColorRes iconsColor: Int): Builder {
            this.iconsColor = iconsColor
            return this
        }

        fun setItemTextColor(@ColorRes itemTextColor: Int): Builder {
            this.itemTextColor = itemTextColor
            return this
        }

        fun setItemsTypeface(typeface: Typeface?): Builder {
            itemsTypeface = typeface
            return this
        }

        fun setListener(listener: Listener): Builder {
            this.listener = listener
            return this
        }

        fun setMenu(menu: Menu): Builder {
            this.menu = menu
            return this
        }

        fun setSummaryTypeface(typeface: Typeface?): Builder {
            summaryTypeface = typeface
            return this
        }

        fun setTextColor(@ColorRes textColor: Int): Builder {
            this.textColor = textColor
            return this
        }

        /**
         * Overwrites four color fields from the message area theme, so setter calls made before it
         * are lost, while calls made after it win.
         */
        fun setTheme(theme: HCTheme): Builder {
            textColor = theme.messageAreaTheme.messageMenuSummaryTextColor
            itemTextColor = theme.messageAreaTheme.messageMenuTextColor
            backgroundColor = theme.messageAreaTheme.messageMenuBackgroundColor

            // The icon color also tints links, code and quote blocks in the summary markdown.
            iconsColor = if (theme.usesCustomMainColor()) {
                theme.mainColor
            } else {
                theme.messageAreaTheme.messageMenuIconColor
            }
            return this
        }
    }

    class Menu private constructor(
        val summary: String?,
        val menuList: List<BottomMenuDataItem>,
    ) {

        private constructor(builder: Builder) : this(
            builder.summary,
            builder.menuList
        )

        class Builder {

            // Created on first access without locking, so each builder must be used from one
            // thread. build passes this same list object to Menu, so reusing the builder after
            // build changes the menu already built.
            val menuList: MutableList<BottomMenuDataItem> by lazy(LazyThreadSafetyMode.NONE) {
                mutableListOf()
            }

            var summary: String? = null
                private set

            // messageType and debug are read only when build finds the item list empty.
            var messageType: MessageTypes = MessageTypes.NONE
                private set
            var url: String? = null
                private set

            var debug: Boolean = false

            fun debug(isDebug: Boolean): Builder {
                this.debug = isDebug
                return this
            }

            fun withSummary(text: String?): Builder {
                this.summary = text
                return this
            }

            fun withMessageType(type: MessageTypes): Builder {
                this.messageType = type
                return this
            }

            // Replaces the list and keeps the first item for each action. Example: items with
            // actions A, B, A leave A (the first one) and B, in that order.
            fun withMenuList(menuList: List<BottomMenuDataItem>): Builder {
                this.menuList.clear()
                this.menuList.addAll(menuList)
                // remove items duplicates by action
                val uniqueItems = this.menuList.distinctBy { it.action }
                this.menuList.clear()
                this.menuList.addAll(uniqueItems)
                return this
            }

            fun build(): Menu {

                // An empty list, whether never set or explicitly empty, is filled with the default
                // items for the message type.
                if (menuList.isEmpty()) {
                    menuList.addAll(getMessageMenu(messageType, debug))
                }

                return Menu(this)
            }
        }

        companion object {

            var isVisible = false

            fun build(apply: Builder.() -> Unit): Menu {
                val builder = Builder()
                apply(builder)
                return builder.build()
            }
        }
    }

    interface Listener {
        /**
         * The default body is empty, so an implementation may ignore clicks it does not need.
         */
        fun onMenuItemClick(customActionId: Int, action: BottomMenuDataItem.Action) {}
    }

    /**
     * A null menu logs an error and opens no dialog.
     */
    fun show() {
        menu ?: kotlin.run {
            Log.e("BottomMenu", "Can't show bottom menu, 'cause menu data is null")
            return
        }

        generateMenu(menu)
    }

    private fun generateMenu(menu: Menu) {
        // A null context returns silently; nothing is shown and isVisible is left unchanged.
        context ?: return

        val bottomSheetDialog = BottomSheetDialogFixed(context)
        // Inflated without a parent because setContentView attaches it to the dialog later.
        val menuView = LayoutInflater.from(context).inflate(R.layout.layout_hc_menu_sheet_list, null)

        val menuContainer = menuView.findViewById<LinearLayout>(R.id.menu_container)
        val menuList = menuView.findViewById<LinearLayout>(R.id.menu_list)
        val summaryView = menuView.findViewById<EmojiAppCompatTextView>(R.id.summary)

        // A null or blank summary hides the summary view, so only the item rows show.
        if (menu.summary.isNullOrBlank()) {
            summaryView.gone()
        } else {
            summaryView.typeface = summaryTypeface
            summaryView.setTextColor(summaryView.getColor(textColor))

            summaryView.loadMarkdownText(
                menu.summary,
                MarkwonThemeHelper.Builder().apply {
                    link(iconsColor)
                    code(iconsColor)
                    codeBackground(iconsColor)
                    quoteBlock(iconsColor)
                }.build()
            )
        }

        menuContainer.run {
            setBackgroundColor(context.color(backgroundColor))
        }

        // Clears the list container so the rows come only from the menu data.
        menuList.removeAllViews()

        menu.menuList.forEach { item ->
            val itemView = getMenuItem(menuList, item)
            // A click passes the item's custom action and action to the listener, if one is set,
            // and then closes the sheet in either case.
            itemView?.setOnClickListener {
                listener?.onMenuItemClick(item.customAction, item.action)
                bottomSheetDialog.dismiss()
            }
            menuList.addView(itemView)
        }

        bottomSheetDialog.setContentView(menuView)

        // The translucent status bar flag is added only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            bottomSheetDialog.window?.apply {
                addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }

        // These listeners keep the shared companion flag in step with this dialog.
        bottomSheetDialog.setOnShowListener {
            isVisible = true
        }
        bottomSheetDialog.setOnDismissListener {
            isVisible = false
        }

        bottomSheetDialog.show()
    }

    /**
     * Inflates the row with the parent so it gets the right layout params, but does not attach it;
     * the caller adds it. An icon or title is set only when the item has one; otherwise the row
     * keeps the layout's defaults.
     */
    private fun getMenuItem(parent: LinearLayout, menuDataItem: BottomMenuDataItem): View? {
        val menuItemView =
            LayoutInflater.from(context).inflate(R.layout.item_hc_bottom_popup_menu, parent, false)

        menuDataItem.icon?.let { iconRes ->
            val iconView = menuItemView.findViewById<AppCompatImageView>(R.id.icon)
            iconView.setImageResource(iconRes)
            // Icons are tinted with the configured icon color, which setTheme may have set to the
            // theme's main color.
            iconView.tintRes(iconsColor)
        }

        menuDataItem.titleRes?.let { textRes ->
            val textView = menuItemView.findViewById<TextView>(R.id.text)
            textView.apply {
                // The typeface is applied before the text; a null itemsTypeface sets the typeface
                // to null.
                typeface = itemsTypeface
                setText(textRes)
                setTextColor(textView.getColor(itemTextColor))
            }
        }

        return menuItemView
    }
}
