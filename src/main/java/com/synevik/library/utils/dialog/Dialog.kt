/*
 * Shows styled modal dialogs from a DialogModel: a two-button confirm dialog and a one-button
 * logout/error dialog. Each builds a title-less Dialog, fills the title from the model's string or
 * resource, and colours the header and buttons from the theme in Repository options. Button clicks
 * dismiss the dialog and run the caller's callback. Window attributes are copied before content is
 * shown, set to wrap content and applied again after show().
 */
package com.synevik.library.utils.dialog

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import com.synevik.library.R
import com.synevik.library.core.repository.Repository
import com.synevik.library.options.design.HCTheme
import com.synevik.library.utils.extensions.color
import com.synevik.library.utils.extensions.tint

/**
 * ok runs before dismiss, while cancel runs after dismiss; keep this order if callbacks depend on
 * the dialog still being open.
 */
fun Context.showDoubleButtonDialog(
    model: DialogModel,
    ok: () -> Unit,
    cancel: () -> Unit
) {
    Dialog(this).run {
        // Options are read lazily, on first use below, not when the dialog is created.
        val design: HCTheme by lazy { Repository.getOptions().theme }
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_hc_warning)
        setCancelable(true)

        val lp = WindowManager.LayoutParams()
        // Starts from the window's current attributes so only width and height change.
        lp.copyFrom(window?.attributes)
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        // A non-null dialogTitleString overrides the dialogTitle resource.
        val title = model.dialogTitleString ?: getString(model.dialogTitle)
        val textTitle: TextView = findViewById(R.id.content)
        textTitle.text = title

        // The header keeps its layout colour when the theme gives no header colour.
        design.systemAlerts.dialogsHeaderColor?.let { color ->
            findViewById<LinearLayout>(R.id.dialog_header).run {
                setBackgroundColor(this@showDoubleButtonDialog.color(color))
            }
        }
        findViewById<AppCompatImageView>(R.id.icon).setImageResource(model.icon)

        findViewById<AppCompatButton>(R.id.btn_close).run {
            // The custom drawable is set before tinting so the tint targets the replacement
            // background.
            design.systemAlerts.dialogCancelButtonDrawableRes?.let { res ->
                setBackgroundResource(res)
            }
            // Tints the current drawable of the button background with the theme's main colour,
            // only when the theme reports a custom main colour.
            if (design.usesCustomMainColor()) {
                background.current.tint(context, design.mainColor)
            }

            setText(model.dialogCancelTitle)
            setOnClickListener {
                dismiss()
                cancel()
            }
        }

        findViewById<AppCompatButton>(R.id.btn_ok).run {
            design.systemAlerts.dialogAcceptButtonDrawableRes?.let { res ->
                setBackgroundResource(res)
            }
            if (design.usesCustomMainColor()) {
                background.current.tint(context, design.mainColor)
            }

            setText(model.dialogOkTitle)
            setOnClickListener {
                ok()
                dismiss()
            }
        }

        // Attributes are assigned after show() so the wrap-content size applies to the shown
        // window.
        show()
        window?.attributes = lp
    }
}

/**
 * Single-button variant: uses the warning header colour, and only the OK button can close it.
 */
fun Context.showLogoutErrorDialog(
    model: DialogModel,
    ok: () -> Unit
) {
    Dialog(this).run {
        val design: HCTheme by lazy { Repository.getOptions().theme }
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_hc_logout)
        setCancelable(true)

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(window?.attributes)
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT

        findViewById<AppCompatImageView>(R.id.icon).setImageResource(model.icon)

        val title = model.dialogTitleString ?: getString(model.dialogTitle)
        val textTitle: TextView = findViewById(R.id.content)
        textTitle.text = title

        design.systemAlerts.warningDialogsHeaderColor?.let { color ->
            findViewById<LinearLayout>(R.id.dialog_header).run {
                setBackgroundColor(this@showLogoutErrorDialog.color(color))
            }
        }

        findViewById<AppCompatButton>(R.id.btn_ok).run {
            design.systemAlerts.dialogAcceptButtonDrawableRes?.let { res ->
                setBackgroundResource(res)
            }
            if (design.usesCustomMainColor()) {
                background.current.tint(context, design.mainColor)
            }

            setText(model.dialogOkTitle)
            setOnClickListener {
                ok()
                dismiss()
            }
        }

        // Overrides the earlier setCancelable(true), so back or an outside touch cannot dismiss
        // this dialog.
        setCancelable(false)
        show()
        window?.attributes = lp
    }
}
