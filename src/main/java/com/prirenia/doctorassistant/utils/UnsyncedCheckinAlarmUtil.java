package com.prirenia.doctorassistant.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.prirenia.doctorassistant.receivers.UnsyncedCheckinsAlarmReceiver;

/**
 * The reminder that check-ins are still waiting to be uploaded. Saving a check-in arms it, the
 * receiver re-arms it every time it fires, and SyncCheckin cancels it once every check-in is sent.
 */
public class UnsyncedCheckinAlarmUtil {

    private static final int ALARM_UNSYNCED_CHECKIN_REQUEST_CODE = 2701;
    /**
     * Time from arming to the reminder.
     */
    private static final long ALARM_INTERVAL_MS = AlarmManager.INTERVAL_DAY;

    /**
     * Arming again replaces the pending alarm, so the reminder comes one interval after the latest
     * check-in.
     */
    public static void setAlarmForCreatedCheckin(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_INTERVAL_MS,
                getPendingIntent(context));
    }

    public static void cancelAlarmForCreatedCheckin(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(context);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, UnsyncedCheckinsAlarmReceiver.class);
        return PendingIntent.getBroadcast(context, ALARM_UNSYNCED_CHECKIN_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
