/*
 * Builds the form records that get stored and handed to SyncManager. getDataToSubmit cleans a
 * field map and adds the owning patient or case id. getSubmitForm wraps a map as a JSON
 * DataSubmitForm stamped with the signed-in user, the auth token, a type name and a status.
 * insertScheduleAcceptedForm stores one such form and notifies SyncManager. createPatientFromData
 * makes a local Patient keyed by a sync token, and the two update methods post list refreshes to
 * the main thread of whichever list screen is held in a static field.
 */
package com.prirenia.doctorassistant.utils;

import android.os.Handler;

import com.prirenia.doctorassistant.activities.CaseListActivity;
import com.prirenia.doctorassistant.activities.PatientListActivity;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.DataSubmitForm;
import com.prirenia.doctorassistant.model.Patient;
import com.prirenia.doctorassistant.model.form.FormTypes;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FormHelper {

    /**
     * Returns a new map and leaves data untouched. Entries with null or empty values are dropped,
     * then the id is added under a key chosen by form type, overwriting any same-named key from
     * data. Example: {first_name:"Ann", mrn:""} with TYPE_CASE_CREATION and 42 gives
     * {first_name:"Ann", patient_id:"42"}. Other form types get no id added at all.
     */
    public static Map<String, String> getDataToSubmit(Map<String, String> data, int formType, long id) {

        Map<String, String> dataMap = new HashMap<>();

        for (Map.Entry<String, String> date : data.entrySet()) { //remove null and empty parameters
            if (date.getValue() != null && !date.getValue().isEmpty()) {
                dataMap.put(date.getKey(), date.getValue());
            }
        }

        switch (formType) {
            case FormTypes.TYPE_CASE_CREATION:
                dataMap.put("patient_id", String.valueOf(id));
                break;

            case FormTypes.TYPE_CASE_EDIT:
            case FormTypes.TYPE_CASE_CLOSE:
                dataMap.put("case_id", String.valueOf(id));
                break;
        }

        return dataMap;
    }

    /**
     * Same as the three-argument form with a null sync token.
     */
    public static DataSubmitForm getSubmitForm(Map<String, String> dataMap, int form_type) {
        return getSubmitForm(dataMap, null, form_type);
    }

    /**
     * Needs Utils.currentUser to be set, since its id is read unconditionally. The map is
     * serialised to a JSON string that becomes the form data. Only case creation, patient creation
     * and case edit copy the sync token; case close and reminders scheduled drop it. Patient
     * creation gets status 0 and the other four get 1. An unlisted form type leaves type, status
     * and token at whatever DataSubmitForm starts with.
     */
    public static DataSubmitForm getSubmitForm(Map<String, String> dataMap, Long sync_token, int form_type) {
        DataSubmitForm dataForm = new DataSubmitForm();

        JSONObject json = new JSONObject(dataMap);

        dataForm.setData(json.toString());
        dataForm.setUserID(Utils.currentUser.getID());
        dataForm.setAuthToken(Utils.authToken);

        switch (form_type) {
            case FormTypes.TYPE_CASE_CREATION:
                dataForm.setType("CaseCreation");
                dataForm.setSyncToken(sync_token);
                dataForm.setStatus(1);
                break;

            case FormTypes.TYPE_PATIENT_CREATION:
                dataForm.setType("PatientCreation");
                dataForm.setSyncToken(sync_token);
                dataForm.setStatus(0);
                break;

            case FormTypes.TYPE_CASE_CLOSE:
                dataForm.setType("CaseClose");
                dataForm.setStatus(1);
                break;

            case FormTypes.TYPE_CASE_EDIT:
                dataForm.setType("CaseEdit");
                dataForm.setSyncToken(sync_token);
                dataForm.setStatus(1);
                break;

            case FormTypes.TYPE_REMINDERS_SCHEDULED:
                dataForm.setType("RemindersScheduled");
                dataForm.setStatus(1);
                break;
        }

        return dataForm;
    }

    /**
     * Stores a form holding only case_id, built through the token-less overload so no sync token
     * is attached. SyncManager is then notified so it can pick up the new row.
     */
    public static void insertScheduleAcceptedForm(HealoSQLiteHelper db, long case_id) {
        Map<String, String> dataSubmitForm = new HashMap<>();
        dataSubmitForm.put("case_id", String.valueOf(case_id));
        db.insertForm(FormHelper.getSubmitForm(dataSubmitForm, 5));
        SyncManager.getInstance().notifyNewForm(); // notify sync manager of new data
    }

    /**
     * Field values come from the keys last_name, first_name, mrn and dob, and a missing key leaves
     * that field null. The same sync token serves as the patient id and, converted to a string, as
     * the sync token; a null token becomes the string "null".
     */
    public static Patient createPatientFromData(Map<String, String> patientData, Long sync_token) {
        Patient patient = new Patient();
        patient.setUserID(Utils.currentUser.getID()); //user id of the logged in doc
        patient.setPatientID(sync_token); // new id (num)
        patient.setDescription("Sync Required");
        patient.setLastName(patientData.get("last_name"));
        patient.setFirstName(patientData.get("first_name"));
        patient.setMrn(patientData.get("mrn"));
        patient.setDobString(patientData.get("dob"));
        patient.setSync_token(String.valueOf(sync_token)); //set the token
        patient.setCheck_offline(0); //set it to offline

        return patient;
    }

    /**
     * Can be called from a background thread, because the refresh is posted to the activity's main
     * looper, where views may be touched. Nothing happens when no PatientListActivity instance is
     * held.
     */
    public static void updatePatientList() {
        //try to update the patient list
        if (PatientListActivity.patientListActivity != null) {
            Handler mainHandler = new Handler(PatientListActivity.patientListActivity.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    PatientListActivity.patientListActivity.notifyPatientListNeedsUpdate(); //update the patient list
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Mirrors updatePatientList for the case list screen, running updateList on its main thread
     * when CaseListActivity.caseListActivity is set.
     */
    public static void updateCaseList() {
        //try to update the case list
        if (CaseListActivity.caseListActivity != null) {
            Handler mainHandler = new Handler(CaseListActivity.caseListActivity.getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    CaseListActivity.caseListActivity.updateList(); //update the case list
                }
            };
            mainHandler.post(myRunnable);
        }
    }
}
