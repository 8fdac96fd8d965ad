/*
 * Checks how the profile area builds its tabs from Config's mode flags and the fetched notice,
 * what each tab's page or list shows, and the LuckyDrawActivity pager, all against a local
 * AppServer whose profile, offers and notice the tests edit before fetching. Full-screen tests go
 * through MainActivity with onboarding marked done. The rule tests instead build a bare
 * ProfileAdapter on an empty AppCompatActivity's fragment manager after setting the mode and
 * refetching the notice. Config's flags are static, so tearDown restores play mode alone to keep
 * tests from leaking into one another. The helpers turn the pager tab by tab and find each page's
 * view through ProfileAdapter.getItem or the ViewPager's fragment tag.
 */
package torvito.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torvito.AppTestSupport.waitUntil;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.moo.joy.apollo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.app.AppServer;
import torvito.activity.LuckyDrawActivity;
import torvito.activity.MainActivity;
import torvito.adapter.ProfileAdapter;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.core.Config;
import torvito.util.SharedPreferencesUtil;

/** The profile tabs, their pages, offer strip and history rows, and the lucky draw screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTabsTest {

    private AppServer server;
    private Context context;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The server's per-device profile and completions in the tests are keyed by this same
        // string.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-profile");
        server = new AppServer().start();
        Link.setBaseUrl(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        // Config's mode flags are static fields; play mode alone is turned back on after every
        // test.
        setMode(false, true, false, false);
    }

    @Test
    public void profileTabsShowTheirPagesAndTheBalanceAndRefreshReloadsThem() {
        // The notice is fetched before MainActivity starts, since the tab list depends on it (see
        // adapter()).
        assertTrue(new NoticeBackend().fetch().isSuccess());
        server.profile("device-profile").coins = 12345;
        server.profile("device-profile").gems = 7;
        MainActivity activity = startProfile();
        View root = activity.getSupportFragmentManager().findFragmentByTag("profile").getView();
        ViewPager pager = root.findViewById(R.id.pager);
        TabLayout tabs = root.findViewById(R.id.tabs);

        List<String> customTitles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            customTitles.add(((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }
        // These titles are read from each tab's custom TextView rather than from the adapter's
        // page titles.
        assertEquals(Arrays.asList("Redeem", "Play", "Earn", "Invite", "Community"), customTitles);
        String page = Link.PAGE_URL;
        // pageUrls visits each tab so its fragment is created and loads; the Earn tab's page key
        // is ty=offers.
        assertEquals(Arrays.asList(page + "ty=redeem", page + "ty=play", page + "ty=offers", page + "ty=invite",
                page + "ty=community"), pageUrls(pager));

        // a tab shown again loads its page again
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        WebView redeemWeb = pageView(pager, 0).findViewById(R.id.web);
        // The wait compares the exact redeem URL on the web view found after the pager settled on
        // tab 1.
        waitUntil(() -> (page + "ty=redeem").equals(shadowOf(redeemWeb).getLastLoadedUrl()));
        View play = pageView(pager, 1);
        // 12345 coins from the server show grouped as "12,345".
        assertEquals("12,345", ((TextView) play.findViewById(R.id.coin)).getText().toString());
        assertEquals("7", ((TextView) play.findViewById(R.id.gem)).getText().toString());
        WebView playWeb = play.findViewById(R.id.web);
        ((ExtendWebViewFragment.CustomJavascriptInterface) shadowOf(playWeb).getJavascriptInterface("webview"))
                .updateGem(1500, 25000);
        ShadowLooper.idleMainLooper();
        // updateGem's first argument (1500) shows as the gem count and its second (25000) as the
        // coin count, which also replaces the cached profile's coin.
        assertEquals("25,000", ((TextView) play.findViewById(R.id.coin)).getText().toString());
        assertEquals("1,500", ((TextView) play.findViewById(R.id.gem)).getText().toString());
        assertEquals("25,000", ProfileBackend.getCached().profile.coin);

        // a page's refreshProfile fetches the profile again: the new balance shows, the pages reload
        server.profile("device-profile").coins = 26000;
        // sendBroadcastSync delivers force_refresh at once, but the profile refetch it starts ends
        // later, hence waitUntil on the coin text.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("force_refresh"));
        waitUntil(() -> "26,000".equals(((TextView) play.findViewById(R.id.coin)).getText().toString()));
        assertEquals("26,000", ProfileBackend.getCached().profile.coin);
        // Each page's web view was reloaded exactly once by the refresh.
        assertEquals(1, shadowOf(playWeb).getReloadInvocations());
        assertEquals(1, shadowOf(redeemWeb).getReloadInvocations());
    }

    @Test
    public void offersTabShowsTheBackendsAdsThenMoreAndThePartnersAndAnAdOpensItsLink() {
        // addOffer takes name, coins and gems: Quiz pays 12500 coins and no gems, while Maps is
        // completed by this device at once and so must not be listed.
        AppServer.Offer quiz = server.addOffer("Quiz", 12500, null);
        server.complete("device-profile", server.addOffer("Maps", 300, 2));
        MainActivity activity = startProfile();
        RecyclerView list = showTabList(activity, 2, R.id.list);
        // One offer left after Maps' completion, plus the trailing "More apps" row.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Quiz", text(list, 0, R.id.message));
        assertEquals("12,500", text(list, 0, R.id.coin));
        assertEquals("More apps", text(list, 1, R.id.message));
        // The same tab holds a second list, partners, with its own RecyclerView.
        assertEquals("Surveys", text(showTabList(activity, 2, R.id.partners), 0, R.id.message));

        // The click target is the card inside the row; it starts an ACTION_VIEW intent on the
        // offer's server link.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.offerLink(quiz), opened.getDataString());

        // once the app is installed, a refresh lists the ads left
        server.complete("device-profile", quiz);
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("force_refresh"));
        // With Quiz completed too, only the More apps row remains.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void historyTabShowsTheCompletedOffersWithTheirRewardsThenMore() {
        // Offer mode with usage-stats access puts History at tab 2, whose list uses the same view
        // id as the offers list.
        setMode(false, false, false, true);
        setUsageAccess(true);
        AppServer.Offer words = server.addOffer("Words", 0, 3);
        server.complete("device-profile", words);
        server.complete("device-profile", server.addOffer("Chess", 1500, null));
        server.addOffer("Quiz", 200, null);
        MainActivity activity = startProfile();
        RecyclerView list = showTabList(activity, 2, R.id.list);
        // Two completed offers plus the More row; Quiz, never completed, is absent.
        assertEquals(3, list.getAdapter().getItemCount());
        // Chess, added and completed after Words, comes first.
        assertEquals("Chess", text(list, 0, R.id.message));
        assertEquals("1,500", text(list, 0, R.id.coin));
        View wordsRow = list.findViewHolderForAdapterPosition(1).itemView;
        // Words pays no coins, so its coin container is hidden and only the 3 gems show.
        assertEquals(View.GONE, wordsRow.findViewById(R.id.coin_container).getVisibility());
        assertEquals("3", text(list, 1, R.id.gem));

        // A history row opens the offer's link; the last row opens an other_page web page on
        // ty=history.
        wordsRow.performClick();
        assertEquals(server.offerLink(words), shadowOf(activity).getNextStartedActivity().getDataString());
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals("other_page", more.getStringExtra("webview.type.page"));
        assertEquals(Link.PAGE_URL + "ty=history", more.getStringExtra("url"));
    }

    @Test
    public void luckyDrawScreenShowsDrawsWinnersAndHistory() {
        assertTrue(new NoticeBackend().fetch().isSuccess());
        // The first tab loads the URL passed in as other_url unchanged; the other two tabs use
        // fixed page keys.
        String other = server.baseUrl() + "page/?ty=redeem_draws&pid=7";
        LuckyDrawActivity activity = Robolectric.buildActivity(LuckyDrawActivity.class,
                new Intent(context, LuckyDrawActivity.class).putExtra("other_url", other)).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(Arrays.asList("Draws", "Winners", "History"), titles(pager.getAdapter()));
        String page = Link.PAGE_URL;
        assertEquals(Arrays.asList(other, page + "ty=draw_winners", page + "ty=draw_history"), pageUrls(pager));
    }

    // ---- rules: tab lists per mode, tab index keys, deep link, repopulating ----

    @Test
    public void tabListsFollowTheModeAndTheNotice() {
        // An empty activity supplies only the FragmentManager the adapters need.
        FragmentManager manager = Robolectric.buildActivity(AppCompatActivity.class).setup().get()
                .getSupportFragmentManager();

        setMode(true, false, false, false);
        ProfileAdapter lucky = adapter(manager, false, true);
        assertEquals(Arrays.asList("Draws", "Winners", "History", "Earn", "Invite", "Community"), titles(lucky));
        for (int i = 0; i < 3; i++) {
            assertTrue(lucky.getItem(i) instanceof LuckyDrawTabFragment);
            // The three draw tabs carry lucky_draw_tab_type 0, 2, 1 in tab order, so Winners is
            // type 2 and History type 1.
            assertEquals(new int[]{0, 2, 1}[i], lucky.getItem(i).getArguments().getInt("lucky_draw_tab_type"));
        }
        // With police set each mode keeps only a short list: Redeem and Draws here, Play alone in
        // play mode, Redeem and Shop in shop mode.
        assertEquals(Arrays.asList("Redeem", "Draws"), titles(adapter(manager, true, true)));

        setMode(false, true, false, false);
        assertEquals(Arrays.asList("Play"), titles(adapter(manager, true, true)));

        setMode(false, false, true, false);
        // allowInvite false drops the Invite tab: shop mode shows five tabs here, and six with
        // invites allowed, as in the repopulate test.
        ProfileAdapter shop = adapter(manager, false, false);
        assertEquals(Arrays.asList("Redeem", "Shop", "History", "Earn", "Community"), titles(shop));
        assertTrue(shop.getItem(1) instanceof ProfileShopTabFragment);
        assertTrue(shop.getItem(2) instanceof ProfileDrawHistoryTabFragment);
        assertEquals(Arrays.asList("Redeem", "Shop"), titles(adapter(manager, true, true)));

        setMode(false, false, false, true);
        // Offer mode adds History only when the usage-stats app op is allowed.
        setUsageAccess(false);
        assertEquals(Arrays.asList("Redeem", "Offers", "Invite", "Community"), titles(adapter(manager, false, true)));
        setUsageAccess(true);
        ProfileAdapter offers = adapter(manager, false, true);
        assertEquals(Arrays.asList("Redeem", "Offers", "History", "Invite", "Community"), titles(offers));
        assertTrue(offers.getItem(2) instanceof ProfileHistoryTabFragment);
    }

    @Test
    public void tabIndexKeysFindTheirTabs() {
        FragmentManager manager = Robolectric.buildActivity(AppCompatActivity.class).setup().get()
                .getSupportFragmentManager();
        setMode(true, false, false, false);
        ProfileAdapter lucky = adapter(manager, false, true);
        String[] keys = {"draws", "winners", "history", "earn", "offer", "invite", "community", "play", "redeem", "x"};
        // Keys map to positions in this list: earn and offer both give 3 (Earn), while keys for
        // tabs this mode lacks, such as play or redeem, and unknown keys give -1.
        int[] indexes = {0, 1, 2, 3, 3, 4, 5, -1, -1, -1};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], indexes[i], lucky.getTabIndex(keys[i]));
        }

        setMode(false, false, true, false);
        ProfileAdapter shop = adapter(manager, false, true);
        assertEquals(0, shop.getTabIndex("redeem"));
        assertEquals(1, shop.getTabIndex("shop"));
        // shop and cashback both find the Shop tab.
        assertEquals(1, shop.getTabIndex("cashback"));

        setMode(false, false, false, true);
        ProfileAdapter offers = adapter(manager, false, true);
        assertEquals(1, offers.getTabIndex("offer"));
        // In offer mode earn and offer both find the Offers tab at 1.
        assertEquals(1, offers.getTabIndex("earn"));
    }

    @Test
    public void deepLinkKeyOpensItsTab() {
        assertTrue(new NoticeBackend().fetch().isSuccess());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bundle args = new Bundle();
        // The key reaches ProfileFragment through its arguments bundle; right after commitNow the
        // pager already stands on the Invite tab.
        args.putString("tab", "invite");
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ProfileFragment.newInstance(args)).commitNow();
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void clearedAdapterRepopulatesWithTheNewModesTabs() {
        FragmentManager manager = Robolectric.buildActivity(AppCompatActivity.class).setup().get()
                .getSupportFragmentManager();
        setMode(true, false, false, false);
        ProfileAdapter adapter = adapter(manager, false, true);

        // clearFragments empties the adapter so populateTabs can build the list again after the
        // mode changed; tab index keys follow the new list too.
        adapter.clearFragments();
        setMode(false, false, true, false);
        // populateTabs uses the notice fetched inside adapter() with allowInvite true, so Invite
        // is kept.
        adapter.populateTabs(context);
        assertEquals(Arrays.asList("Redeem", "Shop", "History", "Earn", "Invite", "Community"), titles(adapter));
        assertTrue(adapter.getItem(1) instanceof ProfileShopTabFragment);
        assertEquals(1, adapter.getTabIndex("shop"));
    }

    // ---- helpers ----

    private MainActivity startProfile() {
        // Stored before the activity is built, so MainActivity sees it from its first start.
        new SharedPreferencesUtil(context).putBoolean("boarding_done", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("profile") != null);
        // One more idle so work the profile fragment posted runs before the test reads its views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Turns the profile pager to the tab and waits until the tab's list shows its first item. */
    private static RecyclerView showTabList(MainActivity activity, int tab, int listId) {
        ViewPager pager = activity.getSupportFragmentManager().findFragmentByTag("profile").getView()
                .findViewById(R.id.pager);
        pager.setCurrentItem(tab);
        ShadowLooper.idleMainLooper();
        RecyclerView list = pageView(pager, tab).findViewById(listId);
        // Rows exist only once the tab's data has arrived, so the wait is on the first view
        // holder.
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private ProfileAdapter adapter(FragmentManager manager, boolean police, boolean allowInvite) {
        // The flags are set on the server's notice and refetched, so populateTabs sees them; each
        // call builds a fresh adapter.
        server.notice.police = police;
        server.notice.allowInvite = allowInvite;
        assertTrue(new NoticeBackend().fetch().isSuccess());
        ProfileAdapter adapter = new ProfileAdapter(manager);
        adapter.populateTabs(context);
        return adapter;
    }

    private static void setMode(boolean luckyDraw, boolean play, boolean shop, boolean offer) {
        Config.luckyDrawMode = luckyDraw;
        Config.playMode = play;
        Config.shopMode = shop;
        Config.offerMode = offer;
    }

    private void setUsageAccess(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_IGNORED stands for no usage access; the op is set for this app's uid and package.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    private static List<String> titles(PagerAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(String.valueOf(adapter.getPageTitle(i)));
        }
        return titles;
    }

    /** The page each tab loads, visiting the tabs in turn. */
    private static List<String> pageUrls(ViewPager pager) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Leaves the pager on its last tab, which callers such as the balance test start from.
            pager.setCurrentItem(i);
            ShadowLooper.idleMainLooper();
            WebView web = pageView(pager, i).findViewById(R.id.web);
            waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
            urls.add(shadowOf(web).getLastLoadedUrl());
        }
        return urls;
    }

    private static View pageView(ViewPager pager, int position) {
        // ProfileAdapter hands out its fragments through getItem; for any other adapter the page
        // fragment is found by the tag format FragmentPagerAdapter uses, android:switcher:<pager
        // id>:<position>.
        if (pager.getAdapter() instanceof ProfileAdapter) {
            return ((ProfileAdapter) pager.getAdapter()).getItem(position).getView();
        }
        return ((FragmentActivity) pager.getContext()).getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position).getView();
    }
}
