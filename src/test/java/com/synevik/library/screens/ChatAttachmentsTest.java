/*
 * Runs the chat screen in Robolectric against the shared ChatServer and a small loopback HTTP
 * server of its own. It follows attachments from the pickers through upload to the posted message,
 * and checks the image previewer, sharing and link previews for video links. Before each test,
 * setUp resets the LocalBroadcastManager singleton, installs a media provider fed from
 * FakeMediaStore.FILES, makes WorkManager run work synchronously, and registers a fresh app with
 * an agent. openChat initializes the SDK and opens SyneVikChatActivity. Tests then read three
 * sources: the server's messages and requests, the upload broadcasts collected by the uploads
 * receiver, and the rows firstRow lays out. The pages server and its slowAnswered and cutOff flags
 * are static and shared by all tests.
 */
package com.synevik.library.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.sun.net.httpserver.HttpServer;
import com.synevik.library.ChatTestServer;
import com.synevik.library.R;
import com.synevik.library.core.Callback;
import com.synevik.library.core.SyneVik;
import com.synevik.library.core.SyneVikInitProvider;
import com.synevik.library.core.repository.Repository;
import com.synevik.library.core.repository.models.remote.conversation.DataItem;
import com.synevik.library.core.repository.models.remote.messages.ResponseSendMessage;
import com.synevik.library.core.repository.models.user.HCUser;
import com.synevik.library.options.HCOptions;
import com.synevik.library.screens.filepicker.DocumentPickerActivity;
import com.synevik.library.screens.filepicker.MediaPickerActivity;
import com.synevik.library.screens.previewer_image.HCImagePreviewerActivity;
import com.synevik.library.screens.support_screen.SyneVikChatActivity;
import com.synevik.library.screens.support_screen.SyneVikChatFragment;
import com.synevik.library.screens.support_screen.adapters.HCMessagesAdapter;
import com.synevik.library.screens.support_screen.adapters.holders.MessageTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import stubs.chat.ChatServer;
import torvito.core.App;
import torvito.util.Utils;

/** Attachments, image preview and video link previews in the chat screen. */
@RunWith(RobolectricTestRunner.class)
public class ChatAttachmentsTest {

    /**
     * Ids start at 1300, well above SyneVikTest's 500, and rise per test, so each test's app and
     * chat are new on the shared server.
     */
    private static final AtomicInteger APP_IDS = new AtomicInteger(1300);
    /**
     * These are the image bytes that every .png path of the pages server returns and that the
     * photo tests upload; uploads, downloads and shares are compared against them byte for byte.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);
    /** Pages the chat links to (an image, a video page), on the test's own loopback server. */
    private static HttpServer pages;
    /** Set once the page at ".../slow", answered a second late, has been answered. */
    private static volatile boolean slowAnswered;
    /** While set, the pages cut the connection to /cut.png partway through. */
    private static volatile boolean cutOff;

    private final ChatServer server = ChatTestServer.get();
    private Application context;
    private int appId;
    private int chatId;
    private ActivityController<SyneVikChatActivity> chat;
    /**
     * These lists are filled by the uploads receiver: progress fractions, error texts, and the
     * messages returned by finished uploads. Tests wait on them and assert against them.
     */
    private final List<Float> progress = new CopyOnWriteArrayList<>();
    private final List<String> uploadErrors = new CopyOnWriteArrayList<>();
    private final List<DataItem> uploadAnswers = new CopyOnWriteArrayList<>();
    /**
     * One broadcast may carry several of these extras, so each extra is checked on its own.
     */
    private final BroadcastReceiver uploads = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.hasExtra("UPLOAD_RESULT")) progress.add(intent.getFloatExtra("UPLOAD_RESULT", -1));
            if (intent.hasExtra("UPLOAD_ERROR")) uploadErrors.add(intent.getStringExtra("UPLOAD_ERROR"));
            // UPLOAD_COMPLETE comes with the server's answer as a parcelable message, and its data
            // is the posted DataItem.
            if (intent.hasExtra("UPLOAD_COMPLETE")) uploadAnswers.add(intent.<ResponseSendMessage>getParcelableExtra("message").getData());
        }
    };

    /** The platform's media store, answering the pickers' queries from the files a test puts in. */
    public static final class FakeMediaStore extends ContentProvider {
        /**
         * The list is static so a test can fill it before the pickers query the provider. It
         * outlives each test, which is why setUp clears it.
         */
        static final List<File> FILES = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each query builds a fresh in-memory database, so the result reflects FILES as it
            // stands at that moment.
            SQLiteDatabase db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_data TEXT, _size INTEGER, date_modified INTEGER, date_added INTEGER)");
            // Rows get rising times in FILES order, with the same value for modified and added.
            // With four files the first gets 1000 and the last 1003, so the file added last counts
            // as the newest.
            long time = 1000;
            for (File file : FILES) {
                // A query on an images uri sees only .png files, compared case-insensitively, so
                // IMG_0042.PNG is offered and notes.txt is not.
                if (uri.getPath().contains("/images/") && !file.getName().toLowerCase().endsWith(".png")) continue;
                db.execSQL("INSERT INTO files VALUES (?, ?, ?, ?)", new Object[]{file.getPath(), file.length(), time, time++});
            }
            // The projection, selection and sort order are the caller's own, so the pickers'
            // queries run unchanged against this table.
            return db.query("files", projection, selection, args, null, null, order);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A new process: no local broadcast manager bound to an earlier test's application.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Robolectric.setupContentProvider(SyneVikInitProvider.class);
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        FakeMediaStore.FILES.clear();
        // WorkManager as the app's startup provider would set it up, running its work at once.
        Configuration configuration = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // setDelegate makes WorkManager return this instance, so work the chat enqueues runs on
        // the calling thread.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        // These grants are made up front. The first test still answers the permission request
        // itself, with all three granted.
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        LocalBroadcastManager.getInstance(context).registerReceiver(uploads, new IntentFilter("UPLOAD_BROADCAST"));
        // The page server is created once and reused, with the class lock ensuring only one is
        // started. Port 0 picks a free port, which tests read back through getAddress.
        synchronized (ChatAttachmentsTest.class) {
            if (pages == null) {
                pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                pages.createContext("/", exchange -> {
                    boolean slow = exchange.getRequestURI().getPath().endsWith("/slow");
                    // Paths ending in /slow are held for one second, long enough for a test to
                    // edit the message before this answer arrives.
                    if (slow) LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
                    // While cutOff is set, /cut.png announces a body of open length (0 means
                    // chunked), sends its first 20 bytes and then aborts, so the client gets a
                    // truncated download.
                    if (cutOff && exchange.getRequestURI().getPath().equals("/cut.png")) {
                        exchange.sendResponseHeaders(200, 0);
                        exchange.getResponseBody().write(PNG, 0, 20);
                        exchange.getResponseBody().flush();
                        throw new IOException("cut off");
                    }
                    // .png paths get the image and every other path gets a small page. Its
                    // og:title holds an HTML entity, its og:site_name uses single quotes and its
                    // og:image is relative, so a preview parser must decode entities and accept
                    // both quote styles.
                    byte[] body = exchange.getRequestURI().getPath().endsWith(".png") ? PNG
                            : ("<html><head><title>page</title>"
                            + "<meta property=\"og:title\" content=\"Cats &amp; dogs\">"
                            + "<meta property='og:site_name' content='Vzaar'>"
                            + "<meta property=\"og:image\" content=\"/thumb.png\"></head></html>").getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                    // The flag is set only after the body is written, so a test that sees it knows
                    // the late answer has already left the server.
                    slowAnswered |= slow;
                });
                // A pool thread per exchange keeps the one-second /slow wait from holding up other
                // requests.
                pages.setExecutor(Executors.newCachedThreadPool());
                pages.start();
            }
        }
        appId = APP_IDS.incrementAndGet();
        // Each test gets a new app with agent 7, who sends the agent messages some tests need.
        server.registerApp("acme", appId, "app-secret");
        server.addAgent(appId, 7, "Bob");
    }

    @After
    public void tearDown() throws Exception {
        // Unregistering leaves the next test's receiver as the only one filling its own lists.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(uploads);
        // Drives the chat activity through the end of its lifecycle so its fragment is torn down
        // before the next test.
        if (chat != null) chat.pause().stop().destroy();
        ChatTestServer.closeSockets();
    }

    private SyneVikChatFragment openChat(HCOptions options, String agentMessage) {
        // Only onSuccess is overridden, so a failed initialize shows up only as the wait below
        // running out.
        boolean[] done = {false};
        HCUser user = new HCUser.Builder().withUserId("user-" + appId).withName("Ann").build();
        SyneVik.initialize("acme", appId, "app-secret", user, options, new Callback<Object>() {
            @Override
            public void onSuccess(Object result) {
                done[0] = true;
            }
        });
        ChatTestServer.waitUntil(20, "the SDK to initialize", () -> done[0]);
        // The chat id can be read only after initialize has saved it in Repository.
        chatId = Repository.INSTANCE.getChatId();
        // The agent message is sent before the screen opens, so it comes in with the loaded
        // history, and the wait below ends once the adapter shows it.
        if (agentMessage != null) server.agentSend(chatId, 7, agentMessage);
        SyneVikChatFragment fragment = show(SyneVikChatActivity.newInstance(context));
        if (agentMessage != null) ChatTestServer.waitUntil(20, "the history", () -> adapter(fragment).getItemCount() > 0);
        return fragment;
    }

    private SyneVikChatFragment show(Intent intent) {
        // setup drives the activity through create, start and resume. The controller is kept in
        // chat so tearDown can destroy it.
        chat = Robolectric.buildActivity(SyneVikChatActivity.class, intent).setup();
        return (SyneVikChatFragment) chat.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static HCMessagesAdapter adapter(SyneVikChatFragment fragment) {
        return (HCMessagesAdapter) list(fragment).getAdapter();
    }

    private static RecyclerView list(SyneVikChatFragment fragment) {
        return fragment.requireView().findViewById(R.id.messages);
    }

    /** The first row of a list, laid out. */
    private static View firstRow(RecyclerView list) {
        // Runs posted main-thread work first so pending adapter changes are applied. A fixed 1080
        // by 1920 measure and layout then makes the RecyclerView bind its visible rows.
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Position 0 is the newest row. On an empty list findViewHolderForAdapterPosition returns
        // null, so this line throws there.
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /**
     * Writes the bytes into the cache dir; the given name is what the server later records as
     * original_filename.
     */
    private File file(String name, byte[] bytes) throws IOException {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Hands the fragment a picker result directly, without opening a picker. The tests use request
     * code 233 with SELECTED_PHOTOS for photos and 234 with SELECTED_DOCS for documents.
     */
    private void pick(SyneVikChatFragment fragment, int requestCode, String key, File file) {
        fragment.onActivityResult(requestCode, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(key, new ArrayList<>(List.of(file.getPath()))));
    }

    /**
     * Lists the chat's messages and its chat and upload requests. It serves only as an assertion
     * message, showing what was posted when a count is off.
     */
    private String describe() {
        StringBuilder text = new StringBuilder();
        server.messages(chatId).forEach(m -> text.append(m.id).append(' ').append(m.text).append(' ').append(m.file).append('\n'));
        server.requests().stream().filter(r -> r.path.contains("/chats/") || r.path.contains("upload"))
                .forEach(r -> text.append(r.method).append(' ').append(r.path).append('\n'));
        return text.toString();
    }

    private long uploadRequests() {
        // Counts requests to the upload endpoint, so a test can tell whether an upload was
        // attempted.
        return server.requests().stream().filter(r -> r.path.equals("/uploadcare")).count();
    }

    @Test
    public void attachedPhotoIsPickedUploadedWithProgressAndPosted() throws Exception {
        File photo = file("IMG_0042.PNG", PNG);
        FakeMediaStore.FILES.addAll(List.of(photo, file("notes.txt", new byte[]{1})));
        SyneVikChatFragment fragment = openChat(null, null);
        SyneVikChatActivity activity = chat.get();

        // The attach button first explains the permissions, once; OK asks for them.
        activity.findViewById(R.id.attachmentButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The three permissions granted in setUp are requested. new int[3] holds three zeros,
        // which is PERMISSION_GRANTED, so all three are answered as granted.
        assertEquals(3, request.requestedPermissions.length);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        // The dialog is now marked shown, so later attach clicks go straight to the sheet; the
        // document test relies on this by saving the flag itself.
        assertTrue(Repository.INSTANCE.isPermissionsDialogShown());

        // The bottom sheet's first item opens the photo picker for a result.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((ViewGroup) sheet.findViewById(R.id.menu_list)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, started.intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.picker_list);
        // The images query filters out notes.txt and leaves the single photo.
        assertEquals("only the photo is offered", 1, grid.getAdapter().getItemCount());
        firstRow(grid).performClick();
        // One tap selects the photo and finishes the picker, which returns its path under
        // SELECTED_PHOTOS.
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(List.of(photo.getPath()), result.getStringArrayListExtra("SELECTED_PHOTOS"));

        // Back in the chat: a temporary image bubble, then the upload through UploadWorker.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The bubble appears in the list as the customer's image before any upload completes.
        assertEquals(MessageTypes.IMAGE_CUSTOMER, adapter(fragment).getItems().get(0).getAttributes().getViewType());
        // The wait ends only when three things hold: the server has the message, the worker has
        // broadcast its answer, and the temporary bubble has taken the server's id. The count
        // check that follows then catches any duplicate post.
        ChatTestServer.waitUntil(20, "the posted message", () -> !server.messages(chatId).isEmpty() && !uploadAnswers.isEmpty()
                && adapter(fragment).getItems().get(0).getId() == server.messages(chatId).get(0).id);
        assertEquals(describe(), 1, server.messages(chatId).size());

        ChatServer.Message posted = server.messages(chatId).get(0);
        // The message text names the upload on the chat server, and fetching it must return
        // exactly the image bytes.
        assertArrayEquals(PNG, server.upload(posted.text).bytes);
        assertEquals("IMG_0042.PNG", posted.file.get("original_filename"));
        assertEquals("image", posted.file.get("resource_type"));
        // There is one row, so the posted message replaced the temporary bubble instead of being
        // added next to it.
        assertEquals(1, adapter(fragment).getItemCount());
        // the worker's copy shows as an image too, should the socket's copy come first
        assertEquals(MessageTypes.IMAGE_CUSTOMER, uploadAnswers.get(0).getAttributes().getViewType());
        assertEquals(MessageTypes.IMAGE_CUSTOMER, adapter(fragment).getItems().get(0).getAttributes().getViewType());
        // Progress starts at 0 and passes through values up to 0.9 while the bytes go out. The
        // last broadcast is 0.95, not 1.
        assertEquals(Float.valueOf(0f), progress.get(0));
        assertTrue(progress.stream().anyMatch(p -> p > 0f && p <= 0.9f));
        assertEquals(Float.valueOf(0.95f), progress.get(progress.size() - 1));
    }

    @Test
    public void failedUploadOffersRetryAndCancelStopsAnUpload() throws Exception {
        SyneVikChatFragment fragment = openChat(null, null);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // With no active network the upload fails and an error is broadcast. The failed bubble
        // keeps its progress container but hides the cancel action.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pick(fragment, 233, "SELECTED_PHOTOS", file("offline.png", PNG));
        ChatTestServer.waitUntil(20, "the upload error", () -> !uploadErrors.isEmpty());
        View row = firstRow(list(fragment));
        assertEquals(View.VISIBLE, row.findViewById(R.id.hc_progress_bar_container).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.hc_action_cancel).getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Retry is clicked after the network is back, and the same file is posted once under its
        // own name.
        row.findViewById(R.id.hc_action_retry).performClick();
        ChatTestServer.waitUntil(20, "the retried upload", () -> server.messages(chatId).size() == 1);
        assertEquals("offline.png", server.messages(chatId).get(0).file.get("original_filename"));

        // Cancel while the server holds the upload: no message follows and the bubble goes.
        int rows = adapter(fragment).getItemCount();
        long before = uploadRequests();
        // The pick and the cancel click both happen inside a block holding the server object's
        // monitor, after the upload request has been counted.
        synchronized (server) {
            pick(fragment, 234, "SELECTED_DOCS", file("cancel.txt", new byte[]{1, 2}));
            ChatTestServer.waitUntil(20, "the upload request", () -> uploadRequests() == before + 1);
            firstRow(list(fragment)).findViewById(R.id.hc_action_cancel).performClick();
        }
        // Idling, waiting half a second of real time and idling again lets any late upload
        // callback and its main-thread work run before the counts are checked.
        ShadowLooper.idleMainLooper();
        SystemClock.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(describe(), 1, server.messages(chatId).size());
        // The row ids, texts and send times are collected only as the assertion message for when
        // the row count differs.
        StringBuilder items = new StringBuilder();
        adapter(fragment).getItems().forEach(i -> items.append(i.getId()).append(' ').append(i.getAttributes().getTextString())
                .append(' ').append(i.getAttributes().getSendTimeMillis()).append('\n'));
        assertEquals(items.toString(), rows, adapter(fragment).getItemCount());
    }

    @Test
    public void appChatPicksAndSendsADocumentFromItsFileGroups() throws Exception {
        File report = file("report.pdf", new byte[12]);
        // The four files use mixed case. The png belongs to no document group, and report.pdf,
        // added last, gets the newest time and so is listed first.
        FakeMediaStore.FILES.addAll(List.of(file("notes.TXT", new byte[3]), file("cat.png", PNG), file("slides.ppt", new byte[1]), report));
        // The app's own start once the chat SDK is up, as on a device (it registers the app's chat once).
        server.registerApp(context.getString(R.string.support_chat_organisation),
                context.getResources().getInteger(R.integer.support_chat_app_id), context.getString(R.string.support_chat_secret));
        // The app's own chat is registered on the test server with the organisation, id and secret
        // from resources, so the app's start-up call reaches it.
        App.startSupportChat(context);
        // The wait ends either when registration data is absent or when the application has
        // loaded.
        ChatTestServer.waitUntil(20, "the app's start", () -> Repository.INSTANCE.getRegistrationData() == null
                || Repository.INSTANCE.getApplication() != null);
        // Sockets from the app's start are closed before this test's own initialize replaces its
        // registration.
        ChatTestServer.closeSockets();
        openChat(null, null);
        // This chat is closed only so the one opened through the app's support call below is the
        // one under test.
        chat.pause().stop().destroy();
        // the app's support button opens the chat
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.openIntercom(page);
        // The intent that the support call started is the one used to open the chat.
        SyneVikChatFragment fragment = show(shadowOf(page).getNextStartedActivity());
        SyneVikChatActivity activity = chat.get();
        // Marking the permissions dialog as shown skips the explanation, so the attach click opens
        // the sheet directly; its second item opens the document picker.
        Repository.INSTANCE.savePermissionsDialogShown(true);

        activity.findViewById(R.id.attachmentButton).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list)).getChildAt(1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        DocumentPickerActivity picker = Robolectric.buildActivity(DocumentPickerActivity.class, started.intent).setup().get();
        RecyclerView rows = picker.findViewById(R.id.picker_list);
        // .TXT, .ppt and .pdf are listed whatever the case of their extensions, while the png is
        // not.
        assertEquals("the groups' files, whatever their case", 3, rows.getAdapter().getItemCount());
        View newest = firstRow(rows);
        assertEquals("report.pdf", ((TextView) newest.findViewById(R.id.picker_name)).getText().toString());
        // The info line starts with the name of the file's group.
        assertTrue(((TextView) newest.findViewById(R.id.picker_info)).getText().toString().startsWith("Docs · "));
        newest.performClick();
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(List.of(report.getPath()), result.getStringArrayListExtra("SELECTED_DOCS"));

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(MessageTypes.FILE_CUSTOMER, adapter(fragment).getItems().get(0).getAttributes().getViewType());
        ChatTestServer.waitUntil(20, "the posted file", () -> server.messages(chatId).size() == 1 && !uploadAnswers.isEmpty()
                && adapter(fragment).getItems().get(0).getId() == server.messages(chatId).get(0).id);
        ChatServer.Message posted = server.messages(chatId).get(0);
        // A non-image upload is posted with resource type raw.
        assertEquals("raw", posted.file.get("resource_type"));
        assertEquals("report.pdf", posted.file.get("original_filename"));
        // the file bubble: its extension badge, and a tap opens the upload on the chat server
        View bubble = firstRow(list(fragment));
        // The badge shows the extension taken from report.pdf.
        assertEquals("pdf", ((TextView) bubble.findViewById(R.id.hc_file_d)).getText().toString());
        bubble.findViewById(R.id.hc_card_group_chat_message).performClick();
        // The tap opens a view intent on the upload's address: the base URL, then the upload name,
        // then a trailing slash.
        assertEquals(server.baseUrl() + posted.text + "/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void filesOverSixteenMebibytesAreRefused() throws Exception {
        SyneVikChatFragment fragment = openChat(null, null);
        long before = uploadRequests();
        File big = new File(context.getCacheDir(), "big.pdf");
        try (RandomAccessFile out = new RandomAccessFile(big, "rw")) {
            // setLength makes a sparse file one byte over 16 MiB, 16,777,217 bytes, without
            // writing any content.
            out.setLength(16L * 1024 * 1024 + 1);
        }
        pick(fragment, 234, "SELECTED_DOCS", big);
        // Idling shows the toast posted on the main thread before it is read.
        ShadowLooper.idleMainLooper();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_text);
        assertEquals(context.getString(R.string.hc_file_size_error), toast.getText().toString());
        // The refused file gets no bubble and causes no upload request.
        assertEquals(0, adapter(fragment).getItemCount());
        assertEquals(before, uploadRequests());
    }

    @Test
    public void imagePreviewShowsTogglesBarsSharesAndSwipesAway() throws Exception {
        SyneVikChatFragment fragment = openChat(null, null);
        pick(fragment, 233, "SELECTED_PHOTOS", file("cat.png", PNG));
        ChatTestServer.waitUntil(20, "the posted photo", () -> server.messages(chatId).size() == 1 && !uploadAnswers.isEmpty());
        // the thumbnail comes from the chat server, where the upload is
        String upload = "/" + server.messages(chatId).get(0).text + "/";
        ChatTestServer.waitUntil(20, "the thumbnail", () -> firstRow(list(fragment)) != null && server.requests().stream()
                .anyMatch(r -> r.method.equals("GET") && r.path.startsWith(upload)));
        // A share target is registered for ACTION_SEND on any type, so the package manager has an
        // activity that handles the share.
        ComponentName shareTarget = new ComponentName("org.example.share", "org.example.share.Share");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(shareTarget);
        IntentFilter shares = new IntentFilter(Intent.ACTION_SEND, "*/*");
        shares.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(shareTarget, shares);

        firstRow(list(fragment)).findViewById(R.id.hc_image).performClick();
        // The tap only starts the previewer, so its intent is taken and the previewer built by
        // hand, with the chat paused and stopped as it would be behind it.
        Intent open = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(HCImagePreviewerActivity.class.getName(), open.getComponent().getClassName());
        chat.pause().stop();
        HCImagePreviewerActivity previewer = Robolectric.buildActivity(HCImagePreviewerActivity.class, open).setup().get();
        ImageView photo = previewer.findViewById(R.id.photo_view);
        // The image loads asynchronously; the wait ends once the view holds a drawable.
        ChatTestServer.waitUntil(20, "the image", () -> photo.getDrawable() != null);
        String time = ((TextView) previewer.findViewById(R.id.time_millis)).getText().toString();
        // The time line contains the sent-at text with a space on each side.
        assertTrue(time, time.contains(" " + context.getString(R.string.hc_sent_at) + " "));

        View toolbar = previewer.findViewById(R.id.toolbar);
        // One tap hides the toolbar and bottom bar and a second tap shows them again; 400 ms of
        // looper time lets each change finish.
        photo.performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, toolbar.getVisibility());
        assertEquals(View.GONE, previewer.findViewById(R.id.bottom_bar).getVisibility());
        photo.performClick();
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // Share downloads the image and hands its content uri to one chooser.
        previewer.findViewById(R.id.action_share).performClick();
        // The chooser is started only after the download, so the test waits for it.
        ChatTestServer.waitUntil(20, "the chooser", () -> shadowOf(context).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream uri comes from the library's file provider under hc_downloads. Its last
        // segment names the saved file in the external Pictures dir.
        assertTrue(stream.toString(), stream.toString().startsWith("content://com.moo.joy.apollo.filepicker.provider/hc_downloads/"));
        assertArrayEquals(PNG, Files.readAllBytes(new File(context.getExternalFilesDir("Pictures"), stream.getLastPathSegment()).toPath()));
        // After idling, no second activity has been started, so one share tap gives exactly one
        // chooser.
        ShadowLooper.idleMainLooper();
        assertNull("one chooser only", shadowOf(context).getNextStartedActivity());

        // A vertical drag past a quarter of the height fades the image and closes the screen.
        View swipe = previewer.findViewById(R.id.swipe_dismiss);
        // The drag starts at a quarter of the height. Ten moves of 1/25 of the height each carry
        // it 0.4 of the height down, past the quarter that closes the screen; on a 1000-pixel view
        // that is 400 pixels.
        float x = swipe.getWidth() / 2f;
        float y = swipe.getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * swipe.getHeight() / 25f, 0));
        }
        // The container already fades during the drag, before the release.
        assertTrue(previewer.findViewById(R.id.container).getAlpha() < 1f);
        // The release comes at the same 0.4 offset, 20 ms after the last move.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + swipe.getHeight() * 0.4f, 0));
        // Each poll calls computeScroll so the release animation can advance until the previewer
        // finishes.
        ChatTestServer.waitUntil(10, "the previewer to close", () -> {
            swipe.computeScroll();
            return previewer.isFinishing();
        });
    }

    @Test
    public void cutOffDownloadLeavesNoFileSoTheNextShareFetchesItWhole() throws Exception {
        // The agent message will be a link to /cut.png on the pages server, shown as an image row.
        // With cutOff set, its download breaks after 20 bytes.
        cutOff = true;
        SyneVikChatFragment fragment = openChat(null, "http://127.0.0.1:" + pages.getAddress().getPort() + "/cut.png");
        firstRow(list(fragment)).findViewById(R.id.hc_image).performClick();
        HCImagePreviewerActivity previewer = Robolectric.buildActivity(HCImagePreviewerActivity.class,
                shadowOf(chat.get()).getNextStartedActivity()).setup().get();
        File saved = new File(context.getExternalFilesDir("Pictures"), "cut.png");
        previewer.findViewById(R.id.action_share).performClick();
        ShadowLooper.idleMainLooper();
        // The broken download leaves no file under the name the share uses, so nothing partial is
        // shared or reused later.
        assertFalse(saved.exists());
        cutOff = false;
        previewer.findViewById(R.id.action_share).performClick();
        // With cutOff cleared, the second share downloads the whole image instead of taking a
        // leftover file as done.
        ChatTestServer.waitUntil(20, "the whole image", () -> saved.length() == PNG.length);
        assertArrayEquals(PNG, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void videoLinkGetsItsPreviewAndOpensTheVideoSheet() {
        // The link path holds a video host name and a video id, and the agent's row is shown as a
        // video.
        String link = "http://127.0.0.1:" + pages.getAddress().getPort() + "/vzaar.com/videos/abc123";
        SyneVikChatFragment fragment = openChat(null, link);
        assertEquals(MessageTypes.VIDEO_AGENT, adapter(fragment).getItems().get(0).getAttributes().getViewType());

        RecyclerView list = list(fragment);
        // The preview is fetched from the pages server, and the title shows og:title with its
        // entity decoded.
        ChatTestServer.waitUntil(20, "the preview", () -> "Cats & dogs".equals(
                ((TextView) firstRow(list).findViewById(R.id.hc_text_url_preview_title)).getText().toString()));
        View bubble = firstRow(list).findViewById(R.id.hc_card_group_chat_message);

        // A tap on the bubble opens a sheet showing the title and og:site_name; its copy action
        // puts the exact link on the clipboard.
        bubble.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Cats & dogs", ((TextView) sheet.findViewById(R.id.gv_video_title)).getText().toString());
        assertEquals("Vzaar", ((TextView) sheet.findViewById(R.id.gv_video_host)).getText().toString());
        sheet.findViewById(R.id.gv_action_copy).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A second tap on the same bubble opens the sheet again, and its open action starts a view
        // intent for the link.
        bubble.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gv_action_open).performClick();
        Intent view = shadowOf(context).getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());

        // A row edited while its preview loads shows the new link's preview, never the late one.
        ChatTestServer.waitUntil(20, "the socket", () -> server.socketEvents().stream()
                .anyMatch(e -> ("messages[acme][" + chatId + "]").equals(e.data.get("event_id"))));
        // The wait above ends once a socket event carries this chat's messages event_id, before
        // the agent sends. The slow link is answered a second late by the pages server, and edited
        // replaces it before that answer arrives.
        String slow = link.replace("abc123", "slow");
        String edited = link.replace("abc123", "def456");
        int id = server.agentSend(chatId, 7, slow);
        // There are now two video rows: the new slow link and the first link.
        ChatTestServer.waitUntil(20, "the new message", () -> siteNames(list).size() == 2);
        // The message is edited while its slow preview is still loading, and the row must end up
        // with the edited link's preview.
        server.agentEdit(chatId, id, edited);
        ChatTestServer.waitUntil(20, "the edited preview", () -> siteNames(list).contains(edited));
        // Once the slow answer has left the server, another half second of real time lets any late
        // result reach the row before the check.
        ChatTestServer.waitUntil(20, "the late preview", () -> slowAnswered);
        long until = System.currentTimeMillis() + 500;
        ChatTestServer.waitUntil(5, "its delivery", () -> System.currentTimeMillis() > until);
        // Newest first: the edited link, then the original, with nothing left of the slow link.
        assertEquals(List.of(edited, link), siteNames(list));
    }

    /** The link each laid-out video row shows, from the newest. */
    private static List<String> siteNames(RecyclerView list) {
        // Lays out the list and idles the looper; rows outside the laid-out area have no holder
        // and are skipped.
        firstRow(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Rows without a site-name view add nothing to the list.
            TextView name = row == null ? null : row.itemView.findViewById(R.id.hc_text_url_preview_site_name);
            if (name != null) names.add(name.getText().toString());
        }
        return names;
    }
}
