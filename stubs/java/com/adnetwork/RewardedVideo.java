/*
 * STAND-IN for the rewarded-video ad network behind torvito.common.Ad. No ad network is reachable
 * here, so every request ends in "no fill" (reported on the main thread, as a network would).
 */
package com.adnetwork;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class RewardedVideo {

    public static final String NO_FILL = "NO_FILL";

    public interface LoadListener {
        void onLoaded();
        void onFailed(String reason);
    }

    public interface ShowListener {
        void onRewarded();
        void onClosed();
    }

    private RewardedVideo() {}

    public static void load(Activity activity, String adUnitId, final LoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(NO_FILL);
            }
        });
    }

    /** Nothing was ever loaded: the ad closes at once without a reward. */
    public static void show(Activity activity, ShowListener listener) {
        listener.onClosed();
    }
}
