/*
 * Saves and replays navigation state as scheduled actions stored per user through RealmUtils, so
 * that screens can be reopened in order. The saveState overloads build a ScheduledAction for a
 * patient or case, with an optional sub-view and reference, and store it with a timestamp. They do
 * nothing while a restore started less than 15 seconds ago is running.
 * processStoredScheduledAction picks the action types the current activity handles, in priority
 * order, and runs the first stored action that should be processed. For an unfinished check-in, a
 * progress dialog waits 3 seconds for a possible cancel, then restoreCheckin stores the whole
 * chain of patient, case and check-in step actions and replays the first. One shared instance
 * holds the restore timestamp, the dialog and the cancel flag.
 */
package com.prirenia.doctorassistant.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.google.gson.JsonSyntaxException;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.errors.CheckinRestoreError;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.Checkin;
import com.prirenia.doctorassistant.model.Patient;
import com.prirenia.doctorassistant.model.ScheduledAction;
import com.prirenia.doctorassistant.model.media.PhotoFile;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class StateManager {

    public static final String INTENT_KEY_FROM_LOGIN = "FROM_LOGIN";
    /**
     * Action type whose stored action clearState removes for the current user.
     */
    public static final String ACTION_KEY = "state_restore";
    public static final String INTENT_KEY_STATE_RESTORE = "STATE_RESTORE";
    /**
     * Only INTENT_KEY_STATE_RESTORE is read in this class, by isStateRestore.
     */
    public static final String INTENT_MID_USAGE_HOME_ACTIVITY_RECOVERY = "ATTEMPT_HOME_ACTIVITY_RECOVERY";

    // Order of items in SCHEDULED_ACTION_TYPES_* array dictate priority in which stored scheduled actions are processed

    private static final String[] SCHEDULED_ACTION_TYPES_NOTIFICATIONS = new String[] {
            "checkin_reminder"
    };
    /**
     * getScheduledActionTypes selects one of these arrays by the activity's simple class name, and
     * a stored action whose type is not in that array is not processed by that activity's call.
     */
    private static final String[] SCHEDULED_ACTION_TYPES_PATIENT_LIST = new String[] {
            "patient",
            "checkin_reminder",
            "case",
            "case_notes",
            "gallery"
    };
    private static final String[] SCHEDULED_ACTION_TYPES_CASE_LIST = new String[] {
            "case",
            "checkin",
            "checkin_start",
            "checkin_reminder"
    };
    private static final String[] SCHEDULED_ACTION_TYPES_CASE = new String[] {
            "case_notes",
            "gallery",
            "checkin",
            "checkin_start",
            "checkin_reminder"
    };
    private static final String[] SCHEDULED_ACTION_TYPES_CHECKIN_CAMERA = new String[] {
            "checkin_supporting_media",
            "checkin_form"
    };
    private static final String[] SCHEDULED_ACTION_TYPES_CHECKIN_SUPPORTING_MEDIA = new String[] {
            "checkin_form"
    };

    /**
     * Start time of the current state restore, or null when none is running. It is volatile so
     * that a write made on one thread is seen by isRestoringState on another.
     */
    private volatile Date restoringStateTimestamp = null;

    /**
     * Processes the first stored scheduled action for the activity that should be processed
     * and returns whether it was processed.
     */
    public static boolean processStoredScheduledAction(Activity activity, long userID, HealoSQLiteHelper db) {
        // Passes false, so this overload never checks for or resumes an unfinished check-in.
        return processStoredScheduledAction(activity, userID, db, false);
    }

    /**
     * Processes the first stored scheduled action for the activity that should be processed
     * and returns whether it was processed. If checkForCheckinRestore is true and an unfinished
     * check-in exists, restores that check-in instead and returns true.
     */
    public static boolean processStoredScheduledAction(Activity activity, long userID, HealoSQLiteHelper db, boolean checkForCheckinRestore) {
        Log.d("restore_test_tag", "processStoredScheduledAction: " + activity.getClass().getSimpleName());

        if (checkForCheckinRestore) {
            // An unfinished check-in takes priority: the dialog path restores it after a delay,
            // and the caller is told an action was handled even though the restore has not yet
            // run.
            if (getInstance().hasCheckinToRestore(db)) {
                getInstance().restoreCheckinWithProgressDialog(activity, db);
                return true;
            }
            // With no check-in to resume, any leftover check-in step actions are dropped, so they
            // cannot reopen check-in screens when there is no current check-in.
            for (String actionType : ScheduledAction.CHECKIN_ACTION_TYPES) {
                RealmUtils.clearScheduledToProcess(userID, actionType);
            }
        }

        String[] scheduledActionTypes = getScheduledActionTypes(activity);
        boolean actionProcessed = false;

        // Types are tried in array order, and the first stored action whose shouldProcess passes
        // is run and its result returned, so at most one action runs per call.
        for (String actionType : scheduledActionTypes) {
            ScheduledAction scheduled = null;
            try {
                scheduled = RealmUtils.getScheduledActionToProcess(userID, actionType);
            } catch (JsonSyntaxException e) {
                Bugsnag.notify(e, Severity.WARNING);
                RealmUtils.clearScheduledToProcess(userID, actionType);
                continue;
            }

            if (scheduled != null) {
                try {

                    Log.d("restore_test_tag", "processStoredScheduledAction: " + activity.getClass().getSimpleName() + " scheduled.shouldProcess:" + scheduled.shouldProcess(db));

                    // When shouldProcess is false, the action stays stored and the loop moves on
                    // to the next type.
                    if (scheduled.shouldProcess(db)) {
                        // State-restore actions stay stored so they can be replayed; every other
                        // action runs once. Cleared before processing, so an action that process()
                        // stores again for the next screen (a case from the patient list) stays.
                        if (!scheduled.isStateRestore()) {
                            RealmUtils.clearScheduledToProcess(userID, actionType);
                        }
                        actionProcessed = scheduled.process(activity);

                        // Returns even when process reports false, so lower-priority types are not
                        // tried after a match.
                        return actionProcessed;
                    }
                } catch (Exception e) {
                    // Any failure while checking or running the action is reported and the action
                    // is cleared, then the next type is tried.
                    Bugsnag.notify(e, Severity.WARNING);
                    RealmUtils.clearScheduledToProcess(userID, actionType);
                }
            }
        }

        // Reached only when no stored action qualified, so the value is still false here.
        return actionProcessed;
    }

    private static String[] getScheduledActionTypes(Activity activity) {
        String[] scheduledActionTypes;

        // Matching on the simple name means a renamed activity or a subclass falls to the default
        // list, which holds only check-in reminders.
        switch (activity.getClass().getSimpleName()) {
            case "PatientListActivity":
                scheduledActionTypes = SCHEDULED_ACTION_TYPES_PATIENT_LIST;
                break;
            case "CaseListActivity":
                scheduledActionTypes = SCHEDULED_ACTION_TYPES_CASE_LIST;
                break;
            case "SingleCaseActivity":
                scheduledActionTypes = SCHEDULED_ACTION_TYPES_CASE;
                break;
            case "PhotoActivity": // Check-in
                scheduledActionTypes = ScheduledAction.CHECKIN_ACTION_TYPES;
                break;
            case "CameraActivity": // Check-in
                scheduledActionTypes = SCHEDULED_ACTION_TYPES_CHECKIN_CAMERA;
                break;
            case "SupportingMediaActivity": // Check-in
                scheduledActionTypes = SCHEDULED_ACTION_TYPES_CHECKIN_SUPPORTING_MEDIA;
                break;
            default:
                scheduledActionTypes = SCHEDULED_ACTION_TYPES_NOTIFICATIONS;
        }
        return scheduledActionTypes;
    }

    public boolean isStateRestore(Intent intent) {
        // The result is true only when the intent carries the STATE_RESTORE extra set to true, and
        // an intent without the extra gives false.
        return intent.getBooleanExtra(INTENT_KEY_STATE_RESTORE, false);
    }

    public void setStateRestoreInProgress() {
        Utils.logBreadcrumb("StateManager: State restore in progress");
        // Starts the 15-second window during which saveState and clearState do nothing, so screens
        // reopened during replay do not overwrite the state being restored.
        this.restoringStateTimestamp = new Date();
    }

    public void setStateRestoreComplete() {
        Utils.logBreadcrumb("StateManager: State restore complete");
        // Ends the window at once; without this call, the window still closes by itself 15 seconds
        // after it started.
        this.restoringStateTimestamp = null;
    }

    private boolean isRestoringState() {
        if (this.restoringStateTimestamp == null) {
            return false;
        }
        // Integer division truncates to whole seconds. A start 14.9 s ago gives 14, which is below
        // 15, so the restore is still running; 15.2 s gives 15, so the result is false.
        long elapsedTime = ((new Date()).getTime() - this.restoringStateTimestamp.getTime())/1000;
        long stateRestoreTimeout = 15; // seconds
        if (elapsedTime < stateRestoreTimeout) {
            return true;
        }
        return false;
    }

    //////////////////////////////
    // State Manager Singleton
    //////////////////////////////

    private StateManager() { }

    private static class SingletonHolder {
        /**
         * The holder class creates INSTANCE when getInstance first touches SingletonHolder, and
         * class initialisation runs only once, so exactly one instance exists.
         */
        private static final StateManager INSTANCE = new StateManager();
    }

    public static synchronized StateManager getInstance(){
        return StateManager.SingletonHolder.INSTANCE;
    }

    //////////////////////////////

    public void clearState() {
        // During a restore window the stored state is left untouched. Outside it, a logged-in user
        // is required, because getUserId reads Utils.currentUser.
        if (isRestoringState()) {
            return;
        }
        RealmUtils.clearScheduledToProcess(getUserId(), ACTION_KEY);
        Utils.logBreadcrumb("StateManager: State Cleared");
    }

    public void saveState(Patient patient) {
        // Skipped during a restore window; otherwise it stores a patient action for the logged-in
        // user, stamped with the current time.
        if (isRestoringState()) {
            return;
        }
        ScheduledAction scheduled = new ScheduledAction(patient, getUserId());
        saveScheduledAction(scheduled);
        Utils.logBreadcrumb("StateManager: State Saved - Patient - " + patient.getPatientID());
    }

    public void saveState(Case currentCase) {
        // The public Case overloads all end in saveState(long, String, String), with a missing
        // sub-view and reference passed as null.
        saveState(currentCase, null);
    }

    public void saveState(Case currentCase, String subView) {
        saveState(currentCase, subView, null);
    }

    public void saveState(long currentCaseID, String subView) {
        saveState(currentCaseID, subView, null);
    }

    private void saveState(Case currentCase, String subView, String reference) {
        // The case must be non-null, since only its ID is read.
        saveState(currentCase.getCaseID(), subView, reference);
    }

    public void saveState(long currentCaseID, String subView, String reference) {
        // Null subView or reference leaves the action's own defaults. For example, case 42 with
        // subView gallery logs "State Saved - Case - 42 - sub_view: gallery".
        if (isRestoringState()) {
            return;
        }
        ScheduledAction scheduled = new ScheduledAction(currentCaseID, getUserId());
        String stateDescription = "StateManager: State Saved - Case - " + currentCaseID;
        if (subView != null) {
            scheduled.setAction(subView);
            stateDescription += " - sub_view: " + subView;
        }
        if (reference != null) {
            scheduled.setReference(reference);
            stateDescription += " - reference: " + reference;
        }
        saveScheduledAction(scheduled);
        Utils.logBreadcrumb(stateDescription);
    }

    public void saveNotificationAction(ScheduledAction scheduledAction) {
        // Unlike saveState, this is not skipped during a restore window.
        saveScheduledAction(scheduledAction);
    }

    private void saveScheduledAction(ScheduledAction scheduled) {
        // Stamps the stored time first. The action is then stored under the logged-in user when
        // there is one, otherwise under the action's own user ID.
        scheduled.setStoredTime(new Date());
        if (Utils.currentUser != null) {
            RealmUtils.saveScheduledActionToProcess(getUserId(), scheduled);
        } else if (scheduled.getUserID() != null) {
            RealmUtils.saveScheduledActionToProcess(scheduled.getUserID(), scheduled);
        } else {
            RealmUtils.saveScheduledActionToProcess(getUserId(), scheduled);
        }
    }

    private Long getUserId() {
        // Dereferences Utils.currentUser, so callers need a logged-in user.
        return Utils.currentUser.getID();
    }

    public void recoverHomeActivity(Activity activity) {
        recoverHomeActivity(activity, null);
    }

    public void recoverHomeActivity(Activity activity, ScheduledAction storedAction) {
        Map<String, Boolean> stateDetails = new HashMap<>();
        stateDetails.put("HomeActivity.homeActivity = null", HomeActivity.homeActivity == null);
        stateDetails.put("HomeActivity.isLogin", HomeActivity.isLogin);
        // Recovers by logging the user out through Utils.logOut with the current auth token.
        Utils.logOut(activity, Utils.authToken, false, true);
    }

    ///////////////////////////////
    // Check-In State Restore Methods
    ///////////////////////////////

    private ProgressDialog restoringCheckinProgressDialog;
    /**
     * Set by cancelCheckinRestore and read once by the delayed restore task, which resets it and
     * skips the restore.
     */
    private volatile boolean cancelCheckinRestore;

    public boolean hasCheckinToRestore(HealoSQLiteHelper db) {
        Checkin unfinishedFromPreviousCheckin = db.getCurrentCheckin();
        // A current check-in whose case or patient can no longer be loaded is logged, reported and
        // marked as a failed restore, then treated as absent. Only check-ins with both links
        // intact count.
        if (unfinishedFromPreviousCheckin != null && (unfinishedFromPreviousCheckin.getCase(db) == null || unfinishedFromPreviousCheckin.getPatient(db) == null)) {
            HashMap<String, Serializable> info = unfinishedFromPreviousCheckin.getData();
            ActionLog.logAction(db, "checkin_restore_error", "checkin", unfinishedFromPreviousCheckin.getSyncToken(), info);
            Bugsnag.notify(new CheckinRestoreError(unfinishedFromPreviousCheckin));
            db.setCheckinRestoreFailed(unfinishedFromPreviousCheckin);
            unfinishedFromPreviousCheckin = null;
        }
        return unfinishedFromPreviousCheckin != null;
    }

    public void restoreCheckinWithProgressDialog(final Activity activity, final HealoSQLiteHelper db) {
        // Once the dialog is visible, it waits 3000 ms so the user can cancel, then disables
        // Cancel and restores the check-in.
        showRestoringCheckinDialog(activity, db, new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // restore after 3 seconds unless cancelled in the meantime
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelCheckinRestore) {
                            // The flag is reset here so that the next restore attempt is not
                            // skipped as well.
                            cancelCheckinRestore = false;
                            return;
                        }

                        if (restoringCheckinProgressDialog != null){
                            // Cancel is disabled once the restore starts, so its delete-and-clear
                            // handler cannot run against a restore already under way.
                            restoringCheckinProgressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
                        }

                        restoreCheckin(activity, db);
                    }
                }, 3000);
            }
        });
    }

    public void restoreCheckin(Activity activity, HealoSQLiteHelper db) {
        // The check-in is re-read here because it may have been deleted by a cancel during the
        // 3-second wait.
        Checkin unfinishedFromPreviousCheckin = db.getCurrentCheckin();
        if (unfinishedFromPreviousCheckin == null) {
            return;
        }

        // Old actions are cleared first, so nothing stored earlier outranks the rebuilt chain.
        RealmUtils.clearScheduledActions(Utils.currentUser.getID()); // Clearing old scheduled actions
        Patient patient = unfinishedFromPreviousCheckin.getPatient(db);
        Case currentCase = unfinishedFromPreviousCheckin.getCase(db);
        long userID = Utils.currentUser.getID();
        ArrayList<ScheduledAction> actions = new ArrayList<>();

        // Example: a smart-photo check-in with a valid photo, a form response and supporting media
        // enabled yields patient, case "checkin", "checkin_camera_smart_photo",
        // "checkin_supporting_media", then "checkin_form".
        ScheduledAction patientAction = new ScheduledAction(patient, userID);
        actions.add(patientAction);
        ScheduledAction caseAction = new ScheduledAction(currentCase, userID);
        caseAction.setAction("checkin");
        actions.add(caseAction);
        // The camera step is added only when the photo was not skipped and the patient allows
        // photos; its type follows the check-in's photo mode.
        if (!unfinishedFromPreviousCheckin.getIsSkipPhoto() && unfinishedFromPreviousCheckin.getPatient(db).photoAllowed()) {
            if (unfinishedFromPreviousCheckin.isSmartPhoto()) {
                ScheduledAction smartPhotoAction = new ScheduledAction(currentCase, userID);
                smartPhotoAction.setAction("checkin_camera_smart_photo");
                actions.add(smartPhotoAction);
            } else {
                ScheduledAction normalPhotoAction = new ScheduledAction(currentCase, userID);
                normalPhotoAction.setAction("checkin_camera_normal_photo");
                actions.add(normalPhotoAction);
            }
        }
        PhotoMedia photoMedia = db.getCurrentCheckinPhotoMedia();
        if (photoMedia != null) {
            PhotoFile photoFile = photoMedia.getPhotoFile();

            // Encrypt previously decrypted file upon check-in restore
            if (!photoMedia.isEncrypted() || photoFile.isDecryptedJpeg()) {
                try {
                    Utils.encryptFile(photoFile.getAbsoluteFile());
                    db.setPhotoMediaEncrypted(unfinishedFromPreviousCheckin.getCheckinId());
                } catch (Exception e) {
                    Bugsnag.notify(e, Severity.WARNING);
                }
            }

            if (photoFile.isValid() && Utils.preferences.isSupportingMediaEnabled()) {
                // Supporting media is re-entered only with a valid photo file, the preference
                // enabled and a saved form response.
                if (db.getCurrentCheckinPhotoMedia() != null && unfinishedFromPreviousCheckin.hasFormResponse()) {
                    ScheduledAction supportingMediaAction = new ScheduledAction(currentCase, userID);
                    supportingMediaAction.setAction("checkin_supporting_media");
                    actions.add(supportingMediaAction);
                }
            }
        }
        // A saved form response adds the form step as the last action.
        if (unfinishedFromPreviousCheckin.hasFormResponse()) {
            ScheduledAction formAction = new ScheduledAction(currentCase, userID);
            formAction.setAction("checkin_form");
            actions.add(formAction);
        }
        // All actions are stored before replay, so each later screen finds its own step waiting.
        for (ScheduledAction action : actions) {
            saveScheduledAction(action);
        }
        // Uses the overload without the check-in check, so this replay cannot open another restore
        // dialog.
        processStoredScheduledAction(activity, userID, db);
    }

    public void showRestoringCheckinDialog(Context context, final HealoSQLiteHelper db, DialogInterface.OnShowListener onShowListener) {
        // Requires a current check-in, since its patient's name is read for the message.
        final Checkin currentCheckin = db.getCurrentCheckin();
        final Patient patient = currentCheckin.getPatient(db);
        // Only one dialog is kept in the field, so any earlier one is dismissed first and dismiss
        // errors are ignored.
        if (restoringCheckinProgressDialog != null){
            try {
                restoringCheckinProgressDialog.dismiss();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        restoringCheckinProgressDialog = new ProgressDialog(context, R.style.AlertDialogTheme);
        // A back press cannot close the dialog; only the Cancel button or the 10-second timeout
        // below can.
        restoringCheckinProgressDialog.setCancelable(false);
        restoringCheckinProgressDialog.setTitle("Resuming Check-In");
        restoringCheckinProgressDialog.setMessage("Resuming in-progress check-in for " + patient.getName());
        restoringCheckinProgressDialog.setIndeterminate(true);
        if (onShowListener != null) {
            restoringCheckinProgressDialog.setOnShowListener(onShowListener);
        }
        // Cancel logs the action, closes the dialog and discards the check-in through
        // cancelCheckinRestore.
        restoringCheckinProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActionLog.logAction(db, "cancel", "checkin_restore", currentCheckin.getCheckinId());
                restoringCheckinProgressDialog.dismiss();
                cancelCheckinRestore(db);
            }
        });
        restoringCheckinProgressDialog.show();

        //setting a timeout of 10 seconds, then hiding loading dialog if its still showing
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(restoringCheckinProgressDialog != null && restoringCheckinProgressDialog.isShowing()){
                    try {
                        restoringCheckinProgressDialog.dismiss();
                    } catch (Exception e){
                        Log.e("RESTORE_CHECKIN", "Error hiding restoringCheckinProgressDialog");
                    }
                }
            }
        }, 10000);
    }

    public void cancelCheckinRestore(HealoSQLiteHelper db) {
        // Deletes the current check-in's photo media, its media and then its record, and clears
        // the user's stored actions. It then flags the pending delayed restore to skip, and it
        // needs a logged-in user.
        db.deleteCurrentCheckinPhotoMedia();
        db.deleteCurrentCheckinMedia();
        db.deleteCurrentCheckin();
        RealmUtils.clearScheduledActions(Utils.currentUser.getID());
        cancelCheckinRestore = true;
    }
}
