/*
 * Shows one task page in a WebView with a toolbar, a title and a coin display. After each page
 * load the client asks the page for "gigs_result". When the result is a JSON object it is parsed
 * into GigsCreatedResponse, which sets the title, the task id, the coin display and whether the
 * edit menu appears. If the result carries a submitted id, that id is broadcast to the list tabs
 * and the activity is finished. The edit menu item reloads the page in edit mode through
 * buildUrl(1); onCreate supplies the starting link, title and id from the arguments.
 */
package torvito.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import torvito.activity.GigsActivity;
import torvito.backend.Link;
import torvito.backend.ProfileBackend;
import torvito.backend.model.GigsCreatedResponse;
import torvito.core.Analytics;
import torvito.core.App;
import torvito.core.Logger;
import torvito.dialog.MooDialog;
import torvito.util.ResourcesUtil;

import com.google.gson.JsonParseException;
import com.moo.joy.apollo.R;
import com.screenshot.ScreenshotManager;

import java.text.NumberFormat;
import java.util.Locale;

public class GigsWebViewFragment extends ExtendWebViewFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, MooDialog.Listener {

    private String gigsLink;
    private String gigsTitle;

    /**
     * Starts from the arguments and is replaced by task_id from each parsed page result; a
     * positive value turns on the edit menu and lets buildUrl(1) add tid.
     */
    private int gigsId;

    private View rootView;
    private View coinContainer;

    private AppCompatActivity actionBarActivity;

    private TextView coinText;
    private TextView titleText;

    private ActionBar actionBar;

    private WebView webView;

    /**
     * The last parsed page result; it stays null until a page returns a JSON object.
     */
    private GigsCreatedResponse gigsResponse;

    public class GigsJavascriptInterface extends CustomJavascriptInterface {

        public GigsJavascriptInterface() {
            super();
        }

        @JavascriptInterface
        public void onActionComplete(String result) {
            GigsActivity.handleActionComplete(result);
        }

        @Override
        @JavascriptInterface
        public void popUp(final String message) {
            // Bridge calls do not arrive on the UI thread, so the dialog is built and shown
            // through runOnUiThread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog));
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.create().show();
                }
            });
        }
    }

    private class GigsCustomWebViewClient extends CustomWebViewClient {

        public GigsCustomWebViewClient(View parentView, String url, String eventName) {
            super(parentView, url, eventName);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // Queries the page value "gigs_result" through the base class helper; the callback
            // receives the value as a string.
            GigsWebViewFragment.this.evaluateJavascript("gigs_result", new EvalCallback() {
                @Override
                public void onResult(String value) {
                    Logger.debug("value:" + value);
                    // Only values starting with "{" are parsed; other non-empty values skip
                    // parsing and are logged by the check at the end.
                    if (value != null && !value.isEmpty() && value.startsWith("{")) {
                        try {
                            gigsResponse = App.getGson().fromJson(value, GigsCreatedResponse.class);
                            titleText.setText(gigsResponse.title);
                            gigsId = gigsResponse.task_id;
                            // A positive task_id means an existing task, so the coin area is
                            // hidden; otherwise the "new" title and the coin amount are shown.
                            if (gigsId > 0)
                                coinContainer.setVisibility(View.GONE);
                            else {

                                if (gigsResponse.coin > 0) {
                                    titleText.setVisibility(View.VISIBLE);
                                    titleText.setText(ResourcesUtil.getString(R.string.gigs_new));
                                    coinContainer.setVisibility(View.VISIBLE);
                                    // Example: coin 12500 is shown as "12,500" because of US
                                    // grouping, and the same string is passed to updateCoin.
                                    coinText.setText(NumberFormat.getNumberInstance(Locale.US).format(gigsResponse.coin));
                                    String formattedCoin = NumberFormat.getNumberInstance(Locale.US).format(gigsResponse.coin);
                                    ProfileBackend.updateCoin(formattedCoin);
                                }
                                // When positive, current_coin is formatted the same way and passed
                                // in a second updateCoin call after the coin amount.
                                if (gigsResponse.current_coin > 0) {
                                    String formattedCurrentCoin = NumberFormat.getNumberInstance(Locale.US).format(gigsResponse.current_coin);
                                    ProfileBackend.updateCoin(formattedCurrentCoin);
                                }
                            }
                            // The edit menu is offered only for an existing task, which makes the
                            // framework call onCreateOptionsMenu again.
                            setHasOptionsMenu(gigsId > 0);
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                // Example: submitted_id "345" with automated true is broadcast as
                                // "345-1"; a type-0 GigsTabFragment stores it for setDraw on its
                                // next resume, and this activity finishes straight after the
                                // broadcast.
                                if (gigsResponse.submitted_id != null && !gigsResponse.submitted_id.isEmpty()) {
                                    StringBuilder submittedIdBuilder = new StringBuilder();
                                    submittedIdBuilder.append(String.valueOf(gigsResponse.submitted_id));

                                    if (gigsResponse.automated) {
                                        submittedIdBuilder.append("-1");
                                    }

                                    Intent intent = new Intent("gigs_task_id_receiver");
                                    intent.putExtra("submitted_task_id", submittedIdBuilder.toString());
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                    getActivity().finish();
                                } else if (GigsWebViewFragment.this.webView != null && GigsWebViewFragment.this.webView.canGoBack() && gigsResponse.automated) {
                                    Intent intent = new Intent("gigs_force_refresh_receiver");
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                }
                            }
                        } catch (IllegalStateException | JsonParseException ise) {
                            // A result that starts with "{" but fails to parse is logged and the
                            // activity is finished.
                            Analytics.logError("GigsWebViewFragment", "onPageFinished", value);
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }

                    // Non-empty values that are not JSON objects are logged together with the page
                    // URL.
                    if (value != null && !value.isEmpty() && !value.startsWith("{")) {
                        Analytics.logError("GigsWebViewFragment", "onPageFinished", value + ", " + url);
                    }
                }
            });
        }
    }

    public static GigsWebViewFragment newInstance(Bundle bundle) {
        // A null bundle becomes an empty one; any other bundle is stored as given.
        Bundle args = bundle == null ? new Bundle() : bundle;
        final GigsWebViewFragment fragment = new GigsWebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            gigsId = args.getInt("gigs_id");
            gigsLink = args.getString("gigs_link");
            gigsTitle = args.getString("gigs_title");
            // "gigs_cat_link" is the list URL that GigsTabFragment.performClick puts in the
            // intent; it is stored in gigFilterLink.
            gigFilterLink = args.getString("gigs_cat_link");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only called while setHasOptionsMenu(true) is in effect, which onPageFinished sets when
        // gigsId is positive.
        inflater.inflate(R.menu.menu_gigs, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gigs_webview, container, false);

        final Toolbar toolbar = rootView.findViewById(R.id.toolbar);

        // Assumes the host is an AppCompatActivity; any other host makes this cast throw.
        actionBarActivity = (AppCompatActivity) getActivity();
        actionBarActivity.setSupportActionBar(toolbar);

        actionBar = actionBarActivity.getSupportActionBar();

        webView = rootView.findViewById(R.id.web);
        coinContainer = rootView.findViewById(R.id.coin_container);
        coinText = rootView.findViewById(R.id.coin);
        titleText = rootView.findViewById(R.id.title);

        if (actionBar != null) {
            // A title from the arguments goes into the layout's own TextView with the action bar
            // title hidden; otherwise both stay empty until a page result supplies one.
            if (gigsTitle != null && !gigsTitle.isEmpty()) {
                titleText.setText(gigsTitle);
                actionBar.setDisplayShowTitleEnabled(false);
            } else {
                actionBar.setTitle("");
                titleText.setText("");
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Any other item returns false so that the activity or other fragments can handle it.
        if (id != R.id.menu_gigs_edit) {
            return false;
        }

        // The edit item is hidden while the edit page loads. Example: gigsId 57 with screenshots
        // off loads GIGS_TASK_URL + "tid=57&app_sc=0" together with the base class's extra
        // headers.
        setHasOptionsMenu(false);
        webView.loadUrl(buildUrl(1), extraHeaders);
        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String eventName = "gigs_webview_fragment.init";
        // The first page comes from buildUrl(0), which uses gigsLink when one was passed in.
        GigsCustomWebViewClient gigsCustomWebClient = new GigsCustomWebViewClient(rootView, buildUrl(0), eventName);
        webView.setWebViewClient(gigsCustomWebClient);
        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");
        final WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);

        settings.setAllowFileAccess(true);

        settings.setAllowContentAccess(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    private String buildUrl(int mode) {
        // Mode 0 uses gigsLink when it is non-empty, and mode 1 adds tid when gigsId is positive;
        // any other case keeps bare GIGS_TASK_URL, for example GIGS_TASK_URL + "&app_sc=1". Every
        // result ends with app_sc set to 1 or 0 depending on whether screenshots are enabled.
        String url = Link.GIGS_TASK_URL;
        if (gigsLink != null && !gigsLink.isEmpty() && mode == 0) {
            url = gigsLink;
        } else if (gigsId > 0 && mode == 1) {
            url = url + "tid=" + gigsId;
        }

        int useApp = ScreenshotManager.isEnabled(getContext()) ? 1 : 0;
        url += String.format("&app_sc=%s", useApp);
        return url;
    }

    /**
     * Both MooDialog.Listener callbacks have empty bodies here, so dialog actions and ad-closed
     * events change nothing in this fragment.
     */
    @Override
    public void onDialogAction(String action) {

    }

    @Override
    public void onAdClosed() {

    }
}
