/*
 * onCreate runs the notice task on BackgroundWorker, and so does the retry button.
 * executeTaskInBackground fetches the notice, and on success the profile too.
 * onBackgroundTaskCompleted shows the error view, the profile or the onboarding pager. Which one
 * depends on the fetch result and the stored boarding flag. onWelcomeDone stores the flag and
 * shows the profile.
 */
package torvito.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import moo.locker.core.BackgroundWorker;

import torvito.adapter.BoardingAdapter;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.core.Result;
import torvito.dialog.DebugDialog;
import torvito.fragment.ProfileFragment;
import torvito.fragment.WelcomeFragment;
import torvito.util.SharedPreferencesUtil;

import com.moo.joy.apollo.R;

/**
 * The launcher: fetches the notice, shows the onboarding pages until the welcome page is done,
 * then the profile screen.
 */
public class MainActivity extends AppCompatActivity implements BackgroundWorker.Callbacks, WelcomeFragment.Listener {

    /**
     * Task id under which this activity's work is run and reported back.
     */
    private static final String TASK_NOTICE = "main.task_notice";
    /**
     * Stays false until onWelcomeDone.
     */
    private static final String KEY_BOARDING_DONE = "boarding_done";

    private BackgroundWorker worker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNotice();
            }
        });
        worker = new BackgroundWorker(this);
        // A re-created activity joins the running fetch (or repeats it) unless it shows the profile.
        if (getSupportFragmentManager().findFragmentByTag("profile") == null) {
            loadNotice();
        }
    }

    private void loadNotice() {
        // Clears an earlier error and shows progress before each attempt.
        findViewById(R.id.error).setVisibility(View.GONE);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        worker.executeTask(TASK_NOTICE, null, this);
    }

    @Override
    public Result executeTaskInBackground(String id, Bundle args) {
        // Only the notice result decides what shows; the profile fetch's own result is not used.
        Result result = new NoticeBackend().fetch();
        if (result.isSuccess()) {
            new ProfileBackend().fetch();
        }
        return result;
    }

    @Override
    public void onBackgroundTaskCompleted(String id, Result result) {
        findViewById(R.id.progress).setVisibility(View.GONE);
        if (!result.isSuccess()) {
            findViewById(R.id.error).setVisibility(View.VISIBLE);
        } else if (new SharedPreferencesUtil(this).getBoolean(KEY_BOARDING_DONE, false)) {
            showProfile();
        } else {
            ViewPager pager = findViewById(R.id.boarding_pager);
            // Onboarding stays on screen until onWelcomeDone arrives through
            // WelcomeFragment.Listener.
            pager.setAdapter(new BoardingAdapter(getSupportFragmentManager()));
            pager.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWelcomeDone() {
        // Stored before the profile shows, so later launches skip onboarding.
        new SharedPreferencesUtil(this).putBoolean(KEY_BOARDING_DONE, true);
        showProfile();
    }

    private void showProfile() {
        ViewPager pager = findViewById(R.id.boarding_pager);
        // Clears and hides the onboarding pager.
        pager.setAdapter(null);
        pager.setVisibility(View.GONE);
        // The "profile" tag is what onCreate looks for to skip the fetch on re-creation.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.profile_container, ProfileFragment.newInstance(null), "profile")
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Debug opens a dialog; gigs starts GigsActivity.
        if (item.getItemId() == R.id.menu_debug) {
            DebugDialog.newInstance(null).show(getSupportFragmentManager(), "debug_dialog");
            return true;
        } else if (item.getItemId() == R.id.menu_gigs) {
            startActivity(new Intent(this, GigsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
