/*
 * Sends HTTP requests through one lazily built OkHttp client whose cookie jar is
 * SyncCookieHandler, so requests share cookies with WebViews. request() creates that client and a
 * persistent cookie jar on first use, fetches the app key, and returns a Request preloaded with
 * User-Agent, App-Hash and, when known, App-Key headers. Callers chain url, post, tag and the
 * cookie switches, then call send() for a blocking Result or call() for a raw Call.
 * updateWebViewCookies writes "name=value; ..." pairs into the WebView store on a background
 * thread, choosing a cookie domain from the URL host.
 */
package moo.locker.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import moo.locker.common.SyncCookieHandler;

import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.core.App;
import torvito.core.Logger;
import torvito.core.Result;
import torvito.core.Result.Error;
import torvito.util.Utils;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class Http {
    private static OkHttpClient sClient;
    /**
     * Persisted to SharedPreferences and separate from the jar installed on the client; only
     * getAllCookies reads it.
     */
    private static PersistentCookieJar sCookieJar;

    /**
     * Cached agent string; getDefaultAgent recomputes it only while it is null or empty.
     */
    public static String sUserAgent;
    /**
     * Stays null until a notice response carries a non-null app_key; request() retries on every
     * call until then.
     */
    private static String sAppKey;

    /**
     * Reads the PersistentCookieJar, not the SyncCookieHandler installed on the client. sCookieJar
     * is null until request() has run once.
     */
    public static List<Cookie> getAllCookies(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        return sCookieJar.loadForRequest(httpUrl);
    }

    /**
     * Raw WebView cookie header for the URL, in the form "a=1; b=2".
     */
    public static String getCookies(String url) {
        return CookieManager.getInstance().getCookie(url);
    }

    public static String getDefaultAgent() {
        if (sUserAgent == null || sUserAgent.isEmpty()) {
            // The JVM "http.agent" value survives only if the reflective path below throws; on API
            // 17 and later the WebView default agent replaces it.
            sUserAgent = System.getProperty("http.agent");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                sUserAgent = WebSettings.getDefaultUserAgent(App.getContext());
            } else {
                try {
                    // Below API 17 there is no static default, so the non-public (Context,
                    // WebView) constructor is opened and called with a null WebView to read its
                    // agent; accessibility is reset in finally.
                    Constructor<WebSettings> constructor = WebSettings.class
                        .getDeclaredConstructor(Context.class, WebView.class);
                    constructor.setAccessible(true);
                    try {
                        sUserAgent = constructor.newInstance(App.getContext(), null).getUserAgentString();
                    } finally {
                        constructor.setAccessible(false);
                    }
                } catch (Exception e) {}
            }
        }
        return sUserAgent;
    }

    public static Request request() {
        if (sClient == null) {
            // First call builds both jars and the client with 20-second connect, read and write
            // timeouts.
            sCookieJar = new PersistentCookieJar(
                new SetCookieCache(), new SharedPrefsCookiePersistor(App.getContext()));

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The client stores cookies in the WebView store, not in sCookieJar.
            builder.cookieJar(new SyncCookieHandler());
            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.readTimeout(20, TimeUnit.SECONDS);
            builder.writeTimeout(20, TimeUnit.SECONDS);
            sClient = builder.build();
        }
        if (sAppKey == null) {
            // Read before new Request() so the constructor can add the App-Key header.
            NoticeResponse notice = NoticeBackend.getNoticeResponse();
            if (notice != null && notice.app_key != null) {
                sAppKey = notice.app_key;
            }
        }
        return new Request();
    }

    public static void setupWebViewCookies() {
        setupWebViewCookies(null);
    }

    public static void updateWebViewCookies(String url, String cookie) {
        AsyncTask<Void, Void, Void> cookieTask = new UpdateCookieTask(url, cookie);
        // Above API 10 the task runs on the thread pool rather than the default executor; the
        // cookie string must be non-null because doInBackground calls isEmpty on it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            cookieTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            cookieTask.execute();
        }
    }

    private static class UpdateCookieTask extends AsyncTask<Void, Void, Void> {
      private String mUrl;
      private String mCookieString;

      public UpdateCookieTask(String url, String cookieString) {
          mUrl = url;
          mCookieString = cookieString;
      }

      private String getDomain(String url) {
          String[] rawUrl = url.split("\\?");
          URI uri = URI.create(!rawUrl[0].isEmpty() ? rawUrl[0] : url);
          String domain = uri.getHost();
          if (domain != null) {
              if (domain.contains("ringtones.example")) {
                  return ".ringtones.example";
              }
              if (domain.contains("offers.example")) {
                  return ".offers.example";
              }
              if (domain.contains("files.example")) {
                  return ".files.example";
              }
              if (domain.contains("rewards.example")) {
                  return ".rewards.example";
              }
              if (domain.contains("app.rewards.example")) {
                  return "app.rewards.example";
              }
          }
          return null;
      }

      @Override
      protected Void doInBackground(Void... params) {
          // Each piece is split at "=" and only the first two parts are used, so "t=x=y" stores
          // "t=x" and a piece without "=" is skipped. An IllegalArgumentException from URI.create
          // or from an invalid HttpCookie name ends the loop, leaving the remaining pairs
          // unwritten.
          if (!mCookieString.isEmpty()) {
              try {
                  String[] cookies = mCookieString.split(";");
                  for (String cookieRaw : cookies) {
                      String[] rawParam = cookieRaw.split("=");
                      if (rawParam.length >= 2) {
                          String domain = getDomain(mUrl);
                          if (domain != null) {
                              String name = rawParam[0].trim();
                              String value = rawParam[1].trim();
                              HttpCookie cookie = new HttpCookie(name, value);
                              cookie.setDomain(domain);
                              cookie.setPath("/");
                              // 60 * 60 * 24 * 365 = 31,536,000 seconds, one year.
                              cookie.setMaxAge(60 * 60 * 24 * 365l);
                              CookieManager.getInstance().setCookie(mUrl, cookie.getName() + "=" + cookie.getValue()
                                  + "; Domain=" + cookie.getDomain() + "; Path=" + cookie.getPath()
                                  + "; Max-Age=" + cookie.getMaxAge());
                          }
                      }
                  }
              } catch (IllegalArgumentException e) {
              }
          }
          return null;
      }
    }

    public static void setupWebViewCookies(String url) {
    }

    /**
     * Fluent wrapper around an OkHttp builder that also gathers log lines, which send() prints
     * only when the logger is enabled.
     */
    public static class Request {
        private List<String> mLog;
        private okhttp3.Request.Builder mBuilder;
        /**
         * When false, client() swaps in a jar that neither loads nor saves cookies.
         */
        private boolean mIsEnableCookie;

        public Request() {
            mIsEnableCookie = true;
            mLog = new ArrayList<>();
            mBuilder = new okhttp3.Request.Builder();

            String user_agent = Http.getDefaultAgent();
            mBuilder.header("User-Agent", user_agent);
            mLog.add("User Agent: " + user_agent);

            String app_hash = Utils.getAppHash();
            mBuilder.header("App-Hash", app_hash);
            mLog.add("App-Hash: " + app_hash);

            if (sAppKey != null) {
                mBuilder.header("App-Key", sAppKey);
                mLog.add("App-Key: ***");
            }
        }

        /**
         * Same jar effect as disableUpdateCookie, but it also drops any Cookie header already set
         * on the builder.
         */
        public Request disableCookie() {
            mIsEnableCookie = false;
            mBuilder.removeHeader("Cookie");
            return this;
        }

        public Request disableUpdateCookie() {
            mIsEnableCookie = false;
            return this;
        }

        public Request enableCookie() {
            mIsEnableCookie = true;
            return this;
        }

        /**
         * A null map leaves the request as a GET; null values are logged and sent as empty
         * strings. The whole map, values included, goes into the log.
         */
        public Request post(Map<String, String> param) {
            if (param != null) {
                FormBody.Builder form = new FormBody.Builder();
                Iterator<Map.Entry<String, String>> iter = param.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    String value = entry.getValue();
                    if (value == null) {
                        Log.e(Utils.getAppId(), "Http post(), value is null, key=" + entry.getKey());
                        value = "";
                    }
                    form.add(entry.getKey(), value);
                }
                mLog.add("PARAM: " + param.toString());
                mBuilder.post(form.build());
            }
            return this;
        }

        public Request tag(String tag) {
            mBuilder.tag(tag);
            return this;
        }

        /**
         * With no network or no client, the result is OFFLINE and no call is made. A non-2xx code
         * or an IOException gives NETWORK. The body is read only on success; the response is closed either way.
         */
        public Result send() {
            Result result;
            if (Utils.isNetworkAvailable() && sClient != null) {
                okhttp3.Request request = mBuilder.build();
                String response = null;
                try (Response http_response = client().newCall(request).execute()) {
                    mLog.add("Code: " + http_response.code() +  " " + http_response.message());
                    if (http_response.isSuccessful()) {
                        // Read inside the try so the body is consumed before the response is
                        // closed.
                        response = http_response.body().string();
                    }
                } catch (IOException e) {
                    mLog.add("Error: " + e.getMessage());
                }
                if (response != null) {
                    mLog.add("Response: " + response);
                    result = new Result(null, response);
                } else {
                    result = new Result(Error.NETWORK);
                }
            } else {
                result = new Result(Error.OFFLINE);
            }
            if (App.ENABLE_LOGGER) {
                for (String line : mLog) {
                    // The identity hash prefix lets lines from concurrent requests be told apart.
                    Logger.debug("HTTP[" + Integer.toHexString(hashCode()) + "] " + line);
                }
            }
            return result;
        }

        /**
         * Returns an unexecuted Call and skips send()'s network and client checks, so request()
         * must already have created the client.
         */
        public Call call() {
            okhttp3.Request request = mBuilder.build();
            return client().newCall(request);
        }

        /** The shared client, or a copy of it with no cookie jar once cookies are disabled. */
        private OkHttpClient client() {
            // newBuilder() copies share sClient's connection pool and dispatcher; only the cookie
            // jar differs.
            return mIsEnableCookie ? sClient : sClient.newBuilder().cookieJar(CookieJar.NO_COOKIES).build();
        }

        public Request url(String url) {
            mBuilder.url(url);
            // Inserted at index 0 so the URL is logged first, whatever order the builder calls
            // came in.
            mLog.add(0, "URL: " + url);
            return this;
        }
    }
}
