/*
 * Plays one video in a retained YouTube player fragment, taking the video id and start position
 * from arguments or saved state. onCreate fills mPath, falling back to VIDEO_ID when it is empty;
 * onActivityCreated restores saved values and starts player initialization. The success listener
 * stores the player, loads the video at mSeekWhenReady unless the player restored itself, and sets
 * mReady. mReady is cleared on detach and before each initialization, and it decides whether
 * onDestroy releases the player.
 */
package com.Evsalix.LiveBible.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class YouTubeViewerFragment extends YouTubePlayerSupportFragment {
    private static final String LOG_TAG = "YouTubeViewerFragment";

    public static final String PROP_PATH = "_path";
    private static final String PROP_FULLSCREEN = "_fullscreen";
    private static final String PROP_POSITION = "_position";
    private static final String PROP_PLAYING = "_playing";

    private static final String VIDEO_ID = "-Uwjt32NvVA";

    YouTubePlayer mYouTubePlayer;

    boolean mFullScreen = false;
    boolean mReady = false;

    /**
     * Start position in milliseconds passed to loadVideo; refreshed from the player's current time
     * on each save.
     */
    int mSeekWhenReady = 0;
    String mPath = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // reset the ready state
        mReady = false;

        if(savedInstanceState != null) {
            mPath = savedInstanceState.getString(PROP_PATH);
            mFullScreen = savedInstanceState.getBoolean(PROP_FULLSCREEN);
            mSeekWhenReady = savedInstanceState.getInt(PROP_POSITION, 0);
        }

        initialize("YOUR_YOUTUBE_API_KEY", mInitializedListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With retaining on, onCreate runs once per instance while onActivityCreated runs for each
        // new activity, so the player is initialized again after every configuration change.
        setRetainInstance(true);

        mReady = false;
        mFullScreen = false;

        Bundle args = getArguments();
        if(args != null) {
            mPath = args.getString(PROP_PATH);
            mSeekWhenReady = args.getInt(PROP_POSITION, 0);
        }

        if(TextUtils.isEmpty(mPath))
            mPath = VIDEO_ID;
    }

    @Override
    public void onDestroy() {
        // Release happens only after a successful initialization; the reference is cleared either
        // way.
        if(mReady && mYouTubePlayer != null) {
            mYouTubePlayer.release();
        }
        mYouTubePlayer = null;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        mReady = false;

        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PROP_PATH, mPath);
        outState.putBoolean(PROP_FULLSCREEN, mFullScreen);
        // With a player present its current time replaces the stored position, so the saved value
        // is where playback stands now; without one the earlier start position is kept.
        if(mYouTubePlayer != null)
            mSeekWhenReady = mYouTubePlayer.getCurrentTimeMillis();
        outState.putBoolean(PROP_PLAYING, mYouTubePlayer != null && mYouTubePlayer.isPlaying());
        outState.putInt(PROP_POSITION, mSeekWhenReady);
    }

    YouTubePlayer.OnInitializedListener mInitializedListener =
            new YouTubePlayer.OnInitializedListener() {
                @Override
                public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                    YouTubePlayer player, boolean wasRestored) {
                    // The reference is stored even when player is null, but mReady then stays
                    // false.
                    mYouTubePlayer = player;
                    if(player != null) {
                        player.setOnFullscreenListener(mFullscreenListener);

                        player.setFullscreenControlFlags(5);

                        // load the video only if this is a new instance
                        if (!wasRestored)
                            player.loadVideo(mPath, mSeekWhenReady);

                        mReady = true;
                    }
                }

                @Override
                public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                    YouTubeInitializationResult errorReason) {
                    // Only a log entry is written; mReady stays false, so onDestroy will not call
                    // release.
                    Log.e(LOG_TAG, "Player initialization failed: " + errorReason);
                }
            };

    YouTubePlayer.OnFullscreenListener mFullscreenListener = new YouTubePlayer.OnFullscreenListener() {
        @Override
        public void onFullscreen(boolean state) {
            mFullScreen = state;
        }
    };
}
