/*
 * Drives the smart-photo flow with a scene drawn in OpenCV, which TestCamera hands to the app as a
 * JPEG picture and as NV21 preview frames. The test then follows the camera screen through sticker
 * detection, the movement check, tracing and measurement. The geometry constants set both what is
 * drawn and what is expected, so changing the wound or sticker moves both sides together.
 * takeSmartPhoto draws the scene and takes the picture; openTrace then shows moving frames until
 * the trace screen opens. stroke turns photo pixels into touches through the view's own scale and
 * offset, and expected sizes come from CM_PER_PIXEL.
 */
package com.prirenia.doctorassistant.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.github.gcacace.signaturepad.utils.TimedPoint;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.asynctasks.UploadSFMImagesAsyncTask;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.dialogs.DialogTraceVideoInstructions;
import com.prirenia.doctorassistant.model.Checkin;
import com.prirenia.doctorassistant.model.form.FormFieldResponseComponent;
import com.prirenia.doctorassistant.testing.AppFlow;
import com.prirenia.doctorassistant.testing.CheckinFlow;
import com.prirenia.doctorassistant.testing.TestCamera;
import com.prirenia.doctorassistant.utils.Utils;
import com.prirenia.doctorassistant.views.SurfaceAreaImageView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The smart photo from the case screen's Start Visit: the camera is Robolectric's, handing
 * the app a photo the test draws (a dark square wound beside the round white calibration sticker)
 * and preview frames of the same scene, still or moving.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class SmartPhotoTest {
    /** The photo is the camera's picture size, 1280x960; the sticker is 2 cm across. */
    private static final Point STICKER = new Point(1040, 480);
    /**
     * A filled circle of radius 100 covers 2*100+1 = 201 pixels across, the diameter that
     * CM_PER_PIXEL divides into.
     */
    private static final int STICKER_RADIUS = 100;
    /** The wound: a square from (200, 278) to (604, 682), both corners included. */
    private static final int WOUND_LEFT = 200, WOUND_TOP = 278, WOUND_SIDE = 405;
    /**
     * 2 cm over 201 px is about 0.00995 cm per pixel, so the 404 px traced side measures 404*2/201
     * ≈ 4.02 cm.
     */
    private static final double CM_PER_PIXEL = 2.0 / (2 * STICKER_RADIUS + 1);

    /**
     * The full 1280x960 RGB scene that becomes the camera's picture; drawScene fills it.
     */
    private Mat photo;
    /**
     * The scene at 640x480, the base of every preview frame; drawScene fills it too.
     */
    private Mat preview;
    /**
     * The no-sticker test clears this before takeSmartPhoto so that drawScene leaves the circle
     * out.
     */
    private boolean withSticker = true;

    @Before
    public void backCamera() {
        // Registers a back-facing camera at id 0 so that the camera screen has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void smartPhotoFindsTheStickerWhereItWasDrawn() {
        CameraActivity camera = takeSmartPhoto();

        // Waits because detection can finish after the shutter click returns.
        AppFlow.waitUntil("the calibration sticker", camera::hasCalibrationSticker);
        // kept by the camera screen for the sticker overlay and the surface-area answer
        double[] sticker = ReflectionHelpers.getField(camera, "calibrationStickerCoordinates");
        // The 4 px tolerance covers the anti-aliased edge and JPEG loss.
        assertEquals(STICKER.x, sticker[0], 4);
        assertEquals(STICKER.y, sticker[1], 4);
    }

    @Test
    public void withoutAStickerTheAppOffersManualMeasurementsAndGoesOnWithoutFigures() {
        withSticker = false;
        CameraActivity camera = takeSmartPhoto();

        // Finds the dialog by its message text, since the dialog's class is not checked.
        AppFlow.waitUntil("the no-sticker dialog", () -> ShadowDialog.getLatestDialog() != null && CheckinFlow.find(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), camera.getString(R.string.no_sticker_dialog_message)) != null);
        CheckinFlow.clickInDialog(camera.getString(R.string.manual_measurements));

        // Waits for whatever screen the manual-measurements choice starts.
        AppFlow.awaitStarted(Activity.class);
        assertFalse(camera.hasCalibrationSticker());
        // Lets 3000 ms pass before reading the check-in, which must hold no surface area.
        CheckinFlow.pass(3000);
        assertNull(HealoSQLiteHelper.getHelper(camera).getCurrentCheckin().getSurfaceArea());
    }

    @Test
    public void movingThePhoneCapturesFramesUntilTheTraceOpens() {
        CameraActivity camera = takeSmartPhoto();
        TextView warning = camera.findViewById(R.id.sfm_warning_text);

        // dx 0 repeats the same frame, so the screen sees no movement and should show its warning.
        showFrames(camera, 0, "the warning to move", () -> warning.getVisibility() == View.VISIBLE);
        assertEquals("Move smoothly in one direction", warning.getText().toString());

        // dx 1 moves each frame one pixel further than the last: a steady slide in one direction.
        showFrames(camera, 1, "the trace screen", () -> camera.findViewById(R.id.ll_trace_instructions).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, warning.getVisibility());
        assertEquals(camera.getString(R.string.smart_photo_instruction_step_1),
                ((TextView) camera.findViewById(R.id.tv_trace_instructions)).getText().toString());
    }

    @Test
    public void smartTraceOutlinesTheWoundFromAStrokeInsideAndOneAround() {
        CameraActivity camera = openTrace();
        SurfaceAreaImageView trace = CheckinFlow.find(camera.getWindow().getDecorView(), SurfaceAreaImageView.class);

        // Opens the help video, checks its source and caption, and closes it with tv_back before
        // any tracing.
        camera.findViewById(R.id.ll_help).performClick();
        AppFlow.idle();
        Fragment help = camera.getFragmentManager().findFragmentByTag(DialogTraceVideoInstructions.TAG);
        Uri video = Uri.parse(shadowOf((VideoView) help.getView().findViewById(R.id.video_view)).getVideoURIString());
        // The video URI's last segment is a resource id, and that id's type must be raw.
        assertEquals("raw", camera.getResources().getResourceTypeName(Integer.parseInt(video.getLastPathSegment())));
        assertEquals(camera.getString(R.string.smart_photo_video_instruction_identify),
                ((TextView) help.getView().findViewById(R.id.tv_video_istructions)).getText().toString());
        help.getView().findViewById(R.id.tv_back).performClick();

        // One stroke inside the wound from (300,400) to (500,560), then a loop around it from x
        // 120 to 690 and y 200 to 760. The loop stays clear of the sticker, which spans x 940 to
        // 1140.
        stroke(trace, new double[][]{{300, 400}, {500, 560}});
        stroke(trace, new double[][]{{120, 200}, {690, 200}, {690, 760}, {120, 760}, {120, 200}});
        // The submit button appearing is taken as the sign that the outline is ready.
        AppFlow.waitUntil("the wound's outline", () -> imageButton(camera, R.drawable.camera_submit_button) != null);

        // The segmented outline must match the drawn square within 3 px on each side: left 200,
        // top 278, right 604, bottom 682.
        double[] box = boundingBox(trace.getImagePointsSegmented());
        assertEquals(WOUND_LEFT, box[0], 3);
        assertEquals(WOUND_TOP, box[1], 3);
        assertEquals(WOUND_LEFT + WOUND_SIDE - 1, box[2], 3);
        assertEquals(WOUND_TOP + WOUND_SIDE - 1, box[3], 3);
    }

    @Test
    public void aTracedSquareGivesTheAreaAndSidesItShould() throws Exception {
        CameraActivity camera = openTrace();
        // Chooses manual tracing before traceTheWound strokes along the square's edge.
        camera.findViewById(R.id.btn_manual_trace).performClick();
        traceTheWound(camera);

        imageButton(camera, R.drawable.camera_submit_button).performClick();
        TextView measurements = camera.findViewById(R.id.tv_wound_area);
        AppFlow.waitUntil("the measurements", () -> measurements.getText().length() > 0);

        // the traced square is 404 px a side, 4 cm; the longest chord and the width across it are its diagonal
        double side = (WOUND_SIDE - 1) * CM_PER_PIXEL;
        Checkin checkin = HealoSQLiteHelper.getHelper(camera).getCurrentCheckin();
        // The expected area is about 4.02² ≈ 16.16 cm², and the tolerance is 4% of that, about
        // 0.65 cm².
        assertEquals(side * side, checkin.getSurfaceArea(), side * side * 0.04);
        // Both figures should come to about 4.02 × 1.414 ≈ 5.69 cm, within 0.1 cm.
        assertEquals(side * Math.sqrt(2), checkin.getLength(), 0.1);
        assertEquals(side * Math.sqrt(2), checkin.getWidth(), 0.1);
        // The label must show the stored figures at one decimal, so it agrees with what was saved.
        assertEquals(String.format("Surface Area: %.1fcm2 (%.1fcm x %.1fcm)", checkin.getSurfaceArea(), checkin.getLength(), checkin.getWidth()),
                measurements.getText().toString());
        // the form's surface-area answer, with where the sticker was
        FormFieldResponseComponent answer = HealoSQLiteHelper.getHelper(camera).getCurrentCheckinPreFormResponse()
                .getResponse("surface_area").getComponents().get(0);
        // The answer's id is the stored area turned into a string.
        assertEquals(String.valueOf(checkin.getSurfaceArea()), answer.getId());
        // The body is a JSON array whose first element is the sticker's centre as [x, y].
        JSONArray stickerCentre = new JSONArray(answer.getBody()).getJSONArray(0);
        assertEquals(STICKER.x, stickerCentre.getDouble(0), 4);
        assertEquals(STICKER.y, stickerCentre.getDouble(1), 4);
    }

    @Test
    public void theBatchUploadMeasuresTheTraceFromThePhoto() {
        CameraActivity camera = openTrace();
        camera.findViewById(R.id.btn_manual_trace).performClick();
        SurfaceAreaImageView trace = traceTheWound(camera);
        HealoSQLiteHelper db = HealoSQLiteHelper.getHelper(camera);

        // Runs the upload task directly on the traced points and the one saved photo path,
        // skipping the submit button.
        new UploadSFMImagesAsyncTask(Utils.caseId, trace.getImagePointsSegmented(),
                Collections.singletonList(db.getCurrentCheckinPhotoMedia().getPhotoPath()), camera, camera, true).execute();
        TextView measurements = camera.findViewById(R.id.tv_wound_area);
        AppFlow.waitUntil("the measurements", () -> measurements.getText().length() > 0);

        double side = (WOUND_SIDE - 1) * CM_PER_PIXEL;
        // Same expected area and tolerance as the traced-square test, reached through the upload
        // task instead.
        assertEquals(side * side, db.getCurrentCheckin().getSurfaceArea(), side * side * 0.04);
    }

    @Test
    public void multiPictureScreenPreviewsTheCameraAndFreesIt() {
        // nothing in the app opens it; it is started as the system would from its manifest entry
        AppFlow.launch();
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the screen through create, start and resume, so its preview should be
        // running by the next lines.
        ActivityController<MultiPictureActivity> screen = Robolectric.buildActivity(MultiPictureActivity.class,
                new Intent(app, MultiPictureActivity.class)).setup();
        ViewGroup container = screen.get().findViewById(R.id.camera_preview);
        // The preview view must be the first child of the camera_preview container.
        assertTrue(container.getChildAt(0) instanceof CameraPreview);
        // The camera that TestCamera reports as opened must be previewing.
        assertTrue(shadowOf(TestCamera.opened()).isPreviewing());
        screen.get().findViewById(R.id.btn_capture).performClick();
        // ButterKnife takes clicks again once the main looper has run
        AppFlow.idle();

        // Takes the screen through pause, stop and destroy, after which that same camera must be
        // released.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(TestCamera.opened()).isReleased());
    }

    /** From the case screen's Start Visit to the smart photo taken on the camera screen. */
    private CameraActivity takeSmartPhoto() {
        // Logs in, opens the named case and starts a visit to reach the photo step.
        Activity photoStep = CheckinFlow.startVisit(CheckinFlow.openCase(AppFlow.logInAsClinician(), "Lee", "Heel ulcer"));
        photoStep.findViewById(R.id.btn_smart_photo).performClick();
        CameraActivity camera = (CameraActivity) AppFlow.start(AppFlow.awaitStarted(CameraActivity.class));

        // The scene is drawn before the picture is set, since jpeg encodes the photo field that
        // drawScene fills.
        drawScene();
        TestCamera.picture = jpeg(photo);
        // Pressing the shutter gives the app the JPEG held in TestCamera.picture.
        imageButton(camera, R.drawable.camera_button).performClick();
        return camera;
    }

    /** The smart photo, then preview frames of the phone moving until the trace screen opens. */
    private CameraActivity openTrace() {
        CameraActivity camera = takeSmartPhoto();
        // Frames move one pixel further each time until the trace instructions show.
        showFrames(camera, 1, "the trace screen", () -> camera.findViewById(R.id.ll_trace_instructions).getVisibility() == View.VISIBLE);
        return camera;
    }

    private SurfaceAreaImageView traceTheWound(CameraActivity camera) {
        SurfaceAreaImageView trace = CheckinFlow.find(camera.getWindow().getDecorView(), SurfaceAreaImageView.class);
        // right and bottom are the square's last pixels, 604 and 682, the same inclusive corners
        // that drawScene drew.
        int right = WOUND_LEFT + WOUND_SIDE - 1, bottom = WOUND_TOP + WOUND_SIDE - 1;
        // The path returns to its first corner so that the stroke closes around the square.
        stroke(trace, new double[][]{{WOUND_LEFT, WOUND_TOP}, {right, WOUND_TOP}, {right, bottom}, {WOUND_LEFT, bottom}, {WOUND_LEFT, WOUND_TOP}});
        AppFlow.idle();
        return trace;
    }

    /**
     * Shows preview frames about every 50 ms, each moved dx px on from the last, until the
     * condition holds.
     */
    private void showFrames(CameraActivity camera, int dx, String what, BooleanSupplier condition) {
        // The 30-second limit is checked at the top of each loop, so a condition that never holds
        // fails with the message instead of looping forever.
        long end = System.currentTimeMillis() + 30000;
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            // Frame i is shifted dx*i px: with dx 1 the scene slides one pixel right per frame,
            // and with dx 0 every frame is the same.
            TestCamera.showFrame(nv21(shifted(preview, dx * i)));
            AppFlow.idle();
            // A real 30 ms sleep spreads the frames out in wall-clock time, not only in looper
            // time.
            SystemClock.sleep(30);
        }
    }

    /** Skin with some texture, the wound and the sticker; the preview sees it at 640x480. */
    private void drawScene() {
        // Mat takes rows before columns, so 960 by 1280 gives a 1280x960 image. Colours are RGB,
        // since jpeg swaps to BGR only when encoding.
        photo = new Mat(960, 1280, CvType.CV_8UC3, new Scalar(205, 160, 140));
        Mat texture = new Mat(photo.size(), photo.type());
        // Noise with mean 0 and deviation 14, blurred at sigma 1.2, is added as skin texture;
        // 8-bit addition saturates at 255.
        Core.randn(texture, 0, 14);
        Imgproc.GaussianBlur(texture, texture, new Size(0, 0), 1.2);
        Core.add(photo, texture, photo);
        // A filled (thickness -1) anti-aliased square; OpenCV includes both corner points, so it
        // is 405 px a side.
        Imgproc.rectangle(photo, new Point(WOUND_LEFT, WOUND_TOP), new Point(WOUND_LEFT + WOUND_SIDE - 1, WOUND_TOP + WOUND_SIDE - 1),
                new Scalar(120, 30, 40), -1, Imgproc.LINE_AA);
        if (withSticker) {
            // A filled white disc 201 px across, centred at (1040, 480).
            Imgproc.circle(photo, STICKER, STICKER_RADIUS, new Scalar(255, 255, 255), -1, Imgproc.LINE_AA);
        }
        preview = new Mat();
        // INTER_AREA averages each 2x2 block, giving the same scene at half scale.
        Imgproc.resize(photo, preview, new Size(640, 480), 0, 0, Imgproc.INTER_AREA);
    }

    private static byte[] jpeg(Mat rgb) {
        Mat bgr = new Mat();
        // Swaps the RGB scene to the BGR order that imencode expects, then encodes it at JPEG
        // quality 95.
        Imgproc.cvtColor(rgb, bgr, Imgproc.COLOR_RGB2BGR);
        MatOfByte out = new MatOfByte();
        Imgcodecs.imencode(".jpg", bgr, out, new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 95));
        return out.toArray();
    }

    private static Mat shifted(Mat frame, double dx) {
        Mat moved = new Mat();
        // The matrix [1 0 dx; 0 1 0] moves the image dx px sideways, and BORDER_REFLECT fills the
        // uncovered strip with mirrored pixels rather than black.
        Mat shift = new Mat(2, 3, CvType.CV_64F);
        shift.put(0, 0, 1, 0, dx, 0, 1, 0);
        Imgproc.warpAffine(frame, moved, shift, frame.size(), Imgproc.INTER_LINEAR, Core.BORDER_REFLECT);
        return moved;
    }

    /** The frame as the camera's preview gives it: NV21, the Y plane then V and U interleaved. */
    private static byte[] nv21(Mat rgb) {
        Mat i420 = new Mat();
        // I420 holds Y, then the whole U plane, then the whole V plane, each chroma plane a
        // quarter of luma. At 640x480 that is 307,200 + 76,800 + 76,800 = 460,800 bytes.
        Imgproc.cvtColor(rgb, i420, Imgproc.COLOR_RGB2YUV_I420);
        int luma = rgb.cols() * rgb.rows(), quarter = luma / 4;
        byte[] planar = new byte[luma * 3 / 2];
        i420.get(0, 0, planar);
        byte[] nv21 = new byte[planar.length];
        System.arraycopy(planar, 0, nv21, 0, luma);
        for (int i = 0; i < quarter; i++) {
            // Puts V first and U second at each chroma position, taking V from luma+quarter+i and
            // U from luma+i.
            nv21[luma + 2 * i] = planar[luma + quarter + i];
            nv21[luma + 2 * i + 1] = planar[luma + i];
        }
        return nv21;
    }

    /** A finger dragged on the trace view through the given photo pixels, 5 screen px a step. */
    private static void stroke(SurfaceAreaImageView view, double[][] photoPoints) {
        long time = SystemClock.uptimeMillis();
        float[] last = null;
        for (double[] p : photoPoints) {
            // Reverses the view's screen-to-image mapping, where image = screen × scale + offset,
            // to turn photo pixels into touch coordinates.
            float x = (float) ((p[0] - view.screenToOriginalImageOffset.x) / view.screenToOriginalImageScale);
            float y = (float) ((p[1] - view.screenToOriginalImageOffset.y) / view.screenToOriginalImageScale);
            if (last == null) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
            } else {
                // Splits each segment into moves of at most 5 px. For example, 12 px gives
                // ceil(2.4) = 3 moves of 4 px, and the last move (k == steps) lands exactly on the
                // point.
                int steps = (int) Math.ceil(Math.hypot(x - last[0], y - last[1]) / 5);
                for (int k = 1; k <= steps; k++) {
                    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE,
                            last[0] + (x - last[0]) * k / steps, last[1] + (y - last[1]) * k / steps, 0));
                }
            }
            last = new float[]{x, y};
        }
        // Needs at least one point; with none, last stays null when this UP event is built. Every
        // event shares one timestamp.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, last[0], last[1], 0));
        AppFlow.idle();
    }

    private static double[] boundingBox(List<TimedPoint> points) {
        // Starting at the extremes lets the first point set all four values, in the order min x,
        // min y, max x, max y. An empty list returns the extremes unchanged.
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (TimedPoint p : points) {
            box[0] = Math.min(box[0], p.x);
            box[1] = Math.min(box[1], p.y);
            box[2] = Math.max(box[2], p.x);
            box[3] = Math.max(box[3], p.y);
        }
        return box;
    }

    /** The shown image button the camera screen made with this picture (or background). */
    private static View imageButton(Activity activity, int drawable) {
        for (ImageButton button : findAll(activity.getWindow().getDecorView(), ImageButton.class)) {
            // A button matches if its image or its background was made from the resource id, and
            // it is returned only if shown. This skips hidden buttons and returns the first shown
            // match in depth-first order.
            boolean picture = button.getDrawable() != null && shadowOf(button.getDrawable()).getCreatedFromResId() == drawable;
            boolean background = button.getBackground() != null && shadowOf(button.getBackground()).getCreatedFromResId() == drawable;
            if ((picture || background) && button.isShown()) {
                return button;
            }
        }
        return null;
    }

    private static <T> List<T> findAll(View view, Class<T> type) {
        List<T> found = new java.util.ArrayList<>();
        // The search includes the starting view itself and checks each parent before its children.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
