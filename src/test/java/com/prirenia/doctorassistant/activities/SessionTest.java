/*
 * Tests how a signed-in session survives a restart, fails or ends. Each test drives the app
 * through AppFlow and AppProcess and switches the server's reachability with StubServer. It then
 * checks both the session saved by RealmUtils and the static session fields on Utils. Before every
 * test the @Before method ends any process an earlier test left running. Tests that take the
 * server offline restore it in a finally block, so a failed assertion cannot leave later tests
 * without a network. awaitDialog and type are shared helpers for the two PIN dialogs.
 */
package com.prirenia.doctorassistant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.dialogs.DialogEnterPin;
import com.prirenia.doctorassistant.dialogs.DialogNotify;
import com.prirenia.doctorassistant.dialogs.DialogSetPin;
import com.prirenia.doctorassistant.stubserver.StubServer;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.testing.AppProcess;
import com.prirenia.doctorassistant.utils.PinUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * A second account, separate from AppFlow.CLINICIAN_EMAIL, used only by the PIN test so it can
     * set its own PIN.
     */
    private static final String NURSE_EMAIL = "kim.park@clinic.example";

    @Before
    public void newProcess() {
        AppProcess.end();
    }

    @Test
    public void aRestartRestoresTheSavedSessionOnline() {
        AppFlow.logInAsClinician();
        // Kept so the test can show that the restart reuses this same token instead of logging in
        // again.
        String token = Utils.authToken;

        HomeActivity home = AppProcess.restart();
        // The login button being gone shows that the home screen took the saved session without
        // the user logging in.
        assertEquals(View.GONE, home.findViewById(R.id.btn_login).getVisibility());
        AppFlow.start(AppFlow.awaitStarted(PatientListActivity.class));
        assertEquals(AppFlow.CLINICIAN_EMAIL, Utils.currentUser.getEmail());
        assertEquals(token, Utils.authToken);
    }

    @Test
    public void aSavedSessionTheServerRejectsLeadsBackToTheLoginForm() {
        AppFlow.logInAsClinician();
        AppProcess.end();
        // Puts a token the server will reject into the saved session, with an expiry an hour ahead
        // (3,600,000 ms), so expiry is not what makes it fail.
        RealmUtils.updateSavedSessionForCurrentUser("token-the-server-ended", System.currentTimeMillis() + 3600000);

        HomeActivity home = AppFlow.launch();
        AppFlow.waitUntil("the login form", () -> home.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE);
        // Showing the form is not enough; the stored session and the in-memory one must both be
        // cleared.
        assertNull(RealmUtils.getSessionForCurrentUser());
        assertFalse(Utils.isSessionPopulated());
    }

    @Test
    public void withoutNetworkAndWithoutPinTheUserLogsInAgain() {
        AppFlow.logInAsClinician();
        AppProcess.end();
        StubServer.setReachable(false);
        try {
            HomeActivity home = AppFlow.launch();
            AppFlow.waitUntil("the login form", () -> home.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE);
            // The toast is the only sign that an offline restore was tried before the form came
            // back.
            assertEquals(home.getString(R.string.session_restore_offline), ShadowToast.getTextOfLatestToast());
        } finally {
            StubServer.setReachable(true);
        }
    }

    @Test
    public void withoutNetworkThePinOpensTheSavedSession() {
        Activity list = AppFlow.logIn(AppFlow.launch(), NURSE_EMAIL, "nurse-pass");
        DialogSetPin setPin = awaitDialog(DialogSetPin.class);
        // The done action with a rejected PIN must store nothing, which the next line checks.
        type(setPin, "12").onEditorAction(EditorInfo.IME_ACTION_DONE); // too short
        assertFalse(PinUtils.isPinSetForUser(list));
        type(setPin, "2468");
        setPin.findViewById(R.id.btn_submit).performClick();
        assertTrue(PinUtils.isPinSetForUser(list));

        AppProcess.end();
        StubServer.setReachable(false);
        try {
            AppFlow.launch();
            DialogEnterPin enterPin = awaitDialog(DialogEnterPin.class);
            // A PIN other than the one set; the dialog must stay up and the session must stay
            // unpopulated.
            type(enterPin, "1357");
            enterPin.findViewById(R.id.btn_submit).performClick();
            assertTrue(enterPin.isShowing());
            assertFalse(Utils.isSessionPopulated());

            AppFlow.idle(); // lets the button take another click
            type(enterPin, "2468");
            enterPin.findViewById(R.id.btn_submit).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the offline restore's delay
            AppFlow.start(AppFlow.awaitStarted(PatientListActivity.class));
            assertEquals(NURSE_EMAIL, Utils.currentUser.getEmail());
        } finally {
            StubServer.setReachable(true);
        }
    }

    @Test
    public void logOutEndsTheSessionHereAndOnTheServer() throws Exception {
        Activity list = AppFlow.logInAsClinician();
        String token = Utils.authToken;
        list.findViewById(R.id.ll_nav_logout).performClick();
        awaitDialog(DialogNotify.class).findViewById(R.id.btnRight).performClick(); // yes

        AppFlow.start(AppFlow.awaitStarted(HomeActivity.class));
        assertFalse(Utils.isSessionPopulated());
        assertNull(RealmUtils.getSessionForCurrentUser());
        // Asking the server to restore with the old token must get 401, which shows logout reached
        // the server and not just local storage.
        HttpURLConnection restore = (HttpURLConnection) new URL(
                "https://clinic-api.example/api/v3/user/restore_session?auth_token=" + token).openConnection();
        assertEquals(401, restore.getResponseCode());
    }

    @Test
    public void leavingTheAppNearTheSessionsEndRefreshesTheToken() {
        Activity list = AppFlow.logInAsClinician();
        // Ten minutes ahead (600,000 ms), close enough to the end that pausing the screen should
        // ask for a refresh.
        long nearTheEnd = System.currentTimeMillis() + 10 * 60 * 1000;
        Utils.currentUser.setSessionExpiresAt(nearTheEnd);

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        // The new expiry must be more than an hour past the forced one, so a refresh that handed
        // back the old time would not pass.
        AppFlow.waitUntil("a refreshed session", () -> Utils.currentUser.getSessionExpiresAt().getTime() > nearTheEnd + 3600000);
    }

    private static <T extends Dialog> T awaitDialog(Class<T> type) {
        // Requires the latest dialog to be of the wanted class and still showing, so a dialog that
        // has already been dismissed is not returned.
        AppFlow.waitUntil("a " + type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    private static EditText type(Dialog dialog, String text) {
        // Both PIN dialogs hold their field under et_pin; returning it lets a caller fire an
        // editor action on it.
        EditText field = dialog.findViewById(R.id.et_pin);
        field.setText(text);
        return field;
    }
}
