/*
 * Persists the data of a ScheduledAction in Realm so it can be read back later, for example with a
 * query on FIELD_USER_ID. create copies every value from the source action, and the getters return
 * those values unchanged. Boxed Long fields can hold null where the source lacks a case, patient,
 * question set or user. The three boolean flags stay false until create sets them.
 */
package com.prirenia.doctorassistant.model.realm;

import com.prirenia.doctorassistant.model.ScheduledAction;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Date;

/**
 * ScheduledAction stored in Realm
 */

public class NotifyScheduledActionRealmObject extends RealmObject {

    /**
     * Matches the userID field name used in Realm queries.
     */
    public static final String FIELD_USER_ID = "userID";

    private long id;
    private String action;
    /**
     * Boxed type, so a missing case id is stored as null rather than 0.
     */
    private Long caseId;
    private Long patientId;
    private String reference;
    private String title;
    private String checkinScheduleDescription;
    private String subTitle;
    private Long questionSetID;
    private boolean stateRestore;
    private boolean caseExists;
    private boolean patientExists;
    private Long userID;
    private Date storedTime;

    /**
     * Realm uses this constructor, so the flags start false until create copies the real values.
     */
    public NotifyScheduledActionRealmObject() {
        stateRestore = false;
        caseExists = false;
        patientExists = false;
    }

    /**
     * Overwrites every stored field from scheduledAction, which must not be null.
     */
    public void create(Realm realm, ScheduledAction scheduledAction) {
        id = scheduledAction.getUserID();
        action = scheduledAction.getAction();
        caseId = scheduledAction.getCaseId();
        patientId = scheduledAction.getPatientId();
        reference = scheduledAction.getReference();
        title = scheduledAction.getTitle();
        checkinScheduleDescription = scheduledAction.getCheckinScheduleDescription();
        subTitle = scheduledAction.getSubTitle();
        questionSetID = scheduledAction.getQuestionSetID();
        stateRestore = scheduledAction.isStateRestore();
        caseExists = scheduledAction.isCaseExists();
        patientExists = scheduledAction.isPatientExists();
        userID = scheduledAction.getUserID();
        storedTime = scheduledAction.getStoredTime();
    }

    public String getAction() {
        return action;
    }

    public Long getCaseId() {
        return caseId;
    }

    public Long getPatientId() {
        return patientId;
    }

    public String getReference() {
        return reference;
    }

    public String getTitle() {
        return title;
    }

    public String getCheckinScheduleDescription() {
        return checkinScheduleDescription;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public Long getQuestionSetID() {
        return questionSetID;
    }

    public boolean isStateRestore() {
        return stateRestore;
    }

    public boolean isCaseExists() {
        return caseExists;
    }

    public boolean isPatientExists() {
        return patientExists;
    }

    public Long getUserID() {
        return userID;
    }

    public Date getStoredTime() {
        return storedTime;
    }
}
