/*
 * Robolectric tests that start WebviewActivity with a page-type extra against a local AppServer,
 * then check the URL its WebView loads and the action-bar title. setUp points Link at the server
 * and fetches notices before any page opens. Each test builds a fresh activity through open, which
 * returns only once the WebView has a URL. finishLoad stands in for the page finishing, so the
 * tests can check which title survives a completed load.
 */
package torvito.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static torvito.AppTestSupport.waitUntil;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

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

import stubs.app.AppServer;
import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;

/** The cashback page in its two modes, and the help page with its anchors. */
@RunWith(RobolectricTestRunner.class)
public class CashbackAndFaqPagesTest {

    private AppServer server;
    private WebviewActivity activity;
    private WebView web;

    @Before
    public void setUp() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Gives the device a fixed ANDROID_ID before any backend call is made.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-pages");
        server = new AppServer().start();
        Link.setBaseUrl(server.baseUrl());
        // The notice fetch must succeed before a page opens; if it fails the test stops here
        // instead of failing later on a page check.
        assertTrue(new NoticeBackend().fetch().isSuccess());
    }

    @After
    public void tearDown() {
        // The server is started again in every setUp, so each test stops its own.
        server.stop();
    }

    @Test
    public void cashbackSearchLoadsTheQueryAndTitlesThePageWithIt() {
        open(new Intent().putExtra("webview.type.page", "cashback_page"));
        // With no url extra, cashback mode loads Link.CASHBACK itself.
        assertEquals(Link.CASHBACK, web.getUrl());
        finishLoad();
        assertEquals("Cashback", title());

        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search).getActionView();
        // Submitting the query reloads with it URL-encoded: "red shoes & socks" becomes
        // kw=red%20shoes%20%26%20socks, so spaces turn into %20 and the ampersand into %26.
        search.setQuery("red shoes & socks", true);
        // The search reload is not immediate, so the test polls until the kw parameter shows up.
        waitUntil(() -> web.getUrl().contains("kw="));
        assertEquals(Link.CASHBACK + "?kw=red%20shoes%20%26%20socks", web.getUrl());
        assertEquals("red shoes & socks", title());
        finishLoad();
        // The query stays as the title after the page finishes too, so a finished load does not
        // reset it to "Cashback".
        assertEquals("red shoes & socks", title());
    }

    @Test
    public void faqOpensTheHelpPageAtTheAnchorOfItsFocus() {
        open(new Intent().putExtra("webview.type.page", "faq.page").putExtra("focus_referral", true));
        // The focus flag picks the anchor: focus_referral appends #referral to the help URL
        // PAGE_URL + "ty=faq".
        assertEquals(Link.PAGE_URL + "ty=faq#referral", web.getUrl());
        assertEquals("Help", title());
    }

    // ---- rules: cashback url mode; anchors ----

    @Test
    public void cashbackWithUrlAndTitleUsesTheRedeemLayoutWithoutSearch() {
        // Passing url and title switches cashback into its url mode.
        String url = server.baseUrl() + "page/?ty=store&id=3";
        open(new Intent().putExtra("webview.type.page", "cashback_page").putExtra("url", url).putExtra("title", "Store"));
        assertEquals(url, web.getUrl());
        assertNotNull(activity.findViewById(R.id.scrollView));
        // In url mode the redeem layout is used, so a scrollView exists and the toolbar menu has
        // no search item.
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search));
    }

    @Test
    public void faqAnchorsFollowTheFlagOrderAndATrackingUrlWins() {
        open(new Intent().putExtra("webview.type.page", "faq.page")
                .putExtra("focus_retention", true).putExtra("focus_pending_coin", true));
        // When focus_retention and focus_pending_coin are both set, the pending-coin anchor
        // #nocoin wins.
        assertEquals(Link.PAGE_URL + "ty=faq#nocoin", web.getUrl());

        open(new Intent().putExtra("webview.type.page", "faq.page")
                .putExtra("focus_retention", true).putExtra("focus_install", true));
        // focus_install also ranks above focus_retention.
        assertEquals(Link.PAGE_URL + "ty=faq#install", web.getUrl());

        String tracking = server.baseUrl() + "page/?ty=faq&src=mail";
        open(new Intent().putExtra("webview.type.page", "faq.page")
                .putExtra("focus_install", true).putExtra("tracking_url", tracking));
        // A tracking_url is loaded as given, even though the focus_install flag is set.
        assertEquals(tracking, web.getUrl());
    }

    // ---- helpers ----

    private void open(Intent intent) {
        // The test intents carry no component, so the activity class is set here.
        intent.setClass(RuntimeEnvironment.getApplication(), WebviewActivity.class);
        activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        web = activity.findViewById(R.id.web);
        // Tests read the URL right after open, so this waits for the first load to be issued.
        waitUntil(() -> web.getUrl() != null);
    }

    private void finishLoad() {
        // Robolectric never finishes a page by itself, so the installed client is called directly,
        // and the looper is idled so work it posts runs before the assertions.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        ShadowLooper.idleMainLooper();
    }

    private String title() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }
}
