package com.prirenia.doctorassistant.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.prirenia.doctorassistant.HealogramLifecycleHandler;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.utils.FormHelper;
import com.prirenia.doctorassistant.utils.LocalBroadcastUtils;
import com.prirenia.doctorassistant.utils.ScheduledCheckinsUtil;
import com.prirenia.doctorassistant.utils.Utils;

import org.apache.http.HttpStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches one case from the server and replaces the local copy only when the server version is
 * newer. The outcome is reported to the optional callback.
 */
public class SyncCaseTask extends AsyncTask<Void, Void, Integer> {

    /**
     * return value when executed if no change in case object was found. Therefore, the local case is the same as
     * the server-side version
     */
    private static final int RESULT_NO_CHANGE = 0;
    /**
     * return value when executed if successful update to the local case was performed (local case was different from
     * server-side version)
     */
    private static final int RESULT_SYNC_SUCCESS = 1;
    /**
     * return value when executed if an error occurs during download/parsing of case object or if the case object was
     * unable to be found
     */
    private static final int RESULT_SYNC_FAILURE = 3;
    /**
     * the callback object used to send results/flow of control back to the client
     */
    private SyncCaseCallback callback;

    /**
     * the id of the case or the sync token
     */
    private String caseIdOrSyncToken;
    private HealoSQLiteHelper db;

    /**
     * Creates the task for synchronizing a case object
     *
     * @param caseId the id of the case to sync
     * @param db     the database to sync into
     */
    public SyncCaseTask(final String caseId, final HealoSQLiteHelper db) {
        // With no callback, the result is computed but not delivered.
        this(caseId, db, null);
    }

    /**
     * Creates the task for synchronizing a case object
     *
     * @param caseId   the id of the case to sync
     * @param db       the database to sync into
     * @param callback the callback object used to send results/flow of control back to the client
     */
    public SyncCaseTask(final String caseId, final HealoSQLiteHelper db, final SyncCaseCallback callback) {
        this.caseIdOrSyncToken = caseId;
        this.db = db;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Log.d("SyncCase", "Starting case sync: " + caseIdOrSyncToken);
        // Uses the static Utils.authToken, not a token passed to this task.
        String url = "https://api.service.example/api/v3/case/" + caseIdOrSyncToken + "?auth_token=" + Utils.authToken;

        HttpURLConnection urlConnection = null;
        try {
            URL urlObj = new URL(url);
            urlConnection = (HttpURLConnection) urlObj.openConnection();

            int statusCode = urlConnection.getResponseCode();
            if (statusCode == HttpStatus.SC_OK) {
                Case oldCase = db.getCase(caseIdOrSyncToken);
                Case newCase = Case.fromJson(urlConnection.getInputStream());

                // update local if different last version ID
                boolean caseVersionChange = newCase.getLastVersionId() > oldCase.getLastVersionId();	// check if case version has changed
                if (caseVersionChange) {
                    db.createOrUpdateCaseIfNecessary(newCase);
                    LocalBroadcastUtils.broadcastCaseUpdate(caseIdOrSyncToken);
                    // Runs only after the new case is stored, so detail sync reads the updated
                    // case.
                    SyncManager.getInstance().syncCaseDetails(newCase.getCaseID());

                    if (Utils.currentUser != null && Utils.currentUser.isPatient()) {
                        // handle schedule init
                        if (oldCase.isStatusPending() && newCase.isStatusActive()) {
                            Log.d("SyncCase", "Case " + caseIdOrSyncToken + " changing to active status");
                            // schedule reminders
                            Activity currentActivity = HealogramLifecycleHandler.getCurrentActivity();
                            ScheduledCheckinsUtil.scheduleReminders(currentActivity, newCase);

                            // insert accepted case schedule
                            FormHelper.insertScheduleAcceptedForm(db, newCase.getCaseID());
                        }
                    }
                    Log.d("SyncCase", "Sync success for case " + caseIdOrSyncToken);
                    return RESULT_SYNC_SUCCESS;
                } else {
                    Log.d("SyncCase", "No change for case " + caseIdOrSyncToken);
                    return RESULT_NO_CHANGE;
                }
            } else {
                Log.d("SyncCase", "Sync failed for case " + caseIdOrSyncToken + ". status = " + statusCode);
                return RESULT_SYNC_FAILURE;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Reached only after a URL or IO exception was caught.
        return RESULT_SYNC_FAILURE;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        if (callback != null) {
            if (result == RESULT_SYNC_FAILURE) {
                callback.onCaseSyncFailure();
            } else if (result == RESULT_SYNC_SUCCESS) {
                callback.onCaseSyncSuccess();
            } else if (result == RESULT_NO_CHANGE) {
                callback.onCaseSyncNoChange();
            }
        }
    }

    /**
     * Callback interface used to send results/flow of control back to the client
     */
    public interface SyncCaseCallback {
        void onCaseSyncSuccess();

        void onCaseSyncNoChange();

        void onCaseSyncFailure();
    }
}
