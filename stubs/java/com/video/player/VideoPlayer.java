// Stand-in for the embedded video player library (com.video.player), which no registry serves.
// A plain player that plays nothing: it keeps the video it is asked to load and reports its states,
// the current second (once a second while playing) and its errors to the listeners on the main
// thread. A test drives it through setState, reportReady and reportError.
package com.video.player;

import android.os.Handler;
import android.os.Looper;

import com.video.player.listeners.AbstractPlayerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AbstractPlayerListener> listeners = new CopyOnWriteArrayList<>();
    private PlayerConstants.PlayerState state = PlayerConstants.PlayerState.UNSTARTED;
    private String videoId;
    private float currentSecond;
    private boolean muted;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerConstants.PlayerState.PLAYING) {
                currentSecond++;
                for (AbstractPlayerListener listener : listeners) {
                    listener.onCurrentSecond(currentSecond);
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void addListener(AbstractPlayerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Buffers, then plays from startSeconds; an empty id is reported as an invalid request. */
    public void loadVideo(String videoId, float startSeconds) {
        this.videoId = videoId;
        currentSecond = startSeconds;
        if (videoId == null || videoId.isEmpty()) {
            handler.post(() -> reportError(PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST));
            return;
        }
        handler.post(() -> {
            setState(PlayerConstants.PlayerState.BUFFERING);
            setState(PlayerConstants.PlayerState.PLAYING);
        });
    }

    public void play() {
        if (videoId != null && state != PlayerConstants.PlayerState.PLAYING) {
            setState(PlayerConstants.PlayerState.PLAYING);
        }
    }

    public void pause() {
        if (state == PlayerConstants.PlayerState.PLAYING || state == PlayerConstants.PlayerState.BUFFERING) {
            setState(PlayerConstants.PlayerState.PAUSED);
        }
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    public String getVideoId() {
        return videoId;
    }

    public float getCurrentSecond() {
        return currentSecond;
    }

    public PlayerConstants.PlayerState getState() {
        return state;
    }

    /** Moves to the state and tells the listeners; PLAYING starts the second count, others stop it. */
    public void setState(PlayerConstants.PlayerState newState) {
        state = newState;
        handler.removeCallbacks(tick);
        if (newState == PlayerConstants.PlayerState.PLAYING) {
            handler.postDelayed(tick, 1000);
        }
        for (AbstractPlayerListener listener : listeners) {
            listener.onStateChange(newState);
        }
    }

    /** The page holding the player has loaded: the listeners may load a video. */
    public void reportReady() {
        for (AbstractPlayerListener listener : listeners) {
            listener.onReady();
        }
    }

    /** Stops the video and tells the listeners of the error. */
    public void reportError(PlayerConstants.PlayerError error) {
        handler.removeCallbacks(tick);
        state = PlayerConstants.PlayerState.UNSTARTED;
        videoId = null;
        for (AbstractPlayerListener listener : listeners) {
            listener.onError(error);
        }
    }

    /** Drops the loaded video without telling the listeners. */
    void stop() {
        handler.removeCallbacksAndMessages(null);
        state = PlayerConstants.PlayerState.UNSTARTED;
        videoId = null;
        currentSecond = 0;
    }
}
