/*
 * Checks how the chat library's messaging service turns data pushes into notifications and
 * unread-count broadcasts under Robolectric. setUp starts the library's init provider itself and
 * then creates the service; push builds a data message of type "message" for one chat id. A chat's
 * notification is posted under its chat id, so getNotification(8101) finds the notification for
 * chat "8101". The sockets the SDK opened are disconnected after each test.
 */
package com.synevik.library.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.synevik.library.ChatTestServer;
import com.synevik.library.core.repository.Repository;
import com.synevik.library.core.repository.models.user.HCUser;
import com.synevik.library.screens.support_screen.SyneVikChatActivity;
import com.synevik.library.utils.push.HCNotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Chat pushes through the messaging service. */
@RunWith(RobolectricTestRunner.class)
public class HCFirebaseMessagingServiceTest {

    private Application context;
    private NotificationManager notifications;
    private HCFirebaseMessagingService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SyneVikInitProvider.class);
        notifications = context.getSystemService(NotificationManager.class);
        // create() runs the service's onCreate, so pushes can go straight to onMessageReceived.
        service = Robolectric.buildService(HCFirebaseMessagingService.class).create().get();
    }

    private void push(String chatId, String agent, String text) {
        // RemoteMessage.Builder needs a destination; only the data entries make up the push.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("hc_type", "message").addData("chat_id", chatId)
                .addData("agent", agent).addData("message", text).build());
    }

    /**
     * Counts the broadcasts on SyneVik.EVENTS whose type is ON_UNREAD_COUNT_CHANGED. The broadcast
     * list grows over the whole test, so the counts are cumulative.
     */
    private long unreadEvents() {
        return shadowOf(context).getBroadcastIntents().stream()
                .filter(i -> SyneVik.EVENTS.equals(i.getAction())
                        && i.getSerializableExtra(SyneVik.EVENT_TYPE) == SyneVik.Event.ON_UNREAD_COUNT_CHANGED)
                .count();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when the test fails, so one test's sockets never reach the next.
        ChatTestServer.closeSockets();
    }

    @Test
    public void pushNotifiesOnlyWhileTheChatIsHiddenAndTheTapOpensIt() throws Exception {
        // The organisation, app id and secret registered on the server must match the initialize
        // call below.
        int appId = 1900;
        ChatTestServer.get().registerApp("acme", appId, "app-secret");
        // A one-element array lets the anonymous callback set a flag that the wait can read.
        boolean[] done = {false};
        SyneVik.initialize("acme", appId, "app-secret", new HCUser.Builder().withName("Ann").build(), null,
                new Callback<Object>() {
                    @Override
                    public void onSuccess(Object result) {
                        done[0] = true;
                    }
                });
        // waitUntil idles the main looper while it waits, and that is where the callback runs; it
        // gives up after 20 seconds.
        ChatTestServer.waitUntil(20, "the SDK to initialize", () -> done[0]);

        ActivityController<SyneVikChatActivity> chat = Robolectric.buildActivity(SyneVikChatActivity.class,
                SyneVikChatActivity.newInstance(context)).setup();
        push("8101", "Bob", "seen in the chat");
        // While the chat shows, nothing is posted, but the unread count still changes.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1, unreadEvents());
        // Taking the chat through pause, stop and destroy hides it before the next push.
        chat.pause().stop().destroy();

        push("8101", "Bob", "Hello there");
        // One event came from the push while the chat was shown, and one comes from this push.
        assertEquals(2, unreadEvents());
        Notification notification = shadowOf(notifications).getNotification(8101);
        // The message text becomes the notification title.
        assertEquals("Hello there", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(HCNotificationCenter.ANDROID_CHANNEL_ID, notification.getChannelId());
        // Sending the content intent is what a tap does, and it should start the chat activity.
        notification.contentIntent.send();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(SyneVikChatActivity.class.getName(), opened.getComponent().getClassName());

        service.onNewToken("token-12345678901");
        // The new token is kept in the Repository singleton exactly as received.
        assertEquals("token-12345678901", Repository.INSTANCE.getFirebaseToken());
    }

    @Test
    public void pushesOfOneChatShareANotificationAndOthersAreIgnored() {
        push("8201", "Bob", "first");
        push("8201", "Bob", "second");
        push("8202", "Eve", "other chat");
        // Without hc_type, the push is ignored: it adds no notification and no broadcast.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("chat_id", "8203").addData("message", "not ours").build());

        // Two chats give two notifications, and the three chat pushes give three unread events.
        assertEquals(2, shadowOf(notifications).size());
        assertEquals(3, unreadEvents());
        Notification chat = shadowOf(notifications).getNotification(8201);
        assertEquals("second", chat.extras.getString(Notification.EXTRA_TITLE));
        // The summary counts the chat's messages: two pushes to 8201 give "(2) Support".
        assertEquals("(2) Support", chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<String> lines = Arrays.stream(chat.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))
                .map(CharSequence::toString).collect(Collectors.toList());
        // Each message is kept as a line of sender then text, oldest first.
        assertEquals(List.of("Bob: first", "Bob: second"), lines);
        Notification other = shadowOf(notifications).getNotification(8202);
        assertEquals("(1) Support", other.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Both chats share one group, and the group alerts for its children instead of its
        // summary.
        assertEquals(chat.getGroup(), other.getGroup());
        assertEquals(NotificationCompat.GROUP_ALERT_CHILDREN, NotificationCompat.getGroupAlertBehavior(chat));

        // Opening the chat clears them all.
        HCNotificationCenter.INSTANCE.hideNotifications(context);
        assertEquals(0, shadowOf(notifications).size());
    }
}
