/*
 * Tests WebviewActivity's dispatch on the "webview.type.page" extra. For each type they check
 * which fragment is added, which window flags and status bar colour are set, what screen name is
 * logged, and which extra supplies the url that gets loaded. They also check how Back and Up defer
 * to the WebView history, and when closing a redeem page broadcasts to the app. The helper open
 * builds and sets up the activity from key/value extras, loadedUrl polls the looper until the
 * WebView records a load, and trackedScreens reads the logged screen names. A stub AppServer,
 * reached through Link, serves the pages.
 */
package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.moo.joy.apollo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.app.AppServer;
import torvito.backend.Link;
import torvito.fragment.AutoRedirectWebViewFragment;
import torvito.fragment.CashbackWebViewFragment;
import torvito.fragment.CustomEmbedWebViewFragment;
import torvito.fragment.FameIsPoliceFragment;
import torvito.fragment.FaqWebViewFragment;
import torvito.fragment.GigsWebViewFragment;
import torvito.fragment.ImageViewerFragment;
import torvito.fragment.LuckyDrawWebViewFragment;
import torvito.fragment.PeanutLabsFragment;
import torvito.fragment.PromotionFragment;
import torvito.fragment.RedeemWebViewFragment;
import torvito.fragment.SpinWheelWebViewFragment;
import torvito.fragment.WebviewFragment;
import torvito.util.ResourcesUtil;

/** WebviewActivity's page types, Back/Up and the redeem close notice; the link pages. */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {

    private AppServer server;

    @Before
    public void setUp() throws IOException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-webview");
        server = new AppServer().start();
        Link.setBaseUrl(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Extras are read as alternating key and value, so open("x", "url", "u") puts url=u; an odd
     * count throws at extras[i + 1]. setup() runs the activity through create, start and resume.
     */
    private static ActivityController<WebviewActivity> open(String type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("webview.type.page", type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup();
    }

    /**
     * Polls for up to 10 seconds of wall time, idling 50 ms of looper time per round, because the
     * load can follow asynchronous work. It returns null if nothing loads, which then fails the
     * caller's assertEquals.
     */
    private static String loadedUrl(WebviewActivity activity) {
        WebView web = activity.findViewById(R.id.web);
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(web).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Keeps only DEBUG entries under tag "torvito" that begin with "screen: " and strips that
     * 8-character prefix, so "screen: FaqDialog" yields "FaqDialog".
     */
    private static List<String> trackedScreens() {
        List<String> screens = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("torvito")) {
            if (item.type == Log.DEBUG && item.msg.startsWith("screen: ")) screens.add(item.msg.substring(8));
        }
        return screens;
    }

    @Test
    public void eachPageTypeOpensItsFragmentWindowAndTracking() {
        // Each row holds a page type, the fragment class expected under its tag, and the one
        // screen name it should log, or null when it logs none.
        Object[][] pages = {
                {"redeem.type.page", RedeemWebViewFragment.class, "RedeemDialog"},
                {"faq.page", FaqWebViewFragment.class, "FaqDialog"},
                {"spin_page", SpinWheelWebViewFragment.class, "SpinWheelWebViewFragment"},
                {"peanutlabs_page", PeanutLabsFragment.class, "PeanutLabsFragment"},
                {"cashback_page", CashbackWebViewFragment.class, "CashbackWebViewFragment"},
                {"other_page", WebviewFragment.class, "OtherWebViewFragment"},
                {"gigs_page", GigsWebViewFragment.class, "GigsWebViewFragment"},
                {"image_viewer", ImageViewerFragment.class, "ImageViewerFragment"},
                {"lucky_draw_page", LuckyDrawWebViewFragment.class, "LuckyDrawFragment"},
                {"promotion_page", PromotionFragment.class, null},
                {"auto_redirect_page", AutoRedirectWebViewFragment.class, null},
                {"fame_is_police_page", FameIsPoliceFragment.class, null},
                {"custom_embed_video_page", CustomEmbedWebViewFragment.class, null},
        };
        server.addVideo("v1", "youtube", "https://video.example/v1", 30, 5, 0).html = true;
        for (Object[] page : pages) {
            String type = (String) page[0];
            // The log is cleared for each page so that trackedScreens sees only that page's
            // entries.
            ShadowLog.clear();
            // the custom embed page asks its url for the video as JSON
            String url = server.baseUrl() + (type.equals("custom_embed_video_page") ? "api/gigs/video?ty=x" : "page/?ty=x");
            ActivityController<WebviewActivity> controller = open(type, "url", url);
            WebviewActivity activity = controller.get();

            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(type);
            assertEquals(type, page[1], fragment.getClass());
            int flags = activity.getWindow().getAttributes().flags;
            // Only the gigs and image viewer pages may set FLAG_SECURE, and only the image viewer
            // may set FLAG_FULLSCREEN.
            boolean secure = type.equals("gigs_page") || type.equals("image_viewer");
            assertEquals(type, secure, (flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
            assertEquals(type, type.equals("image_viewer"), (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
            int bar = type.equals("promotion_page") ? R.color.promotion_status_bar_color : R.color.secondary;
            assertEquals(type, ResourcesUtil.getColor(bar), activity.getWindow().getStatusBarColor());
            // Comparing whole lists means a page that logs a screen twice, or logs one when it
            // should log none, fails here.
            assertEquals(type, page[2] == null ? Collections.emptyList() : Collections.singletonList(page[2]),
                    trackedScreens());
            // Each activity is taken down before the next type opens, so pages never overlap.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void linkPagesLoadTheLinkTheirStarterPasses() {
        String link = server.baseUrl() + "page/?ty=link";
        // Each row pairs a page type with the extra it takes its url from. The "url" extra is set
        // to a different site first, so these pages must prefer their own key. For peanutlabs and
        // promotion the key is "url" itself, so open's later putExtra overwrites the first value
        // with the link.
        String[][] pages = {
                {"redeem.type.page", "tracking_url"},
                {"spin_page", "spin_url"},
                {"peanutlabs_page", "url"},
                {"other_page", "other_url"},
                {"image_viewer", "image_url"},
                {"lucky_draw_page", "lucky_draw_link"},
                {"promotion_page", "url"},
        };
        for (String[] page : pages) {
            ActivityController<WebviewActivity> controller =
                    open(page[0], "url", "https://elsewhere.example/", page[1], link, "extendWebViewFragment.title", "Title");
            assertEquals(page[0], link, loadedUrl(controller.get()));
            if (!page[0].equals("image_viewer")) {
                assertEquals(page[0], "Title", controller.get().getSupportActionBar().getTitle());
            }
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void backAndUpAskTheLuckyDrawAndPeanutLabsPagesFirst() {
        for (String type : new String[]{"lucky_draw_page", "peanutlabs_page"}) {
            WebviewActivity activity = open(type).get();
            WebView web = activity.findViewById(R.id.web);
            // While the shadow reports history, Back must call goBack instead of finishing.
            shadowOf(web).setCanGoBack(true);

            activity.onBackPressed();
            assertEquals(type, 1, shadowOf(web).getGoBackInvocations());
            assertFalse(type, activity.isFinishing());

            shadowOf(activity).clickMenuItem(android.R.id.home);
            // Up asks only the lucky draw page
            assertEquals(type, type.equals("lucky_draw_page"), !activity.isFinishing());

            // With no history left, Back finishes either page. The peanut labs page is already
            // finishing from Up, and the assertion holds for it too.
            shadowOf(web).setCanGoBack(false);
            activity.onBackPressed();
            assertTrue(type, activity.isFinishing());
        }
    }

    @Test
    public void closingARedeemPageThatAskedForItTellsTheApp() throws Exception {
        // A one-element array lets the anonymous receiver count into a local captured from the
        // method.
        final int[] notices = {0};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notices[0]++;
            }
        }, new IntentFilter("webview.receiver"));

        // A redeem page closed without asking for it sends no broadcast.
        open("redeem.type.page").pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(0, notices[0]);

        ActivityController<WebviewActivity> controller = open("redeem.type.page");
        // The bridge is registered under the name "webview". Its method is found reflectively, and
        // setAccessible lets the call through even if the bridge's class is not accessible from
        // this package.
        Object bridge = shadowOf((WebView) controller.get().findViewById(R.id.web)).getJavascriptInterface("webview");
        java.lang.reflect.Method notifyOnClose = bridge.getClass().getMethod("notifyOnClose");
        notifyOnClose.setAccessible(true);
        notifyOnClose.invoke(bridge);
        controller.pause().stop().destroy();
        // LocalBroadcastManager delivers through the main looper, so it is idled before the count
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, notices[0]);
    }
}
