/*
 * Bridges OkHttp's cookie handling onto the WebView CookieManager, so the HTTP client and WebViews
 * read and write one cookie store. loadForRequest reads the WebView cookie string for the request
 * URL, parses each piece into an OkHttp Cookie and appends a generated "lang" cookie.
 * saveFromResponse writes every response cookie back into the same CookieManager under the
 * response URL.
 */
package moo.locker.common;

import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import torvito.util.Utils;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class SyncCookieHandler implements CookieJar {

    private CookieManager mWebviewCookieManager;

    public SyncCookieHandler() {
        mWebviewCookieManager = CookieManager.getInstance();
    }


    /**
     * Builds a secure, HTTP-only "lang" cookie for path "/" on the fixed domain, valued with
     * Utils.getCurrentLang(); with no expiry set, OkHttp treats it as a session cookie.
     */
    private Cookie createNonPersistentCookie(String cookieString) {
        final String LANG_NAME = "lang";
        String domain = "rewards.example";
        Cookie.Builder builder = new Cookie.Builder();
        builder.domain(domain);
        builder.path("/");
        builder.name(LANG_NAME);
        builder.value(Utils.getCurrentLang());
        builder.secure();
        builder.httpOnly();
        return builder.build();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        String urlString = url.toString();
        String cookiesString = mWebviewCookieManager.getCookie(urlString);

        if (cookiesString != null && !cookiesString.isEmpty()) {
            // WebView returns cookies as "a=1; b=2", so each piece is parsed against the request
            // URL; a piece that does not parse is skipped.
            String[] cookieHeaders = cookiesString.split(";");
            List<Cookie> cookies = new ArrayList<>(cookieHeaders.length);
            for (String header : cookieHeaders) {
                Cookie cookie = Cookie.parse(url, header);
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }

            // The language cookie is added only when WebView already holds cookies for this URL;
            // an empty store sends nothing at all.
            Cookie nonPersistent = createNonPersistentCookie(cookiesString);
            cookies.add(nonPersistent);
            return cookies;
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();

        for (Cookie cookie : cookies) {
            // Cookie.toString() gives a Set-Cookie style string with its attributes, which
            // CookieManager stores against the URL.
            mWebviewCookieManager.setCookie(urlString, cookie.toString());
        }
    }

}
