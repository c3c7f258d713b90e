/*
 * Handles a fired alarm whose extras carry a serialized ScheduledAction under SCHEDULED_ACTION. An
 * action for a different signed-in user is handed to RealmUtils.saveNotifyForUserID and dropped
 * here. Otherwise, while the app is in the foreground, the action is offered to the tracked
 * current activity. A notification is posted only if that activity does not report handling it,
 * and tapping the notification opens NotificationActivity with the same action.
 */
package com.prirenia.doctorassistant;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.prirenia.doctorassistant.activities.NotificationActivity;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.model.ScheduledAction;
import com.prirenia.doctorassistant.utils.Utils;

public class AlarmReceive extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        ScheduledAction scheduledAction = (ScheduledAction) bundle.getSerializable("SCHEDULED_ACTION");
        Log.d("AlarmReceive", "Received alarm: " + scheduledAction.getAction());

        // With no signed-in user the check is skipped and the alarm is treated as the current
        // user's.
        if (Utils.currentUser != null && Utils.currentUser.getID() != scheduledAction.getUserID()) {
            Log.d("AlarmReceive", "User is not current user");
            RealmUtils.saveNotifyForUserID(scheduledAction);
            return;
        }

        boolean needToShowNotification = true;

        // Foreground here means HealogramLifecycleHandler has counted more activity resumes than
        // pauses.
        if (HealogramLifecycleHandler.isApplicationInForeground()) {
            Activity currentActivity = HealogramLifecycleHandler.getCurrentActivity();
            // process returns true when it handled the action on screen, which suppresses the
            // notification below.
            boolean showing = scheduledAction.process(currentActivity);
            if (showing) {
                needToShowNotification = false;
            }
        }

        if (needToShowNotification) {
            Log.d("AlarmReceive", "Showing notification");

            // The notification's target gets the action under the same SCHEDULED_ACTION key that
            // this receiver reads.
            Intent startActivityIntent = new Intent("android.intent.action.MAIN");
            startActivityIntent.setClass(context, NotificationActivity.class);
            startActivityIntent.putExtra("SCHEDULED_ACTION", scheduledAction);

            // Using the case id as the notification id means a later alarm for the same case
            // replaces the earlier notification. parseInt throws if the id is outside int range.
            int caseNotificationId = Integer.parseInt(String.valueOf(scheduledAction.getCaseId()));

            // The case id as request code gives each case its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its SCHEDULED_ACTION extra for a later alarm.
            Notification n = new NotificationCompat.Builder(context)
                    .setContentTitle("Parable")
                    .setContentText(context.getString(R.string.checkin_reminder_text))
                    .setTicker("Parable - check in now")
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, caseNotificationId, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .build();

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(caseNotificationId, n);
        }
    }
}
