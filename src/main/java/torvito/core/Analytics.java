package torvito.core;

import android.content.Context;

/**
 * Screen and event tracking. No analytics service is linked in, so the events go to the log.
 */
public class Analytics {

    public static void trackScreen(Context context, String screenName) {
        Logger.debug("screen: " + screenName);
    }

    public static void logEvent(String category, String action, String label) {
        Logger.debug("event: " + category + "/" + action + "/" + label);
    }

    public static void logError(String tag, String where, String detail) {
        Logger.debug("error: " + tag + " at " + where + ": " + detail);
    }
}
