/*
 * Tests DebugDialog and PlayDialog. Opened from MainActivity's menu, the debug dialog shows
 * version and device information, toggles Config flags, saves the dbm value and relaunches
 * MainActivity. Each of its switches writes its own Config field, and none writes while the host
 * is stopped. PlayDialog shows out-of-gems text when the faq page's bridge asks for it and
 * learn/get buttons otherwise. Because the switches write Config's static fields, setUp records
 * every static non-final Config field and tearDown writes them back; snapshot and changed compare
 * the same fields around each action.
 */
package torvito.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.moo.joy.apollo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.app.AppServer;
import torvito.activity.MainActivity;
import torvito.activity.PassiveVideoActivity;
import torvito.activity.WebviewActivity;
import torvito.backend.Link;
import torvito.backend.NoticeBackend;
import torvito.backend.ProfileBackend;
import torvito.core.Config;

/** The debug settings dialog and the play dialog. */
@RunWith(RobolectricTestRunner.class)
public class DebugAndPlayDialogTest {

    private AppServer server;
    private Context context;
    /**
     * Holds each Config field's value from before the test, in declaration order, for tearDown to
     * restore.
     */
    private final Map<Field, Object> savedConfig = new LinkedHashMap<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-dialogs");
        server = new AppServer().start();
        Link.setBaseUrl(server.baseUrl());
        for (Field field : configFields()) {
            savedConfig.put(field, field.get(null));
        }
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        for (Map.Entry<Field, Object> entry : savedConfig.entrySet()) {
            // JUnit runs @After even when a test fails, so flags changed by a failed test do not
            // leak into later ones.
            entry.getKey().set(null, entry.getValue());
        }
    }

    @Test
    public void debugDialogFromTheLauncherMenuSetsAFlagSavesDbmAndRelaunches() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_debug);
        // Idling lets the dialog fragment's transaction commit before the lookup by the
        // "debug_dialog" tag.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ((DebugDialog) activity.getSupportFragmentManager().findFragmentByTag("debug_dialog")).getDialog();

        String info = ((TextView) dialog.findViewById(R.id.version)).getText().toString();
        // Only the start of the info text is fixed; anything after it is not checked.
        assertTrue(info, info.startsWith("1.0, 1\nMain Analytics id:main"));
        assertEquals("device-dialogs", ((EditText) dialog.findViewById(R.id.device_id)).getText().toString());
        boolean staff = Config.staff;
        dialog.findViewById(R.id.staff_switch).performClick();
        // The staff switch changes Config.staff at once, before the positive button is pressed.
        assertEquals(!staff, Config.staff);
        ((EditText) dialog.findViewById(R.id.dbm)).setText("dbm-7");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("dbm-7", Config.dbm);
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void outOfGemsOffersAVideoWithTheNoticesNumbers() throws Exception {
        server.notice.videoPerGem = 3;
        server.notice.videoLimit = 12;
        assertTrue(new NoticeBackend().fetch().isSuccess());
        // The dialog text draws on both the notice numbers set above and the profile, so both are
        // fetched before the page opens.
        assertTrue(new ProfileBackend().fetch().isSuccess());
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class,
                new Intent(context, WebviewActivity.class).putExtra("webview.type.page", "faq.page")).setup().get();
        // the page's faq.noGem(0); the bridge class is the page's own
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.web)).getJavascriptInterface("faq");
        Method noGem = bridge.getClass().getMethod("noGem", int.class);
        noGem.setAccessible(true);
        noGem.invoke(bridge, 0);
        ShadowLooper.idleMainLooper();

        // The faq bridge adds the dialog under the "play_dialog" tag.
        PlayDialog play = (PlayDialog) activity.getSupportFragmentManager().findFragmentByTag("play_dialog");
        View root = play.getView();
        assertEquals("Out of gems?", text(root, R.id.title));
        assertEquals("Watch a video to get 3 gems. You can watch 4 more videos today.", text(root, R.id.content));
        // The out-of-gems variant hides the learn button.
        assertEquals(View.GONE, root.findViewById(R.id.learn_button).getVisibility());
        assertEquals("Watch", text(root, R.id.get_button));

        root.findViewById(R.id.get_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(PassiveVideoActivity.class.getName(), video.getComponent().getClassName());
        // Watch starts PassiveVideoActivity and removes the dialog.
        assertFalse(play.isAdded());
    }

    // ---- rules: every switch has its own flag and rests while stopped; plain play dialog ----

    @Test
    public void eachSwitchSetsItsOwnFlagAndNoneActsWhileThePageIsStopped() throws Exception {
        // A bare AppCompatActivity hosts the dialog so that no other screen touches Config.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        DebugDialog debug = DebugDialog.newInstance(null);
        debug.show(host.get().getSupportFragmentManager(), "debug");
        ShadowLooper.idleMainLooper();
        List<SwitchCompat> switches = new ArrayList<>();
        // getRootView climbs from a known child to the dialog window's root, and the recursive
        // walk below gathers every switch under it.
        collectSwitches(debug.getDialog().findViewById(R.id.version).getRootView(), switches);
        assertEquals(50, switches.size());

        Set<Field> flags = new HashSet<>();
        for (SwitchCompat toggle : switches) {
            // Taking a fresh snapshot before each click means changed reports only that click's
            // effect: exactly one field, whose new value equals the switch's checked state.
            Map<Field, Object> before = snapshot();
            toggle.performClick();
            List<Field> changed = changed(before);
            assertEquals(context.getResources().getResourceEntryName(toggle.getId()), 1, changed.size());
            assertEquals(toggle.isChecked(), changed.get(0).get(null));
            flags.add(changed.get(0));
        }
        // Fifty distinct fields across fifty switches means no two switches share a flag.
        assertEquals(50, flags.size());

        host.pause().stop();
        Map<Field, Object> before = snapshot();
        for (SwitchCompat toggle : switches) {
            // setChecked changes the state without a click, and the dialog must ignore it once the
            // host has been paused and stopped.
            toggle.setChecked(!toggle.isChecked());
        }
        assertTrue(changed(before).isEmpty());
    }

    @Test
    public void plainPlayDialogLearnsOnTheBlogAndGetsTheAppSite() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // With a null argument the dialog shows its plain variant, with the learn button visible.
        PlayDialog play = PlayDialog.newInstance(null);
        play.show(host.getSupportFragmentManager(), "play");
        ShadowLooper.idleMainLooper();
        View root = play.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.learn_button).getVisibility());

        root.findViewById(R.id.learn_button).performClick();
        Intent blog = shadowOf(host).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), blog.getComponent().getClassName());
        assertEquals("other_page", blog.getStringExtra("webview.type.page"));
        assertTrue(blog.getStringExtra("tracking_url").contains("/blog/"));
        // Opening the blog intent for real must give the page the title "Blog".
        assertEquals("Blog", Robolectric.buildActivity(WebviewActivity.class, blog).setup().get()
                .getSupportActionBar().getTitle());

        root.findViewById(R.id.get_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent site = shadowOf(host).getNextStartedActivity();
        // Get opens the app site with ACTION_VIEW and removes the dialog.
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("http://app-site.example/"), site.getData());
        assertFalse(play.isAdded());
    }

    // ---- helpers ----

    private static List<Field> configFields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : Config.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static Map<Field, Object> snapshot() throws IllegalAccessException {
        Map<Field, Object> values = new LinkedHashMap<>();
        for (Field field : configFields()) {
            values.put(field, field.get(null));
        }
        return values;
    }

    /**
     * Every recorded value must be non-null, because the comparison calls equals on the old value.
     */
    private static List<Field> changed(Map<Field, Object> before) throws IllegalAccessException {
        List<Field> changed = new ArrayList<>();
        for (Map.Entry<Field, Object> entry : before.entrySet()) {
            if (!entry.getValue().equals(entry.getKey().get(null))) {
                changed.add(entry.getKey());
            }
        }
        return changed;
    }

    /**
     * Walks the views depth first in layout order. A SwitchCompat is collected without searching
     * inside it.
     */
    private static void collectSwitches(View view, List<SwitchCompat> into) {
        if (view instanceof SwitchCompat) {
            into.add((SwitchCompat) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSwitches(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
