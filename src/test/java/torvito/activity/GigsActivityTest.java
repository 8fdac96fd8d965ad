/*
 * Tests GigsActivity's ViewPager of WebView tabs against a local AppServer, reading what each tab
 * loaded through Robolectric's WebView shadow. The tab titles and each list URL follow the cached
 * notice's staff flag and two device settings: usage-stats access, which becomes app_use, and the
 * capture_enabled preference in "screenshot_manager", which becomes app_sc. A gig page reports
 * back through JavaScript interfaces named "gigs" and through local broadcasts. The tests pause
 * the activity, deliver these, and check that tabs reload, or call setDraw, only after they
 * resume.
 */
package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torvito.AppTestSupport.waitUntil;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.moo.joy.apollo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.app.AppServer;
import torvito.adapter.GigsAdapter;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.fragment.GigsTabFragment;
import torvito.fragment.GigsWebViewFragment;

/** The gigs screen, its tabs and the broadcasts a gig page sends them. */
@RunWith(RobolectricTestRunner.class)
public class GigsActivityTest {

    private AppServer server;
    private Context context;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-gigs");
        server = new AppServer().start();
        Link.setBaseUrl(server.baseUrl());
        // Usage access is denied by default, so app_use is 0 unless a test grants it.
        setUsageAccess(false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void tabsLoadTheirListsAndAPageActionReloadsThemOnReturn() {
        // the launcher's menu opens the gigs screen
        assertTrue(new NoticeBackend().fetch().isSuccess());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu click only records the intent. That intent is passed to buildActivity, so the
        // gigs screen starts with exactly what the menu built.
        shadowOf(main).clickMenuItem(R.id.menu_gigs);
        ActivityController<GigsActivity> controller =
                Robolectric.buildActivity(GigsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        GigsActivity activity = controller.get();
        assertEquals(Arrays.asList("All", "Submitted"), titles(activity));
        String list = Link.GIGS_LIST_URL;
        // The All tab uses ty=0 and the Submitted tab ty=3, both with 0 flags because neither
        // setting is granted.
        assertEquals(list + "ty=0&app_use=0&app_sc=0", loadedUrl(activity, 0));
        WebView submitted = web(activity, 1);
        assertEquals(list + "ty=3&app_use=0&app_sc=0", loadedUrl(activity, 1));
        // The Submitted tab's load carried the cached notice's app_key as its App-Key header.
        assertEquals(NoticeBackend.getCached().app_key, shadowOf(submitted).getLastAdditionalHttpHeaders().get("App-Key"));

        // the list page opens a gig; the gig page reports a finished action through its bridge
        ((GigsTabFragment.GigsJavascriptInterface) shadowOf(submitted).getJavascriptInterface("gigs"))
                .performClick(server.baseUrl() + "gigs/task/?tid=5", 5);
        // Runs the posted work that starts the gig page.
        ShadowLooper.idleMainLooper();
        Intent gig = shadowOf(activity).getNextStartedActivity();
        assertEquals("gigs_page", gig.getStringExtra("webview.type.page"));
        // The gig page is given the list URL of the tab that opened it and the gig id 5.
        assertEquals(list + "ty=3&app_use=0&app_sc=0", gig.getStringExtra("gigs_cat_link"));
        assertEquals(5, gig.getIntExtra("gigs_id", 0));

        // The gigs screen is paused while the gig page is in front, so the completed action takes
        // effect only on resume.
        controller.pause();
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, gig).setup().get();
        GigsWebViewFragment fragment = (GigsWebViewFragment) page.getSupportFragmentManager().findFragmentByTag("gigs_page");
        WebView pageWeb = fragment.getView().findViewById(R.id.web);
        ((GigsWebViewFragment.GigsJavascriptInterface) shadowOf(pageWeb).getJavascriptInterface("gigs"))
                .onActionComplete("{\"ok\":1}");
        controller.resume();
        ShadowLooper.idleMainLooper();

        // After resuming, both tabs reload exactly once.
        assertEquals(1, shadowOf(web(activity, 0)).getReloadInvocations());
        assertEquals(1, shadowOf(submitted).getReloadInvocations());
    }

    // ---- rules: tabs per notice, list URL flags, broadcasts on resume ----

    @Test
    public void staffGetCreatedAndEndedTabsAndFlagsFollowThePermissions() {
        // Both settings are granted, so both flags become 1 on every tab.
        setUsageAccess(true);
        context.getSharedPreferences("screenshot_manager", Context.MODE_PRIVATE).edit()
                .putBoolean("capture_enabled", true).commit();
        String filter = server.baseUrl() + "gigs/list/?ty=0&cat=7";
        // A staff notice adds the Created and Ended tabs, and filter_link replaces the All tab's
        // list URL.
        GigsActivity activity = open(true, filter).get();

        assertEquals(Arrays.asList("All", "Submitted", "Created", "Ended"), titles(activity));
        String list = Link.GIGS_LIST_URL;
        // The flags are appended to the filter link with "&", after its own ty and cat.
        assertEquals(filter + "&app_use=1&app_sc=1", loadedUrl(activity, 0));
        assertEquals(list + "ty=3&app_use=1&app_sc=1", loadedUrl(activity, 1));
        // The Created tab uses ty=1 and the Ended tab ty=2.
        assertEquals(list + "ty=1&app_use=1&app_sc=1", loadedUrl(activity, 2));
        assertEquals(list + "ty=2&app_use=1&app_sc=1", loadedUrl(activity, 3));
    }

    @Test
    public void broadcastsActWhenTheTabsResume() {
        ActivityController<GigsActivity> controller = open(false, null);
        GigsActivity activity = controller.get();
        // Both tabs are shown and loaded before the broadcasts, so their WebViews exist.
        loadedUrl(activity, 0);
        loadedUrl(activity, 1);

        controller.pause();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // The task id broadcast is aimed at the All tab and the force refresh at the others.
        manager.sendBroadcastSync(new Intent("gigs_task_id_receiver").putExtra("submitted_task_id", "42-1"));
        manager.sendBroadcastSync(new Intent("gigs_force_refresh_receiver"));
        // Nothing reloads while the screen is paused.
        assertEquals(0, shadowOf(web(activity, 1)).getReloadInvocations());
        controller.resume();
        ShadowLooper.idleMainLooper();

        // the All tab marks the submitted task instead of reloading; the others reload
        assertEquals("javascript:setDraw(\"42-1\")", shadowOf(web(activity, 0)).getLastLoadedUrl());
        assertEquals(0, shadowOf(web(activity, 0)).getReloadInvocations());
        assertEquals(1, shadowOf(web(activity, 1)).getReloadInvocations());

        // each broadcast acts once
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        // The reload count is still 1 after a second pause and resume, so each broadcast acts only
        // once.
        assertEquals(1, shadowOf(web(activity, 1)).getReloadInvocations());
    }

    // ---- helpers ----

    private ActivityController<GigsActivity> open(boolean staff, String filterLink) {
        // The staff flag must be set before the fetch, so that the cached notice carries it.
        server.notice.staff = staff;
        assertTrue(new NoticeBackend().fetch().isSuccess());
        Intent intent = new Intent(context, GigsActivity.class);
        if (filterLink != null) {
            intent.putExtra("filter_link", filterLink);
        }
        return Robolectric.buildActivity(GigsActivity.class, intent).setup();
    }

    private void setUsageAccess(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Ignored rather than allowed is what turns the app_use flag to 0.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    private static GigsAdapter adapter(GigsActivity activity) {
        return (GigsAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
    }

    private static List<String> titles(GigsActivity activity) {
        GigsAdapter adapter = adapter(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(String.valueOf(adapter.getPageTitle(i)));
        }
        return titles;
    }

    private static WebView web(GigsActivity activity, int tab) {
        // getItem gives the tab's fragment, whose view holds the WebView with id web.
        return adapter(activity).getItem(tab).getView().findViewById(R.id.web);
    }

    private static String loadedUrl(GigsActivity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(tab);
        // Showing the tab lets its fragment load; the URL arrives after background calls, hence
        // the wait.
        ShadowLooper.idleMainLooper();
        waitUntil(() -> shadowOf(web(activity, tab)).getLastLoadedUrl() != null);
        return shadowOf(web(activity, tab)).getLastLoadedUrl();
    }
}
