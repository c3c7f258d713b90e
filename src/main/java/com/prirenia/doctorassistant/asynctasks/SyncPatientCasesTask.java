/*
 * Fetches one patient's record from the server on a background thread, writes each returned case
 * whose id is not in the caller's list, and reports one of three outcomes to the callback on the
 * UI thread. doInBackground turns the outcome into an integer code. onPostExecute maps that code
 * to the matching callback method. isCaseAlreadySynced checks each fetched case against the list
 * given to the constructor.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.os.AsyncTask;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class SyncPatientCasesTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Result codes passed from doInBackground to onPostExecute; each value selects exactly one
     * callback method.
     */
    private static final int RESULT_CASES_ALREADY_LOADED = 0;
    private static final int RESULT_CASES_SYNC_SUCCESS = 1;
    private static final int RESULT_CASES_SYNC_FAILURE = 2;

    private long patientId;
    /**
     * Cases the caller already holds; a fetched case whose id matches one of these is not written.
     */
    private List<Case> alreadySyncedCases;
    private HealoSQLiteHelper db;
    private PatientCasesSyncCallback callback;

    public interface PatientCasesSyncCallback {
        void onPatientCasesSyncAlreadyLoaded();

        void onPatientCasesSyncSuccess();

        void onPatientCasesSyncFailure();
    }

    public SyncPatientCasesTask(long patientId, List<Case> alreadySyncedCases, HealoSQLiteHelper db, PatientCasesSyncCallback callback) {
        this.patientId = patientId;
        this.alreadySyncedCases = alreadySyncedCases;
        this.db = db;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // The token is read from static state when the task runs, so it must be set before execute
        // is called.
        final String _url = "https://api.example/api/v3/patients/" + patientId + "?auth_token=" + Utils.authToken;

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(_url).openConnection();
            // Any status other than 200 is reported as failure without reading the body.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                JsonNode root = new ObjectMapper().readTree(urlConnection.getInputStream());
                // path returns a missing node rather than null, so a response without "cases"
                // iterates zero times and yields ALREADY_LOADED.
                JsonNode casesNode = root.path("cases");
                Iterator<JsonNode> caseNodes = casesNode.iterator();
                boolean newCasesSaved = false;
                while (caseNodes.hasNext()) {
                    Case caze = Case.fromJson(caseNodes.next());
                    if (!isCaseAlreadySynced(caze)) {
                        db.createOrUpdateCaseIfNecessary(caze);
                        newCasesSaved = true;
                    }
                }
                // E.g. three cases returned and two already in the list: one is written and
                // SUCCESS results; if all three match, ALREADY_LOADED.
                return newCasesSaved ? RESULT_CASES_SYNC_SUCCESS : RESULT_CASES_ALREADY_LOADED;
            } else {
                return RESULT_CASES_SYNC_FAILURE;
            }
        } catch (IOException e) {
            // Connection failures and JSON parse errors both arrive as IOException and map to
            // failure.
            e.printStackTrace();
            return RESULT_CASES_SYNC_FAILURE;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);

        // Runs on the UI thread, so callback implementations may touch views.
        switch (result) {
            case RESULT_CASES_ALREADY_LOADED:
                callback.onPatientCasesSyncAlreadyLoaded();
                break;

            case RESULT_CASES_SYNC_SUCCESS:
                callback.onPatientCasesSyncSuccess();
                break;

            case RESULT_CASES_SYNC_FAILURE:
                callback.onPatientCasesSyncFailure();
                break;
        }
    }

    /**
     * Linear scan, so total cost is list size times the number of fetched cases.
     */
    private boolean isCaseAlreadySynced(final Case caze) {
        for (Case cazeItem : alreadySyncedCases) {
            if (cazeItem.getCaseID() == caze.getCaseID()) {
                return true;
            }
        }

        return false;
    }
}
