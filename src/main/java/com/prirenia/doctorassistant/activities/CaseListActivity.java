/*
 * Shows one patient's cases in a list and starts the screens that open a case, create a case or
 * begin a check-in. onCreate resolves the patient from intent extras, saved state, the previous
 * static value or a patient id stored in Realm, and sends the user to the patient list if none is
 * found. The case list is read from the SQLite helper into one ArrayList that the adapter shares,
 * and later refreshes clear and refill that same list. Opening a case or starting a check-in first
 * writes the chosen case into static Utils fields, which the next screen reads. The static patient
 * and caseListActivity fields expose this screen's state to other classes, and sync progress
 * arrives through the callback methods at the end.
 */
package com.prirenia.doctorassistant.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.adapters.CaseAdapter;
import com.prirenia.doctorassistant.asynctasks.SyncPatientCasesTask;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.dialogs.DialogNotify;
import com.prirenia.doctorassistant.dialogs.DialogNotifyCheckinRemindersScheduled;
import com.prirenia.doctorassistant.interfaces.AsyncResponse;
import com.prirenia.doctorassistant.interfaces.SyncProgressUpdateCallback;
import com.prirenia.doctorassistant.managers.StateManager;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.Patient;
import com.prirenia.doctorassistant.model.ScheduledAction;
import com.prirenia.doctorassistant.model.form.FormField;
import com.prirenia.doctorassistant.model.form.FormFieldResponse;
import com.prirenia.doctorassistant.model.form.QuestionSet;
import com.prirenia.doctorassistant.utils.CheckinUtils;
import com.prirenia.doctorassistant.utils.DialogUtils;
import com.prirenia.doctorassistant.utils.Utils;
import com.prirenia.doctorassistant.widgets.ParableNavDrawer;

import java.util.ArrayList;
import java.util.List;

public class CaseListActivity extends BaseActivity implements AsyncResponse,
        CaseAdapter.CaseClickListener, SyncPatientCasesTask.PatientCasesSyncCallback, SyncProgressUpdateCallback {
    /**
     * Keys for intent extras and the saved instance state; the launched-externally key is also put
     * on intents that start PatientListActivity.
     */
    private static final String BUNDLE_PATIENT = "PATIENT";
    private static final String BUNDLE_FROM_SEARCH_RESULTS = "from_search_results";
    private static final String BUNDLE_LAUNCHED_EXTERNALLY = "LAUNCHED_EXTERNALLY";

    /**
     * These views are null until ButterKnife.bind runs in onCreate, after setContentView.
     */
    @BindView(R.id.tv_patient_name) TextView tvPatientName;
    @BindView(R.id.tv_patient_desciption) TextView tvDescription;
    @BindView(R.id.rv_cases) RecyclerView rvCases;
    @BindView(R.id.btn_add_new_case) Button addNewCase;
    @BindView(R.id.btn_slide) Button btnSlide;
    @BindView(R.id.displayName) TextView tvDisplayName;
    @BindView(R.id.ll_content_container) LinearLayout flContentContainer;
    @BindView(R.id.btn_back) Button btnBack;
    @BindView(R.id.title) TextView tvToolbarTitle;
    @BindView(R.id.ll_patient_list_empty_for_patient) LinearLayout llPatientListEmptyForPatient;
    @BindView(R.id.pb_sync) ProgressBar progressbarSync;
    @BindView(R.id.tv_sync_message) TextView tvSyncMessage;

    /**
     * The cases list is the same instance the adapter and SyncPatientCasesTask receive, so every
     * refresh clears and refills it in place and then notifies the adapter.
     */
    public CaseAdapter adapter;
    public ArrayList<Case> cases;
    /**
     * Static, so it keeps its value across instances; onCreate relies on this when an intent has
     * no extras and there is no saved state.
     */
    public static Patient patient;
    /**
     * Set in onCreate once a patient is resolved; nothing here clears it.
     */
    public static Long patienIdOnCaseListActivity;
    private HealoSQLiteHelper db;
    private boolean fromSearchResults;
    private ParableNavDrawer parableNavDrawer;
    private Typeface tf;
    private ProgressDialog progressDialog;
    /**
     * True until the first onResume ends, so that onResume does not reload the list that onCreate
     * has just loaded.
     */
    private boolean firstLaunch = true;
    private String message;
    /**
     * These flags decide which branch processAsyncResponse and progressUpdate take; each is reset
     * to false once its response has been handled.
     */
    private boolean isLogOut = false;
    private boolean sendingRegID = false;
    /**
     * Static reference to the live instance; it is set in onCreate and tryHandleCheckin, cleared
     * on destroy, on confirmed logout and on back navigation, and startCheckin passes it to
     * Utils.startCheckinForm.
     */
    public static CaseListActivity caseListActivity;
    /**
     * Builds the intent for a known patient; fromSearchResults stops the on-demand case sync in
     * onCreate and the sync failure toast.
     */
    public static Intent getLaunchIntent(Context context, Patient patient,
			boolean fromSearchResults) {
		Intent i = new Intent(context, CaseListActivity.class);
		i.putExtra(CaseListActivity.BUNDLE_PATIENT, patient);
		i.putExtra(CaseListActivity.BUNDLE_FROM_SEARCH_RESULTS,
				fromSearchResults);
		return i;
	}

    /**
     * Builds the intent with no patient; because extras exist, onCreate sets patient to null from
     * the missing extra and then falls back to the Realm patient id.
     */
    public static Intent getLaunchIntent(Context context, boolean launchedExternally) {
        Intent i = new Intent(context, CaseListActivity.class);
        i.putExtra(CaseListActivity.BUNDLE_LAUNCHED_EXTERNALLY, launchedExternally);
        return i;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static reference so other classes do not reach this destroyed instance.
        caseListActivity = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base activity reports it is exiting to restore, none of the setup below runs
        // and patient may stay unresolved, which onResume checks for.
        if (isExitingToRestore()) {
            return;
        }
        this.firstLaunch = true;
        Intent intent = getIntent();
        if(intent.getExtras()!=null){
            // Whenever extras are present this overwrites the static patient, with null if the
            // extra is absent.
            patient = (Patient) intent
                    .getSerializableExtra(CaseListActivity.BUNDLE_PATIENT);
            fromSearchResults = intent.getBooleanExtra(
                    CaseListActivity.BUNDLE_FROM_SEARCH_RESULTS, false);
            message = intent.getStringExtra("MESSAGE");

            // if user pressed on a reminder notification, then we need to navigate to the single case
            // view and start the check-in process
            handleNavigateReminderCheckin();
        }

        // A saved patient takes precedence over the one read from the intent.
        if (savedInstanceState != null) {
            patient = (Patient) savedInstanceState
                    .getSerializable(BUNDLE_PATIENT);
        }

        db = HealoSQLiteHelper.getHelper(this);


        //if null,means restoring
        if(patient==null) {
            // The stored id is a string; a non-numeric value makes Long.valueOf throw, and that,
            // like any failure in getPatient, is reported to Bugsnag as a warning and leaves
            // patient null.
            String pId = RealmUtils.getPatientId();
            if(pId != null) {
                try {
                    patient = db.getPatient(Long.valueOf(pId));
                } catch (Exception pE) {
                    Bugsnag.notify(pE, Severity.WARNING);
                }
            }
        }
        if(patient!=null){
            patienIdOnCaseListActivity =  patient.getPatientID();
        }

        // No patient available: go to the patient list
        if (patient == null) {
            // With no patient this screen cannot render; if no PatientListActivity instance
            // exists, the new one is flagged as launched externally, and this activity finishes
            // before any layout is set.
            Intent patientListIntent = new Intent(this, PatientListActivity.class);
            if (PatientListActivity.patientListActivity == null)
                patientListIntent.putExtra(BUNDLE_LAUNCHED_EXTERNALLY, true);
            startActivity(patientListIntent);
            caseListActivity = null;
            finish();
            return;
        }
        caseListActivity = this;
        // Created once here; progressUpdate shows it and processAsyncResponse dismisses it.
        progressDialog = new ProgressDialog(this, 0);
        setContentView(R.layout.activity_case_list);
        ButterKnife.bind(this);
        initMenu();
        //Set font face
        tf = Utils.getFont(this);
        // Patient users get the drawer button and no add-case button; other users get a back
        // button, with add-case shown only when the preference allows it.
        if (Utils.currentUser.isPatient()) {
            btnSlide.setVisibility(View.VISIBLE);
            btnBack.setVisibility(View.GONE);
            tvToolbarTitle.setText(R.string.my_patient_profile);
            addNewCase.setVisibility(View.GONE);
        } else {
            btnSlide.setVisibility(View.GONE);
            btnBack.setVisibility(View.VISIBLE);
            tvToolbarTitle.setText(R.string.patient_profile);
            addNewCase.setVisibility(Utils.preferences.isShowAddCaseButton() ? View.VISIBLE : View.GONE);
        }

        String newCaseText = Utils.userPreferences.getNewCaseText();
        if (newCaseText != null) {
            addNewCase.setText(newCaseText);
        }

        tvPatientName.setTypeface(tf);
        tvDescription.setTypeface(tf);
        tvPatientName.setText(patient.getLastName() + ", " + patient.getFirstName());
        // Each "with" in the description becomes a line break, so "Fracture with swelling"
        // displays as "Fracture " and " swelling" on two lines.
        tvDescription.setText(patient.getDescription().replace("with", "\n"));

        // This list is handed to the adapter in initCaseList and to the sync task below, so both
        // hold the same list.
        cases = db.getCasesForPatient(patient.getPatientID(), Utils.currentUser.getID(), null, true);

        // don't sync case if the patient was viewed from search results
        if (!fromSearchResults && patient.isPatientSynced()) {
            loadUnsyncedCasesOnDemand();
        }

        // The empty-state panel is only chosen for patient users; for other users the layout's
        // default visibility stands.
        if (Utils.currentUser.isPatient()) {
            if (cases.isEmpty()) {
                llPatientListEmptyForPatient.setVisibility(View.VISIBLE);
                flContentContainer.setVisibility(View.GONE);
            } else {
                llPatientListEmptyForPatient.setVisibility(View.GONE);
                flContentContainer.setVisibility(View.VISIBLE);
            }
        }
        initCaseList();
        // An "OPEN_CASE" message opens SingleCaseActivity directly, using whatever case is already
        // stored in the Utils fields.
        if ("OPEN_CASE".equals(message)) {
            startActivity(SingleCaseActivity.getLaunchIntent(this));
            overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
        }

        // Also registers this instance as current and reloads the list when returning from
        // AdditionalCommentsActivity.
        tryHandleCheckin();
        setSyncProgressUpdateCallback(this);
    }

    /**
     * The drawer is built only for patient users, the only users who see btnSlide, whose handler
     * calls toggleDrawer on it.
     */
    private void initMenu() {
        tvDisplayName.setText(Utils.getDisplayNameUser());
        if (Utils.currentUser.isPatient()) {
            parableNavDrawer = new ParableNavDrawer(this)
                    .withEventHandler(new ParableNavDrawer.EventHandler() {
                        @Override
                        public void onLogoutClicked() {
                            logOut();
                        }

                        @Override
                        public void onSettingsClicked() {
                            openSettingsActivity();
                        }
                    })
                    .withShowAddPatientButton(false)
                    .withShowSyncButton(false);
            parableNavDrawer.init();
        }
    }

    private void initCaseList() {
        adapter = new CaseAdapter(this, cases, this);
        rvCases.setAdapter(adapter);

        // This manager is used only to read the divider orientation; the RecyclerView gets its own
        // LinearLayoutManager, and both default to vertical.
        LinearLayoutManager manager = new LinearLayoutManager(this);
        rvCases.setLayoutManager(new LinearLayoutManager(this));
        rvCases.addItemDecoration(new DividerItemDecoration(rvCases.getContext(), manager.getOrientation()));
    }

    @OnClick(R.id.btn_slide)
    public void slideButtonPressed() {
        this.parableNavDrawer.toggleDrawer();
    }

    @OnClick(R.id.btn_add_new_case)
    public void addNewCasePressed() {
        // Pauses sync for the UI before the case creation form opens.
        SyncManager.getInstance().pauseAllForUI(10);
        startActivity(FormActivity.getCaseCreationFormIntent(this, patient.getPatientID(), 0));
        overridePendingTransition(R.anim.slider_in_right,
                R.anim.slider_out_left);
    }

    @Override
    public void onCaseClick(Case kase) {
        SyncManager.getInstance().pauseAllForUI(10);
        Log.d("OVERLAY_PROBLEM", "CaseListActivity onCaseClick SET Utils.caseId:" + kase.getCaseID());
        Utils.caseId = kase.getCaseID();
        Utils.caseTitle = kase.getTitle();
        Utils.caseSubTitle = kase.getSubTitle();
        Utils.questionSetId = kase.getQuestionSetID();
        Intent intent = SingleCaseActivity.getLaunchIntent(this, "FROM_LIST_CASE");
        startActivity(intent);
        overridePendingTransition(R.anim.slider_in_right, android.R.anim.fade_out);

    }

    @Override
    public void onCaseAddClick(Case theCase) {
        // A check-in needs the case's question set on the device; until it has been downloaded the
        // user sees a sync-in-progress alert.
        if (theCase.isQuestionSetDownloaded()) {
            checkRecentCheckin(theCase);
        } else {
            DialogUtils.showSyncInProgressAlertMessage(this);
        }
    }

    @Override
    protected void onCasesUpdatedBroadcast(String[] caseIds) {
        // Reloads at most once per broadcast: the first id that matches a listed case triggers the
        // reload, and the break skips the remaining ids.
        Log.d("CaseListActivity","onCasesUpdatedBroadcast "+ caseIds.toString());

        for (String caseId : caseIds) {
            if (caseIsPartOfList(caseId)) {
                Log.d("CaseListActivity","onCasesUpdatedBroadcast reloading");
                reloadCaseList();
                break;
            }
        }
    }

    /**
     * Linear search using isSameCase; returns the first match, or null when no listed case
     * matches.
     */
    private Case getCaseFromList(String caseId) {
        Case result = null;
        for (Case theCase : this.cases) {
            if (theCase.isSameCase(caseId)) {
                result = theCase;
                break;
            }
        }
        return result;
    }

    private boolean caseIsPartOfList(String caseId) {
        Case theCase = getCaseFromList(caseId);
        return theCase != null;
    }


    /**
     * Check if the user recently did a check-in for the case and prompt to continue if they
     * already did recently.
     *
     * @param kase A case associated with a patient
     */
    private void checkRecentCheckin(final Case kase) {
        // If a new check-in is not allowed yet, the dialog's right button starts one anyway and
        // the left button does nothing.
        if (CheckinUtils.canCreateCheckin(kase)) {
            startCheckin(kase);
        } else {
            showStartCheckinDialog(kase);
        }
    }

    private void showStartCheckinDialog(final Case kase) {
        DialogUtils.showStartCheckinDialog(this, new DialogNotify.NotifyCallBack() {
            @Override
            public void btnRightCallBack() {
                startCheckin(kase);
            }

            @Override
            public void btnLeftCallBack() {
            }

        });
    }

    /**
     * Sets the Utils case fields and inserts a base check-in row, then takes one of three paths:
     * the agreement screen when a signature is needed, the photo screen when photos are allowed,
     * or the question set form.
     */
    private void startCheckin(Case kase){

        Log.d("OVERLAY_PROBLEM","CaseListActivity startCheckin SET Utils.caseId:"+ kase.getCaseID());

        Utils.caseId = kase.getCaseID();
        Utils.caseTitle = kase.getTitle();
        Utils.caseSubTitle = kase.getSubTitle();
        Utils.questionSetId = kase.getQuestionSetID();

        db.insertNewBaseCheckin();

        // With consent enabled the patient is re-read from the database, so promptForSignature and
        // photoAllowed use the stored values rather than the copy passed in the intent.
        if (Utils.consentEnabled) {
            patient = db.getPatient(patient.getPatientID());
        }

        if (patient.promptForSignature()) {
            RealmUtils.saveToCheckinClassName("CaseListActivity");
            startActivity(AgreementActivity.getLaunchIntent(this));
            overridePendingTransition(R.anim.slider_in_right, android.R.anim.fade_out);
        } else {

            RealmUtils.saveToCheckinClassName("CaseListActivity");
            HomeActivity.isEnCrypPhotoFile = false;
            // The measurement question starts on only when photos are off, and is then forced on
            // below if the form has a surface area field.
            Utils.shouldDisplayMeasurementQuestion = !patient.photoAllowed(); //If hidden Photo then use for measurements
            if (patient.photoAllowed()) {
                startActivity(PhotoActivity.getLaunchIntent(this));
            } else {
                final QuestionSet questionSet = Utils.getQuestionSetFromCache(kase.getQuestionSetID());
                // If the question set is not in the cache, no activity is started, although the
                // transition below is still applied.
                if (questionSet != null) {
                    FormField field = questionSet.getForm().getSurfaceAreaField();
                    if (field != null) {
                        Utils.shouldDisplayMeasurementQuestion = true;
                        FormFieldResponse response = new FormFieldResponse(field);
                        db.insertCurrentCheckinPreFormFieldResponse(response);
                    } else {
                        db.clearCurrentCheckinPreFormResponse();
                    }
                    Utils.startCheckinForm(caseListActivity, questionSet.getForm(), AdditionalCommentsActivity.class, true);
                }
            }
            overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
        }
    }

    @Override
    protected void onStart() {
        Utils.logBreadcrumb("Activity Start: CaseListActivity - " + patient.getPatientID());
        super.onStart();
        ActionLog.logAction(db, "view", "patient",
                String.valueOf(patient.getPatientID()));
    }

    @Override
    protected void onResume() {
        // Guards the case where onCreate returned early before a patient was resolved.
        if(patient==null) return;
        Utils.setCurrentActivity(this);
        Utils.logBreadcrumb("Activity Resume: CaseListActivity - " + patient.getPatientID());
        super.onResume();

        // FROM_LOGIN forces full processing of the stored scheduled action once; removing the
        // extra means later resumes of the same intent pass false.
        boolean forceFull = getIntent().getBooleanExtra("FROM_LOGIN", false);
        if (forceFull) {
            // we don't need to check this on the next onResume
            getIntent().removeExtra("FROM_LOGIN");
        }

        StateManager.processStoredScheduledAction(this, Utils.currentUser.getID(), db, forceFull);
        StateManager.getInstance().saveState(patient);

        // only do this if this isn't the first time opening the activity
        if (!firstLaunch) {
            reloadCaseList();
        }
        firstLaunch = false;
    }

    /**
     * Builds one new scheduled check-in reminder per activated case and shows them all in a single
     * dialog with a transparent window background.
     */
    private void showCheckinRemindersScheduledDialog(List<Case> activatedCases) {

        ArrayList<ScheduledAction> scheduledActions = new ArrayList<ScheduledAction>();
        for (Case theCase : activatedCases) {
            scheduledActions.add(theCase.getNewScheduledCheckinReminder());
        }

        DialogNotifyCheckinRemindersScheduled dialog = new DialogNotifyCheckinRemindersScheduled(this, db, scheduledActions);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * If the user pressed on a reminder notification, then we need to navigate to the single case
     * view and start the check-in process.
     */
    private void handleNavigateReminderCheckin() {
        // getExtras is non-null here because onCreate calls this only inside its extras check.
        ScheduledAction reminder = (ScheduledAction) getIntent().getExtras().getSerializable("REMINDER_CHECKIN");
        if (reminder != null) {
            Log.d("OVERLAY_PROBLEM","CaseListActivity handleNavigateReminderCheckin SET Utils.caseId:"+ reminder.getCaseId());

            Utils.caseId = reminder.getCaseId();
            Utils.caseTitle = reminder.getTitle();
            Utils.caseSubTitle = reminder.getSubTitle();
            Utils.questionSetId = reminder.getQuestionSetID();
            Intent intent = SingleCaseActivity.getLaunchIntent(this, "FROM_LIST_CASE", "REMINDE_SAVE");
            startActivity(intent);
            overridePendingTransition(R.anim.slider_in_right, android.R.anim.fade_out);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the patient so that onCreate's saved-state branch can restore it.
        savedInstanceState.putSerializable(BUNDLE_PATIENT, patient);
    }

    private void logOut() {
        // Only the right-hand confirm button logs out; it sets isLogOut first so the responses
        // that follow take the logout branches.
        DialogUtils.showLogoutDialog(this, new DialogNotify.NotifyCallBack() {
            @Override
            public void btnRightCallBack() {
                isLogOut = true;
                caseListActivity=null;
                Utils.logOut(CaseListActivity.this, Utils.authToken);
            }

            @Override
            public void btnLeftCallBack() {
            }
        });
    }

    private void openSettingsActivity() {
        Intent i = SettingsActivity.getLaunchIntent(this);
        startActivity(i);
        overridePendingTransition(R.anim.slider_in_right,
                R.anim.slider_out_left);
    }

    @Override
    public void processAsyncResponse(String output, int statusCode,
                                     String heading, Bundle data) {
        if (progressDialog != null)
            progressDialog.dismiss();
        if (statusCode != 200) {
            if (isLogOut) {
                DialogUtils.showLogoutAlertMessage(this);
                isLogOut = false;
            } else {
                if (sendingRegID) {
                    Log.i("RegID", output);
                    sendingRegID = false;
                } else {
                    Log.i("error output", output);
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.toast_layout,
                            (ViewGroup) findViewById(R.id.toast_layout_root));
                    Utils.showToast(this, getString(R.string.no_cases_found),
                            layout);
                }
            }

        } else {
            if (isLogOut) {
                isLogOut = false;
                Intent i = new Intent(this, HomeActivity.class);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.slider_in_left,
                        R.anim.slider_out_right);
            } else {
                if (sendingRegID) {
                    Log.i("RegID", output);
                    sendingRegID = false;
                }
            }

        }
    }

    @Override
    public void progressUpdate(int progressCode, String percentageComp) {

        // The dialog message is empty unless a logout is in progress, and the dialog is not shown
        // at all while a registration id is being sent.
        String message = "";
        if (isLogOut) {
            message = "Logging Out ...";
        }
        if (progressDialog != null && !sendingRegID) {
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Re-reads the cases without the patient-user reminder check that reloadCaseList runs.
     */
    public void updateList() {
        ArrayList<Case> resultCases = db.getCasesForPatient(
                patient.getPatientID(), Utils.currentUser.getID(), null, true);
        cases.clear();
        cases.addAll(resultCases);
        adapter.notifyDataSetChanged();
    }

    /**
     * Re-reads both the patient and the cases by id; Long.parseLong throws on a non-numeric id,
     * and the description here is shown without the line-break replacement onCreate applies.
     */
    public void updateAllPatientAndCase(String patientID) {
        patient=db.getPatient(Long.parseLong(patientID));
        ArrayList<Case> resultCases = db.getCasesForPatient(
                patient.getPatientID(), Utils.currentUser.getID(), null, true);
        cases.clear();
        cases.addAll(resultCases);
        adapter.notifyDataSetChanged();
        tvDescription.setText(patient.getDescription());
    }

    /**
     * Reads the id from the static patient rather than from patienIdOnCaseListActivity.
     */
    public static  Long getPaPatienIdOnCaseListActivity(){
        return patient.getPatientID();
    }

    @OnClick(R.id.btn_back)
    public void backButtonPressed() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Clears the scheduled "patient" actions stored for the current user before any
        // navigation.
        RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "patient");
        if (Utils.currentUser.isPatient()) {
            // For patient users back means logging out, through the same confirmation dialog.
            logOut();
        } else {
            // They should return to the list if there is a list on the navigation stack
            if (PatientListActivity.patientListActivity != null && !(getIntent().getExtras() != null && getIntent().getExtras().getBoolean(BUNDLE_LAUNCHED_EXTERNALLY))) {
                caseListActivity=null;
                super.onBackPressed();
                overridePendingTransition(0, R.anim.slider_out_right);
            }
            // Otherwise they should be taken to patient list
            else {
                Intent i = new Intent(this, PatientListActivity.class);
                i.putExtra(BUNDLE_LAUNCHED_EXTERNALLY, true);
                startActivity(i);
                overridePendingTransition(0, R.anim.slider_out_right);
                finish();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets tryHandleCheckin read the new extras instead of the ones from
        // the original launch.
        this.setIntent(intent);
        tryHandleCheckin();
    }

    private void tryHandleCheckin() {
        caseListActivity = this;
        Utils.setCurrentActivity(this);

        // A FROM_ACTIVITY of "AdditionalCommentsActivity" means a check-in has just finished, so
        // the cases are re-read to show it.
        if ("AdditionalCommentsActivity".equals(getIntent().getStringExtra("FROM_ACTIVITY"))) {
            reloadCaseList();
        }
    }

    public void reloadCaseList() {
        ArrayList<Case> resultCases = db.getCasesForPatient(patient.getPatientID(), Utils.currentUser.getID(), null, true);
        cases.clear();
        cases.addAll(resultCases);
        adapter.notifyDataSetChanged();

        // For patient users, any case flagged to announce newly scheduled check-in reminders is
        // collected, and one dialog lists them all.
        if (Utils.currentUser.isPatient()) {

            List<Case> activatedCases = new ArrayList<>();
            for (Case theCase : cases) {
                if (theCase.shouldNotifyCheckinRemindersScheduled()) {
                    activatedCases.add(theCase);
                }
            }

            if (!activatedCases.isEmpty()) {
                Log.d("CaseListActivity","onCasesActivatedBroadcast activating "+ activatedCases.toString());
                showCheckinRemindersScheduledDialog(activatedCases);
            }
        }
    }

    @Override
    public void processImageAsyncResponse(Bitmap output, int statusCode, String heading) {

    }

    @Override
    protected boolean needToUseDialogReceiver() {
        return false;
    }

    /**
     * Load all cases of the patient that have not yet been synced.
     */
    private void loadUnsyncedCasesOnDemand() {
        // The task receives the live cases list and the database helper and reports back through
        // the three callbacks below.
        new SyncPatientCasesTask(patient.getPatientID(), cases, db, this).execute();
    }

    @Override
    public void onPatientCasesSyncAlreadyLoaded() {
    }

    @Override
    public void onPatientCasesSyncSuccess() {
        updateList();
    }

    @Override
    public void onPatientCasesSyncFailure() {
        // The failure toast is shown only when the patient was not opened from search results.
        if (!fromSearchResults) {
            Toast.makeText(this, "Load unsynced cases on demand failed", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSyncMessageUpdate(String message) {
        // An empty message hides the sync text view, and any other message shows it.
        tvSyncMessage.setVisibility(message.equals("") ?  View.GONE : View.VISIBLE);
        tvSyncMessage.setText(message);
    }

    @Override
    public void hideSyncProgress() {
        progressbarSync.setVisibility(View.GONE);
        progressbarSync.setProgress(0);
    }

    @Override
    public void showSyncProgress() {
        progressbarSync.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSyncProgressUpdate(int progress) {
        // A progress of 0 or less hides the bar and resets it; for example 40 shows the bar at 40
        // out of the maximum set by setSyncProgressMax.
        if(progress > 0) {
            progressbarSync.setVisibility(View.VISIBLE);
            progressbarSync.setProgress(progress);
        } else {
            progressbarSync.setVisibility(View.GONE);
            progressbarSync.setProgress(0);
        }
    }

    @Override
    public void setSyncProgressMax(int progress) {
        progressbarSync.setMax(progress);
    }
}
