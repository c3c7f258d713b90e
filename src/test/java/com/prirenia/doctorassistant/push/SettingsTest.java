/*
 * Checks the settings screen. A new alert time picked in the time dialog is saved locally, sent to
 * the server and used to re-arm the reminder alarm. The change-password form refuses passwords
 * that do not match and shows the server's reply otherwise. changePassword fills both fields and
 * clicks submit, and messageOf reads a dialog's message view.
 */
package com.prirenia.doctorassistant.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.SettingsActivity;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Account settings, then the password rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void changedAlertTimeReachesTheServerAndRearmsTheReminder() {
        Activity list = ReminderTest.patientWithCase101();
        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(list);

        Activity settings = AppFlow.start(SettingsActivity.getLaunchIntent(list));
        settings.findViewById(R.id.et_alert_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets 7:45, and the positive button then applies it as a user's confirmation
        // would.
        picker.updateTime(7, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The local record holds "7:45 am" while the server returns "07:45 am", so the two checks
        // expect different formats.
        AppFlow.waitUntil("the new time saved", () -> "7:45 am".equals(db.getUser(Utils.currentUser.getID()).getAlertTime()));

        assertEquals("07:45 am", OnServer.get("user/restore_session").optString("alert_time"));
        Calendar armed = Calendar.getInstance();
        armed.setTimeInMillis(shadowOf(list.getSystemService(AlarmManager.class)).getNextScheduledAlarm().getTriggerAtMs());
        // The armed alarm's trigger, read back in the default time zone, must fall at 07:45.
        assertEquals(7, armed.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, armed.get(Calendar.MINUTE));
    }

    @Test
    public void passwordsThatDoNotMatchAreNotSent() {
        Activity settings = AppFlow.start(SettingsActivity.getLaunchIntent(AppFlow.logInAsClinician()));

        Dialog refusal = changePassword(settings, "new-secret-1", "new-secret-2");
        // idle lets any queued work run; the refusal must still be the latest dialog afterwards,
        // so no reply dialog followed it.
        AppFlow.idle();

        assertEquals("The passwords do not match.", messageOf(refusal));
        assertSame(refusal, ShadowDialog.getLatestDialog());
    }

    @Test
    public void changedPasswordReachesTheServer() {
        Activity settings = AppFlow.start(SettingsActivity.getLaunchIntent(AppFlow.logInAsClinician()));

        // The same password again, so the seed user's login stays as it is.
        changePassword(settings, AppFlow.CLINICIAN_PASSWORD, AppFlow.CLINICIAN_PASSWORD);

        // The test waits on the dialog's message because the server's reply is not there when the
        // click returns.
        AppFlow.waitUntil("the server's answer", () -> "Password successfully updated.".equals(messageOf(ShadowDialog.getLatestDialog())));
        // A successful change clears the password field.
        assertEquals("", ((EditText) settings.findViewById(R.id.et_password)).getText().toString());
    }

    private static Dialog changePassword(Activity settings, String password, String confirmation) {
        ((EditText) settings.findViewById(R.id.et_password)).setText(password);
        ((EditText) settings.findViewById(R.id.et_confirm_password)).setText(confirmation);
        settings.findViewById(R.id.btn_change_password).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static String messageOf(Dialog dialog) {
        // A null dialog and a dialog without R.id.message both yield null, so waitUntil keeps
        // polling instead of throwing.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
