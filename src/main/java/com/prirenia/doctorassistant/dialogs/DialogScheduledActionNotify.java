/*
 * Shows a full-screen notice for a scheduled action, which the user can close with back or an
 * outside tap. Tapping the message either starts the case's check-in at once or, when the caller
 * passes needsToGoBack, first goes back to a list or case screen. That path saves the action as a
 * pending check-in start in StateManager, finishes the screen named by
 * HomeActivity.currentActivity, and moves that marker to the screen found underneath. It relies on
 * static activity references kept by those classes.
 */
package com.prirenia.doctorassistant.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.BaseActivity;
import com.prirenia.doctorassistant.activities.CaseListActivity;
import com.prirenia.doctorassistant.activities.CaseNotesActivity;
import com.prirenia.doctorassistant.activities.CheckinHistoryActivity;
import com.prirenia.doctorassistant.activities.GalleryActivity;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.activities.PatientListActivity;
import com.prirenia.doctorassistant.activities.SettingsActivity;
import com.prirenia.doctorassistant.activities.SingleCaseActivity;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.managers.StateManager;
import com.prirenia.doctorassistant.model.ScheduledAction;
import com.prirenia.doctorassistant.utils.LocalBroadcastUtils;
import com.prirenia.doctorassistant.utils.Utils;

public class DialogScheduledActionNotify extends Dialog {

    private ScheduledAction scheduledAction;
    private boolean needsToGoBack;

    public DialogScheduledActionNotify(Context context, boolean needsToGoBack, ScheduledAction scheduledAction) {
        super(context, R.style.scheduled_action_notify_dialog_theme);
        this.needsToGoBack = needsToGoBack;
        this.scheduledAction = scheduledAction;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Stretches the window across the full screen each time the dialog starts.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().getAttributes().gravity = Gravity.CENTER_VERTICAL;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_scheduled_action_notify);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        findViewById(R.id.viewMessage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needsToGoBack) goBackAndReprocess();
                else startCheckin();
                dismiss();
            }
        });
    }

    private void startCheckin() {
        // The case ID is sent as a string in a local broadcast; the component that receives it
        // performs the actual start.
        LocalBroadcastUtils.broadcastStartCheckin(String.valueOf(scheduledAction.getCaseId()));
    }

    private void goBackAndReprocess() {
        CaseNotesActivity.stopRefreshCaseNode = true;
        BaseActivity activity = null;
        String previousActivity = null;
        // The screens are checked in a fixed order, so an open SingleCaseActivity wins over
        // CaseListActivity, which wins over PatientListActivity.
        if (SingleCaseActivity.singleCaseActivity != null) {
            activity = SingleCaseActivity.singleCaseActivity;
            previousActivity = "SingleCaseActivity";
        } else if (CaseListActivity.caseListActivity != null) {
            activity = CaseListActivity.caseListActivity;
            previousActivity = "CaseListActivity";
        } else if (PatientListActivity.patientListActivity != null) {
            activity = PatientListActivity.patientListActivity;
            previousActivity = "PatientListActivity";
        }
        // If none of these screens is found, no action is saved, yet the switch below still
        // finishes the current screen and sets the marker to null.
        if (activity != null) {
            scheduledAction.setAction("checkin_start");
            StateManager.getInstance().saveNotificationAction(scheduledAction);
        }
        // The null check is needed because a switch on a null String throws NullPointerException;
        // names not listed below change nothing. Example: with the marker at GalleryActivity and
        // only CaseListActivity open, the action is saved, gallery entries are cleared for the
        // current user, GalleryActivity finishes and the marker becomes CaseListActivity.
        if (HomeActivity.currentActivity != null) switch (HomeActivity.currentActivity) {
            case "SettingsActivity":
                SettingsActivity.settingsActivity.finish();
                HomeActivity.currentActivity = previousActivity;
                break;
            case "CheckinHistoryActivity":
                CheckinHistoryActivity.checkinHistoryActivity.finish();
                HomeActivity.currentActivity = previousActivity;
                break;
            case "CaseNotesActivity":
                RealmUtils.clearScheduledToProcess(
                        Utils.currentUser.getID(),
                        "case_notes");
                CaseNotesActivity.caseNotesActivity.finish();
                HomeActivity.currentActivity = previousActivity;
                break;
            case "GalleryActivity":
                RealmUtils.clearScheduledToProcess(
                        Utils.currentUser.getID(),
                        "gallery");
                GalleryActivity.galleryActivity.finish();
                HomeActivity.currentActivity = previousActivity;
                break;
        }
    }
}
