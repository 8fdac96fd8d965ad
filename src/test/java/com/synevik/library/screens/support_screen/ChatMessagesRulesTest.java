/*
 * Checks HCMessagesAdapter on its own, with no server. setUp builds the adapter on a themed
 * context of a Robolectric activity and gives it a proxy listener. The first test drives the
 * adapter's list operations in sequence (addAll, onNewMessage, loading footer, read-id collection,
 * removal) and reads the results through texts(). The second test fills the adapter with one row
 * of each kind, lays it out in a RecyclerView and inspects the bound holders. Every item comes
 * from message(), which sets the attributes and then runs HCMessageUtils.prepare on them.
 */
package com.synevik.library.screens.support_screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.synevik.library.R;
import com.synevik.library.core.SyneVikInitProvider;
import com.synevik.library.core.repository.models.remote.conversation.DataItem;
import com.synevik.library.core.repository.models.remote.messages.MessageFile;
import com.synevik.library.core.repository.models.remote.messages.MessageModel;
import com.synevik.library.options.design.HCChatAreaTheme;
import com.synevik.library.screens.support_screen.adapters.HCMessagesAdapter;
import com.synevik.library.screens.support_screen.adapters.holders.AdapterListener;
import com.synevik.library.screens.support_screen.adapters.holders.HCFileMessageHolder;
import com.synevik.library.screens.support_screen.adapters.holders.HCImageMessageHolder;
import com.synevik.library.screens.support_screen.adapters.holders.HCProgressViewHolder;
import com.synevik.library.screens.support_screen.adapters.holders.HCSystemMessageHolder;
import com.synevik.library.screens.support_screen.adapters.holders.HCTextMessageHolder;
import com.synevik.library.screens.support_screen.adapters.holders.MessageTypes;
import com.synevik.library.utils.message.HCMessageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.stream.Collectors;

/** The rules the chat screen's message list rests on: order, merging, paging footer, read marks, one row per type. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessagesRulesTest {

    /**
     * One day in milliseconds, 86,400,000. It dates rows one and several days back so their date
     * labels differ.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Answers every listener call without effect: boolean methods return false, int methods return
     * 0 and the rest return null. This lets the adapter call AdapterListener freely.
     */
    private final AdapterListener listener = (AdapterListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{AdapterListener.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? (Object) false
                    : method.getReturnType() == int.class ? (Object) 0 : null);
    private Activity activity;
    private HCMessagesAdapter adapter;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SyneVikInitProvider.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is a plain Activity, so the adapter gets it wrapped in SynevikChatsTheme.
        // The row layouts then resolve the library's theme attributes.
        adapter = new HCMessagesAdapter(new ContextThemeWrapper(activity, R.style.SynevikChatsTheme), listener,
                new HCChatAreaTheme.Builder().build(), true);
    }

    /**
     * read may be null, as for a temporary bubble not yet on the server. from picks the author:
     * "customer" gives "Me", anything else gives "Ann Agent". prepare runs last, after every
     * attribute is set.
     */
    private static DataItem message(int id, String text, String from, long time, Boolean read) {
        DataItem item = new DataItem(id);
        MessageModel attributes = item.getAttributes();
        attributes.setTextString(text);
        attributes.setFrom(from);
        attributes.setAuthorName("customer".equals(from) ? "Me" : "Ann Agent");
        attributes.setTimeMillis(time);
        attributes.setRead(read);
        HCMessageUtils.prepare(attributes);
        return item;
    }

    /**
     * Loading rows carry no text, so they show as "(loading)". This keeps the footer's position
     * visible in list comparisons.
     */
    private List<String> texts() {
        return adapter.getItems().stream().map(i -> i.getAttributes().getViewType() == MessageTypes.LOADING
                ? "(loading)" : i.getAttributes().getTextString()).collect(Collectors.toList());
    }

    @Test
    public void ordersMergesAndKeepsThePagingFooterApart() {
        // All times are offsets from now. Their differences alone decide the order.
        long now = System.currentTimeMillis();
        // a history page comes in any order and is shown newest first; its oldest id pages further
        adapter.addAll(List.of(message(1, "a", "agent", now - 300, false), message(3, "c", "agent", now - 100, false),
                message(2, "b", "agent", now - 200, false)), false);
        // Ids 1, 3 and 2 at now-300, now-100 and now-200 come out as c, b, a. That is newest
        // first, by time rather than by arrival or id.
        assertEquals(List.of("c", "b", "a"), texts());
        // The paging id is the oldest message's id, 1, not the last one added.
        assertEquals(Integer.valueOf(1), adapter.getLastMessageId());
        // newer messages go on top and leave the paging id alone
        adapter.addAll(List.of(message(4, "d", "agent", now - 50, false)), true);
        assertEquals(List.of("d", "c", "b", "a"), texts());
        // With true (newer messages), addAll puts d on top and the paging id stays 1.
        assertEquals(Integer.valueOf(1), adapter.getLastMessageId());

        // the server's copy of a sent message replaces its temporary bubble (same send time)
        DataItem temporary = message(0, "e", "customer", now, null);
        // true means a row was added. For the server copy below, false means it took over an
        // existing row.
        assertTrue(adapter.onNewMessage(temporary));
        DataItem sent = message(5, "e", "customer", now + 7, false);
        sent.getAttributes().setSendTimeMillis(now);
        // The copy matches the temporary bubble through sendTimeMillis equal to the bubble's time.
        // It replaces the bubble, so there are still five rows and the top id becomes 5.
        assertFalse(adapter.onNewMessage(sent));
        assertEquals(List.of("e", "d", "c", "b", "a"), texts());
        assertEquals(5, adapter.getItems().get(0).getId());

        // a message arriving while an older page loads does not cost a row when the footer goes
        adapter.addLoadingFooter(null);
        assertTrue(adapter.onNewMessage(message(6, "f", "agent", now + 10, false)));
        adapter.removeLoadingFooter();
        assertEquals(List.of("f", "e", "d", "c", "b", "a"), texts());

        // read marks go to the unbroken run of others' unread messages from the newest
        assertEquals(List.of(6), adapter.getLastNotMyMessagesIds());
        assertEquals(List.of(), adapter.getLastNotMyMessagesIds());
        // The item passed differs from c in time, yet c goes. Removal matches by id.
        adapter.removeMessage(message(3, "c", "agent", 0, false));
        assertEquals(List.of("f", "e", "d", "b", "a"), texts());
    }

    @Test
    public void rendersEachMessageType() {
        long now = System.currentTimeMillis();
        DataItem file = message(14, "report", "agent", now - 5 * DAY, false);
        MessageFile messageFile = new MessageFile();
        messageFile.setCdnName("c0ffee");
        messageFile.setResourceType("raw");
        messageFile.setOriginalFilename("report.pdf");
        messageFile.setFileExtension("pdf");
        messageFile.setSize("2048");
        file.getAttributes().setMessageFile(messageFile);
        // prepare runs again after the file is attached, so the row's type reflects the file.
        HCMessageUtils.prepare(file.getAttributes());
        // Id 0 with view type LOADING forms the paging footer row.
        DataItem loading = new DataItem(0);
        loading.getAttributes().setViewType(MessageTypes.LOADING);
        // Positions 0 to 6 map in order to the holder types asserted below: agent text, own text,
        // system, image, file, system for a null text, then progress.
        List<DataItem> rows = List.of(
                message(10, "Hello **there**", "agent", now, false),
                message(11, "Thanks", "customer", now - 1000, true),
                message(12, "Chat started", "tech", now - 2000, null),
                message(13, "http://127.0.0.1:9/cat.png", "agent", now - DAY, false),
                file,
                message(15, null, "agent", now - 6 * DAY, false),
                loading);

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Rows go straight into the adapter's list, not through addAll, so they keep exactly the
        // order given.
        adapter.getItems().addAll(rows);
        adapter.notifyDataSetChanged();
        // The main looper is idled so the change notification is handled. Then the 20000 px height
        // lays out all seven rows and each holder can be found by position.
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);

        View agentText = holder(list, 0, HCTextMessageHolder.class).itemView;
        assertEquals("Ann Agent", text(agentText, R.id.hc_text_author));
        // The Markdown emphasis in "Hello **there**" is rendered, leaving the plain text "Hello
        // there".
        assertEquals("Hello there", ((TextView) ((ViewGroup) agentText.findViewById(R.id.hc_text_group_chat_message))
                .getChildAt(0)).getText().toString().trim());
        // The sent status shows only on the customer's own messages.
        assertEquals(View.GONE, agentText.findViewById(R.id.hc_sent_status).getVisibility());
        View ownText = holder(list, 1, HCTextMessageHolder.class).itemView;
        // On own messages the author name is hidden.
        assertEquals(View.GONE, ownText.findViewById(R.id.hc_text_author).getVisibility());
        assertEquals(View.VISIBLE, ownText.findViewById(R.id.hc_sent_status).getVisibility());
        // A "tech" message is a system row, and its text sits in the date text view.
        assertEquals("Chat started", text(holder(list, 2, HCSystemMessageHolder.class).itemView, R.id.hc_date_text));
        // A bare image URL becomes an image row. Dated one day back, it is labelled with the
        // "yesterday" string.
        assertEquals(activity.getString(R.string.hc_yesterday),
                text(holder(list, 3, HCImageMessageHolder.class).itemView, R.id.hc_date_text));
        View fileRow = holder(list, 4, HCFileMessageHolder.class).itemView;
        assertEquals("pdf", text(fileRow, R.id.hc_file_d));
        assertEquals("report.pdf", text(fileRow, R.id.hc_file_name));
        // A message with null text also falls to a system row.
        holder(list, 5, HCSystemMessageHolder.class);
        holder(list, 6, HCProgressViewHolder.class);
    }

    private static <T extends RecyclerView.ViewHolder> T holder(RecyclerView list, int position, Class<T> type) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // On failure, the message names the position and the holder actually found.
        assertTrue(position + ": " + holder, type.isInstance(holder));
        return type.cast(holder);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
