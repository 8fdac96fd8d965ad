/*
 * Drives the static SyneVik entry points and SyneVikMessagesSender end to end against the shared
 * ChatServer from ChatTestServer. It then checks what the server recorded: requests and their
 * headers, devices, customers, events, messages, uploads and socket events. Each test registers
 * its own application id, so devices and requests left on the shared server by other tests are
 * filtered out by that id. Library callbacks reach the test through Result, whose await holds the
 * test thread until one fires. The SDK keeps static state between tests, such as the presenter
 * field cleared by reflection in one test, and the sockets opened by initialize are closed after
 * every test.
 */
package com.synevik.library.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.emoji.text.EmojiCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.synevik.library.ChatTestServer;
import com.synevik.library.R;
import com.synevik.library.core.repository.Repository;
import com.synevik.library.core.repository.models.remote.application.GetApplicationResponse;
import com.synevik.library.core.repository.models.user.HCUser;
import com.synevik.library.options.HCOptions;
import com.synevik.library.options.design.HCTheme;
import com.synevik.library.utils.emojify.EmojiUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.chat.ChatServer;

/** The chat SDK's public calls as a host app makes them, on the chat stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyneVikTest {

    /**
     * Application ids start above 500 and rise by one per test, so each test's app and devices are
     * new on the shared server.
     */
    private static final AtomicInteger APP_IDS = new AtomicInteger(500);

    /**
     * One server instance serves all tests; only the per-test app id keeps their data apart.
     */
    private final ChatServer server = ChatTestServer.get();
    private Context context;
    private int appId;

    /** Records what the library hands back. */
    static final class Result<T> extends Callback<T> {
        /**
         * These fields are volatile because the library may call back on another thread while
         * await polls from the test thread. done is written last, so once it reads true the value
         * or error written before it is visible too.
         */
        volatile T value;
        volatile String error;
        volatile boolean done;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(String message) {
            error = message;
            done = true;
        }

        /**
         * Polls done through ChatTestServer.waitUntil with a limit of 20. It returns this so a
         * call and its check can chain, as in initialize(...).error.
         */
        Result<T> await() {
            ChatTestServer.waitUntil(20, "the callback", () -> done);
            return this;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(SyneVikInitProvider.class);
        // A fresh id per test means device() and the noneMatch check never see another test's
        // devices.
        appId = APP_IDS.incrementAndGet();
        server.registerApp("acme", appId, "app-secret");
    }

    /**
     * The user id and email are derived from the name, so each server-side customer can be matched
     * back to the user that created it.
     */
    private static HCUser user(String name) {
        return new HCUser.Builder().withUserId("user-" + name).withName(name).withEmail(name + "@example.org").build();
    }

    /**
     * Initializes with this test's app id and waits for the callback. It returns the recorded
     * outcome instead of throwing, so error cases can be asserted on it.
     */
    private Result<Object> initialize(String secret, HCOptions options) {
        Result<Object> result = new Result<>();
        SyneVik.initialize("acme", appId, secret, user("Ann"), options, result);
        return result.await();
    }

    private ChatServer.Device device() {
        // reduce((a, b) -> b) keeps the last matching device in the server's list, and orElseThrow
        // throws when this app has none.
        return server.devices().stream().filter(d -> d.app.id == appId).reduce((a, b) -> b).orElseThrow();
    }

    private ChatServer.Request lastRequest(String method, String pathPart) {
        // Matches on method and a path fragment and keeps the last such request in the server's
        // list; it throws when nothing matched.
        return server.requests().stream().filter(r -> r.method.equals(method) && r.path.contains(pathPart))
                .reduce((a, b) -> b).orElseThrow();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the sockets this test's initialize opened, so they do not carry over into the
        // next test.
        ChatTestServer.closeSockets();
    }

    @Test
    public void initializeRegistersApplicationAndDeviceAndOpensSockets() {
        Result<Object> result = initialize("app-secret", null);

        assertNull(result.error);
        assertTrue(result.value instanceof GetApplicationResponse);
        ChatServer.Request application = lastRequest("GET", "/api/v2/applications/" + appId);
        // Application requests authenticate with the app id and secret. Event requests later use
        // the device's id and secret instead.
        assertEquals("Bearer product=\"" + appId + "\" secret=\"app-secret\"", application.headers.get("Authorization"));
        // The SDK sends its version as a header, and publicCallsReachTheServer checks getVersion
        // against the same value.
        assertEquals("2.0.1", application.headers.get("SDK-Version"));
        ChatServer.Device device = device();
        // The server-side customer fields come from the user passed to initialize.
        assertEquals("Ann", device.customer.attributes.get("name"));
        assertEquals("user-Ann", device.customer.attributes.get("user_id"));
        assertNotNull(device.attributes.get("os_version"));
        // The onliner socket registers the device; the server marks it online.
        ChatTestServer.waitUntil(20, "the onliner socket", () -> device.online);
        // The register event's id is compared as a string because it arrives as parsed JSON, whose
        // number type need not match the device's int id.
        assertTrue(server.socketEvents().stream().anyMatch(e -> e.name.equals("register")
                && String.valueOf(device.id).equals(String.valueOf(e.data.get("id")))
                && device.secret.equals(e.data.get("secret"))));
    }

    @Test
    public void initializeReportsServerAndNetworkErrors() throws Exception {
        // With a wrong secret the server refuses the application. The refusal is reported with the
        // chat-deleted text, the message ErrorHandler gives access failures.
        assertEquals(context.getString(R.string.hc_chat_deleted_error), initialize("wrong-secret", null).error);

        // With the server stopped the connection fails, which maps to the no-internet text.
        server.stop();
        try {
            assertEquals(context.getString(R.string.hc_no_internet_connection_error), initialize("app-secret", null).error);
        } finally {
            // Restarting on the same port keeps the base URL the SDK and later tests rely on.
            server.start(ChatTestServer.PORT);
        }
        // Neither failed initialize left a device registered for this app.
        assertTrue(server.devices().stream().noneMatch(d -> d.app.id == appId));
    }

    @Test
    public void publicCallsReachTheServer() {
        // A theme built on a platform color lets getTheme's main color be checked against a known
        // resource id.
        HCOptions options = new HCOptions.Builder().setTheme(new HCTheme.Builder(android.R.color.black).build()).build();
        initialize("app-secret", options);
        ChatServer.Device device = device();
        int chatId = Repository.INSTANCE.getChatId();

        assertTrue(SyneVik.isInitialized());
        assertEquals("2.0.1", SyneVik.getVersion());
        assertEquals("Ann", SyneVik.getUser().getName());
        assertEquals(android.R.color.black, SyneVik.getTheme().getMainColor());
        // The chat URL joins the server's base URL with the chat id that initialize saved in
        // Repository.
        assertEquals(server.baseUrl() + "api/v2/chats/" + chatId, SyneVik.getChatUrl());
        assertFalse(SyneVik.isChatVisible());
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getStringExtra("type"));
            }
        }, new IntentFilter("hc_BROADCAST"));
        // No chat screen is open, so closeChat must not broadcast close. The receiver registered
        // just above records every broadcast type for the checks after logout.
        SyneVik.closeChat();

        Result<Object> tracked = new Result<>();
        SyneVik.trackEvent("pricing", "https://example.org/pricing", "Pricing", tracked);
        assertNull(tracked.await().error);
        // The newest event stored on the server is the one just tracked.
        Map<String, Object> event = server.events().get(server.events().size() - 1);
        assertEquals(device.id, event.get("device_id"));
        assertEquals("pricing", event.get("name"));
        // The url and title passed to trackEvent arrive together in the event's data map.
        assertEquals(Map.of("title", "Pricing", "url", "https://example.org/pricing"), event.get("data"));
        // created_at must have millisecond precision and a literal Z; SyneVikRulesTest shows that
        // this format is written in UTC.
        assertTrue(String.valueOf(event.get("created_at")).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
        assertEquals("Bearer device=\"" + device.id + "\" secret=\"" + device.secret + "\"",
                lastRequest("POST", "/events").headers.get("Authorization"));

        // Agent 7 joins the app and sends two messages the customer has not read, so the unread
        // count must be exactly 2.
        server.addAgent(appId, 7, "Bob");
        server.agentSend(chatId, 7, "one");
        server.agentSend(chatId, 7, "two");
        Result<Integer> unread = new Result<>();
        SyneVik.getUnreadMessagesCount(unread);
        assertEquals(Integer.valueOf(2), unread.await().value);

        Result<HCUser> updated = new Result<>();
        // The same user id with a new name and email updates the existing server-side customer, as
        // the name check on the same device shows.
        SyneVik.updateUser(new HCUser.Builder().withUserId("user-Ann").withName("Ann B").withEmail("annb@example.org").build(), updated);
        assertEquals("annb@example.org", updated.await().value.getEmail());
        assertEquals("Ann B", device.customer.attributes.get("name"));

        Result<Object> loggedOut = new Result<>();
        SyneVik.logout(loggedOut);
        assertNull(loggedOut.await().error);
        // No chat screen was open to close; updateUser told open screens that the user logged in.
        assertTrue(broadcasts.contains("logged"));
        assertFalse(broadcasts.contains("close"));
        // Logout marks the device logged out on the server and clears the local user and chat URL.
        assertTrue(device.loggedOut);
        assertNull(SyneVik.getUser());
        assertNull(SyneVik.getChatUrl());
    }

    @Test
    public void logoutClearsLocalDataWhenTheServerHasDroppedTheDevice() {
        initialize("app-secret", null);
        // Marking the device logged out on the server first makes the logout request meet a device
        // the server has already dropped.
        device().loggedOut = true;

        Result<Object> loggedOut = new Result<>();
        SyneVik.logout(loggedOut);
        // The access error is still reported, yet the local user is cleared and the device id
        // reset to -1, so a failed logout does not leave the old session behind.
        assertEquals(context.getString(R.string.hc_chat_deleted_error), loggedOut.await().error);
        assertNull(SyneVik.getUser());
        assertEquals(-1, Repository.INSTANCE.getDeviceId());
    }

    @Test
    public void callsBeforeInitAnswerNotInitialized() throws Exception {
        // presenter is a static field. Setting it to null puts the SDK back in its uninitialized
        // state, whatever earlier tests set up.
        Field presenter = SyneVik.class.getDeclaredField("presenter");
        presenter.setAccessible(true);
        presenter.set(null, null);
        // This is the request count before the calls. It must not change, because every call below
        // has to answer without contacting the server.
        int requests = server.requests().size();

        // The three-argument initialize leaves isInitialized false here, so each call that follows
        // meets an uninitialized SDK.
        SyneVik.initialize("acme", appId, "app-secret");
        assertFalse(SyneVik.isInitialized());
        assertNull(SyneVik.getUser());
        assertNull(SyneVik.getChatUrl());
        Result<Integer> unread = new Result<>();
        SyneVik.getUnreadMessagesCount(unread);
        Result<Object> tracked = new Result<>();
        SyneVik.trackEvent("x", null, null, tracked);
        Result<HCUser> updated = new Result<>();
        SyneVik.updateUser(user("Ann"), updated);
        Result<Object> loggedOut = new Result<>();
        SyneVik.logout(loggedOut);
        // Each callback-based call reports the same not-initialized text through onError.
        for (Result<?> result : List.of(unread, tracked, updated, loggedOut)) {
            assertEquals("SDK is not initialized", result.error);
        }
        assertEquals(requests, server.requests().size());
    }

    @Test
    public void messagesSenderSendsTextFileAndUri() throws Exception {
        initialize("app-secret", null);
        int chatId = Repository.INSTANCE.getChatId();

        Result<Object> text = new Result<>();
        // The :smile: shortcode is replaced by its emoji before sending. The message is posted as
        // from the customer, with the user's name as author.
        SyneVikMessagesSender.INSTANCE.sendMessage("hello :smile:", text);
        assertNull(text.await().error);
        ChatServer.Message sent = last(server.messages(chatId));
        assertEquals("hello \uD83D\uDE04", sent.text);
        assertEquals("customer", sent.from);
        assertEquals("Ann", sent.authorName);

        File file = new File(context.getCacheDir(), "report.txt");
        // A real file in the cache dir is uploaded. The message's file map names the upload by
        // cdn_name, and fetching that upload returns the written bytes.
        Files.write(file.toPath(), "report".getBytes(StandardCharsets.UTF_8));
        Result<Object> fromFile = new Result<>();
        SyneVikMessagesSender.INSTANCE.sendMessage(file, fromFile);
        assertNull(fromFile.await().error);
        ChatServer.Message withFile = last(server.messages(chatId));
        assertEquals("report.txt", withFile.file.get("original_filename"));
        assertEquals("report", new String(server.upload((String) withFile.file.get("cdn_name")).bytes, StandardCharsets.UTF_8));

        Uri uri = Uri.parse("content://com.example.docs/photo.png");
        // Robolectric's content resolver serves three bytes for this uri, and the file name comes
        // from the uri's last path segment.
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        Result<Object> fromUri = new Result<>();
        SyneVikMessagesSender.INSTANCE.sendMessage(uri, fromUri);
        assertNull(fromUri.await().error);
        ChatServer.Message withUri = last(server.messages(chatId));
        assertEquals("photo.png", withUri.file.get("original_filename"));
        assertEquals(3, server.upload((String) withUri.file.get("cdn_name")).bytes.length);
    }

    @Test
    public void textSentOfflineIsResentWhenTheConnectionReturns() throws Exception {
        initialize("app-secret", null);
        int chatId = Repository.INSTANCE.getChatId();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The active network is kept so it can be restored after the offline period.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        server.stop();
        try {
            Result<Object> offline = new Result<>();
            SyneVikMessagesSender.INSTANCE.sendMessage("sent offline", offline);
            assertEquals(context.getString(R.string.hc_no_internet_connection_error), offline.await().error);
            // The active network is cleared as well as the server stopped, so the sender's
            // periodic check sees the device as offline.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            // DisconnectionSender looks at the network every 2 seconds.
            long until = System.currentTimeMillis() + 3000;
            ChatTestServer.waitUntil(5, "the network check", () -> System.currentTimeMillis() > until);
        } finally {
            // The server is restarted before the network returns, so the resend set off by the
            // network coming back finds it running.
            server.start(ChatTestServer.PORT);
        }
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // The text that failed while offline reaches the server without the test sending it again.
        ChatTestServer.waitUntil(20, "the resent message",
                () -> server.messages(chatId).stream().anyMatch(m -> m.text.equals("sent offline")));
    }

    @Test
    public void emojiIsSetUpAtInit() {
        // EmojiCompat is set up by the init provider that setUp creates. emojify replaces every
        // shortcode in the string, not just the first.
        assertNotNull(EmojiCompat.get());
        assertEquals("hi \uD83D\uDE04 \uD83D\uDE02", EmojiUtils.INSTANCE.emojify("hi :smile: :joy:"));
    }

    /**
     * Throws on an empty list, because index -1 is out of range.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
