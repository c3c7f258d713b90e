package com.prirenia.doctorassistant.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.CaseListActivity;
import com.prirenia.doctorassistant.activities.CaseNotesActivity;
import com.prirenia.doctorassistant.activities.DeepLinkActivity;
import com.prirenia.doctorassistant.activities.FormActivity;
import com.prirenia.doctorassistant.activities.PhotoActivity;
import com.prirenia.doctorassistant.activities.SingleCaseActivity;
import com.prirenia.doctorassistant.model.Patient;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.testing.CheckinFlow;
import com.prirenia.doctorassistant.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Links into the app. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void linkToACasesNotesOpensTheNotes() {
        Activity list = PushTest.loggedInWithCase101();

        AppFlow.start(link(list, "doctorassistant://case/101/case_notes"));

        Intent notes = AppFlow.awaitStarted(CaseNotesActivity.class);
        // LAUNCHED_EXTERNALLY marks that the notes screen was reached from outside the app, and
        // Utils.caseId is left set to the linked case.
        assertTrue(notes.getBooleanExtra("LAUNCHED_EXTERNALLY", false));
        assertEquals(Long.valueOf(101), Utils.caseId);
    }

    @Test
    public void linkToAnotherCaseWhileACaseIsOpenClosesItAndOpensThatCase() {
        // Opening another patient's case first gives the link a screen it must close, which the
        // final isFinishing check confirms.
        Activity other = CheckinFlow.openCase(PushTest.loggedInWithCase101(), "Okafor", "Knee replacement");

        AppFlow.start(link(other, "doctorassistant://case/101"));

        // The link routes through the case list before the case itself, so the list must be
        // started before the single-case screen can be awaited.
        AppFlow.start(AppFlow.awaitStarted(CaseListActivity.class));
        AppFlow.awaitStarted(SingleCaseActivity.class);
        assertEquals(Long.valueOf(101), Utils.caseId);
        assertTrue(other.isFinishing());
    }

    @Test
    public void checkinLinkForThePatientsOtherCaseWhileACaseIsOpenClosesItAndStartsThatCheckin() {
        // The open case here is a new one created for the same patient, so the check-in link
        // targets that patient's other case, 101.
        Activity cases = CheckinFlow.openCaseList(PushTest.loggedInWithCase101(), "Lee");
        cases.findViewById(R.id.btn_add_new_case).performClick();
        Activity form = AppFlow.start(AppFlow.awaitStarted(FormActivity.class));
        CheckinFlow.fillCaseForm(form, "Right heel blister");
        Activity blister = AppFlow.start(AppFlow.awaitStarted(SingleCaseActivity.class));

        AppFlow.start(link(blister, "doctorassistant://case/101/checkin"));

        // A check-in link lands on the photo screen.
        AppFlow.awaitStarted(PhotoActivity.class);
        assertEquals(Long.valueOf(101), Utils.caseId);
        assertTrue(blister.isFinishing());
    }

    @Test
    public void linkToAPatientWhileACaseIsOpenClosesItAndOpensTheirCaseList() {
        Activity other = CheckinFlow.openCase(PushTest.loggedInWithCase101(), "Okafor", "Knee replacement");

        AppFlow.start(link(other, "doctorassistant://patient/57"));

        Intent cases = AppFlow.awaitStarted(CaseListActivity.class);
        // The case list receives the patient as a serialized PATIENT extra, so its id shows which
        // patient the link chose.
        assertEquals(57, ((Patient) cases.getSerializableExtra("PATIENT")).getPatientID());
        assertTrue(other.isFinishing());
    }

    @Test
    public void linkToACaseNotOnTheDeviceSaysSoAndOpensNothing() {
        Activity list = PushTest.loggedInWithCase101();

        AppFlow.start(link(list, "doctorassistant://case/999999"));

        // For an unknown id, the toast is the only visible result and no activity is queued to
        // start.
        assertEquals("Case #999999 not found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list.getApplication()).getNextStartedActivity());
    }

    /** A VIEW intent for the uri as another app sends it, resolved to the activity that takes it. */
    static Intent link(Activity from, String uri) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // resolveActivity matches against the manifest's intent filters, so this assertion fails
        // if the scheme or path no longer maps to DeepLinkActivity.
        ResolveInfo target = from.getPackageManager().resolveActivity(link, 0);
        assertEquals(DeepLinkActivity.class.getName(), target.activityInfo.name);
        // Setting the class name makes the intent explicit, so AppFlow.start launches exactly the
        // resolved activity.
        return link.setClassName(from, target.activityInfo.name);
    }
}
