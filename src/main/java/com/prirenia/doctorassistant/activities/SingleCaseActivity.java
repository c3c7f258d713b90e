/*
 * Shows one case, loaded from the local SQLite helper by the global Utils.caseId, with a check-in
 * button whose label and color follow the time left until the next check-in, an unread case-note
 * badge, a sync status line and a sync progress bar. onCreate loads the case and wires the views,
 * then starts a case sync task, a first case-note fetch, a connectivity watcher thread and a
 * case-note polling thread that runs every 30 seconds. onResume reloads the case and registers a
 * receiver for "case" broadcasts, and onPause unregisters it. State is shared through the static
 * singleCaseActivity reference, the Utils globals (caseId, authToken, currentUser) and the
 * stopRefreshCaseNode flag: navigation handlers set it to stop polling, and handleIntent clears it
 * to resume. Network results come back through processAsyncResponse, which routes them by isLogOut
 * and by request name.
 */
package com.prirenia.doctorassistant.activities;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.asynctasks.HealoAsyncTask;
import com.prirenia.doctorassistant.asynctasks.SyncCaseTask;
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
import com.prirenia.doctorassistant.model.CaseNote;
import com.prirenia.doctorassistant.model.Patient;
import com.prirenia.doctorassistant.model.ScheduledAction;
import com.prirenia.doctorassistant.model.form.FormField;
import com.prirenia.doctorassistant.model.form.FormFieldResponse;
import com.prirenia.doctorassistant.model.form.QuestionSet;
import com.prirenia.doctorassistant.utils.CheckinUtils;
import com.prirenia.doctorassistant.utils.DialogUtils;
import com.prirenia.doctorassistant.utils.InternetUtils;
import com.prirenia.doctorassistant.utils.Utils;
import com.prirenia.doctorassistant.widgets.ParableNavDrawer;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.Locale;

public class SingleCaseActivity extends BaseActivity implements AsyncResponse, SyncProgressUpdateCallback {

    /**
     * Intent extra keys. BUNDLE_MESSAGE carries a marker such as "FROM_LIST_CASE" or
     * "ONE_PATIENT_AND_ONE_CASE", which onCreate copies into the from field. BUNDLE_EVENT carries
     * an event name that handleEvenIntent checks.
     */
    private static final String BUNDLE_MESSAGE = "MESSAGE";
    private static final String BUNDLE_EVENT = "EVEN";
    private static final String BUNDLE_LAUNCHED_EXTERNALLY = "LAUNCHED_EXTERNALLY";
    /**
     * Duration in milliseconds of the rotationX animation on the close-case menu button, in both
     * directions.
     */
    private static final long ANIMATION_DURATION = 200L;
    /**
     * Request code for the case edit form. onActivityResult calls updateCase only when this code
     * comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE_CASE_EDIT = 1;

    /**
     * Loop condition of the thread in watchForReconnection. It turns false on the first check that
     * finds a connection, which ends that thread.
     */
    private boolean isWatchingConnection = true;
    /**
     * Set by the watcher whenever a check finds no connection. The next check that succeeds sees
     * it set and recreates the activity.
     */
    private boolean isDisconnectInternet = false;
    /**
     * While false, the polling thread in getNewCaseNotes keeps fetching notes. It is set true
     * before leaving for another screen, on back, logout and destroy, and cleared again in
     * handleIntent.
     */
    private boolean stopRefreshCaseNode =false;
    /**
     * Static handle to the live instance. It is set in onCreate and onNewIntent and nulled in
     * onDestroy or when the case cannot be found. getCaseNotes uses it as the task delegate, and
     * updateUnreadCountView and setupUIFromCase use it as a guard.
     */
    public static SingleCaseActivity singleCaseActivity;
    public ProgressDialog progressDialog;
    /**
     * The displayed case. reloadCase, setupCaseStatus and updateSharedPrefs replace it with a
     * fresh database read.
     */
    private Case kase;
    private HealoSQLiteHelper db;
    private QuestionSet questionSet;
    /**
     * Seconds until the next check-in opens, from kase.secondsTillNextCheckin(). A value of 0
     * means a check-in can be started now.
     */
    private long timeInterValForReminder;
    /**
     * Refreshes the button text each minute until the check-in opens. countDownTimer runs until
     * the next check-in due date, and only when the case's alerts value is 1.
     */
    private CountDownTimer timerForReminder;
    private CountDownTimer countDownTimer;
    private ParableNavDrawer parableNavDrawer;
    private boolean menuOut = false;
    /**
     * Set true once the user confirms logout. From then on processAsyncResponse and progressUpdate
     * treat callbacks as logout progress and results.
     */
    private boolean isLogOut = false;
    private boolean launchedExternally;
    /**
     * Handle to the current polling thread. handleIntent checks isAlive on it before starting
     * another.
     */
    private Thread getNewCaseNotes;
    private String from;
    private String event;

    /**
     * Base launch intent with no extras. Because getIntent().getExtras() is then null,
     * onBackPressed takes its plain finish path.
     */
    public static Intent getLaunchIntent(Context context)
    {
        return new Intent(context, SingleCaseActivity.class);
    }

    /**
     * The message becomes the from field, which decides back or drawer navigation for patients.
     */
    public static Intent getLaunchIntent(Context context, String message) {
        Intent intent = getLaunchIntent(context);
        intent.putExtra(BUNDLE_MESSAGE, message);
        return intent;
    }

    /**
     * An event of "REMINDE_SAVE" makes the activity slide in the message banner after it starts.
     */
    public static Intent getLaunchIntent(Context context, String message, String even) {
        Intent intent = getLaunchIntent(context, message);
        intent.putExtra(BUNDLE_EVENT, even);
        return intent;
    }

    /**
     * Stores both flags under their keys. onBackPressed reads BUNDLE_LAUNCHED_EXTERNALLY; a true
     * value sends back navigation to a fresh case list.
     */
    public static Intent getLaunchIntent(Context context, boolean launchedExternally, boolean stateRestore) {
        Intent intent = getLaunchIntent(context);
        intent.putExtra(BUNDLE_LAUNCHED_EXTERNALLY, launchedExternally);
        intent.putExtra("STATE_RESTORE", stateRestore);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class reports that it is exiting to restore state, all setup below is
        // skipped.
        if (isExitingToRestore()) {
            return;
        }
        // Assigned before getCaseNotes runs further down, because that method uses this static as
        // the task delegate.
        singleCaseActivity = this;
        progressDialog = new ProgressDialog(this, 0);

        if (getIntent().getExtras() != null) {
            // A "Home_Activity" extra means the screen was opened from a check-in reminder. It
            // runs before the case lookup below, so the lookup uses the reminder's case id that
            // this call stores in Utils.caseId.
            if (getIntent().getExtras().containsKey("Home_Activity")) {
                handleNavigateReminderCheckin();
            }
            from = getIntent().getExtras().getString(BUNDLE_MESSAGE);
            event = getIntent().getExtras().getString(BUNDLE_EVENT);
        }

        // The layout must be set and ButterKnife bound before any @BindView field is used.
        // initFormElements and initContextMenu depend on this order.
        setContentView(R.layout.activity_single_case);
        ButterKnife.bind(this);

        initFormElements();
        initContextMenu();

        db = HealoSQLiteHelper.getHelper(this);
        // If no case exists for the global id, the case list is closed and the patient list is
        // opened instead. The flag passed is true only when no patient list instance is alive.
        kase = db.getCaseWithUnsyncedCheckinCount(Utils.caseId);
        if (kase == null) {
            if (CaseListActivity.caseListActivity != null) {
                CaseListActivity.caseListActivity.finish();
                CaseListActivity.caseListActivity = null;
            }
            startActivity(PatientListActivity.getLaunchIntent(this, PatientListActivity.patientListActivity == null));
            singleCaseActivity = null;
            finish();
            return;
        }

        // A value of 0 means the check-in is open: the button gets the action-bar background, or
        // dark gray when canCreateCheckin refuses. Otherwise the button is gray and a per-minute
        // countdown starts.
        timeInterValForReminder = kase.secondsTillNextCheckin();
        btnStartVisit.setText(kase.getCheckinButtonText(false));
        if (timeInterValForReminder == 0) {
            btnStartVisit.setBackground(getResources().getDrawable(R.drawable.ab_solid_healoactionbar));
            if (!CheckinUtils.canCreateCheckin(kase)) {
                btnStartVisit.setBackgroundColor(getResources().getColor(R.color.gray_dark));
            }
        } else {
            btnStartVisit.setBackgroundColor(getResources().getColor(R.color.gray_dark));
            countTimeIntervalReminder(timeInterValForReminder);
        }

        // Patients get no history and no context menu. They get a back button when they came from
        // the case list or the patient has more than one case (for example, 2 cases gives back).
        // Otherwise they get the slide-out drawer.
        if (Utils.currentUser.isPatient()) {
            tvToolbarTitle.setText(R.string.my_patient_profile);
            llHistory.setVisibility(View.GONE);
            ibOpenMenu.setVisibility(View.GONE);
            if ("FROM_LIST_CASE".equals(from) || db.getCasesForPatient(kase.getPatientID(), kase.getUserID(), this).size() > 1) {
                btnSlide.setVisibility(View.GONE);
                btnBack.setVisibility(View.VISIBLE);
            } else {
                btnSlide.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.GONE);
                initMenu();
            }
        }
        else {
            // Clinicians see the menu icon only if the close or edit item is visible.
            // initContextMenu already set those items above, so this call must come after it.
            ibOpenMenu.setVisibility(isAnyMenuItemVisible() ? View.VISIBLE : View.GONE);
            btnBack.setVisibility(View.VISIBLE);
            btnSlide.setVisibility(View.GONE);
            setTitle();
        }
        setupTitles();

        // Starts the background sync of this case, then the first case-note fetch. Later fetches
        // come from the polling thread started below.
        getCaseForCaseID(kase.getCaseID());
        getCaseNotes(Utils.caseId);
        btnStartVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonStartVisitPressed();
            }
        });

        // Starts the connectivity watcher, sets the button text from the check-in schedule, starts
        // note polling and shows the banner when the event asks for it. It also registers this
        // activity for sync progress callbacks.
        watchForReconnection();
        setupCaseStatus(true);
        getNewCaseNotes();
        handleEvenIntent();
        setSyncProgressUpdateCallback(this);
    }

    /**
     * True when at least one context-menu item (close or edit) is visible. The menu icon depends
     * on this.
     */
    private boolean isAnyMenuItemVisible() {
        return llCloseCase.getVisibility() == View.VISIBLE || llEditCase.getVisibility() == View.VISIBLE;
    }

    /**
     * A patient launched with "ONE_PATIENT_AND_ONE_CASE" has nowhere to go back to, so
     * onBackPressed offers logout instead.
     */
    private boolean isLockedToCase() {
        return Utils.currentUser.isPatient() && "ONE_PATIENT_AND_ONE_CASE".equals(from);
    }

    private boolean isLockedToPatient() {
        return Utils.currentUser.isPatient() && from.equals("FROM_LIST_CASE");
    }

    @BindView(R.id.ll_edit_case)
    LinearLayout llEditCase;

    @BindView(R.id.ll_close_case)
    LinearLayout llCloseCase;

    @BindView(R.id.viewMessage)
    View viewMessage;

    @BindView(R.id.loadingLayout)
    RelativeLayout loadingLayout;

    @BindView(R.id.textViewLoading)
    TextView textViewLoading;

    @BindView(R.id.tv_days_since_procedure)
    TextView tvDaysSinceProcedure;

    @BindView(R.id.tv_unread_case_note_count)
    TextView  tvUnreadCaseNoteCount;

    @BindView(R.id.tv_case_status)
    TextView tvCaseStatus;

    @BindView(R.id.tv_count_sync_checkin)
    TextView tvCountSyncCheckin;

    @BindView(R.id.iv_background)
    ImageView ivBackground;

    @BindView(R.id.tv_subtitle)
    TextView tvSubTitle;

    @BindView(R.id.tv_title)
    TextView tvTitle;

    @BindView(R.id.fl_menu)
    FrameLayout flMenu;

    @BindView(R.id.title)
    TextView tvToolbarTitle;

    @BindView(R.id.ib_close_menu)
    ImageButton ibCloseMenu;

    @BindView(R.id.ib_menu_close_case)
    ImageButton ibMenuCloseCase;

    @BindView(R.id.ib_open_menu)
    ImageButton ibOpenMenu;

    @BindView(R.id.ll_checkin_history)
    LinearLayout llHistory;

    @BindView(R.id.pb_sync)
    ProgressBar progressbarSync;

    @BindView(R.id.buttonStartVisit)
    Button btnStartVisit;

    @BindView(R.id.btn_back)
    Button btnBack;

    @BindView(R.id.btn_slide)
    Button btnSlide;

    /**
     * Builds the slide-out drawer for patients with only logout and settings; the add-patient and
     * sync buttons are hidden. init() must run after the builder calls so that these options take
     * effect.
     */
    public void initMenu() {
        parableNavDrawer = new ParableNavDrawer(this)
                .withEventHandler(new ParableNavDrawer.EventHandler() {
                    @Override
                    public void onLogoutClicked() {
                        showAlertConfirmLogOut();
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

    /**
     * Disables clicks on the menu frame itself and shows the close and edit items according to the
     * user preferences.
     */
    public void initContextMenu() {
        flMenu.setClickable(false);
        flMenu.setEnabled(false);
        flMenu.setOnClickListener(null);
        llCloseCase.setVisibility(Utils.preferences.isShowCloseCaseButton() ? View.VISIBLE: View.GONE);
        llEditCase.setVisibility(!Utils.preferences.isEditCaseEnabled() ? View.GONE : View.VISIBLE);
    }

    @OnClick(R.id.btn_slide)
    public void slideButtonPressed() {
        parableNavDrawer.toggleDrawer();
    }

    /**
     * Only the "REMINDE_SAVE" event shows the banner. Any other value, or null, does nothing.
     */
    private void handleEvenIntent() {
        if ("REMINDE_SAVE".equals(event)) {
            showMessage();
        }
    }

    /**
     * Makes the message view visible and slides it in from the top.
     */
    public void showMessage() {
        viewMessage.setVisibility(View.VISIBLE);
        viewMessage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slider_in_top));
    }

    /**
     * Reads the reminder's ScheduledAction and points the global case id, title and subtitle at
     * its case. It then starts a new SingleCaseActivity marked "FROM_LIST_CASE". kase is still
     * null at this point, so updateSharedPrefs loads the case by the new id.
     */
    private void handleNavigateReminderCheckin() {
        ScheduledAction action = (ScheduledAction) getIntent().getExtras().getSerializable("REMINDER_CHECKIN");
        if(action != null)
        {
            Log.d("OVERLAY_PROBLEM", "SingleCaseActivity handleNavigateReminderCheckin SET Utils.caseId:" + action.getCaseId());
            Utils.caseId = action.getCaseId();
            Utils.caseTitle = action.getTitle();
            Utils.caseSubTitle = action.getSubTitle();
            updateSharedPrefs();
            startActivity(SingleCaseActivity.getLaunchIntent(this, "FROM_LIST_CASE"));
            overridePendingTransition(R.anim.slider_in_right, android.R.anim.fade_out);
        }
    }

    /**
     * Builds a ScheduledAction for the current case, reloads its authorized data from the database
     * and shows the reminders-scheduled dialog. The window background is made transparent so only
     * the dialog's own layout shows.
     */
    private void showNotifyScheduledDialog() {
        ScheduledAction action = new ScheduledAction();
        action.setCase(kase);
        action.reloadAuthorizedData(db);
        DialogNotifyCheckinRemindersScheduled dialogNotifyCheckinRemindersScheduled = new DialogNotifyCheckinRemindersScheduled(this, db, action);
        dialogNotifyCheckinRemindersScheduled.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialogNotifyCheckinRemindersScheduled.show();
    }

    private void showAlertConfirmLogOut() {
        DialogUtils.showLogoutDialog(this, new DialogNotify.NotifyCallBack() {
            @Override
            public void btnRightCallBack() {
                // isLogOut is set before Utils.logOut starts, so its progress and response
                // callbacks take the logout branches. Polling is stopped so no case-note request
                // runs during logout.
                isLogOut = true;

                stopRefreshCaseNode = true;
                Utils.logOut(SingleCaseActivity.this,Utils.authToken);

            }

            @Override
            public void btnLeftCallBack() {

            }
        });
    }

    private void openSettingsActivity() {
        Intent intent = SettingsActivity.getLaunchIntent(this);
        startActivity(intent);
        overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
    }

    @Override
    public void onBackPressed() {
        // Every path stops the reminder timer and polling. A case-locked patient is asked to log
        // out instead of leaving.
        if(timerForReminder != null) timerForReminder.cancel();

        stopRefreshCaseNode = true;
        if (isLockedToCase()) {
            showAlertConfirmLogOut();
        } else {
            if (getIntent().getExtras() != null) {
                // The case list is still alive beneath this screen and the launch was not
                // external, so the screen finishes to reveal it. In every path except the locked
                // one, the user's pending scheduled actions of type "case" are cleared first.
                if (CaseListActivity.caseListActivity != null && (!getIntent().getBooleanExtra(BUNDLE_LAUNCHED_EXTERNALLY, false)) && !launchedExternally) {
                    RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "case");
                    if (countDownTimer != null) countDownTimer.cancel();
                    finish();
                    overridePendingTransition(0, R.anim.slider_out_right);
                } else {
                    // No usable case list below, or an external launch: a fresh case list is
                    // started before this screen finishes.
                    RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "case");
                    startActivity(CaseListActivity.getLaunchIntent(this, true));
                    launchedExternally = false;
                    overridePendingTransition(0, R.anim.slider_out_right);
                    finish();
                }
            } else {
                // No extras at all (plain launch): the screen simply finishes.
                RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "case");
                if (countDownTimer != null) countDownTimer.cancel();
                finish();
                overridePendingTransition(0, R.anim.slider_out_right);
            }
        }
    }

    @Override
    protected void onStart() {
        // Logs a breadcrumb with the case id, then records a "view" action for this case in the
        // local action log.
        Utils.logBreadcrumb("Activity Start: SingleCaseActivity - " + Utils.caseId);

        super.onStart();
        ActionLog.logAction(db, "view", "case", String.valueOf(kase.getCaseID()));
    }


    @Override
    protected void onResume() {
        // kase is null only when onCreate found no case and is already finishing, so the rest of
        // the resume work is skipped.
        if (kase == null) return;

        Utils.setCurrentActivity(this);
        Utils.logBreadcrumb("Activity Resume: SingleCaseActivity - " + Utils.caseId);
        super.onResume();

        // "FROM_LOGIN" is read once and then removed, so later resumes pass false to the
        // stored-action processing.
        boolean fromLogin = getIntent().getBooleanExtra("FROM_LOGIN",false);
        if (fromLogin) getIntent().removeExtra("FROM_LOGIN");
        StateManager.processStoredScheduledAction(this, Utils.currentUser.getID(), db, fromLogin);
        handleIntent();

        // Saves the current case in the state manager, then refreshes the badge, the case and the
        // button text.
        StateManager.getInstance().saveState(kase);
        updateUnreadCountView();
        reloadCase();
        setupCaseStatus(true);

        // Registered here and unregistered in onPause, so the receiver only runs while the screen
        // is in the foreground.
        registerReceiver(caseStatusUpdateReceiver, new IntentFilter("case"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(caseStatusUpdateReceiver);

    }


    @Override
    protected void onStop() {
        super.onStop();
        if(countDownTimer != null) countDownTimer.cancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        singleCaseActivity = null;
        stopRefreshCaseNode = true;
        if(countDownTimer != null) countDownTimer.cancel();
        if (timerForReminder != null) timerForReminder.cancel();
    }

    @Override
    protected void onCasesUpdatedBroadcast(String[] cases) {
        Log.d("SingleCaseActivity", "onCasesUpdatedBroadcast " + cases.toString());
        for (String caseId : cases) {
            if (kase.isSameCase(caseId)) {
                Log.d("SingleCaseActivity", "onCasesUpdatedBroadcast reloading");
                reloadCase();
                setupCaseStatus(true);
                break;
            }
        }
    }
    @Override
    protected void onStartCheckinBroadcast(String caseId) {
        Log.d("SingleCaseActivity","onStartCheckinBroadcast " + caseId);
        if (kase.isSameCase(caseId)) {
            buttonStartVisitPressed();
        }
    }

    /**
     * For a "case" broadcast whose scheduled action belongs to the displayed case, another sync
     * task is started for that case. Broadcasts for other cases are ignored.
     */
    private BroadcastReceiver caseStatusUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ScheduledAction action = (ScheduledAction) intent.getSerializableExtra("scheduled_action");
            if (action.getCaseId().longValue() == kase.getCaseID()) {
                getCaseForCaseID(action.getCaseId());
            }
        }
    };

    /**
     * Runs SyncCaseTask on the shared thread pool, so it runs alongside other AsyncTasks instead
     * of on the default serial executor.
     */
    public void getCaseForCaseID(long caseID) {
        SyncCaseTask syncCase = new SyncCaseTask(String.valueOf(caseID), db);
        syncCase.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Applies the app font to the titles, status, button and loading text. Picasso loads the
     * background resource scaled with fit and centerCrop to fill the image view.
     */
    private void initFormElements() {

        tvTitle.setTypeface(Utils.getFont(this));
        tvSubTitle.setTypeface(Utils.getFont(this));
        tvDaysSinceProcedure.setTypeface(Utils.getFont(this));
        tvCaseStatus.setTypeface(Utils.getFont(this));
        btnStartVisit.setTypeface(Utils.getFont(this));
        textViewLoading.setTypeface(Utils.getFont(this));

        Picasso.with(this)
                .load(R.drawable.background_single_case)
                .centerCrop()
                .fit()
                .into(ivBackground);
    }

    private void buttonStartVisitPressed() {
        // Background sync is paused for the UI before the check-in flow starts. The question set
        // comes from the cache by the case's id; if it is missing, an alert is shown and nothing
        // starts.
        SyncManager.getInstance().pauseAllForUI(10);
        if (menuOut) btnSlide.performClick();
        questionSet = Utils.getQuestionSetFromCache(kase.getQuestionSetID());
        if (questionSet == null) {
            DialogUtils.showQuestionSetAlertMessage(this);
        } else {
            // Picture-based sets go through checkRecentCheckin, which may ask for confirmation
            // before startCheckin.
            if (questionSet.getNeedsPicture()) {
                RealmUtils.saveToCheckinClassName("SingleCaseActivity");
                HomeActivity.isEnCrypPhotoFile = false;
                stopRefreshCaseNode = true;
                checkRecentCheckin();
            } else {
                HomeActivity.isEnCrypPhotoFile = false;
                // Forms without pictures start straight away. If the form has a surface-area
                // field, an empty response for it is stored first so the measurement question
                // shows. Otherwise earlier pre-form responses are cleared.
                FormField sourceOrBurnAreaField = questionSet.getForm().getSurfaceAreaField();
                if (sourceOrBurnAreaField != null) {
                    Utils.shouldDisplayMeasurementQuestion = true;
                    FormFieldResponse fr = new FormFieldResponse(sourceOrBurnAreaField);
                    db.insertCurrentCheckinPreFormFieldResponse(fr);
                } else
                    db.clearCurrentCheckinPreFormResponse();

                stopRefreshCaseNode = true;
                Utils.startCheckinForm(SingleCaseActivity.this, questionSet.getForm(), AdditionalCommentsActivity.class, true);
            }
        }
    }

    @OnClick(R.id.ll_gallery)
    public void galleryButtonPressed() {
        if (menuOut) btnSlide.performClick();

        // The checks run in order: no check-ins yet shows one alert; gallery disabled for the
        // case, or a loaded question set without pictures, shows another. Before the check-in
        // button has been pressed questionSet is null, so only the case flag counts.
        if (kase == null) kase = db.getCaseWithUnsyncedCheckinCount(Utils.caseId);
        if (kase != null) {
            if (db.getCheckinCount(String.valueOf(kase.getCaseID())) == 0) {
                DialogUtils.showCheckinNotCompletedGalleryAlertMessage(this);
            } else if (kase.getMobileGalleryEnabled() == 0 || (questionSet != null && !questionSet.getNeedsPicture())) {
                DialogUtils.showGalleryNotEnabledAlertMessage(this);
            } else {
                SyncManager.getInstance().pauseAllForUI(10);
                stopRefreshCaseNode = true;
                Intent galleryIntent = GalleryActivity.getLaunchIntent(SingleCaseActivity.this);
                startActivity(galleryIntent);
                overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
            }
        } else {
            Log.i("SingleCaseActivity", "Case is null in buttonGalleryPressed");
        }
    }

    @OnClick(R.id.ll_notes)
    public void notesButtonPressed() {
        SyncManager.getInstance().pauseAllForUI(10);
        startActivity(CaseNotesActivity.getLaunchIntent(this));
        overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
    }

    @OnClick(R.id.ll_checkin_history)
    public void historyButtonPressed() {
        if (menuOut) btnSlide.performClick();
        // History is only offered for a synced case and needs a live connection. Without one a
        // custom toast is shown; an unsynced case gets a warning toast.
        if(kase.isSynced()) {
            if (!InternetUtils.checkForInternet(this)) {
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_layout,
                        (ViewGroup) findViewById(R.id.toast_layout_root));
                Utils.showToast(this, getString(R.string.no_internet), layout);
            } else {
                SyncManager.getInstance().pauseAllForUI(10);
                stopRefreshCaseNode = true;
                Intent checkinHistoryIntent = CheckinHistoryActivity.getLaunchIntent(SingleCaseActivity.this, Utils.caseId);
                startActivity(checkinHistoryIntent);
                overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
            }
        } else {
            Toast.makeText(this, R.string.checkin_history_warning, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches notes incrementally. If a note is already stored locally, the URL adds that note's
     * id, and otherwise it asks for all notes of the case. The response comes back to
     * processAsyncResponse under "get_case_notes_sca".
     */
    public void getCaseNotes(long caseId) {
        CaseNote lastCaseNote = db.getLastCaseNoteForCaseID(caseId, Utils.authToken);
        HealoAsyncTask asyncTask = new HealoAsyncTask(null, 0);
        asyncTask.delegate = singleCaseActivity;
        asyncTask.requestName = "get_case_notes_sca";
        if (lastCaseNote == null) {
            String urlString = "https://service.example/api/v3/case_notes/" + caseId + "?auth_token=" + Utils.authToken;
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
        } else {
            String urlString = "https://service.example/api/v3/case_notes/" + caseId + "/" + lastCaseNote.getCaseNoteID() + "?auth_token=" + Utils.authToken;
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlString);
        }
    }

    private void setupTitles() {
        // A missing or empty case title falls back to the global Utils.caseTitle. Text is
        // upper-cased with Locale.US so the device locale cannot change the letters, for example
        // the dotless i used in Turkish.
        if (kase != null && kase.getTitle() != null && !kase.getTitle().isEmpty()) {
            tvTitle.setText(kase.getTitle().toUpperCase(Locale.US));
        } else {
            tvTitle.setText(Utils.caseTitle.toUpperCase(Locale.US));
        }
        if (kase != null && kase.getSubTitle() != null) {
            tvSubTitle.setText(kase.getSubTitle().toUpperCase(Locale.US));
        }
        tvDaysSinceProcedure.setText(kase.daysSinceProcedureText());
        setCaseSyncStatus();
    }

    /**
     * The status line is hidden only for an unsynced case with zero check-ins. In every other case
     * the status HTML from the case is rendered.
     */
    private void setCaseSyncStatus() {
        if (kase == null) return;

        if (kase.getCheckInCount() == 0 && !kase.isSynced()) {
            tvCaseStatus.setVisibility(View.GONE);
        } else {
            tvCaseStatus.setVisibility(View.VISIBLE);
            tvCaseStatus.setText(Html.fromHtml(kase.getSyncStatus()));
        }
    }

    /**
     * Only a true argument does any work. The case is re-read, and if the next due date is in the
     * future and alerts equals 1, a timer ticks each minute until then. For example, a due date 90
     * minutes away gives about 90 button refreshes before onFinish.
     */
    private void setupCaseStatus(boolean scheduleTimeOut) {
        if(scheduleTimeOut) {
            if(kase.hasCheckinSchedule()) {
                loadingLayout.setVisibility(View.GONE);
                kase = db.getCaseWithUnsyncedCheckinCount(Utils.caseId);
                Date nextCheckinDate = kase.nextCheckinDate();
                if(nextCheckinDate == null) {
                    setTextButtonCheckin();
                } else {
                    Long due_date = nextCheckinDate.getTime();
                    Long times = due_date - System.currentTimeMillis();

                    int alert = kase.getAlerts();
                    boolean isAllow = false;
                    if (alert == 1) {
                        isAllow = true;
                    }
                    if (due_date > System.currentTimeMillis() && isAllow) {
                        if (countDownTimer != null) countDownTimer.cancel();
                        countDownTimer = new CountDownTimer(times, 60000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                setTextButtonCheckin();
                            }

                            @Override
                            public void onFinish() {
                                setTextButtonCheckin();
                            }
                        }.start();
                    } else {
                        setTextButtonCheckin();
                    }
                }
            }
            else setTextButtonCheckin();
        }
    }

    /**
     * The badge shows the exact count from 1 to 9 and "10+" from 10 up. A count of 0 makes it
     * INVISIBLE, which keeps its layout space.
     */
    private void updateUnreadCountView() {
        if (singleCaseActivity == null) return;
        if (Utils.caseId == null) return;

        int unreadCaseNotesCount = db.getUnreadCaseNotesCountForCaseID(Utils.caseId, Utils.currentUser.getID());

        if (unreadCaseNotesCount > 0 && unreadCaseNotesCount < 10) {
            tvUnreadCaseNoteCount.setVisibility(View.VISIBLE);
            tvUnreadCaseNoteCount.setText(Integer.toString(unreadCaseNotesCount));
        } else if (unreadCaseNotesCount >= 10) {
            tvUnreadCaseNoteCount.setVisibility(View.VISIBLE);
            tvUnreadCaseNoteCount.setText("10+");
        } else {
            tvUnreadCaseNoteCount.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void processImageAsyncResponse(Bitmap bitmap, int statusCode, String requestName) {}

    @Override
    public void processAsyncResponse(String output, int statusCode, String requestName, Bundle extra) {

        if(isLogOut) {
            if (progressDialog != null) progressDialog.dismiss();
            if (statusCode != 200) {
                if (isLogOut) {
                    DialogUtils.showLogoutAlertMessage(SingleCaseActivity.this);
                    isLogOut = false;
                } else {
                    Log.i("error output", output);
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.toast_layout,
                            (ViewGroup) findViewById(R.id.toast_layout_root));
                    Utils.showToast(this, getString(R.string.no_cases_found), layout);
                }
            } else if (isLogOut) {
                isLogOut = false;
                Intent loginIntent = new Intent(SingleCaseActivity.this, HomeActivity.class);
                startActivity(loginIntent);
                finish();
                overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
            }
        }
        else {

            // Responses that arrive after the auth token is no longer logged in are dropped.
            if (!Utils.isLogin(Utils.authToken)) return;

            // Case notes are saved, the badge is recounted and the case is marked as having
            // downloaded notes. An open notes screen is reloaded only when it is the current
            // activity and shows this same case id.
            if (statusCode == 200 && requestName.equals("get_case_notes_sca")) {
                Utils.saveCaseNotes(output, db);
                updateUnreadCountView();
                db.updateIsDownloadCaseNotes(Utils.caseId, Utils.authToken);
                if (CaseNotesActivity.caseNotesActivity != null && "CaseNotesActivity".equals(HomeActivity.currentActivity)) {
                    if (CaseNotesActivity.caseIdOnCaseNotes != null && CaseNotesActivity.caseIdOnCaseNotes.equals(kase.getCaseID())) {
                        CaseNotesActivity.caseNotesActivity.reloadCaseNotes();
                    }
                }
            }
        }
    }

    @Override
    public void progressUpdate(int progressCount, String message) {

        // During logout a blocking, non-cancelable dialog shows the logging-out text. A
        // BadTokenException, which is thrown when the window is already gone, is caught and only
        // printed.
        if(isLogOut) {
            String text = "";

            if(isLogOut) text = getString(R.string.logging_out);

            if (progressDialog != null) {
                progressDialog.setMessage(text);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);

                try {
                    progressDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        }
        else
            setupCaseStatus(false);
    }

    /**
     * Runs after the edit form returns OK. The case is accepted if its id matches the global id,
     * or if its sync token equals that id as text. The globals are then moved to the case's
     * current id and question set, and the subtitle and toolbar are updated.
     */
    public void updateCase() {
        Log.d("OVERLAY_PROBLEM", "SingleCaseActivity updateCase Utils.caseId:" + Utils.caseId);
        Case updatedCase = db.getCaseWithUnsyncedCheckinCount(Utils.caseId);
        if (updatedCase != null && isUpdatedCaseEqualsCurrent(updatedCase)) {
            Utils.caseTitle = updatedCase.getTitle();
            Utils.caseSubTitle = updatedCase.getSubTitle();
            Log.d("OVERLAY_PROBLEM", "SingleCaseActivity updateCase SET Utils.caseId:" + updatedCase.getCaseID());
            Utils.caseId = updatedCase.getCaseID();
            Utils.questionSetId = updatedCase.getQuestionSetID();
            if (singleCaseActivity != null) {
                TranslateAnimation slide = (TranslateAnimation) AnimationUtils.loadAnimation(singleCaseActivity, R.anim.slider_in_right);

                tvSubTitle.setText(Utils.caseSubTitle.toUpperCase(Locale.US));
                tvSubTitle.startAnimation(slide);
                tvToolbarTitle.setText("CASE #" + updatedCase.getCaseID());

                reloadCase();
            }
        }
    }

    private boolean isUpdatedCaseEqualsCurrent(Case updatedCase) {
        long currentId = Utils.caseId;
        // For example, with Utils.caseId 123, a case whose id is 123, or whose sync token is
        // "123", counts as the same case.
        return updatedCase.getCaseID() == currentId ||
                updatedCase.getSync_token().equals(String.valueOf(currentId));
    }

    public void reloadCase() {
        // If no case is found by the global id, it is looked up by that id as a sync token for the
        // current user. The UI is then rebuilt and, for patients, the reminders-scheduled notice
        // is shown when the case asks for it.
        this.kase = db.getCaseWithUnsyncedCheckinCount(Utils.caseId);
        if (this.kase == null) this.kase = db.getCaseBySyncToken(String.valueOf(Utils.caseId), Utils.currentUser.getID());

        setupUIFromCase();
        setupCaseStatus(true);
        if (Utils.currentUser.isPatient() && kase.shouldNotifyCheckinRemindersScheduled()) {
            Log.d("SingleCaseActivity", "showing checkin reminders scheduled notice");
            showNotifyScheduledDialog();
        }
    }

    private void setupUIFromCase() {
        // Does the same work as onCreate's UI setup, with some differences. The patient branch
        // only looks at the from marker, not the case count, and the drawer is built only once. A
        // new progress dialog replaces the old one; a NullPointerException from that constructor
        // is reported to Bugsnag as a warning.
        if (singleCaseActivity == null) return;
        if (timerForReminder != null) timerForReminder.cancel();
        try {
            progressDialog = new ProgressDialog(this, 0);
        } catch(NullPointerException nullPointerException) {
            Bugsnag.notify(nullPointerException, Severity.WARNING);
        }
        timeInterValForReminder = kase.secondsTillNextCheckin();
        btnStartVisit.setText(kase.getCheckinButtonText(false));
        if (timeInterValForReminder == 0) {
            btnStartVisit.setBackground(getResources().getDrawable(R.drawable.ab_solid_healoactionbar));
            if (!CheckinUtils.canCreateCheckin(kase)) {
                btnStartVisit.setBackgroundColor(getResources().getColor(R.color.gray_dark));
            }
        } else {
            btnStartVisit.setBackgroundColor(getResources().getColor(R.color.gray_dark));
            countTimeIntervalReminder(timeInterValForReminder);
        }

        if (Utils.currentUser.isPatient()) {
            tvToolbarTitle.setText(R.string.my_patient_profile);
            llHistory.setVisibility(View.GONE);
            ibOpenMenu.setVisibility(View.GONE);
            if ("FROM_LIST_CASE".equals(from)) {
                btnBack.setVisibility(View.VISIBLE);
                btnSlide.setVisibility(View.GONE);
            } else {
                btnSlide.setVisibility(View.VISIBLE);
                btnBack.setVisibility(View.GONE);
                if (parableNavDrawer == null) initMenu();
            }
        } else {
            ibOpenMenu.setVisibility(this.isAnyMenuItemVisible() ? View.VISIBLE : View.GONE);
            btnBack.setVisibility(View.VISIBLE);
            btnSlide.setVisibility(View.GONE);
            setTitle();
        }

        setupTitles();
        getCaseNotes(Utils.caseId);

        // With no connection the button calls checkRecentCheckin directly and skips the
        // question-set lookup. With a connection it goes through buttonStartVisitPressed.
        if (!InternetUtils.checkForInternet(this)) {
            setTextButtonCheckin();
            btnStartVisit.setEnabled(true);
            btnStartVisit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkRecentCheckin();
                }
            });
        } else {
            btnStartVisit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonStartVisitPressed();
                }
            });
        }
        watchForReconnection();
    }

    private void checkRecentCheckin() {
        // A check-in starts at once when canCreateCheckin allows it. Otherwise the user must
        // confirm in a dialog, and only the right button continues.
        if (CheckinUtils.canCreateCheckin(kase)) {
            startCheckin();
        } else {
            showStartCheckinDialog();
        }
    }

    private void showStartCheckinDialog() {
        DialogUtils.showStartCheckinDialog(this, new DialogNotify.NotifyCallBack() {
            @Override
            public void btnRightCallBack() {
                startCheckin();

            }

            @Override
            public void btnLeftCallBack() {

            }
        });
    }

    /**
     * A case whose check_offline is 0 shows the new-case title. Any other value shows "CASE #"
     * followed by the id. Nothing changes when kase is null.
     */
    private void setTitle() {

        if(kase != null) {
            if(kase.getCheck_offline() == 0) {
                tvToolbarTitle.setText(R.string.new_case_created);
            } else {
                tvToolbarTitle.setText("CASE #" + kase.getCaseID());
            }
        }
    }

    @OnClick(R.id.ib_open_menu)
    public void openMenuPressed(){

        showContextMenu();
    }

    @OnClick({R.id.tv_menu_close_case, R.id.ib_menu_close_case})
    public void closeCasePressed(){

        closeCase();
    }

    @OnClick({R.id.tv_menu_edit_case, R.id.ib_menu_edit_case})
    public void editCasePressed(){

        editCase();
    }

    @OnClick(R.id.ib_close_menu)
    public void closeMenuPressed(){

        hideContextMenu();
    }

    @OnClick(R.id.btn_back)
    public void backButtonPressed() {

        onBackPressed();
    }

    /**
     * Shows the menu overlay, spins the close icon and flips the close-case button in from 90 to 0
     * degrees on the X axis.
     */
    public void showContextMenu() {

        flMenu.setVisibility(View.VISIBLE);

        ibCloseMenu.setVisibility(View.VISIBLE);
        ibCloseMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_animation));

        ibMenuCloseCase.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(ibMenuCloseCase, "rotationX", 90f, 0f);
        animator.setDuration(ANIMATION_DURATION);
        animator.start();
    }

    public void hideContextMenu() {

        // Starts the reverse flip and the slide-out, then hides the button, the close icon and the
        // overlay.
        ObjectAnimator animator = ObjectAnimator.ofFloat(ibMenuCloseCase, "rotationX", 0, 90f);
        animator.setDuration(ANIMATION_DURATION);
        animator.start();
        ibMenuCloseCase.setVisibility(View.GONE);

        ibCloseMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slider_out_right));
        ibCloseMenu.setVisibility(View.GONE);

        flMenu.setVisibility(View.GONE);
    }

    /**
     * Polling is stopped before the close form opens. The edit form is started for a result
     * instead, so onActivityResult can refresh the case.
     */
    private void closeCase() {

        hideContextMenu();
        stopRefreshCaseNode = true;
        startActivity(FormActivity.getCaseCloseFormIntent(this, kase.getCaseID()));
        overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
    }

    private void editCase() {
        hideContextMenu();
        startActivityForResult(FormActivity.getCaseEditFormIntent(this, kase.getCaseID()), REQUEST_CODE_CASE_EDIT);
        overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CASE_EDIT && resultCode == RESULT_OK) {
            updateCase();
        }
    }

    @Override
    protected boolean needToUseDialogReceiver() {
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        singleCaseActivity = this;
        Utils.setCurrentActivity(this);
        handleIntent();
    }

    private void handleIntent() {
        // Coming back from AdditionalCommentsActivity (after a check-in), the case list is
        // refreshed and the button label, color and countdown are recomputed.
        if ("AdditionalCommentsActivity".equals(getIntent().getStringExtra("FROM_ACTIVITY"))) {
            updateListCaseOnCaseList();
            timeInterValForReminder = kase.secondsTillNextCheckin();
            btnStartVisit.setText(kase.getCheckinButtonText(false));
            if (timeInterValForReminder == 0) {
                btnStartVisit.setBackground(getResources().getDrawable(R.drawable.ab_solid_healoactionbar));
                if (!CheckinUtils.canCreateCheckin(kase)) {
                    btnStartVisit.setBackgroundColor(getResources().getColor(R.color.gray_dark));
                }
            } else {
                btnStartVisit.setBackgroundColor(getResources().getColor(R.color.gray_dark));
                countTimeIntervalReminder(timeInterValForReminder);
            }
        }

        // When an earlier stop was requested, the flag is cleared. A previous poll thread that is
        // still alive, for example still inside its 30-second sleep, then continues its loop;
        // otherwise a new thread is started.
        if (stopRefreshCaseNode) {
            stopRefreshCaseNode = false;
            if (!getNewCaseNotes.isAlive()) {
                System.out.println("start refresh case node again");
                getNewCaseNotes();
            } else {
                System.out.println("not start refresh case node again");
            }
        }
        // The event is re-read from the new intent so a "REMINDE_SAVE" delivered via onNewIntent
        // also shows the banner.
        if (getIntent().getExtras() != null) {
            event = getIntent().getExtras().getString(BUNDLE_EVENT);
            handleEvenIntent();
        }
    }

    public void updateListCaseOnCaseList() {
        boolean needsNotifyPatientListChanged = false;

        // Reloads the open case list. If it now holds no cases, that list is finished, its patient
        // is hidden in the database and the patient list is told to refresh.
        if (CaseListActivity.caseListActivity != null && CaseListActivity.patienIdOnCaseListActivity != null) {
            CaseListActivity.caseListActivity.reloadCaseList();
            if (CaseListActivity.caseListActivity.cases.size() == 0) {
                needsNotifyPatientListChanged = true;
                CaseListActivity.caseListActivity.finish();
                db.setHidenForPatientId(CaseListActivity.getPaPatienIdOnCaseListActivity());
            }
        }

        if (needsNotifyPatientListChanged && PatientListActivity.patientListActivity != null) {
            PatientListActivity.patientListActivity.notifyPatientListNeedsUpdate();
        }
    }

    private void startCheckin() {
        // A new base check-in row is inserted before the patient is read. A missing patient shows
        // a sync alert. A patient who must sign is sent to the agreement screen first.
        updateSharedPrefs();
        db.insertNewBaseCheckin();
        Patient patient = db.getPatient(kase.getPatientID());

        if (patient == null) {
            DialogUtils.showPatientSyncAlertMessage(this);

        } else if (patient.promptForSignature()) {
            Intent agreementIntent = AgreementActivity.getLaunchIntent(this);
            startActivity(agreementIntent);
            overridePendingTransition(R.anim.slider_in_right, android.R.anim.fade_out);
            HomeActivity.isEnCrypPhotoFile = false;

        } else {
            stopRefreshCaseNode = true;
            // The measurement question is on when photos are not allowed. On the form path a
            // surface-area field turns it on as well, with an empty response stored for it. This
            // path uses questionSet as set by the last buttonStartVisitPressed.
            Utils.shouldDisplayMeasurementQuestion = !patient.photoAllowed();

            if (patient.photoAllowed()) {
                Intent photoIntent = PhotoActivity.getLaunchIntent(this);
                startActivity(photoIntent);
            } else {
                FormField sourceOrBurnAreaField = questionSet.getForm().getSurfaceAreaField();
                if (sourceOrBurnAreaField != null) {
                    Utils.shouldDisplayMeasurementQuestion = true;
                    FormFieldResponse fr = new FormFieldResponse(sourceOrBurnAreaField);
                    db.insertCurrentCheckinPreFormFieldResponse(fr);
                } else
                    db.clearCurrentCheckinPreFormResponse();

                Utils.startCheckinForm(SingleCaseActivity.this, questionSet.getForm(), AdditionalCommentsActivity.class, true);
            }
            overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
        }
    }

    private void updateSharedPrefs() {

        // Loads the case if needed, copies its question set id into Utils and records this
        // activity as where the check-in started.
        if (kase == null) kase = db.getCaseWithUnsyncedCheckinCount(Utils.caseId);
        Utils.questionSetId = kase.getQuestionSetID();

        RealmUtils.saveToCheckinClassName("SingleCaseActivity");
    }

    // Polls connectivity; once the connection returns after a drop, the activity is recreated.
    private void watchForReconnection(){
        Runnable reconnectWatcher = new Runnable() {
            @Override
            public void run() {
                while (isWatchingConnection) {
                    if(InternetUtils.checkForInternet(SingleCaseActivity.this))
                    {
                        if(isDisconnectInternet)
                        {
                            try {
                                // recreate must run on the UI thread, so it is posted from the
                                // watcher thread. Both flags are then reset, which ends this loop;
                                // the recreated instance starts its own watcher.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        recreate();
                                    }
                                });
                            } catch(NullPointerException nullPointerException) {
                                Bugsnag.notify(nullPointerException, Severity.WARNING);
                            }
                        }
                        isDisconnectInternet = false;
                        isWatchingConnection = false;
                    }
                    else
                    {
                        isDisconnectInternet = true;
                    }
                }
            }
        };
        new Thread(reconnectWatcher).start();
    }

    private void setTextButtonCheckin() {
        // Sets the button label from the case's check-in text.
        btnStartVisit.setText(kase.getCheckinButtonText(false));
    }

    private void countTimeIntervalReminder(long timeInterVal){
        // Seconds are converted to milliseconds, so 5400 seconds gives 5,400,000 ms and about 90
        // ticks one minute apart.
        Long times = timeInterVal * 1000;
        if (timerForReminder != null) timerForReminder.cancel();
        timerForReminder = new CountDownTimer(times, 60000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // An empty label from the case means the check-in is due, so the button switches
                // to the action-bar background and the "check in now" text.
                String reminderText = kase.getCheckinButtonText(false);
                if(reminderText.equals("")) {
                    btnStartVisit.setBackground(getResources().getDrawable(R.drawable.ab_solid_healoactionbar));
                    btnStartVisit.setText(R.string.check_in_now);
                } else
                    btnStartVisit.setText(reminderText);
            }
            @Override
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // When the countdown ends, the button always shows the due state, whatever
                        // label the case would give.
                        btnStartVisit.setBackground(getResources().getDrawable(R.drawable.ab_solid_healoactionbar));
                        btnStartVisit.setText(R.string.check_in_now);
                    }
                });
            }
        };
        timerForReminder.start();
    }

    public void getNewCaseNotes(){
        // Each loop sleeps 30 seconds and then posts a fetch to the UI thread. The flag is checked
        // again there because it may have been set during the sleep. An interrupt is only printed
        // and the loop goes on.
        getNewCaseNotes = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopRefreshCaseNode) {
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!stopRefreshCaseNode && Utils.caseId != null)
                                getCaseNotes(Utils.caseId);
                        }
                    });
                }
            }
        });
        getNewCaseNotes.start();
    }

    /******************************************
     * SyncProgressUpdateCallback
     ******************************************/

    @Override
    public void onSyncMessageUpdate(String message) {
        // An empty message hides the sync count line; any other text shows it.
        tvCountSyncCheckin.setVisibility(message.equals("") ? View.GONE : View.VISIBLE);
        tvCountSyncCheckin.setText(message);
    }

    @Override
    public void hideSyncProgress() {
        // Hides the bar and resets it to 0, so the next time it shows it does not start from the
        // previous value.
        progressbarSync.setVisibility(View.GONE);
        progressbarSync.setProgress(0);
    }

    @Override
    public void showSyncProgress() {
        progressbarSync.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSyncProgressUpdate(int progress) {
        // A positive value shows the bar at that progress. Zero or a negative value hides it and
        // resets it to 0.
        if (progress > 0) {
            progressbarSync.setVisibility(View.VISIBLE);
            progressbarSync.setProgress(progress);
        } else {
            progressbarSync.setVisibility(View.GONE);
            progressbarSync.setProgress(0);
        }
    }

    @Override
    public void setSyncProgressMax(int max) {
        // Sets the bar's maximum; progress values from onSyncProgressUpdate are measured against
        // it.
        progressbarSync.setMax(max);
    }
}
