/*
 * Loads a rewarded video using Config.mopubId and shows it as soon as it loads, passing each step
 * to the listener. onAdLoaded comes before showing, onVideoAdAction comes when the reward is
 * earned, and onAdClosed comes on close. A failed load logs the reason and calls showPlayDialog. A
 * null activity or listener returns before anything loads.
 */
package torvito.common;

import android.app.Activity;

import com.adnetwork.RewardedVideo;

import torvito.core.Config;
import torvito.core.Logger;

/**
 * Rewarded video ads. When the network has no ad, the listener offers the app's own videos
 * instead (showPlayDialog).
 */
public class Ad {

    public interface RewardedVideoAdListener {
        void onAdLoaded();
        void onAdClosed();
        void onVideoAdAction(String action, String adType);
        void showPlayDialog();
    }

    public static void showRewardedVideo(final Activity activity, final RewardedVideoAdListener listener) {
        if (activity == null || listener == null) return;
        RewardedVideo.load(activity, Config.mopubId, new RewardedVideo.LoadListener() {
            @Override
            public void onLoaded() {
                listener.onAdLoaded();
                // show is called only inside the load callback, so it never runs before an ad has
                // loaded.
                RewardedVideo.show(activity, new RewardedVideo.ShowListener() {
                    @Override
                    public void onRewarded() {
                        listener.onVideoAdAction("rewarded", "rewarded_video");
                    }

                    @Override
                    public void onClosed() {
                        listener.onAdClosed();
                    }
                });
            }

            @Override
            public void onFailed(String reason) {
                Logger.debug("rewarded video: " + reason);
                listener.showPlayDialog();
            }
        });
    }
}
