/*
 * Gives started services one entry point: each start request goes to handleCommand, and the
 * service asks to be restarted if the system kills it. It also holds the notification manager for
 * foreground notifications, plus two static helpers.
 */
package com.Evsalix.LiveBible;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Common base of the app's started services: commands arrive in handleCommand.
 */
public abstract class ServiceBase extends Service {

	protected NotificationManager mNotificationManager;

	public abstract void handleCommand(Intent intent, int startId);

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent, startId);
		// With START_STICKY the system may restart the service with a null intent, so
		// handleCommand must accept null.
		return START_STICKY;
	}

	void startForegroundCompat(int id, Notification notification) {
		startForeground(id, notification);
	}

	void stopForegroundCompat(int id) {
		// After leaving the foreground it also cancels the notification with this id; before
		// onCreate the manager is null and the cancel is skipped.
		stopForeground(true);
		if (mNotificationManager != null) {
			mNotificationManager.cancel(id);
		}
	}

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The check compares full class names, so className must include the package.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (info.service.getClassName().equals(className)) {
					return true;
				}
			}
		}
		return false;
	}
}
