/*
 * Plays a single video page in landscape inside a web view. onViewCreated configures the view and
 * may extend the url argument with two stored preference values. It then starts a background
 * request whose JSON reply supplies the HTML and base address that get loaded. Links followed
 * inside the page are reloaded with custom headers, and App-Key goes only to the same scheme and
 * host as url. Pause and resume call the page's pauseVideo and playVideo functions, and the
 * PlayerBridge object lets the page close the activity.
 */
package torvito.fragment;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.backend.GigsBackend;
import torvito.backend.NoticeBackend;
import torvito.backend.model.NoticeResponse;
import torvito.backend.model.YoutubeGigsResponse;
import torvito.core.App;
import moo.locker.core.BackgroundWorker;
import torvito.core.Result;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.moo.joy.apollo.R;

import java.util.HashMap;
import java.util.Map;

public class CustomEmbedWebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, BackgroundWorker.Callbacks {
    private String url;
    private WebView webView;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private Handler handler;
    private SharedPreferencesUtil prefs;
    private BackgroundWorker worker;
    private GigsBackend backend;

    /**
     * Headers for each load: a fixed X-Requested-With value, plus App-Key when the current notice
     * carries one.
     */
    private Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Requested-With", "com.android.browser");

        //app key
        NoticeResponse notice = NoticeBackend.getNotice();
        if (notice != null && notice.app_key != null) {
            headers.put("App-Key", notice.app_key);
        }
        return headers;
    }

    private Map<String, String> buildHeadersFor(String target) {
        Map<String, String> headers = buildHeaders();
        if (url == null || target == null) {
            headers.remove("App-Key");
            return headers;
        }
        Uri origin = Uri.parse(url);
        Uri destination = Uri.parse(target);
        String originHost = origin.getHost();
        String originScheme = origin.getScheme();
        if (originHost == null || originScheme == null
                || !originHost.equalsIgnoreCase(destination.getHost())
                || !originScheme.equalsIgnoreCase(destination.getScheme())) {
            headers.remove("App-Key");
        }
        return headers;
    }

    public static CustomEmbedWebViewFragment newInstance(Bundle arguments) {
        if (arguments == null) {
            arguments = new Bundle();
        }
        CustomEmbedWebViewFragment fragment = new CustomEmbedWebViewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onRefresh() {
        // Reloads the current page; the pull gesture itself is disabled in onCreateView.
        webView.reload();
    }

    @Override
    public Result executeTaskInBackground(String key, Bundle data) {
        Result result = null;
        // Only this key does work and any other returns null; it reads url, so the dbm rewrite in
        // onViewCreated must come before the task starts.
        if ("task_request_url".equals(key)) {
            result = backend.requestUrl(url);
        }
        return result;
    }

    @Override
    public void onBackgroundTaskCompleted(String key, Result result) {
        if ("task_request_url".equals(key)) {
            // On failure nothing is loaded. On success the data is a JSON string, and the video
            // HTML is loaded with the video's own address as base URL so relative references
            // resolve against it.
            if (result.isSuccess()) {
                String json = (String) result.getData();
                YoutubeGigsResponse response = App.getJsonParser().fromJson(json, YoutubeGigsResponse.class);
                webView.loadDataWithBaseURL(response.video_info.url, response.video_html, "text/html", "utf-8", null);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // request landscape
        if (getActivity() != null) {
            // Switches the host activity to landscape as soon as the fragment is created, if it is
            // attached.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            url = arguments.getString("url");
        }

        // Main-thread handler that queues the pause and play script calls; onDestroy clears it.
        handler = new Handler(Looper.getMainLooper());
        // prefs, worker and backend exist only when an activity is attached at creation;
        // onViewCreated uses prefs and worker directly.
        if (getActivity() != null) {
            prefs = new SharedPreferencesUtil(getActivity());
            this.worker = new BackgroundWorker(getActivity());

            //backend init
            String videoBackendKey = "gigs_backend.video";
            // Reuses the GigsBackend kept in the worker under this key, creating and storing one
            // when none is there.
            this.backend = (GigsBackend) this.worker.get(videoBackendKey);
            if (this.backend == null) {
                this.backend = new GigsBackend(getContext());
                this.worker.put(videoBackendKey, this.backend);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_embed_webview, container, false);
        swipeRefresh = rootView.findViewById(R.id.swipeContainer);
        // Pull to refresh is off; the spinner only shows while the web client reports a page
        // loading.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeResources(R.color.primary);
        webView = rootView.findViewById(R.id.web);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Drops queued pause or play calls first so none runs against the destroyed web view.
        handler.removeCallbacksAndMessages(null);
        Utils.destroyWebView(webView);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Posted so it runs after this lifecycle callback returns; the javascript: URL calls the
        // page's pauseVideo function.
        handler.post(() -> {
            webView.loadUrl("javascript:pauseVideo()");
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(() -> {
            webView.loadUrl("javascript:playVideo()");
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebSettings webSettings = webView.getSettings();
        // API 17 and later let media start without a user tap; older versions turn plugins on
        // instead.
        if (Build.VERSION.SDK_INT >= 17) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        } else {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        String mooDbm = prefs.getString("moo_dbm", null);
        if (mooDbm != null && !mooDbm.isEmpty()) {
            String dbm = prefs.getString("dbm", null);
            url = getArguments().getString("url") + "&dbm=" + dbm + "&dbm_key=" + mooDbm;
        }

        // Started after the rewrite above; its reply is loaded in onBackgroundTaskCompleted.
        worker.executeNewTask("task_request_url", null, this);

        // Page scripts reach OtherWebViewJavascriptInterface as PlayerBridge, which relies on the
        // JavaScript setting above.
        webView.addJavascriptInterface(new OtherWebViewJavascriptInterface(), "PlayerBridge");
        webView.setWebViewClient(new OtherWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
    }

    public class OtherWebViewJavascriptInterface {
        @JavascriptInterface
        public void onFinish() {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    private class OtherWebViewClient extends WebViewClient {

        /**
         * Both overloads reload the link in this web view with per-target headers: the request
         * form on newer devices and the string form on older ones. Returning true stops the
         * WebView from also loading it without them.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            view.loadUrl(url, buildHeadersFor(url));
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url, buildHeadersFor(url));
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            //hide refresh layout
            swipeRefresh.setRefreshing(false);
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shows the spinner for each load; onPageFinished hides it and makes the web view
            // visible.
            swipeRefresh.setRefreshing(true);
        }
    }
}
