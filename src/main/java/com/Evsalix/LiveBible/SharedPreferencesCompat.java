package com.Evsalix.LiveBible;

import android.content.SharedPreferences;

/**
 * Saves preference edits without blocking the caller.
 */
public class SharedPreferencesCompat {

	public static void apply(SharedPreferences.Editor editor) {
		editor.apply();
	}
}
