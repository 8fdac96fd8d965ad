/*
 * Shows server-supplied pages one after another in a WebView, and each page must stay open for a
 * minimum number of seconds. onActivityCreated sets up the toolbar and a BackgroundWorker with a
 * shared GigsBackend, then requests the first page. Each getRedirectPage or verifyRedirectPage
 * result either loads the next page through loadNextPage or, when the server reports none, shows a
 * dialog that finishes the activity. After a page loads, UpdateTimerRunnable counts down on the
 * main thread and then requests verification, whose result returns to the same handler. A WebView
 * touch sets userTouched, so the next result waits for a tap on the floating button.
 */
package torvito.fragment;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import torvito.backend.GigsBackend;
import torvito.backend.model.AutoRedirectGigsResponse;
import torvito.backend.model.YoutubeVideoInfo;
import moo.locker.core.BackgroundWorker;
import torvito.core.Result;
import torvito.util.ResourcesUtil;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.moo.joy.apollo.R;

import java.util.Locale;

public class AutoRedirectWebViewFragment extends ExtendWebViewFragment
        implements BackgroundWorker.Callbacks, View.OnTouchListener {
    /**
     * Latest backend reply: its page_info supplies the next page, and its gid and ts go into the
     * verification request.
     */
    private AutoRedirectGigsResponse redirectResponse;
    private int minWatchTime;
    /**
     * Seconds counted on the current page. A value of 0 means the timer has not started, so
     * onPageFinished starts it. A value of -1 means counting has stopped, either after
     * verification was requested or while a ready page waits for a tap.
     */
    private int elapsedSeconds;
    private ActionBar actionBar;
    private BackgroundWorker backgroundWorker;
    private GigsBackend gigsBackend;
    private Handler handler;
    private View rootView;
    private UpdateTimerRunnable timerRunnable;
    private AlertDialog noPageDialog;
    /**
     * Set when the server had no page while the user had touched the WebView; the next fab tap
     * then shows the no-page dialog instead of loading.
     */
    private boolean pendingRetry;

    private FloatingActionButton fab;
    private TextView fabCountdown;
    private ProgressBar fabProgress;
    private WebView webView;
    private Toolbar toolbar;

    public static AutoRedirectWebViewFragment newInstance(Bundle arguments) {
        AutoRedirectWebViewFragment fragment = new AutoRedirectWebViewFragment();
        fragment.setArguments(arguments == null ? new Bundle() : arguments);
        return fragment;
    }

    private boolean paused;
    /**
     * Set on any touch-down in the WebView and cleared by loadNextPage and showNoPageDialog; it
     * decides whether a backend result advances on its own.
     */
    private boolean userTouched;

    /**
     * Resets the per-page state and puts the fab into its waiting look: grey, not clickable, with
     * the countdown text shown and no icon. Resetting elapsedSeconds to 0 is what lets
     * onPageFinished start a new timer for this page.
     */
    private void loadNextPage() {
        userTouched = false;
        YoutubeVideoInfo youtubeVideoInfo = redirectResponse.page_info;
        minWatchTime = youtubeVideoInfo.min_watch_time;
        elapsedSeconds = 0;
        setGigLink(youtubeVideoInfo.url);
        fab.setBackgroundTintList(ColorStateList.valueOf(ResourcesUtil.getColor(R.color.light_grey2)));
        fab.setClickable(false);
        fabCountdown.setVisibility(View.VISIBLE);
        fab.setImageResource(0);
    }

    @Override
    public Result executeTaskInBackground(String taskName, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (getArguments() != null) {
            // Every task, including those handed to the parent, gets is_featured copied from the
            // fragment arguments, or false when absent.
            bundle.putBoolean("is_featured", getArguments().getBoolean("is_featured", false));
        }
        switch (taskName) {
            case "gigs_backend.getRedirectPage":
                return gigsBackend.getRedirectPage(bundle);
            case "gigs_backend.verifyRedirectPage":
                return gigsBackend.verifyRedirectPage(bundle);
            default:
                return super.executeTaskInBackground(taskName, bundle);
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, and its OK button finishes the activity. It shows
     * nothing while the activity is finishing or a previous dialog is still showing. It always
     * clears userTouched.
     */
    public void showNoPageDialog() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (noPageDialog == null || !noPageDialog.isShowing()) {
                noPageDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AlertDialog))
                        .setCancelable(false)
                        .setMessage(R.string.no_page_retry)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        })
                        .show();
            }
        }
        // Clearing the flag here means the next backend result advances without waiting for a tap.
        userTouched = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setSubtitle("");
                actionBar.setBackgroundDrawable(new ColorDrawable(ResourcesUtil.getColor(R.color.primary)));

                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        // The worker is created once. The GigsBackend is reused if the worker already holds one
        // under this key; otherwise a new one is created and stored there.
        if (backgroundWorker == null) {
            backgroundWorker = new BackgroundWorker(getActivity());
            gigsBackend = (GigsBackend) backgroundWorker.get("gigs_backend.getPage");
            if (gigsBackend == null) {
                gigsBackend = new GigsBackend(getContext());
                backgroundWorker.put("gigs_backend.getPage", gigsBackend);
            }
        }

        // Requests the first page with no parameters beyond the is_featured flag added in
        // executeTaskInBackground.
        backgroundWorker.executeNewTask("gigs_backend.getRedirectPage", null, this);
    }

    @Override
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_auto_redirect_webview, container, false);
        toolbar = rootView.findViewById(R.id.toolbar);
        webView = rootView.findViewById(R.id.web);
        // Touches are tracked so that a user who interacts with the page is not moved on
        // automatically.
        webView.setOnTouchListener(this);

        fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pendingRetry means the server had no more pages; the flag is cleared once the
                // dialog has been shown.
                if (pendingRetry) {
                    showNoPageDialog();
                    pendingRetry = false;
                } else {
                    loadNextPage();
                }
            }
        });

        fabCountdown = rootView.findViewById(R.id.fab_countdown);
        fabProgress = rootView.findViewById(R.id.fab_progress);
        fabProgress.getIndeterminateDrawable().setColorFilter(
                getResources().getColor(R.color.primary), android.graphics.PorterDuff.Mode.SRC_IN);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        paused = true;
        // Removing the pending tick stops the countdown while paused; run also checks paused in
        // case a tick is already queued.
        if (handler != null && timerRunnable != null) {
            handler.removeCallbacks(timerRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;
        if (handler != null && timerRunnable != null) {
            // Restarts the countdown at once; when counting has stopped at -1, the tick does
            // nothing.
            handler.postDelayed(timerRunnable, 0);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            userTouched = true;
        }

        // Returning false leaves the event to the WebView, so scrolling and taps on the page still
        // work.
        return false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty url and the init name go to the parent client; page titles and the timer start
        // are handled by the subclass below.
        webView.setWebViewClient(new AutoRedirectCustomWebViewClient(rootView, "", "autoRedirectWebview_fragment.init"));
        webView.addJavascriptInterface(new AutoRedirectWebViewJavascriptInterface(), "webview");
    }

    @Override
    public void onBackgroundTaskCompleted(String taskName, Result result) {
        super.onBackgroundTaskCompleted(taskName, result);
        switch (taskName) {
            case "gigs_backend.getRedirectPage":
            case "gigs_backend.verifyRedirectPage":
                // Failed requests are ignored, leaving the fab in its current state.
                if (result.isSuccess()) {
                    redirectResponse = (AutoRedirectGigsResponse) result.getData();
                    if (redirectResponse.success) {
                        fab.setVisibility(View.VISIBLE);
                        // A user who touched the page keeps reading: the count stops at -1, and
                        // the fab becomes a clickable primary-colored button that calls
                        // loadNextPage.
                        if (userTouched) {
                            elapsedSeconds = -1;
                            fab.setClickable(true);
                            fab.setBackgroundTintList(ColorStateList.valueOf(ResourcesUtil.getColor(R.color.primary)));
                            fabProgress.setVisibility(View.INVISIBLE);
                        } else {
                            loadNextPage();
                        }
                    } else if (!userTouched) {
                        showNoPageDialog();
                    } else {
                        pendingRetry = true;
                        fab.setClickable(true);
                    }
                }
                break;
        }
    }

    private class AutoRedirectWebViewJavascriptInterface extends CustomJavascriptInterface {
        private AutoRedirectWebViewJavascriptInterface() {
            super();
        }
    }

    public class AutoRedirectCustomWebViewClient extends CustomWebViewClient {
        AutoRedirectCustomWebViewClient(View rootView, String url, String activityName) {
            super(rootView, url, activityName);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Blank pages are skipped, so neither the title nor the timer is set for them.
            if (actionBar != null && !view.getTitle().equals("about:blank")) {
                actionBar.setTitle(view.getTitle());

                // Only a fresh page with elapsedSeconds at 0 starts a timer. Later onPageFinished
                // calls for the same page find the count at 1 or more, or at -1, and start
                // nothing.
                if (elapsedSeconds == 0) {
                    handler = new Handler(Looper.getMainLooper());
                    timerRunnable = new UpdateTimerRunnable();
                    handler.postDelayed(timerRunnable, 0);
                    fabProgress.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    // Counts down the minimum watch time once per second, then asks the backend to verify the page
    class UpdateTimerRunnable implements Runnable {
        @Override
        public void run() {
            // A tick while paused or after counting has stopped does nothing and schedules
            // nothing.
            if (!paused && elapsedSeconds != -1) {
                // With minWatchTime 30, the first tick shows "29s" and the thirtieth shows "0s".
                // The next tick reaches 30 and asks for verification, stops the count (-1) and
                // schedules no other tick.
                if (elapsedSeconds >= minWatchTime) {
                    fab.setImageResource(R.drawable.ic_next);
                    fabCountdown.setVisibility(View.INVISIBLE);
                    fabProgress.setVisibility(View.VISIBLE);
                    Bundle bundle = new Bundle();
                    // The backend identifies the page by the response's gid and ts.
                    bundle.putString("tid", redirectResponse.gid);
                    bundle.putInt("ts", redirectResponse.ts);
                    backgroundWorker.executeNewTask("gigs_backend.verifyRedirectPage", bundle, AutoRedirectWebViewFragment.this);
                    elapsedSeconds = -1;
                } else {
                    elapsedSeconds++;
                    fabCountdown.setText(String.format(Locale.US, "%ds", minWatchTime - elapsedSeconds));
                    handler.postDelayed(this, 1000);
                }
            }
        }
    }
}
