// Stand-in for the embedded video player library (com.video.player), which no registry serves.
// A plain view holding a VideoPlayer: it shows the custom controls it is given over a black
// background, keeps the page (base URL and HTML) it is asked to load, and once a page is loaded
// tells the player's listeners that the player is ready. It plays nothing.
package com.video.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.video.player.listeners.PlayerInitListener;

public class VideoPlayerView extends FrameLayout {
    private final VideoPlayer player = new VideoPlayer();
    private View customUi;
    private String url;
    private String html;

    public VideoPlayerView(Context context) {
        this(context, null);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    /** Replaces the controls shown over the video with the given layout and returns its root. */
    public View inflateCustomUi(int layoutRes) {
        if (customUi != null) {
            removeView(customUi);
        }
        customUi = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        addView(customUi);
        return customUi;
    }

    /** handleNetworkEvents is accepted for the callers; this stand-in does not watch the network. */
    public void initialize(PlayerInitListener listener, boolean handleNetworkEvents) {
        post(() -> listener.onPlayerReady(player, url));
    }

    public void loadHtml(String url, String html) {
        this.url = url;
        this.html = html;
        post(player::reportReady);
    }

    public void reset() {
        player.stop();
        url = null;
        html = null;
    }

    public VideoPlayer getPlayer() {
        return player;
    }

    public String getUrl() {
        return url;
    }

    public String getHtml() {
        return html;
    }
}
