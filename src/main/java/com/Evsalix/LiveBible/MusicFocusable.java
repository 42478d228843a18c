package com.Evsalix.LiveBible;

/**
 * Receives the audio focus changes that AudioFocusHelper reports.
 */
public interface MusicFocusable {

	void onGainedAudioFocus();

	void onLostAudioFocus(boolean canDuck);
}
