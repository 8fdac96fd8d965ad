/*
 * Full-screen image viewer built on the shared previewer. It loads the model's URL into a zoomable
 * PhotoView, reports open, close and URL events, and lets the user share the image. Sharing starts
 * a download through DownloadWorker. The result comes back as a local broadcast, and the receiver
 * registered in onResume and removed in onPause turns it into a send intent. Tapping the image
 * toggles the bars, and a vertical swipe-dismiss fades the container as it is dragged.
 */
package com.synevik.library.screens.previewer_image

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.synevik.library.R
import com.synevik.library.core.SyneVik
import com.synevik.library.screens.preview.HCPreviewerActivity
import com.synevik.library.screens.preview.PreviewerModel
import com.synevik.library.utils.download.DownloadWorker
import com.synevik.library.utils.extensions.loadImage
import com.synevik.library.utils.extensions.sendHcEvent
import com.synevik.library.utils.extensions.sendTo
import com.synevik.library.utils.views.photoview.PhotoView
import com.synevik.library.utils.views.swipe_back.SwipeBackLayout

open class HCImagePreviewerActivity : HCPreviewerActivity() {

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val type = intent.getStringExtra("type")
            if (type =="downloading") {
                val contentUri = intent.getParcelableExtra<Uri>("data")
                val fileType = intent.getStringExtra("file_type") ?: "file/*"
                contentUri?.also { uri ->
                    context?.sendTo(uri, type = fileType)
                }
            }
        }
    }


    override fun onResume() {
        super.onResume()
        // Registered only while the screen is resumed, so a broadcast arriving while paused is not
        // acted on.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            broadcastReceiver, IntentFilter("hc_BROADCAST")
        )
    }


    companion object {
        /**
         * Packs the model under MODEL, where the base class reads it back; the fade transition is
         * applied only when context is an Activity.
         */
        fun open(context: Context, model: PreviewerModel) {
            val intent = Intent(context, HCImagePreviewerActivity::class.java).apply {
                putExtra(MODEL, model)
            }
            context.startActivity(intent)
            (context as? Activity)?.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    override val layout: Int
        get() = R.layout.activity_hc_image_viewer

    override fun initWithData(message: PreviewerModel) {
        val url = message.url
        // The URL event is sent only for a non-null URL, but loadImage below still receives url
        // whatever it holds.
        url?.also {
            sendHcEvent(SyneVik.Event.ON_IMAGE_URL, other = "HC_URL" to it )
        }
        findViewById<PhotoView>(R.id.photo_view).loadImage(url, message.extension)
        findViewById<AppCompatImageButton>(R.id.action_share).setOnClickListener {
            shareImage(url)
        }
    }

    private fun shareImage(url : String?) {
        // Uses the last path segment as the file name, so .../img/cat.png gives cat.png; a null
        // URL or a trailing slash falls back to the current millis plus .jpeg.
        val filename = url?.substringAfterLast("/")?.takeIf { !it.isBlank() }
            ?: "${System.currentTimeMillis()}.jpeg"
        DownloadWorker.start(this, url, filename, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate has already set the layout and run initWithData, so the views looked up
        // below exist.
        sendHcEvent(SyneVik.Event.SCREEN_OPENED, SyneVik.Screen.IMAGE_PREVIEW)
        findViewById<PhotoView>(R.id.photo_view).setOnClickListener {
            toggleBarsVisibility()
        }

        findViewById<SwipeBackLayout>(R.id.swipe_dismiss).apply {
            setDragDirectMode(SwipeBackLayout.DragDirectMode.VERTICAL)
            setOnSwipeBackListener(object : SwipeBackLayout.SwipeBackListener {

                override fun onViewPositionChanged(fractionAnchor: Float, fractionScreen: Float) {
                    // The alpha falls linearly as the drag fraction rises; a fractionAnchor of
                    // 0.25 gives alpha 0.75.
                    this@HCImagePreviewerActivity.findViewById<RelativeLayout>(R.id.container).alpha = 1 - fractionAnchor
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        sendHcEvent(SyneVik.Event.SCREEN_CLOSED, SyneVik.Screen.IMAGE_PREVIEW)
    }

    override fun onPause() {
        super.onPause()
        // Pairs with the registration in onResume, so the receiver is never left registered after
        // the screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }
}
