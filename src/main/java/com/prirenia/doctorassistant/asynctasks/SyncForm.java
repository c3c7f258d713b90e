/*
 * Uploads locally queued form submissions to the server one at a time in a background loop. Each
 * pass counts pending forms and loads them. For each form, uploadForm builds a multipart body and
 * sendRequest posts it; a 201 deletes the form's row, and any other result counts as a failure.
 * Progress and final messages are posted to the UI thread. After a batch the sync manager is told
 * to sync check-ins and patients and cases. The isbreak flag, cleared when a form is attempted,
 * decides in endSyncForm whether the batch is shown as paused or complete.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.app.Activity;

import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.DataSubmitForm;
import com.prirenia.doctorassistant.utils.InternetUtils;
import com.prirenia.doctorassistant.utils.SyncUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SyncForm extends SyncRunnable {
    /**
     * Remembers whether the previous pass was online, so the offline status message is posted once
     * per drop in connectivity rather than on every pass.
     */
    public boolean check = false;
    private Activity activity;
    private HealoSQLiteHelper db;
    private Long userID;
    /**
     * Recreated by confBuilder before each upload, so text bodies from the previous form are not
     * carried over.
     */
    private MultipartEntityBuilder builder;
    private String authToken = "";
    /**
     * Forms times 100; e.g. 4 forms give a maximum of 400.
     */
    private int maxProgresBar;
    /**
     * Starts true and is set false once a form is attempted; nothing here sets it back to true.
     */
    private boolean isbreak = true;
    /**
     * Stays 0 and is passed to SyncUtils.setRunningThread when a batch ends paused.
     */
    private int codeSync = 0;
    private int size;

    public SyncForm(Activity act, HealoSQLiteHelper datasource, Long id, String token) {
        activity = act;
        db = datasource;
        userID = id;
        authToken = token;
    }

    @Override
    public void run() {

        confBuilder();
        check = true;

        while (isActive() && Utils.isLogin(authToken)) {

            if (isMyTurnToSync()) {

                setActivelySyncing();

                if (InternetUtils.checkForInternet(activity)) {

                    check = true;

                    // The count drives the initial message, while the separately loaded list's
                    // size drives the loop and progress bar.
                    final int countSyncForm = db.countTableForm(userID, authToken);
                    if (countSyncForm > 0) {
                        SyncUtils.setRunningSyncForm(true, authToken);
                        ArrayList<DataSubmitForm> listSyncForm = new ArrayList<DataSubmitForm>();
                        listSyncForm.addAll(db.getAllSyncFormToSync(userID));

                        size = listSyncForm.size();
                        maxProgresBar = size * 100;

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                SyncUtils.setMaxProgressBarSync(maxProgresBar);
                                SyncUtils.showInitialSyncMessage(activity, SyncUtils.SYNC_TYPE_FORM, countSyncForm, authToken);
                            }

                        });

                        int countErrorSync = 0;

                        for (int i = 0; i < size; i++) {
                            setActivelySyncing();
                            sleepIfPausedForUI();
                            if (this.isShutdown()) {
                                return;
                            }

                            // If connectivity or login is lost mid-batch, the attempt time is
                            // recorded and the rest of the batch is skipped; unsent forms stay
                            // queued for the next pass.
                            if (InternetUtils.checkForInternet(activity) && Utils.isLogin(authToken)) {
                                DataSubmitForm currentForm = listSyncForm.get(i);
                                updateFormSyncProgressMessage(i + 1, size);
                                isbreak = false;

                                // A form flagged to sync again waits half a second only when no
                                // check-ins or unfinished cases are pending.
                                if (currentForm.isSyncAgain()) {
                                    boolean need = checkNeedToSyncAnother(db, userID, authToken);
                                    if (!need) {
                                        waitFor(500);
                                    }
                                }

                                // Only a successful upload deletes the row; failed forms stay
                                // queued and are retried on a later pass, and their count chooses
                                // the final message.
                                if (uploadForm(currentForm, i + 1)) {
                                    deleteFormFromDb(currentForm);
                                } else {
                                    countErrorSync = countErrorSync + 1;
                                }

                            } else {
                                setLastSyncingAttempt();
                                break;
                            }

                        }

                        setLastSyncingAttempt();
                        // Other sync tasks are notified only when the loaded list was not empty.
                        if (size > 0) {
                            setDoneSyncing();
                            SyncManager.getInstance().notifyNewCheckin();
                            SyncManager.getInstance().notifyPatientsAndCasesToSync();
                        }

                        if (this.isShutdown()) {
                            return;

                        }

                        final int finalCountErrorSync = countErrorSync;

                        endSyncForm(finalCountErrorSync);
                    }
                } else {
                    // The status is restored only on the first offline pass after being online;
                    // check is then cleared until connectivity returns.
                    if (check) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                SyncUtils.clearSyncMessage();
                                // Show last status sync
                                SyncUtils.setStatusSync(activity, authToken, db, userID);
                            }
                        });
                    }
                    check = false;

                }

            }

            setDoneSyncing();
            sleepAfterSync(activity, SYNC_TIME_UPLOAD, SYNC_TIME_UPLOAD_BACKGROUND);

        }
    }

    /**
     * The case count is queried only when no check-ins are pending; either count above 0 returns
     * true.
     */
    private static boolean checkNeedToSyncAnother(HealoSQLiteHelper db2, long currentUserID, String token) {

        int counts = db2.countCheckinsToSync(currentUserID, token);
        if (counts > 0) {
            return true;
        }

        counts = db2.countCasesNotFinishDataForUser(currentUserID, token);
        if (counts > 0) {
            return true;
        }

        return false;
    }

    /**
     * Runs on the worker thread: posts the outcome, backs up the database, keeps the message
     * visible for 3 s, then hides it and clears the running-form flag.
     */
    private void endSyncForm(final int finalCountErrorSync) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (isbreak) {
                    SyncUtils.showSyncPausedMessage(activity, authToken);

                } else {
                    if (finalCountErrorSync == 0) {
                        SyncUtils.showSyncCompleteMessage(activity, authToken);
                    } else {
                        SyncUtils.showSyncCompletedWithFailures(activity, authToken, finalCountErrorSync);
                    }
                }
            }
        });
        db.backup();
        waitFor(3000);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                SyncUtils.hideSyncMessageAndProgress(authToken);
            }
        });

        if (isbreak) {
            SyncUtils.setRunningThread(codeSync, authToken);
        }
        SyncUtils.setRunningSyncForm(false, authToken);

    }

    /**
     * Returns the HTTP status, or 0 when not logged in or when the request threw; uploadForm
     * treats both as a failure. The body is read fully before the connection manager is shut down.
     */
    private int sendRequest(HttpEntity entity) {

        int responseCode = 0;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://backend.example/api/v3/form");
        httppost.setEntity(entity);

        if (Utils.isLogin(authToken)) {
            // Making server call
            try {
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();
                String responseString = EntityUtils.toString(r_entity);

                responseCode = response.getStatusLine().getStatusCode();
                System.out.println("responseString: " + responseString + " responseCode: " + responseCode);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            System.out.println("destroy sync form while user login");
        }
        httpclient.getConnectionManager().shutdown();
        return responseCode;
    }

    private void confBuilder() {

        builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    }

    /**
     * i is the form's 1-based position. Progress step 1 is posted before the upload and step 2
     * only after a 201.
     */
    private boolean uploadForm(DataSubmitForm currentForm, final int i) {

        if (Utils.isLogin(authToken)) {

            SyncUtils.postProgressBar(i, activity, 1, authToken);

            confBuilder();
            // The token travels as a form field here, not in the URL.
            builder.addTextBody("auth_token", authToken);
            builder.addTextBody("data", currentForm.getData());
            builder.addTextBody("sync_token", String.valueOf(currentForm.getSyncToken()));
            builder.addTextBody("type", currentForm.getType());

            HttpEntity entity = builder.build();

            int responseCode = sendRequest(entity);

            if (responseCode == HttpURLConnection.HTTP_CREATED) {
                SyncUtils.postProgressBar(i, activity, 2, authToken);
                System.out.println("success sync form");
                return true;
            } else {
                System.out.println("fail sync form");
                return false;
            }
        }
        return false;

    }

    private void deleteFormFromDb(DataSubmitForm currentForm) {
        db.deletedSyncFormForId(currentForm.getId());
    }

    /**
     * Posted to the UI thread because the loop runs on the worker thread.
     */
    private void updateFormSyncProgressMessage(final int position, final int total) {
        activity.runOnUiThread(new Runnable() {
            public void run() {

                SyncUtils.updateSyncProgressMessage(activity, SyncUtils.SYNC_TYPE_FORM, total, position, authToken);
            }
        });
    }

}
