/*
 * Downloads one patient, stores the patient and then each of its cases, and reports the result to
 * the delegate. run calls the delegate on the thread that runs it, not on the UI thread. Each run
 * ends with exactly one delegate call when it finishes normally or through an IOException. An
 * unchecked exception from parsing or the database leaves the delegate uncalled.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.Patient;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

public class SyncPatientRunnable extends StoppableRunnable {
    private long patientId;
    private HealoSQLiteHelper db;
    private Delegate delegate;

    public interface Delegate {
        public void onPatientSyncSuccess(Patient patient);

        public void onPatientSyncFailure(long patientID);
    }

    public SyncPatientRunnable(long patientId, HealoSQLiteHelper db, Delegate delegate) {
        this.patientId = patientId;
        this.db = db;
        this.delegate = delegate;
    }

    @Override
    public void run() {
        Log.d("SYNC_PATIENT", "syncing individual patient: " + patientId);

        final String _url = "https://api.example/api/v3/patients/" + patientId + "?auth_token=" + Utils.authToken;

        HttpURLConnection urlConnection = null;
        try {
            // Creating the URL or opening the connection can throw, in which case urlConnection
            // stays null and finally skips disconnect.
            urlConnection = (HttpURLConnection) new URL(_url).openConnection();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JsonNode root = new ObjectMapper().readTree(urlConnection.getInputStream());

                // The same root object supplies both the patient fields and its "cases" array.
                Patient patient = Patient.fromJson(root);
                Log.d("SYNC_PATIENT", "insertPatient: " + patientId);
                // The patient is written before its cases, so it is already stored if a later case
                // write throws.
                db.insertPatient(patient);

                // A response without "cases" gives an empty iteration, and only the patient is
                // written.
                JsonNode casesNode = root.path("cases");
                Iterator<JsonNode> caseNodes = casesNode.iterator();
                while (caseNodes.hasNext()) {
                    Case caze = Case.fromJson(caseNodes.next());
                    Log.d("SYNC_PATIENT", "createOrUpdateCaseIfNecessary: " + caze.getCaseID());
                    db.createOrUpdateCaseIfNecessary(caze);
                }

                // The delegate receives the parsed Patient, not a row re-read from the database.
                delegate.onPatientSyncSuccess(patient);

            } else {
                delegate.onPatientSyncFailure(patientId);
            }
        } catch (IOException e) {
            // Covers connection, status and JSON parse failures; the delegate gets only the id.
            e.printStackTrace();
            delegate.onPatientSyncFailure(patientId);
        } finally {
            // Releases the connection on every path, success or failure.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
