/*
 * Defines fixed string constants that serve as keys for station and track fields such as name,
 * genre, URL, stream title and playback URI; it holds no state or logic.
 */
package com.Evsalix.LiveBible;

/**
 * Bundle keys describing a station/track.
 */

public class BundleArg {
	public static final String HEADER_NAME = "name";
	public static final String HEADER_TITLE = "title";
	public static final String HEADER_GENRE = "genre";
	public static final String HEADER_INFO = "info";
	public static final String HEADER_URL = "url";
	public static final String HEADER_DESCRIPTION = "desc";
	public static final String HEADER_BR = "br";
	public static final String STREAM_TITLE = "stream_title";
	public static final String PLAY_URI = "play_uri";
	public static final String PLAY_STRING = "play_string";
}
