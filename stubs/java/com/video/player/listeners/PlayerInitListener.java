// Stand-in for the embedded video player library (com.video.player), which no registry serves:
// told once the view's player can take calls.
package com.video.player.listeners;

import androidx.annotation.NonNull;

import com.video.player.VideoPlayer;

public interface PlayerInitListener {
    /** @param url the base URL of the page loaded in the view, null when none is loaded yet */
    void onPlayerReady(@NonNull VideoPlayer player, String url);
}
