/*
 * Shows a help page in a WebView below a toolbar. onCreate reads four focus flags and an optional
 * tracking URL from the arguments. onCreateView installs the toolbar as the action bar and, when
 * no tracking URL was supplied, builds the page URL from those flags. onViewCreated then passes
 * that URL to a web view client and exposes a JavaScript bridge named "faq". The URL must be
 * settled by onCreateView because the client is built with it in onViewCreated.
 */
package torvito.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.backend.Link;
import moo.locker.core.BackgroundWorker;
import torvito.util.ResourcesUtil;

import com.moo.joy.apollo.R;

public class FaqWebViewFragment extends ExtendWebViewFragment implements View.OnClickListener, BackgroundWorker.Callbacks, SwipeRefreshLayout.OnRefreshListener {

    private View rootView;

    private WebView webView;

    private String trackingUrl;

    private boolean focusPendingCoin;
    private boolean focusReferral;
    private boolean focusInstall;
    private boolean focusRetention;

    /**
     * Adds nothing to its base class; the constructor passes the root view, URL and event name
     * straight through.
     */
    private class FaqCustomWebViewClient extends CustomWebViewClient {

        public FaqCustomWebViewClient(View parentView, String url, String eventName) {
            super(parentView, url, eventName);
        }
    }

    /**
     * Has no members of its own, so the "faq" object in the page exposes only what the base
     * interface provides.
     */
    private class FaqCustomJavascriptInterface extends CustomJavascriptInterface {
    }

    public static FaqWebViewFragment newInstance(Bundle bundle) {
        // A null bundle becomes an empty one, so onCreate always finds arguments; any other bundle
        // is stored as given.
        Bundle args = bundle == null ? new Bundle() : bundle;
        final FaqWebViewFragment fragment = new FaqWebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            // Each flag defaults to false when its key is missing; buildUrl uses at most one of
            // them.
            focusPendingCoin = args.getBoolean("focus_pending_coin", false);
            focusReferral = args.getBoolean("focus_referral", false);
            focusInstall = args.getBoolean("focus_install", false);
            focusRetention = args.getBoolean("focus_retention", false);
            // Stays null when the key is absent, which leaves trackingUrl null so that
            // onCreateView builds a URL instead.
            String trackingUrlArgument = args.getString("tracking_url", null);
            if (trackingUrlArgument != null) {
                trackingUrl = args.getString("tracking_url", null);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_faq_webview, container, false);

        final Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // Assumes the host is an AppCompatActivity; any other host makes this cast throw
        // ClassCastException.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        // Read after setSupportActionBar, so this action bar is the one backed by the toolbar
        // above.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.help);
            actionBar.setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(R.color.primary)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        webView = rootView.findViewById(R.id.web);
        // A supplied tracking URL takes priority; the focus flags only affect the URL built here.
        if (trackingUrl == null) {
            trackingUrl = buildUrl();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String eventName = "faq_webview.init";
        // The client receives trackingUrl, which onCreateView has already filled in.
        FaqCustomWebViewClient faqWebClient = new FaqCustomWebViewClient(rootView, trackingUrl, eventName);
        webView.setWebViewClient(faqWebClient);


        FaqCustomJavascriptInterface faqJavaInterface = new FaqCustomJavascriptInterface();
        // "faq" is the name under which the page's scripts reach this object.
        webView.addJavascriptInterface(faqJavaInterface, "faq");
    }

    /**
     * @return the url for the webview
     */
    private String buildUrl() {
        // Only the first true flag adds a fragment, checked in the order pending coin, referral,
        // install, retention. Example: with focusReferral and focusInstall both true the result is
        // PAGE_URL + "ty=faq#referral". With no flag set, no fragment is added.
        String url = Link.PAGE_URL + "ty=faq";
        if (focusPendingCoin) {
            url += "#nocoin";
        } else if (focusReferral) {
            url += "#referral";
        } else if (focusInstall) {
            url += "#install";
        } else if (focusRetention) {
            url += "#retention";
        }
        return url;
    }
}
