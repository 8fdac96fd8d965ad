/*
 * Kotlin extensions on Context that run through a few system services: notifications, clipboard,
 * connectivity, input method and the package manager. They also report app and device details,
 * post an app-level broadcast event and style the status bar and toasts. Most are stateless
 * wrappers. The custom toasts read their colours and background from the theme held by Repository,
 * and fall back to fixed resources where the theme leaves a value null.
 */
package com.synevik.library.utils.extensions

import android.annotation.TargetApi
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.synevik.library.R
import com.synevik.library.core.SyneVik
import com.synevik.library.core.repository.Repository

import kotlin.jvm.JvmOverloads

/**
 * Keys of the map built by getAppInfoMap.
 */
const val VERSION_CODE = "version_code"
const val VERSION_NAME = "version_name"
const val PACKAGE_NAME = "package_name"
const val VERSION_ANDROID = "version_android"
const val PHONE = "phone"

@TargetApi(Build.VERSION_CODES.O)
fun Context.checkAndCreateNotificationChannel() {
    // On API levels below 26 the body is skipped and nothing happens. The channel id is looked up
    // among the existing channels, and creation happens only when that id is absent, so an
    // existing channel is never changed here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationManager =
            this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var isNotificationExist = false
        val channels = notificationManager.notificationChannels
        for (notificationChannel in channels) {
            if (notificationChannel.id == "com.synevik.agent.ANDROID.client") {
                isNotificationExist = true
                break
            }
        }

        if (!isNotificationExist) {
            val channel = NotificationChannel(
                "com.synevik.agent.ANDROID.client",
                getString(R.string.hc_notification_channel_text),
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.enableLights(true)
            channel.enableVibration(true)
            // A null sound makes this channel's notifications silent, while lights and vibration
            // stay on.
            channel.setSound(null, null)
            channel.setShowBadge(true)
            channel.lightColor = Color.GRAY
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(channel)
        }
    }
}

fun Context.color(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

@JvmOverloads
fun Context.copyToClipboard(
    text: String,
    action: (() -> Unit)? = null
) {
    // With as?, a missing clipboard service gives null, and then neither the copy nor the action
    // happens. The action runs only after the clip has been set.
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    // The first argument is the clip's label, not its content.
    val clip = ClipData.newPlainText("HCMessageText", text)
    clipboard?.let {
        it.setPrimaryClip(clip)
        action?.invoke()
    }
}

fun Context.getAppInfoMap(): Map<String, String> {
    val pInfo = packageManager.getPackageInfo(this.applicationContext.packageName, 0)
    // On API 28 and above, longVersionCode is read, which also carries the high version-code bits.
    val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toString() else pInfo.versionCode.toString()
    val versionName = pInfo.versionName
    val packageName = this.applicationContext.packageName
    val androidVersion = Build.VERSION.SDK_INT.toString()
    val phone = Build.MANUFACTURER + " " + Build.MODEL

    return mapOf(
        VERSION_CODE to versionCode,
        VERSION_NAME to versionName,
        PACKAGE_NAME to packageName,
        VERSION_ANDROID to "${Build.VERSION.RELEASE} (SDK: $androidVersion)",
        PHONE to phone
    )
}

fun Context.getConnectivityManager() = getSystemService(
    Context.CONNECTIVITY_SERVICE
) as ConnectivityManager

fun Context.getLocale(): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // Uses the first locale of the configuration, for example "en_US". Before API 24, the
        // single configuration locale is read instead.
        resources.configuration.locales[0].toString()
    } else resources.configuration.locale.toString()
}

fun Context.hasNetworkConnection(): Boolean {
    val connectionManager = getConnectivityManager()
    val networkInfo = connectionManager.activeNetworkInfo
    // activeNetworkInfo is null when there is no default network, and in that case the result is
    // false.
    return networkInfo != null && networkInfo.isConnected
}

fun Context.hideKeyboard() {
    // This acts only for a receiver of type AppCompatActivity. For any other context, or when no view has focus,
    // nothing happens.
    val activity = when {
        this is AppCompatActivity -> this
        this is Fragment -> this.activity
        else -> null
    }
    activity?.let {
        it.currentFocus?.let { currentFocus ->
            val inputMethodManager =
                it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The focused view's window token picks the window whose keyboard is closed.
            // HIDE_NOT_ALWAYS keeps the keyboard open if the user explicitly forced it open.
            inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
}

/**
 * A null context is unavailable, and an Application always counts as available. Activities count
 * as available until destroyed. Any other context, such as a service, is treated as available.
 */
fun Context?.isAvailable(): Boolean {
    return when {
        this == null -> false
        this is Application -> true
        this is FragmentActivity -> !this.isDestroyed
        this is Activity -> !this.isDestroyed
        else -> true
    }
}

fun Context?.sendHcEvent(
    eventType: SyneVik.Event,
    screen: SyneVik.Screen? = null,
    other: Pair<String, String>? = null
) {
    // A null receiver sends nothing. Otherwise a broadcast with action "HC_EVENTS" goes out,
    // carrying the event type and, when given, the screen and one extra key/value pair. The extra
    // pair is added last, so a key equal to "HC_EVENT_TYPE" or "HC_SCREEN_TYPE" replaces that
    // value.
    this?.let {
        val intent = Intent("HC_EVENTS")
        intent.putExtra("HC_EVENT_TYPE", eventType)
        screen?.let{
            intent.putExtra("HC_SCREEN_TYPE", screen)
        }
        other?.let {
            intent.putExtra(it.first, it.second)
        }
        it.sendBroadcast(intent)
    }
}

fun Context.setStatusBarColor(@ColorInt color: Int) {
    val activity = when {
        this is AppCompatActivity -> this
        this is Fragment -> this.activity
        else -> null
    }
    activity?.let {
        // The colour is applied only when the window has a decor view and the device runs API 23
        // or higher.
        it.window?.decorView?.let { _ ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                it.window?.statusBarColor = color
            }
        }
    }
}

fun Context.setSystemBarLight() {
    val activity = when {
        this is AppCompatActivity -> this
        this is Fragment -> this.activity
        else -> null
    }
    activity?.let {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val view = it.findViewById<View>(android.R.id.content)
            // OR-ing the flag keeps the visibility flags already set. The light-status-bar flag
            // draws status bar icons dark, for use on a light bar colour.
            view.systemUiVisibility = view.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

}

// Does nothing in this build
fun Context.debug(code: () -> Unit) {
}

// Does nothing in this build
fun Context?.toastD(message: String) {
}

fun Context.toast(message: String?) {

    // The theme is fetched from Repository on its first use, in the text colour below, and that
    // same value is reused for the background.
    val theme by lazy { Repository.getOptions().theme }

    val inflater = LayoutInflater.from(this)
    val view = inflater.inflate(R.layout.item_hc_toast, null)
    val text: TextView = view.findViewById(R.id.custom_toast_text)
    val container: FrameLayout = view.findViewById(R.id.toast_container)

    text.setTextColor(
        this.color(
            theme.systemAlerts.toastsTextColor
                ?: android.R.color.white
        )
    )
    text.text = message
    container.setBackgroundResource(
        theme.systemAlerts.toastsBackgroundDrawableRes
                ?: R.drawable.hc_bubble_out
    )

    with(Toast(this)) {
        this.view = view
        // Shown at the top centre, offset 300 pixels down, always for the short duration whatever
        // the caller wants.
        setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 300)
        duration = Toast.LENGTH_SHORT
        show()
    }
}

/**
 * Plain system toast. A call with only a resource id resolves to the one-parameter overload below,
 * because Kotlin prefers a candidate that needs no default arguments. This one runs only when a
 * duration is passed explicitly.
 */
fun Context.toast(resId: Int, duration: Int = Toast.LENGTH_LONG) {
    Toast.makeText(this, resId, duration).show()
}

/**
 * Builds the same themed toast as the String version, but takes the text from a string resource.
 */
fun Context.toast(@StringRes resId: Int) {
    val theme by lazy { Repository.getOptions().theme }

    val inflater = LayoutInflater.from(this)
    val view = inflater.inflate(R.layout.item_hc_toast, null)
    val text: TextView = view.findViewById(R.id.custom_toast_text)
    val container: FrameLayout = view.findViewById(R.id.toast_container)

    text.setTextColor(
        this.color(
            theme.systemAlerts.toastsTextColor
                ?: android.R.color.white
        )
    )
    text.setText(resId)
    container.setBackgroundResource(
        theme.systemAlerts.toastsBackgroundDrawableRes
                ?: R.drawable.hc_bubble_out
    )

    with(Toast(this)) {
        this.view = view
        setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 300)
        duration = Toast.LENGTH_SHORT
        show()
    }
}
