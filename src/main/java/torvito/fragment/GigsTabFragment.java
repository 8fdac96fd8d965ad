/*
 * Shows one tab of a task list in a WebView. The tab's type and optional filter link are read from
 * the arguments in onAttach. Two local broadcasts drive refreshes: "gigs_task_id_receiver" (type 0
 * only) stores a submitted task id, and "gigs_force_refresh_receiver" sets a flag. On the next
 * onResume the fragment either passes the id to the page's setDraw function or reloads the page.
 * Page scripts call back through the "gigs" bridge, whose performClick opens WebviewActivity for
 * the chosen task. Receivers are registered in onAttach and unregistered in onDetach.
 */
package torvito.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.common.AppUsageStateManager;
import torvito.core.Logger;

import com.moo.joy.apollo.R;
import com.screenshot.ScreenshotManager;

import java.util.Locale;

public class GigsTabFragment extends ExtendWebViewFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private View rootView;

    /**
     * Type 0 is the only tab that can use filterLink and receive submitted task ids; types 1 to 3
     * add a suffix to the init event name.
     */
    private int gigsType;
    private String filterLink;
    private String currentUrl;
    /**
     * An empty string means no id is waiting; onResume sends a non-empty id to the page once and
     * then clears it.
     */
    private String submittedTaskId = "";

    /**
     * Set by the force-refresh broadcast and cleared by onResume once it has reloaded the page.
     */
    private boolean taskSubmitted;

    private WebView webView;


    private BroadcastReceiver submittedTaskReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            submittedTaskId = intent.getStringExtra("submitted_task_id");
            // Also clears a pending reload, so a refresh request that arrived earlier does not
            // also reload the page after the id is drawn.
            taskSubmitted = false;
        }
    };

    private BroadcastReceiver forceRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            taskSubmitted = true;
        }
    };

    public class GigsJavascriptInterface extends CustomJavascriptInterface {

        public GigsJavascriptInterface() {
            super();
        }

        @JavascriptInterface
        public void performClick(final String gigsLink, final int gigsId) {
            // Bridge calls do not arrive on the UI thread, so reading webView and starting the
            // activity are posted to the main looper. The list's current URL goes out as
            // "gigs_cat_link" together with the task link and id.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Intent intent = new Intent(getContext(), WebviewActivity.class);
                    intent.putExtra("webview.type.page", "gigs_page");
                    intent.putExtra("gigs_cat_link", GigsTabFragment.this.webView.getUrl());
                    intent.putExtra("gigs_link", gigsLink);
                    intent.putExtra("gigs_id", gigsId);
                    startActivity(intent);
                }
            });
        }
    }

    public class GigsCustomWebViewClient extends CustomWebViewClient {

        GigsCustomWebViewClient(View parentView, String url, String eventName) {
            super(parentView, url, eventName);
        }

    }

    public static GigsTabFragment newInstance(Bundle bundle) {
        // A copy: the caller changes and reuses its bundle for the next tab.
        final GigsTabFragment fragment = new GigsTabFragment();
        fragment.setArguments(new Bundle(bundle));
        return fragment;
    }

    public boolean canGoBack() {
        // Returns false before onCreateView, while webView is still null.
        return webView != null && webView.canGoBack();
    }

    private static String toJsStringLiteral(String value) {
        StringBuilder builder = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if ((c < 128 && Character.isLetterOrDigit(c)) || c == '-') {
                builder.append(c);
            } else {
                builder.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return builder.append('"').toString();
    }

    public void goBack() {
        if (webView != null)
            webView.goBack();
    }

    public String buildUrl() {
        // For type 0 with a filter link, that link replaces the list URL and the ty parameter.
        // Both forms then get app_use (1 when usage permission is granted) and app_sc (1 when
        // screenshots are enabled). Example: type 2, no usage permission, screenshots enabled
        // gives GIGS_LIST_URL + "ty=2&app_use=0&app_sc=1". No '?' is added, so each base is
        // followed directly by these parameters.
        String url = Link.GIGS_LIST_URL;
        String gigsType = "ty=" + this.gigsType;
        String userType = String.format(Locale.US, "&app_use=%d", AppUsageStateManager.isPermissionGranted(getContext()) ? 1 : 0);
        String screenshotPermission = String.format("&app_sc=%s", ScreenshotManager.isEnabled(getContext()) ? 1 : 0);

        if (filterLink != null && this.gigsType == 0)
            return filterLink + userType + screenshotPermission;
        return url + gigsType + userType + screenshotPermission;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read back from the arguments, so that a tab the FragmentManager re-creates keeps its type.
        gigsType = getArguments().getInt("gigs_type");
        filterLink = getArguments().getString("filter_link");
        // Only type-0 tabs listen for submitted ids; onDetach and onResume use the same gigsType
        // == 0 check.
        if (gigsType == 0) {
            LocalBroadcastManager.getInstance(context).registerReceiver(submittedTaskReceiver, new IntentFilter("gigs_task_id_receiver"));
        }
        // Every tab listens for force-refresh requests, whatever its type.
        LocalBroadcastManager.getInstance(context).registerReceiver(forceRefreshReceiver, new IntentFilter("gigs_force_refresh_receiver"));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gigs_tab, container, false);

        webView = rootView.findViewById(R.id.web);

        // Computed here, while permissions and screenshot state are read, and then used by
        // onViewCreated as the client's URL.
        currentUrl = buildUrl();
        Logger.debug("mUrl:" + currentUrl);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Mirrors the check used at registration, so the id receiver is only unregistered on tabs
        // that registered it.
        if (getContext() != null && gigsType == 0)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(submittedTaskReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(forceRefreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending id takes priority over a reload request. Posting to the WebView queues the
        // script call on its message queue, and the id is cleared only once the call has been
        // made.
        if (!submittedTaskId.isEmpty() && gigsType == 0) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:setDraw(" + toJsStringLiteral(submittedTaskId) + ")");
                    submittedTaskId = "";
                }
            });
        } else if (taskSubmitted) {
            reloadPage();
            // Cleared after reloading, so one broadcast causes exactly one reload.
            taskSubmitted = false;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final WebSettings webSettings = webView.getSettings();
        // LOAD_NO_CACHE makes each list load go to the network rather than the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        String eventName = "gigs_webview_tab.init";
        // Example: type 2 gives "gigs_webview_tab.init.2"; type 0 and any value outside 1 to 3
        // keep the base name.
        switch (gigsType) {
            case 1:
                eventName = eventName + ".1";
                break;
            case 2:
                eventName = eventName + ".2";
                break;
            case 3:
                eventName = eventName + ".3";
                break;
        }
        webView.setWebViewClient(new GigsCustomWebViewClient(rootView, currentUrl, eventName));
        // "gigs" is the name under which page scripts call performClick.
        webView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");
    }
}
