/*
 * Carries out SyneVik's public calls on top of Repository. init saves the application's
 * registration, options and user, syncs the clock and fetches the application; for a known user it
 * logs in before the sockets start. login either registers a new device or updates the user of the
 * saved device, then stores the device id, secret, chat id and customer from the answer. Network
 * work runs on the io scheduler and callbacks get their results on the main thread. Every
 * subscription is added to one CompositeDisposable that destroy clears, and socketsStarted keeps
 * the sockets from being opened twice until clearSession resets it.
 */
package com.synevik.library.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.synevik.library.R
import com.synevik.library.core.repository.Repository
import com.synevik.library.core.repository.local.LocalDataStore
import com.synevik.library.core.repository.models.local.Data
import com.synevik.library.core.repository.models.local.Device
import com.synevik.library.core.repository.models.local.InitModel
import com.synevik.library.core.repository.models.remote.device.DeviceResponse
import com.synevik.library.core.repository.models.remote.time.TimeResponse
import com.synevik.library.core.repository.models.user.HCUser
import com.synevik.library.core.repository.remote.RetrofitCreator
import com.synevik.library.core.repository.remote.errors.ErrorHandler
import com.synevik.library.options.HCOptions
import com.synevik.library.utils.cache.clearMessagesCache
import com.synevik.library.utils.constants.LINK_CHATS_V2
import com.synevik.library.utils.constants.ORGANIZATION_URL
import com.synevik.library.utils.constants.TYPE_LOGGED
import com.synevik.library.utils.constants.getOrganizationUrl
import com.synevik.library.utils.device.refreshDeviceData
import com.synevik.library.utils.extensions.TIME_OFFSET
import com.synevik.library.utils.extensions.bind
import com.synevik.library.utils.extensions.currentTimeMillis
import com.synevik.library.utils.extensions.toMillisVarArg
import com.synevik.library.utils.parsers.DeviceParser
import com.synevik.library.utils.push.HCNotificationCenter
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import retrofit2.HttpException

/**
 * Does the work behind SyneVik's public calls: registers the application and the device with the
 * chat server, opens the sockets, and tells an open chat screen (local "hc_BROADCAST") when the
 * user has logged in or the chat must close.
 */
internal class SyneVikPresenter(context: Context) : SyneVikContract.Presenter {

    /**
     * Only the application context is kept, so no activity is held beyond its life.
     */
    private val context: Context = context.applicationContext

    /**
     * Defaults to the SyneVik object until create passes another view.
     */
    override var view: SyneVikContract.View = SyneVik

    private val disposables = CompositeDisposable()

    /**
     * True from startSockets until clearSession; it keeps the sockets from being opened twice.
     */
    private var socketsStarted = false

    init {
        // Set in the constructor, before any method here can call the server.
        ORGANIZATION_URL = this.context.getString(R.string.hc_organization_url)
        Repository.init(this.context)
        SyneVikMessagesSender.init(this.context)
    }

    override fun create(view: SyneVikContract.View, options: HCOptions) {
        this.view = view
        saveOptions(options)
    }

    override fun destroy() {
        // clear disposes of running subscriptions but leaves the container usable, so later calls
        // can still subscribe.
        disposables.clear()
    }

    override fun init(
        organisation: String,
        appId: Int,
        secret: String,
        user: HCUser?,
        callback: Callback<Any>?,
        opts: HCOptions?
    ) {
        val registrationData = InitModel(organisation, appId, secret)
        // Another application or another customer: the saved device and chat are not theirs.
        val savedRegistration = Repository.getRegistrationData()
        val savedUser = Repository.getUser()
        // Registrations are compared with InitModel's equals. A user change counts only when both
        // the new and the saved user exist, so passing null keeps the saved session.
        if ((savedRegistration != null && savedRegistration != registrationData) ||
            (user != null && savedUser != null && savedUser.userId != user.userId)
        ) {
            clearSession()
        }
        // Saved after any clearing, so the new values survive Repository.clear().
        Repository.saveRegistrationData(registrationData)
        Repository.saveOptions(opts)
        Repository.saveUser(user)

        // Runs on its own; init does not wait for the clock.
        syncServerTime()

        // The application is saved inside the stream before login runs. A login failure fails the
        // whole chain, so callback.onError runs and the sockets stay closed.
        Repository.getApplication(appId)
            .doOnNext { Repository.saveApplication(it) }
            .flatMap { application ->
                // A known customer is logged in at once; others register with their first message.
                if (Repository.getUser() != null) login().map { application } else Flowable.just(application)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // The sockets start only once the application fetch, and the login if there is
                    // one, have succeeded.
                    startSockets()
                    callback?.onSuccess(it)
                },
                ErrorHandler(context) { callback?.onError(it.message ?: "") }
            )
            .bind(disposables)
    }

    /**
     * Before the chat opens: starts the sockets if they are not running (after a logout or a failed
     * start) and logs in a customer whose registration has not gone through yet.
     */
    override fun checkRelogin() {
        // There is nothing to do before init has saved a registration.
        if (Repository.getRegistrationData() == null) return
        // A saved user with no device id means registration did not finish, so login runs first
        // and the sockets start only after it succeeds.
        if (Repository.getDeviceId() == LocalDataStore.NONE && Repository.getUser() != null) {
            login()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ startSockets() }, ErrorHandler(context))
                .bind(disposables)
        } else {
            startSockets()
        }
    }

    override fun closeChat() {
        sendLocalBroadcast("close")
    }

    override fun getChatUrl(): String? {
        val organization = Repository.getRegistrationData()?.organization ?: return null
        val chatId = Repository.getChatId()
        // NONE means the customer has no chat yet, so there is no url to give.
        if (chatId == LocalDataStore.NONE) return null
        // The url is the organization base from getOrganizationUrl, then LINK_CHATS_V2, a slash
        // and the chat id.
        return getOrganizationUrl(organization) + LINK_CHATS_V2 + "/" + chatId
    }

    override fun getUnreadMessagesCount(callback: Callback<Int>) {
        val chatId = Repository.getChatId()
        // No chat yet, so nothing is unread.
        if (chatId == LocalDataStore.NONE) {
            callback.onSuccess(0)
            return
        }
        Repository.getUnreadMessagesCount(chatId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback.onSuccess(it) }, ErrorHandler(context) { callback.onError(it.message ?: "") })
            .bind(disposables)
    }

    override fun getUser(): HCUser? = Repository.getUser()

    override fun logout(callback: Callback<Any>?) {
        val deviceId = Repository.getDeviceId()
        // Without a device there is nothing to log out on the server, so only local data is
        // cleared and success is reported.
        if (deviceId == LocalDataStore.NONE) {
            clearSession()
            callback?.onSuccess(Unit)
            return
        }
        // An unsuccessful HTTP answer is turned into an HttpException so that it reaches the error
        // branch.
        Repository.logout(deviceId)
            .map { if (!it.isSuccessful) throw HttpException(it) else it }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    clearSession()
                    callback?.onSuccess(Unit)
                },
                // Local data is cleared whether the logout call succeeds or fails.
                ErrorHandler(context) {
                    clearSession()
                    callback?.onError(it.message ?: "")
                }
            )
            .bind(disposables)
    }

    override fun saveOptions(opts: HCOptions?) {
        Repository.saveOptions(opts)
    }

    override fun sendIsTyping(isTyping: Boolean) {
        // Only the start of typing is sent, and only while the sockets run and a chat exists;
        // false is dropped.
        if (isTyping && socketsStarted && Repository.getChatId() != LocalDataStore.NONE) {
            Repository.emitTyping()
        }
    }

    override fun sendMessage(uri: Uri, callback: Callback<Any>?) = SyneVikMessagesSender.sendMessage(uri, callback)

    override fun sendMessage(file: File, callback: Callback<Any>?) = SyneVikMessagesSender.sendMessage(file, callback)

    override fun sendMessage(text: String, callback: Callback<Any>?) = SyneVikMessagesSender.sendMessage(text, callback)

    override fun trackEvent(eventName: String, url: String?, urlTitle: String?, callback: Callback<Any>?) {
        // A new SyneVikViewModel is made for each event.
        SyneVikViewModel().sendCustomerEvent(eventName, url, urlTitle)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback?.onSuccess(it) }, ErrorHandler(context) { callback?.onError(it.message ?: "") })
            .bind(disposables)
    }

    override fun updateUser(user: HCUser?, callback: Callback<HCUser>?) {
        // A null user is reported as an unknown error, without any request.
        if (user == null) {
            callback?.onError(context.getString(R.string.hc_handler_unknown_error))
            return
        }
        // Saved first because login reads the user back from Repository.
        Repository.saveUser(user)
        // On success the callback gets the stored user, which login may have replaced with the
        // server's customer, or else the one passed in.
        login()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { callback?.onSuccess(Repository.getUser() ?: user) },
                ErrorHandler(context) { callback?.onError(it.message ?: "") }
            )
            .bind(disposables)
    }

    /**
     * Registers the device with the saved user, or sends the user of an already registered
     * device, then saves what the server answers and tells an open chat screen.
     */
    private fun login(): Flowable<DeviceResponse> {
        val parser = DeviceParser()
        // Which request to send, and the device data, are settled when login() is called, not when
        // the Flowable is subscribed. A new device gathers its data, using an empty string when
        // there is no Firebase token, and saves it before registering; otherwise the saved device
        // is sent together with the user.
        val request = if (Repository.getDeviceId() == LocalDataStore.NONE) {
            val device = Device().apply {
                data = Data().apply {
                    attributes = context.refreshDeviceData(Repository.getFirebaseToken() ?: "")
                }
            }
            Repository.saveDeviceData(device)
            Repository.registerDevice(parser.createDeviceMap(device, Repository.getUser(), false))
        } else {
            Repository.updateUser(
                Repository.getDeviceId(),
                parser.createDeviceMap(Repository.getDevice(), Repository.getUser(), true)
            )
        }
        return request
            .doOnNext {
                saveDeviceResponse(it)
                sendLocalBroadcast(TYPE_LOGGED)
            }
    }

    private fun saveDeviceResponse(response: DeviceResponse) {
        // An answer with no data saves nothing; a missing secret or chat id is passed on as null.
        val data = response.data ?: return
        Repository.saveDeviceId(data.id)
        Repository.saveSecret(data.attributes?.secret)
        Repository.saveChatId(data.relationships?.chat?.data?.id)
        response.included?.forEach {
            // Only included entries of type customers carry the user, and each one found
            // overwrites the saved user id and user.
            if (it != null && it.type == "customers") {
                Repository.saveUserId(it.id)
                Repository.saveUser(it.attributes)
            }
        }
    }

    private fun startSockets() {
        // Sockets that are already open are left as they are; after clearSession the flag is false
        // and they open again.
        if (socketsStarted) return
        // The onliner socket first: the messaging socket's reconnect handler emits on it.
        Repository.initOnlinerSocket()
        Repository.initMessagingSocket()
        socketsStarted = true
    }

    /**
     * TIME_OFFSET is the server's clock less this device's. A failure leaves it as it was.
     */
    private fun syncServerTime() {
        // With no observeOn, TIME_OFFSET is written from an io thread. Only a positive time is
        // used: for example, a server time of 1,000,500 ms against a currentTimeMillis() of
        // 1,000,000 gives an offset of 500.
        Repository.getServerTime()
            .map { body ->
                val time = RetrofitCreator.gson.fromJson(body.string(), TimeResponse::class.java)?.time
                time.toMillisVarArg()
            }
            .subscribeOn(Schedulers.io())
            .subscribe({ if (it > 0) TIME_OFFSET = it - currentTimeMillis() }, ErrorHandler(context))
            .bind(disposables)
    }

    private fun clearSession() {
        // Socket events are unsubscribed only if the sockets were started, and resetting the flag
        // lets startSockets open them again later.
        if (socketsStarted) {
            Repository.unsubscribeFromMessageEvents()
            socketsStarted = false
        }
        // Notifications from the old session are hidden before its data is erased.
        HCNotificationCenter.hideNotifications(context)
        Repository.clear()
        context.clearMessagesCache()
    }

    private fun sendLocalBroadcast(type: String) {
        // The type extra tells receivers which event this is, for example "close" from closeChat.
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("hc_BROADCAST").putExtra("type", type))
    }
}
