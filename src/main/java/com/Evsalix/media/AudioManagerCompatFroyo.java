/*
 * Adapts the platform AudioManager's audio focus calls to AudioManagerCompat listeners. A single
 * native listener forwards each focus change to whichever compat listener the last request stored.
 * Abandoning focus clears that listener before releasing the native one.
 */
package com.evsalix.media;

import android.annotation.TargetApi;
import android.media.AudioManager;

public class AudioManagerCompatFroyo extends AudioManagerCompat {

	AudioManagerCompat.OnAudioFocusChangeListener audioFcl;
	/**
	 * Reads audioFcl into a local once, so a concurrent clear cannot cause a null call.
	 */
	AudioManager.OnAudioFocusChangeListener nativeAudioFcl = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			AudioManagerCompat.OnAudioFocusChangeListener listener = audioFcl;
			if (listener != null) {
				listener.onAudioFocusChange(focusChange);
			}
		}
	};

	protected AudioManagerCompatFroyo(AudioManager am) {
		super(am);
	}

	@TargetApi(8)
	@Override
	public int abandonAudioFocus(AudioManagerCompat.OnAudioFocusChangeListener fcl) {
		int result = 0;

		// When REFERENCE yields no AudioManager, the method returns 0 and leaves the stored
		// listener as it is.
		AudioManager audioManager = REFERENCE.get();
		if (audioManager != null) {
			audioFcl = null;
			result = audioManager.abandonAudioFocus(nativeAudioFcl);
		}

		return result;
	}

	@TargetApi(8)
	@Override
	public int requestAudioFocus(AudioManagerCompat.OnAudioFocusChangeListener fcl, int streamType, int durationHint) {
		int result = 0;

		AudioManager audioManager = REFERENCE.get();
		if (audioManager != null) {
			// Replaces any earlier listener, so only the latest requester gets changes.
			audioFcl = fcl;
			result = audioManager.requestAudioFocus(nativeAudioFcl, streamType, durationHint);
		}

		return result;
	}
}
