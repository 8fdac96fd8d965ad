package com.synevik.library.core

import android.net.Uri
import com.synevik.library.base.BaseHCPresenter
import com.synevik.library.core.repository.models.user.HCUser
import com.synevik.library.options.HCOptions
import java.io.File

/**
 * SyneVik is the only View shown, and View declares no members.
 */
interface SyneVikContract {

    interface View

    /**
     * These operations mirror SyneVik's public API. Callbacks are nullable everywhere except
     * the unread count, which must always deliver a result or an error.
     */
    interface Presenter : BaseHCPresenter<View> {

        fun checkRelogin()

        fun closeChat()

        fun getChatUrl(): String?

        fun getUnreadMessagesCount(callback: Callback<Int>)

        fun getUser(): HCUser?

        fun init(
            organisation: String,
            appId: Int,
            secret: String,
            user: HCUser?,
            callback: Callback<Any>?,
            opts: HCOptions?
        )

        fun logout(callback: Callback<Any>?)

        fun saveOptions(opts: HCOptions?)

        fun sendIsTyping(isTyping: Boolean)

        /**
         * The three overloads send a content Uri, a local File, or plain text.
         */
        fun sendMessage(uri: Uri, callback: Callback<Any>?)

        fun sendMessage(file: File, callback: Callback<Any>?)

        fun sendMessage(text: String, callback: Callback<Any>?)

        fun trackEvent(eventName: String, url: String?, urlTitle: String?, callback: Callback<Any>?)

        fun updateUser(user: HCUser?, callback: Callback<HCUser>?)

    }

}
