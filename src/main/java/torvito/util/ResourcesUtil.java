/*
 * Every lookup goes through context(). It prefers the context stored by init and otherwise falls
 * back to App.getContext(), so lookups also work before init runs. Colors and drawables go through
 * ContextCompat.
 */
package torvito.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import torvito.core.App;

/**
 * Resource lookups without a Context at hand: init() keeps the application context.
 */
public class ResourcesUtil {

    private static Context sContext;

    public static void init(Context context) {
        // A later init call replaces the stored context.
        sContext = context.getApplicationContext();
    }

    private static Context context() {
        // Before init, or if it never runs, App.getContext() supplies the context.
        return sContext != null ? sContext : App.getContext();
    }

    public static String getString(int resId) {
        return context().getString(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(context(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(context(), resId);
    }
}
