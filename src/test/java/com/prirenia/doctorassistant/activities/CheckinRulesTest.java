/*
 * Checks the rules a check-in follows: how answers branch the form, required answers, the
 * recommendations dialog, how screen touches map onto photo pixels, and declined consent. Most
 * tests log in as the nurse and start the "Ade" / "Foot ulcer" check-in with the photo skipped.
 * Answers are then checked in the local form response or in the server's copy of the submitted
 * check-in. Annotation and consent tests build their own paths through the camera or the agreement
 * screen.
 */
package com.prirenia.doctorassistant.activities;

import static com.prirenia.doctorassistant.testing.CheckinFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.annotation.model.Point;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.testing.TestCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules the check-in rests on: which question comes next, required answers, recommendations,
 * where an annotation lands on the photo, and declined consent. The nurse's "Foot ulcer" case uses
 * question set 9: "Better" skips the question about signs, whose page evaluates three
 * recommendation rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class CheckinRulesTest {

    /** The nurse's foot-ulcer check-in, photo skipped: its form. */
    private static Activity footUlcerForm() {
        // A fresh nurse login for each test, then the foot-ulcer visit with its photo skipped.
        Activity patients = AppFlow.logIn(AppFlow.launch(), "nurse@clinic.example", "nurse-pass");
        return skipPhoto(startVisit(openCase(patients, "Ade", "Foot ulcer")));
    }

    @Test
    public void theAnswerChosenDecidesTheNextQuestion() {
        Activity form = footUlcerForm();
        choose(awaitQuestion(form, "f1"), R.id.listview, "Better");

        // "Better" jumps from f1 to f3 and never records "signs".
        awaitQuestion(form, "f3");
        assertFalse(HealoSQLiteHelper.getHelper(form).getCurrentCheckinFormResponse().getResponses().containsKey("signs"));
    }

    @Test
    public void anAnswerBackedOutOfIsNotSubmittedWithTheOtherBranch() {
        Activity form = footUlcerForm();
        choose(awaitQuestion(form, "f1"), R.id.listview, "Worse");
        View signs = awaitQuestion(form, "f2");
        choose(signs, R.id.lv_multiple_choice, "Redness");
        choose(signs, R.id.lv_multiple_choice, "Swelling");
        form.findViewById(R.id.btn_submit).performClick();
        awaitQuestion(form, "f3");
        // Two backs undo f3 and then f2, back to f1, where the signs were chosen.
        form.onBackPressed();
        awaitQuestion(form, "f2");
        form.onBackPressed();

        // Taking the other branch must drop the signs answered before.
        choose(awaitQuestion(form, "f1"), R.id.listview, "Better");
        answer(form, awaitQuestion(form, "f3"), R.id.et_number, "3");
        String comment = "Better " + System.nanoTime();
        submit(AppFlow.start(AppFlow.awaitStarted(AdditionalCommentsActivity.class)), comment);
        JsonNode answers = awaitServerCheckin(106, comment).path("form_response");
        assertEquals("b1", answers.path("appearance").path(0).path("id").asText());
        // The server's response holds no "signs" key at all.
        assertTrue(answers.path("signs").isMissingNode());
    }

    @Test
    public void aRequiredQuestionLeftEmptyKeepsTheFormOnIt() {
        Activity form = footUlcerForm();
        choose(awaitQuestion(form, "f1"), R.id.listview, "Better");
        // The number field left empty on required f3.
        answer(form, awaitQuestion(form, "f3"), R.id.et_number, "");

        assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                form.getString(R.string.field_required_alert_message)) != null);
        clickInDialog(form.getString(R.string.ok));
        awaitQuestion(form, "f3");
        // No activity was requested, so the form did not move on to the comments screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void recommendationsWhoseConditionHoldsAreShownByCategoryInNumericOrder() {
        Activity form = footUlcerForm();
        choose(awaitQuestion(form, "f1"), R.id.listview, "Worse");
        View signs = awaitQuestion(form, "f2");

        // Each rule runs in the JavaScript engine over the answers so far and the case's data, one
        // after the other; "Referral" is the last and always applies.
        View viewRecommendations = signs.findViewById(R.id.btn_view_recommendations);
        // A one-element array, because the lambda can't assign a local variable.
        String[] html = new String[1];
        // The button shows up only once evaluation has started. Until "Referral" is present, each
        // poll opens the dialog, copies its HTML and dismisses it again.
        waitFor("every recommendation", () -> {
            if (viewRecommendations.getVisibility() != View.VISIBLE) {
                return false;
            }
            viewRecommendations.performClick();
            WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
            html[0] = shadowOf(page).getLastLoadDataWithBaseURL().data;
            ShadowDialog.getLatestDialog().dismiss();
            return html[0].contains("Referral");
        });

        // "Referral" (order 10) always applies, "Dressing" (order 2) because the wound is worse,
        // "Offloading" only for a heel, which this foot is not.
        assertTrue(html[0].contains("Change the dressing daily."));
        // Numeric order puts Dressing (2) before Referral (10); ordering by text would put "10"
        // first.
        assertTrue(html[0].indexOf("<h3>Dressing</h3>") < html[0].indexOf("<h3>Referral</h3>"));
        assertFalse(html[0].contains("Offloading"));
    }

    @Test
    public void aStrokeOnTheScreenIsStoredInThePhotosPixels() {
        Activity patients = AppFlow.logInAsClinician();
        CameraActivity camera = takePhoto(startVisit(openCase(patients, "Lee", "Heel ulcer")));
        ((View) find(camera.findViewById(R.id.picture_preview), camera.getString(R.string.annotate)).getParent()).performClick();
        Intent request = AppFlow.awaitStarted(AnnotationActivity.class);
        Activity annotation = AppFlow.start(request);

        // The 640x480 photo fills the screen, cropped at its sides: the screen's centre is the
        // photo's centre, and the screen's left edge lies inside the photo.
        DisplayMetrics screen = annotation.getResources().getDisplayMetrics();
        // One stroke from the screen's centre to its left edge, at the same height.
        stroke(annotation.findViewById(R.id.annotation_view), screen.widthPixels / 2f, screen.heightPixels / 2f, 0, screen.heightPixels / 2f);
        annotation.findViewById(R.id.tv_done).performClick();
        // An empty label is accepted.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("");
        clickInDialog(annotation.getString(R.string.annotation_label_dialog_button_submit));
        returnResult(camera, request, annotation);

        Point centre = HealoSQLiteHelper.getHelper(camera).getCurrentCheckinPhotoMediaAnnotations().get(0).getDrawings().get(0).getPoints().get(0);
        Point leftEdge = HealoSQLiteHelper.getHelper(camera).getCurrentCheckinPhotoMediaAnnotations().get(0).getDrawings().get(0).getPoints().get(1);
        // Within 1 px, the screen's centre maps to the centre of the 640x480 photo, (320, 240).
        assertEquals(320, centre.getX(), 1);
        assertEquals(240, centre.getY(), 1);
        // Because the sides are cropped, the screen's left edge maps inside the photo, not to x =
        // 0.
        assertTrue(leftEdge.getX() > 0);
    }

    @Test
    public void decliningConsentSkipsThePhotoAndGoesToTheForm() {
        Activity patients = AppFlow.logIn(AppFlow.launch(), "nurse@clinic.example", "nurse-pass");
        Activity agreement = startVisit(openCase(patients, "Novak", "Shin laceration"));
        find(agreement.getWindow().getDecorView(), agreement.getString(R.string.decline_consent)).performClick();
        // The decline needs confirming in a dialog.
        clickInDialog(agreement.getString(R.string.decline_agreement_positive_button_text));

        Activity form = AppFlow.start(AppFlow.awaitStarted(FormActivity.class));
        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(form);
        assertTrue(db.isCurrentCheckinPhotoSkipped());
        // The declined consent is stored as "complete_unable" for patient 61.
        assertEquals("complete_unable", db.getPatient(61).getSignatureStatus());
        awaitQuestion(form, "q1");
    }
}
