/*
 * Realm row that mirrors a ScheduledAction. create copies each field of the given action into this
 * object under a caller-supplied id, and the getters read those values back. The FIELD_ constants
 * repeat, as strings, the names of the action, userID and storedTime fields.
 */
package com.prirenia.doctorassistant.model.realm;

import com.prirenia.doctorassistant.model.ScheduledAction;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Date;

public class ScheduledActionRealmObject extends RealmObject {

    public static final String FIELD_ACTION = "action";
    public static final String FIELD_USER_ID = "userID";
    public static final String FIELD_STORED_TIME = "storedTime";

    /**
     * Stays 0 unless create receives a non-null nextActionID; this class does nothing to keep ids
     * unique.
     */
    private long id;

    private String action;
    private Long caseId;
    private Long patientId;
    private String reference;
    private String title;
    private String checkinScheduleDescription;
    private String subTitle;
    private Long questionSetID;
    /**
     * The three flags default to false before create runs, and create overwrites them with the
     * action's values.
     */
    private boolean stateRestore = false;
    private boolean caseExists = false;
    private boolean patientExists = false;
    private Long userID;
    private Date storedTime;

    public ScheduledActionRealmObject() {
    }

    /**
     * Fills this object in place from scheduledAction, which must be non-null or a
     * NullPointerException is thrown; a null nextActionID leaves the current id unchanged instead
     * of failing.
     */
    public void create(Realm realm, Long nextActionID, ScheduledAction scheduledAction) {
        if (nextActionID != null) {
            this.id = nextActionID;
        }
        this.action = scheduledAction.getAction();
        this.caseId = scheduledAction.getCaseId();
        this.patientId = scheduledAction.getPatientId();
        this.reference = scheduledAction.getReference();
        this.title = scheduledAction.getTitle();
        this.checkinScheduleDescription = scheduledAction.getCheckinScheduleDescription();
        this.subTitle = scheduledAction.getSubTitle();
        this.questionSetID = scheduledAction.getQuestionSetID();
        this.stateRestore = scheduledAction.isStateRestore();
        this.caseExists = scheduledAction.isCaseExists();
        this.patientExists = scheduledAction.isPatientExists();
        this.userID = scheduledAction.getUserID();
        this.storedTime = scheduledAction.getStoredTime();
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

    /**
     * The only setter in the class, so userID is the one field that can change after create
     * without calling create again.
     */
    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public Date getStoredTime() {
        return storedTime;
    }
}
