/*
 * Tests the rules behind the patient and case screens. PatientFilterConstraint is called directly
 * on Patient objects built by the patient helper, and FacetValueAdapter is asked for views of two
 * values. The form tests open FormActivity after login and answer its pages until validation stops
 * them. answer submits the current page and idles, and dialogText reads the latest dialog,
 * asserting it is showing.
 */
package com.prirenia.doctorassistant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.adapters.FacetValueAdapter;
import com.prirenia.doctorassistant.adapters.FormPagerAdapter;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.fragments.QuestionPageFragment;
import com.prirenia.doctorassistant.model.FacetValue;
import com.prirenia.doctorassistant.model.Patient;
import com.prirenia.doctorassistant.model.PatientFilterConstraint;
import com.prirenia.doctorassistant.testing.AppFlow;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules under the patient and case screens: the patient search filter, the patient form's
 * validation and the facet values' colours.
 */
@RunWith(RobolectricTestRunner.class)
public class PatientAndCaseRulesTest {

    // ---- search filter

    @Test
    public void searchMatchesFirstOrLastNameInEitherOrder() {
        // Matching ignores case and takes the two names in either order; a second word must fit
        // the other name, so the last query fails on a second word found in neither name.
        Patient ben = patient("Ben", "Okafor", 1);
        assertTrue(new PatientFilterConstraint("oka").filter(ben));
        assertTrue(new PatientFilterConstraint("okafor b").filter(ben));
        assertTrue(new PatientFilterConstraint("ben o").filter(ben));
        assertTrue(new PatientFilterConstraint("Okafor B").filter(ben));
        assertFalse(new PatientFilterConstraint("okafor c").filter(ben));
    }

    @Test
    public void patientsWithoutCasesShowOnlyWhenAllowed() {
        // A null query applies no text match, which leaves only the case-count rule.
        PatientFilterConstraint constraint = new PatientFilterConstraint(null);
        // By default a patient with zero cases is left out.
        assertFalse(constraint.filter(patient("Ann", "Lee", 0)));
        // -1 is an unknown count (the list was read without case counts): the patient stays.
        assertTrue(constraint.filter(patient("Ann", "Lee", -1)));
        constraint.setShowPatientsWithNoCases(true);
        assertTrue(constraint.filter(patient("Ann", "Lee", 0)));
        // A search in the database has already filtered: every patient it returns passes.
        PatientFilterConstraint inDatabase = new PatientFilterConstraint("zzz");
        inDatabase.setDatabaseFilter(true);
        assertTrue(inDatabase.filter(patient("Ann", "Lee", 0)));
    }

    // ---- the patient form's validation

    @Test
    public void patientFormRefusesAnEntryFailingTheQuestionsRegex() {
        FormActivity form = patientForm();
        answer(form, "Iris");
        answer(form, "Vale");
        answer(form, "MRN 7");
        // The third answer has a space, which the question's rule refuses; the dialog shows the
        // refusal and the form stays on page index 2.
        assertEquals("Letters, digits and dashes only", dialogText(R.id.message));
        assertEquals(2, form.viewpager.getCurrentItem());
    }

    @Test
    public void patientFormRequiresAnAnswer() {
        FormActivity form = patientForm();
        answer(form, "");
        // An empty first answer stops the form at page 0 with the required-field message.
        assertEquals(form.getString(R.string.field_required_alert_message), dialogText(R.id.message));
        assertEquals(0, form.viewpager.getCurrentItem());
    }

    @Test
    public void patientFormOffersTheExistingPatientForAKnownMrn() {
        FormActivity form = patientForm();
        answer(form, "Ann");
        answer(form, "Lee");
        answer(form, "MRN-001");
        // An MRN already held by a synced patient brings up the duplicate-patient dialog instead
        // of moving on; its title sits in a view with a different id from the validation
        // message's.
        assertEquals(form.getString(R.string.duplicate_patient_dialog_title), dialogText(R.id.md_title));
        assertEquals(2, form.viewpager.getCurrentItem());
    }

    // ---- facet values

    @Test
    public void theAnyFacetValueIsGreyAndTheOthersGreen() {
        Context context = RuntimeEnvironment.getApplication();
        FacetValueAdapter adapter = new FacetValueAdapter(context, new ArrayList<>(Arrays.asList(
                facetValue(context.getString(R.string.any_string)), facetValue("Heel"))));
        FrameLayout parent = new FrameLayout(context);
        // The value named with the any_string resource is drawn grey, and the other value in
        // enabled_color.
        assertEquals(context.getColor(R.color.grey), ((TextView) adapter.getView(0, null, parent)).getCurrentTextColor());
        assertEquals(context.getColor(R.color.enabled_color), ((TextView) adapter.getView(1, null, parent)).getCurrentTextColor());
        // The drop-down view shows the value's name.
        assertEquals("Heel", ((TextView) adapter.getDropDownView(1, null, parent)).getText().toString());
    }

    /** The patient form, opened once the clinician's patients are on the device. */
    private static FormActivity patientForm() {
        Activity list = AppFlow.logInAsClinician();
        // Waits until patient 57 is stored locally, the sign used here that the patient sync has
        // reached the device.
        AppFlow.waitUntil("the patients synced", () -> HealoSQLiteHelper.getHelper(list).getPatient(57) != null);
        // Starts the form straight from its creation intent rather than through the patient list's
        // drawer.
        return (FormActivity) AppFlow.start(FormActivity.getPatientCreationFormIntent(RuntimeEnvironment.getApplication()));
    }

    private static void answer(FormActivity form, String text) {
        // Takes the fragment the pager adapter registered for the current item, so the text goes
        // into the page on show.
        QuestionPageFragment page = (QuestionPageFragment) ((FormPagerAdapter) form.viewpager.getAdapter())
                .getRegisteredFragment(form.viewpager.getCurrentItem());
        ((EditText) page.getView().findViewById(R.id.et_free_text_input)).setText(text);
        form.findViewById(R.id.btn_submit).performClick();
        // Idling runs the submit's validation and any page change or dialog before the caller
        // asserts.
        AppFlow.idle();
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when the latest dialog is not showing, so the text of a dismissed dialog is never
        // read.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Patient patient(String firstName, String lastName, int caseCount) {
        Patient patient = new Patient();
        patient.setFirstName(firstName);
        patient.setLastName(lastName);
        // The case count drives the filter's case rule tested in
        // patientsWithoutCasesShowOnlyWhenAllowed.
        patient.setCaseCount(caseCount);
        return patient;
    }

    private static FacetValue facetValue(String name) {
        FacetValue value = new FacetValue();
        value.setName(name);
        return value;
    }
}
