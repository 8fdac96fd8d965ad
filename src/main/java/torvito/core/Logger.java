/*
 * Writes debug lines to Logcat under one tag; a null message is logged as "null".
 */
package torvito.core;

import android.util.Log;

public class Logger {

    private static final String TAG = "torvito";

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
