/*
 * Chooses which Realm file is the default, either a per-user file or a shared initial file, and
 * offers small read and write helpers over the app's Realm models. updateCurrentConfiguration
 * moves the default to the current user's folder. It carries scheduled actions over from the file
 * that was open before and restores a backup when the user's file is absent. clearSavedSession
 * points the default back at the initial file. Most helpers open the default instance and run one
 * query or transaction; single-value settings are stored either as one row replaced on save or as
 * appended rows read from the last one.
 */
package com.prirenia.doctorassistant.db.realm;

import android.util.Base64;
import android.util.Log;

import com.prirenia.doctorassistant.HealogramApplication;
import com.prirenia.doctorassistant.model.ScheduledAction;
import com.prirenia.doctorassistant.model.Session;
import com.prirenia.doctorassistant.model.SessionUser;
import com.prirenia.doctorassistant.model.form.QuestionSet;
import com.prirenia.doctorassistant.model.realm.CheckinsEtagRealmModel;
import com.prirenia.doctorassistant.model.realm.EnteredEmailRealmModel;
import com.prirenia.doctorassistant.model.realm.NotifyScheduledActionRealmObject;
import com.prirenia.doctorassistant.model.realm.PatientIdRealmModel;
import com.prirenia.doctorassistant.model.realm.PatientsAndCasesEtagRealmModel;
import com.prirenia.doctorassistant.model.realm.RegistrationInfoRealmModel;
import com.prirenia.doctorassistant.model.realm.ScheduledActionRealmObject;
import com.prirenia.doctorassistant.model.realm.SessionForCurrentUserRealmModel;
import com.prirenia.doctorassistant.model.realm.ToCheckinClassNameRealmModel;
import com.prirenia.doctorassistant.model.realm.TutorialRealmModel;
import com.prirenia.doctorassistant.model.realm.UpdateAlertTimeRealmModel;
import com.prirenia.doctorassistant.model.realm.questionset.QuestionSetRealmModel;
import com.prirenia.doctorassistant.utils.DateUtils;
import com.prirenia.doctorassistant.utils.ScheduledActionKeys;
import com.prirenia.doctorassistant.utils.Utils;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Realm DB
 */

public class RealmUtils {
    /**
     * Must equal the highest version RealmDBMigration upgrades to: a file at version 0 runs both
     * migration steps, a file at 1 runs only the second, and a file at 2 runs none.
     */
    private static final long SCHEMA_VERSION = 2;
    public static final String REALM_FILE_NAME = "default.realm";

    public static final String TAG_TEST = "REALM_FEATURE";

    public static void updateCurrentConfiguration() {
        String currentRealmPath = Realm.getDefaultConfiguration().getPath();

        // fixRealmPath rewrites a /data/user/0/... spelling to /data/data/.... For example,
        // /data/user/0/app/files/parable_db_7/default.realm becomes
        // /data/data/app/files/parable_db_7/default.realm, so the string comparison below treats
        // either spelling as the same file.
        String targetRealmPath = fixRealmPath(new File(getInternalRealmPath(), REALM_FILE_NAME).getAbsolutePath());

        boolean needToChangeRealmConfiguration = !currentRealmPath.equals(targetRealmPath);

        // This is recorded before any instance is opened on the target, because opening a Realm
        // creates its file.
        boolean isTargetRealmExists = new File(getInternalRealmPath(), REALM_FILE_NAME).exists();

        Log.d(TAG_TEST, "updateCurrentConfiguration" +
                "\n currentRealmPath:" + currentRealmPath +
                "\n targetRealmPath:" + targetRealmPath +
                "\n needToChangeRealmConfiguration:" + needToChangeRealmConfiguration +
                "\n isTargetRealmExists:" + isTargetRealmExists);

        if (needToChangeRealmConfiguration) {
            Log.d(TAG_TEST, "updateCurrentConfiguration setDefaultConfiguration");
            // Scheduled actions are read from the Realm that is still the default, which is the
            // previous file, so they can be written again into the user's file after the switch.
            // The HashSet drops entries as far as ScheduledAction's equals and hashCode treat them
            // as duplicates.
            Set<ScheduledAction> scheduledActions = new HashSet<>();

            for (String key : ScheduledActionKeys.ACTION_KEYS_RESTORE_NOTIFICATIONS) {
                // Only the last matching row per key is kept, and clearScheduledToProcess then
                // deletes every row for that user and key from the previous file.
                ScheduledAction scheduledAction = getScheduledActionToProcess(Utils.currentUser.getID(), key);
                if (scheduledAction != null) {
                    scheduledActions.add(scheduledAction);
                    clearScheduledToProcess(Utils.currentUser.getID(), key);
                }
            }

            // Rows stored without a user in the last 30 minutes are claimed for the current user.
            // Older unassigned rows are lost, because the clear that follows has no age filter.
            for (ScheduledAction scheduledAction : getRecentUnassignedScheduledActions()) {
                scheduledAction.setUserID(Utils.currentUser.getID());
                scheduledActions.add(scheduledAction);
            }
            clearUnassignedScheduledActions();

            // From here on, Realm.getDefaultInstance opens the per-user file, and RealmDBMigration
            // upgrades it if its schema is older.
            Realm.setDefaultConfiguration(getCurrentRealmConfiguration());

            // A backup is restored only into a missing file, so this call does not overwrite an
            // existing per-user database.
            if (!isTargetRealmExists && RealmMigration.isBackupExists()) {
                RealmMigration.restore();
            }

            // These are written after the restore, so the carried-over actions go into the
            // restored file rather than being replaced by the copy.
            for (ScheduledAction scheduledAction : scheduledActions) {
                saveScheduledActionToProcess(Utils.currentUser.getID(), scheduledAction);
            }
        }
    }

    /**
     * Used by clearSavedSession to point the default back at the shared initial file before
     * session rows are cleared.
     */
    private static void setRealmConfigurationToInitial() {
        Realm.setDefaultConfiguration(getInitialRealmConfiguration());
    }

    private static String fixRealmPath(String path) {
        return path.replace("user/0", "data");
    }

    /**
     * Both configurations share the schema version, migration and file name, and differ only in
     * directory: filesDir/parable_db_<userId> here versus filesDir itself.
     */
    private static RealmConfiguration getCurrentRealmConfiguration() {
        return new RealmConfiguration.Builder().schemaVersion(SCHEMA_VERSION).migration(new RealmDBMigration()).directory(getInternalRealmPath()).name(REALM_FILE_NAME).build();
    }

    public static RealmConfiguration getInitialRealmConfiguration() {
        return new RealmConfiguration.Builder().schemaVersion(SCHEMA_VERSION).migration(new RealmDBMigration()).directory(getInternalInitialRealmPath()).name(REALM_FILE_NAME).build();
    }

    private static byte[] convertStringToBase64(String stringToConvert) {
        byte[] bytes = Base64.encode(stringToConvert.getBytes(), Base64.DEFAULT);
        byte[] newBytes = new byte[64];
        System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
        return newBytes;
    }

    /**
     * Requires HealogramApplication.context and Utils.currentUser to be set; for example, user 42
     * maps to <filesDir>/parable_db_42.
     */
    public static File getInternalRealmPath() {
        return new File(HealogramApplication.context.getFilesDir() + File.separator + "parable_db_" + Utils.currentUser.getID());
    }

    public static File getInternalInitialRealmPath() {
        return HealogramApplication.context.getFilesDir();
    }

    /**
     * The existence check runs inside the same transaction as the insert, so an email that is
     * already stored is not added a second time.
     */
    public static void saveEnteredEmail(String enteredEmail) {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            if (!isEnteredEmailAlreadyInRealm(realm, enteredEmail)) {
                realm.createObject(EnteredEmailRealmModel.class).setEmail(enteredEmail);
            }
        });
    }

    private static boolean isEnteredEmailAlreadyInRealm(Realm realm, String enteredEmail) {
        return realm.where(EnteredEmailRealmModel.class).equalTo("email", enteredEmail).findFirst() != null;
    }

    /**
     * Returns an empty list, not null, when no email has been saved.
     */
    public static List<String> getEnteredEmails() {
        List<String> result = new ArrayList<>();
        RealmResults<EnteredEmailRealmModel> realmModels = Realm.getDefaultInstance().where(EnteredEmailRealmModel.class).findAll();
        if (realmModels != null) {
            for (EnteredEmailRealmModel realmModel : realmModels) {
                result.add(realmModel.getEmail());
            }
        }
        return result;
    }

    /**
     * A missing storedTime is set to the current time on the passed object before saving. That
     * lets the row fall inside the 30-minute window of getRecentUnassignedScheduledActions.
     */
    public static void saveScheduledActionToProcess(Long userId, ScheduledAction scheduled) {
        Log.d("SCHEDULED_ACTION", "saveScheduledActionToProcess scheduled:" + scheduled.getAction());
        if (scheduled.getStoredTime() == null)
            scheduled.setStoredTime(new Date());

        Realm.getDefaultInstance().executeTransaction(realm -> realm.createObject(ScheduledActionRealmObject.class).create(realm, userId, scheduled));
    }

    /**
     * Returns a ScheduledAction built from the last row for this user and action, or null when
     * there is none; no rows are removed.
     */
    public static ScheduledAction getScheduledActionToProcess(long userId, String action) {
        Log.d("SCHEDULED_ACTION", "---------------------------------" + action);
        ScheduledAction scheduledAction = null;
        RealmResults<ScheduledActionRealmObject> result = Realm.getDefaultInstance().where(ScheduledActionRealmObject.class).equalTo("userID", userId).equalTo("action", action).findAll();
        Log.d("SCHEDULED_ACTION", "getScheduledActionToProcess results:" + result.size());

        if (result != null && !result.isEmpty()) {
            ScheduledActionRealmObject scheduledActionRealmObject = result.last();
            if (scheduledActionRealmObject != null) {
                scheduledAction = new ScheduledAction(scheduledActionRealmObject);
            }
        }
        if (scheduledAction == null) {
            Log.d("SCHEDULED_ACTION", "getScheduledActionToProcess " + "NO RESULT");
        } else {
            Log.d("SCHEDULED_ACTION", "getScheduledActionToProcess " + scheduledAction.getAction());
        }
        Log.d("SCHEDULED_ACTION", "---------------------------------");
        return scheduledAction;
    }

    /**
     * storedTime must be strictly later than the DateUtils.minutesAgo(30) cutoff, so a row stored
     * exactly at the cutoff is left out. Each match is copied into a new ScheduledAction.
     */
    public static ArrayList<ScheduledAction> getRecentUnassignedScheduledActions() {
        RealmResults<ScheduledActionRealmObject> result = Realm.getDefaultInstance().where(ScheduledActionRealmObject.class).isNull("userID").greaterThan("storedTime", DateUtils.minutesAgo(30)).findAll();

        ArrayList<ScheduledAction> scheduledActions = new ArrayList<>();

        for (ScheduledActionRealmObject scheduledActionRealmObject : result) {
            if (scheduledActionRealmObject != null) {
                scheduledActions.add(new ScheduledAction(scheduledActionRealmObject));
            }
        }

        return scheduledActions;
    }

    /**
     * Deletes every row without a userID, whatever its age.
     */
    public static void clearUnassignedScheduledActions() {
        Log.d("SCHEDULED_ACTION", "clearUnassignedScheduledActions");
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.where(ScheduledActionRealmObject.class).isNull("userID").findAll().deleteAllFromRealm();
        });
    }

    /**
     * Returns live RealmResults bound to the default instance on the calling thread, not copies.
     * They reflect later changes and can only be used on that thread.
     */
    public static RealmResults<ScheduledActionRealmObject> getScheduledActions(long userID) {
        return Realm.getDefaultInstance().where(ScheduledActionRealmObject.class).equalTo("userID", userID).findAll();
    }

    /**
     * Removes every row for the user and action key, not only the one that
     * getScheduledActionToProcess returns.
     */
    public static void clearScheduledToProcess(long userId, String actionKey) {
        Log.d("SCHEDULED_ACTION", "clearScheduledToProcess actionKey:" + actionKey);
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.where(ScheduledActionRealmObject.class).equalTo("userID", userId).equalTo("action", actionKey).findAll().deleteAllFromRealm();
        });
    }

    /**
     * Removes all of the user's scheduled action rows, whatever their action.
     */
    public static void clearScheduledActions(long userId) {
        Log.d("SCHEDULED_ACTION", "clearScheduledActions");
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.where(ScheduledActionRealmObject.class).equalTo("userID", userId).findAll().deleteAllFromRealm();
        });
    }

    /**
     * Finds the row by id and converts it with toQuestionSet, returning null when no row has that
     * id.
     */
    public static QuestionSet getQuestionSet(Long questionSetId) {
        QuestionSetRealmModel questionSetRealmModel = Realm.getDefaultInstance().where(QuestionSetRealmModel.class).equalTo("id", questionSetId).findFirst();
        if (questionSetRealmModel != null) {
            return questionSetRealmModel.toQuestionSet();
        } else {
            return null;
        }
    }

    /**
     * Builds the object directly from the JSON text inside a transaction. If Realm throws on the
     * JSON, executeTransaction cancels the transaction and rethrows.
     */
    public static void saveQuestionSet(String questionSetJson) {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.createObjectFromJson(QuestionSetRealmModel.class, questionSetJson);
        });
    }

    /**
     * Appends a new row on each call; getRegistrationInfo reads the last row of the results.
     */
    public static void saveRegistrationInfo(String registrationId, int registeredVersion) {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            RegistrationInfoRealmModel registrationInfoRealmModel = realm.createObject(RegistrationInfoRealmModel.class);
            registrationInfoRealmModel.setRegistrationId(registrationId);
            registrationInfoRealmModel.setRegisteredVersion(registeredVersion);
        });
    }

    /**
     * Keeps a single row by deleting all existing rows first, in a transaction separate from the
     * insert.
     */
    public static void saveToCheckinClassName(String className) {
        deleteToCheckinClassName();
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.createObject(ToCheckinClassNameRealmModel.class).setClassName(className);
        });
    }

    static void deleteToCheckinClassName() {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.where(ToCheckinClassNameRealmModel.class).findAll().deleteAllFromRealm();
        });
    }

    /**
     * Falls back to the caller's default when no class name has been saved.
     */
    public static String getToCheckinClassName(String defValueClassName) {
        ToCheckinClassNameRealmModel toCheckinClassNameRealmModel = Realm.getDefaultInstance().where(ToCheckinClassNameRealmModel.class).findFirst();
        if (toCheckinClassNameRealmModel != null) {
            return toCheckinClassNameRealmModel.getClassName();
        } else {
            return defValueClassName;
        }
    }

    /**
     * Uses the same delete-then-insert pattern as saveToCheckinClassName, leaving one stored ETag.
     */
    public static void saveCheckinsEtag(String etag) {
        deleteCheckinsEtag();
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.createObject(CheckinsEtagRealmModel.class).setEtag(etag);
        });
    }

    static void deleteCheckinsEtag() {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.where(CheckinsEtagRealmModel.class).findAll().deleteAllFromRealm();
        });
    }

    /**
     * Returns null when no ETag is stored.
     */
    public static String getCheckinsEtag() {
        CheckinsEtagRealmModel checkinsEtagRealmModel = Realm.getDefaultInstance().where(CheckinsEtagRealmModel.class).findFirst();
        if (checkinsEtagRealmModel != null) {
            return checkinsEtagRealmModel.getEtag();
        } else {
            return null;
        }
    }

    /**
     * Replaces the stored patients-and-cases ETag the same way saveCheckinsEtag does.
     */
    public static void savePatientsAndCasesEtag(String etag) {
        deletePatientsAndCasesEtag();
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.createObject(PatientsAndCasesEtagRealmModel.class).setEtag(etag);
        });
    }

    static void deletePatientsAndCasesEtag() {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.where(PatientsAndCasesEtagRealmModel.class).findAll().deleteAllFromRealm();
        });
    }

    public static String getPatientsAndCasesEtag() {
        PatientsAndCasesEtagRealmModel patientsAndCasesEtagRealmModel = Realm.getDefaultInstance().where(PatientsAndCasesEtagRealmModel.class).findFirst();
        if (patientsAndCasesEtagRealmModel != null) {
            return patientsAndCasesEtagRealmModel.getEtag();
        } else {
            return null;
        }
    }

    /**
     * Returns the managed row itself, tied to the default instance and its thread, or null when no
     * row exists.
     */
    public static RegistrationInfoRealmModel getRegistrationInfo() {
        RealmResults<RegistrationInfoRealmModel> result = Realm.getDefaultInstance().where(RegistrationInfoRealmModel.class).findAll();
        if (result == null || result.isEmpty()) return null;
        return result.last();
    }

    /**
     * Appends rather than replaces; getPatientId returns the last row's value.
     */
    public static void savePatientId(String patientIdOrToken) {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.createObject(PatientIdRealmModel.class).setPatientId(patientIdOrToken);
        });
    }

    public static String getPatientId() {
        RealmResults<PatientIdRealmModel> result = Realm.getDefaultInstance().where(PatientIdRealmModel.class).findAll();
        if (result != null && !result.isEmpty()) {
            PatientIdRealmModel patientIdRealmModel = result.last();
            if (patientIdRealmModel != null)
                return patientIdRealmModel.getPatientId();
        }
        return null;
    }

    /**
     * Reads the first row found for the key; a key with no row counts as not completed.
     */
    public static boolean isTutorialCompleted(String tutorialStatusKey) {
        TutorialRealmModel tutorialRealmModel = Realm.getDefaultInstance().where(TutorialRealmModel.class).equalTo("key", tutorialStatusKey).findFirst();
        if (tutorialRealmModel != null) {
            return tutorialRealmModel.isStatus();
        }
        return false;
    }

    /**
     * Creates a new row on each call and leaves earlier rows for the same key untouched.
     */
    public static void setTutorialCompleted(String tutorialStatusKey, boolean tutorialCompleted) {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            TutorialRealmModel tutorialRealmModel = realm.createObject(TutorialRealmModel.class);
            tutorialRealmModel.setKey(tutorialStatusKey);
            tutorialRealmModel.setStatus(tutorialCompleted);
        });
    }

    /**
     * Appends a row; isUpdateAlertTime reads the last row and returns false when there are none.
     */
    public static void changeUpdateAlertTime(boolean updateAlertTime) {
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.createObject(UpdateAlertTimeRealmModel.class).setUpdateAlertTime(updateAlertTime);
        });
    }

    public static boolean isUpdateAlertTime() {
        RealmResults<UpdateAlertTimeRealmModel> result = Realm.getDefaultInstance().where(UpdateAlertTimeRealmModel.class).findAll();
        if (result != null && !result.isEmpty()) {
            UpdateAlertTimeRealmModel updateAlertTimeRealmModel = result.last();
            if (updateAlertTimeRealmModel != null)
                return updateAlertTimeRealmModel.isUpdateAlertTime();
        }
        return false;
    }

    /**
     * The session methods below only forward to SessionRealmUtils.
     */
    public static void saveSession(SessionUser sessionUser, Session session) {
        SessionRealmUtils.saveSession(sessionUser, session);
    }

    public static void deleteSessionUsers() {
        SessionRealmUtils.deleteSessionUsers();
    }

    public static void deleteSessions() {
        SessionRealmUtils.deleteSessions();
    }

    public static Session getSession() {
        return SessionRealmUtils.getSession();
    }

    public static SessionUser getSessionUser() {
        return SessionRealmUtils.getSessionUser();
    }

    public static void updateSavedSessionForCurrentUser(String authToken, long expiresAt) {
        Log.d(TAG_TEST, "updateSavedSessionForCurrentUser");
        SessionRealmUtils.updateSavedSessionForCurrentUser(authToken, expiresAt);
    }

    public static SessionForCurrentUserRealmModel getSessionForCurrentUser() {
        return SessionRealmUtils.getSessionForCurrentUser();
    }

    /**
     * The default is switched to the initial file first, so the clearing below runs in that file
     * rather than in the user's. The next updateCurrentConfiguration then finds a differing path
     * and switches back to the user's file.
     */
    public static void clearSavedSession() {
        Log.i("SESSION", "Clearing saved session");
        setRealmConfigurationToInitial();
        SessionRealmUtils.clearSavedSession();
    }

    /**
     * The row's contents come from the ScheduledAction through
     * NotifyScheduledActionRealmObject.create.
     */
    public static void saveNotifyForUserID(ScheduledAction scheduledAction) {
        Realm.getDefaultInstance().executeTransaction(realm -> realm.createObject(NotifyScheduledActionRealmObject.class).create(realm, scheduledAction));
    }

    /**
     * Deletes every notify row with this user id.
     */
    public static void deleteNotifyForUserID(long userID) {
        Realm.getDefaultInstance().executeTransaction(realm -> realm.where(NotifyScheduledActionRealmObject.class).equalTo("userID", userID).findAll().deleteAllFromRealm());
    }

    /**
     * Copies the last notify row for the user into a ScheduledAction, or returns null when there
     * is none.
     */
    public static ScheduledAction getNotifyForUser(Long userID) {
        ScheduledAction scheduledAction = null;
        RealmResults<NotifyScheduledActionRealmObject> result = Realm.getDefaultInstance().where(NotifyScheduledActionRealmObject.class).equalTo("userID", userID).findAll();
        if (result != null && !result.isEmpty()) {
            NotifyScheduledActionRealmObject scheduledActionRealmObject = result.last();
            if (scheduledActionRealmObject != null) {
                scheduledAction = new ScheduledAction(scheduledActionRealmObject);
            }
        }
        return scheduledAction;
    }
}
