/*
 * Stand-in for the YouTube Android Player API (not served by any registry): a support fragment
 * whose initialize() hands back a player that plays nothing but keeps the loaded video id, the
 * position, the fullscreen flags and the listener, so the app's fragment can read them back.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private StandInPlayer player;
    private TextView view;

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        boolean restored = player != null;
        if (player == null) {
            player = new StandInPlayer();
        }
        listener.onInitializationSuccess(this, player, restored);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        view.setBackgroundColor(0xFF000000);
        view.setTextColor(0xFFFFFFFF);
        view.setText(describe());
        return view;
    }

    String describe() {
        return player == null || player.videoId == null ? "YouTube" : "YouTube: " + player.videoId;
    }

    final class StandInPlayer implements YouTubePlayer {
        String videoId;
        int positionMillis;
        int fullscreenFlags;
        boolean playing;
        boolean released;
        OnFullscreenListener fullscreenListener;

        @Override
        public void release() {
            released = true;
            playing = false;
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        @Override
        public int getCurrentTimeMillis() {
            return positionMillis;
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
            fullscreenFlags = flags;
        }

        @Override
        public void loadVideo(String id, int timeMillis) {
            videoId = id;
            positionMillis = timeMillis;
            playing = true;
            if (view != null) {
                view.setText(describe());
            }
        }
    }
}
