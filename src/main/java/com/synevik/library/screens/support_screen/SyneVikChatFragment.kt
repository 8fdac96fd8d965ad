/*
 * Runs the support chat screen: it builds the message list, input field, toolbar, pre-chat form
 * and attachment flow, and hands user actions to SyneVikScreenPresenter, which answers through the
 * SyneVikScreenContract.View overrides with loaded messages, agents, typing users and errors.
 * onViewCreated wires things in a fixed order: options are read and the presenter created before
 * any init helper asks it for settings, and presenter.init() runs last, only for a logged-in user.
 * The list uses a reversed layout, so position 0 sits at the bottom, "scroll down" means
 * scrollToPosition(0), and paging grows the list toward higher positions. onResume asks for a
 * reload keyed on the adapter's first message id, onPause caches the adapter items through the
 * presenter, and onDestroyView tears down the presenter and typing handler. Picked files come back
 * through onActivityResult and go to the presenter for upload.
 */
package com.synevik.library.screens.support_screen

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrovan.library.api.models.video.VideoPreviewModel
import com.galrovan.library.ui.bottom_menu.BottomVideoController
import com.synevik.library.R
import com.synevik.library.core.SyneVik
import com.synevik.library.core.repository.Repository
import com.synevik.library.core.repository.models.additional.AgentAvatar
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.core.repository.models.socket.TypingUser
import com.synevik.library.core.repository.models.user.HCUser
import com.synevik.library.options.HCOptions
import com.synevik.library.options.design.HCTheme
import com.synevik.library.options.design.HCThemeController
import com.synevik.library.screens.filepicker.FilePickerBuilder
import com.synevik.library.screens.preview.PreviewerModel
import com.synevik.library.screens.previewer_image.HCImagePreviewerActivity
import com.synevik.library.screens.support_screen.adapters.HCMessagesAdapter
import com.synevik.library.screens.support_screen.adapters.holders.AdapterListener
import com.synevik.library.screens.support_screen.adapters.holders.MessageTypes
import com.synevik.library.screens.support_screen.adapters.holders.getFilePickerMenu
import com.synevik.library.screens.support_screen.core.SyneVikScreenContract
import com.synevik.library.screens.support_screen.core.SyneVikScreenPresenter
import com.synevik.library.utils.bottom_menu.BottomMenuController
import com.synevik.library.utils.bottom_menu.BottomMenuDataItem
import com.synevik.library.utils.dialog.DialogModel
import com.synevik.library.utils.dialog.showDoubleButtonDialog
import com.synevik.library.utils.dialog.showLogoutErrorDialog
import com.synevik.library.utils.download.DownloadWorker
import com.synevik.library.utils.upload.UploadWorker
import com.synevik.library.utils.extensions.attachScrollToFade
import com.synevik.library.utils.extensions.attachWithKeyboardHideEvent
import com.synevik.library.utils.extensions.copyToClipboard
import com.synevik.library.utils.extensions.disableChangeAnimations
import com.synevik.library.utils.extensions.gone
import com.synevik.library.utils.extensions.isVisible
import com.synevik.library.utils.extensions.sendHcEvent
import com.synevik.library.utils.extensions.toast
import com.synevik.library.utils.extensions.visible
import com.synevik.library.utils.extensions.visibleOrGone
import com.synevik.library.utils.list.EndlessRecyclerViewScrollListener
import com.synevik.library.utils.push.HCNotificationCenter
import com.synevik.library.utils.text.TypingHandler
import com.synevik.library.utils.text.TypingWatcher
import com.synevik.library.utils.views.edit_text.RichEditText
import com.synevik.library.utils.views.pre_chat_form.PreChatView
import com.synevik.library.utils.views.toolbar.HCToolbarView
import com.synevik.library.utils.views.waiting_view.WelcomeView

/**
 * Each override here is a presenter callback from the View contract, while the private helpers
 * serve clicks and menus; the layout must contain every view id looked up below.
 */
class SyneVikChatFragment : Fragment(R.layout.fragment_hc_chat), SyneVikScreenContract.View {

    /**
     * Built once with the fragment object, but it gets the view and options only in onViewCreated
     * through create and is released in onDestroyView, so a recreated view calls create again on
     * the same instance.
     */
    internal val presenter: SyneVikScreenPresenter = SyneVikScreenPresenter()

    // Read once, on first use; later changes to Repository.getOptions() do not reach this fragment.
    val hcTheme: HCTheme by lazy { Repository.getOptions().theme }

    /**
     * Assigned in onViewCreated before initMessageInputField runs; that order matters because the
     * TypingWatcher sendEnable callback reads it, and an earlier callback would throw on the
     * uninitialized property.
     */
    private lateinit var hcThemeController: HCThemeController

    /**
     * Unlike hcTheme it is re-read from Repository each time the view is created; pickFile reads
     * its fileExtensions.
     */
    private lateinit var options: HCOptions

    /**
     * Rebuilt by initTyping both at view creation and in onUserUpdated, so the ids passed to
     * excludeUserId follow the current user; it is null after onDestroyView, which turns
     * onGotTypingUser into a no-op.
     */
    private var typingHandler: TypingHandler? = null

    /**
     * Counts new messages from others that arrive while the down button is showing; fab_batch
     * shows it, and it returns to 0 once the list is scrolled back to position 10 or lower.
     */
    private var newMessagesCount = 0

    /**
     * Each of these getters looks its view up through requireView on every access, so none holds a
     * reference across view recreation, and any use before onViewCreated or after onDestroyView
     * throws.
     */
    private val synevikChatWelcomeMessage: WelcomeView get() = requireView().findViewById(R.id.synevikChatWelcomeMessage)
    private val toolbar_view: HCToolbarView get() = requireView().findViewById(R.id.toolbar_view)
    private val attachmentButton: View get() = requireView().findViewById(R.id.attachmentButton)
    private val brandingView: View get() = requireView().findViewById(R.id.brandingView)
    private val messages: RecyclerView get() = requireView().findViewById(R.id.messages)
    private val edtMsg: RichEditText get() = requireView().findViewById(R.id.edtMsg)
    private val fab_down: FrameLayout get() = requireView().findViewById(R.id.fab_down)
    private val fab_batch: TextView get() = requireView().findViewById(R.id.fab_batch)

    /**
     * Passed to HCMessagesAdapter in initMessagesList; rows report taps, uploads and agent
     * messages through it.
     */
    private val hcOnItemInteract = object : AdapterListener {
        override fun onClick(model: DataItem) {
        }

        // Stops the upload and drops its bubble.
        override fun cancelUpload(sendTimeMillis: Long) {
            UploadWorker.cancel(sendTimeMillis)
            val adapter = messages.adapter as HCMessagesAdapter
            // Items are matched by sendTimeMillis; removeAll returns true only when at least one
            // item went, so the full refresh runs only then.
            if (adapter.items.removeAll { it.attributes.sendTimeMillis == sendTimeMillis }) adapter.notifyDataSetChanged()
        }

        override fun onConnectionError() {
        }

        override fun onDataUpdated(index: Int) {
        }

        override fun onUploadComplete() {
        }

        override fun onImageCancel(cid: String) {
        }

        // A message from an agent hides the welcome view and hands the avatar to the toolbar's
        // tryToAddAgent.
        override fun onGotAgentMessage(avatar: AgentAvatar) {
            synevikChatWelcomeMessage.hide()
            toolbar_view.tryToAddAgent(avatar)
        }

        override fun isAgentOnline(agentId: Int): Boolean {
            return presenter.isAgentOnline(agentId)
        }

        override fun isProgressVisible(sendTimeMillis: Long): Boolean {
            return presenter.isProgressVisible(sendTimeMillis)
        }

        override fun onUrlClick(url: String?, viewMessageType: MessageTypes) {
            // Link taps are ignored while the bottom menu is showing.
            if (BottomMenuController.isVisible) {
                return
            }
            presenter.openUrl(url, viewMessageType)
        }

        override fun onLongClick(model: DataItem, summary: String?) {
            showBottomPopupMenu(model, summary)
        }

        override fun onImageClick(image: String?, message: DataItem) {
            openImagePreviewScreen(image, message)
        }

        override fun onVideoClick(videoModel: VideoPreviewModel, viewMessageType: MessageTypes) {
            // The same guard for the video sheet: a second tap while one is visible does nothing.
            if (BottomVideoController.isVisible) {
                return
            }
            // Colors come from the message area theme's menu colors; the link actions go to the
            // clipboard or to presenter.openUrl.
            BottomVideoController.Builder(context)
                .setHostText(videoModel.hostName)
                .setPlayLink(videoModel.playLink)
                .setTitle(videoModel.title)
                .setVideoUrl(videoModel.videoUrl)
                .setBackgroundColor(hcTheme.messageAreaTheme.messageMenuBackgroundColor)
                .setTitleColor(hcTheme.messageAreaTheme.messageMenuTextColor)
                .setTextColor(hcTheme.messageAreaTheme.messageMenuSummaryTextColor)
                .setListener(object : BottomVideoController.Listener() {
                    override fun copyLink(link: String) {
                        // With no context attached nothing is copied and no toast appears.
                        context?.copyToClipboard(link) {
                            viewContext.toast(getString(R.string.hc_copied))
                        }
                    }

                    override fun openLinkIn(link: String) {
                        presenter.openUrl(link)
                    }
                })
                .show()
        }
    }

    /**
     * A null text copies nothing; the toast appears only from the clipboard callback.
     */
    private fun copyMessageText(textToCopy: String?) {
        textToCopy?.let {
            context?.copyToClipboard(it) {
                viewContext.toast(getString(R.string.hc_copied))
            }
        }
    }

    /**
     * Starts a background download and toasts at once, before it finishes; nothing happens when
     * the fragment has no context.
     */
    private fun downloadFile(message: DataItem) {
        context?.apply {
            DownloadWorker.start(this, message)
            toast(R.string.hc_downloading)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read before presenter.create, which receives them, and before any later pickFile call.
        options = Repository.getOptions()
        presenter.create(this, options)
        // The controller is built from the root view and owns the send button used here and by the
        // TypingWatcher callback.
        hcThemeController = HCThemeController(view)
        hcThemeController.getSendButton().setOnClickListener { onSendClick() }
        requireView().findViewById<HCToolbarView>(R.id.toolbar_view)
            .setHomeButtonListener { activity?.onBackPressed() }
        requireView().findViewById<FrameLayout>(R.id.fab_down).setOnClickListener { onFabDownClick() }
        initPreChat()
        initMessagesList()
        // Must follow the controller assignment above, because its sendEnable callback toggles the
        // controller's send button.
        initMessageInputField()
        attachmentButton.apply {
            // Shown only when the presenter reports attachments enabled; the tap starts the
            // permission dialog flow.
            visibleOrGone(presenter.isAttachmentsEnabled())
            setOnClickListener { showPermissionsFilesDialog() }
        }
        initAgentsView(presenter.getAgentsAvatarsList())
        initTyping()
        brandingView.apply {
            visibleOrGone(presenter.isBrandingEnabled())
            setOnClickListener {
                // attachScrollToFade ties this view's fade to list scrolling, and a tap counts
                // only at full opacity; at any alpha below 1f it is ignored.
                if (it.alpha == 1f) {
                    val link =
                        "https://synevik.com/?utm_chatState=synevik-state-chat&utm_source=HC_chat&utm_medium=HC_Android_SDK&utm_term=app_link&utm_campaign=powered_by_link_in_chat"
                    presenter.openUrl(link, MessageTypes.NONE)
                }
            }
        }
        // presenter.init() runs only for a logged-in user; otherwise the views are set up but
        // nothing is started from here.
        if (presenter.isUserLogged()) {
            presenter.init()
        }
        // Paired with the SCREEN_CLOSED event sent in onDestroyView.
        context?.sendHcEvent(SyneVik.Event.SCREEN_OPENED, SyneVik.Screen.CHAT)
    }

    private fun onFabDownClick() {
        // In the reversed layout position 0 is the newest message, at the bottom.
        messages.scrollToPosition(0)
    }

    private fun onSendClick() {
        // The text is read before clear(); swapping the two lines would send an empty string.
        presenter.sendMessage(edtMsg.text.toString())
        edtMsg.text?.clear()
    }

    override fun onResume() {
        super.onResume()
        val adapter = messages.adapter as HCMessagesAdapter
        // With an empty list nothing is requested here; otherwise the presenter gets the adapter's
        // first message id to load from.
        if (adapter.itemCount > 0) {
            presenter.loadMessages(null, adapter.getFirstMessageId())
        }
        // Chat notifications are cleared whenever the screen comes to the front.
        HCNotificationCenter.hideNotifications(viewContext)
        active = true
    }

    override fun onPause() {
        super.onPause()
        // Cached on every pause so the presenter keeps the items the adapter currently holds.
        presenter.cacheMessages((messages.adapter as HCMessagesAdapter).items)
    }

    /**
     * The form is filled from presenter data; its result goes to saveUserAfterPreChat, and a later
     * onUserUpdated hides the form and rebuilds typing.
     */
    private fun initPreChat() {
        requireView().findViewById<PreChatView>(R.id.pre_chat_form).apply {
            initForm(presenter.getPreChatFormData())
            setupListener(object : PreChatView.Listener {
                override fun onGotPreChatData(messageType: Int, user: HCUser) {
                    presenter.saveUserAfterPreChat(user, messageType)
                }
            })
        }
    }

    private fun initMessagesList() {
        messages.apply {
            disableChangeAnimations()
            // reverseLayout true puts position 0 at the bottom, which every scrollToPosition(0) in
            // this fragment relies on.
            val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
            layoutManager = linearLayoutManager
            // The adapter gets the branding flag too, alongside the listener and chat area theme.
            adapter = HCMessagesAdapter(viewContext, hcOnItemInteract, hcTheme.chatAreaTheme, presenter.isBrandingEnabled())
            addOnScrollListener(object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    // Paging asks for messages beyond the adapter's last id, growing the list away
                    // from position 0. Without one (no history page yet) there is nothing older.
                    val lastMessageId = (messages.adapter as HCMessagesAdapter).lastMessageId ?: return
                    presenter.loadMessages(lastMessageId)
                }
            })
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Example: first visible position 11 shows the down button and, if
                    // newMessagesCount is above 0, the badge; position 10 or lower hides it,
                    // resets the count and marks messages read.
                    val firstVisibleItemPosition =
                        (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    if (firstVisibleItemPosition > 10) {
                        fab_down.visible()
                        fab_batch.visibleOrGone(newMessagesCount > 0)
                    } else {
                        fab_down.gone()
                        newMessagesCount = 0
                        // Runs on each scroll event near the bottom, passing the ids the adapter
                        // returns from getLastNotMyMessagesIds.
                        presenter.readMessages((messages.adapter as HCMessagesAdapter).getLastNotMyMessagesIds())
                    }
                }
            })
            // Keyboard hiding and branding fade are bound to this list's scrolling.
            attachWithKeyboardHideEvent()
            attachScrollToFade(brandingView, presenter.isBrandingEnabled())
        }
    }

    private fun initMessageInputField() {
        edtMsg.apply {
            // Only a true typing state triggers Repository.emitTyping; a false one sends nothing
            // from here.
            addTextChangedListener(TypingWatcher(listener = object : TypingWatcher.Listener {
                override fun onTypingChanged(isTyping: Boolean) {
                    if (isTyping) {
                        Repository.emitTyping()
                    }
                }

                override fun sendEnable(isEnable: Boolean) {
                    hcThemeController.getSendButton().isEnabled = isEnable
                }
            }))
            setListener(object : RichEditText.Listener {
                // GIFs and images inserted by the rich editor both go to uploadFile as content URI
                // strings.
                override fun sendGif(contentUri: String?) {
                    presenter.uploadFile(contentUri)
                }

                override fun sendImage(contentUri: String?) {
                    presenter.uploadFile(contentUri)
                }
            })
        }
    }

    private fun initAgentsView(avatarsList: List<AgentAvatar>?) {
        // Logs 0 when the list is null.
        Log.d("Agents", (avatarsList?.size ?: 0).toString())
        requireView().findViewById<HCToolbarView>(R.id.toolbar_view).initAgentsView(avatarsList)
    }

    private fun initTyping() {
        typingHandler =
            TypingHandler(viewContext, object : TypingHandler.Listener {
                override fun onTypingUsersChanged(result: SpannableString?) {
                    toolbar_view.setTypingStatus(result)
                }
            })
        // Passes the current user id and chat id to excludeUserId, taken from Repository at the
        // time initTyping runs.
        typingHandler?.excludeUserId(Repository.getUserId(), Repository.getChatId())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        context?.sendHcEvent(SyneVik.Event.SCREEN_CLOSED, SyneVik.Screen.CHAT)
        // Presenter and typing handler are released here, after the close event is sent.
        presenter.destroy()
        typingHandler?.onDestroy()
        // Nulled so later onGotTypingUser calls are ignored.
        typingHandler = null
        active = false
    }

    override fun onNewMessageReceive(dataItem: DataItem) {
        val adapter = messages.adapter as HCMessagesAdapter

        // A "remove" action only deletes the item; no scrolling, counting or agent update follows.
        if (dataItem.action == "remove") {
            adapter.removeMessage(dataItem)
            return
        }

        // onNewMessage's result decides the branch below; false is handled like an update to a
        // message already shown.
        val isNewMessage = adapter.onNewMessage(dataItem)

        val attributes = dataItem.attributes
        val avatarFixed = attributes.avatarFixed

        // For a new message from someone else: at the bottom (down button hidden) the list jumps
        // to it; otherwise the count grows, e.g. 2 unseen becomes badge "3". Own messages always
        // scroll to position 0.
        if (isNewMessage && !attributes.isMine) {
            if (!fab_down.isVisible()) {
                messages.scrollToPosition(0)
            } else {
                newMessagesCount++
                fab_batch.text = newMessagesCount.toString()
            }
            toolbar_view.tryToAddAgent(
                AgentAvatar(attributes.agentId, attributes.authorName, avatarFixed).apply {
                    // The avatar's online flag comes from the presenter before it reaches the
                    // toolbar.
                    isOnline = presenter.isAgentOnline(attributes.agentId)
                }
            )
            requireView().findViewById<WelcomeView>(R.id.synevikChatWelcomeMessage).hide()
        } else {
            if (attributes.isMine) {
                messages.scrollToPosition(0)
            }
        }
    }

    override fun userIsLoggedIn() {
        // Attachments stay disabled until the presenter reports a login.
        attachmentButton.isEnabled = true
    }

    override fun showProgress(isVisible: Boolean) {
        showProgressToolbarMessage(isVisible)
    }

    override fun showProgressFooter(isVisible: Boolean) {
        val adapter = messages.adapter as HCMessagesAdapter
        // Posted to the main looper so the presenter can call this from any thread; the footer
        // change runs on a later main-loop pass.
        Handler(Looper.getMainLooper()).post {
            if (isVisible) {
                adapter.addLoadingFooter {
                }
            } else {
                adapter.removeLoadingFooter()
            }
        }
    }

    override fun showProgressToolbarMessage(isVisible: Boolean) {
        if (isVisible) {
            // Progress shows an updating status; hiding it lets the toolbar return to its previous
            // status.
            toolbar_view.setStatusUpdating()
        } else {
            toolbar_view.returnToLastStatus()
        }
    }

    override fun onGotAgentsList(avatarsList: List<AgentAvatar>?) {
        initAgentsView(avatarsList)
    }

    override fun onMessagesLoaded(messagesList: List<DataItem>, isUpdating: Boolean) {
        val adapter = messages.adapter as HCMessagesAdapter
        // An empty page returns before the isUpdating branch, so the toolbar status is not
        // restored and no scroll happens.
        if (messagesList.isEmpty()) return
        adapter.addAll(messagesList, isUpdating)
        // Only an update clears the toolbar progress and jumps to the newest message; a paged
        // batch keeps the scroll position.
        if (isUpdating) {
            showProgressToolbarMessage(false)
            messages.scrollToPosition(0)
        }
    }

    override fun onChangedAgentOnlineStatus(agentId: Int, isOnline: Boolean) {
        // The whole list is redrawn because rows ask isAgentOnline through the listener when
        // bound.
        messages.adapter?.notifyDataSetChanged()
        requireView().findViewById<HCToolbarView>(R.id.toolbar_view).changeAgentOnlineStatus(isOnline, agentId)
    }

    override fun onGotTypingUser(user: TypingUser?) {
        typingHandler?.onNewUser(user)
    }

    override fun closeChat() {
        activity?.finish()
    }

    override fun onError(message: String?, shouldLogOut: Boolean) {
        // Posted to the main thread; without logout the message is toasted, with logout a dialog's
        // confirm logs the user out and finishes the activity.
        Handler(Looper.getMainLooper()).post {
            if (!shouldLogOut) {
                context?.toast(message)
            } else {
                context?.showLogoutErrorDialog(DialogModel.logout()) {
                    presenter.logoutUser()
                    activity?.finish()
                }
            }
        }
    }

    override fun onUserNameRequest(type: Int) {
        // The type from the presenter decides what the pre-chat form asks for.
        requireView().findViewById<PreChatView>(R.id.pre_chat_form).show(type)
    }

    override fun onUserUpdated() {
        initTyping()
        requireView().findViewById<PreChatView>(R.id.pre_chat_form).hide()
    }

    /**
     * Lets the presenter read the adapter's first message id directly.
     */
    override fun getFirstItemId(): Int? {
        return (requireView().findViewById<RecyclerView>(R.id.messages).adapter as HCMessagesAdapter).getFirstMessageId()
    }

    /**
     * requireContext throws when the fragment is not attached.
     */
    override val viewContext: Context
        get() = requireContext()

    // The first message of a conversation replaces the welcome view.
    override fun onFirstMessageSent() {
        synevikChatWelcomeMessage.hide()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The picker opens when the first grant result is granted; openFilePicker then checks all
        // three permissions again itself.
        if (!(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) return

        when (requestCode) {
            // Both request codes lead to the same picker menu.
            PERMISSIONS_CODE -> openFilePicker()
            PERMISSIONS_CODE_PICKER -> openFilePicker()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are dropped; an unknown request code yields a null result,
        // which still reaches uploadFile.
        if (resultCode != Activity.RESULT_OK) return
        val result = when (requestCode) {
            FilePickerBuilder.REQUEST_CODE_PHOTO -> data?.getStringArrayListExtra(FilePickerBuilder.KEY_SELECTED_PHOTOS)
            FilePickerBuilder.REQUEST_CODE_DOC -> data?.getStringArrayListExtra(FilePickerBuilder.KEY_SELECTED_DOCS)
            else -> null
        }
        // Null entries are removed before the paths go to the presenter.
        presenter.uploadFile(result?.filterNotNull())
    }

    private fun permissionsGranted(): Boolean {
        // All three permissions must be granted; one denial makes this false.
        return ContextCompat.checkSelfPermission(viewContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(viewContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(viewContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private fun showPermissionsFilesDialog() {
        // The explanation dialog shows only once: both buttons store it as shown, so later taps go
        // straight to openFilePicker, which requests permissions itself when they are missing.
        if (presenter.isPermissionsDialogShown()) {
            openFilePicker()
            return
        }
        viewContext.showDoubleButtonDialog(
            DialogModel.permissions(),
            {
                requestSdkPermissions(PERMISSIONS_CODE)
                presenter.savePermissionsDialogShown(true)
            },
            {
                presenter.savePermissionsDialogShown(true)
            }
        )
    }

    private fun openFilePicker() {
        // Without permissions the request is made with PERMISSIONS_CODE_PICKER, and
        // onRequestPermissionsResult reopens this method on a grant.
        if (!permissionsGranted()) {
            requestSdkPermissions(PERMISSIONS_CODE_PICKER)
            return
        }
        val menuData = BottomMenuController.Menu.Builder()
            .withSummary(context?.getString(R.string.hc_picker_title))
            .withMenuList(getFilePickerMenu())
            .build()
        BottomMenuController.Builder(context)
            .setMenu(menuData)
            .setTheme(hcTheme)
            .setListener(object : BottomMenuController.Listener {
                override fun onMenuItemClick(customActionId: Int, action: BottomMenuDataItem.Action) {
                    when (action) {
                        // Only the file and image picker actions do anything here.
                        BottomMenuDataItem.Action.OPEN_FILE_PICKER -> pickFile()
                        BottomMenuDataItem.Action.OPEN_IMAGE_PICKER -> pickPhoto()
                        else -> Unit
                    }
                }
            }).build().show()
    }

    private fun pickFile() {
        FilePickerBuilder.getInstance().apply {
            // One file per pick.
            setMaxCount(1)
                .setActivityTheme(R.style.LibAppTheme)
            val fileExtensions = options.fileExtensions
            // With no configured extensions document support is turned off; otherwise each group
            // is added with lowercased extensions, e.g. "PDF" becomes "pdf".
            if (fileExtensions.isNullOrEmpty()) {
                enableDocSupport(false)
            } else {
                for (fileExtension in fileExtensions) {
                    addFileSupport(
                        fileExtension.title,
                        fileExtension.extensions.map { it.toLowerCase() }.toTypedArray()
                    )
                }
            }
            // The fragment is passed so the result returns to onActivityResult with
            // REQUEST_CODE_DOC.
            pickFile(this@SyneVikChatFragment)
        }
    }

    private fun pickPhoto() {
        // Same single-item limit and theme; the result returns with REQUEST_CODE_PHOTO.
        FilePickerBuilder.getInstance()
            .setMaxCount(1)
            .setActivityTheme(R.style.LibAppTheme)
            .pickPhoto(this)
    }

    private fun requestSdkPermissions(permissionsCode: Int) {
        requestPermissions(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            ),
            permissionsCode
        )
    }

    internal fun openImagePreviewScreen(image: String?, message: DataItem) {
        val author = message.attributes.authorName
        val extension = message.attributes.messageFile?.fileExtension
        val time = message.attributes.timeMillis
        // False when the chat area theme has no avatar theme.
        val isAvatarVisible = hcTheme.chatAreaTheme.avatarTheme?.isCustomerAvatarVisible ?: false
        val model = PreviewerModel.Builder()
            .withAuthor(author)
            .withExtension(extension)
            .withTime(time)
            .withAuthorVisibility(isAvatarVisible)
            .withSupposedUrl(image)
            .withSupposedUrl(message.attributes.messageFile?.fileUrl)
            .withSupposedUrl(message.attributes.messageFile?.tempPath)
            .withSupposedUrl(message.attributes.previewLink)
            .build()
        HCImagePreviewerActivity.open(viewContext, model)
    }

    private fun shareFile(message: DataItem) {
        context?.apply {
            // The URL falls back to the message text; the name falls back to the text after the
            // last slash, e.g. "x/docs/a.pdf" gives "a.pdf". With no name nothing starts.
            val fileUrl =
                message.attributes.messageFile?.fileUrl ?: message.attributes.textString
            val fileName =
                message.attributes.messageFile?.originalFilename ?: fileUrl?.substringAfterLast("/")
            fileName?.let { name -> DownloadWorker.start(this, fileUrl, name, true) }
        }
    }

    internal fun showBottomPopupMenu(message: DataItem, summary: String?) {
        // Only one bottom menu at a time; a long press while one is open is ignored.
        if (BottomMenuController.isVisible) {
            return
        }
        val menuData = BottomMenuController.Menu.Builder()
            .withMessageType(message.attributes.viewType)
            .withSummary(summary ?: message.attributes.messageFile?.originalFilename ?: message.attributes.textString)
            .build()
        BottomMenuController.Builder(context)
            .setTheme(hcTheme)
            .setMenu(menuData)
            .setListener(object : BottomMenuController.Listener {
                override fun onMenuItemClick(customActionId: Int, action: BottomMenuDataItem.Action) {
                    when (action) {
                        // Copy prefers the row's summary over the message's own copy text.
                        BottomMenuDataItem.Action.COPY -> copyMessageText(summary ?: message.getTextToCopy())
                        BottomMenuDataItem.Action.OPEN_LINK -> presenter.openUrl(message.getTextToCopy(), message.attributes.viewType)
                        BottomMenuDataItem.Action.OPEN_PREVIEW_IMAGE -> openImagePreviewScreen(null, message)
                        BottomMenuDataItem.Action.DOWNLOAD_FILE -> downloadFile(message)
                        BottomMenuDataItem.Action.SHARE_FILE -> shareFile(message)
                        // The debug action only logs the message's string form.
                        BottomMenuDataItem.Action.DEBUG -> openDebug(message.toString())
                        else -> Unit
                    }
                }
            }).build().show()
    }

    private fun openDebug(text: String) {
        Log.d("DEBUG_DEBUG_", text)
    }

    companion object {

        @JvmStatic
        fun newInstance(bundle: Bundle? = null): SyneVikChatFragment {
            return SyneVikChatFragment().apply {
                arguments = bundle ?: Bundle()
            }
        }

        /**
         * Both codes end in the picker; they tell apart a request from the first dialog and one
         * from openFilePicker.
         */
        private const val PERMISSIONS_CODE = 100
        private const val PERMISSIONS_CODE_PICKER = 101

        /**
         * Shared by every instance, set in onResume and cleared in onDestroyView.
         */
        private var active: Boolean = false

        // True from onResume to onDestroyView of any chat fragment.
        @JvmStatic
        fun isActive(): Boolean = active

        const val CLOSE_CHAT = "close"
    }
}
