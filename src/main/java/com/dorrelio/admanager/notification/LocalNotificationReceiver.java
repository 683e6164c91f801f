/*
 * Runs outside any activity: it reads the title and message from the extras
 * LocalNotificationManager packed, builds the notification and posts it under one fixed id. Any
 * error is logged rather than thrown.
 */
package com.dorrelio.admanager.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dorrelio.admanager.utils.Log;

/**
 * Posts the local notification when the alarm set by LocalNotificationManager fires. A tap on it
 * opens the app's launch activity.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "LocalNotificationReceiver";

    /**
     * Keys shared with LocalNotificationManager; they must match what it puts in the intent.
     */
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_MESSAGE = "message";

    private static final String CHANNEL_ID = "dg_local_notification";
    /**
     * A fixed id, so a new notification replaces one that is still shown.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a notification without a channel is not shown. Creating a channel
                // that already exists leaves it in place, so this runs on every receive.
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            }

            // The small icon is found by resource name at run time, so the app must ship a
            // drawable named dg_notification_icon.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(context.getResources().getIdentifier("dg_notification_icon", "drawable", context.getPackageName()))
                    .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                    .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                    .setAutoCancel(true);

            // Without a launch intent the notification is still posted, just with no tap action.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                builder.setContentIntent(PendingIntent.getActivity(context, 0, launchIntent, flags));
            }

            notificationManager.notify(NOTIFICATION_ID, builder.build());
            Log.d(TAG, "local notification posted");
        } catch (Throwable e) {
            Log.e(TAG, "error posting local notification: " + e.toString(), e);
        }
    }
}
