// Stand-in for the embedded video player library (com.video.player), which no registry serves:
// a player listener whose callbacks do nothing until overridden.
package com.video.player.listeners;

import androidx.annotation.NonNull;

import com.video.player.PlayerConstants;

public abstract class AbstractPlayerListener {
    public void onReady() {
    }

    public void onStateChange(@NonNull PlayerConstants.PlayerState state) {
    }

    public void onError(@NonNull PlayerConstants.PlayerError error) {
    }

    public void onCurrentSecond(float second) {
    }
}
