/*
 * Runs a repeating background loop that fetches question-set forms for the cases the local
 * database lists as needing sync, and marks each case synced once its form is cached. In each
 * round where it is this runnable's turn and there is Internet and a login, it loads the case ids
 * and moves priority ids to the front. It then shows a start message and walks the cases in order,
 * checking shutdown, connectivity and login before each one. A form is downloaded only if it is
 * not already cached. After the loop it backs up the Realm database if any form was newly cached,
 * shows an end message, clears the priority ids and sleeps until the next round.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.app.Activity;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.prirenia.doctorassistant.db.realm.RealmMigration;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.form.QuestionSet;
import com.prirenia.doctorassistant.utils.InternetUtils;
import com.prirenia.doctorassistant.utils.SyncUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SyncCaseDetails extends SyncRunnable {

    private Activity activity;

    //sync variables
    private volatile ArrayList<Long> caseIds;
    /**
     * Both lists are volatile because setPriorityCaseIds may run on another thread while the loop
     * reads them; the priority list is stored by reference, so clearing it at the end of a round
     * also empties the caller's list.
     */
    private volatile ArrayList<Long> priorityCaseIds;

    private HealoSQLiteHelper db;

    private String authToken = "";

    /**
     * Fixed at the start of a round and used as the progress total.
     */
    private int casesToSyncCount = 0;
    /**
     * Set when a question set is downloaded and cached, so that one Realm backup runs after the
     * round rather than one per case.
     */
    private boolean backupRealmDb = false;
    /**
     * Rebuilt each round so that index i lines up with caseIds index i.
     */
    private ArrayList<Case> cases;

    public SyncCaseDetails(Activity activity, HealoSQLiteHelper db, String authToken) {
        this.activity = activity;
        this.db = db;
        this.authToken = authToken;
    }

    @Override
    protected boolean isMyTurnToSync() {
        // Also runs when the manager is syncing only patients and cases, even if the base turn
        // check says no.
        if (super.isMyTurnToSync()) {
            return true;
        } else if (SyncManager.getInstance().isOnlySyncingPatientsAndCases()) {
            return true;
        }
        return false;
    }

    public void setPriorityCaseIds(ArrayList<Long> caseIds) {
        priorityCaseIds = caseIds;
    }

    @Override
    public void run() {

        // Each pass is one round, and every pass ends in setDoneSyncing and a sleep, even when
        // nothing was synced.
        while (isActive() && Utils.isLogin(authToken)) {

            // sync down stuff
            if (isMyTurnToSync()) {

                setActivelySyncing();

                if (InternetUtils.checkForInternet(activity) && Utils.isLogin(authToken)) {

                    caseIds = db.getCaseIdsToSync();
                    // Must run before the cache list is sized and before any getCase call, because
                    // indices are read against the reordered list.
                    prioritizeCases();
                    cases = new ArrayList<>(getCaseCount());

                    if (getCaseCount() > 0) {

                        SyncUtils.setRunningSyncCase(true, authToken);

                        showInitialDownSyncStatus();

                        // get the cases
                        casesToSyncCount = getCaseCount();
                        // Starts at 1 so the progress message shows the case now being processed;
                        // skipped null cases are not counted.
                        int casesSynced = 1;
                        for (int i = 0; i < getCaseCount(); i++) {
                            Case currCase = getCase(i);
                            // Cases missing from the database are reported and skipped, and the
                            // round continues with the next index.
                            if (currCase == null) {
                                try {
                                    Bugsnag.notify(new Exception("Case lookup failed for " + String.valueOf(caseIds.get(i))));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                continue;
                            }

                            if (isShutdown()) {
                                return;
                            }

                            // make sure there is Internet, otherwise stop this round
                            try {
                                // If the wait for Internet times out, the case loop stops, but the
                                // backup and end message below still run.
                                if (!InternetUtils.checkAndWaitForInternet(activity, SYNC_TIME_WAIT_FOR_INTERNET, new InternetUtils.CheckForInternetCallback() {
                                    @Override
                                    public void onFirstNoInternet() {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SyncUtils.showSyncWaitingForInternetMessage(activity, authToken);
                                                Log.d("sync", "case - no internet, sleeping");
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCycle() {
                                        Log.d("sync", "case - checking and waiting for internet");
                                        setActivelySyncing();
                                    }
                                })) {
                                    break;
                                }
                            } catch (InterruptedException e) {
                                // An interrupted wait ends the run only on shutdown; otherwise the
                                // current case is still processed.
                                e.printStackTrace();
                                if (isShutdown()) {
                                    return;
                                }
                            }

                            if (!Utils.isLogin(authToken)) {
                                break;
                            } else {
                                setActivelySyncing();
                            }

                            sleepIfPausedForUI();

                            updateCaseDownSyncProgressMessage(casesSynced, casesToSyncCount);

                            if (isShutdown()) {
                                return;
                            }

                            Log.d("sync", "case: " + String.valueOf(caseIds.get(i)));

                            // Already-synced cases are only counted and shown in progress; no
                            // request is made for them.
                            if (!currCase.isSynced() && Utils.isLogin(authToken)) {
                                handleDataCase(currCase);
                            }

                            // With fewer than 15 ids, the UI is refreshed after every case rather
                            // than only at the end.
                            if (isSmallSync()) {
                                SyncManager.getInstance().updateUIForCaseChange(currCase.getCaseID());
                            }

                            casesSynced++;
                        }

                        if (backupRealmDb) {
                            RealmMigration.backup();
                            backupRealmDb = false; // to prevent duplicate backups
                        }

                        if (isActive()) {
                            // end
                            endSyncCase();
                        }

                    }

                }

            }

            // Priorities apply to one round only, so they are dropped whether or not the round
            // ran.
            if (priorityCaseIds != null) {
                priorityCaseIds.clear();
            }

            setDoneSyncing();
            Log.d("sync", "case - sleepAfterSync");
            sleepAfterSync(activity, SYNC_TIME_NEW_DATA, SYNC_TIME_NEW_DATA_BACKGROUND);
        }

    }

    /**
     * Each priority id found in caseIds is moved to the front, in turn, so the last one ends up
     * first; for example ids [5,7,9] with priorities [9,7] become [9,5,7], then [7,9,5]. Priority
     * ids missing from caseIds are ignored.
     */
    private void prioritizeCases() {
        if (priorityCaseIds != null && !priorityCaseIds.isEmpty()) {
            for (Long caseId : priorityCaseIds) {
                if (caseIds.contains(caseId)) {
                    caseIds.remove(caseId);
                    caseIds.add(0, caseId);
                }
            }
        }
    }

    private int getCaseCount() {
        if (caseIds != null) {
            return caseIds.size();
        } else {
            return 0;
        }
    }

    private void showInitialDownSyncStatus() {

        // Show sync at start
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SyncUtils.setMaxProgressBarSync(getCaseCount());
                SyncUtils.showInitialSyncMessage(activity, SyncUtils.SYNC_TYPE_CASE_DETAILS, getCaseCount(), authToken);

            }
        });
        // Pauses the sync thread for three seconds so the start message is visible before progress
        // updates replace it.
        waitFor(3 * 1000);
    }

    /**
     * Reads the cached entry if there is one; otherwise it loads the case from the database and
     * inserts it at that index.
     */
    private synchronized Case getCase(int index) {
        Case currCase = null;

        // get case from cache if exist
        if (index < cases.size()) {
            currCase = cases.get(index);
        }

        // if case doesn't exist in cache, get from db and add to cache
        if (currCase == null) {
            currCase = db.getCase(caseIds.get(index).longValue());
            // A null lookup is still inserted, so the list stays aligned with caseIds for later
            // indices.
            cases.add(index, currCase);
        }

        return currCase;
    }

    private void updateCaseDownSyncProgressMessage(final int casesSynced, final int caseCount) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SyncUtils.updateDownSyncProgressMessage(activity, 2, caseCount, casesSynced, authToken);
            }
        });

    }

    private void endSyncCase() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Show sync over
                if (InternetUtils.checkForInternet(activity)) {
                    SyncUtils.showSyncCompleteMessage(activity, authToken);
                } else {
                    SyncUtils.showSyncPausedMessage(activity, authToken);
                }
            }
        });


        // Keeps the complete or paused message on screen for three seconds before it is hidden.
        waitFor(3 * 1000);


        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Show sync over
                SyncUtils.hideSyncMessageAndProgress(authToken);
            }
        });

        // Cleared only after the UI hide has been posted, ending the running state that was set at
        // the start of the round.
        SyncUtils.setRunningSyncCase(false, authToken);
    }

    /**
     * Returns the response body only for a GET with status 200; it returns null when logged out,
     * for any other status, or on any exception.
     */
    private String sendRequestToServer(String constructedURL, int method) {
        String responseString = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response = null;

        if (Utils.isLogin(authToken)) {

            try {

                // 0 means GET
                if (method == 0) {
                    HttpGet httpget = new HttpGet(constructedURL);
                    response = httpclient.execute(httpget);
                }

                HttpEntity resEntity = response.getEntity();
                // The body is read before the status check, so the entity is consumed even when
                // null is returned.
                responseString = EntityUtils.toString(resEntity);
                int stat = response.getStatusLine().getStatusCode();

                if (stat == HttpStatus.SC_OK) {
                    return responseString;
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns true at once when the form is already cached; otherwise it downloads it and returns
     * whether it could be parsed and cached. Returns false when the request fails.
     */
    private boolean getQuestionSet(Case thisCase) {
        QuestionSet questionSet;
        String constructedURL;

        // check if question set already exists
        if (Utils.getQuestionSetFromCache(thisCase.getQuestionSetID()) == null) {
            constructedURL = "https://api.service.example/api/v3/question_set/" + thisCase.getQuestionSetID() + "/form?auth_token=" + authToken;
            String responseString = sendRequestToServer(constructedURL, 0);

            if (responseString == null) {
                return false;
            }

            questionSet = Utils.cacheQuestionSet(responseString);

            // Set before the parse result is checked, so a backup is scheduled even when caching
            // returned null.
            backupRealmDb = true;

            return questionSet != null;
        }

        return true;
    }

    /**
     * The case is marked synced only when its question set is available; otherwise it stays
     * unsynced for a later round.
     */
    private void handleDataCase(Case thisCase) {

        // get Question Set
        if (getQuestionSet(thisCase)) {
            db.setCaseSynced(thisCase.getCaseID(), authToken);
        }

    }

    private boolean isSmallSync() {
        return caseIds != null && caseIds.size() < 15;
    }
}
