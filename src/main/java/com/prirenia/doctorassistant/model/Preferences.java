/*
 * Stores feature and text settings as a Realm object, read from a JSON object by the
 * package-private constructor or copied from another instance by createPreferences. Two text
 * fields and eleven boolean flags make up the state; the JSON constructor maps each from a
 * snake_case key, and the copy method transfers every one. Adding a setting means adding a key
 * constant, a field, a line in both the JSON constructor and createPreferences, and an accessor
 * pair.
 */
package com.prirenia.doctorassistant.model;

import io.realm.RealmObject;

import org.json.JSONObject;

public class Preferences extends RealmObject {

    private static final String PROPERTY_PREFERENCES = "preferences";
    /**
     * Each of these constants is a key looked up in the JSON object given to the constructor.
     */
    private static final String PROPERTY_NEW_CASE_TEXT = "new_case_text";
    private static final String PROPERTY_CASE_START_PHRASE = "case_start_phrase";
    private static final String PROPERTY_PHOTO_RETENTION = "photo_retention";
    private static final String PROPERTY_SMART_TRACE = "smart_trace";
    private static final String PROPERTY_SUPPORTING_MEDIA = "supporting_media";
    private static final String PROPERTY_ANNOTATIONS = "annotations";
    private static final String PROPERTY_EDIT_CASE = "edit_case";
    private static final String PROPERTY_OFFLINE_PIN_SESSION_RESTORE = "offline_pin_session_restore";
    private static final String PROPERTY_SHOW_PATIENTS_WITH_NO_CASES = "show_patients_with_no_cases" ;
    private static final String PROPERTY_SHOW_ADD_CASE_BUTTON = "add_case_button";
    private static final String PROPERTY_SHOW_ADD_PATIENT_BUTTON = "add_patient_button";
    private static final String PROPERTY_SHOW_CLOSE_CASE_BUTTON = "close_case_button";
    private static final String PROPERTY_ONLINE_SEARCH = "online_search";

    /**
     * Empty strings, not null, when built from JSON without these keys, since optString falls back
     * to an empty string.
     */
    private String newCaseText;
    private String caseStartPhrase;

    /**
     * Each flag is false on a no-arg instance until set.
     */
    private boolean photoRetensionEnabled;
    private boolean smartTraceEnabled;
    private boolean supportingMediaEnabled;
    private boolean annotationsEnabled;
    private boolean editCaseEnabled;
    private boolean offlinePinRestoreEnabled;
    private boolean showPatientsWithNoCases;
    private boolean showAddCaseButton;
    private boolean showAddPatientButton ;
    private boolean showCloseCaseButton ;
    private boolean onlineSearch;


    /**
     * Reads each key with a fallback instead of throwing, so a missing or unparsable value never
     * aborts construction. optBoolean also accepts the strings true and false in any case, and
     * anything else falls back to the default.
     */
    Preferences(JSONObject jsonObject) {
        this.newCaseText = jsonObject.optString(PROPERTY_NEW_CASE_TEXT);
        this.caseStartPhrase = jsonObject.optString(PROPERTY_CASE_START_PHRASE);
        this.photoRetensionEnabled = jsonObject.optBoolean(PROPERTY_PHOTO_RETENTION);
        this.smartTraceEnabled = jsonObject.optBoolean(PROPERTY_SMART_TRACE);
        this.supportingMediaEnabled = jsonObject.optBoolean(PROPERTY_SUPPORTING_MEDIA);
        this.annotationsEnabled = jsonObject.optBoolean(PROPERTY_ANNOTATIONS);
        this.editCaseEnabled = jsonObject.optBoolean(PROPERTY_EDIT_CASE);
        this.offlinePinRestoreEnabled = jsonObject.optBoolean(PROPERTY_OFFLINE_PIN_SESSION_RESTORE);
        this.showPatientsWithNoCases = jsonObject.optBoolean(PROPERTY_SHOW_PATIENTS_WITH_NO_CASES);
        // These four default to true when the key is absent, so they stay on unless the JSON
        // explicitly disables them; the other seven flags default to false.
        this.showAddCaseButton = jsonObject.optBoolean(PROPERTY_SHOW_ADD_CASE_BUTTON, true);
        this.showAddPatientButton = jsonObject.optBoolean(PROPERTY_SHOW_ADD_PATIENT_BUTTON, true);
        this.showCloseCaseButton = jsonObject.optBoolean(PROPERTY_SHOW_CLOSE_CASE_BUTTON, true);
        this.onlineSearch = jsonObject.optBoolean(PROPERTY_ONLINE_SEARCH, true);
    }

    /**
     * Realm needs a public no-argument constructor to create and read instances.
     */
    public Preferences() {
    }

    /**
     * Overwrites this object's fields with those of pp. On a managed Realm object, this must run
     * inside a write transaction.
     */
    public void createPreferences (Preferences pp) {
        // Copies all thirteen fields; a field left out here would keep its old value after the
        // copy.
        this.newCaseText = pp.getNewCaseText();
        this.caseStartPhrase =pp.getCaseStartPhrase();
        this.photoRetensionEnabled = pp.isPhotoRetensionEnabled();
        this.smartTraceEnabled =pp.isSmartTraceEnabled();
        this.supportingMediaEnabled = pp.isSupportingMediaEnabled();
        this.annotationsEnabled = pp.isAnnotationsEnabled();
        this.editCaseEnabled = pp.isEditCaseEnabled();
        this.offlinePinRestoreEnabled = pp.isOfflinePinRestoreEnabled();
        this.showPatientsWithNoCases = pp.isShowPatientsWithNoCases();
        this.showAddCaseButton = pp.isShowAddCaseButton();
        this.showCloseCaseButton  = pp.isShowCloseCaseButton();
        this.showAddPatientButton = pp.isShowAddPatientButton();
        this.onlineSearch = pp.isOnlineSearch();


    }

    public String getNewCaseText() {
        return newCaseText;
    }

    public void setNewCaseText(String newCaseText) {
        this.newCaseText = newCaseText;
    }

    public String getCaseStartPhrase() {
        return caseStartPhrase;
    }

    public void setCaseStartPhrase(String caseStartPhrase) {
        this.caseStartPhrase = caseStartPhrase;
    }

    public boolean isPhotoRetensionEnabled() {
        return photoRetensionEnabled;
    }

    public void setPhotoRetensionEnabled(boolean photoRetensionEnabled) {
        this.photoRetensionEnabled = photoRetensionEnabled;
    }

    public boolean isSmartTraceEnabled() {
        return smartTraceEnabled;
    }

    public void setSmartTraceEnabled(boolean smartTraceEnabled) {
        this.smartTraceEnabled = smartTraceEnabled;
    }

    public boolean isSupportingMediaEnabled() {
        return supportingMediaEnabled;
    }

    public void setSupportingMediaEnabled(boolean supportingMediaEnabled) {
        this.supportingMediaEnabled = supportingMediaEnabled;
    }

    public boolean isAnnotationsEnabled() {
        return annotationsEnabled;
    }

    public void setAnnotations(boolean annotationsEnabled) {
        this.annotationsEnabled = annotationsEnabled;
    }

    public boolean isEditCaseEnabled() {
        return editCaseEnabled; }

    public void setEditCaseEnabled(boolean editCaseEnabled) {
        this.editCaseEnabled = editCaseEnabled;
    }

    public boolean isOfflinePinRestoreEnabled() { return offlinePinRestoreEnabled; }

    public void setOfflinePinRestoreEnabled(boolean offlinePinRestoreEnabled) {
        this.offlinePinRestoreEnabled = offlinePinRestoreEnabled; }

    public boolean isShowPatientsWithNoCases() { return showPatientsWithNoCases; }

    public void setShowPatientsWithNoCases(boolean showPatientsWithNoCases) {
        this.showPatientsWithNoCases = showPatientsWithNoCases; }

    /**
     * Same split as online search: true by JSON default, false on a bare instance.
     */
    public boolean isShowAddCaseButton() { return showAddCaseButton; }

    public void setShowAddCaseButton(boolean show) {
        this.showAddCaseButton = show; }

    public boolean isShowCloseCaseButton() { return showCloseCaseButton; }

    public void setShowCloseCaseButton(boolean show) {
        this.showCloseCaseButton = show; }

    public boolean isShowAddPatientButton() { return showAddPatientButton; }

    public void setShowAddPatientButton(boolean show) {
        this.showAddPatientButton = show; }

    /**
     * Unlike the JSON path, which defaults this to true, the no-arg constructor leaves it false,
     * so an instance never filled from JSON or copied has online search off.
     */
    public boolean isOnlineSearch() {
        return onlineSearch;
    }

    public void setOnlineSearch(boolean onlineSearch) {
        this.onlineSearch = onlineSearch;
    }
}
