package com.prirenia.doctorassistant.broadcastreceivers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.prirenia.doctorassistant.GCMIntentService;
import com.prirenia.doctorassistant.HealogramLifecycleHandler;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.activities.NotificationActivity;
import com.prirenia.doctorassistant.activities.SingleCaseActivity;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.ScheduledAction;
import com.prirenia.doctorassistant.utils.Utils;

/**
 * Handles GCM broadcast messages
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
	
	// for message
	public static final int NOTIFICATION_ID = 1;
	
	// for scheduled action
	public static final String BUNDLE_SCHEDULED_ACTION = "scheduled_action";

	/**
	 * Turns a GCM message into a scheduled action. It either performs the action on the current
	 * screen or posts a notification that carries it.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);
		
		// Only MESSAGE_TYPE_MESSAGE leads to any action. Send-error and deleted messages are
		// ignored.
		if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
           
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
               
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	
               	String message = extras.getString("message");
               	String view = extras.getString("view");
               	String caseId = extras.getString("caseId");
               	// Long.parseLong throws NumberFormatException on a missing or non-numeric value,
               	// in which case onReceive ends quietly before any notification. The same applies to caseId.
               	Long userId;
               	long caseIdValue;
               	try {
               		userId = Long.parseLong(extras.getString("userId"));
               		caseIdValue = Long.parseLong(caseId);
               	} catch (NumberFormatException e) {
               		return;
               	}
               	
               	Intent mainIntent = new Intent(Intent.ACTION_MAIN);
				mainIntent.setClass(context, NotificationActivity.class);
		
				ScheduledAction scheduledAction = new ScheduledAction(view);
				scheduledAction.setCaseId(caseIdValue);
				scheduledAction.setUserID(userId);

				// Authorized data is reloaded only while logged in with a populated session.
				// Otherwise the action carries just the view, case id and user id.
				if (HomeActivity.isLogin && Utils.isSessionPopulated()) {

					HealoSQLiteHelper helper = HealoSQLiteHelper.getHelper(context);
					scheduledAction.reloadAuthorizedData(helper);
				}

				// The action travels in the intent so NotificationActivity can carry it out when
				// the notification is tapped.
				mainIntent.putExtra("SCHEDULED_ACTION", scheduledAction);

				if (HealogramLifecycleHandler.isApplicationInForeground()) {

					Activity currentActivity = HealogramLifecycleHandler.getCurrentActivity();

					// With no current activity, nothing is shown or broadcast; the problem is only
					// reported.
					if (currentActivity == null) {
						Bugsnag.notify(new RuntimeException("scheduleLocalNotifications called in foreground with null current activity in GCMBroadcastReceiver"), Severity.WARNING);
						return;
					}

					// If the action already opened a new screen, the user is looking at it, so no
					// notification is posted.
					boolean invokedNewActivity = scheduledAction.processActionIfAtDestination(currentActivity);
					if (invokedNewActivity == true) {
						return;
					}
				} else {
					// not in foreground: refresh the open case screen, then fall through to show the notification

					if (scheduledAction.getAction().equals("case") && SingleCaseActivity.singleCaseActivity != null) {
						// update case for the case checkin notification
						SingleCaseActivity.singleCaseActivity.getCaseForCaseID(scheduledAction.getCaseId());
					}

				}

				// since we're in the background or are going into the background, send out a broadcast to reload the data using the scheduled action
				if (scheduledAction.getAction().equals("case")) {

					// Sent only for "case" actions, whether in the foreground or not, unless an
					// earlier return ended onReceive.
					sendCaseStatusUpdateBroadcaast(context, scheduledAction);
				}

				// The service fetches what the push announces (new case notes) while the
				// notification waits to be tapped; it releases the wake lock when done.
				startWakefulService(context, intent.setComponent(comp));
			
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                        .setAutoCancel(true)
                        .setContentTitle("Parable")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message)
                        .setOnlyAlertOnce(true);

                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Issue the notification
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(contentIntent);

               	// The fixed NOTIFICATION_ID makes each message replace the previous notification
               	// instead of adding a new one.
               	mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

            }
        }

		
	}

	/**
	 * Send out a broadcast to reload the case data using the scheduled action (to know which case changed)
	 *
	 * @param context
	 * @param reloadCasesAction
	 */
	private void sendCaseStatusUpdateBroadcaast(Context context, ScheduledAction reloadCasesAction) {
		// The action name doubles as the broadcast action, so receivers must register for that
		// name, e.g. "case". setPackage keeps the broadcast inside this app.
		Intent intent = new Intent(reloadCasesAction.getAction());
		intent.setPackage(context.getPackageName());
		intent.putExtra(BUNDLE_SCHEDULED_ACTION, reloadCasesAction);
		context.sendBroadcast(intent);
	}
}
