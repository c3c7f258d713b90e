/*
 * Robolectric tests of the case-notes screen, each run after a fresh clinician login that opens
 * the "Lee" / "Heel ulcer" case. A test either types and sends a note on the screen, or posts one
 * as the patient over plain HTTP. It then checks what the list adapter holds, what the local
 * SQLite helper reports and what the server returns. The private helpers open the screen from the
 * case screen, find a note's row by its body text, and make raw form POSTs and GETs. Every body
 * ends in System.nanoTime(), so a test's note is told apart from notes already on the server.
 */
package com.prirenia.doctorassistant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.CaseNote;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.testing.CheckinFlow;

import com.prirenia.doctorassistant.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The notes of a case, opened from the case screen: what is sent reaches the server and the
 * list, and what others write shows up by the poll or a push.
 */
@RunWith(RobolectricTestRunner.class)
public class CaseNotesTest {
    /**
     * Notes are posted to this id and must then appear on the screen openTheCase leads to. The
     * unread count is also looked up under it.
     */
    private static final long CASE_ID = 101;

    /**
     * Reassigned before every test, so no test sees another's screen.
     */
    private Activity caseScreen;

    @Before
    public void openTheCase() {
        caseScreen = CheckinFlow.openCase(AppFlow.logInAsClinician(), "Lee", "Heel ulcer");
    }


    @Test
    public void aSentNoteIsListedAndOnTheServer() throws Exception {
        CaseNotesActivity notes = openNotes(caseScreen);
        String body = "Dressing changed " + System.nanoTime();
        EditText message = notes.findViewById(R.id.et_message);
        message.setText(body);
        notes.findViewById(R.id.ib_send).performClick();

        // Sending does not finish within the click, so the test polls until the body appears in
        // the adapter. Only after that is the field expected to be empty.
        AppFlow.waitUntil("the sent note", () -> positionOf(notes, body) >= 0);
        assertEquals("", message.getText().toString());
        // The raw text of the case's note list, fetched with the current auth token, only has to
        // contain the body. No JSON is parsed.
        assertTrue(get("https://notes-server.example/api/v3/case_notes/" + CASE_ID + "?auth_token=" + Utils.authToken).contains(body));
    }

    @Test
    public void anotherUsersNoteShowsItsAuthorUnderItsDayAndIsReadOnceSeen() throws Exception {
        String body = "It itches today " + System.nanoTime();
        // Posted before the notes screen opens, so the note exists on the server but has not been
        // saved through Utils.saveCaseNotes.
        JSONObject note = postNoteAsPatient(body);

        CaseNotesActivity notes = openNotes(caseScreen);
        AppFlow.waitUntil("the patient's note", () -> positionOf(notes, body) >= 0);

        ListView list = notes.findViewById(R.id.lv_case_notes);
        int position = positionOf(notes, body);
        // Passing a null convertView makes the adapter build a fresh row, so the name is exactly
        // what it binds for this position.
        TextView name = list.getAdapter().getView(position, null, list).findViewById(R.id.tv_name);
        assertEquals("Ann Lee", name.getText().toString());
        // The day header must show created_at from the server's reply, formatted by Utils.getDate.
        String day = Utils.getDate(note.getString("created_at"));
        // The list mixes "date" items in with the notes. The walk goes upward to the nearest one,
        // for example from position 2 past a note at 1 to a header at 0. A header is expected
        // above every note.
        int header = position - 1;
        while (!"date".equals(itemAt(notes, header).getNoteType())) {
            header--;
        }
        assertEquals(day, itemAt(notes, header).getDateCreated());
        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(notes);
        // Once the note has been shown, the case must have no unread notes left for the logged-in
        // user.
        assertEquals(0, db.getUnreadCaseNotesCountForCaseID(CASE_ID, Utils.currentUser.getID()));
    }

    @Test
    public void anAuthorWithATwoWordLastNameIsNamedWhole() throws Exception {
        String body = "Seen by the specialist " + System.nanoTime();
        // JSONObject.put returns the same object, so the server's note gets its "user" replaced.
        // Saving it locally makes the screen show this author.
        JSONObject note = postNoteAsPatient(body).put("user", new JSONObject().put("first_name", "Ana").put("last_name", "Maria Lopez"));
        Utils.saveCaseNotes(new JSONArray().put(note).toString(), HealoSQLiteHelper.getHelper(caseScreen));

        CaseNotesActivity notes = openNotes(caseScreen);
        AppFlow.waitUntil("the note", () -> positionOf(notes, body) >= 0);

        ListView list = notes.findViewById(R.id.lv_case_notes);
        TextView name = list.getAdapter().getView(positionOf(notes, body), null, list).findViewById(R.id.tv_name);
        // The whole two-word last name follows the first name, not just one of its words.
        assertEquals("Ana Maria Lopez", name.getText().toString());
    }

    @Test
    public void aPushedNoteIsListedAtOnce() throws Exception {
        CaseNotesActivity notes = openNotes(caseScreen);
        String body = "Pushed " + System.nanoTime();
        postNoteAsPatient(body);
        // what the push service does with a notes push: store the new notes, then tell the screen
        Utils.saveCaseNotes(get("https://notes-server.example/api/v3/case_notes/" + CASE_ID + "?auth_token=" + Utils.authToken),
                HealoSQLiteHelper.getHelper(notes));
        // The action and extra here are what the screen reacts to. Unlike the poll test, no
        // waiting is needed.
        notes.sendBroadcast(new Intent("push_notification").putExtra("message", "new_message"));
        // Runs the work the broadcast queued, so the list is expected to be refreshed before the
        // assert.
        AppFlow.idle();

        assertTrue(positionOf(notes, body) >= 0);
    }

    @Test
    public void aNoteWrittenElsewhereComesWithThePoll() throws Exception {
        CaseNotesActivity notes = openNotes(caseScreen);
        String body = "Seen by the poll " + System.nanoTime();
        postNoteAsPatient(body);

        // the screen asks the server every 30 s
        long end = System.currentTimeMillis() + 45000;
        while (positionOf(notes, body) < 0) {
            assertTrue("The note never came", System.currentTimeMillis() < end);
            // Each pass lets scheduled work, the poll included, run.
            AppFlow.idle();
        }
    }

    @Test
    public void typingOfflineClearsTheMessage() {
        CaseNotesActivity notes = openNotes(caseScreen);
        ConnectivityManager connectivity = (ConnectivityManager) notes.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen's connectivity check finds it offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        EditText message = notes.findViewById(R.id.et_message);
        // No send click follows: typing alone, while offline, should empty the field and show the
        // toast.
        message.setText("Lost");

        assertEquals("", message.getText().toString());
        assertEquals(notes.getString(R.string.no_internet),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aNoteTheServerRefusesStaysToBeSentAgain() {
        // a case the server does not know, such as one created offline and not yet sent
        Utils.caseId = 9000000001L;
        // Launched straight from its intent instead of through openNotes, right after Utils.caseId
        // is set to a case the server does not know.
        CaseNotesActivity notes = (CaseNotesActivity) AppFlow.start(CaseNotesActivity.getLaunchIntent(caseScreen));
        EditText message = notes.findViewById(R.id.et_message);
        message.setText("Not delivered");
        notes.findViewById(R.id.ib_send).performClick();

        // The answer is in once the send button is enabled again and a toast has been shown.
        AppFlow.waitUntil("the send answer", () -> notes.findViewById(R.id.ib_send).isEnabled() && ShadowToast.getLatestToast() != null);
        assertEquals("Message not sent. Try again later.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        // The refused text stays in the field so it can be sent again.
        assertEquals("Not delivered", message.getText().toString());
    }

    /**
     * The click only requests the activity. The intent is awaited and then started by AppFlow so
     * the test gets the instance.
     */
    private static CaseNotesActivity openNotes(Activity caseScreen) {
        caseScreen.findViewById(R.id.ll_notes).performClick();
        return (CaseNotesActivity) AppFlow.start(AppFlow.awaitStarted(CaseNotesActivity.class));
    }

    private static CaseNote itemAt(CaseNotesActivity notes, int position) {
        // Every item is cast to CaseNote, date headers included.
        return (CaseNote) ((ListView) notes.findViewById(R.id.lv_case_notes)).getAdapter().getItem(position);
    }

    /**
     * Scans from the top and returns the first note with this exact body, or -1. It serves both as
     * a wait condition and as an index.
     */
    private static int positionOf(CaseNotesActivity notes, String body) {
        ListView list = notes.findViewById(R.id.lv_case_notes);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (body.equals(itemAt(notes, i).getBody())) {
                return i;
            }
        }
        return -1;
    }

    /** The patient of the case writes a note from their own device. */
    private static JSONObject postNoteAsPatient(String body) throws Exception {
        // Logs in as the patient. Email and password go in unencoded, and the session token is
        // read from the JSON reply.
        String login = post("https://backend.example/api/v3/user/login", "email=" + AppFlow.PATIENT_EMAIL + "&password=" + AppFlow.PATIENT_PASSWORD);
        String token = new JSONObject(login).getString("auth_token");
        // Only the body is URL-encoded. The reply is the created note as JSON, and callers read
        // its created_at or edit it.
        return new JSONObject(post("https://notes-server.example/api/v3/case_note/" + CASE_ID + "/message?auth_token=" + token,
                "case_id=" + CASE_ID + "&body=" + URLEncoder.encode(body, "UTF-8")));
    }

    /**
     * setDoOutput makes this a POST. HttpURLConnection throws on an error status when the response
     * is read, so a refused request fails the test.
     */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads the whole response body as UTF-8.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
