/*
 * Sets one exact wake-up alarm per active case at its next future check-in date, for signed-in
 * patient users only. Each alarm is a broadcast PendingIntent whose request code is the case id
 * and whose extra carries a fresh check-in reminder ScheduledAction. That PendingIntent is
 * cancelled and recreated on every scheduling pass so the extra stays current. Inactive cases have
 * their alarm cancelled instead.
 */
package com.prirenia.doctorassistant.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.ScheduledAction;

import java.util.Collection;
import java.util.Date;

public class ScheduledCheckinsUtil {

    /**
     * Request code of the service PendingIntent that the one-argument cancelReminders removes.
     */
    private static final int ALARM_SCHEDULED_CHECKIN_REQUEST_CODE = 2700;


    /**
     * Builds a service PendingIntent with code 2700 equal to the one to cancel, since
     * AlarmManager.cancel removes alarms set with an equal PendingIntent. Per-case broadcast
     * alarms are handled by the two-argument overload, and a failure here is only printed.
     */
    public static void cancelReminders(Context context) {
        AlarmManager alarmManger = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        PendingIntent pendingIntent = PendingIntent.getService(context, ALARM_SCHEDULED_CHECKIN_REQUEST_CODE, notificationIntent, 0);

        try {

            //Cancel old AlarmManager
            alarmManger.cancel(pendingIntent);

        } catch (Exception e) {
            System.out.println("AlarmManager update was not canceled. " + e.toString());
        }
    }

    /**
     * Cancelling the PendingIntent also drops any alarm set with it, and frees the slot so the
     * next getPendingIntent builds a new one.
     */
    public static void cancelReminders(Context context, long caseId) {
        PendingIntent pendingIntent = getPendingIntent(context, caseId);
        if (pendingIntent != null) {
            Log.d("ScheduledCheckins", "removing reminders for caseId = " + caseId);
            pendingIntent.cancel();
        }
    }

    private static PendingIntent getPendingIntent(Context context, long caseId) {
        return getPendingIntent(context, caseId, null);
    }

    /**
     * Android matches PendingIntents by action, category and request code but not by extras, so
     * the request code (int) caseId gives each case its own slot. With flags 0 an existing match
     * is returned unchanged, with its old ScheduledAction, which is why callers cancel before
     * passing a new action.
     */
    private static PendingIntent getPendingIntent(Context context, long caseId, ScheduledAction scheduledAction) {
        Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        notificationIntent.addCategory("android.intent.category.DEFAULT");
        if (scheduledAction != null) {
            notificationIntent.putExtra("SCHEDULED_ACTION", scheduledAction);
        }
        return PendingIntent.getBroadcast(context, (int) caseId, notificationIntent, 0);
    }

    /**
     * Loads every case of the current user from the database and schedules them all; signed-out or
     * non-patient users get nothing.
     */
    public static void scheduleReminders(Context context, HealoSQLiteHelper db) {
        if (Utils.currentUser != null && Utils.currentUser.isPatient()) {
            Collection<Case> allCases = db.getAllCases(Utils.currentUser.getID()).values();
            scheduleReminders(context, allCases);
        }
    }

    /**
     * A null context is reported to Bugsnag as a warning and ends the call before anything is
     * cancelled.
     */
    public static void scheduleReminders(Context context, Collection<Case> cases) {
        if (Utils.currentUser != null && Utils.currentUser.isPatient()) {
            Log.d("ScheduledCheckins", "scheduling reminders for " + cases.size() + " case(s)");
            if (context == null) {
                Bugsnag.notify(
                        new RuntimeException("scheduleLocalNotifications called with null context"),
                        Severity.WARNING
                );
                return;
            }

            // Clear old reminders.
            cancelReminders(context);

            for (Case aCase : cases) {
                if (!aCase.isStatusActive()) {
                    cancelReminders(context, aCase.getCaseID());
                    continue;
                }
                scheduleReminders(context, aCase);
            }
        }
    }

    /**
     * Dates before now are skipped, and the loop stops after the first date it schedules, so each
     * case has at most one alarm. Example: at 10:00 with dates 09:00, 12:00 and 18:00, only 12:00
     * is set. If no date lies in the future, the case is left with no alarm.
     */
    public static void scheduleReminders(Context context, Case aCase) {
        AlarmManager alarmManger = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // First, clean out any scheduled reminders from this case.
        cancelReminders(context, aCase.getCaseID());

        // Next, schedule the first upcoming reminder
        Date today = new Date();
        for (Date date : aCase.getNextCheckinDates()) {
            // only schedule reminders if in the future
            if (today.getTime() > date.getTime()) {
                continue;
            }
            Log.d("ScheduledCheckins", "scheduling reminder for case #" + aCase.getCaseID() + " on " + date);

            ScheduledAction scheduledAction = aCase.getNewScheduledCheckinReminder();
            PendingIntent pendingIntent = getPendingIntent(context, aCase.getCaseID(), scheduledAction);

            // From API 19 set() may fire late, so setExact keeps the reminder on time; older
            // versions deliver set() exactly anyway.
            if (Build.VERSION.SDK_INT >= 19) {
                alarmManger.setExact(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
            } else {
                alarmManger.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
            }

            break;
        }
    }

}
