/*
 * Drives a GigsWebViewFragment inside WebviewActivity under Robolectric against a local AppServer,
 * checking what the fragment does with each page's gigs_result. Each test opens the activity
 * through open(), which builds the intent extras and waits for the first load. pageFinishesWith()
 * then fires onPageFinished, takes the request number out of the javascript: URL the fragment
 * loaded, and answers through onJsAlert as "number|value". Broadcasts from the fragment are
 * collected in received as "action:submitted_task_id" strings. The notice and profile are fetched
 * in setUp before any activity starts, and one receiver listens for both gig actions.
 */
package torvito.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torvito.AppTestSupport.fromPage;
import static torvito.AppTestSupport.waitUntil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.moo.joy.apollo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.app.AppServer;
import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;

/** A gig page reads the page's gigs_result after each load. */
@RunWith(RobolectricTestRunner.class)
public class GigsWebViewFragmentTest {

    private AppServer server;
    private Context context;
    private WebviewActivity activity;
    private GigsWebViewFragment fragment;
    private WebView web;
    private String pageUrl;
    /**
     * Entries keep delivery order across a test; it starts empty for each test because JUnit
     * builds a new instance per test method.
     */
    private final List<String> received = new ArrayList<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getStringExtra gives null when the extra is absent, so a refresh broadcast is
            // recorded as "gigs_force_refresh_receiver:null".
            received.add(intent.getAction() + ":" + intent.getStringExtra("submitted_task_id"));
        }
    };

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID for this test class; each test class here sets its own string.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-gig-page");
        server = new AppServer().start();
        // Must come before the fetches and before open(), whose expected URLs are built from
        // server.baseUrl().
        Link.setBaseUrl(server.baseUrl());
        // The cached results are read later: the edit test compares against
        // NoticeBackend.getCached().app_key and the reward test reads ProfileBackend.getCached().
        assertTrue(new NoticeBackend().fetch().isSuccess());
        assertTrue(new ProfileBackend().fetch().isSuccess());
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        // One receiver under two filters; the single unregisterReceiver call in tearDown removes
        // both registrations.
        manager.registerReceiver(receiver, new IntentFilter("gigs_task_id_receiver"));
        manager.registerReceiver(receiver, new IntentFilter("gigs_force_refresh_receiver"));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop();
    }

    @Test
    public void submittedGigShowsTheRewardUpdatesCoinsBroadcastsItsIdAndCloses() {
        // The fragment appends app_sc=0 to the link it is given, as the next assertion shows.
        open(server.baseUrl() + "gigs/task/?tid=5", 5);
        assertEquals(server.baseUrl() + "gigs/task/?tid=5&app_sc=0", shadowOf(web).getLastLoadedUrl());

        // automated is true and submitted_id is present, so unlike the step-2 case of the later
        // test an id broadcast goes out and the activity finishes.
        pageFinishesWith("{\"title\":\"Follow us\",\"task_id\":0,\"coin\":1500,\"current_coin\":12500,"
                + "\"submitted_id\":\"77\",\"automated\":true}");

        View root = fragment.getView();
        assertEquals("New task", ((TextView) root.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.coin_container).getVisibility());
        // coin 1500 is shown grouped as "1,500"; current_coin 12500 replaces the cached profile
        // coin as "12,500".
        assertEquals("1,500", ((TextView) root.findViewById(R.id.coin)).getText().toString());
        assertEquals("12,500", ProfileBackend.getCached().profile.coin);
        // The id goes out as submitted_id followed by "-1" here, with automated true; the manual
        // submission in a later test, with automated false, sends the bare "78".
        assertEquals(Collections.singletonList("gigs_task_id_receiver:77-1"), received);
        assertTrue(activity.isFinishing());
    }

    // ---- rules: the gigs_result parse, edit mode, bad data ----

    @Test
    public void ownGigHidesTheRewardAndItsMenuReloadsInEditModeWithTheHeaders() {
        // With no gigs_link extra the fragment falls back to Link.GIGS_TASK_URL; compare the edit
        // reload below, where tid=9 is put in front of app_sc.
        open(null, 0);
        assertEquals(Link.GIGS_TASK_URL + "&app_sc=0", shadowOf(web).getLastLoadedUrl());

        pageFinishesWith("{\"title\":\"My gig\",\"task_id\":9,\"coin\":300}");
        View root = fragment.getView();
        assertEquals("My gig", ((TextView) root.findViewById(R.id.title)).getText().toString());
        // The reward stays hidden although coin is 300, whereas the first test, with task_id 0,
        // shows it.
        assertEquals(View.GONE, root.findViewById(R.id.coin_container).getVisibility());

        // The edit item reloads with the task_id of the last result (9) and adds App-Key and
        // App-Hash headers.
        shadowOf(activity).clickMenuItem(R.id.menu_gigs_edit);
        assertEquals(Link.GIGS_TASK_URL + "tid=9&app_sc=0", shadowOf(web).getLastLoadedUrl());
        assertEquals(NoticeBackend.getCached().app_key, shadowOf(web).getLastAdditionalHttpHeaders().get("App-Key"));
        // Only the presence of App-Hash is checked, not its value.
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().containsKey("App-Hash"));
        // Unlike a submission, editing leaves the activity open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void manualSubmissionSendsThePlainIdAndAnAutomatedStepAsksForARefresh() {
        open(server.baseUrl() + "gigs/task/?tid=6", 6);
        shadowOf(web).setCanGoBack(true);
        // An automated result without submitted_id sends only the refresh broadcast and keeps the
        // activity open.
        pageFinishesWith("{\"title\":\"Step 2\",\"automated\":true}");
        assertEquals(Collections.singletonList("gigs_force_refresh_receiver:null"), received);
        assertFalse(activity.isFinishing());

        // automated false with submitted_id 78 sends the bare id and closes the activity.
        pageFinishesWith("{\"title\":\"Done\",\"submitted_id\":\"78\",\"automated\":false}");
        assertEquals(Arrays.asList("gigs_force_refresh_receiver:null", "gigs_task_id_receiver:78"), received);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void badPageDataIsLoggedNotACrash() {
        open(server.baseUrl() + "gigs/task/?tid=7", 7);
        // Clears earlier log entries so the count at the end covers only the two bad results.
        ShadowLog.clear();
        // The text undefined, which JavaScript yields when concatenating an unset gigs_result, is
        // logged and leaves the activity open.
        pageFinishesWith("undefined");
        assertFalse(activity.isFinishing());

        // Truncated JSON is logged too, yet this result closes the activity without sending any
        // broadcast.
        pageFinishesWith("{\"title\":");
        assertTrue(received.isEmpty());
        assertTrue(activity.isFinishing());
        // Exactly one error line tagged torvito per bad result, each starting with the fragment's
        // name.
        assertEquals(2, ShadowLog.getLogsForTag("torvito").stream().filter(l -> l.msg.startsWith("error: GigsWebViewFragment")).count());
    }

    @Test
    public void popUpFromThePageShowsItsMessage() throws InterruptedException {
        open(null, 0);
        // The fragment registers its bridge under the JavaScript name gigs.
        GigsWebViewFragment.GigsJavascriptInterface bridge =
                (GigsWebViewFragment.GigsJavascriptInterface) shadowOf(web).getJavascriptInterface("gigs");
        fromPage(() -> bridge.popUp("Saved"));
        // The dialog is looked up only after the main looper idles.
        ShadowLooper.idleMainLooper();
        assertEquals("Saved", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    // ---- helpers ----

    private void open(String link, int id) {
        // gigs_id is always put; gigs_link only when given, so passing null exercises the fallback
        // URL.
        Intent intent = new Intent(context, WebviewActivity.class)
                .putExtra("webview.type.page", "gigs_page")
                .putExtra("gigs_id", id);
        if (link != null) {
            intent.putExtra("gigs_link", link);
        }
        activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        // The fragment is found under the same tag as the page type extra.
        fragment = (GigsWebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("gigs_page");
        web = fragment.getView().findViewById(R.id.web);
        // pageUrl is taken now, before pageFinishesWith's javascript: loads replace the last
        // loaded URL.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        pageUrl = web.getUrl();
    }

    /** The page finishes loading; its gigs_result comes back through the alert channel. */
    private void pageFinishesWith(String value) {
        // onPageFinished must make the fragment load a script returning 'N|' + gigs_result;
        // otherwise the assertion below fails with that script as its message.
        shadowOf(web).getWebViewClient().onPageFinished(web, pageUrl);
        String js = shadowOf(web).getLastLoadedUrl();
        // Example: a script containing return '3|' + gigs_result with value {"a":1} gives the
        // alert message 3|{"a":1}, the string the page itself would have produced.
        Matcher matcher = Pattern.compile("return '(\\d+)\\|' \\+ gigs_result").matcher(js);
        assertTrue(js, matcher.find());
        // The alert goes straight to the chrome client with a JsResult whose callback does
        // nothing, instead of running any JavaScript.
        shadowOf(web).getWebChromeClient().onJsAlert(web, pageUrl, matcher.group(1) + "|" + value, new JsResult(r -> { }));
        // Runs whatever the fragment posted to the main thread before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
