/*
 * Last screen of a check-in, where the user may add free-text comments before submitting.
 * Submitting shows a progress dialog and, on a background thread, fills the current check-in with
 * the date, comment, photo name, user and deferred flag. It then stores the check-in, resets the
 * shared check-in state and tells the sync manager. A task posted to the main thread then opens
 * the next screen, finishes any open photo or camera screen, clears their scheduled actions and
 * finishes this one. Back returns to the check-in form with the same Form.
 */
package com.prirenia.doctorassistant.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.interfaces.AsyncResponse;
import com.prirenia.doctorassistant.managers.StateManager;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.Checkin;
import com.prirenia.doctorassistant.model.form.Form;
import com.prirenia.doctorassistant.model.form.QuestionSet;
import com.prirenia.doctorassistant.utils.DateUtils;
import com.prirenia.doctorassistant.utils.KeyboardUtils;
import com.prirenia.doctorassistant.utils.UnsyncedCheckinAlarmUtil;
import com.prirenia.doctorassistant.utils.Utils;

public class AdditionalCommentsActivity extends BaseActivity implements AsyncResponse {

    @BindView(R.id.btnSubmit)
    Button btnSubmit;

    @BindView(R.id.et_comments)
    EditText etComments;

    @BindView(R.id.tv_comments)
    TextView tvComments;

    /**
     * Holds the trimmed comment text between submit and the background save; clearSettings sets it
     * to empty.
     */
    private String additionalComments;
    private HealoSQLiteHelper db;
    private Checkin checkin;
    private Form form;
    private String imageName;
    private ProgressDialog progressDialog;
    private String checkFrom;
    private QuestionSet questionSet;
    private Case aCase;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Utils.setCurrentActivity(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When BaseActivity reports it is exiting to restore, setup stops here and no views or
        // fields are initialized.
        if(isExitingToRestore()){
            return;
        }

        setContentView(R.layout.activity_additional_comments);
        // Views must be bound before initFormElements, which sets their fonts and focus.
        ButterKnife.bind(this);

        form = (Form)getIntent().getExtras().getSerializable("form");

        initFormElements();

        db = HealoSQLiteHelper.getHelper(this);

        // If the case is not yet in the database, one retry is made after 500 ms on the UI thread;
        // aCase can still be null afterwards.
        aCase = db.getCase(Utils.caseId);
        if(aCase == null){
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            aCase = db.getCase(Utils.caseId);
        }
        checkin = db.getCurrentCheckin();
        checkin.setFormResponse(db.getCurrentCheckinFormResponseString());

        KeyboardUtils.showKeyboard(this);

        questionSet = Utils.getQuestionSetFromCache(Utils.questionSetId);

        // The layout's default heading stays unless the question set gives a non-empty comments
        // title.
        if(questionSet.getComments_title() != null && !"".equals(questionSet.getComments_title())) {
            this.tvComments.setText(questionSet.getComments_title());
        }
    }

    @Override
    public void onBackPressed() {
        KeyboardUtils.hideKeyboard(this, getCurrentFocus().getWindowToken());
        // Hands the same Form back to Utils.startCheckinForm, then finishes so this screen is not
        // left on the stack.
        Utils.startCheckinForm(this, this.form, AdditionalCommentsActivity.class, false);
        overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
        finish();
    }

    @Override
    protected void onStart() {
        Utils.logBreadcrumb("Activity Start: AdditionalCommentsActivity");
        Utils.setCurrentActivity(this);
        super.onStart();
    }

    @Override
    protected void onResume(){
        Utils.logBreadcrumb("Activity Resume: AdditionalCommentsActivity");
        super.onResume();
    }

    public void buttonACSubmitPressed (View v){
        // A null view skips hiding the keyboard, so the method can be called without a click.
        if(v != null){
            KeyboardUtils.hideKeyboard(this, getCurrentFocus().getWindowToken(),2);
        }

        this.additionalComments = this.etComments.getText().toString().trim();

        progressDialog = new ProgressDialog(AdditionalCommentsActivity.this, 0);
        progressDialog.setMessage("Saving Check-In");
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        // The button is disabled so a second tap cannot start another save while this one runs.
        AdditionalCommentsActivity.this.btnSubmit.setEnabled(false);
        AdditionalCommentsActivity.this.btnSubmit.setText("Saving Check-In");

        // AsyncTask.execute runs the save on a background thread, keeping database work off the UI
        // thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                AdditionalCommentsActivity.this.checkin.setDate(DateUtils.getTimeUTC());

                // An empty comment leaves any comment already on the check-in as it was.
                if (!AdditionalCommentsActivity.this.additionalComments.isEmpty()) {
                    AdditionalCommentsActivity.this.checkin.setComment(AdditionalCommentsActivity.this.additionalComments);
                }

                // Unless the photo was skipped, the image name comes from the current check-in
                // record. If that name is null, one derived from the case is used and a warning is
                // reported, and if neither exists the name is left unset.
                if (!AdditionalCommentsActivity.this.checkin.getIsSkipPhoto()) {
                    AdditionalCommentsActivity.this.imageName = AdditionalCommentsActivity.this.db.getCurrentCheckinPhotoName();
                    if (AdditionalCommentsActivity.this.imageName != null) {
                        AdditionalCommentsActivity.this.checkin.setImageFileName(imageName);
                    } else {
                        Case aCase = AdditionalCommentsActivity.this.db.getCase(Utils.caseId);
                        String imageFileNameBackup = Utils.getCheckinImageFilename(aCase);
                        if (imageFileNameBackup != null) {
                            AdditionalCommentsActivity.this.checkin.setImageFileName(imageFileNameBackup);
                            Bugsnag.notify(new RuntimeException("imageFileName lost, resorting to backup: " + imageFileNameBackup), Severity.WARNING);
                        }
                    }
                }

                AdditionalCommentsActivity.this.checkin.setUserID(Utils.currentUser.getID());
                // is_deferred is 1 only when checkFrom equals SAVE_AND_FINISH, and 0 in every
                // other case, including null.
                if ("SAVE_AND_FINISH".equals(AdditionalCommentsActivity.this.checkFrom)) {
                    AdditionalCommentsActivity.this.checkin.setIs_deferred(1);
                } else {
                    AdditionalCommentsActivity.this.checkin.setIs_deferred(0);
                }

                ActionLog.logAction(AdditionalCommentsActivity.this.db, "submit", "checkin", AdditionalCommentsActivity.this.checkin.getCheckinId());

                // Runs on this same background thread; the screen change happens later through
                // finishOnMainThread.
                AdditionalCommentsActivity.this.addCheckinToSync();
            }
        });
    }

    private void initFormElements (){
        this.progressDialog = new ProgressDialog(AdditionalCommentsActivity.this, 0);
        this.etComments.setTypeface(Utils.getFont(this));
        this.tvComments.setTypeface(Utils.getFont(this));
        this.btnSubmit.setTypeface(Utils.getFont(this));
        // TextView.setText treats null as empty, so the field starts blank when no comment was
        // kept.
        this.etComments.setText(this.additionalComments);
        this.etComments.requestFocus();
        // Returning true consumes the keyboard's action key, so comments are submitted only with
        // the button.
        this.etComments.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // consume every editor action
                return true;
            }
        });
    }

    @OnClick(R.id.btn_back)
    public void backButtonPressed() {
        onBackPressed();
    }

    /**
     * Closes the progress dialog whatever the response or status.
     */
    @Override
    public void processAsyncResponse(String response, int responseCode, String command, Bundle args) {
        progressDialog.dismiss();
    }

    /**
     * Resets shared check-in state so the next check-in starts fresh; it runs only after the
     * check-in is completed.
     */
    private void clearSettings(){
        StateManager.getInstance().clearState();
        Utils.hasShownDisclaimer = false;
        Utils.shouldDisplayMeasurementQuestion = false;
        additionalComments = "";
    }

    @Override
    public void progressUpdate(int percentage, String message) {
        // Switches the dialog to a determinate, non-cancelable upload bar showing the percentage.
        if (progressDialog != null) {
            progressDialog.setMessage("Uploading ...");
            progressDialog.setProgress(percentage);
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

    public void addCheckinToSync(){
        KeyboardUtils.hideKeyboard(this, getCurrentFocus().getWindowToken());
        // checkCaseIsOffline returns ONLINE or a case sync token. ONLINE is stored as the
        // four-letter string null rather than a Java null, while any other result, say t1, is
        // stored as it is.
        String resultCheck = db.checkCaseIsOffline();
        Utils.logBreadcrumb("AdditionalCommentsActivity - creating checkin. resultCheck = " +
                resultCheck);
        checkin.setCase_id(String.valueOf(Utils.caseId));
        if ("ONLINE".equals(resultCheck)) {
            checkin.setCaseSyncToken("null");
        } else {
            checkin.setCaseSyncToken(resultCheck);
        }

        Utils.logBreadcrumb("AdditionalCommentsActivity - creating checkin. caseId = " +
                checkin.getCase_id() + ", caseSyncToken = " + checkin.getCaseSyncToken() + ", Utils.caseId = " + Utils.caseId);

        if(checkin.getCase_id() == null && checkin.getCaseSyncToken() == null){
            Bugsnag.notify(new RuntimeException("MISSING CASE ID AND CHECKIN ID"), Severity.WARNING);
        }

        // The unsynced-check-in alarm is set before the check-in is stored.
        UnsyncedCheckinAlarmUtil.setAlarmForCreatedCheckin(this);

        // The case's last check-in date is updated with the date set at submit.
        Utils.updateLastCheckinForCase(aCase, checkin.getDate(), db);

        this.db.completeCheckin(checkin);

        clearSettings();

        // Sync is notified only after the check-in is stored and the state is cleared.
        SyncManager.getInstance().notifyNewCheckin();

        // The name returned by RealmUtils.getToCheckinClassName is resolved to a class in
        // finishOnMainThread.
        finishOnMainThread(RealmUtils.getToCheckinClassName("CaseListActivity"));
    }

    /**
     * The class name is resolved in the package of the enclosing anonymous Runnable, the
     * activities package. For example, "CaseListActivity" becomes
     * com.prirenia.doctorassistant.activities.CaseListActivity.
     */
    private void finishOnMainThread(final String from){
        // A handler on the main looper makes the UI steps below run on the main thread, even
        // though this is called from the save thread.
        Handler mainHandler = new Handler(getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                final String PACKAGE_NAME;
                PACKAGE_NAME = getClass().getPackage().getName();
                try {
                    Class cls = Class.forName(PACKAGE_NAME + "."+from);
                    Intent intent = new Intent(AdditionalCommentsActivity.this, cls);
                    intent.putExtra("FROM_ACTIVITY", "AdditionalCommentsActivity");
                    Toast.makeText(AdditionalCommentsActivity.this, "Check-in saved successfully", Toast.LENGTH_LONG).show();
                    startActivity(intent);
                    overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

                // A non-null static photo or camera screen is finished, after the user's scheduled
                // actions of the matching types are cleared.
                if(PhotoActivity.photoActivity != null){
                    RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "checkin");
                    PhotoActivity.photoActivity.finish();
                }

                if(CameraActivity.cameraActivity != null){
                    RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "checkin_camera_smart_photo");
                    RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "checkin_camera_normal_photo");
                    CameraActivity.cameraActivity.finish();
                }

                // Supporting-media scheduled actions are cleared on every submit.
                RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "checkin_supporting_media");

                if(progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e){
                        // A failed dismiss is reported as a warning and does not stop the finish
                        // below.
                        Bugsnag.notify(e, Severity.WARNING);
                    }
                }
                finish();
            }
        };

        mainHandler.post(myRunnable);
    }

    @Override
    protected boolean needToUseDialogReceiver(){
        return true;
    }

    @Override
    public void processImageAsyncResponse(Bitmap bitmap, int responseCode, String command) {

    }
}
