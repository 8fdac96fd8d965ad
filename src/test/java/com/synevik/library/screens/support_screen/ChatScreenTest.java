/*
 * Tests the chat screen end to end against ChatTestServer. Each test registers a new app on the
 * shared server, initializes SyneVik (or leaves it without a user for the pre-chat form) and opens
 * SyneVikChatActivity through showChatScreen. It then drives views and server and waits for the
 * effect. HTTP, socket and UI work finish asynchronously, so waitUntil polls conditions while idle
 * advances the Robolectric main looper in 50 ms steps of real time. The server, Repository and
 * SyneVik state are shared across tests; fresh app ids keep each test's data apart, and tearDown
 * destroys the last screen and closes sockets. Helpers read the adapter's items, the server's
 * request log and the broadcast event intents.
 */
package com.synevik.library.screens.support_screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synevik.library.ChatTestServer;
import com.synevik.library.R;
import com.synevik.library.core.Callback;
import com.synevik.library.core.SyneVik;
import com.synevik.library.core.SyneVikInitProvider;
import com.synevik.library.core.repository.Repository;
import com.synevik.library.core.repository.models.remote.conversation.DataItem;
import com.synevik.library.core.repository.models.user.HCUser;
import com.synevik.library.options.HCOptions;
import com.synevik.library.options.HCPreChatForm;
import com.synevik.library.options.design.HCTheme;
import com.synevik.library.screens.preview.PreviewerModel;
import com.synevik.library.screens.previewer_image.HCImagePreviewerActivity;
import com.synevik.library.screens.support_screen.adapters.HCMessagesAdapter;
import com.synevik.library.utils.cache.CacheKt;
import com.synevik.library.utils.views.avatar_view.HCAvatarView;
import com.synevik.library.utils.views.avatar_view.HCOnlineView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubs.chat.ChatServer;

/** The chat screen, each case from SyneVik.showChatScreen on the chat stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    /**
     * Static, so each test in the run gets the next id and registers an app no earlier test used.
     */
    private static final AtomicInteger APP_IDS = new AtomicInteger(700);
    /**
     * The agent registered in setUp. The two-argument agentSends sends as this agent.
     */
    private static final int AGENT = 11;

    private final ChatServer server = ChatTestServer.get();
    private final Application app = RuntimeEnvironment.getApplication();
    private int appId;
    /**
     * The open chat screen. open() replaces it, and tearDown destroys whichever was opened last.
     */
    private ActivityController<SyneVikChatActivity> screen;

    @Before
    public void setUp() {
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(SyneVikInitProvider.class);
        appId = APP_IDS.incrementAndGet();
        server.registerApp("acme", appId, "app-secret");
        server.addAgent(appId, AGENT, "Ann Agent");
    }

    @After
    public void tearDown() throws Exception {
        // Some tests destroy the screen themselves, so it is only torn down when still alive.
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        ChatTestServer.closeSockets();
    }

    @Test
    public void opensWithTheOptionsTheme() {
        initialize(user("Bea"), null);
        // Black is the main colour. The asserts below expect white on it for the toolbar and fab,
        // and black for the attachment icon.
        View root = open(new HCOptions.Builder().setTheme(new HCTheme.Builder(android.R.color.black).build()).build());

        // toolbar: the application's agent, texts and back icon readable on the main colour
        TextView info = root.findViewById(R.id.info_text);
        // The agents load asynchronously, so the test waits for the name before reading colours.
        waitUntil("the agents' names", () -> info.getText().toString().startsWith("Ann"));
        assertEquals(Color.WHITE, info.getCurrentTextColor());
        // tint() builds an SRC_IN filter, and the filters are compared by colour and mode.
        assertEquals(tint(Color.WHITE), ((ImageView) root.findViewById(R.id.action_back)).getColorFilter());
        assertTrue(((ViewGroup) root.findViewById(R.id.agents)).getChildCount() > 0);
        // message area: icon send button, attachment icon in the main colour
        assertEquals(View.VISIBLE, root.findViewById(R.id.btnSendIcon).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btnSendText).getVisibility());
        assertEquals(tint(Color.BLACK), ((ImageView) root.findViewById(R.id.attachmentButton)).getColorFilter());
        // welcome view over the empty chat; the fab's icon painted for the main colour
        assertEquals(View.VISIBLE, root.findViewById(R.id.synevikChatWelcomeMessage).getVisibility());
        assertEquals(app.getString(R.string.hc_welcome_message), text(root, R.id.synevikChatWelcomeMessageText));
        assertEquals(tint(Color.WHITE), ((ImageView) root.findViewById(R.id.fab_image)).getColorFilter());
        // Exactly one SCREEN_OPENED broadcast must carry the CHAT screen type.
        assertEquals(1, events(SyneVik.Event.SCREEN_OPENED).stream()
                .filter(i -> i.getSerializableExtra(SyneVik.SCREEN_TYPE) == SyneVik.Screen.CHAT).count());
    }

    @Test
    public void loadsHistoryFromCacheThenServerAndMarksRead() throws Exception {
        initialize(user("Cai"), null);
        int chat = chatId();
        List<Integer> ids = new ArrayList<>();
        // 25 messages fill one page of 20 plus 5 older ones. ids holds them oldest first, m0 to
        // m24.
        for (int i = 0; i < 25; i++) ids.add(agentSends(chat, "m" + i));

        // a cache cut off by a failed write counts as none
        Files.writeString(new File(app.getCacheDir(), "dhGFfaOfJhgfKjf").toPath(), "[{\"id\":1,");
        View root = open(null);
        waitUntil("the newest page", () -> messageIds().size() == 20);
        assertEquals("m24", items().get(0).getAttributes().getTextString());
        assertTrue(shown(root.findViewById(R.id.messages)).contains("m24"));
        assertTrue(requested("limit=20") && !requested("before=") && !requested("after="));
        // The first page holds m5 to m24, so those ids must end up read on the server.
        waitUntil("the page marked read", () -> server.messages(chat).stream().filter(m -> m.id >= ids.get(5)).allMatch(m -> m.read));

        // scrolling up to the oldest shown message pages older ones in
        ((RecyclerView) root.findViewById(R.id.messages)).scrollToPosition(19);
        waitUntil("the older page", () -> messageIds().size() == 25);
        assertTrue(requested("before=" + ids.get(5)));
        assertEquals("m0", oldestText());

        // back on the screen: newer messages than the newest shown, also after such a load failed
        Repository.INSTANCE.saveChatId(chat + 100000);
        screen.pause().resume();
        waitUntil("the failed refresh", () -> requested("after=") && app.getString(R.string.hc_handler_unknown_error).equals(toast()));
        Repository.INSTANCE.saveChatId(chat);
        screen.pause().resume();
        waitUntil("the refresh", () -> requested("after=" + ids.get(24)));

        // a new screen shows the cached history, patched with what changed, and asks only for newer messages
        CacheKt.clearMessagesCache(app);
        screen.pause().stop().destroy();
        waitUntil("the cache written on pause", () -> {
            try {
                return CacheKt.getMessagesCache(app).size() == 25;
            } catch (RuntimeException halfWritten) {
                return false;
            }
        });
        // The server changes after the cache was written: m24 is edited, m23 removed and "fresh"
        // added.
        server.agentEdit(chat, ids.get(24), "m24, edited");
        server.agentRemove(chat, ids.get(23));
        agentSends(chat, "fresh");
        int before = server.requests().size();
        open(null);
        // 25 cached, minus the removed m23, plus "fresh", gives 25 again.
        waitUntil("cache and the newer message", () -> messageIds().size() == 25);
        assertEquals("fresh", items().get(0).getAttributes().getTextString());
        assertEquals("m24, edited", items().get(1).getAttributes().getTextString());
        assertFalse(messageIds().contains(ids.get(23)));
        assertEquals("m0", oldestText());
        // Only the message loads since reopening are counted. There must be two: one with
        // modified=true for the changed messages, and then after= m24's id for newer ones.
        List<String> loads = server.requests().subList(before, server.requests().size()).stream()
                .filter(r -> r.method.equals("GET") && r.path.endsWith("/messages")).map(r -> r.query)
                .collect(Collectors.toList());
        assertEquals(loads.toString(), 2, loads.size());
        assertTrue(loads.toString(), loads.contains("modified=true") && loads.get(1).contains("after=" + ids.get(24)));
    }

    @Test
    public void sendsTextThroughTemporaryBubbleAndQueuesItOffline() {
        initialize(user("Dan"), null);
        int chat = chatId();
        View root = open(null);
        // The test waits until the screen listens on the chat's message channel before sending.
        waitForSubscription("messages[acme][" + chat + "]");
        EditText field = root.findViewById(R.id.edtMsg);
        View send = root.findViewById(R.id.btnSendIcon);
        // The send button stays disabled while the field is empty.
        assertFalse(send.isEnabled());

        field.setText("Hello there");
        assertTrue(send.isEnabled());
        // turned, the screen keeps its chat with the draft
        screen.recreate();
        root = screen.get().findViewById(R.id.chat_container);
        field = root.findViewById(R.id.edtMsg);
        send = root.findViewById(R.id.btnSendIcon);
        assertEquals("Hello there", field.getText().toString());
        send.performClick();
        // The bubble appears at once, before the server answers: id 0, read null, the field
        // already cleared.
        DataItem temporary = items().get(0);
        assertEquals(0, temporary.getId());
        assertNull(temporary.getAttributes().isRead());
        assertEquals("Hello there", temporary.getAttributes().getTextString());
        assertEquals("", field.getText().toString());
        waitUntil("the server's message", () -> items().get(0).getId() > 0);
        ChatServer.Message sent = server.messages(chat).get(0);
        assertEquals("Hello there", sent.text);
        assertEquals("Dan", sent.authorName);
        // Once the server's copy arrives there is still one row. The copy replaced the bubble
        // instead of adding a second.
        assertEquals(items().toString(), 1, items().size());
        assertEquals(sent.id, items().get(0).getId());
        assertEquals(Boolean.FALSE, items().get(0).getAttributes().isRead());

        // offline: the message waits in the queue and goes out when the network is back
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network. The message must not reach the server in 3 s of idling and no error
        // toast may show.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        field.setText("Later");
        send.performClick();
        idle(3000);
        assertEquals(1, server.messages(chat).size());
        assertNull(ShadowToast.getLatestToast());
        // With the network restored the queued message goes out, and its bubble is replaced so two
        // rows remain.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        waitUntil("the queued message", () -> server.messages(chat).size() == 2);
        assertEquals("Later", server.messages(chat).get(1).text);
        waitUntil("its bubble replaced", () -> items().get(0).getId() == server.messages(chat).get(1).id);
        assertEquals(2, items().size());
    }

    @Test
    public void receivesMessagesTypingAndAgentsOverTheSocket() {
        initialize(user("Eve"), null);
        int chat = chatId();
        // 25 old messages leave an older page to load later, for the fab part.
        for (int i = 0; i < 25; i++) agentSends(chat, "old" + i);
        View root = open(null);
        RecyclerView list = root.findViewById(R.id.messages);
        waitUntil("the history", () -> messageIds().size() == 20);
        // The test waits for all three channels (messages, typing, agents) before the server
        // pushes on them.
        waitForSubscription("messages[acme][" + chat + "]");
        waitForSubscription("typingInsight[acme][" + chat + "]");
        waitForSubscription("agents[acme][" + appId + "]");

        int id = agentSends(chat, "hello");
        waitUntil("the new message", () -> shown(list).contains("hello"));
        server.agentEdit(chat, id, "hello, edited");
        waitUntil("the update", () -> shown(list).contains("hello, edited") && !shown(list).contains("hello"));
        server.agentRemove(chat, id);
        // Removal is checked by id, since the text "hello, edited" could match other rows.
        waitUntil("the removal", () -> !messageIds().contains(id));

        // typing both ways
        TextView info = root.findViewById(R.id.info_text);
        server.agentTyping(chat, AGENT);
        // The expected line is the agent's first name plus the quantity string for one person
        // typing.
        String typing = "Ann " + app.getResources().getQuantityString(R.plurals.hc_typing, 1);
        waitUntil("the agent typing", () -> info.getText().toString().equals(typing));
        ((EditText) root.findViewById(R.id.edtMsg)).setText("x");
        // Typing in the field must send a "message" socket event on the chat's typing channel.
        waitUntil("the customer typing", () -> server.socketEvents().stream().anyMatch(e -> e.name.equals("message")
                && ("typingInsight[acme][" + chat + "]").equals(e.data.get("event_id"))));

        // the agent comes online: the toolbar's dot shows
        waitUntil("the offline dot", () -> !onlineDots(root).isEmpty()
                && onlineDots(root).stream().allMatch(v -> v.getVisibility() == View.GONE));
        server.agentOnline(appId, AGENT, true);
        waitUntil("the online dot", () -> onlineDots(root).stream().anyMatch(v -> v.getVisibility() == View.VISIBLE));

        // away from the newest messages: the fab shows, with a badge for what arrives
        View fab = root.findViewById(R.id.fab_down);
        // Position 19 loads the older page. Position 24 is then the oldest row, far from the
        // newest, which shows the fab.
        list.scrollToPosition(19);
        waitUntil("the older page", () -> messageIds().size() == 25);
        list.scrollToPosition(24);
        waitUntil("the fab", () -> fab.getVisibility() == View.VISIBLE);
        // A message arriving while scrolled away raises the badge to 1. The message stays unread
        // on the server until the fab takes the list back to the newest.
        int away = agentSends(chat, "while away");
        waitUntil("the badge", () -> "1".equals(text(root, R.id.fab_batch)));
        // The badge count is checked first. A small scroll then makes the badge view visible.
        list.scrollBy(0, 5);
        waitUntil("the badge shown", () -> root.findViewById(R.id.fab_batch).getVisibility() == View.VISIBLE);
        assertFalse(server.messages(chat).stream().filter(m -> m.id == away).findFirst().get().read);
        fab.performClick();
        waitUntil("back at the newest", () -> fab.getVisibility() == View.GONE);
        waitUntil("the new message read", () -> server.messages(chat).stream().filter(m -> m.id == away).findFirst().get().read);

        // agents who write join the toolbar: the third gets its avatar, not a counter
        server.addAgent(appId, 12, "Cy Agent");
        server.addAgent(appId, 13, "Di Agent");
        List<Integer> theirs = List.of(agentSends(chat, 12, "from Cy"), agentSends(chat, 13, "from Di"));
        waitUntil("their messages", () -> messageIds().containsAll(theirs));
        ViewGroup agents = root.findViewById(R.id.agents);
        List<String> avatars = new ArrayList<>();
        for (int i = 0; i < agents.getChildCount(); i++) {
            if (agents.getChildAt(i) instanceof HCAvatarView) avatars.add(String.valueOf(((HCAvatarView) agents.getChildAt(i)).getPlaceholderText()));
        }
        assertEquals(avatars.toString(), 3, avatars.size());
        assertTrue(avatars.toString(), avatars.stream().noneMatch(a -> a.startsWith("+")));
    }

    @Test
    public void preChatFormValidatesThenSendsTheHeldMessage() {
        // Name and E-mail are required. E-mail also has an e-mail input type and a pattern. Phone
        // is optional, with its own pattern.
        HCOptions options = new HCOptions.Builder().setPreChatForm(new HCPreChatForm.Builder()
                .withField("Name", "name", true)
                .withField("E-mail", "email", true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                        "[^@\\s]+@[^@\\s]+\\.\\w+")
                .withField("Phone", "phone", false, InputType.TYPE_CLASS_PHONE, "\\+?\\d{6,}")
                .build()).build();
        View root = sendBeforeAnyUser(options, "Is anyone there?");
        View form = root.findViewById(R.id.pre_chat_form);
        assertEquals(View.VISIBLE, form.getVisibility());
        assertEquals("Is anyone there?", items().get(0).getAttributes().getTextString());
        // The bubble's send time, compared at the end to show the held message went out under this
        // same bubble.
        long shownAt = items().get(0).getAttributes().getSendTimeMillis();
        // No device exists for this app yet: nothing goes to the server before the form is done.
        assertTrue(server.devices().stream().noneMatch(d -> d.app.id == appId));

        RecyclerView fields = root.findViewById(R.id.data_list);
        // Name and E-mail sit at positions 1 and 2. The proceed row is at 4, after the three field
        // rows.
        EditText name = fields.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.field);
        EditText email = fields.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.field);
        View proceed = fields.findViewHolderForAdapterPosition(4).itemView;
        name.setText("Fay");
        email.setText("fay-at-example");
        proceed.performClick();
        // With the name filled and the e-mail bad, the pattern error names the E-mail field.
        assertEquals(app.getString(R.string.hc_pattern_error, "E-mail"), toast());
        name.setText(" ");
        email.setText("fay@example.org");
        proceed.performClick();
        // A name of only a space counts as missing and gives the required error. Still no device
        // is created.
        assertEquals(app.getString(R.string.hc_required_error, "Name"), toast());
        assertTrue(server.devices().stream().noneMatch(d -> d.app.id == appId));

        name.setText("Fay");
        proceed.performClick();
        // A valid form creates the device with the name and e-mail attributes. The held text is
        // then sent under the name Fay.
        waitUntil("the held message", () -> chatId() > 0 && !server.messages(chatId()).isEmpty());
        ChatServer.Device device = server.devices().stream().filter(d -> d.app.id == appId).findFirst().get();
        assertEquals("Fay", device.customer.attributes.get("name"));
        assertEquals("fay@example.org", device.customer.attributes.get("email"));
        assertEquals("Is anyone there?", server.messages(chatId()).get(0).text);
        assertEquals("Fay", server.messages(chatId()).get(0).authorName);
        waitUntil("the form closed and the bubble replaced", () -> form.getVisibility() == View.GONE
                && items().size() == 1 && items().get(0).getId() > 0);
        // it went out under the bubble shown for it, not a second one
        assertEquals(shownAt, items().get(0).getAttributes().getSendTimeMillis());
        // Exactly one FIRST_MESSAGE event is broadcast.
        assertEquals(1, events(SyneVik.Event.FIRST_MESSAGE).size());
    }

    @Test
    public void preChatRowsReusedOnScrollReportOnlyTheirOwnField() {
        HCPreChatForm.Builder form = new HCPreChatForm.Builder();
        // 20 fields are more than fit on screen, so rows get recycled as the list scrolls.
        for (int i = 0; i < 20; i++) form.withField("Field " + i, "k" + i);
        HCOptions options = new HCOptions.Builder().setPreChatForm(form.build()).build();
        View root = sendBeforeAnyUser(options, "Hi");
        // scrolled to the end, the rows of the first fields show later ones
        RecyclerView fields = root.findViewById(R.id.data_list);
        fields.scrollBy(0, 100000);
        idle(100);
        // Field k(i-1) sits at adapter position i. Only rows bound at the end of the list exist,
        // and each gets "v" plus its key's index.
        for (int i = 1; i <= 20; i++) {
            RecyclerView.ViewHolder row = fields.findViewHolderForAdapterPosition(i);
            if (row != null) ((EditText) row.itemView.findViewById(R.id.field)).setText("v" + (i - 1));
        }
        // Position 21 is the proceed row, after the 20 fields.
        fields.findViewHolderForAdapterPosition(21).itemView.performClick();
        waitUntil("the device", () -> server.devices().stream().anyMatch(d -> d.app.id == appId));
        Map<?, ?> custom = (Map<?, ?>) server.devices().stream().filter(d -> d.app.id == appId).findFirst().get()
                .customer.attributes.get("custom_data");
        assertTrue(custom.containsKey("k19"));
        // Each key must hold its own value, for example k7 holding v7. A recycled row must not
        // write into the field it showed before.
        custom.forEach((key, value) -> assertEquals(custom.toString(), "v" + key.toString().substring(1), value));
    }

    @Test
    public void longPressMenuAndLinkTaps() {
        initialize(user("Gus"), null);
        int chat = chatId();
        // An image URL served by the test server, so the message is shown as an image.
        String image = server.baseUrl() + "0b6e1d4e-9f1c-4d2b-8a51-6c2f1e7d9a30/cat.png";
        agentSends(chat, image);
        agentSends(chat, "Mail ann@example.org or read https://example.org/help");
        View root = open(null);
        RecyclerView list = root.findViewById(R.id.messages);
        // Both messages must be loaded and both rows laid out before the rows are read.
        waitUntil("the messages", () -> messageIds().size() == 2 && list.getChildCount() == 2);

        // copy from the text message's menu
        View textRow = list.findViewHolderForAdapterPosition(0).itemView;
        textRow.findViewById(R.id.hc_card_group_chat_message).performLongClick();
        menuItem(app.getString(R.string.hc_menu_copy)).performClick();
        idle(100);
        assertEquals("Mail ann@example.org or read https://example.org/help",
                app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.hc_copied), toast());

        // link and e-mail taps open them and tell the host app
        TextView body = findText(textRow, "Mail ann@example.org");
        Spanned spanned = (Spanned) body.getText();
        // Every clickable span is tapped. The started intents are then drained until none is left,
        // expecting exactly the web link and the mailto link.
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) span.onClick(body);
        List<String> opened = new ArrayList<>();
        for (Intent started; (started = shadowOf(screen.get()).getNextStartedActivity()) != null; ) {
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            opened.add(started.getDataString());
        }
        assertEquals(opened.toString(), 2, opened.size());
        assertTrue(opened.toString(), opened.contains("https://example.org/help") && opened.contains("mailto:ann@example.org"));
        // Each opened URL must also be broadcast as ON_ANY_OTHER_URL, and no other URL may be.
        assertEquals(new HashSet<>(opened), events(SyneVik.Event.ON_ANY_OTHER_URL).stream()
                .map(i -> i.getStringExtra(SyneVik.URL)).collect(Collectors.toSet()));

        // the image message's menu opens its link as an image event; a tap previews it
        View imageRow = list.findViewHolderForAdapterPosition(1).itemView;
        imageRow.findViewById(R.id.hc_card_group_chat_message).performLongClick();
        menuItem(app.getString(R.string.hc_menu_open)).performClick();
        idle(100);
        // The image menu's Open starts a view intent for the image URL and broadcasts it as
        // ON_IMAGE_URL.
        assertEquals(image, shadowOf(screen.get()).getNextStartedActivity().getDataString());
        assertEquals(image, events(SyneVik.Event.ON_IMAGE_URL).get(0).getStringExtra(SyneVik.URL));
        imageRow.findViewById(R.id.hc_image).performClick();
        // A tap on the image starts the previewer with the URL in its "model" extra.
        Intent preview = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(HCImagePreviewerActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(image, preview.<PreviewerModel>getParcelableExtra("model").getUrl());
    }

    @Test
    public void serverErrorsChatDeletedAndCloseChat() {
        initialize(user("Hal"), null);
        int chat = chatId();

        // closeChat() from outside finishes the open screen
        open(null);
        // closeChat, called from outside the screen, must make the open screen finish.
        SyneVik.closeChat();
        waitUntil("the screen closed", () -> screen.get().isFinishing());
        screen.pause().stop().destroy();

        View root = open(null);
        waitForSubscription("messages[acme][" + chat + "]");
        EditText field = root.findViewById(R.id.edtMsg);
        // a server error gives a toast: here the chat is not on the server
        Repository.INSTANCE.saveChatId(chat + 100000);
        field.setText("Anyone?");
        root.findViewById(R.id.btnSendIcon).performClick();
        waitUntil("the error toast", () -> app.getString(R.string.hc_handler_unknown_error).equals(toast()));
        Repository.INSTANCE.saveChatId(chat);

        // the device is gone on the server: back on the screen, the history load gets the logout
        // dialog, then local data is cleared
        ChatServer.Device device = server.devices().stream().filter(d -> d.app.id == appId).findFirst().get();
        device.loggedOut = true;
        // The pause writes this file. The test waits for it so that its later removal shows local
        // data was cleared.
        File cache = new File(app.getCacheDir(), "dhGFfaOfJhgfKjf");
        screen.pause();
        waitUntil("the cache", cache::exists);
        // On resume the history load meets the logged-out device.
        screen.resume();
        waitUntil("the logout dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.hc_chat_deleted_error), ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        // Confirming the dialog finishes the screen. It also clears the device id (back to -1),
        // the file and the user, and the logout goes to the server as a PATCH.
        dialog.findViewById(R.id.btn_ok).performClick();
        assertTrue(screen.get().isFinishing());
        waitUntil("the local data cleared", () -> Repository.INSTANCE.getDeviceId() == -1 && !cache.exists());
        assertNull(Repository.INSTANCE.getUser());
        assertTrue(server.requests().stream().anyMatch(r -> r.method.equals("PATCH")
                && r.path.equals("/api/v2/devices/" + device.id + "/logout")));
    }

    // ---- helpers ----

    private static HCUser user(String name) {
        return new HCUser.Builder().withUserId("screen-" + name).withName(name).withEmail(name + "@example.org").build();
    }

    private void initialize(HCUser user, HCOptions options) {
        // Single-element arrays let the anonymous callback record its result for the waiting test.
        String[] error = new String[1];
        boolean[] done = new boolean[1];
        SyneVik.initialize("acme", appId, "app-secret", user, options, new Callback<Object>() {
            @Override
            public void onSuccess(Object result) {
                done[0] = true;
            }

            @Override
            public void onError(String message) {
                error[0] = message;
                done[0] = true;
            }
        });
        waitUntil("initialize", () -> done[0]);
        // Any error message reported by the callback fails the test.
        assertNull(error[0]);
    }

    /** Opens the chat as a host app does, from one of its activities. */
    private View open(HCOptions options) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // showChatScreen only starts an intent. The test reads that intent back and builds the
        // chat activity from it, with the extras a real launch would carry.
        SyneVik.showChatScreen(host, options);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SyneVikChatActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(SyneVikChatActivity.class, intent).setup();
        idle(100);
        return screen.get().findViewById(R.id.chat_container);
    }

    /** With no user yet, opens the chat and sends a text: the pre-chat form comes up for it. */
    private View sendBeforeAnyUser(HCOptions options, String text) {
        // Initializing with a null user leaves no device, which brings up the pre-chat form on
        // send.
        initialize(null, options);
        View root = open(options);
        ((EditText) root.findViewById(R.id.edtMsg)).setText(text);
        root.findViewById(R.id.btnSendIcon).performClick();
        // Idling lets the bubble and the form appear before the caller checks them.
        idle(500);
        return root;
    }

    /** An agent's message; a little apart, as the library orders and merges messages by their time. */
    private int agentSends(int chat, String text) {
        return agentSends(chat, AGENT, text);
    }

    private int agentSends(int chat, int agent, String text) {
        try {
            Thread.sleep(3);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return server.agentSend(chat, agent, text);
    }

    private String oldestText() {
        // The list is newest first, so the last item with a positive id is the oldest message. The
        // loading row and unsent bubbles have id 0 and are skipped.
        return items().stream().filter(item -> item.getId() > 0).reduce((a, b) -> b).get().getAttributes().getTextString();
    }

    private int chatId() {
        return Repository.INSTANCE.getChatId();
    }

    private List<DataItem> items() {
        RecyclerView list = screen.get().findViewById(R.id.messages);
        return ((HCMessagesAdapter) list.getAdapter()).getItems();
    }

    private List<Integer> messageIds() {
        // Positive ids only, leaving out the loading row and bubbles not yet on the server.
        return items().stream().map(DataItem::getId).filter(id -> id > 0).collect(Collectors.toList());
    }

    private boolean requested(String query) {
        // The path uses chatId() at call time. While a wrong chat id is saved, it therefore
        // matches requests for that wrong chat.
        return server.requests().stream().anyMatch(r -> r.method.equals("GET")
                && r.path.equals("/api/v3/chats/" + chatId() + "/messages") && r.query != null && r.query.contains(query));
    }

    private void waitForSubscription(String eventId) {
        waitUntil(eventId, () -> server.socketEvents().stream()
                .anyMatch(e -> e.name.equals("subscribe") && eventId.equals(e.data.get("event_id"))));
        // The subscription event is logged, then a short idle lets it take effect on the screen
        // side.
        idle(300);
    }

    private List<Intent> events(SyneVik.Event type) {
        // Only broadcasts with the SyneVik events action and the given event type are kept.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> SyneVik.EVENTS.equals(i.getAction())
                && i.getSerializableExtra(SyneVik.EVENT_TYPE) == type).collect(Collectors.toList());
    }

    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // This reads the latest toast shown in the test, so checks compare it with the string they
        // expect. It returns null when no toast was shown.
        return ShadowToast.getLatestToast() == null ? null : text(ShadowToast.getLatestToast().getView(), R.id.custom_toast_text);
    }

    private View menuItem(String title) {
        // The long-press menu shows as a dialog. Its row whose text equals the title is returned.
        waitUntil("the menu", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (title.equals(text(items.getChildAt(i), R.id.text))) return items.getChildAt(i);
        }
        throw new AssertionError("No menu item " + title);
    }

    private static TextView findText(View view, String start) {
        // Depth-first search for the first TextView whose text starts with the given prefix.
        // Returns null if none matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), start);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<View> onlineDots(View root) {
        ViewGroup agents = root.findViewById(R.id.agents);
        List<View> dots = new ArrayList<>();
        for (int i = 0; i < agents.getChildCount(); i++) {
            // Only the HCOnlineView children of the agents bar are collected.
            if (agents.getChildAt(i) instanceof HCOnlineView) dots.add(agents.getChildAt(i));
        }
        return dots;
    }

    /** The texts of the visible text views under a view (the screen as the user reads it). */
    private static List<String> shown(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, since its children are not visited.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static void waitUntil(String what, BooleanSupplier condition) {
        // Passes a limit of 20 to ChatTestServer.waitUntil, with the description for its failure
        // message.
        ChatTestServer.waitUntil(20, what, condition);
    }

    private static void idle(long millis) {
        // Each 50 ms step advances the main looper's clock by 50 ms and also sleeps 50 ms of real
        // time, so background threads progress. A duration that is not a multiple of 50 rounds up
        // to the next step.
        for (long waited = 0; waited < millis; waited += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
