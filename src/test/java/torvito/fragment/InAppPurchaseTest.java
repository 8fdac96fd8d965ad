/*
 * Exercises the in-app purchase path that a page starts by calling iap(sku, pid) on
 * WebviewActivity's webview bridge, with InAppBillingService's paid flag deciding whether a
 * purchase screen is started. setUp opens the redeem page and polls until the web view has a URL.
 * Each test then calls the bridge directly and checks the toast, any started activity, the
 * preference stored under the pid and whether the page was asked to validate a signature. tearDown
 * clears the paid flag, which is set through a static call and would otherwise carry into later
 * tests.
 */
package torvito.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.moo.joy.apollo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import stubs.app.AppServer;
import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.util.SharedPreferencesUtil;

/** A page's iap(sku, pid) through WebviewActivity, InAppBilling and IabHelper on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    private AppServer server;
    private WebviewActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws IOException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-iap");
        server = new AppServer().start();
        Link.setBaseUrl(server.baseUrl());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebviewActivity.class)
                .putExtra("webview.type.page", "redeem.type.page");
        activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.web);
        // Polls for up to ten seconds, idling the main looper 50 ms at a time; a timeout does not
        // fail here, the tests then fail on their own assertions.
        long end = System.currentTimeMillis() + 10_000;
        while (webView.getUrl() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    @After
    public void tearDown() {
        InAppBillingService.setPaid(false);
        server.stop();
    }

    private void pageCallsIap(String sku, String pid) {
        ExtendWebViewFragment.CustomJavascriptInterface bridge =
                (ExtendWebViewFragment.CustomJavascriptInterface) shadowOf(webView).getJavascriptInterface("webview");
        // Calls the bridge method directly rather than through JavaScript; idling afterwards runs
        // what it posted to the main thread.
        bridge.iap(sku, pid);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unpaidPurchaseTellsThePagePaymentFailed() {
        pageCallsIap("gems_100", "pid-7");

        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
        // When unpaid, no purchase screen is started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The default empty string comes back, so nothing was stored under pid-7.
        assertEquals("", new SharedPreferencesUtil(activity).getString("pid-7", ""));
        assertTrue(!shadowOf(webView).getLastLoadedUrl().startsWith("javascript:validateSignature"));
    }

    @Test
    public void paidPurchaseWhoseSignatureTheAppsKeyDoesNotVerifyFails() {
        InAppBillingService.setPaid(true);
        pageCallsIap("gems_100", "pid-7");

        // The purchase screen was started for a result; its answer comes back through WebviewActivity.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent is returned as its own result data with RESULT_OK, and
        // WebviewActivity's result handling carries it on.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, screen.intent);
        ShadowLooper.idleMainLooper();

        // the stand-in does not sign with the app's key: the purchase does not count
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:validateSignature"));
        assertEquals("", new SharedPreferencesUtil(activity).getString("pid-7", ""));
        // getPurchases with API version 3 and type inapp still lists the purchase, so failed
        // verification leaves it unconsumed.
        assertFalse("not consumed", InAppBillingService.getInstance()
                .getPurchases(3, activity.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }
}
