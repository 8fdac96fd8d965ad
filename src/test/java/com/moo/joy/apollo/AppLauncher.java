package com.moo.joy.apollo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.synevik.library.core.SyneVikInitProvider;
import com.synevik.library.utils.constants.FilesImagesConstantsKt;
import com.synevik.library.utils.constants.OrganizationUrlKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubs.app.AppServer;
import stubs.chat.ChatServer;
import torvito.backend.Link;
import torvito.core.App;
import torvito.core.Config;

/**
 * The start command (README): runs the app under Robolectric, left out of the normal test run.
 * mvn test -Dtest=AppLauncher [-Dactivity=class] [-Dextras=key=value,key=value] [-Dseconds=N]
 *     [-Dactions=swipe,start,...] [-Dmode=offer]
 * Starts the app's stand-in servers (stubs.app.AppServer, stubs.chat.ChatServer) on loopback and
 * points the app at them, starts the chat's init provider (Robolectric creates no manifest
 * providers), then the manifest's launcher activity (or the one given), and lets the main looper
 * run. Each action then runs, with the looper running again after it: "swipe" turns the shown
 * pager one page on, any other word clicks the shown view or the menu item with that id; a screen
 * of the app that it starts is followed, any other start is printed. Last it prints the visible
 * texts of the screen and saves screenshot.png in the build folder (-Dbuild.dir, else target/).
 * -Dmode=offer starts the offer mode (Config.offerMode) with usage access granted, as a user does
 * in the settings, so that the profile tabs include History.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            // a device has one; the host here has none
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b7d4e61");
        }
        AppServer appServer = new AppServer().start();
        appServer.addPage(null, 30, 5, false);
        appServer.addVideo("v1", "youtube", appServer.baseUrl() + "visit/v1", 30, 10, 1);
        appServer.addOffer("Word Quest", 2500, null);
        appServer.addOffer("City Maps", 800, 2);
        String deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        appServer.complete(deviceId, appServer.addOffer("Chess Club", 1500, null));
        appServer.complete(deviceId, appServer.addOffer("Sky Words", 0, 3));
        if ("offer".equals(System.getProperty("mode"))) {
            Config.playMode = false;
            Config.offerMode = true;
            ((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        }
        Link.setBaseUrl(appServer.baseUrl());
        ChatServer chatServer = new ChatServer().start();
        chatServer.registerApp(app.getString(R.string.support_chat_organisation),
                app.getResources().getInteger(R.integer.support_chat_app_id), app.getString(R.string.support_chat_secret));
        Robolectric.setupContentProvider(SyneVikInitProvider.class);
        OrganizationUrlKt.setORGANIZATION_URL(chatServer.baseUrl());
        FilesImagesConstantsKt.setSTORAGE_URL(chatServer.baseUrl());
        // what App.onCreate does once the provider has started the chat SDK, as it has on a device
        App.startSupportChat(app);
        try {
            run();
            System.out.println("=== requests received: app backend " + appServer.requests().size()
                    + ", chat server " + chatServer.requests().size());
        } finally {
            appServer.stop();
            chatServer.stop();
        }
    }

    private void run() throws Exception {
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            if (intent == null) throw new IllegalStateException("no launcher activity: give -Dactivity=...");
        } else {
            intent = new Intent(RuntimeEnvironment.getApplication(), Class.forName(name));
        }
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        int seconds = Integer.parseInt(System.getProperty("seconds", "3"));
        runLooper(seconds);
        View root = activity.getWindow().getDecorView();
        for (String action : System.getProperty("actions", "").split(",")) {
            if (action.isEmpty()) continue;
            if (action.equals("swipe")) {
                ViewPager pager = find(root, ViewPager.class, View.NO_ID);
                if (pager == null) throw new IllegalStateException("no pager shows");
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            } else {
                int id = activity.getResources().getIdentifier(action, "id", activity.getPackageName());
                View view = find(root, View.class, id);
                if (view != null) {
                    view.performClick();
                } else if (!shadowOf(activity).clickMenuItem(id)) {
                    throw new IllegalStateException("no view or menu item " + action + " shows");
                }
            }
            runLooper(seconds);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                // the app opened one of its own screens: go on there
                activity = Robolectric.buildActivity(activityClass(started), started).setup().get();
                root = activity.getWindow().getDecorView();
                runLooper(seconds);
            } else if (started != null) {
                System.out.println("=== " + action + " started " + started.getAction() + " " + started.getDataString());
            }
        }
        System.out.println("=== " + activity.getClass().getName() + " shows:");
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("build.dir", "target"), "screenshot.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("=== screenshot: " + out.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void runLooper(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /** The first shown view of the type (and with the id, unless NO_ID). */
    private static <T extends View> T find(View view, Class<T> type, int id) {
        if (!view.isShown()) return null;
        if (type.isInstance(view) && (id == View.NO_ID || view.getId() == id)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
