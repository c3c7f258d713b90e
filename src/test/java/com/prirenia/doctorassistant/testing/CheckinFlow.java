package com.prirenia.doctorassistant.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.activities.CameraActivity;
import com.prirenia.doctorassistant.activities.CaseListActivity;
import com.prirenia.doctorassistant.activities.FormActivity;
import com.prirenia.doctorassistant.activities.SingleCaseActivity;
import com.prirenia.doctorassistant.adapters.FormPagerAdapter;
import com.prirenia.doctorassistant.fragments.FormFieldPageFragment;
import com.prirenia.doctorassistant.fragments.QuestionPageFragment;
import com.prirenia.doctorassistant.utils.Utils;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The steps of a check-in as its user takes them, for the check-in tests: open a case, start the
 * visit, photograph the wound, answer the form. Each step acts on the screen in front of it and
 * returns the screen the app opens next. Tests that use the camera run with
 * {@link TestCamera} as the camera's shadow.
 */
public final class CheckinFlow {
    private static final long TIMEOUT_MS = 20000;

    private CheckinFlow() {
    }

    /**
     * Waits until the condition holds, letting the app's clock run meanwhile: the app delays some
     * steps (a list reload, the next question, a resume), and Robolectric's clock only moves when
     * told. Each round gives background threads a moment and moves the clock on 100 ms.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            AppFlow.idle();
            pass(100);
        }
    }

    /** Lets the app's clock run on by this long, running what falls due. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** From the patient list: the patient's row, then the case's row, to the case screen. */
    public static Activity openCase(Activity patientList, String patientName, String caseTitle) {
        Activity caseList = openCaseList(patientList, patientName);
        row(caseList.findViewById(R.id.rv_cases), caseTitle).performClick();
        return AppFlow.start(AppFlow.awaitStarted(SingleCaseActivity.class));
    }

    public static Activity openCaseList(Activity patientList, String patientName) {
        row(patientList.findViewById(R.id.rv_patients), patientName).performClick();
        return AppFlow.start(AppFlow.awaitStarted(CaseListActivity.class));
    }

    /** "Start visit" on the case screen; the screen the check-in opens with. */
    public static Activity startVisit(Activity singleCase) {
        singleCase.findViewById(R.id.buttonStartVisit).performClick();
        confirmRecentCheckinDialog();
        return AppFlow.start(AppFlow.awaitStarted(Activity.class));
    }

    /** The photo step's "skip" and its confirmation; the check-in form it opens. */
    public static Activity skipPhoto(Activity photoStep) {
        photoStep.findViewById(R.id.tv_skip).performClick();
        clickInDialog(photoStep.getString(R.string.skip_photo_dialog_positive_button_text));
        return AppFlow.start(AppFlow.awaitStarted(FormActivity.class));
    }

    /**
     * Within three hours of the case's last check-in the app asks before starting another; an
     * earlier test may have checked in on the same case on the shared server stand-in.
     */
    public static void confirmRecentCheckinDialog() {
        AppFlow.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String continueAnyway = Utils.getContext().getString(R.string.continue_anyway);
        if (dialog != null && dialog.isShowing() && findExact(dialog.getWindow().getDecorView(), continueAnyway) != null) {
            clickInDialog(continueAnyway);
        }
    }

    /** The row of a list that shows the text, once the list shows it. */
    public static View row(RecyclerView list, String text) {
        View[] row = new View[1];
        waitFor("a row showing \"" + text + "\"", () -> {
            layout(list, 480, 2000);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (find(list.getChildAt(i), text) != null) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    public static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** The first view under root (root included) that is a TextView showing the text. */
    public static TextView find(View root, String text) {
        return (TextView) first(root, view -> view instanceof TextView && ((TextView) view).getText().toString().contains(text));
    }

    private static TextView findExact(View root, String text) {
        return (TextView) first(root, view -> view instanceof TextView && ((TextView) view).getText().toString().equals(text));
    }

    /** The first view under root (root included) of this type. */
    public static <T extends View> T find(View root, Class<T> type) {
        return type.cast(first(root, type::isInstance));
    }

    private static View first(View root, java.util.function.Predicate<View> match) {
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = first(((ViewGroup) root).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the button with this text in the dialog in front. */
    public static void clickInDialog(String buttonText) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView button = findExact(dialog.getWindow().getDecorView(), buttonText);
        if (button == null) {
            throw new AssertionError("The dialog has no \"" + buttonText + "\" button");
        }
        button.performClick();
        AppFlow.idle();
    }

    /** A JPEG such as the camera writes, of the given size. */
    public static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Opens the camera screen and presses its shutter: the device's back camera hands over a JPEG
     * of the size given (640x480 unless said), and the camera screen then shows the photo.
     */
    public static CameraActivity takePhoto(Intent cameraIntent) {
        return takePhoto(cameraIntent, 640, 480);
    }

    public static CameraActivity takePhoto(Intent cameraIntent, int width, int height) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 0;
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, back);
        TestCamera.picture = jpeg(width, height);
        CameraActivity camera = (CameraActivity) AppFlow.start(cameraIntent);
        button(camera.findViewById(R.id.camera_preview), R.drawable.camera_button).performClick();
        waitFor("the photo on the camera screen",
                () -> camera.findViewById(R.id.picture_preview).getVisibility() == View.VISIBLE);
        return camera;
    }

    /** The photo screen's "take photo", then the shutter. */
    public static CameraActivity takePhoto(Activity photoScreen) {
        photoScreen.findViewById(R.id.btn_take_photo).performClick();
        return takePhoto(AppFlow.awaitStarted(CameraActivity.class));
    }

    /** "Use photo" under the photo just taken; the next screen's intent. */
    public static Intent usePhoto(CameraActivity camera) {
        tapUsePhoto(camera);
        return AppFlow.awaitStarted(Activity.class);
    }

    /** "Use photo" where the camera screen hands the photo back to the screen that asked for it. */
    public static void tapUsePhoto(CameraActivity camera) {
        button(camera.findViewById(R.id.picture_preview), R.drawable.camera_use_photo_button).performClick();
        AppFlow.idle();
    }

    /** The camera screen's image button that shows this art. */
    public static View button(View parent, int drawable) {
        ViewGroup group = (ViewGroup) parent;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            Drawable art = child instanceof ImageButton ? ((ImageButton) child).getDrawable() : null;
            if (art == null) {
                art = child.getBackground();
            }
            if (art != null && shadowOf(art).getCreatedFromResId() == drawable) {
                return child;
            }
        }
        throw new AssertionError("No button with that art");
    }

    /** Hands the result the finished callee set back to the caller, as the system does. */
    public static void returnResult(Activity caller, Intent request, Activity callee) {
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        AppFlow.idle();
    }

    /** A finger stroke through the points (x, y, x, y, ...) on the view. */
    public static void stroke(View view, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 10L, action, xy[i], xy[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The page of the check-in form that asks the question with this field id. */
    public static View formPage(Activity form, String fieldId) {
        for (Fragment fragment : ((FragmentActivity) form).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FormFieldPageFragment && fieldId.equals(((FormFieldPageFragment) fragment).getFormField().getId())) {
                return fragment.getView();
            }
        }
        throw new AssertionError("The form has no page for " + fieldId);
    }

    /** Waits until the form shows the question with this field id. */
    public static View awaitQuestion(Activity form, String fieldId) {
        ViewPager pager = form.findViewById(R.id.viewpager);
        waitFor("question " + fieldId, () -> {
            for (Fragment fragment : ((FragmentActivity) form).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FormFieldPageFragment && fragment.getView() != null
                        && fragment.getView().getLeft() == pager.getScrollX() && pager.getAlpha() == 1f) {
                    return fieldId.equals(((FormFieldPageFragment) fragment).getFormField().getId());
                }
            }
            return false;
        });
        return formPage(form, fieldId);
    }

    /** Taps the answer row with this text on a choice question. */
    public static void choose(View page, int listId, String answer) {
        ListView list = page.findViewById(listId);
        layout(list, 480, 800);
        for (int i = 0; i < list.getCount(); i++) {
            if (find(list.getChildAt(i), answer) != null) {
                shadowOf(list).performItemClick(i);
                // The app shows the choice for 100 ms before it moves on.
                pass(100);
                return;
            }
        }
        throw new AssertionError("No answer \"" + answer + "\"");
    }

    /** Types into a text or number question and taps Next. */
    public static void answer(Activity form, View page, int fieldId, String text) {
        ((EditText) page.findViewById(fieldId)).setText(text);
        form.findViewById(R.id.btn_submit).performClick();
        AppFlow.idle();
    }

    /** The page a patient or case form shows. */
    public static QuestionPageFragment currentPage(Activity form) {
        ViewPager pager = form.findViewById(R.id.viewpager);
        return (QuestionPageFragment) ((FormPagerAdapter) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem());
    }

    /** The case form: the case's name, its wound location and the first case type. */
    public static void fillCaseForm(Activity form, String title) {
        answer(form, currentPage(form).getView(), R.id.et_free_text_input, title);
        answer(form, currentPage(form).getView(), R.id.et_free_text_input, "Left shin");
        choose(currentPage(form).getView(), R.id.listview, "Wound check-in");
    }

    /** The comments screen: types the comment and submits the check-in; the screen it returns to. */
    public static Activity submit(Activity comments, String comment) {
        EditText field = comments.findViewById(R.id.et_comments);
        // The device reports the field the user typed in as focused; Robolectric leaves that to us.
        shadowOf(comments).setCurrentFocus(field);
        field.setText(comment);
        comments.findViewById(R.id.btnSubmit).performClick();
        return AppFlow.start(AppFlow.awaitStarted(Activity.class));
    }

    /**
     * A call to the server stand-in as the logged-in user (the user's token), the JSON answer.
     * The body, when given, is POSTed as JSON.
     */
    public static JsonNode server(String hostAndPath, String jsonBody) {
        try {
            URL url = new URL("https://" + hostAndPath + "?auth_token=" + Utils.authToken);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            if (jsonBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return new ObjectMapper().readTree(in);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The check-ins the server stand-in holds for the case, through its check-in changes call. */
    public static JsonNode serverCheckins(long caseId) {
        return server("backend.example/api/v3/checkins/changes", "{\"cases\": [\"" + caseId + "\"], \"checkins\": {}}").path("checkins");
    }

    /** The server's check-in of the case with this comment, once the app has uploaded it. */
    public static JsonNode awaitServerCheckin(long caseId, String comment) {
        JsonNode[] found = new JsonNode[1];
        AppFlow.sendQueued();
        waitFor("the check-in on the server", () -> {
            for (JsonNode checkin : serverCheckins(caseId)) {
                if (comment.equals(checkin.path("comment").asText())) {
                    found[0] = checkin;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
