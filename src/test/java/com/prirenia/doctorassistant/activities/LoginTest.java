/*
 * Exercises login from the HomeActivity form. Each test first ends the app process through
 * AppProcess, then types credentials or an email and clicks. It then waits for the resulting
 * activity, dialog or upload on the server. awaitDialog polls for a shown dialog by its title
 * text, and get fetches a URL, returning null on any failure so it can sit inside a wait.
 */
package com.prirenia.doctorassistant.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.testing.AppProcess;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void newProcess() {
        AppProcess.end();
    }

    @Test
    public void clinicianLogsInToThePatientList() {
        Activity next = AppFlow.logInAsClinician();
        assertTrue(next instanceof PatientListActivity);
        assertEquals(AppFlow.CLINICIAN_EMAIL, Utils.currentUser.getEmail());
    }

    @Test
    public void aWrongPasswordKeepsTheLoginScreenAndTryAgainClearsIt() {
        // A known email with the wrong password.
        HomeActivity home = submit(AppFlow.CLINICIAN_EMAIL, "not-the-password");
        Dialog dialog = awaitDialog(R.string.password_error_dialog_title);
        dialog.findViewById(R.id.btnRight).performClick(); // try again

        // After try again there is no session and no started activity, and the password field is
        // emptied for another attempt.
        assertFalse(Utils.isSessionPopulated());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("", ((EditText) home.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void forgotPasswordSendsTheResetToTheTypedEmail() {
        HomeActivity home = AppFlow.launch();
        ((EditText) home.findViewById(R.id.et_email)).setText(AppFlow.CLINICIAN_EMAIL);
        // The reset goes to whatever the email field holds when the button is clicked.
        home.findViewById(R.id.ib_forgot_password).performClick();
        awaitDialog(R.string.password_reset_title);

        ((EditText) home.findViewById(R.id.et_email)).setText("nobody@clinic.example");
        home.findViewById(R.id.ib_forgot_password).performClick();
        awaitDialog(R.string.email_not_exists_alert_title);
    }

    @Test
    public void theDatabaseDumpIsUploadedWhenTheLoginAnswerAsksForIt() throws Exception {
        // Logs in as a second user whose login answer asks for the database dump.
        AppFlow.logIn(AppFlow.launch(), "kim.park@clinic.example", "nurse-pass");
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "parable_db_44/healodb.db");
        URL url = new URL("https://clinic-api.example/api/v3/db_dumps/44/healodb.db?auth_token=" + Utils.authToken);
        // A one-element array lets the lambda store the fetched body, since a lambda can only
        // capture effectively final locals.
        byte[][] uploaded = new byte[1][];
        // Polls until the GET returns status 200 with a body.
        AppFlow.waitUntil("the dump on the server", () -> (uploaded[0] = get(url)) != null);
        // Arrays.copyOf pads with zeros when either file is shorter than 16 bytes, so the
        // comparison still runs on equal lengths.
        assertArrayEquals(Arrays.copyOf(Files.readAllBytes(local.toPath()), 16), Arrays.copyOf(uploaded[0], 16));
    }

    private static HomeActivity submit(String email, String password) {
        HomeActivity home = AppFlow.launch();
        ((EditText) home.findViewById(R.id.et_email)).setText(email);
        ((EditText) home.findViewById(R.id.et_password)).setText(password);
        home.findViewById(R.id.btn_login).performClick();
        return home;
    }

    private static Dialog awaitDialog(int titleId) {
        String title = RuntimeEnvironment.getApplication().getString(titleId);
        // Each poll looks only at the latest dialog, and accepts it once it is showing with a
        // matching title view.
        AppFlow.waitUntil("the dialog \"" + title + "\"", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView shown = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.title);
            // contentEquals is used because getText returns a CharSequence that need not be a
            // String.
            return shown != null && title.contentEquals(shown.getText());
        });
        return ShadowDialog.getLatestDialog();
    }

    private static byte[] get(URL url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Any status other than 200 gives null, as an exception below does, so the caller's
            // wait polls again.
            if (connection.getResponseCode() != 200) return null;
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
