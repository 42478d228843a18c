/*
 * Stand-in for the YouTube Android Player API (not served by any registry): the members the app
 * calls, under their real names. The player plays nothing; it keeps the state the app reads back.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    int FULLSCREEN_FLAG_CONTROL_ORIENTATION = 1;
    int FULLSCREEN_FLAG_CONTROL_SYSTEM_UI = 2;
    int FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE = 4;

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    void release();

    boolean isPlaying();

    void setOnFullscreenListener(OnFullscreenListener listener);

    int getCurrentTimeMillis();

    void setFullscreenControlFlags(int flags);

    void loadVideo(String videoId, int timeMillis);
}
