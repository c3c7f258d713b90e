/*
 * Handles incoming push messages on the IntentService worker thread. Only a case_notes push with a
 * populated session does any work. That work stores in fields the case id, whether the case is
 * missing locally, the current activity's class name and the case shown on the notes screen. For a
 * known case it runs a notes request and waits on it, and processAsyncResponse then reads those
 * fields to save the notes and, if the notes screen shows that case, broadcast a reload. The wake
 * lock taken by the starting receiver is released at the end.
 */
package com.prirenia.doctorassistant;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.prirenia.doctorassistant.activities.CaseNotesActivity;
import com.prirenia.doctorassistant.asynctasks.HealoAsyncTask;
import com.prirenia.doctorassistant.broadcastreceivers.GCMBroadcastReceiver;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.interfaces.AsyncResponse;
import com.prirenia.doctorassistant.utils.Utils;

public class GCMIntentService extends IntentService implements AsyncResponse {

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private HealoSQLiteHelper db;
    private boolean caseNotes = false;
    private boolean newCase = false;
    private long caseID = 0;
    private String currentActivity = "";
    private String caseIDString = "";

    public GCMIntentService() {
        super("GcmIntentService");
    }

    /**
     * Started by GCMBroadcastReceiver with the push's own intent. A notes push for a case on this
     * device fetches that case's notes at once, so they are stored before the user opens them and
     * an open notes screen for the case reloads (processAsyncResponse).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && "case_notes".equals(extras.getString("view")) && Utils.isSessionPopulated()) {
            db = HealoSQLiteHelper.getHelper(this);
            // Long.parseLong throws NumberFormatException if the caseId extra is absent or not
            // numeric.
            caseID = Long.parseLong(extras.getString("caseId"));
            newCase = db.getCase(caseID) == null;
            Activity current = HealogramLifecycleHandler.getCurrentActivity();
            currentActivity = current == null ? "" : current.getClass().getName();
            // Captured now as a string and parsed back in processAsyncResponse to compare with
            // caseID.
            caseIDString = String.valueOf(CaseNotesActivity.caseIdOnCaseNotes);
            if (!newCase) {
                caseNotes = true;
                HealoAsyncTask task = new HealoAsyncTask(null, 0);
                task.delegate = this;
                try {
                    // get() holds this worker thread until the task's background work ends; any
                    // exception from it is swallowed.
                    task.execute("https://notes-server.example/api/v3/case_notes/" + caseID + "?auth_token=" + Utils.authToken).get();
                } catch (Exception e) {
                    // fetch did not complete; nothing further to wait for
                }
            }
        }
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void updateMyActivity(Context context, String message, String intentSite) {
        Intent intent = new Intent(intentSite);
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }

    @Override
    public void processAsyncResponse(String response, int responseCode, String command, Bundle args) {
        // On any status other than 200 nothing is saved and caseNotes stays set.
        if (responseCode != 200) {
            return;
        } else {
            if (this.caseNotes && !this.newCase) {
                this.caseNotes = false; // consume flag when response is processed
                Utils.saveCaseNotes(response, this.db);
                // For example, a notes screen showing case 42 when the push carried caseId 42 gets
                // the new_message broadcast; any other activity or case gets none.
                if(this.currentActivity.equals(CaseNotesActivity.class.getName()) && Long.parseLong(this.caseIDString) == this.caseID) {
                    updateMyActivity(this, "new_message", "push_notification"); // reload activity data
                }
            }
        }
    }

    @Override
    public void processImageAsyncResponse(Bitmap bitmap, int responseCode, String command) {

    }

    @Override
    public void progressUpdate(int progress, String message) {

    }
}
