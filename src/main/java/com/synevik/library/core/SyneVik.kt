/*
 * Public singleton entry point of the chat SDK; nearly every call is forwarded to a
 * SyneVikPresenter built by the internal init(context). Until init runs, presenter is null and
 * isInitialized logs an error. Most methods then report "SDK is not initialized" through their
 * callback, return null, or do nothing. The string constants name the broadcast action and extras
 * used to publish Event values to listeners.
 */
package com.synevik.library.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import androidx.emoji.bundled.BundledEmojiCompatConfig
import androidx.emoji.text.EmojiCompat
import com.synevik.library.R
import com.synevik.library.core.repository.Repository
import com.synevik.library.core.repository.models.user.HCUser
import com.synevik.library.options.HCOptions
import com.synevik.library.options.design.HCTheme
import com.synevik.library.screens.support_screen.SyneVikChatActivity
import com.synevik.library.screens.support_screen.SyneVikChatFragment
import com.synevik.library.utils.emojify.EmojiConfig
import com.synevik.library.utils.emojify.EmojiUtils
import com.synevik.library.utils.push.HCNotificationCenter

object SyneVik : SyneVikContract.View {

    /**
     * Null until init(context) runs; every forwarding method relies on it being set.
     */
    private var presenter: SyneVikContract.Presenter? = null

    enum class Event {
        FIRST_MESSAGE, SCREEN_CLOSED, SCREEN_OPENED, ON_IMAGE_URL, ON_FILE_URL, ON_ANY_OTHER_URL, ON_UNREAD_COUNT_CHANGED
    }

    enum class Screen {
        PRE_CHAT_FORM, CHAT, IMAGE_PREVIEW, FILE_PICKER
    }

    const val TAG = "SyneVik"

    /**
     * EVENTS is the broadcast action, and EVENT_TYPE is the extra holding an Event value, for
     * example ON_UNREAD_COUNT_CHANGED sent by the push service.
     */
    const val EVENTS = "HC_EVENTS"
    const val EVENT_TYPE = "HC_EVENT_TYPE"
    const val URL = "HC_URL"
    const val SCREEN_TYPE = "HC_SCREEN_TYPE"

    @JvmStatic
    fun closeChat() {
        // isInitialized is evaluated first, so an uninitialised SDK logs an error even when no
        // chat is visible.
        if (isInitialized() && isChatVisible()) {
            presenter?.closeChat()
        }
    }

    @JvmStatic
    fun getChatUrl() = if (isInitialized()) presenter?.getChatUrl() else null

    @JvmStatic
    fun getTheme(): HCTheme = Repository.getOptions().theme

    @JvmStatic
    fun getUnreadMessagesCount(callback: Callback<Int>) {
        // This callback is non-null, so a caller always hears either a count or an error.
        if (!isInitialized()) {
            callback.onError("SDK is not initialized")
        } else {
            presenter?.getUnreadMessagesCount(callback)
        }
    }

    @JvmStatic
    fun getUser(): HCUser? = if (isInitialized()) presenter?.getUser() else null

    @JvmStatic
    @JvmOverloads
    fun initialize(
        organisation: String,
        appId: Int,
        secret: String,
        user: HCUser? = null,
        options: HCOptions? = null,
        callback: Callback<Any>? = null
    ) {
        // There is no initialisation check: if presenter is still null, the safe call skips init
        // and the callback is never invoked.
        presenter?.init(organisation, appId, secret, user, callback, options)
    }

    /**
     * Notification centre and emoji setup come first; presenter is assigned last, so isInitialized
     * stays false until emoji data has loaded.
     */
    internal fun init(context: Context) {
        HCNotificationCenter.init(context)
        initEmojiCompat(context)
        presenter = SyneVikPresenter(context)
    }

    /**
     * You do NOT need to call it anymore
     * The SyneVik SDK initialises automatically using a ContentProvider
     */
    @Deprecated("No application needed. Now, SyneVik starts up automatically using a ContentProvider defined in the SyneVik SDK",
        ReplaceWith("init(organisation: String, appId: Int, secret: String, user: HCUser? = null, options: HCOptions? = null, callback: Callback<Any>? = null)"), DeprecationLevel.WARNING)
    @JvmStatic
    @JvmOverloads
    fun initialize(
        application: Application,
        organisation: String,
        appId: Int,
        secret: String,
        user: HCUser? = null,
        options: HCOptions? = null,
        callback: Callback<Any>? = null
    ) {
        // The application argument is ignored; this behaves exactly like the other overload.
        presenter?.init(organisation, appId, secret, user, callback, options)
    }

    private fun initEmojiCompat(context: Context) {
        // check whether the bundled emoji artifact is included
        val hasBundled = try {
            Class.forName("androidx.emoji.bundled.BundledEmojiCompatConfig")
            true
        } catch (e: Exception) {
            false
        }

        val config = if (hasBundled) {
            BundledEmojiCompatConfig(context)
        } else {
            EmojiConfig()
        }
        // With replaceAll, EmojiCompat renders every emoji it knows, not only those the system
        // font cannot show.
        config.setReplaceAll(true)
        EmojiCompat.init(config)
        EmojiUtils.initEmojiData(context)
    }

    @JvmStatic
    fun isChatVisible() = SyneVikChatFragment.isActive()

    @JvmStatic
    fun isInitialized(): Boolean {
        // Each call made while presenter is null logs again, so repeated API calls produce
        // repeated errors.
        val result = presenter != null
        if (!result) {
            Log.e(TAG, "SDK is not initialized")
        }
        return result
    }

    @JvmStatic
    fun logout(callback: Callback<Any>? = null) {
        if (!isInitialized()) {
            callback?.onError("SDK is not initialized")
        } else {
            presenter?.logout(callback)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun showChatScreen(context: Context, options: HCOptions? = null) {
        if (!isInitialized()) return
        // Options are saved, even when null, and a relogin check runs before the activity starts,
        // so the screen opens with current settings.
        presenter?.saveOptions(options)
        presenter?.checkRelogin()
        // The slide animation is applied only when context is an Activity; any other context
        // starts the screen with the default transition.
        context.startActivity(SyneVikChatActivity.newInstance(context))
        (context as? Activity)?.overridePendingTransition(R.anim.anim_right_to_left, R.anim.anim_left_to_right)
    }

    @JvmStatic
    @JvmOverloads
    fun trackEvent(
        eventName: String,
        url: String? = null,
        urlTitle: String? = null,
        callback: Callback<Any>? = null
    ) {
        if (!isInitialized()) {
            callback?.onError("SDK is not initialized")
        } else {
            presenter?.trackEvent(eventName, url, urlTitle, callback)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun updateUser(user: HCUser?, callback: Callback<HCUser>? = null) {
        if (!isInitialized()) {
            callback?.onError("SDK is not initialized")
        } else {
            presenter?.updateUser(user, callback)
        }
    }

    @JvmStatic
    fun getVersion(): String = "2.0.1"

}
