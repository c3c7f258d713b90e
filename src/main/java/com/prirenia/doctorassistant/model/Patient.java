/*
 * Models a patient record owned by the current user, built from server JSON by fromJson and
 * written to SQLite through the ContentValues from getUpdateValues. Consent rules combine the
 * global Utils.consentEnabled flag with the signature status, which reads as "incomplete" when
 * unset. updateValuesDiffer compares two patients by their database values, so only fields written
 * by getUpdateValues count as changes.
 */
package com.prirenia.doctorassistant.model;

import android.content.ContentValues;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.Serializable;

public class Patient implements Serializable
{
    private long   patientID;
    private long   userID;
    private String description;
    private String listSubtitle;
    private String firstName  = null;
    private String lastName   = null;
    private String mrn        = null;
    private String dob        = null;
    private String groupName = null;
    private int check_offline;
    private int caseCount = -1; // -1 if no number of cases has ever been set
    private String sync_token;
    private String signatureStatus;
	private long lastVersionId;
    /**
     * Held as an int flag and written under the "is_hiden" column.
     */
    private int is_hiden;

	public Patient()
    {
    	
    }
        
    public Patient(long patientID, long userID, String description, String firstName, String lastName)
    {
        this.patientID     = patientID;
        this.userID    = userID;
        this.description  = description;
        this.firstName = firstName;
        this.lastName  = lastName;
    }

    /**
     * Jackson path() never returns null, so absent keys give "" for text fields and 0 for id and
     * last_version_id. userID comes from Utils.currentUser rather than from the JSON, and
     * check_offline is always set to 1.
     */
    public static Patient fromJson(JsonNode patientJSON) {
        Patient p = new Patient();

        p.setUserID(Utils.currentUser.getID());
        p.setPatientID(patientJSON.path("id").asLong());
        p.setDescription(patientJSON.path("description").asText());
        p.setListSubtitle(patientJSON.path("list_subtitle").asText());
        p.setLastName(patientJSON.path("last_name").asText());
        p.setFirstName(patientJSON.path("first_name").asText());
        p.setGroupName(patientJSON.path("group_name").asText());
        p.setMrn(patientJSON.path("mrn").asText());
        p.setDobString(patientJSON.path("dob").asText());
        p.setSync_token(patientJSON.path("sync_token").asText());
        p.setSignatureStatus(patientJSON.path("signature_status").asText());
	    p.setLastVersionId(patientJSON.path("last_version_id").asLong());
        p.setCheck_offline(1);

        return p;
    }

    public int getIs_hiden() {
        return is_hiden;
    }
    public void setIs_hiden(int is_hiden) {
        this.is_hiden = is_hiden;
    }

    public int getCheck_offline() {
        return check_offline;
    }

    public void setCheck_offline(int check_offline) {
        this.check_offline = check_offline;
    }

    public String getSignatureStatus() {
        // An unset status reads as "incomplete", which makes promptForSignature true whenever
        // consent is enabled.
        if (signatureStatus == null) {
            return "incomplete";
        }
        return signatureStatus;
    }

    public void setSignatureStatus(String signatureStatus) {
        this.signatureStatus = signatureStatus;
    }

    public boolean promptForSignature() {
        return (Utils.consentEnabled && getSignatureStatus().equals("incomplete"));
    }

    /**
     * With consent disabled every patient allows photos; with it enabled only "complete_signed"
     * does, so "incomplete" or any other status blocks them.
     */
    public boolean photoAllowed() {
        return (!Utils.consentEnabled || getSignatureStatus().equals("complete_signed"));
    }

    public String getSync_token() {
        return sync_token;
    }

    public void setSync_token(String sync_token) {
        this.sync_token = sync_token;
    }

    public long getPatientID() {
        return patientID;
    }

    public void setPatientID(long patientID) {
        this.patientID = patientID;
    }

    public long getUserID()
    {
        return userID;
    }

    public void setUserID(long userID)
    {
        this.userID = userID;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getListTitle() {
        // Gives "Doe, John" for last name Doe and first name John; a null part prints as "null".
        return lastName + ", " + firstName;
    }

    public String getListSubtitle() {
        return listSubtitle;
    }

    public void setListSubtitle(String listSubtitle) {
        this.listSubtitle = listSubtitle;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getName() {
        return getFirstName() + " " + getLastName();
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public long getLastVersionId() { return lastVersionId; }
    public void setLastVersionId(long lastVersionId) {
        this.lastVersionId = lastVersionId;
    }
    
    /**
     * check_offline is stored under the "is_sync" column, and signature_status goes through
     * getSignatureStatus, so a null status is written as "incomplete". caseCount is not written at
     * all.
     */
    public ContentValues getUpdateValues() {
    	
    	ContentValues  updateValues = new ContentValues();
        updateValues.put("id", getPatientID());
        updateValues.put("user_id", getUserID());
        updateValues.put("description", getDescription());
        updateValues.put("list_subtitle", getListSubtitle());
        updateValues.put("group_name", getGroupName());
        updateValues.put("first_name", getFirstName());
        updateValues.put("last_name", getLastName());
        updateValues.put("mrn", getMrn());
        updateValues.put("dob", getDobString());
        updateValues.put("sync_token", getSync_token());
        updateValues.put("is_sync", getCheck_offline());
        updateValues.put("signature_status", getSignatureStatus());
	    updateValues.put("last_version_id", getLastVersionId());
        updateValues.put("is_hiden", getIs_hiden());

    	return updateValues;
    }

    public boolean updateValuesDiffer(Patient patient) {
        // A null patient counts as different; otherwise the two ContentValues are compared pair by
        // pair, so two patients differing only in caseCount compare as equal.
        return patient == null || !patient.getUpdateValues().equals(this.getUpdateValues());
    }

    public String getMrn() {
        return mrn;
    }

    public void setMrn(String mrn) {
        this.mrn = mrn;
    }

    public String getDobString() {
        return dob;
    }

    public void setDobString(String dob) {
        this.dob = dob;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String group_name) {
        this.groupName = group_name;
    }

    public String getPatientDescription() {
        // Builds HTML markup for display by direct concatenation, so a null dob shows as "DOB:
        // null".
        String descriptionText = "<strong>" + firstName + " " + lastName + "</strong><br/>";
        descriptionText  += "<font color=\"#aaaaaa\">" + description + "</font><br/>";
        descriptionText  += "DOB: " + dob + "<br/>";
        descriptionText  += "MRN: " + mrn + "<br/>";
        return descriptionText;
    }

    public boolean isPatientSynced() {
        // A patient whose sync token still equals its own id, e.g. id 42 with token "42", is
        // reported as not yet synced.
        return !sync_token.equals(String.valueOf(patientID));
    }

    /**
     * The initial -1 stays until a count is assigned here; PatientFilterConstraint hides only
     * patients whose count is exactly 0.
     */
    public void setCaseCount(int caseCount) { this.caseCount = caseCount; }
    public int getCaseCount() { return caseCount; }
}
