/*
 * Shows photo tips at the photo step of a check-in and offers three paths: smart photo, normal
 * photo or skip. The question set cached under Utils.questionSetId decides, through its
 * surface-area field, whether the smart-photo button appears and whether skipping stores a
 * surface-area response. Both photo paths open CameraActivity. Skip opens the check-in form with
 * AdditionalCommentsActivity, and back goes through an abort-check-in dialog. Each choice is
 * logged to ActionLog with the check-in sync token read from HealoSQLiteHelper.
 */
package com.prirenia.doctorassistant.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.dialogs.DialogNotify;
import com.prirenia.doctorassistant.managers.StateManager;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.model.form.FormField;
import com.prirenia.doctorassistant.model.form.FormFieldResponse;
import com.prirenia.doctorassistant.model.form.QuestionSet;
import com.prirenia.doctorassistant.utils.CheckinUtils;
import com.prirenia.doctorassistant.utils.DialogUtils;
import com.prirenia.doctorassistant.utils.InternetUtils;
import com.prirenia.doctorassistant.utils.Utils;

public class PhotoActivity extends BaseActivity {

    private static final String BUNDLE_MESSAGE = "MESSAGE";
    /**
     * Holds the live instance from onCreate or onNewIntent until onDestroy and is null otherwise,
     * so any reader must check for null.
     */
    public static PhotoActivity photoActivity;

    @BindView(R.id.btn_smart_photo)
    Button btnSmartPhoto;
    @BindView(R.id.btn_take_photo)
    Button btnTakePhoto;
    @BindView(R.id.tv_skip)
    TextView tvSkip;

    @BindView(R.id.tv_its_time) TextView tvItsTime;
    @BindView(R.id.tv_photo_tips) TextView tvPhotoTips;

    @BindView(R.id.tv_background) TextView tvBackground;
    @BindView(R.id.tv_background_instructions) TextView tvBackgroundInstructions;

    @BindView(R.id.tv_distance) TextView tvDistance;
    @BindView(R.id.tv_distance_instructions) TextView tvDistanceInstructions;

    @BindView(R.id.tv_orientation) TextView tvOrientation;
    @BindView(R.id.tv_orientation_instructions) TextView tvOrientationInstructions;

    @BindView(R.id.tv_lighting) TextView tvLighting;
    @BindView(R.id.tv_lighting_instructions) TextView tvLightingInstructions;

    @BindView(R.id.tv_stability) TextView tvStability;
    @BindView(R.id.tv_stability_instructions) TextView tvStabilityInstructions;

    /**
     * Set while the abort dialog is open so repeated back presses do not stack dialogs. Either
     * dialog button resets it.
     */
    private boolean isShowAlert = false;


    private HealoSQLiteHelper db;
    /**
     * Copy of Utils.caseId taken at creation. Reassigning Utils.caseId later does not change it.
     */
    public static Long caseIdInPhotoactivity;

    public QuestionSet questionSet;
    /**
     * Null when the form has no surface-area field or after a normal photo is chosen. The
     * smart-photo and skip paths reload it from the form.
     */
    public FormField surfaceAreaField;

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, PhotoActivity.class);
    }

    public static Intent getLaunchIntent(Context context, boolean isStateRestore) {
        Intent intent = getLaunchIntent(context);
        intent.putExtra("STATE_RESTORE", isStateRestore);
        return intent;
    }

    public static Intent getLaunchIntent(Context context, String message) {
        Intent intent = getLaunchIntent(context);
        intent.putExtra(BUNDLE_MESSAGE, message);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base class reports it is exiting to restore state, this returns before the
        // layout, bindings and database helper are set up.
        if (isExitingToRestore()) {
            return;
        }

        photoActivity = this;

        Utils.setCurrentActivity(this);
        // Android rejects window features requested after content is added, so this call must come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_photo);
        ButterKnife.bind(this);

        db = HealoSQLiteHelper.getHelper(this);

        caseIdInPhotoactivity = Utils.caseId;
        initFormElements();

        questionSet = Utils.getQuestionSetFromCache(Utils.questionSetId);

        surfaceAreaField = questionSet.getForm().getSurfaceAreaField();

        // Without a surface-area field, the smart-photo button is hidden and the other button is
        // labelled as a plain take-photo action.
        if(surfaceAreaField == null) {
            btnSmartPhoto.setVisibility(View.GONE);
            btnTakePhoto.setText(R.string.take_photo);
        } else {
            btnSmartPhoto.setVisibility(View.VISIBLE);
            btnTakePhoto.setText(R.string.take_normal_photo);
        }

        String disclaimerText = questionSet.getDisclaimer();
        // Shows the disclaimer only if it is non-blank and not yet accepted in this process. Only
        // the left button sets Utils.hasShownDisclaimer, so closing with the right button lets it
        // show again on the next creation.
        if (disclaimerText != null && !Utils.hasShownDisclaimer && !disclaimerText.trim().equals("")) {
            showDisclaimer(disclaimerText);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest launch extras.
        setIntent(intent);

        photoActivity = this;

        Utils.setCurrentActivity(this);
    }

    public void showDisclaimer(String disclaimerText) {
        DialogUtils.showDisclaimerAlertMessage(this, disclaimerText,  new DialogNotify.NotifyCallBack() {
            @Override
            public void btnLeftCallBack() {
                Utils.hasShownDisclaimer = true;
            }

            @Override
            public void btnRightCallBack() {
                //not needed
            }
        });
    }

    @Override
    public void onBackPressed() {
            // Back never finishes directly; it always asks whether to abort the check-in.
            showAlertConfirmAbortCheckIn();
    }

    @Override
    protected void onStart() {
        Utils.logBreadcrumb("Activity Start: PhotoActivity");
        super.onStart();

        SyncManager.getInstance().pauseAllForUI(30);

        ActionLog.logAction(db, "view", "take_photo_screen");
    }

    @Override
    protected void onResume() {
        Utils.logBreadcrumb("Activity Resume: PhotoActivity");
        super.onResume();

        // Runs any scheduled action saved for later, such as one NotificationActivity stores when
        // no user is signed in. Utils.currentUser must be set here because getID is called on it.
        StateManager.processStoredScheduledAction(this, Utils.currentUser.getID(), db);
    }

    @Override
    protected boolean needToUseDialogReceiver() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        photoActivity = null;
    }

    private void startCameraActivity(boolean isSmartPhoto) {
        // Clears the current check-in's pre-form response, such as the surface-area response that
        // skip inserts, before the camera opens.
        db.clearCurrentCheckinPreFormResponse();

        toCameraActivity(false, isSmartPhoto);
    }

    public void buttonTakeSmartPhotoPressed(View v) {
        // Smart photo needs a connection. The sync token is renewed before logging, so the log
        // entry carries the new token, while the offline branch logs the unchanged one.
        if(InternetUtils.checkForInternet(this)) {
            db.updateCurrentCheckinSyncToken();

            this.surfaceAreaField = questionSet.getForm().getSurfaceAreaField();

            startCameraActivity(true);

            ActionLog.logAction(db, "smart_photo", "checkin", getCheckinSyncToken());
        } else {
            View noInternetView = getLayoutInflater().inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
            Utils.showToast(this, getString(R.string.no_internet), noInternetView);

            ActionLog.logAction(db, "smart_photo_no_internet", "checkin", getCheckinSyncToken());
        }
    }

    public void buttonTakeNormalPhotoPressed(View v) {
        startCameraActivity(false);

        surfaceAreaField = null;

        ActionLog.logAction(db, "normal_photo", "checkin", getCheckinSyncToken());

    }

    private void toCameraActivity(boolean stateRestore, boolean isSmartPhoto) {
        // isSmartPhoto picks the camera mode. STATE_RESTORE is added only on request, and the new
        // screen slides in from the right.
        Intent intent = CameraActivity.getLaunchIntentPrimaryPhoto(this, isSmartPhoto);
        if (stateRestore) {
            intent.putExtra("STATE_RESTORE", true);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
    }

    public void skipPressed(View v) {
        // skip() runs only when the dialog invokes this callback.
        DialogUtils.showSkipPhotoDialog(this, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                skip();
            }
        });
    }

    private void skip() {
        // When the form has a surface-area field, the measurement question is flagged for display
        // and a response built from that field is stored for the current check-in.
        db.updateCurrentCheckinPhotoSkipped();

        surfaceAreaField = questionSet.getForm().getSurfaceAreaField();

        if(surfaceAreaField != null) {
            Utils.shouldDisplayMeasurementQuestion = true;

            FormFieldResponse response = new FormFieldResponse(surfaceAreaField);
            db.insertCurrentCheckinPreFormFieldResponse(response);
        }

        toQuestionActivity();

        ActionLog.logAction(db, "skip_photo", "checkin", getCheckinSyncToken());
    }

    private void initFormElements() {
        tvItsTime.setTypeface(Utils.getFont(this));
        tvPhotoTips.setTypeface(Utils.getFont(this));

        // Headings use the app font in bold; instruction texts and buttons use it in the normal
        // style.
        tvBackground.setTypeface(Utils.getFont(this), Typeface.BOLD);
        tvBackgroundInstructions.setTypeface(Utils.getFont(this));

        tvDistance.setTypeface(Utils.getFont(this), Typeface.BOLD);
        tvDistanceInstructions.setTypeface(Utils.getFont(this));

        tvOrientation.setTypeface(Utils.getFont(this), Typeface.BOLD);
        tvOrientationInstructions.setTypeface(Utils.getFont(this));

        tvLighting.setTypeface(Utils.getFont(this), Typeface.BOLD);
        tvLightingInstructions.setTypeface(Utils.getFont(this));

        tvStability.setTypeface(Utils.getFont(this), Typeface.BOLD);
        tvStabilityInstructions.setTypeface(Utils.getFont(this));


        tvSkip.setTypeface(Utils.getFont(this));
        btnTakePhoto.setTypeface(Utils.getFont(this));
        btnSmartPhoto.setTypeface(Utils.getFont(this));
    }

    @OnClick(R.id.btn_back)
    public void backButtonPressed() {
        onBackPressed();
    }

    private void showAlertConfirmAbortCheckIn() {
        if(isShowAlert) {
            return;
        }
        isShowAlert = true;

        DialogUtils.showAbortCheckinDialog(this, new DialogNotify.NotifyCallBack() {
            @Override
            public void btnLeftCallBack() {
                isShowAlert = false;

                CheckinUtils.abortCheckin(PhotoActivity.this, db);
            }

            @Override
            public void btnRightCallBack() {
                isShowAlert = false;
            }

        });
    }

    private void toQuestionActivity() {
        // Opens the form of the cached question set, passing AdditionalCommentsActivity as the
        // class for Utils.startCheckinForm.
        Utils.startCheckinForm(this, questionSet.getForm(), AdditionalCommentsActivity.class, true);
    }

    private String getCheckinSyncToken() {
        // Read from the database on each call, so it reflects a token renewed just before.
        return db.getCurrentCheckinSyncToken();
    }
}
