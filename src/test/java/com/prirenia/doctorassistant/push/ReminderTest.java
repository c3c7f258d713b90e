/*
 * Covers check-in reminders: the alarm armed at the patient's login and the notification it posts,
 * the banner shown instead while the case screen is open, separate notifications per case, a
 * reminder for another user being stored for that user, and acknowledging the reminders notice.
 * Reminders are delivered by broadcasting the intent that alarm() builds, with the ScheduledAction
 * as a serializable extra. Results are read from the shadow AlarmManager and NotificationManager,
 * where notifications are looked up by case id.
 */
package com.prirenia.doctorassistant.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.CaseListActivity;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.activities.NotificationActivity;
import com.prirenia.doctorassistant.activities.SingleCaseActivity;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.dialogs.DialogNotifyCheckinRemindersScheduled;
import com.prirenia.doctorassistant.dialogs.DialogScheduledActionNotify;
import com.prirenia.doctorassistant.model.DataSubmitForm;
import com.prirenia.doctorassistant.model.ScheduledAction;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Check-in reminders, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void loginArmsTheNextCheckinReminderWhichShowsWhenItFires() throws Exception {
        // The patient's next login, with her case on the device, arms its next check-in day.
        Utils.logOut(patientWithCase101(), Utils.authToken);
        HomeActivity home = (HomeActivity) AppFlow.start(AppFlow.awaitStarted(HomeActivity.class));
        Activity list = AppFlow.logIn(home, AppFlow.PATIENT_EMAIL, AppFlow.PATIENT_PASSWORD);
        // getNextScheduledAlarm returns the earliest pending alarm, and its trigger time must lie
        // in the future for the reminder to count as armed for a coming check-in.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(list.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        // Sending the alarm's PendingIntent runs the reminder without waiting for its trigger
        // time, and idle lets the resulting broadcast finish.
        alarm.operation.send();
        AppFlow.idle();

        // The reminder notification is looked up under the case id, 101.
        Notification reminder = shadowOf(list.getSystemService(NotificationManager.class)).getNotification(101);
        assertEquals(list.getString(R.string.checkin_reminder_text), shadowOf(reminder).getContentText());
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        // The tap carries the ScheduledAction, so its action name and case id show which reminder
        // was tapped.
        ScheduledAction action = (ScheduledAction) tap.getSerializableExtra("SCHEDULED_ACTION");
        assertEquals("checkin_reminder", action.getAction());
        assertEquals(Long.valueOf(101), action.getCaseId());
    }

    @Test
    public void alarmOnTheCasesScreenShowsTheBannerInstead() {
        Activity list = patientWithCase101();
        // The link opens case 101 through the case list, leaving that case's screen in front when
        // the reminder arrives.
        AppFlow.start(DeepLinkTest.link(list, "doctorassistant://case/101"));
        AppFlow.start(AppFlow.awaitStarted(CaseListActivity.class));
        Activity heel = AppFlow.start(AppFlow.awaitStarted(SingleCaseActivity.class));
        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(heel);

        // The reminder is broadcast from the case's own screen, which is the situation under test.
        heel.sendBroadcast(alarm(db.getCase(101).getNewScheduledCheckinReminder()));
        AppFlow.idle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogScheduledActionNotify);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No notification is posted while the banner is shown.
        assertNull(shadowOf(heel.getSystemService(NotificationManager.class)).getNotification(101));
    }

    @Test
    public void eachCasesReminderOpensItsOwnCase() {
        Activity list = PushTest.loggedInWithCase101();
        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(list);
        // Case 102 is waited for separately, because its presence is not guaranteed once 101 has
        // synced.
        AppFlow.waitUntil("case 102 on the device", () -> db.getCase(102) != null);

        // Two reminders arrive back to back; since each notification is keyed by its case id, the
        // one for 101 must still point to case 101 after 102's is posted.
        list.sendBroadcast(alarm(db.getCase(101).getNewScheduledCheckinReminder()));
        list.sendBroadcast(alarm(db.getCase(102).getNewScheduledCheckinReminder()));
        AppFlow.idle();

        Notification heel = shadowOf(list.getSystemService(NotificationManager.class)).getNotification(101);
        ScheduledAction action = (ScheduledAction) shadowOf(heel.contentIntent).getSavedIntent().getSerializableExtra("SCHEDULED_ACTION");
        assertEquals(Long.valueOf(101), action.getCaseId());
    }

    @Test
    public void alarmForAnotherUserIsKeptForThemAndNotShown() {
        Activity list = PushTest.loggedInWithCase101();
        // User 43 is not the logged-in clinician, who is 42, so this reminder must be stored for
        // user 43 rather than shown.
        ScheduledAction annsReminder = new ScheduledAction("checkin_reminder");
        annsReminder.setCaseId(101L);
        annsReminder.setUserID(43L);

        list.sendBroadcast(alarm(annsReminder));
        AppFlow.idle();

        assertNull(shadowOf(list.getSystemService(NotificationManager.class)).getNotification(101));
        assertEquals(Long.valueOf(101), RealmUtils.getNotifyForUser(43L).getCaseId());
    }

    @Test
    public void acknowledgedRemindersNoticeArmsTheRemindersAndQueuesItForTheServer() {
        Activity list = patientWithCase101();
        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(list);

        // The notice is built and shown directly instead of waiting for the app to raise it.
        DialogNotifyCheckinRemindersScheduled notice = new DialogNotifyCheckinRemindersScheduled(list, db, db.getCase(101).getNewScheduledCheckinReminder());
        notice.show();
        notice.findViewById(R.id.ok).performClick();

        // The OK click has three effects checked here: the case records that the notice was shown,
        // an alarm is armed, and a RemindersScheduled form for case 101 is queued for sync.
        assertTrue(db.getCase(101).isCheckinRemindersScheduledNoticeShown());
        assertNotNull(shadowOf(list.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        boolean queued = false;
        for (DataSubmitForm form : db.getAllSyncFormToSync(Utils.currentUser.getID())) {
            // The case id is matched as a quoted string inside the form's JSON data.
            queued |= "RemindersScheduled".equals(form.getType()) && form.getData().contains("\"case_id\":\"101\"");
        }
        assertTrue(queued);
    }

    /** The patient user's first screen once her seed case 101 has synced to the device. */
    static Activity patientWithCase101() {
        // Unlike PushTest.loggedInWithCase101, this logs in with the patient account.
        Activity list = AppFlow.logIn(AppFlow.launch(), AppFlow.PATIENT_EMAIL, AppFlow.PATIENT_PASSWORD);
        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(list);
        AppFlow.waitUntil("case 101 on the device", () -> db.getCase(101) != null);
        return list;
    }

    /** The broadcast a reminder alarm sends (ScheduledCheckinsUtil). */
    static Intent alarm(ScheduledAction reminder) {
        // The reminder travels under the SCHEDULED_ACTION key, the same key used above to read it
        // back from the tap intents.
        return new Intent("android.media.action.DISPLAY_NOTIFICATION").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("SCHEDULED_ACTION", reminder);
    }
}
