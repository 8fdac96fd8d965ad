/*
 * Tests the auto-redirect page, which WebviewActivity opens for "auto_redirect_page". The page
 * loads a visit url from the stub server, counts down once the page reports it has loaded,
 * verifies the visit with the server and then loads the next page. A touch on the page holds back
 * the automatic move: the fab becomes clickable, and the next page or the retry dialog waits for
 * it. A verify sent before the server's watch time has passed fails and shows a retry dialog,
 * whose button finishes the activity. The helpers drive the fragment through the WebView shadow
 * and its views; server.advance moves the server's clock, while ShadowLooper moves the app's.
 */
package torvito.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torvito.AppTestSupport.waitUntil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.moo.joy.apollo.R;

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

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import stubs.app.AppServer;
import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;

/** Auto-redirect pages from the backend, watched for their time, verified, then the next one. */
@RunWith(RobolectricTestRunner.class)
public class AutoRedirectWebViewFragmentTest {

    private AppServer server;
    private ActivityController<WebviewActivity> controller;
    private WebviewActivity activity;
    private WebView web;

    @Before
    public void setUp() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-redirect");
        server = new AppServer().start();
        Link.setBaseUrl(server.baseUrl());
        assertTrue(new NoticeBackend().fetch().isSuccess());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pageIsWatchedVerifiedAndFollowedByTheNext() {
        server.addPage(null, 30, 10, false);
        // Two pages are queued so that a successful verify shows up as the move to the second.
        server.addPage(null, 30, 20, false);
        open();
        assertEquals(server.baseUrl() + "visit/1", web.getUrl());
        // The first visit is requested with an App-Key header taken from the cached notice.
        assertEquals(NoticeBackend.getCached().app_key, shadowOf(web).getLastAdditionalHttpHeaders().get("App-Key"));

        // The shadow WebView does not report loads itself, so the test calls the client's
        // onPageFinished to start the countdown.
        pageFinished();
        // The server's clock is advanced past the watch time so the verify succeeds, and the
        // looper runs 31 seconds, one more than the watch time, so the countdown ends.
        server.advance(30);
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        waitUntil(() -> (server.baseUrl() + "visit/2").equals(web.getUrl()));

        AppServer.Gig watched = server.gigs().get(0);
        AppServer.Request verify = lastRequest("/api/gigs/redirect/verify");
        // The verify form sends the watched gig's gid as tid and its ts value.
        assertEquals(watched.gid, verify.form.get("tid"));
        assertEquals(String.valueOf(watched.ts), verify.form.get("ts"));
        assertEquals(10, watched.profile.coins);
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- rules: countdown after load, verify path, touched page, retry dialog ----

    @Test
    public void countdownStartsOnlyOnceThePageHasLoaded() {
        server.addPage(null, 3, 10, false);
        open();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Five seconds pass with no load reported: the countdown stays empty and no verify is
        // sent.
        assertEquals("", countdown());
        assertEquals(0, server.requests().stream().filter(r -> r.path.endsWith("/verify")).count());

        pageFinished();
        // For this 3-second page, the countdown reads "2s" right after the load and "1s" one
        // second later.
        assertEquals("2s", countdown());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("1s", countdown());
    }

    @Test
    public void touchedPageWaitsForTheNextButtonAndAFailedVerifyForARetry() throws InterruptedException {
        server.addPage(null, 30, 10, false);
        server.addPage(null, 30, 20, false);
        open();
        pageFinished();
        // A touch before the time runs out means that, once verified, the page stays on visit/1
        // even 3 seconds later and waits for the fab.
        touch();
        server.advance(30);
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        waitUntil(() -> fab().isClickable());
        assertEquals(10, server.gigs().get(0).profile.coins);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(server.baseUrl() + "visit/1", web.getUrl());

        fab().performClick();
        waitUntil(() -> (server.baseUrl() + "visit/2").equals(web.getUrl()));

        // too early: the verify fails; the dialog waits for the button too
        pageFinished();
        touch();
        // The server's clock is not advanced this time, so the verify reaches it too early.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        waitUntil(() -> fab().isClickable());
        // Two verifies so far, one per page, and no dialog until the fab is pressed.
        assertEquals(2, server.requests().stream().filter(r -> r.path.endsWith("/verify")).count());
        assertNull(ShadowDialog.getLatestDialog());
        // back on the screen while the retry waits: the count is over, no second verify
        controller.pause().resume();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Two seconds of looper time plus half a second of real time give any second verify a
        // chance to reach the server before the count is checked.
        Thread.sleep(500);
        assertEquals(2, server.requests().stream().filter(r -> r.path.endsWith("/verify")).count());
        fab().performClick();
        assertRetryDialogCloses();
    }

    @Test
    public void verifyBeforeTheWatchTimeShowsTheRetryDialog() {
        server.addPage(null, 30, 10, false);
        server.addPage(null, 30, 20, false);
        open();
        pageFinished();
        // Without a touch or a server advance, the early verify shows the retry dialog straight
        // away; the gig stays undone and the page stays on visit/1.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertFalse(server.gigs().get(0).done);
        assertEquals(server.baseUrl() + "visit/1", web.getUrl());
        assertRetryDialogCloses();
    }

    // ---- helpers ----

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("webview.type.page", "auto_redirect_page");
        controller = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.web);
        // The first visit url is set only after the fragment's backend call, so open waits for it.
        waitUntil(() -> web.getUrl() != null);
    }

    private void pageFinished() {
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        ShadowLooper.idleMainLooper();
    }

    private void touch() {
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) is enough for the page to count as touched.
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private View fab() {
        return activity.findViewById(R.id.fab);
    }

    private String countdown() {
        return ((TextView) activity.findViewById(R.id.fab_countdown)).getText().toString();
    }

    private void assertRetryDialogCloses() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The retry dialog must show the no_page_retry text, and its positive button finishes the
        // activity.
        assertEquals(activity.getString(R.string.no_page_retry),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the last request whose path matches exactly, or null if there is none.
     */
    private AppServer.Request lastRequest(String path) {
        AppServer.Request last = null;
        for (AppServer.Request request : server.requests()) {
            if (request.path.equals(path)) last = request;
        }
        return last;
    }
}
