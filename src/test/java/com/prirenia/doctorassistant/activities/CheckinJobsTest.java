/*
 * Walks whole check-in jobs through the screens and checks the local database and the server. Each
 * test logs in and opens a case, then moves through steps in turn: photo, annotation, supporting
 * photos, form, comments and submit. It uses the statically imported CheckinFlow helpers, with the
 * TestCamera shadow supplying captured photos. A requested activity must be awaited and started
 * with AppFlow before it can be used. returnResult hands a finished screen's result back to the
 * screen that asked for it. Other tests cover resuming after a restart, consent with signature,
 * and skipping the photo.
 */
package com.prirenia.doctorassistant.activities;

import static com.prirenia.doctorassistant.testing.CheckinFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.Checkin;
import com.prirenia.doctorassistant.model.form.FormFieldAnswer;
import com.prirenia.doctorassistant.model.form.FormResponse;
import com.prirenia.doctorassistant.annotation.model.Annotation;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.testing.AppProcess;
import com.prirenia.doctorassistant.testing.TestCamera;
import com.prirenia.doctorassistant.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/**
 * The check-in jobs, each from the login on the server stand-in to where the job ends.
 * The clinician's case "Heel ulcer" (question set 7: how it looks, pain, surface area, notes)
 * serves most; the nurse, whose account asks for consent, has patients who have not signed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class CheckinJobsTest {

    private static final String NURSE_EMAIL = "nurse@clinic.example";
    private static final String NURSE_PASSWORD = "nurse-pass";

    /**
     * A fresh clinician login, then the case most tests use.
     */
    private static Activity heelUlcer() {
        return openCase(AppFlow.logInAsClinician(), "Lee", "Heel ulcer");
    }

    @Test
    public void startVisitFromTheCaseListOpensThePhotoStepOfANewCheckin() {
        Activity caseList = openCaseList(AppFlow.logInAsClinician(), "Lee");
        // The add-check-in icon on the case's row starts a visit without opening the case screen.
        row(caseList.findViewById(R.id.rv_cases), "Heel ulcer").findViewById(R.id.tv_add_checkin).performClick();
        confirmRecentCheckinDialog();
        Activity photo = AppFlow.start(AppFlow.awaitStarted(PhotoActivity.class));

        Checkin checkin = HealoSQLiteHelper.getHelper(photo).getCurrentCheckin();
        // The case id is stored as a string.
        assertEquals("101", checkin.getCase_id());
        assertFalse(checkin.isCompleted());
        // The cached question set has a surface-area question, so a smart photo is offered too.
        assertEquals(View.VISIBLE, photo.findViewById(R.id.btn_smart_photo).getVisibility());
    }

    @Test
    public void aNormalPhotoIsSavedEncryptedWithItsSizeAndTheSupportingPhotosComeNext() throws Exception {
        CameraActivity camera = takePhoto(startVisit(heelUlcer()));
        // usePhoto returns the intent for the next step rather than an activity.
        Intent next = usePhoto(camera);

        assertEquals(SupportingMediaActivity.class.getName(), next.getComponent().getClassName());
        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(camera);
        // Encryption is only awaited, so it completes after "use photo".
        waitFor("the photo encrypted", () -> db.getCurrentCheckinPhotoMedia().isEncrypted());
        PhotoMedia photo = db.getCurrentCheckinPhotoMedia();
        // The reference size is the captured photo's, 640x480, and annotations are stored against
        // it.
        assertEquals(640, photo.getAnnotationReferenceDimensions().getWidth());
        assertEquals(480, photo.getAnnotationReferenceDimensions().getHeight());
        // An invalid JPEG on disk shows the file is encrypted. Decrypting it gives the 640-wide
        // image back.
        assertFalse(Utils.jpegIsValid(photo.getPhotoFile()));
        byte[] plain = Utils.decryptFile(photo.getPhotoFile());
        assertEquals(640, BitmapFactory.decodeByteArray(plain, 0, plain.length).getWidth());
    }

    @Test
    public void anAnnotationDrawnAndLabelledIsSavedWithThePhoto() {
        CameraActivity camera = takePhoto(startVisit(heelUlcer()));
        ((View) find(camera.findViewById(R.id.picture_preview), camera.getString(R.string.annotate)).getParent()).performClick();
        Intent request = AppFlow.awaitStarted(AnnotationActivity.class);
        Activity annotation = AppFlow.start(request);

        // A stroke through three points: (100,200), (140,220) and (180,260).
        stroke(annotation.findViewById(R.id.annotation_view), 100, 200, 140, 220, 180, 260);
        annotation.findViewById(R.id.tv_done).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Edge");
        clickInDialog(annotation.getString(R.string.annotation_label_dialog_button_submit));
        // Only after the result is returned does the camera screen hold the annotation.
        returnResult(camera, request, annotation);

        List<Annotation> saved = HealoSQLiteHelper.getHelper(camera).getCurrentCheckinPhotoMediaAnnotations();
        assertEquals(1, saved.size());
        assertEquals("Edge", saved.get(0).getLabel());
        // The three touch points come back as three stored points.
        assertEquals(3, saved.get(0).getDrawings().get(0).getPoints().size());
        assertTrue(find(camera.findViewById(R.id.picture_preview),
                camera.getString(R.string.clear_annotations)).isShown());
    }

    @Test
    public void aSupportingPhotoIsAddedBesideThePrimaryAndDescribed() throws Exception {
        CameraActivity camera = takePhoto(startVisit(heelUlcer()));
        Activity media = AppFlow.start(usePhoto(camera));
        row(media.findViewById(R.id.rv_supporting_media), media.getString(R.string.add_supporting_photo)).performClick();
        Intent capture = AppFlow.awaitStarted(CameraActivity.class);
        // 320x240, so the supporting photo can be told apart from the 640-wide primary.
        CameraActivity supporting = takePhoto(capture, 320, 240);
        tapUsePhoto(supporting);
        returnResult(media, capture, supporting);

        // The primary photo's tile, the new photo's, then "add photo".
        RecyclerView tiles = media.findViewById(R.id.rv_supporting_media);
        // RecyclerView creates child views only during layout, so each poll lays it out before
        // counting tiles.
        waitFor("the new photo's tile", () -> {
            layout(tiles, 480, 800);
            return tiles.getChildCount() == 3;
        });
        // Child 1 is the new photo, between the primary's tile and "add photo".
        tiles.getChildAt(1).findViewById(R.id.iv_edit).performClick();
        Intent edit = AppFlow.awaitStarted(SupportingMediaEditActivity.class);
        Activity editor = AppFlow.start(edit);
        ((EditText) editor.findViewById(R.id.et_description)).setText("Dressing removed");
        editor.findViewById(R.id.btn_done).performClick();
        returnResult(media, edit, editor);

        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(media);
        // Media for the check-in lists only the supporting photo, not the primary.
        List<Media> saved = db.getMediaForCheckin(db.getCurrentCheckinSyncToken());
        assertEquals(1, saved.size());
        assertEquals("Dressing removed", saved.get(0).getDescriptionText());
        // The tile is now expected to show the description.
        row(tiles, "Dressing removed");
        byte[] supportingPhoto = Utils.decryptFile(new File(saved.get(0).getFilePath()));
        assertEquals(320, BitmapFactory.decodeByteArray(supportingPhoto, 0, supportingPhoto.length).getWidth());
        // The primary photo is still the first one.
        waitFor("the photo encrypted", () -> db.getCurrentCheckinPhotoMedia().isEncrypted());
        byte[] primary = Utils.decryptFile(db.getCurrentCheckinPhotoMedia().getPhotoFile());
        assertEquals(640, BitmapFactory.decodeByteArray(primary, 0, primary.length).getWidth());
    }

    @Test
    public void abortingFromThePhotoStepDropsTheCheckinAndReturnsToTheCase() {
        Activity photo = startVisit(heelUlcer());
        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(photo);
        assertNotNull(db.getCurrentCheckin());

        // Back on the photo step asks whether to abort the check-in.
        photo.onBackPressed();
        clickInDialog(photo.getString(R.string.abort_button_text));

        // Aborting opens the case screen again, closes the photo step and deletes the current
        // check-in.
        assertEquals(SingleCaseActivity.class.getName(), AppFlow.awaitStarted(Activity.class).getComponent().getClassName());
        assertTrue(photo.isFinishing());
        assertNull(db.getCurrentCheckin());
    }

    @Test
    public void aCheckinLeftHalfwayIsResumedAtItsFormWhenTheAppStartsAgain() {
        Activity form = skipPhoto(startVisit(heelUlcer()));
        // "Better" must be the first option, since position 0 is later expected to be selected.
        choose(awaitQuestion(form, "q1"), R.id.listview, "Better");
        // Waiting for q2 shows the q1 answer has been taken.
        awaitQuestion(form, "q2");
        // Recorded to prove the resumed check-in is the same one, not a new one.
        String checkinId = HealoSQLiteHelper.getHelper(form).getCurrentCheckin().getCheckinId();

        // The system ends the app. Its next start restores the session, finds the check-in and
        // replays its steps: the patient's cases, the photo step (skipped), then the form.
        AppProcess.restart();
        AppFlow.start(AppFlow.awaitStarted(PatientListActivity.class));
        // "Resuming Check-In" shows for three seconds first.
        pass(3000);
        AppFlow.start(AppFlow.awaitStarted(CaseListActivity.class));
        AppFlow.start(AppFlow.awaitStarted(PhotoActivity.class));
        Activity resumed = AppFlow.start(AppFlow.awaitStarted(FormActivity.class));

        // It reopens at the last question answered, with its answer.
        View page = awaitQuestion(resumed, "q1");
        assertEquals(checkinId, HealoSQLiteHelper.getHelper(resumed).getCurrentCheckin().getCheckinId());
        assertTrue(((FormFieldAnswer) ((ListView) page.findViewById(R.id.listview)).getItemAtPosition(0)).isSelected());
    }

    @Test
    public void signingTheConsentQueuesTheSignatureAndOpensThePhotoStep() {
        // The nurse's account asks for consent, so startVisit leads to the agreement screen
        // instead of the photo step.
        Activity patients = AppFlow.logIn(AppFlow.launch(), NURSE_EMAIL, NURSE_PASSWORD);
        Activity agreement = startVisit(openCase(patients, "Patel", "Ankle ulcer"));
        assertTrue(agreement instanceof AgreementActivity);

        agreement.findViewById(R.id.btn_agree_and_sign).performClick();
        Activity signature = AppFlow.start(AppFlow.awaitStarted(SignatureActivity.class));
        View pad = signature.findViewById(R.id.signaturePad);
        // Laid out at 300x200 so every stroke point, from 20 to 200 across and 60 to 150 down,
        // falls on the pad.
        layout(pad, 300, 200);
        stroke(pad, 20, 150, 80, 60, 140, 150, 200, 60);
        signature.findViewById(R.id.btn_done).performClick();

        Activity photo = AppFlow.start(AppFlow.awaitStarted(PhotoActivity.class));
        // The patient's signature status changes locally as soon as the signature is done.
        assertEquals("complete_signed", HealoSQLiteHelper.getHelper(photo).getPatient(60).getSignatureStatus());
        // The Signature form goes up with the other queued forms; the server then has it.
        AppFlow.sendQueued();
        waitFor("the signature on the server", () -> "complete_signed".equals(
                server("api.example/api/v3/patients/60", null).path("signature_status").asText()));
    }

    @Test
    public void theFormStoresEachAnswerAndEndsOnTheCommentsScreen() {
        Activity form = skipPhoto(startVisit(heelUlcer()));

        // On this set "Worse" is stored as option id a3, and the test of a submitted check-in
        // shows "The same" as a2.
        choose(awaitQuestion(form, "q1"), R.id.listview, "Worse");
        // q4 follows q2 directly: the surface-area question q3 is not asked.
        answer(form, awaitQuestion(form, "q2"), R.id.et_number, "4");
        answer(form, awaitQuestion(form, "q4"), R.id.et_free_text_input, "Less swelling");

        Activity comments = AppFlow.start(AppFlow.awaitStarted(AdditionalCommentsActivity.class));
        assertEquals("Additional comments", ((TextView) comments.findViewById(R.id.tv_comments)).getText().toString());
        FormResponse answers = HealoSQLiteHelper.getHelper(comments).getCurrentCheckinFormResponse();
        assertEquals("a3", answers.getResponses().get("appearance").getComponents().get(0).getId());
        // The typed "4" is stored as the number 4.0 in text.
        assertEquals("4.0", answers.getResponses().get("pain").getComponents().get(0).getBody());
        assertEquals("Less swelling", answers.getResponses().get("notes").getComponents().get(0).getBody());
    }

    @Test
    public void aSubmittedCheckinReachesTheServerWithPhotoAnnotationSupportingPhotoAnswersAndComment() {
        Activity singleCase = heelUlcer();
        CameraActivity camera = takePhoto(startVisit(singleCase));
        ((View) find(camera.findViewById(R.id.picture_preview), camera.getString(R.string.annotate)).getParent()).performClick();
        Intent annotate = AppFlow.awaitStarted(AnnotationActivity.class);
        Activity annotation = AppFlow.start(annotate);
        stroke(annotation.findViewById(R.id.annotation_view), 100, 200, 180, 260);
        annotation.findViewById(R.id.tv_done).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Edge");
        clickInDialog(annotation.getString(R.string.annotation_label_dialog_button_submit));
        returnResult(camera, annotate, annotation);

        Activity media = AppFlow.start(usePhoto(camera));
        row(media.findViewById(R.id.rv_supporting_media), media.getString(R.string.add_supporting_photo)).performClick();
        Intent capture = AppFlow.awaitStarted(CameraActivity.class);
        CameraActivity supporting = takePhoto(capture, 320, 240);
        tapUsePhoto(supporting);
        returnResult(media, capture, supporting);
        media.findViewById(R.id.btn_done).performClick();

        // btn_done on the supporting-photo screen leads to the form.
        Activity form = AppFlow.start(AppFlow.awaitStarted(FormActivity.class));
        choose(awaitQuestion(form, "q1"), R.id.listview, "The same");
        answer(form, awaitQuestion(form, "q2"), R.id.et_number, "2");
        // The notes question accepts an empty answer; a required question does not.
        answer(form, awaitQuestion(form, "q4"), R.id.et_free_text_input, "");
        String comment = "Dressing changed " + System.nanoTime();
        Activity back = submit(AppFlow.start(AppFlow.awaitStarted(AdditionalCommentsActivity.class)), comment);

        assertTrue(back instanceof SingleCaseActivity);
        // Submitting clears the current check-in on the device.
        assertNull(HealoSQLiteHelper.getHelper(back).getCurrentCheckin());
        // Waits until the server lists a check-in for case 101 carrying this comment.
        JsonNode checkin = awaitServerCheckin(101, comment);
        assertEquals("Edge", checkin.path("photo").path("annotations").path(0).path("label").asText());
        // The server keeps the reference width of 640 that the annotation was drawn against.
        assertEquals(640, checkin.path("photo").path("annotation_reference_dimensions").path("width").asInt());
        assertEquals("a2", checkin.path("form_response").path("appearance").path(0).path("id").asText());
        assertEquals("2.0", checkin.path("form_response").path("pain").path(0).path("body").asText());
        // The primary photo goes under "photo", so "media" holds only the one supporting photo.
        assertEquals(1, checkin.path("media").size());
    }

    @Test
    public void skippingThePhotoGoesToTheFormWithoutTheMeasurementQuestion() {
        Activity form = skipPhoto(startVisit(heelUlcer()));

        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(form);
        assertTrue(db.isCurrentCheckinPhotoSkipped());
        assertNull(db.getCurrentCheckinPhotoMedia());
        // The surface area can't be measured without a photo: it is answered up front, empty.
        assertTrue(db.getCurrentCheckinPreFormResponse().getResponses().containsKey("surface_area"));
        awaitQuestion(form, "q1");
    }
}
