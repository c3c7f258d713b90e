package com.prirenia.doctorassistant.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.otaliastudios.autocomplete.Autocomplete;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.asynctasks.DownloadQuestionSetTask;
import com.prirenia.doctorassistant.asynctasks.HealoAsyncTask;
import com.prirenia.doctorassistant.asynctasks.RestoreSessionOnlineAsyncTask;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.dialogs.DialogNotify;
import com.prirenia.doctorassistant.fragments.SessionRestoreFragment;
import com.prirenia.doctorassistant.interfaces.AsyncResponse;
import com.prirenia.doctorassistant.interfaces.EnterPinCallback;
import com.prirenia.doctorassistant.interfaces.SessionRestoreCallback;
import com.prirenia.doctorassistant.managers.StateManager;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.Session;
import com.prirenia.doctorassistant.model.SessionUser;
import com.prirenia.doctorassistant.presenters.EmailPresenter;
import com.prirenia.doctorassistant.utils.DialogUtils;
import com.prirenia.doctorassistant.utils.PermissionUtils;
import com.prirenia.doctorassistant.utils.PinUtils;
import com.prirenia.doctorassistant.utils.PushRegistrationUtil;
import com.prirenia.doctorassistant.utils.ScheduledCheckinsUtil;
import com.prirenia.doctorassistant.utils.SessionUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher and login screen. On start it asks for the permissions the camera and photo
 * storage need and restores a saved, unexpired session (online, or offline behind the PIN); else
 * the user logs in with email and password. Either way the user's question sets are downloaded
 * and completeLogin starts the sync and opens the patient list. It also holds the UI state other
 * screens share.
 */
public class HomeActivity extends Activity implements AsyncResponse, SessionRestoreCallback, EnterPinCallback {

    private static final String LOGIN_URL = "https://clinic-api.example/api/v3/user/login";
    private static final String FORGOT_PASSWORD_URL = "https://clinic-api.example/api/v3/user/forgot_password";
    private static final String REQUEST_LOGIN = "login";
    private static final String REQUEST_FORGOT_PASSWORD = "forgot_password";

    /**
     * The live instance; null before the first start and after it is destroyed ("app was dead").
     */
    public static HomeActivity homeActivity;
    /**
     * A user completed login (or a session restore) in this process.
     */
    public static boolean isLogin;
    /**
     * Simple class name of the screen in front (Utils.setCurrentActivity).
     */
    public static String currentActivity;
    /**
     * Daily reminder time, "hh:mm aa".
     */
    public static String alertTime;
    /**
     * The check-in photo shared by the camera, trace and annotation screens.
     */
    public static Bitmap bitMapPhoto;
    /**
     * The current check-in's photo has been handed to encryption; reset when a check-in starts.
     */
    public static boolean isEnCrypPhotoFile;
    /**
     * Reminder alarms per case id, cancelled when sync removes the case.
     */
    public static HashMap<Long, PendingIntent> hmPendDingIntentsForCase = new HashMap<>();

    @BindView(R.id.et_email) EditText etEmail;
    @BindView(R.id.et_password) EditText etPassword;
    @BindView(R.id.btn_login) Button btnLogin;
    @BindView(R.id.ib_forgot_password) ImageButton ibForgotPassword;

    public ProgressDialog progressDialog;

    private String loginEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        homeActivity = this;
        Utils.logBreadcrumb("Activity Create: HomeActivity");
        // Emails that logged in on this device before are offered as the user types.
        Autocomplete.<String>on(etEmail)
                .with(new EmailPresenter(this, RealmUtils.getEnteredEmails()))
                .build();

        if (!Utils.isSessionPopulated()) {
            SessionUtils.tryRestoreSession(this, this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Back here after a logout: the form is shown again, without the old password.
        etPassword.setText("");
        showLoginForm();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.setCurrentActivity(this);
        PermissionUtils.checkAndRequestMissingPermissions(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.handleRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PermissionUtils.REQUEST_PERMISSION_SETTING) {
            // Back from the app settings page: ask again for whatever is still missing.
            PermissionUtils.permissionRequestInProgress = false;
            PermissionUtils.checkAndRequestMissingPermissions(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        if (homeActivity == this) homeActivity = null;
        super.onDestroy();
    }

    //<editor-fold desc="Login">

    @OnClick(R.id.btn_login)
    public void loginClick(View view) {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            DialogUtils.showFieldRequiredAlertMessage(this);
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            DialogUtils.showInvalidEmailAlertMessage(this);
            return;
        }
        loginEmail = email;

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        showProgress(getString(R.string.logging_in));
        post(LOGIN_URL, params, REQUEST_LOGIN);
    }

    @OnClick(R.id.ib_forgot_password)
    public void forgotPasswordClick(View view) {
        String email = etEmail.getText().toString().trim();
        if (email.isEmpty()) {
            DialogUtils.showEmailValidationAlertMessage(this);
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            DialogUtils.showInvalidEmailAlertMessage(this);
            return;
        }
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", email));
        showProgress(getString(R.string.sending));
        post(FORGOT_PASSWORD_URL, params, REQUEST_FORGOT_PASSWORD);
    }

    private void post(String url, List<NameValuePair> params, String requestName) {
        try {
            HealoAsyncTask task = new HealoAsyncTask(new UrlEncodedFormEntity(params, "UTF-8"), 1);
            task.delegate = this;
            task.requestName = requestName;
            task.execute(url);
        } catch (UnsupportedEncodingException e) {
            dismissProgress();
            Bugsnag.notify(e);
        }
    }

    @Override
    public void processAsyncResponse(String response, int status, String action, Bundle bundle) {
        dismissProgress();
        if (REQUEST_LOGIN.equals(action)) {
            loginResponse(response, status);
        } else if (REQUEST_FORGOT_PASSWORD.equals(action)) {
            if (status == 200) {
                DialogUtils.showAlertMessageWithOk(this, getString(R.string.password_reset_title),
                        getString(R.string.password_reset_message));
            } else if (status == 404) {
                DialogUtils.showEmailNotExistsAlertMessage(this);
            } else {
                DialogUtils.showUnableToLoginAlertMessage(this);
            }
        }
    }

    private void loginResponse(String response, int status) {
        if (status == 401) {
            DialogUtils.showPasswordErrorDialog(this, new DialogNotify.NotifyCallBack() {
                @Override
                public void btnLeftCallBack() {
                    forgotPasswordClick(ibForgotPassword);
                }

                @Override
                public void btnRightCallBack() {
                    etPassword.setText("");
                }
            });
            return;
        }
        if (status != 200) {
            DialogUtils.showUnableToLoginAlertMessage(this);
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            SessionUser sessionUser = new SessionUser();
            sessionUser.createSession(json);
            Session session = new Session(json);
            // Saved while the shared realm is the default; createSession moves to the user's own.
            RealmUtils.saveEnteredEmail(loginEmail);
            Utils.authToken = session.getAuthToken();
            SessionUtils.createSession(sessionUser, session, this);
        } catch (JSONException e) {
            Bugsnag.notify(e, Severity.WARNING);
        }
        if (!Utils.isSessionPopulated()) {
            Utils.authToken = null;
            DialogUtils.showUnableToLoginAlertMessage(this);
            return;
        }
        etPassword.setText("");
        downloadQuestionSets();
    }

    /**
     * One progress step per question set of the user; DownloadQuestionSetTask then calls
     * completeLogin, also when some downloads failed.
     */
    private void downloadQuestionSets() {
        ArrayList<Long> ids = Utils.questionSetIds != null ? Utils.questionSetIds : new ArrayList<Long>();
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.downloading_question_sets));
        progressDialog.setMax(ids.size());
        progressDialog.setCancelable(false);
        progressDialog.show();
        new DownloadQuestionSetTask(ids, this).execute();
    }

    /**
     * The session is ready: start the sync with this user's database and open the patient list.
     */
    public void completeLogin() {
        dismissProgress();
        isLogin = true;
        Utils.logBreadcrumb("Login complete for user " + Utils.currentUser.getID());

        SyncManager syncManager = SyncManager.getInstance();
        syncManager.initialize(HealoSQLiteHelper.getHelper(this), Utils.currentUser.getID(), this, Utils.authToken);
        syncManager.startSyncPatientsAndCases();
        syncManager.startSyncCaseDetails();
        syncManager.startSyncCheckin();
        syncManager.startSyncCheckins();
        syncManager.startSyncForm();
        syncManager.startSyncActionLog();
        // Push messages reach this device once the server has its registration id; the patient's
        // check-in reminders are armed again (alarms do not outlive the process).
        PushRegistrationUtil.registerIfNeeded(this);
        ScheduledCheckinsUtil.scheduleReminders(this, HealoSQLiteHelper.getHelper(this));

        Intent intent = PatientListActivity.getLaunchIntent(this, false);
        intent.putExtra(StateManager.INTENT_KEY_FROM_LOGIN, true);
        startActivity(intent);
    }
    //</editor-fold>

    //<editor-fold desc="Session restore">

    @Override
    public void showRestoreSessionProgressDialog(boolean showProgressDialog) {
        setLoginFormVisible(false);
        if (showProgressDialog && getFragmentManager().findFragmentById(R.id.fl_session_restore) == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fl_session_restore, new SessionRestoreFragment())
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void sendRestoreSessionRequest(int retryCount) {
        // The argument is the delay before the request, in milliseconds.
        new RestoreSessionOnlineAsyncTask(this, retryCount, this).execute();
    }

    @Override
    public void sessionRestoreSuccess() {
        Utils.logBreadcrumb("Session restored");
        removeRestoreFragment();
        downloadQuestionSets();
    }

    /**
     * The server could not be reached. With an offline PIN the saved session opens after the
     * PIN; otherwise the user logs in again.
     */
    @Override
    public void sessionRestoreTimeout() {
        if (PinUtils.isOfflinePinRestoreEnabled() && PinUtils.isPinSetForUser(this)) {
            PinUtils.showEnterPinDialog(this, this);
        } else {
            Toast.makeText(this, R.string.session_restore_offline, Toast.LENGTH_LONG).show();
            showLoginForm();
        }
    }

    @Override
    public void sessionRestoreRejected() {
        Utils.authToken = null;
        RealmUtils.clearSavedSession();
        showLoginForm();
    }

    @Override
    public void sessionRestoreError(Exception e) {
        Bugsnag.notify(e, Severity.WARNING);
        Utils.authToken = null;
        showLoginForm();
    }

    @Override
    public void pinSuccessfullyEntered() {
        SessionUtils.restoreOffline(this, this);
    }

    @Override
    public void wrongPinEntered() {
        Toast.makeText(this, R.string.wrong_pin, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void forgotPinPressed() {
        // Without the PIN the saved session cannot be opened offline: log in again.
        PinUtils.clearPin(this);
        Utils.authToken = null;
        RealmUtils.clearSavedSession();
        showLoginForm();
    }
    //</editor-fold>

    private void showLoginForm() {
        removeRestoreFragment();
        setLoginFormVisible(true);
    }

    private void removeRestoreFragment() {
        android.app.Fragment fragment = getFragmentManager().findFragmentById(R.id.fl_session_restore);
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    private void setLoginFormVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        etEmail.setVisibility(visibility);
        etPassword.setVisibility(visibility);
        btnLogin.setVisibility(visibility);
        ibForgotPassword.setVisibility(visibility);
    }

    private void showProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void processImageAsyncResponse(Bitmap response, int status, String action) {
    }

    @Override
    public void progressUpdate(int type, String action) {
    }
}
