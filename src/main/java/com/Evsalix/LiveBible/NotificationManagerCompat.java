/*
 * Registers two notification channels when the platform is at Build.VERSION_CODES.O or later:
 * "Channel1" at default importance with vibration, "Channel2" at low importance without it. On
 * older versions, or without a notification service, it does nothing.
 */
package com.Evsalix.LiveBible;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationManagerCompat {
    public static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel1 = new NotificationChannel(
                    "Channel1", "Channel1", NotificationManager.IMPORTANCE_DEFAULT);
            channel1.enableVibration(true);
            // Creating a channel whose id already exists leaves its importance unchanged, so
            // repeated calls keep the user's settings.
            notificationManager.createNotificationChannel(channel1);

            NotificationChannel channel2 = new NotificationChannel(
                    "Channel2", "Channel2", NotificationManager.IMPORTANCE_LOW);
            channel2.enableVibration(false);
            notificationManager.createNotificationChannel(channel2);
        }
    }
}
