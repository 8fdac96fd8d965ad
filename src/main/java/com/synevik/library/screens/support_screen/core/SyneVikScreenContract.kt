/*
 * Defines the contract between the support chat screen and its presenter. View holds what the
 * presenter may call to show progress, messages, agents, typing and session changes. Presenter
 * holds what the screen calls to load, send, upload and read messages and to query settings.
 * Presenter extends BaseHCPresenter<View>, which ties the two together.
 */
package com.synevik.library.screens.support_screen.core

import android.content.Context
import android.net.Uri

import com.synevik.library.base.BaseHCPresenter
import com.synevik.library.core.repository.models.additional.AgentAvatar
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.core.repository.models.socket.TypingUser
import com.synevik.library.core.repository.models.user.HCUser
import com.synevik.library.utils.views.pre_chat_form.models.PreChatItem

interface SyneVikScreenContract {

    interface View {

        val viewContext: Context

        /**
         * shouldLogOut defaults to false, so callers that pass only a message get the non-logout
         * variant.
         */
        fun onError(message: String?, shouldLogOut : Boolean = false)

        fun showProgress(isVisible: Boolean)

        fun showProgressToolbarMessage(isVisible: Boolean)

        fun showProgressFooter(isVisible: Boolean)

        fun onFirstMessageSent()

        fun onNewMessageReceive(dataItem: DataItem)

        fun onMessagesLoaded(messagesList: List<DataItem>, isUpdating: Boolean)

        fun onGotAgentsList(avatarsList: List<AgentAvatar>?)

        fun onChangedAgentOnlineStatus(agentId: Int, isOnline: Boolean)

        fun onGotTypingUser(user: TypingUser?)

        fun userIsLoggedIn()

        fun onUserNameRequest(type : Int)

        fun closeChat()

        fun onUserUpdated()

        /**
         * Nullable, so callers must handle the case where no first item id is available.
         */
        fun getFirstItemId(): Int?
    }

    interface Presenter : BaseHCPresenter<View> {

        fun getAgentsAvatarsList(): List<AgentAvatar>?

        fun isAgentOnline(id: Int): Boolean

        fun setAgentOnlineStatus(agentId: Int, isOnline: Boolean)

        fun init(hideLoader: Boolean = true)

        fun cacheMessages(data: List<DataItem>)

        /**
         * Defaults to an empty list, so readMessages() can be called without ids.
         */
        fun readMessages(idsList: List<Int> = emptyList())

        fun sendMessage(message: String)

        /**
         * One overload takes a single path and the other takes a list of paths; both accept null.
         */
        fun uploadFile(path: String?)

        fun uploadFile(paths: List<String>?)

        fun sendUri(uri: Uri?)

        /**
         * Both ids default to null, so a call can pass one bound, the other, or neither.
         */
        fun loadMessages(lastMessageId: Int? = null, firstMessageId: Int? = null)

        /**
         * Takes a send time in milliseconds, the same kind of key that FileUploaderWarden uses for
         * its upload states.
         */
        fun isProgressVisible(sendTimeMillis: Long): Boolean

        fun isUserLogged(): Boolean

        fun saveUserAfterPreChat(user: HCUser?, messageType: Int)

        fun getPreChatFormData(): List<PreChatItem>?

        fun isBrandingEnabled(): Boolean

        fun isAttachmentsEnabled(): Boolean

        fun savePermissionsDialogShown(value: Boolean)

        fun isPermissionsDialogShown(): Boolean

        fun logoutUser()
    }

}
