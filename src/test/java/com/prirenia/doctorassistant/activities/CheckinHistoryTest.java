/*
 * Tests the check-in history screen, which shows the server's page for the case in a WebView.
 * Before each test the clinician logs in, waits until case 101 is stored and synced on the device,
 * and opens the case. openHistory then taps the history row and starts the requested activity. One
 * test checks the loaded URL and the page's content, and that the WebView stays hidden until the
 * page finishes. The other cancels the loading dialog and expects the screen to close.
 */
package com.prirenia.doctorassistant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.testing.CheckinFlow;

import com.prirenia.doctorassistant.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The check-in history of a case, the server's page for it, opened from the case screen. */
@RunWith(RobolectricTestRunner.class)
public class CheckinHistoryTest {
    private Activity caseScreen;

    @Before
    public void openTheCase() {
        Activity patients = AppFlow.logInAsClinician();
        // history is offered once the case's details are on the device
        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(patients);
        // getCase is asked twice per poll: the case must exist first, then be synced.
        AppFlow.waitUntil("the case's details", () -> db.getCase(101L) != null && db.getCase(101L).isSynced());
        caseScreen = CheckinFlow.openCase(patients, "Lee", "Heel ulcer");
    }


    @Test
    public void historyShowsTheServersPageOfTheCase() throws Exception {
        Activity history = openHistory();

        WebView web = history.findViewById(R.id.wv_checkin_history);
        // Robolectric renders nothing; its shadow only records which URL the activity asked to
        // load.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://health-portal.example/api/v3/case/101/mobile?auth_token=" + Utils.authToken, url);
        // The same URL is fetched directly to confirm the page describes this case.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Heel ulcer"));
        }
        assertEquals(View.GONE, web.getVisibility());
        // The shadow WebView never finishes a load on its own, so the test calls the activity's
        // client itself.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The latest dialog is the download dialog, which must be closed once the page has
        // finished.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancellingTheDownloadClosesTheHistory() {
        Activity history = openHistory();

        ShadowDialog.getLatestDialog().cancel();
        // Lets the cancel handling run before checking that the activity is finishing.
        AppFlow.idle();

        assertTrue(history.isFinishing());
    }

    private Activity openHistory() {
        caseScreen.findViewById(R.id.ll_checkin_history).performClick();
        return AppFlow.start(AppFlow.awaitStarted(CheckinHistoryActivity.class));
    }
}
