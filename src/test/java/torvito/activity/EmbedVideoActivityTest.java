/*
 * Drives the watch-to-earn screens against a local AppServer that hands out queued videos and
 * records gigs and requests, while the main looper's clock is moved on by hand. Each test queues
 * videos with server.addVideo, builds an activity, and calls playing() to wait until a page has
 * loaded a video URL and its player is PLAYING. seconds() then moves the clock so the skip
 * countdown runs, and server.advance is given the watch length before verification is expected.
 * waitUntil runs only looper work already due, without moving the clock, so it is used for results
 * of background calls. tap() plays a RippleView animation to its end so that its click listener
 * fires.
 */
package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.andexert.library.RippleView;
import com.moo.joy.apollo.R;
import com.video.player.PlayerConstants.PlayerError;
import com.video.player.PlayerConstants.PlayerState;
import com.video.player.VideoPlayer;
import com.video.player.VideoPlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.app.AppServer;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.util.SharedPreferencesUtil;

/** Watch-to-earn: EmbedVideoActivity / EmbedDoubleVideoActivity on the player stand-in and the app server. */
@RunWith(RobolectricTestRunner.class)
public class EmbedVideoActivityTest {

    private AppServer server;

    @Before
    public void setUp() throws ReflectiveOperationException, IOException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-video");
        server = new AppServer().start();
        Link.setBaseUrl(server.baseUrl());
        // The notice must be cached before any screen is built, because playing() relies on the
        // notice's 5 s start delay.
        assertTrue(new NoticeBackend().fetch().isSuccess());
        // Animations end at once (as with the device's animator duration scale at 0), so that the
        // choreographer does not move the clock on through the skip bar's 3 s animations.
        ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void watchedVideoIsVerifiedPaidAndSkipPlaysTheNext() {
        // The first number is the seconds to watch (3 shows "Skip in 2s" after 1 s), and the
        // second number is the coins paid (5 becomes watched.earned).
        server.addVideo("v1", "youtube", "https://video.example/v1", 3, 5, 0);
        server.addVideo("v2", "youtube", "https://video.example/v2", 3, 5, 0);
        EmbedVideoActivity activity = Robolectric.buildActivity(EmbedVideoActivity.class).setup().get();
        VideoPlayer player = playing(activity, 0, "https://video.example/v1");

        Button skip = activity.findViewById(R.id.skip_button);
        // One second into a 3 s watch leaves 2 s on the countdown.
        seconds(1);
        assertEquals("Skip in 2s", skip.getText().toString());
        // The server is moved on by the full 3 s before the countdown ends. The label turns to
        // "Skip" only after the background verify answers, so the test waits for it rather than
        // asserting at once.
        server.advance(3);
        seconds(2);
        waitUntil(() -> "Skip".contentEquals(skip.getText()));

        AppServer.Gig watched = server.gigs().get(0);
        assertTrue(watched.done);
        assertEquals(5, watched.earned);
        // The coin label shows the same 5 that the server recorded as earned.
        assertEquals("5", ((TextView) activity.findViewById(R.id.skip_coin)).getText().toString());
        tap(activity.findViewById(R.id.skip_container));
        // The 11 s cover the gap between the tap and the next video playing.
        seconds(11);
        assertEquals("v2", player.getVideoId());
        assertEquals(PlayerState.PLAYING, player.getState());
    }

    @Test
    public void countdownCountsOnlyPlayingSecondsThenVerifiesGidAndTs() {
        server.addVideo("v1", "youtube", "https://video.example/v1", 3, 5, 0);
        EmbedVideoActivity activity = Robolectric.buildActivity(EmbedVideoActivity.class).setup().get();
        VideoPlayer player = playing(activity, 0, "https://video.example/v1");
        Button skip = activity.findViewById(R.id.skip_button);

        // One playing second, then five paused seconds: the label still reads 2s and no verify has
        // been sent, so paused time does not count.
        seconds(1);
        player.setState(PlayerState.PAUSED);
        seconds(5);
        assertEquals("Skip in 2s", skip.getText().toString());
        assertTrue(requests("/api/gigs/video/verify").isEmpty());

        player.setState(PlayerState.PLAYING);
        // The next playing second brings the countdown down from 2s to 1s.
        seconds(1);
        assertEquals("Skip in 1s", skip.getText().toString());
        server.advance(3);
        seconds(1);
        // With the server moved on by 3 s, the last second ends the countdown and starts the
        // background verify.
        waitUntil(() -> !requests("/api/gigs/video/verify").isEmpty());
        AppServer.Gig gig = server.gigs().get(0);
        AppServer.Request verify = requests("/api/gigs/video/verify").get(0);
        // The gig's gid is sent under the form key "tid", and its ts is sent as a decimal string.
        assertEquals(gig.gid, verify.form.get("tid"));
        assertEquals(String.valueOf(gig.ts), verify.form.get("ts"));
        // The server marks the gig done only after it handles the verify, so the test waits for
        // that.
        waitUntil(() -> gig.done);
    }

    @Test
    public void playerErrorsAreReportedWithTheirCodesAndStopCloses() {
        server.addVideo("v1", "youtube", "https://video.example/v1", 30, 5, 0);
        server.addVideo("live", "youtube_live", "https://video.example/live", 30, 5, 0);
        server.addVideo("v3", "youtube", "https://video.example/v3", 30, 5, 0);
        EmbedVideoActivity activity = Robolectric.buildActivity(EmbedVideoActivity.class).setup().get();
        VideoPlayer player = playing(activity, 0, "https://video.example/v1");

        // A missing video is reported on gig 0 with code "100", and the page moves on to the next
        // queued video, the live one.
        player.reportError(PlayerError.VIDEO_NOT_FOUND);
        playing(activity, 0, "https://video.example/live");
        assertEquals("100", server.gigs().get(0).reported);
        // A live stream that ends has gone offline; the screen waits for the next video.
        player.setState(PlayerState.ENDED);
        View stop = activity.findViewById(R.id.stop_button);
        assertEquals(View.VISIBLE, stop.getVisibility());
        // Stopping reports the live gig, gig 1, as "102" in the background after the activity is
        // already finishing, so the check waits for it.
        stop.performClick();
        assertTrue(activity.isFinishing());
        waitUntil(() -> "102".equals(server.gigs().get(1).reported));
    }

    @Test
    public void skipNowAsksOnceWhenDontShowAgainIsTicked() {
        // The 400 s watches keep the countdown running, so the open button offers "Skip now"
        // instead of a finished skip.
        server.addVideo("long1", "youtube", "https://video.example/long1", 400, 5, 0);
        server.addVideo("long2", "youtube", "https://video.example/long2", 400, 5, 0);
        server.addVideo("v3", "youtube", "https://video.example/v3", 30, 5, 0);
        EmbedVideoActivity activity = Robolectric.buildActivity(EmbedVideoActivity.class).setup().get();
        VideoPlayer player = playing(activity, 0, "https://video.example/long1");
        seconds(1);

        Button open = activity.findViewById(R.id.open_button);
        assertEquals("Skip now", open.getText().toString());
        tap(activity.findViewById(R.id.open_container));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.skip)).setChecked(true);
        // The checkbox is ticked before confirming, so the choice is stored and the later skip
        // does not ask again.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // the next video starts some seconds after its answer reaches the page, however late that is
        waitUntil(() -> {
            // The clock must move inside the wait, because the next video's start delay runs on
            // the looper clock after an answer whose arrival time is unknown.
            seconds(1);
            return "long2".equals(player.getVideoId());
        });
        // A skipped gig pays nothing.
        assertTrue(server.gigs().get(0).skipped);
        assertEquals(0, server.gigs().get(0).earned);

        seconds(1);
        tap(activity.findViewById(R.id.open_container));
        // No new dialog was built: the latest dialog is still the first one, yet the second gig is
        // skipped.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        waitUntil(() -> server.gigs().get(1).skipped);
    }

    @Test
    public void autoSkipSwitchLoadsTheNextVideoWithoutATap() {
        server.addVideo("v1", "youtube", "https://video.example/v1", 2, 5, 0);
        server.addVideo("v2", "youtube", "https://video.example/v2", 2, 5, 0);
        EmbedVideoActivity activity = Robolectric.buildActivity(EmbedVideoActivity.class).setup().get();
        VideoPlayer player = playing(activity, 0, "https://video.example/v1");
        // The switch stores yt_is_auto_skip as true in the app's preferences.
        activity.findViewById(R.id.yt_auto_skip).performClick();
        assertTrue(new SharedPreferencesUtil(activity).getBoolean("yt_is_auto_skip", false));

        server.advance(2);
        seconds(2);
        // When the 2 s watch ends with auto skip on, the player unloads (its video id becomes
        // null) without a tap, and 11 s later v2 plays.
        waitUntil(() -> player.getVideoId() == null);
        seconds(11);
        assertEquals("v2", player.getVideoId());
        assertEquals(PlayerState.PLAYING, player.getState());
    }

    @Test
    public void twoPagesShareOneSoundAndExcludeEachOthersVideos() {
        server.addVideo("a", "youtube", "https://video.example/a", 30, 5, 0);
        server.addVideo("b", "youtube", "https://video.example/b", 30, 5, 0);
        server.addVideo("c", "youtube", "https://video.example/c", 30, 5, 0);
        EmbedDoubleVideoActivity activity = Robolectric.buildActivity(EmbedDoubleVideoActivity.class).setup().get();
        // Both pages start on the first queued video, "a".
        VideoPlayer top = playing(activity, 0, "https://video.example/a");
        VideoPlayer bottom = playing(activity, 1, "https://video.example/a");

        // Exactly one of the two players has sound.
        assertNotEquals(top.isMuted(), bottom.isMuted());
        VideoPlayer silent = top.isMuted() ? top : bottom;
        // Tapping the muted page's volume control gives it the sound and mutes the other page.
        tap(page(activity, silent == top ? 0 : 1).findViewById(R.id.volume_container));
        assertFalse(silent.isMuted());
        assertTrue((silent == top ? bottom : top).isMuted());

        top.reportError(PlayerError.VIDEO_NOT_FOUND);
        playing(activity, 0, "https://video.example/b");
        // Gigs 0 and 1 are video "a" on each page, so gig 2 is the top page's "b".
        String gidB = server.gigs().get(2).gid;
        assertEquals(List.of(gidB), activity.getExcludeGids());

        bottom.reportError(PlayerError.VIDEO_NOT_FOUND);
        playing(activity, 1, "https://video.example/c");
        // The bottom page's report, the second report request, passes b's gid as exclude_gid, so
        // it is given "c" rather than "b".
        assertEquals(gidB, requests("/api/gigs/video/report").get(1).form.get("exclude_gid"));
        assertEquals("c", bottom.getVideoId());
        // The excluded gids grow in order: b first, then c's gid (gig 3).
        assertEquals(List.of(gidB, server.gigs().get(3).gid), activity.getExcludeGids());
    }

    @Test
    public void noVideoLeftClosesTheScreen() {
        EmbedDoubleVideoActivity activity = Robolectric.buildActivity(EmbedDoubleVideoActivity.class).setup().get();
        // With no videos queued, the activity finishes by itself after a toast, with both pages
        // hidden.
        waitUntil(activity::isFinishing);
        assertEquals("No more videos right now.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.video_page_0).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.video_page_1).getVisibility());
    }

    private List<AppServer.Request> requests(String path) {
        // Keeps arrival order and matches the path exactly, so the index used in a test is its
        // position among that path's requests.
        List<AppServer.Request> found = new ArrayList<>();
        for (AppServer.Request request : server.requests()) {
            if (request.path.equals(path)) found.add(request);
        }
        return found;
    }

    private static View page(EmbedDoubleVideoActivity activity, int page) {
        return activity.findViewById(page == 0 ? R.id.video_page_0 : R.id.video_page_1);
    }

    /** Waits for the page to load the video's url, then for its player to start it after the notice's 5 s. */
    static VideoPlayer playing(EmbedDoubleVideoActivity activity, int page, String url) {
        VideoPlayerView view = page(activity, page).findViewById(R.id.player);
        // Loading the URL happens after background calls, so the wait does not move the clock; the
        // 5 s start delay is then run on the clock.
        waitUntil(() -> url.equals(view.getUrl()));
        seconds(5);
        assertEquals(PlayerState.PLAYING, view.getPlayer().getState());
        return view.getPlayer();
    }

    /** Lets the main looper's clock run on. */
    static void seconds(int seconds) {
        // The clock moves on by the given span, and every task due within it runs.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** A tap on a RippleView: its listener is told once the ripple has been drawn out. */
    static void tap(View ripple) {
        ((RippleView) ripple).animateRipple(1, 1);
        // The small bitmap canvas gives draw() a target. Each of the 200 draws moves the ripple on
        // by a frame until it ends and notifies its listener, and the idle call runs any work the
        // listener posted.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 200; i++) {
            ripple.draw(canvas);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the background calls, running what the main looper has due without moving its clock. */
    static void waitUntil(BooleanSupplier condition) {
        // The 10 s limit is wall-clock time, and the 20 ms sleep lets background threads run
        // between looper passes.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
