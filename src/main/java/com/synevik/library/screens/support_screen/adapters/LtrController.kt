package com.synevik.library.screens.support_screen.adapters

import android.content.Context
import androidx.annotation.LayoutRes
import com.synevik.library.R
import com.synevik.library.screens.support_screen.adapters.holders.MessageTypes

internal class LtrController(context: Context) {
    /**
     * Read once at construction from a boolean resource, so it follows the resource qualifiers of
     * the current configuration.
     */
    private val direction = context.resources.getBoolean(R.bool.hc_direction)

    /**
     * Returns the layout res id for the parent view to inflate.
     * Inside of this layout may be present the FrameLayout
     * for inflating the child layout by [getLayoutChildByType].
     *
     * @see [getLayoutChildByType]
     *
     * @param type [MessageTypes]
     * @return considering the [direction] returns the proper parent layout by given [type].
     */
    @LayoutRes
    fun getLayoutParentByType(type: MessageTypes): Int {
        // Any type not listed, such as system messages, gets the system layout.
        return when (type) {
            MessageTypes.LOADING -> R.layout.item_hc_progress
            // Customer and agent layouts swap when direction is false, mirroring which side each
            // author appears on.
            MessageTypes.TEXT_CUSTOMER,
            MessageTypes.FILE_CUSTOMER,
            MessageTypes.IMAGE_CUSTOMER,
            MessageTypes.VIDEO_CUSTOMER -> if (direction) {
                R.layout.item_hc_msg_me
            } else {
                R.layout.item_hc_msg_othr
            }

            MessageTypes.FILE_AGENT,
            MessageTypes.TEXT_AGENT,
            MessageTypes.IMAGE_AGENT,
            MessageTypes.VIDEO_AGENT -> if (direction) {
                R.layout.item_hc_msg_othr
            } else {
                R.layout.item_hc_msg_me
            }
            else -> R.layout.item_hc_msg_system
        }
    }

    /**
     * Returns the layout res id of the child view,
     * which is inflated into the parent layout from [getLayoutParentByType].
     *
     * @see [getLayoutParentByType]
     *
     * @param type [MessageTypes]
     * @return the proper child layout by given [type].
     */
    @LayoutRes
    fun getLayoutChildByType(type: MessageTypes): Int {
        return when (type) {
            // For LOADING and unlisted types the child is the same layout as their parent.
            MessageTypes.LOADING -> R.layout.item_hc_progress
            MessageTypes.TEXT_CUSTOMER,
            MessageTypes.TEXT_AGENT -> R.layout.layout_hc_msg_text

            MessageTypes.FILE_CUSTOMER,
            MessageTypes.FILE_AGENT -> R.layout.layout_hc_msg_file

            MessageTypes.IMAGE_CUSTOMER,
            MessageTypes.IMAGE_AGENT -> R.layout.layout_hc_msg_image

            MessageTypes.VIDEO_CUSTOMER,
            MessageTypes.VIDEO_AGENT -> R.layout.layout_hc_msg_video
            else -> R.layout.item_hc_msg_system
        }
    }
}
