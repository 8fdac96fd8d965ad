/*
 * Robolectric tests that open WebviewActivity on the custom embed and fame-is-police page types,
 * and also VideoWebViewActivity and PassiveVideoActivity, all against a local stub AppServer.
 * Before each test, setUp fixes the device id, starts the server, points Link at it and fetches
 * the notice, and that fetch must succeed before any page opens. The tests drive each activity
 * through its lifecycle controller and then read the results off Robolectric shadows: the
 * WebView's loads and bridges, toasts, dialogs and started intents. The page helper builds the
 * WebviewActivity intent, and waitUntil, tap and playing are reused from EmbedVideoActivityTest.
 */
package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torvito.activity.EmbedVideoActivityTest.playing;
import static torvito.activity.EmbedVideoActivityTest.tap;
import static torvito.activity.EmbedVideoActivityTest.waitUntil;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;

import stubs.app.AppServer;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.fragment.CustomEmbedWebViewFragment;

/** The custom embed video page, the fame-is-police page, VideoWebViewActivity and PassiveVideoActivity. */
@RunWith(RobolectricTestRunner.class)
public class VideoPagesTest {

    private AppServer server;

    @Before
    public void setUp() throws IOException {
        // Fixes Settings.Secure.ANDROID_ID to a value known to this class before any activity or
        // backend reads it.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-video");
        server = new AppServer().start();
        // Link's base url is set statically, so each test points it at the server it has just
        // started.
        Link.setBaseUrl(server.baseUrl());
        // A failed notice fetch stops the test here rather than inside a page that expects the
        // notice.
        assertTrue(new NoticeBackend().fetch().isSuccess());
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so the previous one is stopped here.
        server.stop();
    }

    @Test
    public void customEmbedPageLoadsTheVideoHtmlPausesPlaysAndFinishes() {
        // The video registered here is the one that the page url below asks the server for, and
        // the asserts that follow expect its mp4 url.
        server.addVideo("e1", "custom", "https://video.example/e1.mp4", 30, 5, 0).html = true;
        // WebviewActivity adds the page fragment under its type string, which is why the lookup
        // below uses the same tag.
        ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class,
                page("custom_embed_video_page").putExtra("url", server.baseUrl() + "api/gigs/video?video_category=0")).setup();
        WebviewActivity activity = controller.get();
        WebView web = activity.getSupportFragmentManager().findFragmentByTag("custom_embed_video_page").getView().findViewById(R.id.web);
        ShadowWebView shadow = shadowOf(web);
        // The HTML is loaded only after a round trip to the server, so the test waits until the
        // shadow has recorded a loadDataWithBaseURL call.
        waitUntil(() -> shadow.getLastLoadDataWithBaseURL() != null);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The page uses the video url both as the base url and as the src of a video element in
        // the loaded HTML.
        assertEquals("https://video.example/e1.mp4", shadow.getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("<video src=\"https://video.example/e1.mp4\""));
        // On pause and on resume, the page drives its player by loading a javascript: url, and
        // idling the main looper runs that posted load before each check.
        controller.pause();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:pauseVideo()", shadow.getLastLoadedUrl());
        controller.resume();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:playVideo()", shadow.getLastLoadedUrl());

        ((CustomEmbedWebViewFragment.OtherWebViewJavascriptInterface) shadow.getJavascriptInterface("PlayerBridge")).onFinish();
        // Calling the bridge's onFinish, as the page's script would, must finish the hosting
        // activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fameIsPolicePageTakesAVideoUrlAndOpensTheVideos() {
        // This page type opens without any url extra.
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, page("fame_is_police_page")).setup().get();
        activity.findViewById(R.id.add_video).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.input)).setText("not a url");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("Input must be valid network url.", ShadowToast.getTextOfLatestToast());
        // Rejected input shows a toast and still dismisses the dialog, so the next attempt has to
        // open it again.
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.add_video).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.input)).setText("https://video.example/mine");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("Your video will be added to the list shortly!", ShadowToast.getTextOfLatestToast());

        // getNextStartedActivity returns the intent the tap produced without launching it.
        tap(activity.findViewById(R.id.watch_video_container));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmbedVideoActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void videoWebViewPlaysTheUrlItIsGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoWebViewActivity.class)
                .putExtra("videoWebviewActivity_video_url", "https://video.example/clip");
        VideoWebViewActivity activity = Robolectric.buildActivity(VideoWebViewActivity.class, intent).setup().get();
        assertEquals("https://video.example/clip", shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void passiveVideoPlaysTheBackendsVideos() {
        server.addVideo("p1", "youtube", "https://video.example/p1", 30, 5, 0);
        PassiveVideoActivity activity = Robolectric.buildActivity(PassiveVideoActivity.class).setup().get();
        // The helper from EmbedVideoActivityTest hands back the player showing that url at index
        // 0, and its id must match the video registered on the server.
        assertEquals("p1", playing(activity, 0, "https://video.example/p1").getVideoId());
    }

    /**
     * Builds the WebviewActivity intent with only the page-type extra set.
     */
    private static Intent page(String type) {
        return new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class).putExtra("webview.type.page", type);
    }
}
