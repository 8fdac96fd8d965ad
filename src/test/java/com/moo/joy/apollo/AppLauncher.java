package com.moo.joy.apollo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

/**
 * The start command (README): runs the app under Robolectric, left out of the normal test run.
 * mvn test -Dtest=AppLauncher [-Dactivity=class] [-Dextras=key=value,key=value] [-Dseconds=N]
 *     [-Dactions=swipe,start,...]
 * Starts the app's stand-in servers (stubs.app.AppServer, stubs.chat.ChatServer) on loopback and
 * points the app at them, starts the chat's init provider (Robolectric creates no manifest
 * providers), then the manifest's launcher activity (or the one given), and lets the main looper
 * run. Each action then runs, with the looper running again after it: "swipe" turns the shown
 * pager one page on, any other word clicks the shown view with that id. Last it prints the visible
 * texts of the screen and saves screenshot.png in the build folder (-Dbuild.dir, else target/).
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
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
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
                View view = find(root, View.class, activity.getResources().getIdentifier(action, "id", activity.getPackageName()));
                if (view == null) throw new IllegalStateException("no view " + action + " shows");
                view.performClick();
            }
            runLooper(seconds);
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
