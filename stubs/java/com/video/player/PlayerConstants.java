// Stand-in for the embedded video player library (com.video.player), which no registry serves:
// the states and errors its player reports.
package com.video.player;

public class PlayerConstants {
    public enum PlayerState { UNSTARTED, VIDEOSTART, VIDEO_CUED, BUFFERING, PLAYING, PAUSED, ENDED, OFFLINE }

    public enum PlayerError { INVALID_PARAMETER_IN_REQUEST, HTML_5_PLAYER, VIDEO_NOT_FOUND, VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER, ERROR_VIDEO_LIVE_OFFLINE, UNKNOWN }
}
