/*
 * Repeatedly posts the locally stored patient and case version ids to the changes endpoint and
 * applies the server's answer to the local database. Each pass of run builds the body with
 * createRequest and sends it, possibly compressed, with the stored ETag. It skips the work on 304
 * or on an unchanged ETag. Otherwise it calls processResponse, which parses four arrays, then runs
 * updatePatients before updateCases and gathers deletions and sync-token lookups through the
 * callback interfaces. When the server reports more_changes_remaining, the next pass starts at
 * once; otherwise the loop sleeps. Most loops check isShutdown between items, and shutdown also
 * aborts the request in flight.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.app.Activity;
import android.app.PendingIntent;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.activities.PatientListActivity;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.Patient;
import com.prirenia.doctorassistant.model.sync_patients_and_cases.SyncPatientsAndCasesRequest;
import com.prirenia.doctorassistant.utils.InternetUtils;
import com.prirenia.doctorassistant.utils.LocalBroadcastUtils;
import com.prirenia.doctorassistant.utils.ScheduledCheckinsUtil;
import com.prirenia.doctorassistant.utils.SessionUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sync patients and cases. Sends the locally known patient and case version ids
 * and applies the changes returned by the server to the local database.
 */
public class SyncPatientsAndCases extends SyncRunnable {
    /**
     * Kept as a field so shutdown, called from another thread, can abort the request in progress.
     */
    private HttpPost httppost;
    private String authToken = "";
    private SyncPatient syncPatient;
    private Long userID;
    private HealoSQLiteHelper db;
    private Activity activity;
    /**
     * Set only by processResponse from the response flag; run reads it to decide whether to loop
     * again without sleeping.
     */
    private boolean moreChangesToSync = false;
    /**
     * Counts responses received over the runnable's whole life and drives the batch size chosen in
     * createRequest; it is never reset.
     */
    private int syncRequestCount = 0;
    /**
     * Millisecond time of the last unhide; starting at 0 makes the first completed pass unhide.
     */
    private long unhideCalledAt = 0;

    public SyncPatientsAndCases(Long userID, String authToken, HealoSQLiteHelper db, SyncPatient syncPatient, Activity activity) {
        this.authToken = authToken;
        this.syncPatient = syncPatient;
        this.userID = userID;
        this.db = db;
        this.activity = activity;
    }

    /**
     * The two maps map a sync token to an id. processResponse passes the case lookup as
     * updateableCases and the patient lookup as updateablePatients.
     */
    public interface SyncPatient {
        public void patientsAndCasesChangedCallback(List<Long> deletedPatientIds, List<Long> deletedCaseIds, Map<String, String> updateableCases, Map<String, String> updateablePatients);
    }

    /**
     * These collector interfaces let updatePatients and updateCases hand results back to
     * processResponse, which accumulates them in local lists and maps.
     */
    public interface DeletedPatienCallBack {
        void addDeletedCaseIds(List<Long> deletedCaseIds);
        void addDeletedPatientIds(List<Long> deletedPatientIds);
    }
    public interface ChangePatienCallBack {
        void addChangingPatient(String changingPatientId, String patientSyncToken);
    }

    public interface UpdateCaseCallBack {
        void addChangingCase(Case caze);
        void addDeletedCase(String deletedCaseId);
    }

    private SyncPatientsAndCasesRequest createRequest() {
        SyncPatientsAndCasesRequest request = new SyncPatientsAndCasesRequest();
        request.setPatients(db.getPatientVersionIds(userID));
        request.setCases(db.getCaseVersionIds(userID));
        // Old devices ask for 25 only on the first two requests (count 0 and 1) and set no batch
        // size after that. Other devices set none for counts 0 to 3, 500 for counts 4 and 5, and
        // 1000 from count 6 on.
        if (Utils.isOldDevice()) {
            if (syncRequestCount < 2) {
                request.setBatchSize(25);
            }
        } else {
            if (syncRequestCount > 5) {
                request.setBatchSize(1000);
            } else if (syncRequestCount > 3) {
                request.setBatchSize(500);
            }
        }
        return request;
    }

    public void run() {
        // Loaded once; afterwards the in-memory copy is updated alongside the persisted one.
        String patientsAndCasesEtag = RealmUtils.getPatientsAndCasesEtag();

        // Exits when deactivated or logged out; a 401 or a shutdown returns directly instead.
        while (isActive() && Utils.isLogin(authToken)) {

            moreChangesToSync = false;

            // When it is not this runnable's turn it waits 5 s once and then continues into the
            // same attempt; an interrupt ends run only if shut down.
            if (!isMyTurnToSync()) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    if (isShutdown()) return;
                }
            }

            // Without a connection the request is skipped, but the pass still reaches
            // setDoneSyncing and the sleep.
            if (InternetUtils.checkForInternet(activity) && Utils.isLogin(authToken)) {
                setActivelySyncing();
                updateSyncButtons();

                final String _url = "https://api.example/api/v3/patients/changes?auth_token=" + authToken;
                HttpClient httpclient = new DefaultHttpClient();
                httppost = new HttpPost(_url);
                try {
                    String jsonRequest = new Gson().toJson(createRequest());
                    byte[] inputBytes = jsonRequest.getBytes("UTF-8");
                    // getCompressedEntity gzips the bytes only when they exceed a platform minimum
                    // size and otherwise sends them as they are.
                    AbstractHttpEntity entity = AndroidHttpClient.getCompressedEntity(inputBytes, activity.getContentResolver());
                    httppost.setEntity(entity);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Lets the server answer 304 when nothing changed since the stored ETag.
                if (patientsAndCasesEtag != null) {
                    httppost.addHeader("If-None-Match", patientsAndCasesEtag);
                }

                httppost.addHeader("Content-Type", "application/json");

                try {
                    HttpResponse response = httpclient.execute(httppost);
                    // Incremented before the status is checked, so non-200 responses also advance
                    // the batch sizing.
                    syncRequestCount++;
                    int responseCode = getResponseCode(response);

                    // If the login session has expired, logout
                    if (responseCode == 401) {
                        // Ends the runnable outright after expiring the session, with no sleep or
                        // button update.
                        SessionUtils.expireSessionFromBackground(authToken);
                        return;
                    }

                    String etag = null;
                    if (response.getFirstHeader("etag") != null)
                        etag = response.getFirstHeader("etag").getValue();

                    // Checked after the blocking request, since shutdown may have arrived during
                    // it.
                    if (isShutdown()) return;

                    // Processing needs a non-304 status and an ETag that is absent on either side
                    // or different; e.g. stored "a" and returned "a" with 200 skips the body. Only
                    // 200 and 201 bodies are parsed.
                    if (responseCode != 304 && (patientsAndCasesEtag == null || etag == null || !patientsAndCasesEtag.equals(etag)) && Utils.isLogin(authToken)) {
                        if (response != null && (getResponseCode(response) == 200 || getResponseCode(response) == 201)) {
                            String json_patients = getResponseBody(response);
                            if (json_patients != null) {
                                processResponse(json_patients);

                                if (isShutdown()) return;

                                // Stored only after processResponse returns without a shutdown, so
                                // an interrupted pass resends the old ETag next time.
                                patientsAndCasesEtag = etag;
                                RealmUtils.savePatientsAndCasesEtag(etag);

                                if (HomeActivity.hmPendDingIntentsForCase != null) {
                                    // Every pending intent in the static map is cancelled after an
                                    // applied response.
                                    for (Map.Entry<Long, PendingIntent> entry : HomeActivity.hmPendDingIntentsForCase.entrySet()) {
                                        entry.getValue().cancel();
                                    }
                                }

                                db.backup();
                            }
                        }
                        // Called for any non-304 response with a new or missing ETag, even when no
                        // body was processed.
                        SyncManager.getInstance().notifyCaseDetails();
                    }
                    // Runs on every pass that received a response, whatever its status, apart from
                    // the early returns.
                    syncIterationCompleted();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // A new client is built each pass, so its connection manager is shut down each
                    // pass.
                    httpclient.getConnectionManager().shutdown();
                }
            }

            // This static flag flips after the first pass even if that pass was offline or failed;
            // the list visibility refresh then runs on the UI thread.
            if (!Utils.syncedPatientsAtLeastOnce) {
                Utils.syncedPatientsAtLeastOnce = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (PatientListActivity.patientListActivity != null) {
                            PatientListActivity.patientListActivity.updateListVisibility();
                        }
                    }
                });
            }

            // continue skips setDoneSyncing and the sleep, so the next batch is requested at once.
            if (moreChangesToSync) {
                Log.d("SYNC_PATIENTS", "moreChangesToSync = true, syncing again");
                moreChangesToSync = false;
                continue;
            }

            setDoneSyncing();
            updateSyncButtons();
            sleepAfterSync(activity, SYNC_TIME_NEW_DATA, SYNC_TIME_NEW_DATA_BACKGROUND);
        }
    }

    private void syncIterationCompleted() {
        // Three hours is 3 × 60 × 60 × 1000 = 10,800,000 ms, so hidden cases and patients are
        // unhidden at most that often.
        if (System.currentTimeMillis() > unhideCalledAt + (3 * 60 * 60 * 1000)) {
            unhideCalledAt = System.currentTimeMillis();
            db.unhideOldHiddenCases();
            db.unhideOldHiddenPatients();
        }
    }

    /**
     * Patients are applied before cases, and updatePatients also rewrites patient ids on cases
     * created offline. A shutdown between the two phases leaves patients applied, cases untouched
     * and the callback uncalled.
     */
    private void processResponse(String json_patients) {
        Log.d("PATIENTSYNC_TAG", "processResponse");
        try {
            JsonNode root = new ObjectMapper().readTree(json_patients);

            JsonNode more_changes_remaining = root.path("more_changes_remaining");
            // A missing or non-boolean field gives false, which ends the batch loop in run.
            moreChangesToSync = more_changes_remaining.asBoolean(false);

            // The id arrays go to getPatientsToDelete and getCasesToDelete to choose which local
            // rows to remove.
            List<Long> patientIds = parsePatientIds(root);
            List<Long> caseVersionIds = parseCaseIds(root);
            List<Patient> changedPatients = parsePatients(root);
            List<Case> changedCases = parseCases(root);

            final List<Long> deletedCaseIds = new ArrayList<>();
            final List<Long> deletedPatientIds = new ArrayList<>();
            // Both lookups map a sync token to an id string, filled by the anonymous callbacks
            // below.
            final Map<String, String> changedPatientsLookup = new HashMap<>();
            final Map<String, String> changedCasesLookup = new HashMap<>();

            updatePatients(patientIds, changedPatients, new DeletedPatienCallBack() {
                @Override
                public void addDeletedCaseIds(List<Long> deletedIds) {
                    deletedCaseIds.addAll(deletedIds);
                }

                @Override
                public void addDeletedPatientIds(List<Long> deletedIds) {
                    deletedPatientIds.addAll(deletedIds);
                }
            }, new ChangePatienCallBack() {
                @Override
                public void addChangingPatient(String patientID, String patientSyncToken) {
                    changedPatientsLookup.put(patientSyncToken, patientID);
                }
            }, authToken);

            if (isShutdown()) return;

            updateCases(caseVersionIds, changedCases, new UpdateCaseCallBack() {
                @Override
                public void addChangingCase(Case changingCase) {
                    changedCasesLookup.put(changingCase.getSync_token(), String.valueOf(changingCase.getCaseID()));
                    // handleIdChange runs for each case as soon as it is reported, before the
                    // SyncPatient callback.
                    changingCase.handleIdChange(db);
                }

                @Override
                public void addDeletedCase(String deletedCaseId) {
                    deletedCaseIds.add(Long.valueOf(deletedCaseId));
                }
            });

            if (isShutdown()) return;

            // The state is set active and then done around the callback; setDoneSyncing runs even
            // when the callback is skipped.
            setActivelySyncing();

            if (isActive() && Utils.isLogin(authToken)) {
                syncPatient.patientsAndCasesChangedCallback(deletedPatientIds, deletedCaseIds, changedCasesLookup, changedPatientsLookup);
            }

            setDoneSyncing();
            updateSyncButtons();

        } catch (JsonParseException e) {
            // The JsonParseException here is the unchecked Gson type. Jackson parse errors are
            // JsonProcessingException, a subclass of IOException, so that catch must come before
            // the IOException catch to compile.
            Bugsnag.notify(e, Severity.WARNING);
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            Bugsnag.notify(e, Severity.WARNING);
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    /**
     * path gives a missing node for an absent array, and iterating it yields nothing, so the list
     * is empty; non-numeric entries become 0 through asLong.
     */
    private List<Long> parsePatientIds(JsonNode root) {
        List<Long> patientIds = new ArrayList<>();
        JsonNode patientIdsNode = root.path("patient_ids");
        for (final JsonNode objNode : patientIdsNode) {
            patientIds.add(objNode.asLong());
        }
        return patientIds;
    }

    /**
     * Same handling as parsePatientIds, reading "case_ids".
     */
    private List<Long> parseCaseIds(JsonNode root) {
        List<Long> caseIds = new ArrayList<>();
        JsonNode caseVersionIdsNode = root.path("case_ids");
        for (final JsonNode objNode : caseVersionIdsNode) {
            caseIds.add(objNode.asLong());
        }
        return caseIds;
    }

    /**
     * Each element of "patients" is converted with Patient.fromJson; an absent array gives an
     * empty list.
     */
    private List<Patient> parsePatients(JsonNode root) {
        List<Patient> changedPatients = new ArrayList<>();
        JsonNode changedPatientsNode = root.path("patients");
        for (final JsonNode objNode : changedPatientsNode) {
            Patient patient = Patient.fromJson(objNode);
            changedPatients.add(patient);
        }
        return changedPatients;
    }

    /**
     * Each element of "cases" is converted with Case.fromJson; an absent array gives an empty
     * list.
     */
    private List<Case> parseCases(JsonNode root) {
        List<Case> changedCases = new ArrayList<>();
        JsonNode changedCasesNode = root.path("cases");
        for (final JsonNode objNode : changedCasesNode) {
            Case caze = Case.fromJson(objNode);
            changedCases.add(caze);
        }
        return changedCases;
    }

    /**
     * Aborting makes a blocked execute in run throw an IOException, which run catches before
     * rechecking isActive; exceptions from abort are only printed.
     */
    public void shutdown() {
        super.shutdown();
        try {
            if (httppost != null) {
                httppost.abort();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the sync thread, so the update is posted to the main looper to run on the UI
     * thread.
     */
    private void updateSyncButtons() {
        try {
            if (activity != null) {
                Handler handler = new Handler(activity.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        SyncManager.getInstance().updateSyncButtons();
                    }
                });
            }
        } catch (Exception e) {
            Bugsnag.notify(e, Severity.WARNING);
        }
    }

    /**
     * Does nothing when logged out. The first loop builds a two-way map for patients with a
     * non-empty sync token: patient 42 with token "t1" adds "42"→"t1" and "t1"→"42". Deletions
     * follow, then re-ids of offline patients, then an upsert of each changed patient.
     */
    private void updatePatients(List<Long> patientIds, List<Patient> changedPatients,
                                DeletedPatienCallBack deletedPatienCallBack, ChangePatienCallBack changePatienCallBack, String authToken) {
        Log.d("PATIENTSYNC_TAG", "updatePatients");

        if (Utils.isLogin(authToken)) {
            HashMap<String, String> mapPatientsSyncTokens = new HashMap<>();

            ArrayList<Long> idsPatientsForOfflineModePatients = new ArrayList<>();
            for (Patient changedPatient : changedPatients) {
                if (isShutdown()) return;
                setActivelySyncing();
                sleepIfPausedForUI();
                idsPatientsForOfflineModePatients.add(changedPatient.getPatientID());
                if (changedPatient.getSync_token() != null && !changedPatient.getSync_token().equals("")) {
                    mapPatientsSyncTokens.put(String.valueOf(changedPatient.getPatientID()), changedPatient.getSync_token());
                    mapPatientsSyncTokens.put(changedPatient.getSync_token(), String.valueOf(changedPatient.getPatientID()));
                }
            }

            // delete patients
            List<Patient> patientsToDelete = db.getPatientsToDelete(patientIds);
            ArrayList<Long> listDeletedCases = new ArrayList<>();
            ArrayList<Long> listDeletedPatients = new ArrayList<>();
            // Each deleted patient's removed case ids are collected so they reach the SyncPatient
            // callback with the patient ids.
            for (Patient patientToDelete : patientsToDelete) {
                if (isShutdown()) return;
                setActivelySyncing();
                sleepIfPausedForUI();

                ArrayList<Long> deletedCaseIds;
                deletedCaseIds = db.deletePatientForSyncPatients(patientToDelete.getPatientID(), authToken);
                listDeletedPatients.add(patientToDelete.getPatientID());
                if (deletedCaseIds != null) {
                    listDeletedCases.addAll(deletedCaseIds);
                }
            }
            // Both lists are reported even when empty.
            deletedPatienCallBack.addDeletedCaseIds(listDeletedCases);
            deletedPatienCallBack.addDeletedPatientIds(listDeletedPatients);


            // Re-ids and upserts happen only when the response contained patients; deletions above
            // run regardless.
            if (!changedPatients.isEmpty()) {

                // The values passed include both tokens and id strings, because the map holds both
                // directions.
                List<Patient> offlineModeCases = db.getOfflinePatientsWithSyncTokens(mapPatientsSyncTokens.values());
                for (Patient patientM : offlineModeCases) {
                    if (isShutdown()) return;
                    setActivelySyncing();
                    sleepIfPausedForUI();

                    // get(token) returns the server id, e.g. "t1"→"42", and that id replaces the
                    // offline id on the patient row and on its cases.
                    boolean updated = db.updateIdForPatientOfflineMode(mapPatientsSyncTokens.get(patientM.getSync_token()), patientM.getSync_token());
                    boolean updatedCase = db.updatePatientIdForCaseOfflineMode(mapPatientsSyncTokens.get(patientM.getSync_token()), patientM.getSync_token(), authToken);
                    // Reported only when both the patient and case updates succeed.
                    if (updated && updatedCase) {
                        changePatienCallBack.addChangingPatient(mapPatientsSyncTokens.get(patientM.getSync_token()), patientM.getSync_token());
                    }
                }


                // Update or insert all of the patients
                boolean updatedPatient = true;
                // Look up the existing db records for all the patient ids in the response
                // so each patient can be compared with its stored record.
                HashMap<String, Patient> patientsLookup = db.getPatientsLookup(idsPatientsForOfflineModePatients);
                Patient existingRecord;
                for (Patient patient : changedPatients) {
                    if (isShutdown()) return;
                    setActivelySyncing();
                    sleepIfPausedForUI();
                    // Get this particular patient from the hash map of patients in the db
                    existingRecord = patientsLookup.get(String.valueOf(patient.getPatientID()));
                    // Fall back to looking the record up by its sync token
                    if (existingRecord == null) {
                        // A record still under its offline id is found by its sync token instead.
                        existingRecord = patientsLookup.get(patient.getSync_token());
                    }


                    Log.d("SYNC_PATIENTS", "createOrUpdatePatient: " + patient.getPatientID());

                    // A logout mid-loop stops the remaining upserts; earlier writes stay.
                    if (!Utils.isLogin(authToken)) {
                        break;
                    }

                    updatedPatient = db.createOrUpdatePatient(patient, existingRecord);

                    // Only patients that createOrUpdatePatient reports as changed enter the
                    // lookup.
                    if (updatedPatient) {
                        changePatienCallBack.addChangingPatient(String.valueOf(patient.getPatientID()), patient.getSync_token());
                    }
                }
            }
        }
    }


    /**
     * Builds a token-to-id map of the returned cases, deletes the cases the server no longer
     * lists, then upserts each returned case against its stored record, re-iding cases created
     * offline.
     */
    private void updateCases(List<Long> caseVersionIdList, List<Case> changedCases, UpdateCaseCallBack updateCaseCallBack) {
        Log.d("PATIENTSYNC_TAG", "updateCases");
        HashMap<String, String> mapCaseSyncTokens = new HashMap<>();

        ArrayList<Long> idsCaseForOfflineModePatient = new ArrayList<>();
        ArrayList<String> sync_tokens = new ArrayList<>();
        for (Case changedCase : changedCases) {
            if (isShutdown()) return;
            sleepIfPausedForUI();
            idsCaseForOfflineModePatient.add(changedCase.getCaseID());
            // Null, empty and the literal text "null" are all excluded as tokens.
            if (changedCase.getSync_token() != null && !changedCase.getSync_token().equals("null") && !changedCase.getSync_token().equals("")) {
                sync_tokens.add(changedCase.getSync_token());
                mapCaseSyncTokens.put(changedCase.getSync_token(), String.valueOf(changedCase.getCaseID()));
            }
        }

        // delete cases
        List<Case> casesToDelete = db.getCasesToDelete(caseVersionIdList);
        // Each deletion is reported and its scheduled reminders are cancelled.
        for (Case caseToDelete : casesToDelete) {
            if (isShutdown()) return;
            sleepIfPausedForUI();
            db.deleteACaseForSync(caseToDelete.getCaseID());
            updateCaseCallBack.addDeletedCase(String.valueOf(caseToDelete.getCaseID()));
            ScheduledCheckinsUtil.cancelReminders(activity, caseToDelete.getCaseID());
        }


        // Update or insert all of the cases
        boolean updatedCase = true;
        Case existingRecord;
        // Looked up by both ids and tokens so offline-created records can be matched.
        HashMap<String, Case> casesLookupById = db.getCasesLookup(idsCaseForOfflineModePatient, sync_tokens);
        ArrayList<String> updatedCaseIds = new ArrayList<>();

        for (Case caze : changedCases) {
            if (isShutdown()) return;
            sleepIfPausedForUI();

            // Get this particular case from the hash map of cases in the db

            existingRecord = casesLookupById.get(String.valueOf(caze.getCaseID()));
            // Fall back to looking the record up by its sync token
            if (existingRecord == null) {
                // Matches a record stored under an offline id.
                existingRecord = casesLookupById.get(caze.getSync_token());
            }

            // For a patient user, a case that is now active and was either unknown locally or
            // pending is collected for one broadcast after the loop.
            if (Utils.currentUser != null && Utils.currentUser.isPatient()) {
                if (caze.isStatusActive()) {
                    if (existingRecord == null || existingRecord.isStatusPending()) {
                        updatedCaseIds.add(String.valueOf(caze.getCaseID()));
                    }
                }
            }

            boolean isCaseOfflineMode = false;
            if (existingRecord != null) {
                if (!existingRecord.hasBeenCreatedOnline()) {
                    //this is a case that was created offline, so it may have an id change
                    if (mapCaseSyncTokens.containsKey(existingRecord.getSync_token())) {
                        // The server id replaces the offline id both in the database and on the
                        // in-memory record before the upsert compares them.
                        String id = mapCaseSyncTokens.get(existingRecord.getSync_token());
                        db.updateIdForCaseOfflineMode(id, existingRecord.getSync_token());
                        existingRecord.setCaseID(Long.valueOf(id));
                        isCaseOfflineMode = true;
                    }
                }
            }

            Log.d("SYNC_PATIENTS", "createOrUpdateCaseIfNecessary: " + caze.getCaseID());
            updatedCase = db.createOrUpdateCaseIfNecessary(caze, existingRecord);
            // A case is reported if its id changed or the upsert changed it.
            if (isCaseOfflineMode || updatedCase) {
                updateCaseCallBack.addChangingCase(caze);
            }
        }

        if (!updatedCaseIds.isEmpty()) {
            // One broadcast carries all collected ids; an early shutdown return skips it.
            LocalBroadcastUtils.broadcastCaseUpdate(updatedCaseIds.toArray(new String[0]));
        }
    }

    private int getResponseCode(HttpResponse response) {
        return response.getStatusLine().getStatusCode();
    }


    private String getResponseBody(HttpResponse response) {
        try {
            // Any failure returns null, which run treats as nothing to process, skipping the ETag
            // save and the backup.
            String responseBody = EntityUtils.toString(response.getEntity());
            return responseBody;
        } catch (Exception e) {
            Bugsnag.notify(e, Severity.WARNING);
        }

        return null;
    }
}
