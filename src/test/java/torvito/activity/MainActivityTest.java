/*
 * Tests MainActivity's start-up against a local AppServer. It posts to /api/notice with the device
 * id and version, then shows the boarding pager of two BoardingFragments and a WelcomeFragment.
 * Once boarding_done is stored, it goes straight to the ProfileFragment tagged "profile". A failed
 * notice shows an error view whose retry button fetches the notice again. The profile's tabs
 * follow the notice: with allowInvite false, the Invite tab is missing.
 */
package torvito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static torvito.AppTestSupport.waitUntil;

import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.moo.joy.apollo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.app.AppServer;
import torvito.adapter.BoardingAdapter;
import torvito.backend.Link;
import torvito.fragment.BoardingFragment;
import torvito.fragment.ProfileFragment;
import torvito.fragment.WelcomeFragment;
import torvito.util.SharedPreferencesUtil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppServer server;

    @Before
    public void setUp() throws IOException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-main");
        server = new AppServer().start();
        Link.setBaseUrl(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startFetchesTheNoticeShowsOnboardingThenTheProfileTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.boarding_pager);
        // The pager gets its adapter only after the notice answers, so its presence marks the end
        // of start-up.
        waitUntil(() -> pager.getAdapter() != null);

        AppServer.Request notice = server.requests().get(0);
        assertEquals("/api/notice", notice.path);
        assertEquals("device-main", notice.form.get("device_id"));
        // The version is sent as the string "1".
        assertEquals("1", notice.form.get("version"));
        // The notice call also leaves a server-side profile for the device id.
        assertNotNull(server.profile("device-main"));
        BoardingAdapter adapter = (BoardingAdapter) pager.getAdapter();
        assertEquals(3, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof BoardingFragment);
        assertTrue(adapter.getItem(1) instanceof BoardingFragment);
        assertTrue(adapter.getItem(2) instanceof WelcomeFragment);

        // The start button lives on the third page, the WelcomeFragment, so that page is shown
        // first.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        adapter.getItem(2).getView().findViewById(R.id.start).performClick();
        ShadowLooper.idleMainLooper();

        // Starting hides the boarding pager and shows the profile with all five tabs.
        assertEquals(View.GONE, pager.getVisibility());
        assertEquals(Arrays.asList("Redeem", "Play", "Earn", "Invite", "Community"), tabTitles(activity));
    }

    @Test
    public void failedNoticeOffersRetry() throws IOException {
        // Stopping the server before the build makes the first notice fetch fail.
        server.stop();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.error).getVisibility() == View.VISIBLE);

        // A new server may listen at another base URL, so Link is pointed at it again before the
        // retry.
        server = new AppServer().start();
        Link.setBaseUrl(server.baseUrl());
        activity.findViewById(R.id.retry).performClick();
        ViewPager pager = activity.findViewById(R.id.boarding_pager);
        waitUntil(() -> pager.getAdapter() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void afterOnboardingTheStartGoesToTheProfile() {
        // A stored boarding_done skips onboarding entirely.
        new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).putBoolean("boarding_done", true);
        server.notice.allowInvite = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("profile") != null);

        assertEquals(View.GONE, activity.findViewById(R.id.boarding_pager).getVisibility());
        assertEquals(Arrays.asList("Redeem", "Play", "Earn", "Community"), tabTitles(activity));
    }

    private static List<String> tabTitles(MainActivity activity) {
        // Runs pending fragment work so that the "profile" fragment and its tab views exist before
        // the lookup.
        ShadowLooper.idleMainLooper();
        Fragment profile = activity.getSupportFragmentManager().findFragmentByTag("profile");
        assertTrue(profile instanceof ProfileFragment);
        TabLayout tabs = profile.getView().findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }
}
