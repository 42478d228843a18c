/*
 * Builds explicit intents to RSSFeedService and starts the service. One intent carries a
 * download's URL, destination and extract flag. The other carries an action plus an int command
 * and data value in its extras.
 */
package com.Evsalix.LiveBible;

import android.content.Context;
import android.content.Intent;

/**
 * Explicit requests to RSSFeedService.
 */
public class ServiceUtils {

	public static void startServiceDownload(Context context, String url, String destPath, boolean extract) {
		Intent intent = new Intent(context, RSSFeedService.class);
		intent.setAction(RSSFeedService.ACTION_DOWNLOAD);
		intent.putExtra("url", url);
		intent.putExtra("dest", destPath);
		intent.putExtra("extract", extract);
		context.startService(intent);
	}

	public static void sendServiceCommand(Context context, String action, int command, int data) {
		Intent intent = new Intent(context, RSSFeedService.class);
		intent.setAction(action);
		intent.putExtra("command", command);
		intent.putExtra("data", data);
		context.startService(intent);
	}
}
