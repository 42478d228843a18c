/*
 * Wraps a platform AudioManager behind the app's own focus listener type, holding it only through
 * a weak reference that subclasses read through REFERENCE. wrap always returns an
 * AudioManagerCompatFroyo, which supplies the request and abandon calls.
 */
package com.evsalix.media;

import android.media.AudioManager;

import java.lang.ref.WeakReference;

/**
 * Audio focus through the platform AudioManager, behind a small interface of the app's own.
 */
public abstract class AudioManagerCompat {

	public interface OnAudioFocusChangeListener {
		void onAudioFocusChange(int focusChange);
	}

	protected final WeakReference<AudioManager> REFERENCE;

	protected AudioManagerCompat(AudioManager am) {
		REFERENCE = new WeakReference<AudioManager>(am);
	}

	public static AudioManagerCompat wrap(AudioManager am) {
		return new AudioManagerCompatFroyo(am);
	}

	public abstract int requestAudioFocus(OnAudioFocusChangeListener l, int streamType, int durationHint);

	public abstract int abandonAudioFocus(OnAudioFocusChangeListener l);
}
