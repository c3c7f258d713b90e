/*
 * Walks a clinician through the patient and case screens from login. Every test reaches the
 * patient list through patientList, then searches, opens rows, fills forms and clicks case-screen
 * buttons, building each next activity from the intent Robolectric recorded. Tests that create
 * data add a System.nanoTime suffix so each run's names differ from earlier ones. Tests that
 * change data send the queued forms with AppFlow.sendQueued and poll serverGet until the change
 * shows. Waits read the patient adapter's items through listed, while rowTitles, row and
 * caseTitles lay the RecyclerView out and read its child views.
 */
package com.prirenia.doctorassistant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.adapters.PatientsFlexibleAdapter;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.PatientHeaderItem;
import com.prirenia.doctorassistant.model.PatientOnlineSearchResultSectionableItem;
import com.prirenia.doctorassistant.model.PatientSectionableItem;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.testing.CheckinFlow;
import com.prirenia.doctorassistant.utils.CheckinUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import eu.davidea.flexibleadapter.items.IFlexible;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The patient and case jobs, each from the app's start: a clinician logs in on the server
 * stand-in and goes through the patient list, the case list, the case screen and their forms.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientsAndCasesTest {

    @Test
    public void findPatient() {
        PatientListActivity list = patientList();
        search(list, "okafor");
        // Waits on the adapter, not on laid-out rows, until a patient not matching the query has
        // dropped out.
        AppFlow.waitUntil("the search applied", () -> !listed(list).contains("Lee, Ann"));
        // Laid out, the list shows one section header and the single match.
        assertEquals(Arrays.asList("Ward B", "Okafor, Ben"), rowTitles(list));
        assertEquals("1 patient matching \"okafor\"", text(list, R.id.tv_patient_count));
    }

    @Test
    public void pullPatientFoundOnline() {
        PatientListActivity list = patientList();
        search(list, "mendes");
        AppFlow.waitUntil("the server's match listed", () -> listed(list).contains("Mendes, Carla"));
        // The only match appears under the online results header, so it came from the online
        // search and not from the local list.
        assertEquals(Arrays.asList(list.getString(R.string.patient_list_online_results_header), "Mendes, Carla"), rowTitles(list));
        // Clicking an online result opens the patient's case list, and patient 59 is then stored
        // on the device.
        row(list, "Mendes, Carla").performClick();

        CaseListActivity cases = (CaseListActivity) AppFlow.start(AppFlow.awaitStarted(CaseListActivity.class));
        assertEquals("Mendes, Carla", text(cases, R.id.tv_patient_name));
        assertEquals("Sacral pressure injury", caseTitles(cases).get(0));
        assertNotNull(HealoSQLiteHelper.getHelper(cases).getPatient(59));
    }

    @Test
    public void patientFoundOnlineByFullName() {
        PatientListActivity list = patientList();
        // First name then last name also finds the online match.
        search(list, "carla mendes");
        AppFlow.waitUntil("the server's match listed", () -> listed(list).contains("Mendes, Carla"));
    }

    @Test
    public void patientsCases() {
        CaseListActivity cases = openCaseList("Lee, Ann");
        assertEquals("Lee, Ann", text(cases, R.id.tv_patient_name));
        assertEquals("Heel ulcer", caseTitles(cases).get(0));
    }

    @Test
    public void addPatientAndItsFirstCase() {
        // nanoTime makes the last name differ on every run, and with it the MRN that
        // addPatientWithCase builds from it.
        String lastName = "Novak" + System.nanoTime();
        SingleCaseActivity caseScreen = addPatientWithCase(lastName, "Burn");
        // The case screen shows the title in upper case.
        assertEquals("BURN", text(caseScreen, R.id.tv_title));
        // The case list opens the new case once.
        for (Intent next; (next = shadowOf(caseScreen.getApplication()).getNextStartedActivity()) != null; ) {
            assertNotEquals(SingleCaseActivity.class.getName(), next.getComponent().getClassName());
        }
        // CaseListActivity.caseListActivity is a static handle on the open case list, which for a
        // new patient holds only the new case.
        assertEquals(Arrays.asList("Burn"), caseTitles(CaseListActivity.caseListActivity));
        PatientListActivity list = PatientListActivity.patientListActivity;
        AppFlow.waitUntil("the new patient listed", () -> listed(list).contains(lastName + ", Iris"));
        assertTrue(rowTitles(list).contains(lastName + ", Iris"));

        // The queued PatientCreation and CaseCreation forms reach the server.
        AppFlow.sendQueued();
        // Polls the online search for the unique last name until the response mentions the first
        // name.
        AppFlow.waitUntil("the new patient on the server", () -> serverSearch(lastName).contains("Iris"));
    }

    @Test
    public void addCase() {
        CaseListActivity cases = openCaseList("Lee, Ann");
        cases.findViewById(R.id.btn_add_new_case).performClick();
        FormActivity form = (FormActivity) AppFlow.start(AppFlow.awaitStarted(FormActivity.class));
        String title = "Shin " + System.nanoTime();
        CheckinFlow.fillCaseForm(form, title);

        SingleCaseActivity caseScreen = (SingleCaseActivity) AppFlow.start(AppFlow.awaitStarted(SingleCaseActivity.class));
        assertEquals(title.toUpperCase(), text(caseScreen, R.id.tv_title));
        // Reloaded before reading, so that the new case is in the list.
        cases.reloadCaseList();
        assertTrue(caseTitles(cases).contains(title));
    }

    @Test
    public void caseScreen() {
        PatientListActivity list = patientList();
        // History is offered once the case's details are on the device.
        AppFlow.waitUntil("the case's details downloaded", () -> HealoSQLiteHelper.getHelper(list).getCase(101L).isSynced());
        CaseListActivity cases = openCaseList(list, "Lee, Ann");
        SingleCaseActivity caseScreen = openCase(cases, "Heel ulcer");
        assertEquals("HEEL ULCER", text(caseScreen, R.id.tv_title));

        // The screen's buttons are debounced: each click waits until the last one was handled.
        click(caseScreen, R.id.ll_gallery);
        // Before a check-in is completed, the gallery button raises an alert instead of opening
        // the gallery.
        assertEquals(caseScreen.getString(R.string.checkin_not_completed_gallery_alert_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
        click(caseScreen, R.id.ll_notes);
        AppFlow.awaitStarted(CaseNotesActivity.class);
        click(caseScreen, R.id.ll_checkin_history);
        AppFlow.awaitStarted(CheckinHistoryActivity.class);
        // Starting a visit opens the photo screen, which is why the check-in is aborted right
        // after.
        click(caseScreen, R.id.buttonStartVisit);
        AppFlow.awaitStarted(PhotoActivity.class);
        // Backing out of the check-in, so no later login resumes it.
        CheckinUtils.abortCheckin(caseScreen, HealoSQLiteHelper.getHelper(caseScreen));
    }

    @Test
    public void editCase() {
        SingleCaseActivity caseScreen = addPatientWithCase("Edit" + System.nanoTime(), "Graze");
        // Opens the case menu, then its edit item.
        click(caseScreen, R.id.ib_open_menu);
        click(caseScreen, R.id.tv_menu_edit_case);
        FormActivity form = (FormActivity) AppFlow.start(AppFlow.awaitStarted(FormActivity.class));
        CheckinFlow.fillCaseForm(form, "Deep graze");
        // The form finishes once the edited case is saved, and hands RESULT_OK back.
        AppFlow.waitUntil("the form closed", form::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The queued CaseEdit form reaches the server.
        AppFlow.sendQueued();
        // Copied into a local before the wait, so the polled URL stays on this case even if the
        // static field changes meanwhile.
        long caseId = Utils.caseId;
        // Polls the case's JSON until its title field holds the new title.
        AppFlow.waitUntil("the edited case on the server", () -> serverGet("https://api.service.example/api/v3/case/" + caseId).contains("\"title\":\"Deep graze\""));
    }

    @Test
    public void closeLastCaseArchivesPatient() {
        String lastName = "Close" + System.nanoTime();
        SingleCaseActivity caseScreen = addPatientWithCase(lastName, "Cut");
        click(caseScreen, R.id.ib_open_menu);
        click(caseScreen, R.id.tv_menu_close_case);
        FormActivity form = (FormActivity) AppFlow.start(AppFlow.awaitStarted(FormActivity.class));
        // Picks the first answer of the close form's single-choice page.
        choose(form, 0);

        // Closing the patient's only case opens the patient list, without extras.
        AppFlow.start(AppFlow.awaitStarted(PatientListActivity.class));
        // Only the start of the toast is checked; anything after it may vary.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Case closed and patient archived"));
        assertTrue(form.isFinishing());
        // The queued CaseClose form reaches the server.
        AppFlow.sendQueued();
        // Copied for the same reason as in editCase.
        long caseToken = Utils.caseId;
        AppFlow.waitUntil("the case closed on the server", () -> serverGet("https://api.service.example/api/v3/case/" + caseToken).contains("\"status\":\"closed\""));
    }

    // ---- the screens, as a user goes through them

    private static PatientListActivity patientList() {
        // For a clinician, the activity reached after login is the patient list.
        PatientListActivity list = (PatientListActivity) AppFlow.logInAsClinician();
        // Waits for a patient that arrives by sync, so the list is filled before the test goes on.
        AppFlow.waitUntil("the synced patients listed", () -> listed(list).contains("Okafor, Ben"));
        return list;
    }

    private static void search(PatientListActivity list, String query) {
        EditText search = (EditText) list.findViewById(R.id.search_bar_text);
        search.requestFocus();
        search.setText(query);
    }

    private static CaseListActivity openCaseList(String patient) {
        return openCaseList(patientList(), patient);
    }

    private static CaseListActivity openCaseList(PatientListActivity list, String patient) {
        row(list, patient).performClick();
        return (CaseListActivity) AppFlow.start(AppFlow.awaitStarted(CaseListActivity.class));
    }

    private static SingleCaseActivity openCase(CaseListActivity cases, String title) {
        // Clicks each child whose title matches, then builds the case screen from the intent the
        // click queued.
        RecyclerView rv = laidOut(cases, R.id.rv_cases);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (title.equals(text(rv.getChildAt(i), R.id.tv_case_title))) {
                rv.getChildAt(i).performClick();
            }
        }
        return (SingleCaseActivity) AppFlow.start(AppFlow.awaitStarted(SingleCaseActivity.class));
    }

    /** Drawer "Add patient", the patient form, then the first case's form; returns the case screen. */
    private static SingleCaseActivity addPatientWithCase(String lastName, String caseTitle) {
        PatientListActivity list = patientList();
        // left_action opens the drawer, and the idle lets it settle before its add-patient item is
        // clicked.
        list.findViewById(R.id.left_action).performClick();
        AppFlow.idle();
        list.findViewById(R.id.ll_nav_add_patient).performClick();
        FormActivity patientForm = (FormActivity) AppFlow.start(AppFlow.awaitStarted(FormActivity.class));
        answer(patientForm, "Iris");
        answer(patientForm, lastName);
        // Built from the last name's hashCode, so each run's unique last name gives a different
        // MRN in practice.
        answer(patientForm, "MRN-" + lastName.hashCode());
        // The date page takes its answer through the dialog callback rather than typed text, with
        // -1 passed as the first argument.
        CheckinFlow.currentPage(patientForm).onDialogDateSet(-1, 1980, 2, 14);
        // No idle follows this submit; the case form is built next from the recorded intent.
        patientForm.findViewById(R.id.btn_submit).performClick();

        FormActivity caseForm = (FormActivity) AppFlow.start(AppFlow.awaitStarted(FormActivity.class));
        CheckinFlow.fillCaseForm(caseForm, caseTitle);
        // After the case form, the case list starts and then the case screen, and they are awaited
        // in that order.
        AppFlow.start(AppFlow.awaitStarted(CaseListActivity.class));
        return (SingleCaseActivity) AppFlow.start(AppFlow.awaitStarted(SingleCaseActivity.class));
    }

    private static void answer(FormActivity form, String text) {
        ((EditText) CheckinFlow.currentPage(form).getView().findViewById(R.id.et_free_text_input)).setText(text);
        form.findViewById(R.id.btn_submit).performClick();
        // The idle lets validation and the page turn run before the next answer is typed.
        AppFlow.idle();
    }

    /** Taps an answer of a single-choice page, which moves the form on by itself. */
    private static void choose(FormActivity form, int position) {
        ListView answers = (ListView) CheckinFlow.currentPage(form).getView().findViewById(R.id.listview);
        // The item's view comes from the adapter, and its position also serves as the item id.
        answers.performItemClick(answers.getAdapter().getView(position, null, answers), position, position);
        AppFlow.idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Every click is followed by an idle, so its handler has run before the test goes on.
        AppFlow.idle();
    }

    // ---- reading the screens

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView rv = (RecyclerView) activity.findViewById(id);
        // Forces a 480 by 4000 pixel layout, so the RecyclerView makes child views for every row
        // that fits in that height; rows past it are not children and none of the readers below
        // see them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv;
    }

    /**
     * The patient list's rows as its adapter holds them: header titles and patient names. Waits
     * read these, since laying the list out counts as scrolling, which pauses the sync.
     */
    private static List<String> listed(PatientListActivity list) {
        PatientsFlexibleAdapter adapter = (PatientsFlexibleAdapter) ((RecyclerView) list.findViewById(R.id.rv_patients)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Items of any other type add no title.
            IFlexible item = adapter.getItem(i);
            if (item instanceof PatientHeaderItem) {
                titles.add(((PatientHeaderItem) item).getTitle());
            } else if (item instanceof PatientSectionableItem) {
                titles.add(((PatientSectionableItem) item).getTitle());
            } else if (item instanceof PatientOnlineSearchResultSectionableItem) {
                titles.add(((PatientOnlineSearchResultSectionableItem) item).getTitle());
            }
        }
        return titles;
    }

    /** The patient list's rows as shown: header titles and patient names. */
    private static List<String> rowTitles(PatientListActivity list) {
        RecyclerView rv = laidOut(list, R.id.rv_patients);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView title = (TextView) rv.getChildAt(i).findViewById(R.id.title);
            // Children without a title view, if any, are skipped.
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private static View row(PatientListActivity list, String title) {
        RecyclerView rv = laidOut(list, R.id.rv_patients);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView rowTitle = (TextView) rv.getChildAt(i).findViewById(R.id.title);
            if (rowTitle != null && title.equals(rowTitle.getText().toString())) return rv.getChildAt(i);
        }
        // The failure message lists the titles that were on screen.
        throw new AssertionError("No row " + title + " in " + rowTitles(list));
    }

    private static List<String> caseTitles(CaseListActivity cases) {
        RecyclerView rv = laidOut(cases, R.id.rv_cases);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            titles.add(text(rv.getChildAt(i), R.id.tv_case_title));
        }
        return titles;
    }


    /** The server stand-in's online patient search, as the clinician. */
    private static String serverSearch(String query) {
        return serverGet("https://clinic-api.example/api/v3/patients/search/" + query);
    }

    /** A GET on the server stand-in as the logged-in user: the body, or "" for an error status. */
    private static String serverGet(String url) {
        try {
            // url must carry no query string of its own, since "?auth_token=" is appended to it.
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "?auth_token=" + Utils.authToken).openConnection();
            if (connection.getResponseCode() != 200) {
                return "";
            }
            try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                // The \A delimiter matches only at the start of the input, so next() returns the
                // whole body; an empty body gives "".
                return s.useDelimiter("\\A").hasNext() ? s.next() : "";
            }
        } catch (Exception e) {
            // A failed connection is rethrown as an AssertionError, whereas an error status
            // returns "" and the caller can poll again.
            throw new AssertionError(e);
        }
    }
}
