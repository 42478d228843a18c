package com.Evsalix.LiveBible;

import android.content.Context;
import android.media.AudioManager;

import com.evsalix.media.AudioManagerCompat;

import java.io.Closeable;

/**
 * Convenience class to deal with audio focus. This class deals with everything related to audio
 * focus: it can request and abandon focus, and will intercept focus change events and deliver them
 * to a MusicFocusable interface.
 */
public class AudioFocusHelper implements AudioManagerCompat.OnAudioFocusChangeListener, Closeable {
    AudioManagerCompat mAM;
    MusicFocusable mFocusable;

    /**
     * Constructs an instance of this class.
     *
     * @param ctx     The current context.
     * @param focusable The MusicFocusable to notify of focus changes.
     */
    public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
        mAM = AudioManagerCompat.wrap((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE));
        mFocusable = focusable;
    }

    /**
     * Requests audio focus.
     *
     * @return True if the focus request was granted, or false if it was denied.
     */
    public boolean requestFocus() {
        // Requests permanent focus on the music stream; returns true only when granted
        // immediately.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Abandons audio focus. Causes the previous focus owner, if any, to receive focus.
     */
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
    }

    @Override
    public void close() {
        // After close, focus callbacks become no-ops and any further request or abandon call
        // throws NullPointerException.
        if (mFocusable != null) {
            mFocusable = null;
        }

        if (mAM != null) {
            mAM = null;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (mFocusable == null) {
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // we have gained the audio focus
                mFocusable.onGainedAudioFocus();
                break;
            // Ducking loss passes true, allowing playback to continue at reduced volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Permanent and transient losses are both reported as non-duckable.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // we have lost focus
                mFocusable.onLostAudioFocus(false);
                break;
        }
    }
}
