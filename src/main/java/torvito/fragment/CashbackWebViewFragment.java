/*
 * Shows a web page in one of two modes chosen by the url and title arguments read in onCreate.
 * With both set it uses the redeem layout, which has a scroll view, and a blank bar title.
 * Otherwise it uses the offer layout. Only when neither is set does it add a search menu, title
 * and color the bar from the query, and load Link.CASHBACK with a kw parameter on each submit.
 * onViewCreated relies on the webView found in onCreateView to attach the page client and expose
 * the bridge. After every load the client syncs cookies, scrolls up, reveals the view and, in
 * search mode, retitles the bar from kw.
 */
package torvito.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.backend.Link;
import moo.locker.core.BackgroundWorker;
import torvito.core.Config;
import torvito.dialog.MooDialog;
import torvito.util.ResourcesUtil;
import torvito.util.Utils;

import com.moo.joy.apollo.R;

import java.util.Map;

public class CashbackWebViewFragment extends ExtendWebViewFragment implements BackgroundWorker.Callbacks, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener, View.OnFocusChangeListener, MooDialog.Listener {

    /**
     * Handed to the page client, which is built in onViewCreated after onCreateView has set this.
     */
    private View rootView;
    /**
     * Found only in the redeem layout, so it stays null otherwise and the post-load scroll is
     * skipped.
     */
    private NestedScrollView scrollView;
    /**
     * Argument values, null when absent; which of url and pageTitle are null picks the layout, the
     * menu and the title handling.
     */
    private String url;
    private String pageTitle;
    private String query;
    /**
     * searchView and searchMenuItem are set only when the search menu is inflated, which is also
     * the only place this fragment registers for focus changes, so onFocusChange sees them set.
     */
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private WebView webView;

    /**
     * A null argument bundle becomes an empty one, so onCreate always finds arguments and just
     * leaves url, pageTitle and query null.
     */
    public static CashbackWebViewFragment newInstance(Bundle arguments) {
        if (arguments == null) {
            arguments = new Bundle();
        }
        CashbackWebViewFragment fragment = new CashbackWebViewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        if (arguments != null) {
            url = arguments.getString("url");
            pageTitle = arguments.getString("title");
            query = arguments.getString("query");
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search menu exists only when url is null, so every submit goes through buildUrl's
        // cashback branch.
        if (url == null && pageTitle == null) {
            inflater.inflate(R.menu.menu_cashback, menu);

            searchMenuItem = menu.findItem(R.id.search);
            if (searchMenuItem != null) {
                searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
                if (searchView != null) {
                    // Reaches the SearchView's inner text field to make its hint white; the lookup
                    // is guarded in case the field is absent.
                    SearchView.SearchAutoComplete theTextArea = searchView.findViewById(R.id.search_src_text);
                    if (theTextArea != null) {
                        theTextArea.setHintTextColor(Color.WHITE);
                    }

                    searchView.setIconifiedByDefault(true);

                    // Submit loads results in onQueryTextSubmit; onFocusChange collapses the item
                    // when the field loses focus.
                    searchView.setOnQueryTextListener(this);

                    searchView.setOnQueryTextFocusChangeListener(this);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Both arguments are needed for the redeem layout; with only one set the offer layout is
        // used with no menu and a null title.
        if (this.url != null && this.pageTitle != null) {
            rootView = inflater.inflate(R.layout.fragment_redeem_webview, container, false);
            scrollView = rootView.findViewById(R.id.scrollView);
        } else {
            rootView = inflater.inflate(R.layout.fragment_offer_webview, container, false);
        }

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                // Search mode titles the bar with the initial query, null when there is none, over
                // the primary color.
                if (this.url == null && this.pageTitle == null) {
                    actionBar.setTitle(query);
                    actionBar.setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(R.color.primary)));
                } else {
                    actionBar.setTitle(null);
                }
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }
        webView = rootView.findViewById(R.id.web);
        return rootView;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // Gaining focus only sets the hint; losing it collapses the search item so the field
            // closes.
            searchView.setQueryHint(getString(R.string.search));
        } else {
            MenuItemCompat.collapseActionView(searchMenuItem);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Example: submitting "red shoes" loads CASHBACK + "?kw=red%20shoes" and titles the bar
        // "red shoes"; an empty submit loads CASHBACK + "?kw=" and shows the cashback string
        // instead.
        String queryUrl = buildUrl(query);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(query.isEmpty() ? getString(R.string.cashback) : query);
        }
        // setGigLink is inherited; the collapse after it closes the field once the load is
        // requested, and returning true marks the submit as handled.
        setGigLink(queryUrl);
        MenuItemCompat.collapseActionView(searchMenuItem);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves typing to the SearchView's default handling; results load only on
        // submit.
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Collapses the search field when the fragment stops; the item is null outside search
        // mode.
        if (searchMenuItem != null) {
            MenuItemCompat.collapseActionView(searchMenuItem);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String initJs = "cashback_webview.init";
        // The client gets the root view, the address built from the query argument and the init
        // script key; webView must already be set by onCreateView.
        webView.setWebViewClient(new CustomWebViewClient(rootView, initialUrl(), initJs));

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Page scripts see the bridge under the name cashback, which needs the JavaScript setting
        // above.
        webView.addJavascriptInterface(new CashbackJavascriptInterface(), "cashback");
    }

    /**
     * Builds the page address. With no url argument it is Link.CASHBACK, plus "?kw=" and the
     * URL-encoded search text when the text is non-null. For example, "red shoes" gives CASHBACK +
     * "?kw=red%20shoes". With a url argument, debug builds add dbg=1 using "&" or "?" depending on what
     * is already there: "a?x=1" becomes "a?x=1&dbg=1" and "a" becomes "a?dbg=1".
     */
    private String buildUrl(String search) {
        if (url == null) {
            String uri = Link.CASHBACK;
            if (search != null) {
                uri = uri + "?kw=" + Uri.encode(search);
            }
            return uri;
        } else {
            return Config.DEBUG ? url + (url.contains("?") ? "&" : "?") + "dbg=1" : url;
        }
    }

    /**
     * Uses the query argument, so search mode opens on that search, or on the bare cashback
     * address when there is none.
     */
    private String initialUrl() {
        return buildUrl(query);
    }

    public class CustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient {

        public CustomWebViewClient(View view, String url, String initJs) {
            super(view, url, initJs);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Flushes cookies set by the loaded page to persistent storage.
            CookieSyncManager.getInstance().sync();

            // scroll up
            if (scrollView != null) {
                scrollView.fullScroll(View.FOCUS_UP);
            }

            webView.setVisibility(View.VISIBLE);
            //check here and update title
            if (CashbackWebViewFragment.this.url == null && pageTitle == null && getActivity() != null) {
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    String title = null;
                    // The title is read back from the loaded address, so pages reached by links
                    // inside the web view also retitle the bar. A missing or empty kw, as after an
                    // empty submit, falls back to the cashback string.
                    Map<String, String> map = Utils.parseQuery(url);
                    if (map.containsKey("kw")) {
                        title = map.get("kw");
                        if (title != null && title.isEmpty()) {
                            title = null;
                        }
                    }
                    actionBar.setTitle(title == null ? getString(R.string.cashback) : title);
                }
            }
        }
    }

    /**
     * Adds nothing to CustomJavascriptInterface; the page reaches the inherited bridge methods
     * under the name cashback.
     */
    private class CashbackJavascriptInterface extends CustomJavascriptInterface {

    }
}
