/*
 * Robolectric tests for the web page fragment and the JavaScript interface it registers as
 * "webview". Each test opens WebviewActivity against a local AppServer (one test uses a plain
 * AppCompatActivity hosting ProfilePlayTabFragment) and calls the bridge methods the way a page
 * would. Results are read from Robolectric shadow state: the last loaded URL (also how javascript:
 * callbacks show up), the next started intent, the latest dialog, fragments found by tag, toasts
 * and snackbars. open or bind must run before the bridge is used. The helpers idle the main looper
 * before reading, because much of the bridge's work is posted to the main thread.
 */
package torvito.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torvito.AppTestSupport.waitUntil;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.moo.joy.apollo.R;
import com.synevik.library.core.SyneVikInitProvider;
import com.synevik.library.screens.support_screen.SyneVikChatActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import stubs.app.AppServer;
import torvito.AppTestSupport;
import torvito.activity.EmbedVideoActivity;
import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

/** A page's load and its JS bridge ("webview"), as the page calls it, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ExtendWebViewFragmentTest {

    private AppServer server;
    /**
     * The page URL most tests load, set per test from the server's base URL.
     */
    private String page;
    /**
     * Kept so a test can drive the activity lifecycle, as controller.pause().resume() does.
     */
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity activity;
    private WebView web;
    /**
     * Bridge object taken from the WebView that bind last found; rebinding replaces it.
     */
    private ExtendWebViewFragment.CustomJavascriptInterface bridge;

    @Before
    public void setUp() throws IOException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-bridge");
        server = new AppServer().start();
        Link.setBaseUrl(server.baseUrl());
        page = server.baseUrl() + "page/?ty=offers";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Extras are read as key/value pairs: open("spin_page", "spin_url", page) puts spin_url=page.
     * An odd count makes extras[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private void open(String type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("webview.type.page", type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        controller = Robolectric.buildActivity(WebviewActivity.class, intent).setup();
        bind(controller);
    }

    private void bind(ActivityController<? extends AppCompatActivity> controller) {
        activity = controller.get();
        web = activity.findViewById(R.id.web);
        // Waits until the fragment has issued its first load, then reads the interface it
        // registered.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        bridge = (ExtendWebViewFragment.CustomJavascriptInterface) shadowOf(web).getJavascriptInterface("webview");
    }

    private String lastJs() {
        // Bridge callbacks reach the page as javascript: URLs, so the last loaded URL shows the
        // most recent callback once posted work has run.
        ShadowLooper.idleMainLooper();
        return shadowOf(web).getLastLoadedUrl();
    }

    private Intent nextStarted() {
        ShadowLooper.idleMainLooper();
        // Returns null when nothing was started; each call takes the intent it returns off the
        // queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void pageFinished() {
        // Always reports page as the finished URL, whatever the WebView loaded last.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
    }

    /** The template dialog the page asked for, if one shows; it is closed again. */
    private boolean templateShown() {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_template");
        // With no fragment under the tag, no template dialog was shown since the last check.
        if (dialog == null) return false;
        dialog.dismiss();
        // Dismissal is committed right away so the tag is free; otherwise the next check would
        // find the old dialog and report true.
        activity.getSupportFragmentManager().executePendingTransactions();
        return true;
    }

    private static void saveProfile(String coin) {
        // Coin is stored as the given text, commas included (such as "1,500"); the profile id 42
        // later shows up as ref=42 in the share text.
        ProfileBackend.save("{\"profile\":{\"id\":\"42\",\"coin\":\"" + coin + "\",\"gems\":\"0\"}}", 42);
    }

    // ---- page load ----

    @Test
    public void pageLoadsWithTheAppHeadersAndShowsRetryWhenOffline() {
        open("other_page", "other_url", page);
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // The cached notice supplies the App-Key header sent with the page request.
        assertNotNull(NoticeBackend.getCached().app_key);
        assertEquals(NoticeBackend.getCached().app_key, headers.get("App-Key"));
        assertEquals(Utils.getAppHash(), headers.get("App-Hash"));
        assertEquals("com.android.browser", headers.get("X-Requested-With"));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network counts as offline, so finishing the page swaps the WebView for the
        // error view.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pageFinished();
        View error = activity.findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(ResourcesUtil.getString(R.string.connection_problem),
                ((TextView) activity.findViewById(R.id.error_label)).getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, error.getVisibility());
        // The headers map is compared by identity, so the wait ends once a new load has recorded a
        // new map.
        waitUntil(() -> shadowOf(web).getLastAdditionalHttpHeaders() != headers);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());

        // pull to refresh
        ((ExtendWebViewFragment) activity.getSupportFragmentManager().findFragmentByTag("other_page")).onRefresh();
        ShadowLooper.idleMainLooper();
        // Pull-to-refresh reloads the current page, exactly once here, instead of loading a new
        // URL.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void linksInsideThePageKeepTheHeadersButShortLinksAndTermsOpenOutside() {
        saveProfile("0");
        open("other_page", "other_url", page);
        String next = server.baseUrl() + "page/?ty=next";
        String terms = server.baseUrl() + "page/?ty=tos";
        // The terms link is read from the cached profile, so it is set after the profile is saved
        // and the page is open.
        ProfileBackend.getCached().tos = terms;
        // An in-site link is handled inside the WebView: the client returns true and loads the
        // link itself with the app headers, and no activity starts.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
        assertEquals(Utils.getAppHash(), shadowOf(web).getLastAdditionalHttpHeaders().get("App-Hash"));
        assertNull(nextStarted());

        for (String outside : new String[]{"http://short.example/abc", terms}) {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, outside);
            // A short link and the terms link each start an ACTION_VIEW intent with that URI.
            assertEquals(Uri.parse(outside), nextStarted().getData());
        }
        // The outside links leave the WebView's URL unchanged.
        assertEquals(next, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void userAgentDropsTheWebViewMarkAndPinsTheChromeVersion() {
        open("other_page", "other_url", page);
        web.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 15; Pixel 8; wv) AppleWebKit/537.36"
                + " (KHTML, like Gecko) Version/4.0 Chrome/120.0.6099.43 Mobile Safari/537.36");
        WebviewFragment fragment = (WebviewFragment) activity.getSupportFragmentManager().findFragmentByTag("other_page");
        // Building LinkWebViewClient rewrites the WebView's user agent. In the example, "; wv" is
        // removed and Chrome/120.0.6099.43 becomes Chrome/70.0.3538.80, while the rest stays as it
        // was.
        fragment.new LinkWebViewClient(fragment.getView(), page, "ua");
        assertEquals("Mozilla/5.0 (Linux; Android 15; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0"
                + " Chrome/70.0.3538.80 Mobile Safari/537.36", web.getSettings().getUserAgentString());
    }

    // ---- opening links ----

    @Test
    public void performClickOpensAppScreensAndOutsideLinks() throws Exception {
        open("other_page", "other_url", page);
        // A cashout link with ty=moolocker opens WebviewActivity in redeem.type.page mode.
        bridge.performClick("https://app.rewards.example/cashout/?ty=moolocker");
        Intent redeem = nextStarted();
        assertEquals(WebviewActivity.class.getName(), redeem.getComponent().getClassName());
        assertEquals("redeem.type.page", redeem.getStringExtra("webview.type.page"));

        // the started page shows the link it was given
        controller = Robolectric.buildActivity(WebviewActivity.class, redeem).setup();
        bind(controller);
        assertEquals("https://app.rewards.example/cashout/?ty=moolocker", shadowOf(web).getLastLoadedUrl());

        // With a title, a redeem_draw link opens the lucky-draw web page; the link travels in
        // lucky_draw_link.
        bridge.performClick("luckyDraw", "https://app.rewards.example/redeem_draw/?pid=7");
        Intent draw = nextStarted();
        assertEquals("lucky_draw_page", draw.getStringExtra("webview.type.page"));
        assertEquals("https://app.rewards.example/redeem_draw/?pid=7", draw.getStringExtra("lucky_draw_link"));

        bridge.viewImage("https://img.example/1.png");
        assertEquals("https://img.example/1.png", nextStarted().getStringExtra("image_url"));
        bridge.openAutoRedirectPage(true);
        assertEquals("auto_redirect_page", nextStarted().getStringExtra("webview.type.page"));
        bridge.openYoutubeVideo(true);
        Intent video = nextStarted();
        assertEquals(EmbedVideoActivity.class.getName(), video.getComponent().getClassName());
        // openYoutubeVideo passes the page's current URL to EmbedVideoActivity as other_url.
        assertEquals(shadowOf(web).getLastLoadedUrl(), video.getStringExtra("other_url"));
        bridge.openVideo("https://video.example/v", "Clip");
        assertEquals("https://video.example/v", nextStarted().getStringExtra("videoWebviewActivity_video_url"));

        bridge.openLink("https://play.google.com/store/apps/details?id=com.other.app");
        assertEquals(Uri.parse("market://details?id=com.other.app"), nextStarted().getData());

        // no app for the scheme: the link opens in the browser
        ComponentName browser = new ComponentName("com.browser", "com.browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, https);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        bridge.openExternalApp("https://other.example/app", "otherapp://open");
        assertEquals(Uri.parse("https://other.example/app"), nextStarted().getData());
    }

    @Test
    public void routeUrlSendsEachKindOfLinkToItsScreen() {
        open("other_page", "other_url", page);
        String site = "https://app.rewards.example";
        // Row layout: url, title or null, expected activity or null, expected page type, and the
        // extra expected to carry the url. A null activity means an ACTION_VIEW intent for the url
        // itself.
        String[][] cases = {
                // url, title, screen, page type, extra that carries the url
                {"luckyDraw", null, "LuckyDrawActivity", null, null},
                {site + "/redeem_draw/?pid=7", null, "LuckyDrawActivity", null, "other_url"},
                {site + "/redeem_draw/?pid=7", "Draws", "WebviewActivity", "lucky_draw_page", "lucky_draw_link"},
                {site + "/task/?id=3", null, "WebviewActivity", "gigs_page", "gigs_link"},
                {site + "/cashout/", null, "WebviewActivity", "redeem.type.page", "tracking_url"},
                {site + "/cashback/?op=affiliate_click", null, null, null, null},
                {site + "/games/?play=1", null, "WebviewActivity", "spin_page", "spin_url"},
                {site + "/help?ty=faq", null, "WebviewActivity", "faq.page", "tracking_url"},
                {"https://www.uploads.example/rewards/", null, "WebviewActivity", "other_page", "tracking_url"},
                {"https://news.example/", null, null, null, null},
        };
        for (String[] c : cases) {
            // A null title calls the one-argument performClick; otherwise the title is passed as
            // well.
            if (c[1] == null) bridge.performClick(c[0]);
            else bridge.performClick(c[0], c[1]);
            Intent intent = nextStarted();
            if (c[2] == null) {
                assertEquals(c[0], Intent.ACTION_VIEW, intent.getAction());
                assertEquals(c[0], Uri.parse(c[0]), intent.getData());
                continue;
            }
            assertEquals(c[0], "torvito.activity." + c[2], intent.getComponent().getClassName());
            assertEquals(c[0], c[3], intent.getStringExtra("webview.type.page"));
            // Where a carrier extra is listed, it holds the clicked url unchanged, for example
            // gigs_link for a task link.
            if (c[4] != null) assertEquals(c[0], c[0], intent.getStringExtra(c[4]));
            // The title extra mirrors the title passed in, so it is null for every one-argument
            // click.
            assertEquals(c[0], c[1], intent.getStringExtra("extendWebViewFragment.title"));
        }

        // the no-gem titles become a snackbar message; a custom user agent is passed on
        bridge.performClickCustomUA(site + "/cashout/", ResourcesUtil.getString(R.string.no_gem_redeem));
        Intent redeem = nextStarted();
        assertEquals(ResourcesUtil.getString(R.string.no_gem_redeem), redeem.getStringExtra("snack_bar_message"));
        assertTrue(redeem.getBooleanExtra("is_webview_custom_ua", false));

        // cashback: the one-time notice first, then the page
        bridge.performClick(site + "/cashback/?id=1", "Shop");
        // The first cashback click starts nothing until the notice dialog is accepted.
        assertNull(nextStarted());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent cashback = nextStarted();
        assertEquals("cashback_page", cashback.getStringExtra("webview.type.page"));
        assertEquals("Shop", cashback.getStringExtra("title"));
        // Once the notice was accepted, a second cashback click starts the page directly with the
        // link in url.
        bridge.performClick(site + "/cashback/?id=2", "Shop");
        assertEquals(site + "/cashback/?id=2", nextStarted().getStringExtra("url"));
    }

    // ---- dialogs ----

    @Test
    public void dialogsAndFeedbackHandTheAnswerBackToThePage() throws Exception {
        open("other_page", "other_url", page);
        // the page's calls come on the bridge thread; their dialogs are built on the main one
        AppTestSupport.fromPage(() -> bridge.confirmDialog("Delete?", "Sure?", "confirmed()"));
        ShadowLooper.idleMainLooper();
        // The positive button runs the JS given to confirmDialog as a javascript: URL.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:confirmed()", lastJs());

        AppTestSupport.fromPage(() -> bridge.prompt("reason"));
        ShadowLooper.idleMainLooper();
        AlertDialog prompt = latestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty input keeps the prompt open; once text is entered, the callback named "reason"
        // gets it as a quoted string argument.
        assertTrue(prompt.isShowing());
        ((EditText) prompt.findViewById(R.id.input)).setText("too far");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:reason(\"too far\")", lastJs());

        bridge.confirmTicket(500, 10, 100, "buy");
        // Before the page has finished loading, confirmTicket shows nothing; the same call after
        // pageFinished shows the dialog, and its positive button calls buy(1).
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("lucky_draw_dialog"));
        pageFinished();
        bridge.confirmTicket(500, 10, 100, "buy");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:buy(1)", lastJs());

        // The JSON describes the dialog: a positive button with text Go, whose js go() runs when
        // it is clicked.
        bridge.showDialog("", "{\"title\":\"News\",\"content\":\"a\\\\nb\",\"positive\":{\"text\":\"Go\",\"js\":\"go()\"}}");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("javascript:go()", lastJs());

        bridge.popUp("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        bridge.showSnackbar("Copied");
        ShadowLooper.idleMainLooper();
        assertEquals("Copied", ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

        AppTestSupport.fromPage(() -> bridge.showCustomLoadingDialog("Wait"));
        ShadowLooper.idleMainLooper();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        AppTestSupport.fromPage(() -> bridge.dismissCustomLoadingDialog());
        ShadowLooper.idleMainLooper();
        // The loading dialog shown from the bridge thread is closed by a later call on that
        // thread.
        assertFalse(loading.isShowing());
    }

    @Test
    public void showDialogIsShownOncePerTagAndAtMostOncePerDelay() {
        open("other_page", "other_url", page);
        String json = "{\"content\":\"Hello\"}";
        // A named tag shows its template once and never again; an empty tag shows it every time.
        bridge.showDialog("welcome", json);
        assertTrue(templateShown());
        bridge.showDialog("welcome", json);
        assertFalse(templateShown());
        bridge.showDialog("", json);
        assertTrue(templateShown());
        bridge.showDialog("", json);
        assertTrue(templateShown());

        // With a delay of 3600, the tag shows again only when its stored daily_TIMESTAMP is older
        // than that. Setting it to now - 3601 makes the gap 3601, which is more than 3600, so the
        // third call shows the dialog.
        bridge.showDialog("daily", json, 3600);
        assertTrue(templateShown());
        bridge.showDialog("daily", json, 3600);
        assertFalse(templateShown());
        new SharedPreferencesUtil(activity).putInt("daily_TIMESTAMP", Utils.getTimestamp() - 3601);
        bridge.showDialog("daily", json, 3600);
        assertTrue(templateShown());
    }

    @Test
    public void callbackListenerRunsThePageJsWhenAnotherScreenTriggersIt() {
        open("other_page", "other_url", page);
        WebView first = web;
        // The listener is created on the first page, and the trigger comes from a second
        // WebviewActivity.
        bridge.createCallbackListener("paid");

        open("redeem.type.page", "tracking_url", page);
        bridge.triggerCallbackListener("onPaid('ok')", "paid");
        ShadowLooper.idleMainLooper();
        // Triggering finishes the second screen and runs onPaid('ok') in the first page's WebView.
        assertTrue(activity.isFinishing());
        assertEquals("javascript:onPaid('ok')", shadowOf(first).getLastLoadedUrl());
    }

    // ---- screenshots, files and the device ----

    @Test
    public void screenshotIsTakenOnceAllowedAndReadBackAsBase64() throws Exception {
        open("other_page", "other_url", page);
        bridge.openScreenshotService("shot1", "com.other.app");
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // A RESULT_OK for the capture request lets the screenshot be taken and stored under the
        // key shot1.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();

        // The read-back is JSON holding the base64 image and its size; after deleteScreenshot the
        // same key returns null.
        JSONObject shot = new JSONObject(bridge.getScreenshotBase64("shot1"));
        assertTrue(Base64.decode(shot.getString("image"), Base64.DEFAULT).length > 0);
        assertTrue(shot.has("size"));
        bridge.deleteScreenshot("shot1");
        assertNull(bridge.getScreenshotBase64("shot1"));
    }

    @Test
    public void galleryPickGoesToThePageAsBase64WithItsSize() throws IOException, InterruptedException {
        open("other_page", "other_url", page);
        File picture = new File(activity.getCacheDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 3 KiB file, so the reported size is 3 * 1024 / 1024 = 3.0, the last argument in
            // the upload callback.
            out.write(new byte[3 * 1024]);
        }
        bridge.openGallery("upload");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        String js = lastJs();
        assertTrue(js, js.startsWith("javascript:upload(\""));
        assertTrue(js, js.endsWith("\",3.0)"));

        // the page's upload-complete stops the spinner
        SwipeRefreshLayout spinner = activity.findViewById(R.id.swipeContainer);
        // The spinner keeps running after the pick until the page reports the upload complete.
        assertTrue(spinner.isRefreshing());
        AppTestSupport.fromPage(() -> bridge.onUploadComplete());
        ShadowLooper.idleMainLooper();
        assertFalse(spinner.isRefreshing());
    }

    @Test
    public void fileChooserAsksForCameraPermissionsThenHandsThePickToThePage() {
        open("gigs_page", "gigs_link", page);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        final Uri[][] picked = {null};
        ValueCallback<Uri[]> callback = value -> picked[0] = value;

        // Without camera permission the chooser is refused (false) and CAMERA is requested.
        assertFalse(chrome.onShowFileChooser(web, callback, null));
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With CAMERA and WRITE_EXTERNAL_STORAGE granted, a chooser starts, and its result is
        // passed to the page's callback.
        assertTrue(chrome.onShowFileChooser(web, callback, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/media/1");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked[0][0]);
    }

    @Test
    public void appUsageInstallCheckTagsHistoryShareAndSupportChat() throws Exception {
        AppOpsManager appOps = (AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE);
        String usage = AppOpsManager.OPSTR_GET_USAGE_STATS;
        shadowOf(appOps).setMode(usage, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(), AppOpsManager.MODE_DEFAULT);
        open("other_page", "other_url", page);
        // Usage access in MODE_DEFAULT reports enabled false.
        assertFalse(new JSONObject(bridge.checkAppUsage("com.other.app")).getBoolean("enabled"));
        bridge.enableAppUsagePermission("usageOn()");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextStarted().getAction());
        shadowOf(appOps).setMode(usage, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Granting access and resuming the activity runs the JS given to enableAppUsagePermission,
        // usageOn().
        controller.pause().resume();
        assertEquals("javascript:usageOn()", lastJs());
        assertTrue(new JSONObject(bridge.checkAppUsage("com.other.app")).getBoolean("enabled"));

        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        shadowOf(activity.getPackageManager()).installPackage(other);
        // The answer depends on whether the package manager knows the package.
        assertTrue(bridge.isInstalled("com.other.app"));
        assertFalse(bridge.isInstalled("com.missing.app"));

        bridge.attachTag("level", "3", "Tagged");
        ShadowLooper.idleMainLooper();
        // attachTag shows its message argument as a snackbar.
        assertEquals("Tagged", ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

        bridge.clearHistory();
        // clearHistory waits for the next finished page, so nothing is cleared until pageFinished.
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        pageFinished();
        assertTrue(shadowOf(web).wasClearHistoryCalled());

        saveProfile("10");
        bridge.performClick("share", "");
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Share opens a chooser whose text carries the saved profile id as ref=42.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("ref=42"));

        Robolectric.setupContentProvider(SyneVikInitProvider.class);  // the chat starts before the app, as on a device
        bridge.callIntercom();
        assertEquals(SyneVikChatActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ---- coins, gems and games ----

    @Test
    public void noGemSendsToCashoutOrLuckyDrawOrOffersAVideo() {
        open("other_page", "other_url", page);
        // The balance picks the outcome: 1,500 goes to cashout with the no-gem snackbar text, and
        // 150 goes to the lucky-draw page.
        saveProfile("1,500");
        bridge.noGem(0);
        Intent redeem = nextStarted();
        assertEquals("redeem.type.page", redeem.getStringExtra("webview.type.page"));
        assertTrue(redeem.getStringExtra("tracking_url").contains("/cashout/"));
        assertEquals(ResourcesUtil.getString(R.string.no_gem_redeem), redeem.getStringExtra("snack_bar_message"));

        saveProfile("150");
        bridge.noGem(0);
        Intent draw = nextStarted();
        assertEquals("lucky_draw_page", draw.getStringExtra("webview.type.page"));
        assertTrue(draw.getStringExtra("lucky_draw_link").contains("/redeem_draw/"));

        saveProfile("5");
        // With a balance of 5, noGem(1) shows no dialog, while noGem(0) opens play_dialog offering
        // a video and starts no activity.
        bridge.noGem(1);
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("play_dialog"));
        bridge.noGem(0);
        ShadowLooper.idleMainLooper();
        DialogFragment play = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("play_dialog");
        assertTrue(play.getArguments().getBoolean("play_dialog_is_video"));
        assertNull(nextStarted());
    }

    @Test
    public void updateGemShowsTheBalanceOnThePlayTabAndRefreshProfileTellsTheApp() {
        saveProfile("0");
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ProfilePlayTabFragment.newInstance(null), "play").commitNow();
        controller = host;
        bind(host);

        // The coin is shown with a thousands comma (1234 becomes "1,234"), and the cached profile
        // takes the same text.
        bridge.updateGem(7, 1234);
        ShadowLooper.idleMainLooper();
        assertEquals("7", ((TextView) activity.findViewById(R.id.gem)).getText().toString());
        assertEquals("1,234", ((TextView) activity.findViewById(R.id.coin)).getText().toString());
        assertEquals("1,234", ProfileBackend.getCached().profile.coin);

        final int[] refreshes = {0};
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes[0]++;
            }
        }, new IntentFilter("force_refresh"));
        // refreshProfile sends the local force_refresh broadcast, counted once by the receiver
        // above.
        bridge.refreshProfile();
        ShadowLooper.idleMainLooper();
        assertEquals(1, refreshes[0]);
    }

    @Test
    public void encryptGetsTheGameCallbackAndAfterSilentRetriesOffersRetry() throws IOException {
        open("spin_page", "spin_url", page);
        String game = server.baseUrl() + "games/spin";
        bridge.encrypt(game, "12.5");
        // The server's game response ends in a play callback whose first argument is the value
        // passed to encrypt.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:play('12.5',"));

        int port = Uri.parse(server.baseUrl()).getPort();
        server.stop();
        int shown = ShadowDialog.getShownDialogs().size();
        bridge.encrypt(game, "7");
        // With the server down, four dialogs are shown in turn; the last one offers retry, and the
        // WebView is paused by then.
        waitUntil(() -> ShadowDialog.getShownDialogs().size() == shown + 4);
        assertTrue(shadowOf(web).wasOnPauseCalled());
        AlertDialog retry = latestDialog();
        assertEquals(ResourcesUtil.getString(R.string.retry), retry.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // The server restarts on the old port, so the base URL already given to Link still reaches
        // it.
        server = new AppServer().start(port);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:play('7',"));
    }
}
