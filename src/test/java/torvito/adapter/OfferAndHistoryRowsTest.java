package torvito.adapter;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.moo.joy.apollo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import torvito.adapter.model.HistoryOverflowScroll;
import torvito.backend.model.Ad;
import torvito.backend.model.Referrer;

/** G6: the offer strip and the history rows render their items and pass clicks on. */
@RunWith(RobolectricTestRunner.class)
public class OfferAndHistoryRowsTest {

    private AppCompatActivity activity;
    private final List<Object> clicks = new ArrayList<>();

    private final OfferAdapter.Listener offerListener = new OfferAdapter.Listener() {
        @Override
        public void onAdClick(Ad ad) {
            clicks.add(ad);
        }

        @Override
        public void onPartnerClick(int partner) {
            clicks.add(partner);
        }
    };

    private final HistoryOverflowScrollAdapter.Listener historyListener = new HistoryOverflowScrollAdapter.Listener() {
        @Override
        public void onHistoryItemClick(Object item) {
            clicks.add(item);
        }

        @Override
        public void onHistoryMoreClick() {
            clicks.add("more");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void offerStripShowsAdsThenMoreAndPassesAdClicks() {
        Ad quiz = ad("Quiz", 12500, null);
        Ad maps = ad("Maps", 300, 2);
        RecyclerView list = show(new OfferOverflowScrollAdapter(offerListener, Arrays.asList(quiz, "not an ad", maps), true));

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Quiz", text(item(list, 0), R.id.message));
        assertEquals("12,500", text(item(list, 0), R.id.coin));
        assertEquals("Maps", text(item(list, 1), R.id.message));
        assertEquals("More apps", text(item(list, 2), R.id.message));
        for (int i = 0; i < 3; i++) {
            item(list, i).findViewById(R.id.card).performClick();
        }
        assertEquals(Arrays.asList(quiz, maps), clicks);
    }

    @Test
    public void historyRowShowsCompletedAppsWithCoinsOrGemsThenMore() {
        Ad words = ad("Words", 0, 3);
        Ad chess = ad("Chess", 1500, null);
        Referrer ann = referrer("Ann");
        RecyclerView inner = bindHistoryRow(Arrays.asList(words, ann, chess));

        assertEquals(3, inner.getAdapter().getItemCount());
        View first = item(inner, 0);
        assertEquals("Words", text(first, R.id.message));
        assertEquals(View.GONE, first.findViewById(R.id.coin_container).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.gem_container).getVisibility());
        assertEquals("3", text(first, R.id.gem));
        View second = item(inner, 1);
        assertEquals(View.VISIBLE, second.findViewById(R.id.coin_container).getVisibility());
        assertEquals("1,500", text(second, R.id.coin));
        assertEquals(View.GONE, second.findViewById(R.id.gem_container).getVisibility());

        first.performClick();
        item(inner, 2).performClick();
        assertEquals(Arrays.asList(words, "more"), clicks);
    }

    // ---- rules: partners, destroy, referrers ----

    @Test
    public void partnerStripListsTheFeaturedPartnerOnlyWhenFlaggedAndDestroyStopsClicks() {
        Bundle trialPay = new Bundle();
        trialPay.putBoolean("trialpay", true);
        RecyclerView list = show(new OfferOverflowScrollAdapter(offerListener, trialPay));
        assertEquals("Featured offers", text(item(list, 0), R.id.message));
        assertEquals("Surveys", text(item(list, 1), R.id.message));
        item(list, 1).findViewById(R.id.card).performClick();
        assertEquals(Collections.singletonList(2), clicks);

        OfferOverflowScrollAdapter plain = new OfferOverflowScrollAdapter(offerListener, new Bundle());
        list = show(plain);
        assertEquals(1, plain.getItemCount());
        assertEquals("Surveys", text(item(list, 0), R.id.message));
        View card = item(list, 0).findViewById(R.id.card);
        plain.destroy();
        card.performClick();
        assertEquals(Collections.singletonList(2), clicks);
        assertEquals(0, plain.getItemCount());
    }

    @Test
    public void referrerRowShowsNamesWithoutAmounts() {
        Referrer ann = referrer("Ann");
        RecyclerView inner = bindHistoryRow(Arrays.asList(ann, referrer("Bob")));

        assertEquals(3, inner.getAdapter().getItemCount());
        assertEquals("Ann", text(item(inner, 0), R.id.message));
        assertEquals(View.GONE, item(inner, 0).findViewById(R.id.coin_container).getVisibility());
        item(inner, 0).performClick();
        assertEquals(Collections.singletonList(ann), clicks);
    }

    // ---- helpers ----

    private RecyclerView show(OfferOverflowScrollAdapter adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
        activity.setContentView(list);
        layout(list);
        return list;
    }

    private RecyclerView bindHistoryRow(List<Object> objects) {
        FrameLayout row = new FrameLayout(activity);
        RecyclerView inner = new RecyclerView(activity);
        inner.setId(R.id.list);
        row.addView(inner);
        activity.setContentView(row);
        new HistoryOverflowScroll(activity, objects, true, historyListener, null)
                .bind(new HistoryOverflowScroll.ViewHolder(row), 0);
        layout(row);
        return inner;
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 2000, 800);
    }

    private static View item(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private static Ad ad(String title, int coins, Integer gems) {
        Ad ad = new Ad();
        ad.title = title;
        ad.coins = coins;
        ad.gems = gems;
        return ad;
    }

    private static Referrer referrer(String name) {
        Referrer referrer = new Referrer();
        referrer.name = name;
        return referrer;
    }
}
