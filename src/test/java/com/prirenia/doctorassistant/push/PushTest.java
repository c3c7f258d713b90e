/*
 * Exercises push messages from end to end. Login registers with GCM and sends the id to the
 * server. A received case push becomes a notification whose tap opens the case, including after
 * logging out and back in. A case_notes push starts GCMIntentService to fetch notes, and a push
 * that names no case shows nothing. Pushes arrive as broadcasts built by push(), tapOf() reads the
 * intent behind the posted notification, and these helpers are package-level so the other push
 * tests can reuse them.
 */
package com.prirenia.doctorassistant.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.prirenia.doctorassistant.GCMIntentService;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.CaseListActivity;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.activities.NotificationActivity;
import com.prirenia.doctorassistant.activities.SingleCaseActivity;
import com.prirenia.doctorassistant.broadcastreceivers.GCMBroadcastReceiver;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.CaseNote;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** Push registration and a received push opening its case, then the push rules. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void loginRegistersForPushAndTellsTheServer() throws Exception {
        Activity list = AppFlow.logInAsClinician();
        // The registration is polled for, so the comparison below waits until the id has been
        // stored.
        AppFlow.waitUntil("the registration id kept", () -> RealmUtils.getRegistrationInfo() != null);

        // The test asks GCM for the id again and requires both the stored id and the server's
        // push_registration_id to match it.
        String id = GoogleCloudMessaging.getInstance(list).register(list.getString(R.string.gcm_sender_id));
        assertEquals(id, RealmUtils.getRegistrationInfo().getRegistrationId());
        assertEquals(id, OnServer.get("user/restore_session").getString("push_registration_id"));
    }

    @Test
    public void pushForACaseOpensThatCase() {
        Activity list = loggedInWithCase101();

        list.sendBroadcast(push("case", "101", "42"));
        AppFlow.idle();
        Intent tap = tapOf(list);
        // The tap goes first to NotificationActivity, which routes through the case list to the
        // single-case screen, so both are awaited in that order.
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        AppFlow.start(tap);

        AppFlow.start(AppFlow.awaitStarted(CaseListActivity.class));
        AppFlow.awaitStarted(SingleCaseActivity.class);
        assertEquals(Long.valueOf(101), Utils.caseId);
    }

    @Test
    public void pushTappedWhileLoggedOutOpensItsCaseAfterLogin() {
        Activity list = loggedInWithCase101();
        // Logging out before the push arrives means the tap lands on the login screen, and the
        // case must open only after the login that follows.
        Utils.logOut(list, Utils.authToken);
        AppFlow.awaitStarted(HomeActivity.class);

        list.sendBroadcast(push("case", "101", "42"));
        AppFlow.idle();
        AppFlow.start(tapOf(list));
        HomeActivity home = (HomeActivity) AppFlow.start(AppFlow.awaitStarted(HomeActivity.class));

        AppFlow.logIn(home, AppFlow.CLINICIAN_EMAIL, AppFlow.CLINICIAN_PASSWORD);
        AppFlow.start(AppFlow.awaitStarted(CaseListActivity.class));
        AppFlow.awaitStarted(SingleCaseActivity.class);
        assertEquals(Long.valueOf(101), Utils.caseId);
    }

    @Test
    public void notesPushFetchesTheCasesNotes() {
        Activity list = loggedInWithCase101();
        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(list);
        // A random suffix makes the note body unique, so an older note with the same text cannot
        // satisfy the wait below.
        String body = "Dressing looks dry " + UUID.randomUUID();
        // The 201 status shows the server accepted the note before the push announces it.
        assertEquals(201, OnServer.post("case_note/101/message", "body", body));

        list.sendBroadcast(push("case_notes", "101", "42"));
        AppFlow.idle();
        // Robolectric only records a started service, so the test builds GCMIntentService itself
        // and calls onStartCommand with the recorded intent to make it run.
        Intent service = shadowOf(list.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, service).create().get().onStartCommand(service, 0, 1);

        AppFlow.waitUntil("the new note stored", () -> {
            for (CaseNote note : db.getAllCaseNotesWithCaseID(101)) {
                if (body.equals(note.getBody())) return true;
            }
            return false;
        });
    }

    @Test
    public void pushAboutNoCaseEndsQuietly() {
        Activity list = AppFlow.logInAsClinician();

        // With a null caseId, the only check is that no notification is posted under the
        // receiver's NOTIFICATION_ID.
        list.sendBroadcast(push("message", null, "42"));
        AppFlow.idle();

        assertNull(shadowOf(list.getSystemService(NotificationManager.class)).getNotification(GCMBroadcastReceiver.NOTIFICATION_ID));
    }

    /** The clinician's patient list once the seed case 101 has synced to the device. */
    static Activity loggedInWithCase101() {
        Activity list = AppFlow.logInAsClinician();
        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(list);
        // Polls the device database until sync has stored case 101, which every caller relies on
        // being present.
        AppFlow.waitUntil("case 101 on the device", () -> db.getCase(101) != null);
        return list;
    }

    /** A GCM message as the push service delivers it to the app's receiver. */
    static Intent push(String view, String caseId, String userId) {
        // The message text embeds caseId by string concatenation, so a null id yields the text
        // "Case null was updated".
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", "Case " + caseId + " was updated");
        push.putExtra("view", view);
        push.putExtra("caseId", caseId);
        push.putExtra("userId", userId);
        return push;
    }

    /** What tapping the push's notification starts. */
    static Intent tapOf(Activity activity) {
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Every push notification is read under the single NOTIFICATION_ID, and a later post under
        // the same id replaces an earlier one, so only the latest can be read.
        Notification notification = shadowOf(notifications).getNotification(GCMBroadcastReceiver.NOTIFICATION_ID);
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent without
        // firing it, so the test can inspect it and start it itself.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
