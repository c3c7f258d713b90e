/*
 * Checks where a logged-in user's local data lives and that it survives losing the device
 * databases. Each test logs in through AppFlow, then inspects files under the app's files
 * directory and the SQLite helper bound to that user. The second test also makes StubServer
 * unreachable, so its finally block must make it reachable again or the tests after it would run
 * offline.
 */
package com.prirenia.doctorassistant.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.PatientListActivity;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.dialogs.DialogEnterPin;
import com.prirenia.doctorassistant.dialogs.DialogSetPin;
import com.prirenia.doctorassistant.model.Patient;
import com.prirenia.doctorassistant.stubserver.StubServer;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.testing.AppProcess;
import com.prirenia.doctorassistant.utils.FileUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    /**
     * Each test begins by ending any app process an earlier test left running, so it starts as a
     * fresh launch; the restore test calls the same method again partway through to simulate a
     * restart.
     */
    @Before
    public void newProcess() {
        AppProcess.end();
    }

    @Test
    public void theUsersDatabaseAndFilesAreKeptUnderTheKeyFromTheLogin() throws Exception {
        Activity list = AppFlow.logInAsClinician();
        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(list);
        // The database path is the user folder parable_db_ followed by the user id, 42 for the
        // clinician login, under filesDir, with healodb.db inside; the next assertion confirms
        // that id 42 is the logged-in clinician's record.
        assertEquals(new File(list.getFilesDir(), "parable_db_42/healodb.db").getPath(), db.getDbPath());
        assertEquals(AppFlow.CLINICIAN_EMAIL, db.getUser(42).getEmail());

        // A small byte array is enough here: the test checks only that encryptFile changes the
        // file in place so that it no longer passes jpegIsValid, and that decryptFile gives back
        // exactly the original bytes.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        File photo = new File(list.getFilesDir(), "wound.jpg");
        Files.write(photo.toPath(), jpeg);
        Utils.encryptFile(photo);
        assertFalse(Utils.jpegIsValid(photo));
        assertArrayEquals(jpeg, Utils.decryptFile(photo));
    }

    @Test
    public void lostLocalDatabasesComeBackFromTheirBackupsEvenOffline() {
        // A different user, id 44, logs in on a fresh launch; with no PIN set yet, the set-PIN
        // dialog appears, and the PIN entered here is the one the relaunch must accept.
        Activity list = AppFlow.logIn(AppFlow.launch(), "kim.park@clinic.example", "nurse-pass");
        DialogSetPin setPin = awaitDialog(DialogSetPin.class);
        ((EditText) setPin.findViewById(R.id.et_pin)).setText("8642");
        setPin.findViewById(R.id.btn_submit).performClick();
        // The backup lives in the per-user folder for id 44 under the name db_backup, and the test
        // polls for it rather than assuming it exists as soon as the PIN is submitted.
        File backup = FileUtils.getAppUserFolder(44L, "db_backup", false);
        AppFlow.waitUntil("the external database backup", backup::exists);

        // Ending the process and emptying parable_db_44 simulates losing the local databases;
        // assertTrue on each delete ensures no file is left for the restore to find.
        AppProcess.end();
        File userFolder = new File(list.getFilesDir(), "parable_db_44");
        for (File file : userFolder.listFiles()) assertTrue(file.delete());
        // With the server unreachable, the backups are the only source for the data asserted
        // below; the finally block makes the server reachable again even when an assertion fails.
        StubServer.setReachable(false);
        try {
            AppFlow.launch();
            DialogEnterPin enterPin = awaitDialog(DialogEnterPin.class);
            ((EditText) enterPin.findViewById(R.id.et_pin)).setText("8642");
            enterPin.findViewById(R.id.btn_submit).performClick();
            // Advances the main looper clock by three seconds so the delayed offline restore runs
            // before the patient list is awaited.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the offline restore's delay
            AppFlow.start(AppFlow.awaitStarted(PatientListActivity.class));

            // Question set 7 and patient 59 exist after the wipe only in the backups, so finding
            // both shows that the realm and the SQLite database were each restored.
            assertNotNull(Utils.getQuestionSetFromCache(7L)); // from the realm's backup
            boolean carla = false;
            for (Patient patient : HealoSQLiteHelper.getHelper(list).getPatients()) {
                carla |= patient.getPatientID() == 59;
            }
            assertTrue(carla); // from the database's backup
            assertFalse(backup.exists()); // used, and kept aside as db_backup-archived-<time>
        } finally {
            StubServer.setReachable(true);
        }
    }

    /**
     * Polls until the latest dialog Robolectric recorded is both of the requested type and
     * showing, then returns it cast; a newer dialog of another type, or one already dismissed,
     * keeps the wait going.
     */
    private static <T extends Dialog> T awaitDialog(Class<T> type) {
        AppFlow.waitUntil("a " + type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }
}
