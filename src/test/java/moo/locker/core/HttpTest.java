/*
 * Checks Http's request builder against a local AppServer that Link is pointed at before each
 * test, so every call lands there and can be read back from server.requests() in arrival order.
 * The tests cover a POST with form values and app headers, a GET that carries the cached notice's
 * App-Key, the OFFLINE and NETWORK errors, and cookies copied from and to the platform
 * CookieManager. setUp fixes ANDROID_ID to "device-http", the same value the first test posts as
 * device_id. tearDown stops the server and clears every WebView cookie, so no cookie leaks into
 * the next test.
 */
package moo.locker.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Map;

import stubs.app.AppServer;
import torvito.AppTestSupport;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.core.App;
import torvito.core.Result;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {

    private AppServer server;

    @Before
    public void setUp() throws IOException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-http");
        server = new AppServer().start();
        Link.setBaseUrl(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Test
    public void successGivesTheBodyAndSendsTheAppHeaders() {
        Result posted = Http.request().url(server.baseUrl() + "api/notice")
                .post(Map.of("device_id", "device-http")).send();
        assertTrue(posted.isSuccess());
        // The POST answer body is JSON text, and its app_key is kept to compare with the App-Key
        // header sent later.
        String appKey = App.getGson().fromJson((String) posted.getData(), Map.class).get("app_key").toString();
        // Index 0 is this test's first request, the POST above.
        AppServer.Request received = server.requests().get(0);
        assertEquals("POST", received.method);
        assertEquals("device-http", received.form.get("device_id"));
        assertFalse(received.headers.get("User-Agent").isEmpty());
        assertFalse(received.headers.get("App-Hash").isEmpty());

        // once the notice is cached, each call carries its app key; no values: a GET
        assertTrue(new NoticeBackend().fetch().isSuccess());
        // The GET is request 2 because the notice fetch just before it is request 1.
        Result got = Http.request().url(server.baseUrl() + "page/?ty=redeem").send();
        assertTrue(((String) got.getData()).contains("<h1>Redeem</h1>"));
        received = server.requests().get(2);
        assertEquals("GET", received.method);
        assertEquals(appKey, received.headers.get("App-Key"));
    }

    @Test
    public void offlineSendsNothing() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Http reports OFFLINE without connecting, which the empty request
        // list below confirms.
        shadowOf(manager).setActiveNetworkInfo(null);
        Result result = Http.request().url(server.baseUrl() + "api/notice").post(Map.of("device_id", "x")).send();
        assertEquals(Result.Error.OFFLINE, result.getError());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void serverFailureIsANetworkError() {
        String url = server.baseUrl() + "api/notice";
        // The empty form still reaches the server (request 0 exists), yet the failed answer maps
        // to NETWORK, the same error as an unreachable server.
        Result rejected = Http.request().url(url).post(Map.of()).send();
        assertEquals(Result.Error.NETWORK, rejected.getError());
        assertNotNull(server.requests().get(0));

        // Once the server is stopped, nothing listens at the URL, so the connection itself fails.
        server.stop();
        Result down = Http.request().url(url).post(Map.of("device_id", "x")).send();
        assertEquals(Result.Error.NETWORK, down.getError());
    }

    @Test
    public void cookiesComeFromTheWebViewUnlessDisabled() {
        String url = server.baseUrl() + "page/?ty=redeem";
        CookieManager.getInstance().setCookie(url, "sid=1");
        // a piece without a name does not parse, and is left out
        CookieManager.getInstance().setCookie(url, "=orphan");
        // Only sid=1 is checked in the Cookie header; the nameless piece set above must not make
        // the request fail.
        assertTrue(Http.request().url(url).send().isSuccess());
        assertTrue(server.requests().get(0).headers.get("Cookie").contains("sid=1"));

        // disableCookie drops the Cookie header entirely, so request 1 carries none even though
        // the jar still holds sid=1.
        assertTrue(Http.request().url(url).disableCookie().send().isSuccess());
        assertNull(server.requests().get(1).headers.get("Cookie"));
    }

    @Test
    public void updatedCookiesReachTheWebView() {
        String url = "https://app.rewards.example/offers?page=1";
        // The URL is never fetched; the two pairs joined by "; " must each land in the jar.
        Http.updateWebViewCookies(url, "token=abc; lang=en");
        CookieManager cookies = CookieManager.getInstance();
        // The jar may be written off the calling thread, so the check waits while the main looper
        // runs.
        AppTestSupport.waitUntil(() -> cookies.getCookie(url) != null);
        assertTrue(cookies.getCookie(url).contains("token=abc"));
        assertTrue(cookies.getCookie(url).contains("lang=en"));
    }
}
