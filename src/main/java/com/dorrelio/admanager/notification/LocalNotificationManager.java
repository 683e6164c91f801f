/*
 * Scheduling and cancelling both go through getPendingIntent, which always yields the same
 * broadcast PendingIntent to LocalNotificationReceiver, so only one notification can be pending at
 * a time. Errors from the alarm service are logged and swallowed.
 */
package com.dorrelio.admanager.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

/**
 * Schedules the app's one local notification with the alarm service. LocalNotificationReceiver
 * posts it when the alarm fires.
 */
public class LocalNotificationManager extends Worker {

    private static final String TAG = "LocalNotificationManager";

    private static LocalNotificationManager m_singleton;

    public static LocalNotificationManager getInstance() {
        if (m_singleton == null) {
            m_singleton = new LocalNotificationManager();
        }
        return m_singleton;
    }

    /**
     * Schedules the notification delayMinutes from now. The alarm's PendingIntent is always the
     * same one, so an alarm scheduled before is replaced.
     */
    public void enableLocalNotification(Activity activity, String title, String message, int delayMinutes) {
        try {
            // The long literal keeps the product in long arithmetic: 30 minutes gives 1,800,000
            // ms, while in int arithmetic any delay above 35,791 minutes would overflow. A zero or
            // negative delay gives a time now or in the past, which the alarm service fires at
            // once.
            long triggerAtMillis = System.currentTimeMillis() + delayMinutes * 60000L;
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP counts in wall-clock time and wakes the device; set() may deliver
            // somewhat late, because the platform batches such alarms.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, getPendingIntent(activity, title, message));
            Log.d(TAG, "local notification scheduled in " + delayMinutes + " minutes");
        } catch (Throwable e) {
            Log.e(TAG, "error in enableLocalNotification: " + e.toString(), e);
        }
    }

    public void disableLocalNotification(Activity activity) {
        try {
            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // Extras don't count when PendingIntents are matched, so null title and message still
            // find the scheduled alarm.
            alarmManager.cancel(getPendingIntent(activity, null, null));
            Log.d(TAG, "local notification cancelled");
        } catch (Throwable e) {
            Log.e(TAG, "error in disableLocalNotification: " + e.toString(), e);
        }
    }

    private PendingIntent getPendingIntent(Context context, String title, String message) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra(LocalNotificationReceiver.EXTRA_TITLE, title);
        intent.putExtra(LocalNotificationReceiver.EXTRA_MESSAGE, message);
        // FLAG_UPDATE_CURRENT writes the new title and message into an existing PendingIntent
        // instead of keeping the old ones. FLAG_IMMUTABLE, which newer Android versions require,
        // exists only from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 and the same receiver component make every call match one PendingIntent.
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
}
