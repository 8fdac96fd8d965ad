/*
 * Drives the overlay controls around an embedded video player: it takes gig responses, loads each
 * video after a delay, counts watched seconds up to a required minimum, reports when that minimum
 * is reached, and then offers a skip to the next queued response. A response passed to
 * applyResponse waits in pendingResponse, and loadVideoInfo promotes it to currentResponse. Player
 * callbacks (onReady, onStateChange, onError) move the flow on: onReady schedules DelayRunnable,
 * which starts playback, and the first PLAYING state starts CountDownRunnable, which ticks once a
 * second through tickCountdown. Every timer runs on one main-looper Handler. resetPlayerView and
 * CountDownRunnable clear all of that Handler's messages at once. The host must forward onPause,
 * onResume and onDestroy so that the ticks and click handlers stop and start with the screen.
 */
package torvito.common;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import torvito.activity.EmbedDoubleVideoActivity;
import torvito.activity.EmbedVideoActivity;
import torvito.backend.model.YoutubeGigsResponse;
import torvito.core.Logger;
import torvito.util.ResourcesUtil;
import torvito.util.SharedPreferencesUtil;
import torvito.util.Utils;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.andexert.library.RippleView;
import com.moo.joy.apollo.R;
import com.video.player.PlayerConstants;
import com.video.player.VideoPlayer;
import com.video.player.VideoPlayerView;
import com.video.player.listeners.AbstractPlayerListener;

import java.util.Locale;

/**
 * One instance serves one player slot; in a two-player activity, position tells the slots apart in
 * every callback to the activity.
 */
public class CustomVideoUIController extends AbstractPlayerListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Host callbacks, called from player callbacks, click handlers and the controller's Handler
     * tasks.
     */
    public interface Listener {
        void onPipRequested();
        void onCountdownDone(String gid, int ts);
        void onError(String gid, String reason);
        void onNoVideo();
        void onSkip(String gid);
        void onCloseRequested();
    }
    private Activity activity;
    private Handler handler;
    private Listener listener;

    private View panel;
    private View liveContainer;
    private TextView liveStatus;

    private View progressView;
    private View autoSkipContainer;
    private SwitchCompat autoSkipSwitch;
    private Button stopButton;

    private Button openButton;
    private RippleView openRipple;
    private ImageButton volumeButton;
    private RippleView volumeRipple;
    private ImageButton pipButton;
    private RippleView pipRipple;
    private Button skipButton;
    private ImageView coinImage;
    private RoundCornerProgressBar skipProgress;
    private View skipCoinContainer;
    private View skipReveal;
    private RippleView skipRipple;
    private TextView skipCoinText;
    private ProgressBar skipLoading;

    /**
     * pendingResponse is the next response waiting to play, and currentResponse is the one that
     * was loaded. loadVideoInfo moves a playable response into currentResponse and nulls
     * pendingResponse.
     */
    private YoutubeGigsResponse pendingResponse, currentResponse;
    private VideoPlayer player;
    private VideoPlayerView videoPlayer;

    /**
     * The four task fields below are the ones cancelPendingCallbacks removes from the Handler.
     */
    private CountDownRunnable countDownRunnable;
    private DelayRunnable delayRunnable;
    private ViewDelayRunnable viewDelayRunnable;
    private ErrorCountDownRunnable errorCountDownRunnable;

    private String gid, videoId;
    private String openUrl;
    private String videoType;
    /**
     * Index of this player slot, passed back to the two-player activity; the short constructor
     * uses 0.
     */
    private int position;
    /**
     * Seconds that must be counted before onCountdownDone fires; the skip bar's maximum is 100
     * times this value.
     */
    private int minWatchTime;
    /**
     * Counts every countdown tick, even after the minimum is reached. Above 300 it turns the open
     * button into a skip-now button.
     */
    private int watchedSeconds;
    /**
     * Seconds before ErrorCountDownRunnable reports a failure. It is used only for HTML videos
     * with a positive value.
     */
    private int maxErrorTime;
    private int timestamp;

    private boolean paused;
    /**
     * Set when the next PLAYING state should start or resume the countdown, and cleared when that
     * state uses it.
     */
    private boolean resumePending;
    /**
     * Whole seconds counted so far, kept as a float; multiplied by 100 it gives the skip bar's
     * progress value.
     */
    private float progress;
    private boolean muted;
    private boolean hasVideoHtml;
    /**
     * True until the first start of a mixer-type video has claimed or muted audio.
     */
    private boolean mixerStartPending;

    private SharedPreferencesUtil prefs;

    /**
     * Milliseconds to wait before loading. It is 0 for the first load and after an error or
     * reload, and becomes defaultDelay once a load has been scheduled.
     */
    private int readyDelay = 0;
    private int defaultDelay = 10000;

    /**
     * True from loadVideoInfo until the next onReady, which lets onReady tell a fresh load from a
     * repeated ready event.
     */
    private boolean preloaded;
    private boolean stopped;
    private boolean errored;
    private boolean skipHidden;
    private boolean compact;
    /**
     * True once the countdown has started. While it is set, loadVideoInfo does nothing, so a new
     * response cannot replace a running video until skip, end or error clears it.
     */
    private boolean skipInProgress;
    /**
     * True until onCountdownDone has fired for the current countdown, so the listener is told once
     * per countdown.
     */
    private boolean countdownActive;
    /**
     * Coin total shown next to the skip control. applyResponse adds the current response's coins,
     * and loadVideoInfo resets it to zero.
     */
    private int coinCount;

    public CustomVideoUIController(Activity activity, Listener listener, View panel, VideoPlayer player, VideoPlayerView videoPlayerView, int delay, boolean hideSkip) {
        mixerStartPending = true;
        setup(activity, listener, 0, panel, player, videoPlayerView, delay, hideSkip);
    }

    public CustomVideoUIController(Activity activity, Listener listener, int position, View panel, VideoPlayer player, VideoPlayerView videoPlayerView, int delay, boolean hideSkip) {
        mixerStartPending = true;
        setup(activity, listener, position, panel, player, videoPlayerView, delay, hideSkip);
    }

    /**
     * skipHidden is set before bindViews because bindViews reads it to hide the skip control. A
     * delay of zero or less keeps the default of 10000 ms.
     */
    private void setup(Activity activity, Listener listener, int position, View panel, VideoPlayer player, VideoPlayerView videoPlayerView, int delay, boolean hideSkip) {
        this.activity = activity;
        this.listener = listener;
        ResourcesUtil.init(activity);
        this.player = player;
        if (delay > 0) {
            this.defaultDelay = delay;
        }
        skipHidden = hideSkip;
        bindViews(panel);
        prefs = new SharedPreferencesUtil(activity);
        this.videoPlayer = videoPlayerView;
        // All timers post to the main looper, so the runnables can update views directly.
        handler = new Handler(Looper.getMainLooper());
        this.position = position;
    }


    /**
     * Hiding the ripple container also hides the volume button inside it.
     */
    public void setVolumeEnabled(boolean mutable) {
        volumeRipple.setEnabled(mutable);
        volumeRipple.setVisibility(mutable ? View.VISIBLE : View.GONE);
    }

    /**
     * On API 24 and below, or when the activity is not in picture-in-picture, playback pauses and
     * every click and ripple handler is detached, so taps do nothing until onResume. In
     * picture-in-picture on newer API levels the video keeps playing.
     */
    public void onPause() {
        paused = true;
        if (activity != null && (Build.VERSION.SDK_INT <= 24 || !activity.isInPictureInPictureMode())) {
            if (stopButton != null) {
                stopButton.setOnClickListener(null);
            }
            Logger.debug("onPause");
            if(player != null){
                player.pause();
            }
            clearErrorTimer();
            skipRipple.setOnRippleCompleteListener(null);
            openRipple.setOnRippleCompleteListener(null);
            volumeRipple.setOnRippleCompleteListener(null);
            pipRipple.setOnRippleCompleteListener(null);
        }
    }

    public void onResume() {
        // Restarts the one-second tick only for non-HTML videos that paused with a countdown in
        // progress. CountDownRunnable stops posting itself while paused.
        if (!hasVideoHtml && paused && handler != null && countDownRunnable != null) {
            handler.postDelayed(countDownRunnable, 1000);
        }
        paused = false;
        // Re-arms the error timeout unless playback was stopped or the countdown is already
        // running. startErrorTimer itself acts only for HTML videos.
        if (!stopped && !skipInProgress) {
            startErrorTimer();
        }
        if (skipInProgress && player != null) {
            // A live stream is reloaded instead of resumed; other videos simply play again.
            if (videoType.contains("youtube_live")) {
                reloadCurrentVideo();
            } else {
                player.play();
            }
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // Restores the ripple handlers that onPause removed. Each one routes into onClick when its
        // ripple animation finishes.
        skipRipple.setOnRippleCompleteListener(rv -> {
            if (skipButton != null) {
                onClick(skipButton);
            }
        });
        openRipple.setOnRippleCompleteListener(rv -> {
            if (openButton != null) {
                onClick(openButton);
            }
        });
        volumeRipple.setOnRippleCompleteListener(rv -> {
            if (volumeButton != null) {
                onClick(volumeButton);
            }
        });
        pipRipple.setOnRippleCompleteListener(rv -> {
            if (pipButton != null) {
                onClick(pipButton);
            }
        });
    }

    /**
     * Reloads the current video with no ready delay while keeping its countdown. skipInProgress is
     * cleared first, because loadVideoInfo ignores calls while it is set. Progress, watched
     * seconds, coins and the pending response are saved first and restored afterwards, because
     * loadVideoInfo zeroes or nulls them. DelayRunnable then seeks to the restored progress for
     * non-live videos.
     */
    public void reloadCurrentVideo() {
        resetPlayerView();
        float savedProgress = progress;
        int savedWatchedSeconds = watchedSeconds;
        YoutubeGigsResponse pending = pendingResponse;
        int savedCoinCount = coinCount;
        skipInProgress = false;
        readyDelay = 0;
        loadVideoInfo(currentResponse);
        watchedSeconds = savedWatchedSeconds;
        progress = savedProgress;
        coinCount = savedCoinCount;
        pendingResponse = pending;
    }

    /**
     * Removes the tracked timers and the switch callback so that nothing runs against the views
     * after the activity ends.
     */
    public void onDestroy() {
        cancelPendingCallbacks();
        autoSkipSwitch.setOnCheckedChangeListener(null);
    }

    /**
     * Adds the current video's coins to the shown total before storing the new response; for
     * example, a total of 3 and a current coin value of 2 make 5.
     */
    public void applyResponse(YoutubeGigsResponse response) {
        if(currentResponse != null){
            coinCount += currentResponse.coin;
        }
        pendingResponse = response;
        updateSkipState();
        // A successful response with no video_info for a continuous video keeps the same video
        // playing and starts a fresh countdown. Progress is zeroed, resumePending is set and
        // countDownRunnable is nulled, so the simulated PLAYING state creates a new tick chain.
        if (!errored && currentResponse != null && currentResponse.continuous && response != null && response.success && response.video_info == null) {
            syncCoinWidth();
            countdownActive = true;
            progress = 0;
            skipReveal.setVisibility(View.GONE);
            skipProgress.setProgress(0);
            resumePending = true;
            countDownRunnable = null;
            onStateChange(PlayerConstants.PlayerState.PLAYING);
            return;
        }
        // With auto-skip on, or once playback has stopped, the new response loads at once.
        // skipInProgress is cleared so loadVideoInfo does not ignore it.
        if (response != null && currentResponse != null && (prefs.getBoolean("yt_is_auto_skip", false) || stopped)) {
            skipInProgress = false;
            loadVideoInfo(response);
        }
    }

    /**
     * Looks up and casts every control from the panel layout; each listed id must exist with the
     * matching widget type.
     */
    private void bindViews(View root) {
        panel = root.findViewById(R.id.panel);
        progressView = root.findViewById(R.id.progress_bar);
        autoSkipContainer = root.findViewById(R.id.yt_auto_skip_container);
        autoSkipSwitch = (SwitchCompat) root.findViewById(R.id.yt_auto_skip);
        stopButton = (Button) root.findViewById(R.id.stop_button);
        stopButton.setOnClickListener(this);
        autoSkipSwitch.setOnCheckedChangeListener(this);
        liveContainer = root.findViewById(R.id.live_container);
        liveStatus = (TextView) root.findViewById(R.id.live_status);
        openButton = (Button) root.findViewById(R.id.open_button);
        openRipple = (RippleView) root.findViewById(R.id.open_container);
        skipButton = (Button) root.findViewById(R.id.skip_button);
        skipRipple = (RippleView) root.findViewById(R.id.skip_container);
        volumeButton = (ImageButton) root.findViewById(R.id.volume_button);
        volumeRipple = (RippleView) root.findViewById(R.id.volume_container);
        pipButton = (ImageButton) root.findViewById(R.id.pip_button);
        pipRipple = (RippleView) root.findViewById(R.id.pip_container);
        coinImage = (ImageView) root.findViewById(R.id.skip_coin_image);
        skipCoinText = (TextView) root.findViewById(R.id.skip_coin);
        skipProgress = (RoundCornerProgressBar) root.findViewById(R.id.skip_progress);
        skipLoading = (ProgressBar) root.findViewById(R.id.skip_loading);
        skipCoinContainer = root.findViewById(R.id.skip_coin_container);
        skipReveal = root.findViewById(R.id.skip_reveal_view);
        if (skipHidden) {
            skipRipple.setVisibility(View.GONE);
        }
        // Clicks are handled when the ripple animation finishes, not on touch, so each ripple
        // forwards to onClick with the button inside it.
        this.skipRipple.setOnRippleCompleteListener(new RippleView.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (skipButton != null) {
                    onClick(skipButton);
                }
            }
        });
        openRipple.setOnRippleCompleteListener(rv -> {
            if (openButton != null) {
                onClick(openButton);
            }
        });
        volumeRipple.setOnRippleCompleteListener(rv -> {
            if (volumeButton != null) {
                onClick(volumeButton);
            }
        });
        pipRipple.setOnRippleCompleteListener(rv -> {
            if (pipButton != null) {
                onClick(pipButton);
            }
        });
    }

    /**
     * Compact mode hides the picture-in-picture button and shrinks the skip area. A queued
     * response is redrawn at once so the new size applies.
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
        pipButton.setVisibility(compact ? View.GONE : View.VISIBLE);
        if (pendingResponse != null) {
            updateSkipState();
        }
    }

    /**
     * Does nothing while a countdown is running. Otherwise it pauses and resets the player and
     * shows the loading state, then loads the response or reports onNoVideo if it failed or has no
     * video_info.
     */
    public void loadVideoInfo(YoutubeGigsResponse response) {
        if (!skipInProgress) {
            Logger.debug("initializeYtVideoInfo");
            player.pause();
            videoPlayer.reset();
            panel.setBackgroundColor(ResourcesUtil.getColor(R.color.black));
            showLoadingState();
            if (response.success && response.video_info != null) {
                progress = 0;
                currentResponse = response;
                // The panel takes clicks and focus only when the skip control is shown and the
                // response does not set enable_touch.
                panel.setClickable(!skipHidden && !response.enable_touch);
                panel.setFocusable(!skipHidden && !response.enable_touch);
                countDownRunnable = null;
                preloaded = true;
                mixerStartPending = true;
                pendingResponse = null;
                errored = false;
                minWatchTime = response.video_info.min_watch_time;
                openUrl = response.video_info.ourl;
                videoType = response.video_type;
                videoId = response.video_info.id;
                gid = response.gid;
                timestamp = response.ts;
                maxErrorTime = response.video_info.max_error_time;
                hasVideoHtml = response.video_html != null && !response.video_html.isEmpty();
                skipReveal.setVisibility(View.GONE);
                coinCount = 0;
                watchedSeconds = 0;
                skipCoinText.setText(String.valueOf(coinCount));
                syncCoinWidth();
                skipProgress.setProgress(0);
                // For example, a 30 s minimum gives a maximum of 3000, so after 15 counted seconds
                // the bar is animated to 1500, half full.
                skipProgress.setMax(100 * response.video_info.min_watch_time);
                skipProgress.setProgressColor(ResourcesUtil.getColor(R.color.primary));
                // HTML responses load at once. Other responses wait readyDelay ms in
                // ViewDelayRunnable, and onReady then schedules the actual video load.
                if (response.video_html != null && !response.video_html.isEmpty()) {
                    videoPlayer.loadHtml(response.video_info.url, response.video_html);
                } else {
                    if (activity instanceof EmbedDoubleVideoActivity) {
                        ((EmbedDoubleVideoActivity) activity).onVideoLoading(position);
                    }
                    viewDelayRunnable = new ViewDelayRunnable(response);
                    handler.postDelayed(viewDelayRunnable, readyDelay);
                }
            } else {
                listener.onNoVideo();
            }
        }
    }

    /**
     * Cancels earlier tracked timers and schedules DelayRunnable, so only the latest ready event
     * starts playback.
     */
    @Override
    public void onReady() {
        cancelPendingCallbacks();
        // Only a freshly loaded video waits for the ready delay.
        if (readyDelay > 0 && !preloaded) {
            readyDelay = 0;
        }
        Logger.debug(readyDelay + ":onReady:" + position);
        delayRunnable = new DelayRunnable(videoId);
        handler.postDelayed(delayRunnable, readyDelay);
        // Later ready events wait the default delay unless a reload or error sets readyDelay back
        // to 0.
        readyDelay = defaultDelay;
        preloaded = false;
    }

    // Maps a player error to the code reported to the listener.
    @NonNull
    private String toErrorCode(@NonNull PlayerConstants.PlayerError error) {
        if (error.equals(PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST)) {
            return "2";
        }
        if (error.equals(PlayerConstants.PlayerError.HTML_5_PLAYER)) {
            return "5";
        }
        if (error.equals(PlayerConstants.PlayerError.VIDEO_NOT_FOUND)) {
            return "100";
        }
        if (error.equals(PlayerConstants.PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER)) {
            return "101";
        }
        if (error.equals(PlayerConstants.PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER)) {
            return "150";
        }
        if (error.equals(PlayerConstants.PlayerError.ERROR_VIDEO_LIVE_OFFLINE)) {
            return "102";
        }
        // Any other error, including the UNKNOWN one sent by the error timer, maps to "0".
        return "0";
    }

    @Override
    public void onStateChange(@NonNull PlayerConstants.PlayerState state) {
        if (state == PlayerConstants.PlayerState.PLAYING) {
            Logger.debug("PLAYING:" + position);
            // Reaching PLAYING ends the error timeout. The stored mute state is applied again here
            // and on buffering, cue and non-mixer start.
            clearErrorTimer();
            setMuted(muted);
            paused = false;
            // Only the first PLAYING after a start, pause or continuous restart posts a tick. A
            // new runnable also sets skipInProgress, which blocks loadVideoInfo until skip, end or
            // error clears it. An existing runnable resumes with its saved progress.
            if (resumePending) {
                resumePending = false;
                panel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
                if (countDownRunnable == null) {
                    countDownRunnable = new CountDownRunnable();
                    skipInProgress = true;
                    handler.postDelayed(countDownRunnable, 1000);
                } else {
                    handler.postDelayed(countDownRunnable, 1000);
                }
            }
        } else if (state == PlayerConstants.PlayerState.BUFFERING || state == PlayerConstants.PlayerState.VIDEO_CUED) {
            Logger.debug("BUFFERING:" + position);
            panel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
            setMuted(muted);
        } else if (state == PlayerConstants.PlayerState.ENDED) {
            Logger.debug("ENDED:" + position);
            skipInProgress = false;
            // The end of a live stream is treated as the stream going offline. A normal video
            // moves on to the queued response if there is one.
            if (videoType.contains("youtube_live")) {
                onError(PlayerConstants.PlayerError.ERROR_VIDEO_LIVE_OFFLINE);
            } else if (pendingResponse != null) {
                loadVideoInfo(pendingResponse);
            }
            // Marking playback stopped makes a response that arrives later through applyResponse
            // load at once.
            stopped = true;
        } else if (state == PlayerConstants.PlayerState.PAUSED) {
            Logger.debug("PAUSED:" + position);
            // These flags make the next PLAYING repost the existing tick runnable and let the
            // countdown report again.
            paused = true;
            resumePending = true;
            countdownActive = true;
        } else if (state == PlayerConstants.PlayerState.OFFLINE) {
            Logger.debug("OFFLINE:" + position);
            resumePending = false;
            onError(PlayerConstants.PlayerError.ERROR_VIDEO_LIVE_OFFLINE);
        } else if (state == PlayerConstants.PlayerState.VIDEOSTART) {
            // Only the first start of a mixer video after a load claims or mutes audio through
            // startMixerSkip.
            if (mixerStartPending && videoType.contains("mixer")) {
                Logger.debug("VIDEOSTART:" + position);
                startMixerSkip();
                mixerStartPending = false;
            } else {
                setMuted(muted);
            }
        }
    }

    public String getGid() {
        return gid;
    }

    @Override
    public void onError(@NonNull PlayerConstants.PlayerError error) {
        super.onError(error);
        skipEmbedVideo();
        readyDelay = 0;
        panel.setBackgroundColor(ResourcesUtil.getColor(R.color.black));
        if (!skipHidden) {
            errored = true;
            listener.onError(gid, toErrorCode(error));
            showLoadingState();
            return;
        }
        listener.onNoVideo();
    }

    @Override
    public void onCurrentSecond(float second) {
    }

    // Returns true while the countdown is still running.
    private boolean tickCountdown(int sec) {
        // Counts every tick, including those after the minimum, for the 300-second check in
        // setSkipText.
        watchedSeconds++;
        // A zero minimum never increments progress, so sec stays 0 and the first tick counts as
        // reaching the end.
        boolean reachedEnd = sec == minWatchTime || sec == 0;
        // Fires onCountdownDone once and swaps the skip label for a spinner. updateSkipState hides
        // the spinner again when a queued response is ready.
        if (reachedEnd && countdownActive) {
            countdownActive = false;
            listener.onCountdownDone(gid, timestamp);
            skipButton.setVisibility(View.GONE);
            skipLoading.setVisibility(View.VISIBLE);
            return false;
        } else if (!countdownActive || sec >= minWatchTime) {
            return false;
        } else {
            // Shows the skip control disabled, so the countdown text is visible but cannot be
            // tapped.
            if (!skipHidden) {
                skipRipple.setVisibility(View.VISIBLE);
                skipRipple.setEnabled(false);
                skipButton.setVisibility(View.VISIBLE);
                skipLoading.setVisibility(View.GONE);
            }
            // For example, 30 required and 5 watched leaves 25, shown as "25s". With 125 left, the
            // minutes are 2 and the seconds 5, shown as "02:05".
            int count = minWatchTime - sec;
            // The modulo drops whole hours: 3725 seconds left gives (3725 % 3600) / 60 = 2 minutes
            // and 3725 % 60 = 5 seconds, shown as "02:05".
            int minutes = (count % 3600) / 60;
            String message = minutes > 0 ? String.format(Locale.US, "%02d:%02d", minutes, count % 60) : String.format(Locale.US, "%ds", count % 60);
            setSkipText(String.format(ResourcesUtil.getString(R.string.yt_skip_video_count_down), message));
            return true;
        }
    }

    /**
     * Shows the enabled skip control and the green reveal when a next step is known; otherwise it
     * only refreshes the coin count.
     */
    private void updateSkipState() {
        hideSkipViews();
        // The queued response counts if it is playable or is a failure with no video. A success
        // with no video_info, the continuous case, does not count.
        if (pendingResponse != null && ((pendingResponse.success && pendingResponse.video_info != null) || (!pendingResponse.success && pendingResponse.video_info == null))) {
            if (skipButton != null) {
                if (!compact) {
                    skipButton.setVisibility(View.VISIBLE);
                    skipButton.setText(R.string.yt_skip_video);
                    int padding = Utils.dpToPx(8);
                    skipButton.setPadding(padding, padding, padding, padding);
                    skipRipple.setEnabled(true);
                    if (!skipHidden) {
                        skipRipple.setVisibility(View.VISIBLE);
                    }
                }
                skipLoading.setVisibility(View.GONE);
                skipCoinText.setText(String.valueOf(coinCount));
                // Coin icons are 16 dp square in compact mode and 28 dp otherwise, and the skip
                // area is 40 or 60 dp tall.
                coinImage.getLayoutParams().width = compact ? Utils.dpToPx(16) : Utils.dpToPx(28);
                coinImage.getLayoutParams().height = compact ? Utils.dpToPx(16) : Utils.dpToPx(28);
                skipRipple.getLayoutParams().height = Utils.dpToPx(compact ? 40 : 60);
                revealSkipView();
                skipButton.setVisibility(compact ? View.GONE : View.VISIBLE);
            }
            if (!compact && openButton != null && !skipHidden) {
                if (openUrl == null || videoType == null) {
                    openButton.setEnabled(false);
                    openButton.setVisibility(View.GONE);
                    return;
                }
                openButton.setEnabled(true);
                // The label drops "_live" from the type, so "youtube_live" shows "Watch on
                // youtube".
                openButton.setText("Watch on " + videoType.replace("_live", ""));
                openButton.setVisibility(View.VISIBLE);
                return;
            }
            return;
        }
        skipCoinText.setText(String.valueOf(coinCount));
    }

    /**
     * On API 21 and above the green fill grows as a circle from the top-left corner. It is posted
     * so that the width and height come from the layout that follows the visibility change. For
     * example, a 200x60 view gets a radius of 240.
     */
    private void revealSkipView() {
        syncCoinWidth();
        skipReveal.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 21) {
            skipReveal.post(() -> {
                float finalRadius = Math.max(skipReveal.getWidth(), skipReveal.getHeight()) * 1.2f;
                Animator anim = ViewAnimationUtils.createCircularReveal(skipReveal, 0, 0, 0.0f, finalRadius);
                skipReveal.setBackgroundColor(ResourcesUtil.getColor(R.color.green));
                anim.start();
            });
            return;
        }
        skipReveal.setBackgroundColor(ResourcesUtil.getColor(R.color.green));
    }

    /**
     * Measures the coin row with unspecified size specs. After the next layout pass, the progress
     * bar and reveal view take its measured width, so both line up with the coin label. The layout
     * listener removes itself, so each call resizes once.
     */
    private void syncCoinWidth() {
        skipCoinContainer.measure(0, 0);
        skipCoinText.measure(0, 0);
        skipCoinText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                skipCoinText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                skipProgress.getLayoutParams().width = skipCoinContainer.getMeasuredWidth();
                skipReveal.getLayoutParams().width = skipCoinContainer.getMeasuredWidth();
            }
        });
    }

    /**
     * Hides the loading bar, the auto-skip toggle and the stop button that showLoadingState
     * displays.
     */
    private void hideSkipViews() {
        progressView.setVisibility(View.GONE);
        autoSkipContainer.setVisibility(View.GONE);
        stopButton.setVisibility(View.GONE);
    }

    /**
     * Writes the countdown label onto a disabled skip button; only updateSkipState enables it
     * again.
     */
    private void setSkipText(String text) {
        hideSkipViews();
        if (skipButton != null) {
            if (!compact) {
                skipButton.setText(text);
                skipButton.setTextSize(12.0f);
                int padding = Utils.dpToPx(8);
                skipButton.setPadding(padding, padding, padding, padding);
                skipRipple.setEnabled(false);
            }
            skipCoinText.setText(String.valueOf(coinCount));
            coinImage.getLayoutParams().width = compact ? Utils.dpToPx(16) : Utils.dpToPx(28);
            coinImage.getLayoutParams().height = compact ? Utils.dpToPx(16) : Utils.dpToPx(28);
            skipRipple.getLayoutParams().height = Utils.dpToPx(compact ? 40 : 60);
            skipButton.setVisibility(compact ? View.GONE : View.VISIBLE);
            syncCoinWidth();
        }
        if (!(compact || openButton == null || skipHidden)) {
            // Once the minimum is over 300 s or more than 300 seconds have been watched, the open
            // button offers skipping without reward. onClick compares the button text with this
            // string to choose the dialog over the URL.
            if (minWatchTime > 300 || watchedSeconds > 300) {
                openButton.setEnabled(true);
                openButton.setText(R.string.skip_video_now);
                openButton.setVisibility(View.VISIBLE);
                return;
            }
            openButton.setEnabled(false);
            openButton.setVisibility(View.GONE);
        }
    }

    /**
     * In full mode this shows the loading bar, the stop button and the auto-skip switch set from
     * the saved preference. The open, volume and picture-in-picture buttons are hidden in every
     * mode.
     */
    private void showLoadingState() {
        if (!compact) {
            progressView.setVisibility(View.VISIBLE);
            autoSkipContainer.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);
            autoSkipSwitch.setChecked(prefs.getBoolean("yt_is_auto_skip", false));
            if (!skipHidden) {
                skipRipple.setVisibility(View.GONE);
                skipProgress.setProgressColor(ResourcesUtil.getColor(R.color.primary));
            }
        }
        openButton.setVisibility(View.GONE);
        volumeButton.setVisibility(View.GONE);
        pipButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_button:
                if (v instanceof Button) {
                    // The same button either opens the video's URL or starts the no-reward skip,
                    // depending on its current label.
                    if (!((Button) v).getText().equals(ResourcesUtil.getString(R.string.skip_video_now))) {
                        Utils.openUrl(activity, openUrl);
                        return;
                    } else {
                        showSkipDialog();
                        return;
                    }
                }
                return;
            case R.id.pip_button:
                // Picture-in-picture is offered only on API 26 and above in the single-video
                // activity.
                if (!canEnterPip()) {
                    return;
                }
                // Without the picture-in-picture app op, the system picture-in-picture settings for
                // this package are opened instead.
                if (hasPipPermission()) {
                    listener.onPipRequested();
                    pipButton.setVisibility(View.GONE);
                    return;
                } else {
                    activity.startActivity(new Intent("android.settings.PICTURE_IN_PICTURE_SETTINGS", Uri.parse("package:" + Utils.getPackageName())));
                    return;
                }
            case R.id.skip_button:
                // The two-player activity can veto a skip before anything changes.
                if (activity instanceof EmbedDoubleVideoActivity) {
                    if (((EmbedDoubleVideoActivity) activity).isSkipBlocked()) {
                        return;
                    }
                    ((EmbedDoubleVideoActivity) activity).onSkipClicked();
                }
                // Cleared before loadVideoInfo, which would otherwise ignore the queued response.
                // With nothing queued, the player stays stopped, and the next applyResponse loads
                // at once because stopped is set.
                skipInProgress = false;
                if (activity instanceof EmbedDoubleVideoActivity) {
                    ((EmbedDoubleVideoActivity) activity).onVideoSkipped(position, gid);
                }
                skipEmbedVideo();
                if (pendingResponse != null) {
                    loadVideoInfo(pendingResponse);
                    return;
                }
                return;
            case R.id.stop_button:
                listener.onCloseRequested();
                return;
            case R.id.volume_button:
                toggleVolume();
                return;
            default:
                return;
        }
    }

    /**
     * Tells a two-player activity that this slot stopped. For non-HTML videos it also turns its
     * audio off and brings the volume control back. Then it pauses and resets the player, cancels
     * every timer and shows the loading state.
     */
    private void skipEmbedVideo() {
        Logger.debug("skipEmbedVideo");
        if (activity instanceof EmbedDoubleVideoActivity) {
            ((EmbedDoubleVideoActivity) activity).onVideoStopped(position);
            if (!hasVideoHtml) {
                setVolumeEnabled(true);
                ((EmbedDoubleVideoActivity) activity).setAudioEnabled(false);
            }
        }
        player.pause();
        stopped = true;
        paused = true;
        videoPlayer.reset();
        cancelPendingCallbacks();
        resetPlayerView();
    }

    /**
     * The dialog appears until the user confirms with the checkbox ticked; the stored flag then
     * makes later skips go straight through. Cancel only closes the dialog.
     */
    private void showSkipDialog() {
        if (!prefs.getBoolean("skip_dialog_visiblity", false)) {
            View view = LayoutInflater.from(activity).inflate(R.layout.checkbox, null);
            CheckBox skipCheckBox = (CheckBox) view.findViewById(R.id.skip);

            new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialog))
                    .setCancelable(false)
                    .setView(view)
                    .setTitle(ResourcesUtil.getString(R.string.skip_video_now))
                    .setMessage(ResourcesUtil.getString(R.string.skip_video_no_reward_desc))
                    .setPositiveButton(R.string.lockscreen_skip_ad_positive_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            prefs.putBoolean("skip_dialog_visiblity", skipCheckBox.isChecked());
                            listener.onSkip(gid);
                            skipEmbedVideo();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).create().show();
        } else {
            listener.onSkip(gid);
            skipEmbedVideo();
        }
    }

    /**
     * Removes every message on the Handler, including tasks not held in fields, before showing the
     * loading state on black.
     */
    private void resetPlayerView() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        showLoadingState();
        panel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.black));
    }

    /**
     * In the two-player activity a mixer video takes the audio if it is free and is muted
     * otherwise. Other activities are not affected.
     */
    private void startMixerSkip() {
        if (activity instanceof EmbedDoubleVideoActivity) {
            if (!((EmbedDoubleVideoActivity) activity).isAudioBusy()) {
                ((EmbedDoubleVideoActivity) activity).toggleAudio(position);
            } else {
                setMuted(true);
            }
        }
    }

    /**
     * Removes only the four tracked tasks and keeps their fields, so onResume can repost
     * countDownRunnable.
     */
    private void cancelPendingCallbacks() {
        if (handler != null) {
            if (viewDelayRunnable != null) {
                handler.removeCallbacks(viewDelayRunnable);
            }
            if (delayRunnable != null) {
                handler.removeCallbacks(delayRunnable);
            }
            if (errorCountDownRunnable != null) {
                handler.removeCallbacks(errorCountDownRunnable);
            }
            if (countDownRunnable != null) {
                handler.removeCallbacks(countDownRunnable);
            }
        }
    }

    /**
     * Replaces any earlier timeout so that at most one is pending. For example, a maxErrorTime of
     * 20 posts the timeout 20000 ms out, and reaching PLAYING first clears it.
     */
    private void startErrorTimer() {
        if (maxErrorTime > 0 && hasVideoHtml) {
            if (errorCountDownRunnable != null) {
                handler.removeCallbacks(errorCountDownRunnable);
            }
            errorCountDownRunnable = new ErrorCountDownRunnable();
            handler.postDelayed(errorCountDownRunnable, maxErrorTime * 1000);
        }
    }

    /**
     * Audio switching is left to the two-player activity; other hosts ignore the volume button.
     */
    private void toggleVolume() {
        if (activity instanceof EmbedDoubleVideoActivity) {
            ((EmbedDoubleVideoActivity) activity).toggleAudio(position);
        }
    }

    /**
     * The stored value is applied again on later state changes, so it survives player restarts.
     */
    public void setMuted(boolean mute) {
        muted = mute;
        player.setMute(mute);
        if (volumeButton != null && (activity instanceof EmbedDoubleVideoActivity)) {
            volumeButton.setVisibility(View.VISIBLE);
            volumeButton.setImageDrawable(ResourcesUtil.getDrawable(mute ? R.drawable.volume_mute : R.drawable.volume_up));
        }
    }

    /**
     * Re-arms the countdown report and clears the stopped flag before a load. Picture-in-picture
     * is shown only where canEnterPip allows it.
     */
    private void prepareVideoStart() {
        countdownActive = true;
        stopped = false;
        hideSkipViews();
        pipButton.setVisibility(canEnterPip() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.yt_auto_skip) {
            autoSkipSwitch.setChecked(isChecked);
            prefs.putBoolean("yt_is_auto_skip", isChecked);
        }
    }

    private boolean canEnterPip() {
        return Build.VERSION.SDK_INT >= 26 && (activity instanceof EmbedVideoActivity);
    }

    /**
     * Checks the picture-in-picture app op for this app's uid and package; below API 26 the answer
     * is always false.
     */
    private boolean hasPipPermission() {
        if (Build.VERSION.SDK_INT >= 26) {
            AppOpsManager manager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
            return manager != null && manager.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(), Utils.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        }
        return false;
    }

    /**
     * Unlike cancelPendingCallbacks, this also nulls the field.
     */
    private void clearErrorTimer() {
        if (errorCountDownRunnable != null) {
            handler.removeCallbacks(errorCountDownRunnable);
            errorCountDownRunnable = null;
        }
    }

    /**
     * One tick per second. While paused it calls onPause and stops posting itself; onResume or the
     * next PLAYING posts it again.
     */
    class CountDownRunnable implements Runnable {
        @Override
        public void run() {
            if (paused) {
                onPause();
                return;
            }
            // Clears every pending message, including the error timeout, so only this tick chain
            // remains.
            handler.removeCallbacksAndMessages(null);
            if (minWatchTime > 0) {
                progress++;
            }
            // Rounds the float progress to whole seconds before testing it against the minimum.
            if (tickCountdown(Math.round(progress))) {
                if (skipProgress != null) {
                    // The 3 s animation outlasts the 1 s tick, so each new animation starts from
                    // the bar's current value, which keeps the bar moving smoothly.
                    ObjectAnimator animation = ObjectAnimator.ofFloat(skipProgress, "progress", skipProgress.getProgress(), progress * 100.0f);
                    animation.setDuration(3000);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.start();
                }
                handler.postDelayed(countDownRunnable, 1000);
            } else if (pendingResponse != null && pendingResponse.video_info != null) {
                updateSkipState();
            }
        }
    }

    /**
     * Fires when PLAYING has not arrived within maxErrorTime, which reports error code "0".
     */
    class ErrorCountDownRunnable implements Runnable {
        @Override
        public void run() {
            onError(PlayerConstants.PlayerError.UNKNOWN);
        }
    }

    /**
     * Captures the video id when it is posted, so a later load of another video does not change
     * what this task plays.
     */
    class DelayRunnable implements Runnable {
        private String videoId;

        DelayRunnable(String videoId) {
            this.videoId = videoId;
        }

        @Override
        public void run() {
            prepareVideoStart();
            startErrorTimer();
            resumePending = true;
            panel.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
            // Non-live videos resume at the counted progress, so a reload continues where it
            // stopped; live streams start with a seek time of 0.
            float seekTime = progress;
            if (videoType.contains("live")) {
                seekTime = 0;
            }
            if (mixerStartPending) {
                startMixerSkip();
                mixerStartPending = false;
            }
            player.loadVideo(videoId, seekTime);
            readyDelay = defaultDelay;
        }
    }

    /**
     * Captures the response when it is posted; it sets up the start state like DelayRunnable and
     * then loads the response's URL and HTML.
     */
    class ViewDelayRunnable implements Runnable {
        private YoutubeGigsResponse response;

        ViewDelayRunnable(YoutubeGigsResponse response) {
            this.response = response;
        }

        @Override
        public void run() {
            prepareVideoStart();
            resumePending = true;
            videoPlayer.loadHtml(this.response.video_info.url, this.response.video_html);
            readyDelay = defaultDelay;
        }
    }
}
