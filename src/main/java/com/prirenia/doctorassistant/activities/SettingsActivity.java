/*
 * Shows the signed-in user's name, email and saved alert time, and lets them change the alert
 * time, the password and, when PinUtils allows it, a local PIN. A picked time becomes a display
 * string and a zero-padded send string, and is posted to the server by a HealoAsyncTask. A new
 * password is posted the same way. Both requests report back through processAsyncResponse, which
 * uses the pendingIsTime queue and the two flags to tell an alert-time reply from a password
 * reply. Only a successful alert-time reply updates the stored user, HomeActivity.alertTime and
 * the scheduled reminders. onCreate's order matters: views are bound before they are styled, the
 * database helper is opened before the user is loaded, and the user is loaded before the name and
 * email are shown.
 */
package com.prirenia.doctorassistant.activities;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.asynctasks.HealoAsyncTask;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.interfaces.AsyncResponse;
import com.prirenia.doctorassistant.managers.StateManager;
import com.prirenia.doctorassistant.model.User;
import com.prirenia.doctorassistant.utils.DialogUtils;
import com.prirenia.doctorassistant.utils.InternetUtils;
import com.prirenia.doctorassistant.utils.KeyboardUtils;
import com.prirenia.doctorassistant.utils.PinUtils;
import com.prirenia.doctorassistant.utils.ScheduledCheckinsUtil;
import com.prirenia.doctorassistant.utils.Utils;
import com.prirenia.doctorassistant.utils.ValidationUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class SettingsActivity extends BaseLocalBroadcastActivity implements AsyncResponse {

    /**
     * Opened in onCreate; used to load the user and, after a successful alert-time reply, to save
     * the new time.
     */
    private HealoSQLiteHelper db;
    /**
     * Row for the signed-in user, loaded before updateSettingsView reads its name and email; its
     * alert time changes only after the server accepts a new one.
     */
    private User aUser;
    /**
     * Both strings are rebuilt in onTimeSet from the latest pick and read when a reply arrives;
     * timeToShow keeps a one-digit hour (9:05 pm), while timeToSend pads it (09:05 pm).
     */
    private String timeToShow;
    private String timeToSend;
    /**
     * A value of -1 means no time has been picked or parsed yet; the alert field's click handler
     * then fills both from the current clock.
     */
    private int hour = -1;
    private int minute = -1;
    /**
     * Both requests use task code 1, so these flags and the order of pending requests tell
     * processAsyncResponse which reply it got. Replies are matched to requests in the order they
     * were sent.
     */
    private boolean isTimeUpdate = false;
    private boolean isPasswordUpdate = false;
    /**
     * Holds one entry per request sent, true for an alert-time update and false for a password
     * update; processAsyncResponse takes the head entry for each reply.
     */
    private final List<Boolean> pendingIsTime = new ArrayList<Boolean>();
    /**
     * Set in onCreate and onStart and cleared in onBackPressed; a reply shows its result dialog
     * only while this is non-null.
     */
    public static Activity settingsActivity;

    @BindView(R.id.tv_name)
    TextView nameTextView;

    @BindView(R.id.tv_email)
    TextView emailTextView;

    @BindView(R.id.et_alert_time)
    EditText alertTimeEditText;

    @BindView(R.id.et_password)
    EditText passwordEditText;

    @BindView(R.id.et_confirm_password)
    EditText confirmPasswordEditText;

    @BindView(R.id.tv_change_alert_time)
    TextView textViewChangeAlertTime;

    @BindView(R.id.tv_change_password)
    TextView textViewChangePassword;

    @BindView(R.id.ll_change_pin)
    LinearLayout llChangePin;

    @BindView(R.id.et_new_pin)
    EditText etNewPin;

    @BindView(R.id.btn_change_pin)
    Button btnChangePin;

    public static Intent getLaunchIntent(Context from) {
        Intent intent = new Intent(from, SettingsActivity.class);
        return intent;
    }

    @Override
    protected boolean needToUseDialogReceiver() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);
        settingsActivity = this;

        // The views must already be bound, because this call sets their fonts and attaches
        // listeners to them.
        initFormElements();

        db = HealoSQLiteHelper.getHelper(this);

        // The helper has to be open before this call, and aUser has to be loaded before
        // updateSettingsView reads it.
        getUserInfoFromDB();
        updateSettingsView();
    }

    @Override
    public void onBackPressed() {
        // Cleared before finishing, so a reply that arrives after the user leaves skips its
        // dialog.
        settingsActivity = null;
        this.finish();
        overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return this one.
        setIntent(intent);
        Utils.setCurrentActivity(this);
    }

    @Override
    protected void onStart() {
        settingsActivity = this;
        Utils.setCurrentActivity(this);
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs any stored scheduled action for the signed-in user each time the screen comes to
        // the front; Utils.currentUser must be set.
        StateManager.processStoredScheduledAction(this, Utils.currentUser.getID(), db, false);
    }

    /**
     * Opens a 12-hour picker (last argument false) at the given 24-hour hour and minute; the
     * chosen time arrives in timeSetListener.
     */
    public void showTimePickerDialog(int hour, int minute) {
        TimePickerDialog fragment = new TimePickerDialog(this, 0, timeSetListener, hour, minute, false);
        fragment.show();
    }

    /**
     * Turns the picked time into display and send strings, shows it in the field and posts it to
     * the server; nothing is saved locally until the reply succeeds.
     */
    public TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker picker, int selectedHour, int selectedMinute) {
            hour = selectedHour;
            minute = selectedMinute;
            String ampm = "";

            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, minute);
            if (cal.get(Calendar.AM_PM) == Calendar.AM) {
                ampm = "am";
            } else if (cal.get(Calendar.AM_PM) == Calendar.PM) {
                ampm = "pm";
            }

            String time2send;
            String minutes = String.format(Locale.getDefault(), "%02d", cal.get(Calendar.MINUTE));
            // Calendar.HOUR runs 0 to 11, so midnight and noon both give 0 and are shown as 12:
            // HOUR_OF_DAY 0 with minute 30 gives 12:30 am, and HOUR_OF_DAY 12 gives 12:30 pm.
            if (cal.get(Calendar.HOUR) == 0) {
                time2send = "12";
            } else {
                time2send = "" + cal.get(Calendar.HOUR);
            }
            timeToShow = time2send + ":" + minutes + " " + ampm;
            // Worked example: picking 21:05 gives HOUR 9 and minutes 05, so timeToShow is 9:05 pm
            // and timeToSend becomes 09:05 pm after padding.
            if (time2send.length() == 1) {
                time2send = "0" + time2send;
            }
            timeToSend = time2send + ":" + minutes + " " + ampm;
            alertTimeEditText.setText(timeToShow);
            alertTimeEditText.setGravity(Gravity.CENTER);
            System.out.println("timeToSend = " + timeToSend);

            // Update Alert time in the server.
            String link = "https://service.example/api/v3/user/partial_update.json?auth_token=" + Utils.authToken;
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The server gets the padded form, e.g. alert_time=09:05 pm, URL-encoded in the
            // request body.
            params.add(new BasicNameValuePair("alert_time", timeToSend));

            try {
                UrlEncodedFormEntity urlParams = new UrlEncodedFormEntity(params);
                // When offline, no request is sent and no queue entry is added, so the field shows
                // the new time while the stored alert time stays the same.
                if (InternetUtils.checkForInternet(SettingsActivity.this)) {
                    HealoAsyncTask task = new HealoAsyncTask(urlParams, 1);
                    task.delegate = SettingsActivity.this;
                    // The flag and the queue entry are set before execute, so they are in place
                    // before the reply can arrive.
                    isTimeUpdate = true;
                    pendingIsTime.add(true);
                    task.execute(link);
                } else {
                    LayoutInflater inflater = getLayoutInflater();
                    View view = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
                    Utils.showToast(SettingsActivity.this, getString(R.string.no_internet), view);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Also called from the confirm field's Send action. It checks that both fields are filled,
     * validates them, then posts the new password.
     */
    public void changePassword(View v) {
        KeyboardUtils.hideKeyboard(this, v.getWindowToken(), 2);
        String password = passwordEditText.getText().toString();
        String confirmPass = confirmPasswordEditText.getText().toString();

        if (!password.isEmpty() && !confirmPass.isEmpty()) {
            // checkPassword returns null when the pair is acceptable, and otherwise the message to
            // show.
            String errorMsg = ValidationUtils.checkPassword(password, confirmPass);
            if (errorMsg != null) {
                DialogUtils.showPasswordNotValidAlertMessage(this, errorMsg);
            } else {
                try {
                    // Update Password in the server.
                    String link = "https://service.example/api/v3/user/partial_update?auth_token=" + Utils.authToken;
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("password", password));

                    UrlEncodedFormEntity urlParams = new UrlEncodedFormEntity(params);
                    if (InternetUtils.checkForInternet(SettingsActivity.this)) {
                        HealoAsyncTask task = new HealoAsyncTask(urlParams, 1);
                        task.delegate = SettingsActivity.this;
                        // Queued as false so processAsyncResponse sends its reply to the password
                        // branch.
                        isPasswordUpdate = true;
                        pendingIsTime.add(false);
                        task.execute(link);
                    } else {
                        LayoutInflater inflater = getLayoutInflater();
                        View view = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
                        Utils.showToast(this, getString(R.string.no_internet), view);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Reached when either field is empty; nothing is validated or sent.
            DialogUtils.showPasswordsRequiredAlertMessage(this);
        }
    }

    private void initFormElements() {
        nameTextView.setTypeface(Utils.getFont(this));
        emailTextView.setTypeface(Utils.getFont(this));
        textViewChangeAlertTime.setTypeface(Utils.getFont(this));
        alertTimeEditText.setTypeface(Utils.getFont(this));
        textViewChangePassword.setTypeface(Utils.getFont(this));
        passwordEditText.setTypeface(Utils.getFont(this));
        confirmPasswordEditText.setTypeface(Utils.getFont(this));
        // Keeps the keyboard closed on entry, because the alert field is edited through the
        // picker.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        alertTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an earlier pick or parse, the picker opens at the current time.
                if (hour == -1 || minute == -1) {
                    Calendar c = Calendar.getInstance();
                    hour = c.get(Calendar.HOUR_OF_DAY);
                    minute = c.get(Calendar.MINUTE);
                }

                String time2show = alertTimeEditText.getText().toString().trim();

                // If the field already holds a time such as 09:05 pm, parsing it with hh:mm aa
                // gives getHours 21 and getMinutes 5, so the picker reopens on that time. Text
                // that won't parse is only logged, and the earlier values are kept.
                if (!time2show.equals("")) {
                    //Create a date formatter to parse this input date
                    SimpleDateFormat sdfSource = new SimpleDateFormat("hh:mm aa", Locale.US);

                    try {
                        Date date = sdfSource.parse(time2show);
                        hour = date.getHours();
                        minute = date.getMinutes();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                showTimePickerDialog(hour, minute);
            }
        });
        confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Send action submits; other actions return false so the system handles
                // them.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    changePassword(v);
                    handled = true;
                }
                return handled;
            }
        });

        // The PIN row is shown only when PinUtils asks for it, and its watcher is attached only in
        // that case.
        if (PinUtils.needToShowPinChangeInSettings()) {
            etNewPin.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The change button is enabled only while the typed text passes validPin.
                    btnChangePin.setEnabled(PinUtils.validPin(s.toString()));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            llChangePin.setVisibility(View.VISIBLE);
        } else {
            llChangePin.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.btn_back)
    public void backButtonPressed() {
        onBackPressed();
    }

    @OnClick(R.id.btn_change_pin)
    public void changePinClick() {
        // Clears the old PIN before storing the typed one, then empties the field.
        PinUtils.clearPin(this);
        PinUtils.setPin(this, etNewPin.getText().toString());
        etNewPin.setText("");
        Toast.makeText(this, R.string.pin_changed, Toast.LENGTH_SHORT).show();
    }

    private void updateSettingsView() {
        String userFullName = aUser.getFirstName() + " " + aUser.getLastName();
        String userEmail = aUser.getEmail();
        nameTextView.setText(userFullName);
        emailTextView.setText(userEmail);
    }

    private void getUserInfoFromDB() {
        aUser = db.getUser(Utils.currentUser.getID());
        String alertTime = aUser.getAlertTime();
        // A stored value of the text null leaves the field empty, so the picker opens at the
        // current time.
        if (!(alertTime.equals("null"))) {
            alertTimeEditText.setText(alertTime);
            alertTimeEditText.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void processAsyncResponse(String result, int statusCode, String message, Bundle data) {
        String msgString;
        String title;

        // The head of the queue decides the reply type; when the queue is empty, timeReply is
        // false.
        boolean timeReply = !pendingIsTime.isEmpty() && pendingIsTime.remove(0);
        // A reply whose flag an earlier reply already cleared is still taken off the queue, but
        // shows no dialog.
        if (isPasswordUpdate && !timeReply) {
            isPasswordUpdate = false;
            title = "Change Password";
            // Only HTTP 201 Created counts as success; any other code shows the retry message and
            // leaves the typed passwords in place.
            if (statusCode == HttpStatus.SC_CREATED) {
                msgString = "Password successfully updated.";
                passwordEditText.setText("");
                confirmPasswordEditText.setText("");
            } else {
                msgString = "Unable to update password now, please try again later";
            }

            // Skipped once the user has left through onBackPressed.
            if (settingsActivity != null) {
                DialogUtils.showAlertMessageWithOk(this, title, msgString);
            }
        } else if (isTimeUpdate && timeReply) {
            isTimeUpdate = false;
            title = "Change Alert Time";
            if (statusCode == HttpStatus.SC_CREATED) {
                msgString = "Alert Time successfully updated.";
                // On success, HomeActivity gets the padded send form, the user row stores the
                // display form, and reminders are rescheduled from the database.
                HomeActivity.alertTime = timeToSend;
                aUser.setAlertTime(timeToShow);
                db.updateAlertTimeForUser(aUser);
                ScheduledCheckinsUtil.scheduleReminders(this, db);
            } else {
                msgString = "Unable to update alert time now, please try again later";
            }

            if (settingsActivity != null) {
                DialogUtils.showAlertMessageWithOk(this, title, msgString);
            }
        }
    }

    @Override
    public void progressUpdate(int progress, String message) {

    }

    @Override
    public void processImageAsyncResponse(Bitmap result, int statusCode, String message) {
        // do nothing
    }
}
