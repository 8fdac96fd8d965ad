/*
 * Bottom sheet dialog that caps the sheet width from a dimension resource and opens the sheet
 * fully expanded. onCreate changes the layout params of Material's design_bottom_sheet container
 * after the superclass has built it. show() defers the state change with post so the change lands
 * after the sheet view is attached.
 */
package com.synevik.library.utils.bottom_dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import com.google.android.material.R as MaterialR
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.synevik.library.R
import com.synevik.library.utils.extensions.getPx

class BottomSheetDialogFixed : BottomSheetDialog {
    
    constructor(context: Context) : super(context)

    constructor(context: Context, theme: Int) : super(context, theme)

    constructor(
        context: Context,
        cancelable: Boolean,
        cancelListener: DialogInterface.OnCancelListener?
    ) : super(context, cancelable, cancelListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the Material container is not found, the sheet keeps its default width.
        val bottomSheetView = findViewById<View>(MaterialR.id.design_bottom_sheet)
            ?: return

        val maxWidth = context.getPx(R.dimen.hc_bottom_dialog_width)

        val layoutParams = bottomSheetView.layoutParams

        // Only a positive pixel size overrides the width; zero or a negative value leaves the
        // default params unchanged.
        if (maxWidth > 0) {
            layoutParams.width = maxWidth
        }
        // Assigning the params back makes the view request a new layout with the changed width.
        bottomSheetView.layoutParams = layoutParams
    }

    override fun show() {
        super.show()
        findViewById<View>(MaterialR.id.design_bottom_sheet)?.apply {
            // Posting waits until the dialog's view is attached, so the behavior exists and the
            // expanded state is applied.
            post {
                val behavior = BottomSheetBehavior.from(this)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
    }
}
