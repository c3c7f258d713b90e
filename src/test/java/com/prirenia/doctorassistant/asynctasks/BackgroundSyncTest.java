/*
 * Runs the background sync against a server after a clinician login and checks both directions.
 * Going up: queued patient forms, check-ins and action logs. Coming down: check-ins made elsewhere
 * and case details; a revoked token must end the session. logInAndSettle waits for the rounds the
 * login started to finish, so each test sees only its own round, and stopSync stops every loop
 * afterwards on the SyncManager from getInstance. Results are read from the local database through
 * HealoSQLiteHelper and, where needed, straight from the server over HTTP by the private helpers.
 */
package com.prirenia.doctorassistant.asynctasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.annotation.model.AnnotationReferenceDimension;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.Checkin;
import com.prirenia.doctorassistant.model.Patient;
import com.prirenia.doctorassistant.model.form.FormResponse;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.utils.FileUtils;
import com.prirenia.doctorassistant.utils.FormHelper;
import com.prirenia.doctorassistant.utils.Utils;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The six sync loops as HomeActivity.completeLogin starts them, against the server
 * stand-in. The loops sleep between rounds, so each test wakes the loop it needs through
 * SyncManager instead of waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
    /**
     * These bytes are written as the photo content, and the download test expects them back byte
     * for byte after decryption.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private final SyncManager sync = SyncManager.getInstance();
    private Activity list;

    @After
    public void stopSync() {
        sync.stopAll();
    }

    @Test
    public void queuedPatientFormReachesTheServerAndComesBackAsAPatient() {
        HealoSQLiteHelper db = logInAndSettle();
        // One timestamp serves as the form id, the local patient id and the patient's sync token.
        // That lets the patient be found again after the server gives it a new id.
        long token = System.currentTimeMillis();
        Map<String, String> answers = new HashMap<>();
        answers.put("first_name", "Queued");
        answers.put("last_name", "Form" + token);
        answers.put("dob", "Mar 4, 1960");
        Map<String, String> data = FormHelper.getDataToSubmit(answers, 3, token);
        db.insertPatient(FormHelper.createPatientFromData(data, token));
        db.insertForm(FormHelper.getSubmitForm(data, token, 3));
        db.updateDataFormToReady(token);
        // SyncForm has no wake-up; a restart runs its round at once.
        sync.startSyncForm();

        // The progress broadcasts reach the patient list.
        TextView message = list.findViewById(R.id.tv_sync_message);
        AppFlow.waitUntil("the patient list to say the upload is complete",
                () -> message.getText().toString().equals(list.getString(R.string.sync_completed)));
        AppFlow.waitUntil("the patient to come back under its server id", () -> {
            Patient patient = patientWithSyncToken(db, String.valueOf(token));
            // A patient id that differs from the timestamp means the server's record has replaced
            // the one inserted above.
            return patient != null && patient.getPatientID() != token;
        });
        // Once the upload is done, no queued forms are left for this user and token.
        assertEquals(0, db.countTableForm(Utils.currentUser.getID(), Utils.authToken));
    }

    @Test
    public void checkinFromTheDeviceIsUploadedOnceAndComesBackUnderItsServerId() throws Exception {
        HealoSQLiteHelper db = logInAndSettle();
        // The case is set first so that the new base check-in belongs to case 101, the same case
        // as the photo folder and the supporting media below.
        Utils.caseId = 101L;
        db.insertNewBaseCheckin();
        String token = db.getCurrentCheckin().getCheckinId();
        File folder = FileUtils.createCaseImageFolder(101, Utils.currentUser.getID());
        // The wound photo goes through the current check-in. The dressing photo below is a
        // separate Media row, linked to the check-in by its sync token.
        db.createOrUpdateCurrentCheckinPhotoMedia(encryptedPhoto(folder, "wound"), new AnnotationReferenceDimension(), "Heel");
        Media supporting = new Media(encryptedPhoto(folder, "dressing").getPath(), Media.MediaType.PHOTO);
        supporting.setCheckinSyncToken(token);
        supporting.setCaseId(101);
        supporting.generateSyncToken();
        supporting.setDescriptionText("Dressing");
        db.insertMedia(supporting);
        db.updateCurrentCheckinFormResponse(new FormResponse());
        db.completeCheckin(db.getCurrentCheckin());
        // Completing the check-in and then waking the check-in loop starts the upload without
        // waiting out the loop's sleep.
        sync.notifyNewCheckin();

        AppFlow.waitUntil("the check-in to come back under its server id",
                () -> copiesOf(db, token) == 1 && !token.equals(withSyncToken(db, token).getCheckinId()));
        // The server must hold exactly one check-in with this token, which shows the upload was
        // not repeated.
        assertEquals(1, serverCopiesOf(Utils.authToken, token));
    }

    @Test
    public void checkinMadeElsewhereIsDownloadedWithItsPhotoEncrypted() throws Exception {
        HealoSQLiteHelper db = logInAndSettle();
        String id = postCheckinFromAnotherDevice(Utils.authToken);
        sync.notifyNewCheckins();

        AppFlow.waitUntil("the photo to be downloaded and encrypted", () -> {
            PhotoMedia photo = db.getCheckinPhotoMedia(id, id);
            // Both the row and its encrypted flag are awaited before the file is read and
            // decrypted below.
            return photo != null && photo.isEncrypted();
        });
        // Decrypting the stored file must give back exactly the bytes posted from the other
        // device.
        assertArrayEquals(JPEG, Utils.decryptFile(db.getCheckinPhotoMedia(id, id).getPhotoFile()));
    }

    @Test
    public void casesGetTheirQuestionSets() {
        HealoSQLiteHelper db = logInAndSettle();
        // Passes once no case is left queued for detail sync.
        AppFlow.waitUntil("every case to be synced", () -> db.getCaseIdsToSync().isEmpty());
        // the seed gives the clinician two cases; other tests may have added more on the shared server
        assertTrue(db.getCaseIds().size() >= 2);
        for (Long id : db.getCaseIds()) {
            // Each local case's question set must be in the cache, looked up by the id stored on
            // the case.
            assertNotNull(Utils.getQuestionSetFromCache(db.getCase(id).getQuestionSetID()));
        }
    }

    @Test
    public void serverUpdateOfACaseKeepsTheReminderSetOnTheDevice() {
        HealoSQLiteHelper db = logInAndSettle();
        // Opens the app's encrypted database file directly with its key, so the reminder can be
        // set without the helper's update methods.
        SQLiteDatabase file = SQLiteDatabase.openOrCreateDatabase(db.getDbPath(), Utils.getEncryptionKey(), null);
        // The reminder flag is stored as the text "true", in the same string form that
        // getIsReminderSet returns.
        file.execSQL("UPDATE cases SET is_reminder_set = ?, next_check_in_date_millis = ? WHERE id = ?",
                new Object[]{"true", 1234L, 101});
        file.close();
        Case serverCase = db.getCase(101);
        serverCase.setTitle("Heel ulcer, left");
        // as Case.parse leaves every case that comes from the server
        serverCase.setIsReminderSet("false");
        serverCase.setNextCheckInDateMillis(0);

        // The call must report that it wrote the server's copy. The checks below show that the
        // title was taken, while the device's reminder flag and next check-in time 1234 were kept
        // over the server's "false" and 0.
        assertTrue(db.createOrUpdateCaseIfNecessary(serverCase, db.getCase(101)));
        Case stored = db.getCase(101);
        assertEquals("Heel ulcer, left", stored.getTitle());
        assertEquals("true", stored.getIsReminderSet());
        assertEquals(1234L, stored.getNextCheckInDateMillis());
    }

    @Test
    public void actionLogIsUploaded() {
        HealoSQLiteHelper db = logInAndSettle();
        ActionLog.logAction(db, "search", "patients", null, "query", "Lee");
        // Passes once no logged action is still unsynced.
        AppFlow.waitUntil("the action log to be accepted", () -> db.getUnsyncedActionLogs().isEmpty());
    }

    @Test
    public void rejectedTokenLogsTheUserOut() throws Exception {
        logInAndSettle();
        String token = Utils.authToken;
        // Logs this token out on the server directly, so the app's next request with it is
        // refused.
        new DefaultHttpClient().execute(new HttpDelete("https://clinic-api.example/api/v3/user/logout?auth_token=" + token));
        // Wakes the patient and case loop so that it makes the refused request now, not after its
        // sleep.
        sync.notifyPatientsAndCasesToSync();

        // The app is expected to return to HomeActivity, drop the login for that token and stop
        // every sync thread.
        AppFlow.awaitStarted(HomeActivity.class);
        assertFalse(Utils.isLogin(token));
        AppFlow.waitUntil("the sync threads to stop", () -> !sync.isSyncing());
    }

    /** Logs in and waits until the first rounds the login started are over. */
    private HealoSQLiteHelper logInAndSettle() {
        list = AppFlow.logInAsClinician();
        // syncedPatientsAtLeastOnce rules out the moment before the first patient round begins,
        // when all three loops would already read as idle.
        AppFlow.waitUntil("the first sync rounds to end", () -> Utils.syncedPatientsAtLeastOnce
                && !sync.isSyncingPatientsAndCases() && !sync.isSyncingCaseDetails() && !sync.isSyncingCheckins());
        return HealoSQLiteHelper.getHelper(list);
    }

    /** A photo as the camera leaves it: a JPEG encrypted at rest. */
    private static File encryptedPhoto(File folder, String name) throws Exception {
        // The nanoTime suffix keeps each photo's file name distinct within the case folder.
        File photo = new File(folder, name + System.nanoTime() + ".jpg");
        Files.write(photo.toPath(), JPEG);
        Utils.encryptFile(photo);
        return photo;
    }

    private static Patient patientWithSyncToken(HealoSQLiteHelper db, String syncToken) {
        for (Patient patient : db.getAllPatients(Utils.currentUser.getID())) {
            // Returns the first of this user's patients whose sync token matches, or null when
            // none does.
            if (syncToken.equals(patient.getSync_token())) {
                return patient;
            }
        }
        return null;
    }

    /** How many check-ins of case 101 with this sync token the server's checkins/changes lists. */
    private static int serverCopiesOf(String authToken, String syncToken) throws Exception {
        HttpPost post = new HttpPost("https://backend.example/api/v3/checkins/changes?auth_token=" + authToken);
        // Asks for check-in changes of case 101 while reporting no known check-ins; only each
        // returned entry's sync_token is compared.
        post.setEntity(new StringEntity("{\"checkins\": {}, \"cases\": [101]}", ContentType.APPLICATION_JSON));
        JSONArray checkins = new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity()))
                .getJSONArray("checkins");
        int copies = 0;
        for (int i = 0; i < checkins.length(); i++) {
            // optString yields an empty string when an entry has no sync_token, so such entries
            // simply do not match.
            if (syncToken.equals(checkins.getJSONObject(i).optString("sync_token"))) {
                copies++;
            }
        }
        return copies;
    }

    /**
     * Returns the first local check-in with this sync token, or null.
     */
    private static Checkin withSyncToken(HealoSQLiteHelper db, String syncToken) {
        for (Checkin checkin : db.getCheckins()) {
            if (syncToken.equals(checkin.getSyncToken())) {
                return checkin;
            }
        }
        return null;
    }

    /**
     * Counts matches rather than finding one, so a duplicate left by a repeated upload or download
     * would show up.
     */
    private static int copiesOf(HealoSQLiteHelper db, String syncToken) {
        int copies = 0;
        for (Checkin checkin : db.getCheckins()) {
            if (syncToken.equals(checkin.getSyncToken())) {
                copies++;
            }
        }
        return copies;
    }

    /** The same user on another device posts a check-in with a photo; returns its server id. */
    private static String postCheckinFromAnotherDevice(String token) throws Exception {
        MultipartEntityBuilder body = MultipartEntityBuilder.create();
        body.addTextBody("case_id", "102");
        body.addTextBody("date", "2024-06-01 10:00:00+0000");
        // A nanoTime-based sync token keeps each posted check-in distinct across runs against the
        // same server.
        body.addTextBody("sync_token", "other-device-" + System.nanoTime());
        body.addBinaryBody("photo", JPEG, ContentType.create("image/jpeg"), "other.jpg");
        HttpPost post = new HttpPost("https://api.clinic-sync.example/api/v3/checkin?auth_token=" + token);
        post.setEntity(body.build());
        String reply = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
        // The reply carries the new id as a number. It is returned as a string because the local
        // photo lookup takes string ids.
        return String.valueOf(new JSONObject(reply).getLong("id"));
    }
}
