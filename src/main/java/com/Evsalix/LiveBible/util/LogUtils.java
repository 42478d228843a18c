/*
 * Static pass-throughs to android.util.Log, one per level (debug, verbose, info, warn, error),
 * each forwarding tag and message unchanged; one error form also takes a Throwable for its stack
 * trace.
 */
package com.Evsalix.LiveBible.util;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log used throughout the app.
 */
public class LogUtils {

	public static void LOGD(final String tag, String message) {
		Log.d(tag, message);
	}

	public static void LOGV(final String tag, String message) {
		Log.v(tag, message);
	}

	public static void LOGI(final String tag, String message) {
		Log.i(tag, message);
	}

	public static void LOGW(final String tag, String message) {
		Log.w(tag, message);
	}

	public static void LOGE(final String tag, String message) {
		Log.e(tag, message);
	}

	public static void LOGE(final String tag, String message, Throwable cause) {
		Log.e(tag, message, cause);
	}
}
