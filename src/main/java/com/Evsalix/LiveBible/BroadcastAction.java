/*
 * Holds two string action names, one for headers and one for stream title.
 */
package com.Evsalix.LiveBible;

public class BroadcastAction {
    public static final String HEADERS = "action_headers";
    public static final String STREAM_TITLE = "action_stream_title";
}
