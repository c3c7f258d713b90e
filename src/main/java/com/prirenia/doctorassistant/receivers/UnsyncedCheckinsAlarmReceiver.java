package com.prirenia.doctorassistant.receivers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.prirenia.doctorassistant.HealogramLifecycleHandler;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.utils.UnsyncedCheckinAlarmUtil;

public class UnsyncedCheckinsAlarmReceiver extends BroadcastReceiver {
  /**
   * notify and cancel share this ID, so each new alarm replaces the earlier notification and
   * cancelNotification removes it.
   */
  private static final int NOTIFICATION_ID = 41523;
  /**
   * The values are in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
   */
  private static final long[] VIBRATION_PATTERN = { 0, 1000, 500, 1000 };
  private static final String NOTIFICATION_CHANNEL_ID = "my_channel_id_01";

  @Override
  public void onReceive(Context context, Intent intent) {
    // A notification is posted only while the app is in the background.
    if (!HealogramLifecycleHandler.isApplicationInForeground()) {
      showNotification(context);
    }

    // This runs on every broadcast, whether or not a notification was shown.
    UnsyncedCheckinAlarmUtil.setAlarmForCreatedCheckin(context);
  }

  private void showNotification(Context context) {
    NotificationManager notificationManager =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // Create notification channel
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channels exist only from API 26. Creating one again with the same ID does not reset the
      // importance or vibration settings the user chose.
      int importance = NotificationManager.IMPORTANCE_HIGH;
      NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "My Notifications", importance);
      mChannel.setDescription("Channel description");
      mChannel.enableLights(true);
      mChannel.setLightColor(Color.RED);
      mChannel.setVibrationPattern(VIBRATION_PATTERN);
      mChannel.enableVibration(true);
      notificationManager.createNotificationChannel(mChannel);
    }

    // setPackage(null) removes the package restriction from the launch intent. The flags start the
    // app's task, or bring it forward, the way a launcher tap does.
    Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).setPackage(null)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

    // Request code 0 and flags 0, so every alarm reuses a matching PendingIntent if one exists.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
    // Below API 26 the channel ID is ignored.
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

    // Auto-cancel removes the notification when it is tapped. DEFAULT_ALL applies the default
    // sound, vibration and lights on devices older than API 26.
    notificationBuilder
        .setAutoCancel(true)
        .setDefaults(Notification.DEFAULT_ALL)
        .setWhen(System.currentTimeMillis())
        .setSmallIcon(R.drawable.ic_launcher)
        .setTicker(context.getString(R.string.alarm_notification_unsynced_checkin_ticker))
        .setContentTitle(context.getString(R.string.alarm_notification_unsynced_checkin_title))
        .setContentText(context.getString(R.string.alarm_notification_unsynced_checkin_text))
        .setContentInfo(context.getString(R.string.alarm_notification_unsynced_checkin_info))
        .setContentIntent(contentIntent);

    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
  }

  /**
   * Static, so the notification can be cleared without a receiver instance.
   */
  public static void cancelNotification(Context context) {
    NotificationManager notificationManager =
      (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(NOTIFICATION_ID);
  }
}
