package com.prirenia.doctorassistant.model;

/**
 * A form submission (case creation, edit or close, patient creation, signature, reminders) queued
 * in the local form table until SyncForm uploads it. data is the form's JSON text and type the
 * server's name for it. Status 1 means ready to send; PatientCreation is queued with 0 until the
 * patient is confirmed.
 */
public class DataSubmitForm {

    private int id;
    private String type;
    private String data;
    private String authToken;
    private long userID;
    private Long syncToken;
    private int status;
    private boolean syncAgain;

    public DataSubmitForm() {
    }

    /**
     * Row id in the form table, set when the form is read back from it.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    /**
     * Null for forms that carry no sync token (CaseClose, RemindersScheduled, a declined
     * signature).
     */
    public Long getSyncToken() {
        return syncToken;
    }

    public void setSyncToken(Long syncToken) {
        this.syncToken = syncToken;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * True for a form that is being sent again. The form table has no column for it, so forms read
     * back from it are never marked.
     */
    public boolean isSyncAgain() {
        return syncAgain;
    }
}
