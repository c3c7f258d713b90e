/*
 * Runs as a long-lived sync loop that uploads locally stored, unsent checkins to the server one at
 * a time as multipart POST requests. Each pass first yields to any running or pending form sync,
 * then checks connectivity and login, reads the pending checkins from the SQLite helper, and for
 * each one builds a fresh multipart body from its fields, main photo and supporting media before
 * posting it. A 201 response marks the checkin sent and its media synced, and any other outcome
 * raises a stored per-checkin failure count. Progress and completion messages are posted to the UI
 * thread through the activity, and the shared SyncManager is told when checkins reached the
 * server.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.app.Activity;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.crashlytics.android.Crashlytics;
import com.prirenia.doctorassistant.activities.CaseListActivity;
import com.prirenia.doctorassistant.annotation.AnnotationHelper;
import com.prirenia.doctorassistant.annotation.model.Annotation;
import com.prirenia.doctorassistant.db.realm.RealmMigration;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.Checkin;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.utils.FileUtils;
import com.prirenia.doctorassistant.utils.InternetUtils;
import com.prirenia.doctorassistant.utils.LocalBroadcastUtils;
import com.prirenia.doctorassistant.utils.SupportingMediaHelper;
import com.prirenia.doctorassistant.utils.SyncUtils;
import com.prirenia.doctorassistant.utils.UnsyncedCheckinAlarmUtil;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * DESCRIPTION
 * This class is uploading locally created checkins to the server. It is looking for them at the SQLLite database
 * After checkins are uploaded to the server, the sync manager is notified about the new checkins.
 */
public class SyncCheckin extends SyncRunnable {
    public Activity activity;
    /**
     * Set through lookForNewCheckins() and read and cleared by shouldBreakSleepAfterSync, so the
     * loop wakes early instead of sleeping the full interval.
     */
    private boolean lookForNewCheckins = false;
    /**
     * True while this runner defers to a form sync it requested; cleared once SyncManager reports
     * a form sync attempt later than waitingForFormSyncTimestamp.
     */
    private boolean waitingForFormSync;
    private long waitingForFormSyncTimestamp = 0;
    public String authToken;
    public Long userID;
    /**
     * Progress-bar range of 100 units per checkin, e.g. a batch of 4 checkins gives 400.
     */
    private int maxProgresBar;

    public HealoSQLiteHelper db;
    /**
     * Shared multipart builder; confBuilder replaces it with a new one before each checkin so each
     * request holds only that checkin's parts.
     */
    private MultipartEntityBuilder builder;
    /**
     * Reset at the start of each batch and counts uploads that returned false; it picks the
     * completion message and decides whether SyncManager is notified.
     */
    private int failedCount = 0;
    /**
     * Once set, no further failure reports are sent for any checkin for the life of this runner.
     */
    private boolean checkinFailureMessageSent;


    /**
     * Constructor
     * @param a - Activity
     * @param db - HealoSQLiteHelper
     */
    public SyncCheckin(Activity a, HealoSQLiteHelper db, String authToken, Long userID) {
        this.activity = a;
        this.db = db;
        this.authToken = authToken;
        this.userID = userID;
    }

    /**
     * Only shortens the current sleep; it does not start an upload by itself.
     */
    public void lookForNewCheckins() {
        lookForNewCheckins = true;
    }

    /**
     * This is the main function of the class. After connecting to the server it is uploading all non uploaded checkins
     */
    @Override
    public void run() {
        confBuilder();
        // Repairs pending rows with missing photos or sync tokens once, before the first pass.
        fixBrokenCheckins();
        boolean showMessageNoInternet = true;
        // Runs until the runner is deactivated or the token is no longer logged in; each iteration
        // ends with a sleep.
        while (isActive() && Utils.isLogin(authToken)) {
            if (isMyTurnToSync()) {
                setActivelySyncing();
                if (InternetUtils.checkForInternet(activity) && Utils.isLogin(authToken)) {
                    // Cleared here because this pass already picks up whatever checkin triggered
                    // the request.
                    lookForNewCheckins = false;

                    // Show message that we are uploading checkins
                    int countSyncCheckin = db.countCheckinsToSync(userID, authToken);
                    Log.i("SYNCFEATURE", "SyncCheckin run countSyncCheckin " + countSyncCheckin);
                    if (countSyncCheckin > 0) {
                        List<Checkin> checkinList = new ArrayList<>();
                        // The list is fetched once, so checkins created during the batch wait for
                        // the next pass.
                        checkinList.addAll(db.getCheckinsForSync(userID));
                        // Advances only on a successful upload, so failed checkins do not move the
                        // progress message forward.
                        int uploadProgressNumber = 1;
                        SyncUtils.setRunningSyncCheckin(true, authToken);
                        int checkinListSize = checkinList.size();
                        maxProgresBar = checkinListSize * 100;
                        showInitialDownSyncStatus(countSyncCheckin);
                        failedCount = 0;
                        for (int i=0; i<checkinList.size(); i++) {
                            // A shutdown returns at once, skipping endSyncCheckin with its
                            // messages and backups.
                            if (isShutdown()) {
                                return;
                            }
                            if (InternetUtils.checkForInternet(activity) && Utils.isLogin(authToken)) {
                                Checkin checkin = checkinList.get(i);
                                updateCheckinSyncProgressMessage(uploadProgressNumber, checkinListSize);
                                sleepIfPausedForUI();
                                setActivelySyncing();
                                boolean uploadCheckinSuccessful = uploadCheckin(checkin, uploadProgressNumber);
                                if (uploadCheckinSuccessful) {
                                    uploadProgressNumber++;
                                    if (isShutdown()) {
                                        return;
                                    }
                                    // Checked again after the network call, so a shutdown during
                                    // the upload returns before the checkin is marked sent
                                    // locally.
                                    syncCheckinSuccess(checkin.getCheckinId());
                                } else {
                                    failedCount++;
                                }
                                // Checkin processed - update case with checkin
                                LocalBroadcastUtils.broadcastCaseUpdate(checkin.getCaseIdOrSyncToken());
                            } else {
                                // Losing connection or login mid-batch stops the loop; the rest
                                // stay pending for the next pass and endSyncCheckin still runs.
                                break;
                            }
                        }
                        endSyncCheckin();

                        // Call case/patient sync to update checkins
                        if (failedCount < checkinListSize) {
                            SyncManager.getInstance().notifyNewCheckins();
                        }
                    }
                    // Re-arms the no-internet message so it shows once per outage rather than on
                    // every iteration.
                    showMessageNoInternet = true;
                } else {
                    // no internet
                    if (showMessageNoInternet) {
                        showMessageNoInternet = false;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SyncUtils.clearSyncMessage();
                                SyncUtils.setStatusSync(activity, authToken, db, userID);
                            }
                        });
                    }
                }
            }

            // Marks this runner idle before sleeping; shouldBreakSleepAfterSync can cut the sleep
            // short.
            setDoneSyncing();
            sleepAfterSync(activity, SYNC_TIME_UPLOAD, SYNC_TIME_UPLOAD_BACKGROUND);
        }
    }

    /**
     * Returns false while forms are syncing or while waiting on a form sync this method requested.
     * When unsynced forms exist it asks SyncManager for one and records the time, and it stays
     * blocked until SyncManager's last form sync attempt is newer than that time, whatever that
     * attempt's outcome.
     */
    @Override
    protected boolean isMyTurnToSync() {
        if (SyncManager.getInstance().isSyncingForms()) {
            return false;
        }
        if (waitingForFormSync) {
            long lastFormSyncAttemptTimestamp = SyncManager.getInstance().getLastFormSyncAttemptTimestamp();
            if (lastFormSyncAttemptTimestamp > waitingForFormSyncTimestamp) {
                waitingForFormSync = false;
            }
        } else {
            // Counted only when not already waiting, so notifyNewForm is requested once per wait.
            int numUnsyncedForms = db.countTableForm(userID, authToken);
            boolean shouldSync = numUnsyncedForms > 0;
            if (shouldSync) {
                waitingForFormSync = true;
                waitingForFormSyncTimestamp = System.currentTimeMillis();
                SyncManager.getInstance().notifyNewForm();
            }
        }
        return !waitingForFormSync;
    }

    /**
     * Posts the progress range and starting message to the UI, then blocks this worker thread for
     * 3 seconds so the message is seen before uploads begin.
     */
    private void showInitialDownSyncStatus(final int numberCheckins) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SyncUtils.setMaxProgressBarSync(maxProgresBar);
                SyncUtils.showInitialSyncMessage(activity, SyncUtils.SYNC_TYPE_CHECKIN, numberCheckins, authToken);
            }
        });

        // show initial msg for 3 seconds after than run the process
        waitFor(3000);
    }

    /**
     * Returns true once per lookForNewCheckins call and clears the flag, so the next sleep runs
     * its full length.
     */
    @Override
    protected boolean shouldBreakSleepAfterSync() {
        if (lookForNewCheckins) {
            lookForNewCheckins = false;
            return true;
        }
        return false;
    }

    /**
     * Configure file Builder to upload checkin with files on it
     */
    private void confBuilder() {
        // Called once at start and again for every checkin by uploadCheckin.
        this.builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    }

    private void updateCheckinSyncProgressMessage (final int uploadProgressNumber, final int checkinListSize) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SyncUtils.updateSyncProgressMessage(activity, SyncUtils.SYNC_TYPE_CHECKIN, checkinListSize, uploadProgressNumber, authToken);
            }
        });
    }

    /**
     * Runs once per run() before the loop starts.
     */
    private void fixBrokenCheckins() {
        db.fixUnsyncedCheckinsWithMissingPhotos();
        db.fixUnsyncedCheckinsWithMissingSyncToken();
    }

    /**
     * This function adds the checkin image to the request
     */
    private void getImageCheckin(Checkin checkin, PhotoMedia media) {
        // Starts as false so every early return leaves it false; only a completed addPart sets it
        // true.
        checkin.setImageSyncedSuccessfully(false);

        ByteArrayBody bab = null;
        File imgFile = null;
        String fileName = media.getFileName();
        Exception lastException = null;
        //represents a binary attachment to be included in an HTTP multipart request.
        for (int i = 0; i < 3; i++) {
            // Up to three attempts with a one-second wait after each failed one; a file that
            // decrypts breaks out at once, while a null file or an exception retries.
            try {
                if (media != null) {
                    imgFile = media.getPhotoFile();
                }
                if (imgFile != null) {

                    // The whole file is decrypted into memory and sent as a byte body named after
                    // the media file name.
                    byte[] photoBytes = Utils.decryptFile(imgFile);
                    bab = new ByteArrayBody(photoBytes, fileName);
                    lastException = null;
                    break;
                }
                // A null file is not an exception, so the later report says the image is missing
                // rather than rethrowing.
                lastException = null;
            } catch (Exception e) {
                lastException = e;
            }

            // short delay before retrying
            waitFor(1000);
        }

        // After three failed attempts the checkin is still uploaded, with an image_failed flag
        // instead of photo parts, so its other fields reach the server.
        if (bab == null) {
            if (lastException != null) {
                Bugsnag.notify(lastException);
            }
            if (imgFile == null) {
                Bugsnag.notify(new RuntimeException("CheckinImageMissing1: " + fileName), Severity.WARNING);
            } else {
                Bugsnag.notify(new RuntimeException("CheckinImageMissing2: " + imgFile.getPath() + " - " + imgFile.getName()), Severity.WARNING);
            }
            builder.addTextBody("image_failed", "true");
            return;
        }

        try {
            builder.addTextBody("photo_filename", fileName);
            if (media.getDescriptionText() != null) {
                builder.addTextBody("photo_description", media.getDescriptionText());
            }
            builder.addPart("photo", bab);
            checkin.setImageSyncedSuccessfully(true);

        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("CheckinSyncImage", "Error syncing checkin while processing image: " + (e.getMessage() != null ? e.getMessage() : "error"));
            Bugsnag.notify(e, Severity.WARNING);
        }
    }

    /**
     * Posts the entity with the auth token as a query parameter and returns the HTTP status code.
     * It returns 0 when the token is not logged in or when the request throws a protocol or I/O
     * error, and uploadCheckin treats 0 as a failure. Each call makes a new client, whose
     * connection manager is shut down in the finally block.
     */
    private int sendRequest(HttpEntity entity) {
        HttpClient httpClient = new DefaultHttpClient();
        String serverUrl = "https://api.clinic-sync.example/api/v3/checkin?auth_token=" + authToken;

        HttpPost httpPost = new HttpPost(serverUrl);
        httpPost.setEntity(entity);

        if (Utils.isLogin(authToken)) {

        HttpResponse response = null;
        try {
            response = httpClient.execute(httpPost);

            HttpEntity resEntity = response.getEntity();
            // Reads the whole response body so it can be logged together with the status.
            String responseString = EntityUtils.toString(resEntity);

            int responseCode = response.getStatusLine().getStatusCode();

            System.out.println("responseString: " + responseString + " responseCode: " + responseCode);
            return responseCode;

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        }
        return 0;
    }


    /**
     * Marks the checkin's supporting media synced and the checkin sent, and clears its failure
     * count so later failures start from zero. When no pending checkins remain it cancels the
     * unsynced-checkin alarm and notifies SyncManager, so a fully successful batch can notify both
     * here and in run().
     */
    private void syncCheckinSuccess(String checkinId) {
        Log.i("SYNCFEATURE", "SyncCheckin syncCheckinSuccess");

        SupportingMediaHelper.setMediaSynced(activity, checkinId);
        db.setCheckinSend(checkinId);
        db.resetCheckinSyncFailureCount(checkinId);
        if (isAllCheckinsSynced()) {
            UnsyncedCheckinAlarmUtil.cancelAlarmForCreatedCheckin(activity);

            SyncManager.getInstance().notifyNewCheckins();
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reloads the case list only when the screen instance and its patient id are both
                // set.
                if (CaseListActivity.caseListActivity != null && CaseListActivity.patienIdOnCaseListActivity != null) {
                    CaseListActivity.caseListActivity.reloadCaseList();
                }

            }
        });
    }

    /**
     * Queries the database again rather than using the batch list, so checkins added since the
     * batch began still count as pending.
     */
    private boolean isAllCheckinsSynced() {
        List<Checkin> checkinsForSync = db.getCheckinsForSync(userID);
        if (checkinsForSync.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Increments a stored per-checkin failure count; from the 11th failure of any checkin one
     * report is sent, after which checkinFailureMessageSent suppresses reports for all checkins.
     */
    private void syncCheckinFailure(Checkin checkin, String message) {
        db.incrementCheckinSyncFailureCount(checkin.getCheckinId());
        int failures = db.getCheckinSyncFailureCount(checkin.getCheckinId());
        if (failures > 10 && !checkinFailureMessageSent) {
            String errorMessage = "Checkin sync failure: " + message + ", checkin: " + checkin.toString();
            Log.i("SYNCFEATURE", errorMessage);
            Bugsnag.notify(new RuntimeException(errorMessage), Severity.WARNING);
            checkinFailureMessageSent = true;
        }
    }

    /**
     * Shows a complete or completed-with-failures message from failedCount, backs up both the
     * SQLite and Realm stores, keeps the message for 3 seconds, then hides it and clears the
     * running flag set at batch start.
     */
    private void endSyncCheckin() {
        // Show the end of the sync process message
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (failedCount == 0) {
                    SyncUtils.showSyncCompleteMessage(activity, authToken);
                } else {
                    SyncUtils.showSyncCompletedWithFailures(activity, authToken, failedCount);
                }
            }
        });

        db.backup();
        RealmMigration.backup();

        // hide the message after 3 seconds
        waitFor(3000);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SyncUtils.hideSyncMessageAndProgress(authToken);
            }
        });
        SyncUtils.setRunningSyncCheckin(false, authToken);
    }

    /**
     * Builds and posts one checkin and returns true only for a 201 response. Each false path
     * (already sent, supporting media error, any other status) records a failure through
     * syncCheckinFailure.
     */
    private boolean uploadCheckin(Checkin checkin, int uploadProgressNumber) {
        boolean checkinSynced = false;

        Log.i("SYNCFEATURE", "uploadCheckin id:" + checkin.getCheckinId() + " syncToken:" + checkin.getSyncToken() + " date:" + checkin.getDate());
        if (checkin.isSent()) {
            syncCheckinFailure(checkin, "Checkin already sent");
            return false;
        }

        // Progress step 1 marks the start of this checkin's upload; step 2 is posted after a 201.
        SyncUtils.postProgressBar(uploadProgressNumber, activity, 1, authToken);
        // A new builder per checkin keeps the previous checkin's parts out of this request.
        confBuilder();
        // set all field for checkin except file

        // Add the case id or sync token
        if (checkin.getCaseSyncToken() == null && checkin.getCase_id() == null) {
            // This is a checkin with a photo without an associated case

            // Try getting and setting the case id
            if (checkin.getImageFileName() != null) {
                // Takes the first case whose photo folder holds this checkin's image file; if none
                // matches, both ids stay null.
                for (Long caseId : db.getCaseIds()) {
                    File photoFileForCase = FileUtils.getCheckInPhoto(checkin.getUserID(), caseId, checkin.getImageFileName());
                    if (photoFileForCase != null && photoFileForCase.exists()) {
                        checkin.setCase_id(String.valueOf(caseId));
                        break;
                    }
                }
            }
        }

        // Priority is the real case id, then the case sync token, then a placeholder text.
        if (checkin.getCaseSyncToken() == null && checkin.getCase_id() == null) {
            // If there is no case or sync token then we are in trouble!
            builder.addTextBody("case_id", "<MISSING>");
        } else if (checkin.getCase_id() != null) {
            // This checkin has a case id so we can use this straight away
            builder.addTextBody("case_id", checkin.getCase_id());
        } else {
            // This checkin has a sync token instead of a case id so we need to use this and hope the placeholder case is replaced later
            builder.addTextBody("case_id", checkin.getCaseSyncToken());
        }

        // Optional fields are sent only when present; date is always sent.
        if (checkin.getAnswers() != null) {
            builder.addTextBody("answers", checkin.getAnswers());
        }

        String formResponseString = checkin.getFormResponseStringForSync();
        if (formResponseString != null) {
            builder.addTextBody("form_response", formResponseString);
        }

        builder.addTextBody("date", checkin.getDate());

        if (checkin.getComment() != null) {
            builder.addTextBody("comment", checkin.getComment());
        }
        if (checkin.getTrace_points() != null) {

            builder.addTextBody("trace_points", checkin.getTracePointsForSync());
        }

        List<Annotation> annotationList = db.getCheckinAnnotations(checkin.getCheckinId());
        if (annotationList != null && !annotationList.isEmpty()) {
            builder.addTextBody("annotations", AnnotationHelper.convertAnnotationsToStringForServer(annotationList));
        }

        // The local checkin id is sent as the sync token, the same id later passed to
        // syncCheckinSuccess.
        builder.addTextBody("sync_token", checkin.getCheckinId());

        // Only the value 1 counts as deferred; any other value sends false.
        if (checkin.getIs_deferred() == 1) {
            builder.addTextBody("is_deferred", "true");
        } else {
            builder.addTextBody("is_deferred", "false");
        }

        builder.addTextBody("is_mirrored", checkin.isMirrored() ? "true" : "false");
        builder.addTextBody("photo_skipped", checkin.getIsSkipPhoto() ? "true" : "false");

        // Without a photo media record no photo parts and no image_failed flag are sent.
        PhotoMedia checkinPhotoMedia = db.getCheckinPhotoMedia(checkin);
        if (checkinPhotoMedia != null) {
            getImageCheckin(checkin, checkinPhotoMedia);
        }

        // Any exception while reading supporting media ends the upload before a request is sent.
        try {
            addMediaToBuilder(checkin.getCheckinId());
        } catch (Exception e) {
            Bugsnag.notify(e, Severity.WARNING);
            syncCheckinFailure(checkin, "Adding supporting media to request problem:" + e.getMessage());
            return false;
        }

        // Logged before the request, so it marks a built request, not a server result.
        Log.i("SYNCFEATURE", "uploadCheckin: SUCCESS");
        int responseCode = sendRequest(builder.build());

        // Only 201 counts as success; e.g. 200, 500 and the 0 from sendRequest all take the
        // failure path.
        switch (responseCode) {
            case 201:
                checkinSynced = true;
                SyncUtils.postProgressBar(uploadProgressNumber, activity, 2, authToken);
                break;
            default:
                syncCheckinFailure(checkin, "Server error. Response code:" + responseCode);
        }
        return checkinSynced;
    }

    /**
     * Appends each supporting media item as repeated supporting_photos[] fields numbered from 1 in
     * list order, e.g. the second item is sent as supporting_image_2.jpg with number 2. Read or
     * decryption errors propagate to uploadCheckin, which aborts the checkin.
     */
    private void addMediaToBuilder(String checkinIdToView) throws Exception {
        List<Media> supportingMediaForCurrentCheckin = db.getMediaForCheckin(checkinIdToView);
        for (int i = 0; i < supportingMediaForCurrentCheckin.size(); i++) {
            Media currentMedia = supportingMediaForCurrentCheckin.get(i);
            ByteArrayBody bab = null;
            String filePath = currentMedia.getFilePath();

            File imgFile = new File(filePath);
            bab = new ByteArrayBody(Utils.decryptFile(imgFile), "supporting_image_" + (i + 1) + ".jpg");
            builder.addPart("supporting_photos[][file]", bab);
            // Only PHOTO adds a type field; other media types are sent without one.
            switch (currentMedia.getType()) {
                case PHOTO:
                    builder.addTextBody("supporting_photos[][type]", "photo");
                    break;
            }
            // Description, date, number and both sync tokens are added for every item, keeping
            // each repeated field group the same length.
            builder.addTextBody("supporting_photos[][description]", currentMedia.getDescriptionText());
            builder.addTextBody("supporting_photos[][date]", String.valueOf(currentMedia.getDate()));
            builder.addTextBody("supporting_photos[][number]", String.valueOf(i + 1));
            builder.addTextBody("supporting_photos[][sync_token]", currentMedia.getSyncToken());
            builder.addTextBody("supporting_photos[][checkin_sync_token]", currentMedia.getCheckinSyncToken());

        }

    }

}
