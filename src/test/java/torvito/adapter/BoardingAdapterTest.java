/*
 * Checks that BoardingAdapter sizes its pages from the notice fetched by NoticeBackend. With a
 * plain notice it shows two BoardingFragments and then a WelcomeFragment; with police set it shows
 * only the WelcomeFragment. Each fragment's "page" argument keeps its position in the full
 * three-page sequence, and the test builds a new adapter after each fetch.
 */
package torvito.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import stubs.app.AppServer;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.fragment.BoardingFragment;
import torvito.fragment.WelcomeFragment;

@RunWith(RobolectricTestRunner.class)
public class BoardingAdapterTest {

    private AppServer server;

    @Before
    public void setUp() throws IOException {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-boarding");
        server = new AppServer().start();
        Link.setBaseUrl(server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pagesFollowTheNotice() {
        // The adapter's constructor needs a real FragmentManager, which a bare FragmentActivity
        // supplies.
        FragmentManager manager = Robolectric.buildActivity(FragmentActivity.class).setup().get()
                .getSupportFragmentManager();

        assertTrue(new NoticeBackend().fetch().isSuccess());
        BoardingAdapter adapter = new BoardingAdapter(manager);
        assertEquals(3, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof BoardingFragment);
        assertTrue(adapter.getItem(1) instanceof BoardingFragment);
        assertTrue(adapter.getItem(2) instanceof WelcomeFragment);
        for (int i = 0; i < 3; i++) {
            // With the plain notice, the page arguments run 0, 1, 2 in the same order as the
            // positions.
            assertEquals(i, adapter.getItem(i).getArguments().getInt("page"));
        }

        // a police notice shows the welcome page alone, still as page 2
        server.notice.police = true;
        // Refetching picks up the police flag changed on the server just above.
        assertTrue(new NoticeBackend().fetch().isSuccess());
        adapter = new BoardingAdapter(manager);
        assertEquals(1, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof WelcomeFragment);
        assertEquals(2, adapter.getItem(0).getArguments().getInt("page"));
    }
}
