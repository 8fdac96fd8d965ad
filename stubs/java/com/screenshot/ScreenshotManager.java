// Stand-in for the screenshot capture module (com.screenshot), which no registry serves. The
// module captures the screen while the user works in another app; this stand-in asks for the
// same screen-capture permission, then saves a JPEG of the calling activity's own window under
// the requested file name, and finds it again by that name.
package com.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ScreenshotManager {
    private static final int REQUEST_CAPTURE = 7001;
    private static final String PREFS = "screenshot_manager";
    private static final String KEY_ENABLED = "capture_enabled";
    private static ScreenshotManager instance;

    private Context context;
    private Bundle pendingArgs;

    public static synchronized ScreenshotManager getInstance() {
        if (instance == null) {
            instance = new ScreenshotManager();
        }
        return instance;
    }

    /** True once the user has allowed screen capture. */
    public static boolean isEnabled(Context context) {
        return context != null && Build.VERSION.SDK_INT >= 21
                && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }

    public void attach(Activity activity) {
        if (activity != null) {
            context = activity.getApplicationContext();
        }
    }

    public void resume(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    /**
     * Captures at once when allowed; otherwise asks the user through the fragment, whose
     * onActivityResult hands the answer to handleActivityResult.
     */
    public void startScreenshotService(Activity activity, Fragment fragment, Bundle args) {
        attach(activity);
        pendingArgs = args;
        if (isEnabled(activity)) {
            capture(activity);
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager != null) {
            fragment.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        if (requestCode != REQUEST_CAPTURE || activity == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, true).apply();
            capture(activity);
        } else {
            pendingArgs = null;
        }
    }

    /** The saved screenshot for the key (the "file_name" it was taken with), or null. */
    public String getScreenshotPath(String key) {
        if (context == null || key == null) {
            return null;
        }
        File file = fileFor(key);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    private File fileFor(String key) {
        File dir = new File(context.getFilesDir(), "screenshots");
        dir.mkdirs();
        return new File(dir, key.replaceAll("[^A-Za-z0-9._-]", "_") + ".jpg");
    }

    private void capture(Activity activity) {
        Bundle args = pendingArgs;
        pendingArgs = null;
        if (args == null || args.getString("file_name") == null) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(fileFor(args.getString("file_name")))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException ignored) {
            // no screenshot is kept; getScreenshotPath answers null
        }
    }
}
