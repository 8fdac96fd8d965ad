/*
 * Holds the backend addresses as static strings. All of them are null until setBaseUrl builds them
 * from one base URL. The public ones can be read outside this package; the package-private ones
 * are read only by the backend classes. resolveRedirect runs a single request and reports where it
 * ended.
 */
package torvito.backend;

import java.io.IOException;

import moo.locker.core.Http;

import okhttp3.Response;

import torvito.core.Result;
import torvito.util.Utils;

/**
 * Addresses of the app backend. They all hang off one base URL: App sets it from the string
 * resource app_backend_url; setBaseUrl points them elsewhere (a test's server).
 */
public class Link {

    public static String BASE_URL;

    public static String CASHBACK;
    public static String PAGE_URL;
    public static String GIGS_LIST_URL;
    public static String GIGS_TASK_URL;

    static String NOTICE;
    static String PROFILE;
    static String OFFERS;
    static String HISTORY;
    static String GIGS_REDIRECT_PAGE;
    static String GIGS_REDIRECT_VERIFY;
    static String GIGS_VIDEO;
    static String GIGS_VIDEO_VERIFY;
    static String GIGS_VIDEO_REPORT;
    static String GIGS_VIDEO_SKIP;

    public static void setBaseUrl(String baseUrl) {
        // baseUrl must not be null, or endsWith throws. A missing trailing slash is added, so "x"
        // and "x/" both lead to "x/api/profile".
        BASE_URL = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        CASHBACK = BASE_URL + "cashback/";
        // These addresses end in "?", so callers append the query string directly.
        PAGE_URL = BASE_URL + "page/?";
        GIGS_LIST_URL = BASE_URL + "gigs/list/?";
        GIGS_TASK_URL = BASE_URL + "gigs/task/?";
        NOTICE = BASE_URL + "api/notice";
        PROFILE = BASE_URL + "api/profile";
        OFFERS = BASE_URL + "api/offers";
        HISTORY = BASE_URL + "api/history";
        GIGS_REDIRECT_PAGE = BASE_URL + "api/gigs/redirect";
        GIGS_REDIRECT_VERIFY = BASE_URL + "api/gigs/redirect/verify";
        GIGS_VIDEO = BASE_URL + "api/gigs/video";
        GIGS_VIDEO_VERIFY = BASE_URL + "api/gigs/video/verify";
        GIGS_VIDEO_REPORT = BASE_URL + "api/gigs/video/report";
        GIGS_VIDEO_SKIP = BASE_URL + "api/gigs/video/skip";
    }

    /**
     * Follows the redirects of url; the data is the address it ends at.
     */
    public static Result resolveRedirect(String url) {
        Http.Request request = Http.request().url(url);
        // Without a network the request is never executed and OFFLINE is returned instead of
        // NETWORK.
        if (!Utils.isNetworkAvailable()) {
            return new Result(Result.Error.OFFLINE);
        }
        try (Response response = request.call().execute()) {
            // With OkHttp, response.request() is the last request made after redirects, so its URL
            // is the address reached. The try block closes the response.
            return new Result(null, response.request().url().toString());
        } catch (IOException e) {
            return new Result(Result.Error.NETWORK);
        }
    }
}
