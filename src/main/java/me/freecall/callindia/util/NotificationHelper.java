/*
 * Posts a quiet notification and can make it a service's foreground notification. create() builds
 * a helper whose constructor registers a silent, minimum-importance channel on Android 8.0 and
 * later, then showNotification posts under a fresh id. The id counter is static, so each
 * notification from any helper gets a new id and earlier ones stay posted.
 */
package me.freecall.callindia.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationHelper {
    private NotificationChannel channel;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private Context context;
    private static int notificationId;

    private NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel id that already exists keeps the importance it was created with, so
            // changes here do not reach devices that already have the channel.
            channel = new NotificationChannel("notification", "app info", NotificationManager.IMPORTANCE_MIN);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{ 0 });
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void showNotification(String title, String text, PendingIntent pendingIntent, boolean persist, Service service)
    {
        // Ids start at 1 after the first increment.
        notificationId++;
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, "notification");
            // persist makes the notification ongoing, so the user cannot swipe it away.
            builder.setContentTitle(title)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setOngoing(persist)
                    .setContentIntent(pendingIntent)
                    .setContentText(text).setTicker(title)
                    .setVibrate(new long[] { 0 })
                    .setSound(null);
        } else {
            // Before API 26 there is no channel, and this chain adds a final
            // setPriority(PRIORITY_MIN) call.
            builder = new NotificationCompat.Builder(context, "notification");
            builder.setContentTitle(title)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setOngoing(persist)
                    .setContentIntent(pendingIntent)
                    .setContentText(text)
                    .setTicker(title)
                    .setVibrate(new long[] { 0 })
                    .setSound(null)
                    .setPriority(NotificationCompat.PRIORITY_MIN);
        }
        notification = builder.build();
        notificationManager.notify(notificationId, notification);
        // The same id and notification go to startForeground, so the posted notification becomes
        // the service's foreground notification and no second one appears.
        if (service != null) service.startForeground(notificationId, notification);
    }

    public static NotificationHelper create(Context context, String title, String text, PendingIntent pendingIntent, boolean persist, Service service)
    {
        NotificationHelper helper = new NotificationHelper(context);
        helper.showNotification(title, text, pendingIntent, persist, service);
        return helper;
    }
}
