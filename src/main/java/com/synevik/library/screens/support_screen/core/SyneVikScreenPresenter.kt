/*
 * Runs the support chat screen. It loads the conversation from a local cache merged with
 * server-side edits, pages older and newer messages, sends text and file messages, and registers a
 * device for a user who has none before the first message goes out. Results go into four
 * PublishSubjects (loader, agents, messages, errors), and subscribeForViewEvents relays them to
 * the view on the main thread; some paths call the view directly instead. create must run before
 * anything else because it sets the lateinit view, context and options, while destroy unregisters
 * the "hc_BROADCAST" receiver and disposes every subscription bound to disposables. That local
 * broadcast delivers live messages, agent online changes, typing, download and close events.
 */
package com.synevik.library.screens.support_screen.core

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.synevik.library.R
import com.synevik.library.core.Callback
import com.synevik.library.core.SyneVik
import com.synevik.library.core.repository.Repository
import com.synevik.library.core.repository.models.additional.AgentAvatar
import com.synevik.library.core.repository.models.local.Data
import com.synevik.library.core.repository.models.local.Device
import com.synevik.library.core.repository.models.remote.conversation.Agent
import com.synevik.library.core.repository.models.remote.conversation.DataItem
import com.synevik.library.core.repository.models.remote.conversation.ResponseConversationMessages
import com.synevik.library.core.repository.models.remote.device.DeviceResponse
import com.synevik.library.core.repository.models.socket.TypingUser
import com.synevik.library.core.repository.models.user.HCUser
import com.synevik.library.core.repository.remote.errors.AccessThrowable
import com.synevik.library.core.repository.remote.errors.CommonThrowable
import com.synevik.library.core.repository.remote.errors.EmptyDataThrowable
import com.synevik.library.core.repository.remote.errors.ErrorHandler
import com.synevik.library.core.repository.remote.errors.NoInternetConnectionException
import com.synevik.library.options.HCOptions
import com.synevik.library.screens.support_screen.adapters.holders.MessageTypes
import com.synevik.library.utils.NetworkConnectivity
import com.synevik.library.utils.cache.clearMessagesCache
import com.synevik.library.utils.cache.getMessagesCache
import com.synevik.library.utils.cache.writeMessagesToCache
import com.synevik.library.utils.device.refreshDeviceData
import com.synevik.library.utils.extensions.bind
import com.synevik.library.utils.extensions.fixUrl
import com.synevik.library.utils.extensions.getMimeType
import com.synevik.library.utils.extensions.retryCheckerFlowable
import com.synevik.library.utils.extensions.sendHcEvent
import com.synevik.library.utils.extensions.sendTo
import com.synevik.library.utils.extensions.currentTimeMillis
import com.synevik.library.utils.parsers.DeviceParser
import com.synevik.library.utils.parsers.MessageParser
import com.synevik.library.utils.push.HCNotificationCenter
import com.synevik.library.utils.upload.UploadWorker
import com.synevik.library.utils.views.pre_chat_form.models.PreChatItem
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.concurrent.TimeUnit
import retrofit2.Response

/**
 * Passes itself as listener to both DisconnectionSender and FileUploaderWarden, so those helpers
 * call back into this presenter.
 */
internal class SyneVikScreenPresenter :
    SyneVikScreenContract.Presenter,
    DisconnectionSender.Listener,
    FileUploaderWarden.Listener {

    companion object {
        /**
         * TEXT_MESSAGE and FILE_MESSAGE travel through the pre-chat flow so onUserUpdated knows
         * whether to resend the held text or the held file path.
         */
        private const val TEXT_MESSAGE = 0
        private const val FILE_MESSAGE = 1
        /**
         * 1024 * 1024 * 16 = 16,777,216 bytes; a larger file is rejected in uploadFile before any
         * temporary bubble is shown.
         */
        private const val MAX_FILE_SIZE = 1024 * 1024 * 16

        /**
         * Every page request sends this limit, whichever direction it pages.
         */
        const val PAGE_SIZE = 20
    }

    override lateinit var view: SyneVikScreenContract.View
    private lateinit var context: Context

    private lateinit var options: HCOptions

    private val disposables = CompositeDisposable()

    /**
     * Keyed by agent id. It is replaced wholesale on each loaded page and patched by
     * setAgentOnlineStatus, and isAgentOnline answers false for an id it does not hold.
     */
    private var agents: MutableMap<Int, Agent> = hashMapOf()

    /**
     * Set only when loading newer messages (the firstMessageId path) and cleared in
     * onConversationLoaded or in that load's error handler; while it is true, loadMessages ignores
     * every request.
     */
    private var isUpdating = false

    /**
     * Text and file waiting for a user to be saved; sendLastMessage and sendLastFile read them
     * after saveUserAfterPreChat completes.
     */
    private var lastSentMessage: DataItem? = null
    private var lastSentFilesPath: String? = null

    /**
     * Shares the presenter's disposables, so destroy also stops the work it subscribes.
     */
    private val disconnectionSender = DisconnectionSender(this, disposables)
    /**
     * The Lazy is kept apart from the delegate so destroy can test isInitialized and skip building
     * a warden just to destroy it.
     */
    private val uploadWardenLazy = lazy { FileUploaderWarden(context, this).apply { create() } }
    private val uploadWarden by uploadWardenLazy

    /**
     * first is show (true) or hide (false); second picks which progress indicator the view
     * toggles.
     */
    private val loaderSubject = PublishSubject.create<Pair<Boolean, Loader>>()
    private val agentsSubject = PublishSubject.create<List<AgentAvatar>>()
    /**
     * first is true when the list holds newer messages loaded after a known id; it becomes the
     * second argument of view.onMessagesLoaded.
     */
    private val messagesSubject = PublishSubject.create<Pair<Boolean, List<DataItem>>>()
    /**
     * Error text paired with whether the error was an AccessThrowable.
     */
    private val errorsSubject = PublishSubject.create<Pair<String?, Boolean>>()

    override fun isAgentOnline(id: Int): Boolean {
        return agents[id]?.onlineStatus ?: false
    }

    override fun isPermissionsDialogShown(): Boolean {
        return Repository.isPermissionsDialogShown()
    }

    override fun savePermissionsDialogShown(value: Boolean) {
        Repository.savePermissionsDialogShown(value)
    }

    /**
     * Agents of the current chat take priority over the application-wide list. Only visible agents
     * become avatars, and null is returned when neither source has data.
     */
    override fun getAgentsAvatarsList(): List<AgentAvatar>? {
        var data = Repository.getCurrentChatAgents()
        if (data == null) {
            data = Repository.getApplication()?.agents?.data
        }

        return data?.filterValues { it.isVisible }
            ?.map { AgentAvatar(it.key, it.value.fullName, it.value.avatarFixed) }
    }

    override fun isBrandingEnabled(): Boolean {
        // Defaults to true while no application data is loaded; isAttachmentsEnabled below follows
        // the same rule.
        return Repository.getApplication()?.data?.attributes?.isBrandingEnabled ?: true
    }

    override fun isAttachmentsEnabled(): Boolean {
        return Repository.getApplication()?.data?.attributes?.allowFileAttachment ?: true
    }

    /**
     * Keyed by the same sendTimeMillis that uploadFile passes to UploadWorker.start, so a file
     * bubble can ask about its own upload.
     */
    override fun isProgressVisible(sendTimeMillis: Long): Boolean {
        return uploadWarden.checkProgress(sendTimeMillis)
    }

    override fun getPreChatFormData(): MutableList<PreChatItem>? {
        return Repository.getOptions().preChatFormSettings?.data
    }

    override fun create(view: SyneVikScreenContract.View, options: HCOptions) {
        this.view = view
        this.context = view.viewContext
        this.options = options

        // Subjects must have their subscribers before any load below can emit, since a
        // PublishSubject drops items sent before subscription.
        subscribeForViewEvents()

        // The warden must hear every upload from the start, not only once a row asks it.
        uploadWardenLazy.value

        disconnectionSender.init(context)

        LocalBroadcastManager
            .getInstance(context)
            .registerReceiver(broadcastReceiver, IntentFilter("hc_BROADCAST"))
    }

    /**
     * Receiver goes first so broadcasts stop reaching the view before the repository is torn down
     * and subscriptions are disposed.
     */
    override fun destroy() {
        LocalBroadcastManager
            .getInstance(context)
            .unregisterReceiver(broadcastReceiver)

        Repository.destroy()

        disposables.dispose()

        if (uploadWardenLazy.isInitialized()) {
            uploadWarden.destroy()
        }
    }

    /**
     * A chat id of -1 means no chat exists yet, so nothing is loaded. Otherwise cached messages,
     * patched by server edits, are shown at once; the id of the last cached item selects the next
     * page; and the leading unread agent messages of that page are then marked read. Only on
     * completion does it subscribe to socket events.
     */
    override fun init(hideLoader: Boolean) {
        if (Repository.getChatId() == -1) return

        getCacheAndModifiedFlowable()
            .doOnNext {
                // An empty cache emits nothing here, so the server page alone fills the list.
                if (it.isNotEmpty()) {
                    messagesSubject.onNext(false to it)
                }

                // Own messages at the end of the cache without a server id were never delivered
                sendUndeliverableMessages(it.takeLastWhile { item ->
                    item.attributes.isMine && item.id == 0 && item.attributes.isRead == null
                })
            }
            .map { it.lastOrNull()?.id ?: -1 }
            .doOnSubscribe { loaderSubject.onNext(true to Loader.FULL) }
            .flatMap { id ->
                val lastMessageId = if (id > 0) id else null
                // Example: cache ids [10, 11] gives 11 and requests messages after 11; an empty
                // cache gives -1, and an unsent own tail gives 0, both of which load the latest
                // page instead.
                return@flatMap getFlowableLoadMessages(firstMessageId = lastMessageId)
                    .map { lastMessageId to it }
            }
            .doOnNext { onConversationLoaded(it.second, firstMessageId = it.first) }
            .map { messagesResponse ->
                return@map messagesResponse.second.data?.takeWhile {
                    // Collects the leading run of unread messages from others in the response's
                    // order; the first own or read message ends the run.
                    !it.attributes.isMine && it.attributes.isRead == false
                }?.map { it.id } ?: emptyList()
            }
            .retryWhen { errorsFlowable -> errorsFlowable.retryCheckerFlowable(context) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // readMessages returns at once for an empty list, so a page with no unread
                    // messages makes no request.
                    readMessages(it)
                    loaderSubject.onNext(false to Loader.FULL)
                },
                ErrorHandler(context) {
                    // EmptyDataThrowable only hides the full loader; other errors reach the view
                    // through errorsSubject.
                    handleEmptyListError(it)
                },
                { subscribeForSocketEvents() }
            )
            .bind(disposables)
    }

    /**
     * Each item is delayed by one second, which shifts the whole batch rather than spacing items.
     * Results are ignored here because sendMessageData runs its own subscription with its own
     * error handling.
     */
    private fun sendUndeliverableMessages(messages: List<DataItem>) {
        Flowable
            .fromIterable(messages)
            .delay(1, TimeUnit.SECONDS)
            .doOnNext { item ->
                sendMessageData(item.toMessageData(), item.attributes.sendTimeMillis)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {}, {})
            .bind(disposables)
    }

    /**
     * Asks the server for messages flagged as modified, which getCacheAndModifiedFlowable uses to
     * patch the cache.
     */
    private fun getModifiedMessages(): Flowable<List<DataItem>> {
        val chatId = Repository.getChatId()
        val params = HashMap<String, Any>().apply {
            put("modified", true)
        }

        return Repository.getConversationMessages(chatId, params).map { it.data!! }
    }

    /**
     * Zips one server result with one cache read. An empty cache yields an empty list even if
     * edits exist, no edits return the cache unchanged, and otherwise each cached item is replaced
     * by its edited version or dropped if marked removed. Example: cache [1, 2, 3] with edits [2
     * edited, 3 removed] builds map {2:0, 3:1} and yields [1, 2 edited].
     */
    private fun getCacheAndModifiedFlowable(): Flowable<List<DataItem>> {
        return Flowable.zip(
            getModifiedMessages(),
            Flowable.fromCallable { context.getMessagesCache() },
            BiFunction<List<DataItem>, List<DataItem>, List<DataItem>> { modifiedList, messagesList ->
                when {
                    messagesList.isEmpty() -> {
                        emptyList()
                    }
                    modifiedList.isEmpty() -> {
                        messagesList
                    }
                    else -> {
                        val modifiedListMap = modifiedList.foldIndexed(
                            hashMapOf<Int, Int>(),
                            { index, acc, dataItem ->
                                acc.apply {
                                    // On duplicate ids in the edits, the later index overwrites
                                    // the earlier one.
                                    put(dataItem.id, index)
                                }
                            }
                        )

                        val filteredMessages = mutableListOf<DataItem>()
                        messagesList.forEach {
                            val index = modifiedListMap[it.id]
                            val item = if (index == null) {
                                it
                            } else {
                                val modifiedItem = modifiedList[index]
                                if (modifiedItem.attributes.removed) {
                                    null
                                } else {
                                    modifiedItem
                                }
                            }

                            item?.let { filteredMessages.add(it) }
                        }

                        return@BiFunction filteredMessages
                    }
                }
            }
        )
    }

    /**
     * With no ids it loads the latest page; lastMessageId pages older with "before";
     * firstMessageId pages newer with "after". When both are given, lastMessageId wins. chatId
     * overrides the stored chat id.
     */
    private fun getFlowableLoadMessages(
        lastMessageId: Int? = null,
        firstMessageId: Int? = null,
        chatId: Int? = null
    ): Flowable<ResponseConversationMessages> {
        // An empty response has null data, so onConversationLoaded returns without emitting
        // anything.
        if (Repository.getChatId() == -1) return Flowable.just(ResponseConversationMessages())

        val params = HashMap<String, Any>()
        when {
            (lastMessageId == null && firstMessageId == null) -> params["limit"] = PAGE_SIZE
            (lastMessageId != null) -> {
                params["limit"] = PAGE_SIZE
                params["before"] = lastMessageId
            }
            (firstMessageId != null) -> {
                params["limit"] = PAGE_SIZE
                params["after"] = firstMessageId
            }
            else -> params["limit"] = PAGE_SIZE
        }

        return Repository.getConversationMessages(
            chatId = chatId ?: Repository.getChatId(),
            params = params
        )
    }

    /**
     * Returns silently when the url is null or fixUrl gives null. After opening the link, it fires
     * an event chosen by the bubble type the link came from, with the fixed url attached.
     */
    fun openUrl(url: String?, viewMessageType: MessageTypes = MessageTypes.NONE) {
        if (url == null) return
        val fixedUrl = url.fixUrl() ?: return

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(fixedUrl)
        context.startActivity(intent)

        val event = when (viewMessageType) {
            MessageTypes.IMAGE_CUSTOMER, MessageTypes.IMAGE_AGENT -> SyneVik.Event.ON_IMAGE_URL
            MessageTypes.FILE_CUSTOMER, MessageTypes.FILE_AGENT -> SyneVik.Event.ON_FILE_URL
            else -> SyneVik.Event.ON_ANY_OTHER_URL
        }
        context.sendHcEvent(event, other = "HC_URL" to fixedUrl)
    }

    /**
     * Publishes a loaded page. It stores the chat's agents, emits their avatars with online state,
     * saves socket notify data, and emits the sorted list with its direction flag. It then hides
     * the indicator that the matching request showed and clears isUpdating.
     */
    private fun onConversationLoaded(
        messagesResponse: ResponseConversationMessages,
        lastMessageId: Int? = null,
        firstMessageId: Int? = null
    ) {
        val data = messagesResponse.data ?: return
        Repository.saveCurrentChatAgents(messagesResponse.agents)
        agentsSubject.onNext(messagesResponse.agents.map { AgentAvatar(it.key, it.value.fullName, it.value.avatarFixed).apply { isOnline = it.value.onlineStatus } })

        messagesResponse.meta?.notify?.let { Repository.saveMessagesEventsData(it) }
        Repository.getApplication()?.agents?.meta?.notify?.let {
            Repository.subscribeForAgentsOnlineStatus(context, it)
        }

        this.agents = messagesResponse.agents.toMutableMap()
        // Tech messages are dropped and the rest sorted by timeMillis ascending, oldest first.
        val list = data.filterNot { it.attributes.isTech }
            .sortedBy { it.attributes.timeMillis }
        if (firstMessageId == null && lastMessageId == null) {
            messagesSubject.onNext(false to list)
        } else {
            // Only a firstMessageId page counts as newer; a lastMessageId page emits false.
            messagesSubject.onNext((firstMessageId != null) to list)
        }

        when {
            (lastMessageId == null && firstMessageId == null) -> loaderSubject.onNext(
                false to Loader.FULL
            )
            (lastMessageId != null) -> loaderSubject.onNext(false to Loader.LIST)
            (firstMessageId != null) -> loaderSubject.onNext(false to Loader.SNACK_BAR)
        }

        isUpdating = false
    }

    /**
     * Saves the device locally before registering, because attachDeviceToFirebase later reads it
     * back through Repository.getDevice.
     */
    private fun registerDevice(): Flowable<DeviceResponse> {
        val device = Device()
        val data = Data()
        data.attributes = context.refreshDeviceData("")
        device.data = data

        Repository.saveDeviceData(device)

        val map = DeviceParser().createDeviceMap(device, Repository.getUser(), false)
        return Repository.registerDevice(map)
    }

    /**
     * Returns -1 when the response has no data. Otherwise it stores device id, secret and chat id,
     * plus id and attributes of each "customers" item in included, and returns the device id.
     */
    private fun onDeviceResponseSuccess(deviceResponse: DeviceResponse): Int? {
        if (deviceResponse.data == null) {
            return -1
        }

        deviceResponse.data?.id?.let { Repository.saveDeviceId(it) }
        deviceResponse.data?.attributes?.secret?.let { Repository.saveSecret(it) }
        Repository.saveChatId(deviceResponse.data?.relationships?.chat?.data?.id)
        deviceResponse.included?.forEach {
            if (it != null && it.type == "customers") {
                Repository.saveUserId(it.id)
                Repository.saveUser(it.attributes)
            }
        }

        return deviceResponse.data?.id
    }

    /**
     * Steps run in order because each needs the last: register a device and store its ids, attach
     * the push token using that device id, store the reply again, then load the chat it belongs
     * to. On completion it sends the held text or file, tells the view and subscribes to sockets.
     * An EmptyDataThrowable reruns init.
     */
    override fun saveUserAfterPreChat(
        user: HCUser?,
        messageType: Int
    ) {
        Repository.saveUser(user)

        NetworkConnectivity
            .getStateFlowable(context)
            .flatMap { registerDevice() }
            .doOnNext { onDeviceResponseSuccess(it) }
            .flatMap { attachDeviceToFirebase() }
            .doOnNext { onDeviceResponseSuccess(it) }
            .flatMap { getFlowableLoadMessages(chatId = Repository.getChatId()) }
            .doOnSubscribe { loaderSubject.onNext(true to Loader.FULL) }
            .doAfterTerminate { loaderSubject.onNext(false to Loader.FULL) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .retryWhen { errorsFlowable -> errorsFlowable.retryCheckerFlowable(context) }
            .subscribe(
                { onConversationLoaded(it, null, null) },
                ErrorHandler(context) {
                    handleOtherEmptyError(it)
                    if (it is EmptyDataThrowable) {
                        init()
                    }
                },
                {
                    onUserUpdated(messageType)

                    view.onUserUpdated()

                    subscribeForSocketEvents()
                }
            )
            .bind(disposables)
    }

    override fun logoutUser() {
        // Local data is cleared whether logout succeeds or fails.
        SyneVik.logout(object : Callback<Any>() {
            override fun onSuccess(result: Any) {
                clearAllData()
            }

            override fun onError(message: String) {
                clearAllData()
            }

        })
    }

    /**
     * Hides notifications, clears stored repository data and deletes the messages cache.
     */
    private fun clearAllData() {
        HCNotificationCenter.hideNotifications(context)
        Repository.clear()
        context.clearMessagesCache()
    }

    /**
     * A device id of -1 means no device is registered, so there is no chat to page.
     */
    override fun loadMessages(lastMessageId: Int?, firstMessageId: Int?) {
        if (isUpdating || Repository.getDeviceId() == -1) return

        NetworkConnectivity
            .getStateFlowable(context)
            .doOnSubscribe {
                // The indicator shown here is hidden later by onConversationLoaded or
                // handleEmptyListError using the same id rules.
                when {
                    (lastMessageId == null && firstMessageId == null) -> loaderSubject.onNext(
                        true to Loader.FULL
                    )
                    (lastMessageId != null) -> loaderSubject.onNext(true to Loader.LIST)
                    (firstMessageId != null) -> {
                        loaderSubject.onNext(true to Loader.SNACK_BAR)
                        isUpdating = true
                    }
                }
            }
            .flatMap { getFlowableLoadMessages(lastMessageId, firstMessageId) }
            .retryWhen { errorsFlowable -> errorsFlowable.retryCheckerFlowable(context) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onConversationLoaded(it, lastMessageId, firstMessageId) },
                ErrorHandler(context) {
                    // A failed load of newer messages clears its guard too, so later loads still run.
                    isUpdating = false
                    // Same ids are passed on so an empty older page can still close its footer
                    // loader.
                    handleEmptyListError(it, lastMessageId, firstMessageId)
                }
            )
            .bind(disposables)
    }

    /**
     * Only the first path is sent; any others are ignored.
     */
    override fun uploadFile(paths: List<String>?) {
        view.onFirstMessageSent()

        val path = paths?.firstOrNull()
        sendUri(path?.let { Uri.parse(it) })
    }

    override fun uploadFile(path: String?) {
        if (path == null) return

        Log.d("UploadFile", path)
        uploadFile(File(path))
    }

    /**
     * Size check runs first. The MIME type then picks an image or file bubble, and sendTimeMillis
     * is both the bubble's key and the key handed to UploadWorker, so progress and the finished
     * upload can be matched.
     */
    private fun uploadFile(file: File) {
        val filePath = file.path
        Log.d("UploadFile", filePath)
        if (file.length() > MAX_FILE_SIZE) {
            errorsSubject.onNext(context.getString(R.string.hc_file_size_error) to false)
            return
        }

        val type = filePath.getMimeType()
        val messageType = if (type.contains("image")) {
            MessageTypes.IMAGE_CUSTOMER
        } else {
            MessageTypes.FILE_CUSTOMER
        }
        val sendTimeMillis = currentTimeMillis()
        val tempMessage =
            MessageParser.createTempMessage(null, messageType, sendTimeMillis, file)
        view.onNewMessageReceive(tempMessage)

        UploadWorker.start(filePath, sendTimeMillis)
    }

    /**
     * A null or blank path shows an error and hides the full loader. Without a user, it either
     * registers one or asks the view for a name, and keeps the path for sendLastFile.
     */
    override fun sendUri(uri: Uri?) {
        val path = uri?.path
        if (path.isNullOrBlank()) {
            errorsSubject.onNext(context.getString(R.string.hc_file_cant_open_error) to false)
            loaderSubject.onNext(false to Loader.FULL)
            return
        }

        if (Repository.getUser() == null) {
            val settings = options.preChatFormSettings

            if (settings?.data.isNullOrEmpty() || Repository.getUser() != null) {
                saveUserAfterPreChat(null, FILE_MESSAGE)
            } else {
                view.onUserNameRequest(FILE_MESSAGE)
            }

            lastSentFilesPath = path

            return
        }

        uploadFile(path)
    }

    /**
     * Fire-and-forget: success is ignored, and only non-empty errors reach the view.
     */
    override fun readMessages(idsList: List<Int>) {
        if (idsList.isEmpty()) return

        NetworkConnectivity
            .getStateFlowable(context)
            .flatMap { getFlowableReadMessages(idsList) }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .subscribe(
                {},
                ErrorHandler(context) {
                    handleOtherEmptyError(it)
                }
            )
            .bind(disposables)
    }

    /**
     * The bubble appears before any network call. Without a user, the message is held and a user
     * is registered directly when no pre-chat form is configured, or requested from the view
     * otherwise.
     */
    override fun sendMessage(message: String) {
        view.onFirstMessageSent()

        val tempMessage = MessageParser.createTempMessage(message, MessageTypes.TEXT_CUSTOMER, currentTimeMillis())
        val data = tempMessage.toMessageData()

        view.onNewMessageReceive(tempMessage)

        if (Repository.getUser() == null) {
            val settings = options.preChatFormSettings

            if (settings?.data.isNullOrEmpty()) {
                saveUserAfterPreChat(null, TEXT_MESSAGE)
            } else {
                view.onUserNameRequest(TEXT_MESSAGE)
            }

            // Held until a user is saved, then sent from sendLastMessage under its shown bubble.
            lastSentMessage = tempMessage

            return
        }

        sendMessageData(data, tempMessage.attributes.sendTimeMillis)
    }

    private fun onUserUpdated(messageType: Int) {
        when (messageType) {
            TEXT_MESSAGE -> sendLastMessage()
            FILE_MESSAGE -> sendLastFile()
        }
    }

    /**
     * On failure the message map is queued in disconnectionSender. A no-internet error stays
     * silent while that queue holds items, since the queued copy will be retried.
     */
    override fun sendMessageData(messagesData: HashMap<String, Any?>, sendTimeMillis: Long) {
        NetworkConnectivity
            .getStateFlowable(context)
            .flatMap { Repository.sendMessage(Repository.getChatId(), messagesData) }
            .doOnError { disconnectionSender.putMessage(messagesData) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Server copy is marked unread and given the local sendTimeMillis before the
                    // view receives it.
                    it.data?.let { data ->
                        data.attributes.isRead = false
                        data.attributes.sendTimeMillis = sendTimeMillis
                        view.onNewMessageReceive(data)
                    }
                },
                ErrorHandler(context) {
                    if (it is NoInternetConnectionException) {
                        if (disconnectionSender.itemCount > 0) return@ErrorHandler
                    }

                    handleOtherEmptyError(it)
                }
            )
            .bind(disposables)
    }

    /**
     * Not bound to disposables, so a write already started is not cancelled by destroy.
     */
    @SuppressLint("CheckResult")
    override fun cacheMessages(data: List<DataItem>) {
        Flowable.fromCallable { context.writeMessagesToCache(data) }
            .subscribeOn(Schedulers.io())
            .subscribe {
                Log.d("HcCache", "saved")
            }
    }

    override fun isUserLogged(): Boolean {
        return Repository.getDeviceId() != -1
    }

    /**
     * Ids not in agents are ignored; known agents are updated in place.
     */
    override fun setAgentOnlineStatus(agentId: Int, isOnline: Boolean) {
        val agent = agents[agentId] ?: return
        agent.onlineStatus = isOnline
        agents[agentId] = agent
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.getStringExtra("type")) {
                "message" -> {
                    val message = intent.getParcelableExtra<DataItem>("data")
                    message?.let { view.onNewMessageReceive(message) }
                }

                "onliner" -> {
                    // A missing id becomes 0, which normally matches no agent, so
                    // setAgentOnlineStatus does nothing.
                    val id = intent.getIntExtra("online_id", 0)
                    val isOnline = intent.getBooleanExtra("online_status", false)
                    setAgentOnlineStatus(id, isOnline)
                    view.onChangedAgentOnlineStatus(id, isOnline)
                }

                "logged" -> view.userIsLoggedIn()

                "typing" -> {
                    val user = intent.getParcelableExtra<TypingUser>("user")
                    view.onGotTypingUser(user)
                }

                "downloading" -> {
                    val uri = intent.getParcelableExtra<Uri>("data")
                    val fileType = intent.getStringExtra("file_type") ?: "file/*"
                    // Only the chat in front shares: the image previewer shares its own downloads.
                    if (uri != null && context != null && (view as? Fragment)?.isResumed != false) {
                        context.sendTo(uri, type = fileType)
                    }
                }

                "close" -> view.closeChat()

                else -> Unit
            }
        }
    }

    /**
     * FIRST_MESSAGE is sent even when no path was held.
     */
    private fun sendLastFile() {
        lastSentFilesPath?.let { uploadFile(it) }

        context.sendHcEvent(SyneVik.Event.FIRST_MESSAGE)
    }

    /**
     * FIRST_MESSAGE is sent even when no message was held.
     */
    private fun sendLastMessage() {
        lastSentMessage?.let { sendMessageData(it.toMessageData(), it.attributes.sendTimeMillis) }

        context.sendHcEvent(SyneVik.Event.FIRST_MESSAGE)
    }

    /**
     * Example: ids [5, 6] send data [{id 5, type "messages", attributes {read true}}, {id 6, …}]
     * for the current chat.
     */
    private fun getFlowableReadMessages(data: List<Int>): Flowable<Response<Void>> {
        val chatId = Repository.getChatId()
        val params = HashMap<String, Any>().apply {
            put("data", data.map { id -> getAttributesForReadMessage(id) })
        }

        return Repository.readMessages(chatId, params)
    }

    private fun getAttributesForReadMessage(id: Int): HashMap<String, Any> {
        return HashMap<String, Any>().apply {
            put("id", id)
            put("type", "messages")
            put("attributes", HashMap<String, Any>().apply { put("read", true) })
        }
    }

    /**
     * Sets the push token and pushEnabled on the device returned by getDevice. It then updates it
     * under the device id that onDeviceResponseSuccess stored in the previous step.
     */
    private fun attachDeviceToFirebase(): Flowable<DeviceResponse> {
        val deviceId = Repository.getDeviceId()
        val parser = DeviceParser()
        val device = Repository.getDevice()?.apply {
            data?.attributes?.apply {
                id = Repository.getFirebaseToken()
                pushEnabled = true
            }
        }
        val map = parser.createDeviceMap(device, Repository.getUser(), true)
        return Repository.updateUser(deviceId, map)
    }

    /**
     * Needs a registered device. The reconnect listener calls this method again, so typing,
     * message and online subscriptions are rebuilt after each socket reconnect.
     */
    private fun subscribeForSocketEvents() {
        val deviceId = Repository.getDeviceId()
        if (deviceId == -1) return

        Repository.subscribeForTypingEvents(context)
        Repository.subscribeForMessagesEvents(context)
        Repository.emitOnline()

        Repository.setReconnectListener {
            subscribeForSocketEvents()
        }
    }

    /**
     * observeOn keeps every view call on the main thread, whatever thread emitted into the
     * subjects.
     */
    private fun subscribeForViewEvents() {
        loaderSubject
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                when (it.second) {
                    Loader.FULL -> view.showProgress(it.first)
                    Loader.LIST -> view.showProgressFooter(it.first)
                    Loader.SNACK_BAR -> view.showProgressToolbarMessage(it.first)
                }
            }.bind(disposables)

        agentsSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                view.onGotAgentsList(it)
            }.bind(disposables)

        messagesSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { view.onMessagesLoaded(it.second, it.first) }
            .bind(disposables)

        errorsSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { view.onError(it.first, it.second) }
            .bind(disposables)
    }

    /**
     * Called when an upload finishes, so the sent file appears as a normal message.
     */
    override fun onFileSent(dataItem: DataItem) {
        view.onNewMessageReceive(dataItem)
    }

    /**
     * An empty first page only hides the full loader, and an empty older page emits an empty list
     * and hides the footer. Any other error is shown, flagged when it is an AccessThrowable, and
     * the full loader is hidden.
     */
    private fun handleEmptyListError(
        error: CommonThrowable,
        lastMessageId: Int? = null,
        firstMessageId: Int? = null
    ) {
        if (error is EmptyDataThrowable) {
            when {
                (lastMessageId == null && firstMessageId == null) -> loaderSubject.onNext(
                    false to Loader.FULL
                )
                (lastMessageId != null) -> {
                    view.onMessagesLoaded(listOf(), firstMessageId != null)
                    loaderSubject.onNext(false to Loader.LIST)
                }
            }
        } else {
            errorsSubject.onNext(error.message to (error is AccessThrowable))
            loaderSubject.onNext(false to Loader.FULL)
        }
    }

    /**
     * Like handleEmptyListError but ignores empty results entirely, for calls whose empty reply
     * needs no UI change.
     */
    private fun handleOtherEmptyError(error: CommonThrowable) {
        if (error !is EmptyDataThrowable) {
            errorsSubject.onNext(error.message to (error is AccessThrowable))
            loaderSubject.onNext(false to Loader.FULL)
        }
    }
}
