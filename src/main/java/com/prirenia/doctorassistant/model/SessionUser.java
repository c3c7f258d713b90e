/*
 * Holds the signed-in user's profile and server-sent settings as a Realm object. It is filled
 * either from the server's user JSON by createSession or from another instance by setSessionUser.
 * Both fill paths write through the realmSet$ accessors, and each public getter reads through the
 * matching realmGet$ accessor, so the same code serves plain and Realm-managed instances. The
 * three form fields keep JSON array text that readers must parse again. A User is later built from
 * one of these together with session data.
 */
package com.prirenia.doctorassistant.model;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.SessionUserRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionUser extends RealmObject implements SessionUserRealmProxyInterface {

    /**
     * Declared int here, while User keeps its ID as a long, so copying into User widens the value
     * without loss.
     */
    private int ID;
    private String email, firstName, lastName, role, sex, alertTime;
    private String patientCreateForm, caseCreateForm, caseCloseForm, arrListQuestionIds;
    private boolean debugDataDump;
    private boolean offlineSessionRestore;
    private Preferences userPreferences;

    public SessionUser() {
        // Lets Realm's generated proxy set up its object context
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Copies every field from obj into this object. Preferences are not shared: a new Preferences
     * is created in realm and filled from obj's preferences by createPreferences. Because of that,
     * realm must be in a write transaction when this runs, or Realm's createObject throws
     * IllegalStateException. If createObject fails, the fields assigned before it keep their
     * copied values.
     */
    public void setSessionUser(SessionUser obj, Realm realm) {
        this.realmSet$ID(obj.getID());
        this.realmSet$email(obj.getEmail());
        this.realmSet$firstName(obj.getFirstName());
        this.realmSet$lastName(obj.getLastName());
        this.realmSet$role(obj.getRole());
        this.realmSet$sex(obj.getSex());
        this.realmSet$debugDataDump(obj.isDebugDataDump());
        this.realmSet$alertTime(obj.getAlertTime());
        Preferences newPrefs = realm.createObject(Preferences.class);
        newPrefs.createPreferences(obj.getUserPreferences());
        this.realmSet$userPreferences(newPrefs);
        this.realmSet$patientCreateForm(obj.getPatientCreateForm());
        this.realmSet$caseCreateForm(obj.getCaseCreateForm());
        this.realmSet$caseCloseForm(obj.getCaseCloseForm());
        this.realmSet$arrListQuestionIds(obj.getArrListQuestionIds());
        this.realmSet$offlineSessionRestore(obj.isOfflineSessionRestore());
    }

    /**
     * Fills this session from the server's user JSON. Optional keys fall back to defaults: a
     * missing id gives -1, a missing debug_data_dump gives false, and org.json's optString gives
     * an empty string for absent text keys. The three form keys and offline_session_restore are
     * read with throwing getters, so a missing or mistyped one ends the call with JSONException.
     * Fields assigned before that point keep their new values: a response without case_close_form
     * still leaves ID, names, role and the first two forms set.
     */
    public void createSession(JSONObject userJson) throws JSONException {
        this.realmSet$ID(userJson.optInt("id", -1));
        this.realmSet$email(userJson.optString("email"));
        this.realmSet$firstName(userJson.optString("first_name"));
        this.realmSet$lastName(userJson.optString("last_name"));
        this.realmSet$role(userJson.optString("role"));
        this.realmSet$sex(userJson.optString("sex"));
        this.realmSet$debugDataDump(userJson.optBoolean("debug_data_dump", false));
        this.realmSet$alertTime(userJson.optString("alert_time"));
        // Stores the array as its JSON text rather than as objects, so getPatientCreateForm and
        // the other form getters return a string to parse.
        this.realmSet$patientCreateForm(userJson.getJSONArray("patient_creation_form").toString());
        this.realmSet$caseCreateForm(userJson.getJSONArray("case_creation_form").toString());
        this.realmSet$caseCloseForm(userJson.getJSONArray("case_close_form").toString());
        // The Preferences built here is a standalone object, not one created through a Realm as in
        // setSessionUser. optJSONObject passes it null when the preferences key is absent or is
        // not an object.
        this.realmSet$userPreferences(new Preferences(userJson.optJSONObject("preferences")));
        this.realmSet$arrListQuestionIds(userJson.optString("question_set_ids"));
        // This key is required as well. getBoolean throws JSONException if the key is missing or
        // is not a boolean.
        this.realmSet$offlineSessionRestore(userJson.getBoolean("offline_session_restore"));
    }

    /**
     * Public getters read through realmGet$ rather than the fields, so a Realm proxy that
     * overrides those accessors answers from stored data.
     */
    public int getID() {
        return realmGet$ID();
    }

    public String getEmail() {
        return realmGet$email();
    }

    public String getFirstName() {
        return realmGet$firstName();
    }

    public String getLastName() {
        return realmGet$lastName();
    }

    public String getRole() {
        return realmGet$role();
    }

    public String getSex() {
        return realmGet$sex();
    }

    public boolean isDebugDataDump() {
        return realmGet$debugDataDump();
    }

    public String getAlertTime() {
        return realmGet$alertTime();
    }

    public String getPatientCreateForm() {
        return realmGet$patientCreateForm();
    }

    public String getCaseCloseForm() {
        return realmGet$caseCloseForm();
    }

    public String getCaseCreateForm() {
        return realmGet$caseCreateForm();
    }

    public Preferences getUserPreferences() {
        return realmGet$userPreferences();
    }

    public String getArrListQuestionIds() {
        return realmGet$arrListQuestionIds();
    }

    public boolean isOfflineSessionRestore() {
        return realmGet$offlineSessionRestore();
    }

    /**
     * Plain field accessors required by SessionUserRealmProxyInterface; on an unmanaged instance
     * they just read and write the fields declared above.
     */
    @Override
    public int realmGet$ID() {
        return ID;
    }

    @Override
    public String realmGet$alertTime() {
        return alertTime;
    }

    @Override
    public String realmGet$arrListQuestionIds() {
        return arrListQuestionIds;
    }

    @Override
    public String realmGet$caseCloseForm() {
        return caseCloseForm;
    }

    @Override
    public String realmGet$caseCreateForm() {
        return caseCreateForm;
    }

    @Override
    public boolean realmGet$debugDataDump() {
        return debugDataDump;
    }

    @Override
    public String realmGet$email() {
        return email;
    }

    @Override
    public String realmGet$firstName() {
        return firstName;
    }

    @Override
    public String realmGet$lastName() {
        return lastName;
    }

    @Override
    public boolean realmGet$offlineSessionRestore() {
        return offlineSessionRestore;
    }

    @Override
    public String realmGet$patientCreateForm() {
        return patientCreateForm;
    }

    @Override
    public String realmGet$role() {
        return role;
    }

    @Override
    public String realmGet$sex() {
        return sex;
    }

    @Override
    public Preferences realmGet$userPreferences() {
        return userPreferences;
    }

    @Override
    public void realmSet$ID(int ID) {
        this.ID = ID;
    }

    @Override
    public void realmSet$alertTime(String alertTime) {
        this.alertTime = alertTime;
    }

    @Override
    public void realmSet$arrListQuestionIds(String arrListQuestionIds) {
        this.arrListQuestionIds = arrListQuestionIds;
    }

    @Override
    public void realmSet$caseCloseForm(String caseForm) {
        this.caseCloseForm = caseForm;
    }

    @Override
    public void realmSet$caseCreateForm(String caseForm) {
        this.caseCreateForm = caseForm;
    }

    @Override
    public void realmSet$debugDataDump(boolean debugDataDump) {
        this.debugDataDump = debugDataDump;
    }

    @Override
    public void realmSet$email(String email) {
        this.email = email;
    }

    @Override
    public void realmSet$firstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public void realmSet$lastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public void realmSet$offlineSessionRestore(boolean offlineSessionRestore) {
        this.offlineSessionRestore = offlineSessionRestore;
    }

    @Override
    public void realmSet$patientCreateForm(String patientForm) {
        this.patientCreateForm = patientForm;
    }

    @Override
    public void realmSet$role(String role) {
        this.role = role;
    }

    @Override
    public void realmSet$sex(String sex) {
        this.sex = sex;
    }

    @Override
    public void realmSet$userPreferences(Preferences preference) {
        this.userPreferences = preference;
    }
}
