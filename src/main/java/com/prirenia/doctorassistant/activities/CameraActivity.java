package com.prirenia.doctorassistant.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.gcacace.signaturepad.utils.TimedPoint;
import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.annotation.AnnotationHelper;
import com.prirenia.doctorassistant.annotation.model.Annotation;
import com.prirenia.doctorassistant.annotation.model.AnnotationReferenceDimension;
import com.prirenia.doctorassistant.asynctasks.AutoTraceAsyncTask;
import com.prirenia.doctorassistant.asynctasks.EncrypFileAsyncTask;
import com.prirenia.doctorassistant.asynctasks.HealoAsyncTask;
import com.prirenia.doctorassistant.asynctasks.PhotoProcessor;
import com.prirenia.doctorassistant.asynctasks.PreviewProcessor;
import com.prirenia.doctorassistant.asynctasks.SfmCalculationAsyncTask;
import com.prirenia.doctorassistant.asynctasks.StoppableRunnable;
import com.prirenia.doctorassistant.asynctasks.UploadSFMImageAsyncTask;
import com.prirenia.doctorassistant.computer_vision.VideoProcessor;
import com.prirenia.doctorassistant.computer_vision.geometry.Chessboard;
import com.prirenia.doctorassistant.computer_vision.geometry.Linef;
import com.prirenia.doctorassistant.computer_vision.geometry.Point;
import com.prirenia.doctorassistant.computer_vision.geometry.Pointf;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.dialogs.CameraInstructionsDialogFragment;
import com.prirenia.doctorassistant.dialogs.DialogNotify;
import com.prirenia.doctorassistant.dialogs.DialogTraceVideoInstructions;
import com.prirenia.doctorassistant.interfaces.ActionLogDelegate;
import com.prirenia.doctorassistant.interfaces.ImageAsyncResponse;
import com.prirenia.doctorassistant.interfaces.MeasurementCallback;
import com.prirenia.doctorassistant.managers.StateManager;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.model.ActionLog;
import com.prirenia.doctorassistant.model.Case;
import com.prirenia.doctorassistant.model.Checkin;
import com.prirenia.doctorassistant.model.form.FormField;
import com.prirenia.doctorassistant.model.form.FormFieldResponse;
import com.prirenia.doctorassistant.model.form.QuestionSet;
import com.prirenia.doctorassistant.model.media.Media;
import com.prirenia.doctorassistant.model.media.PhotoMedia;
import com.prirenia.doctorassistant.motion_detection.MotionDetector;
import com.prirenia.doctorassistant.smarttrace.SmartTraceStep;
import com.prirenia.doctorassistant.smarttrace.TraceHelper;
import com.prirenia.doctorassistant.utils.DialogUtils;
import com.prirenia.doctorassistant.utils.FileUtils;
import com.prirenia.doctorassistant.utils.Utils;
import com.prirenia.doctorassistant.views.CameraFocusView;
import com.prirenia.doctorassistant.views.SurfaceAreaImageView;
import com.prirenia.doctorassistant.views.shadow.ShadowButton;
import com.mikepenz.iconics.view.IconicsImageView;
import com.sefford.circularprogressdrawable.CircularProgressDrawable;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Serves as its own picture and shutter callback, surface holder callback, photo-processor
 * listener, auto-trace listener and measurement receiver, and as the click listener for the
 * inflated views handled in onClick. Because these callbacks arrive separately and in no fixed
 * order, progress is tracked in fields such as hasProcessedImage, hasProcessedPreview,
 * calculationComplete and mSfmAbortNotified rather than passed between calls.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends BaseActivity implements Camera.PictureCallback,
        SurfaceHolder.Callback, Camera.ShutterCallback, ImageAsyncResponse,
        ActionLogDelegate, View.OnClickListener, AutoTraceAsyncTask.TraceCallback, MeasurementCallback {

    /**
     * Intent extra read in onCreate; true (the default when absent) means the photo replaces the
     * checkin's primary photo media, false means a supporting media file with its own name.
     */
    private static final String BUNDLE_IS_PRIMARY_CAPTURE = "is_primary_capture";
    /**
     * Intent extra selecting the measurement flow: SfM preview capture, calibration detection,
     * tracing and server-side measurement. Supporting-media launches always set it to false.
     */
    private static final String BUNDLE_IS_SMART_PHOTO = "is_smart_photo";
    /**
     * Intent extra holding an existing Media to re-shoot; when present, the new file path is
     * written into it and it is returned as the activity result.
     */
    private static final String BUNDLE_MEDIA_FOR_EDIT = "media";
    /**
     * Request code for AnnotationActivity; the media edit screen uses the literal 1003 instead,
     * and onActivityResult tells the two apart by these values.
     */
    private static final int REQUEST_CODE_ANNOTATION = 4144;
    /**
     * Number of SfM photos the PreviewProcessor is asked to collect during the preview capture.
     */
    private static final int DESIRED_SFM_PHOTO_COUNT = 4;
    /**
     * Lower bound of the calculation countdown; startCalculationProgress never runs it shorter
     * than this, even when the upload took most of the maximum.
     */
    private static final long SFM_CALCULATION_TIMEOUT_MS_MIN = 10 * 1000;
    /**
     * Upper bound of the calculation countdown, measured from the moment the upload finished
     * rather than from when the countdown starts.
     */
    private static final long SFM_CALCULATION_TIMEOUT_MS_MAX = 45 * 1000;
    private static final long SFM_CAPTURE_TIMEOUT_MS = 20 * 1000; // 20 second timeout
    /**
     * Side length of the touch focus area in the camera driver's -1000..1000 coordinate space; the
     * metering area around the same point is 1.5 times this, i.e. 450.
     */
    private static final int FOCUS_AREA_SIZE = 300;
    /**
     * Half the side of the on-screen focus rectangle in dp; showFocusRectangle multiplies it by
     * display density, so on a density of 3 the rectangle is 180 px across.
     */
    private static int FOCUS_RECTANGLE_SIZE = 30;
    /**
     * Static handle to the live instance, set in onCreate and onNewIntent and cleared in onDestroy
     * and toPhotoActivity.
     */
    public static CameraActivity cameraActivity;
    /**
     * Case id captured at creation and passed to the upload task, so a later change of
     * Utils.caseId does not redirect the upload.
     */
    public static Long caseIdOnCameraActivity;
    /**
     * The four static processor and thread fields hold at most one of each at a time;
     * startPreviewProcessingThread returns early while previewProcessor is set, so stopPreview
     * must null it for a new capture to get a fresh processor.
     */
    private static Thread photoProcessingThread;
    private static Thread previewProcessingThread;
    public static PhotoProcessor photoProcessor;
    public static PreviewProcessor previewProcessor;
    /**
     * True only for a smart photo whose analysis result was preliminary; processImageAsyncResponse
     * reads it to decide between the tracing path and the no-sticker dialog, and onPictureTaken
     * and tryStartTrace reset it.
     */
    public boolean calibrationFound = false;
    /**
     * Guards restoreSmartPhoto so the saved trace is loaded into the image view only once, even
     * though the method re-enters from a layout listener.
     */
    public boolean restoreComplete = false;
    /**
     * Set at the very top of initFormElements; the lifecycle methods touch the camera only after
     * it is true, since before that the views and holder do not exist.
     */
    public boolean initComplete = false;
    /**
     * Name of the file the next picture is written to; recomputed in onPictureTaken and cleared by
     * retakePhoto.
     */
    private volatile String localImageFilename = null;
    /**
     * Half of the two-part gate in tryStartTrace: set when the photo analysis result arrives.
     */
    private boolean hasProcessedImage = false;
    /**
     * Other half of the gate: set when the preview processor finishes the SfM capture.
     */
    private boolean hasProcessedPreview = false;
    private SfmCalculationAsyncTask sfmCalculationTask;
    private HealoSQLiteHelper db;
    private File imageFile;
    /**
     * First-one-wins flag for abort dialogs: timeoutRecording, timeoutCalculation,
     * showNoStickerAlert and sfmTrackingLost each call getAndSet(true) and return if it was
     * already set. showSfmCapture clears it, and so does the background waiter in
     * finishProcessingAndUnmarkNotified.
     */
    private volatile AtomicBoolean mSfmAbortNotified = new AtomicBoolean(false);
    private Camera camera;
    /**
     * Picture and preview sizes copied from the camera parameters in setCamera; the preview
     * processor needs both to relate preview frames to the full photo.
     */
    private Camera.Size cameraSize;
    private Camera.Size previewSize;
    private int currentCameraID;
    private SurfaceHolder surfaceHolder;
    private FrameLayout frameLayoutCameraPreview;
    private FrameLayout frameLayoutPicturePreview;
    private ImageButton buttonCameraRetake;
    private CameraFocusView cameraFocusView;
    private ImageButton buttonCameraRetrace;
    private ShadowButton btnSmartTrace, btnManualTrace, buttonAnnotate, buttonClearAnnotations;
    private LinearLayout llTraceInstructions, llHelp;
    private TextView tvTraceInstructions, tvWoundArea, lengthLabel, widthLabel;
    private ImageButton buttonCameraSubmit;
    private ImageButton buttonCameraTakePhoto;
    private ImageButton buttonCameraCancel;
    private ImageButton buttonCameraRotate;
    private ImageButton buttonCameraUsePhoto;
    private LinearLayout buttonOverlayDisable;
    private LinearLayout buttonOverlayEnable;
    /**
     * Display mode flags; showCamera and showPicture keep them opposite, and initPhotoAndCamera
     * reconciles the open camera with them.
     */
    private boolean isPictureView = false;
    private boolean isCameraView = false;
    private boolean isCalibrationChessboard = false;
    private boolean isImageBlurred = false;
    private ProgressBar progressBar;
    private ImageView cameraCanvas;
    private SurfaceAreaImageView cameraImageView;
    private ImageView calibrationStickerOverlayImageView;
    private ImageView annotationsOverlayImageView;
    private ImageView boundedBoxOverlayImageView;
    private View.OnLayoutChangeListener cameraImageViewLayoutListener;
    /**
     * Sharpness of the taken picture after shrinking it to preview size, passed to the
     * PreviewProcessor as its reference; zero for non-smart photos.
     */
    private double initialSharpness;
    private boolean isSmartPhoto;
    private ViewTreeObserver.OnGlobalLayoutListener initialLayoutCompleteListener;
    private MediaPlayer shutterMediaPlayer;
    private Button debugSecretButton;
    private Paint drawPaint;
    private Paint painWasCentral;
    private Paint painIsCentral;
    /**
     * Portrait overlay for optical-flow dots, sized with preview width and height swapped because
     * preview frames are landscape.
     */
    private Bitmap opticalFlowBitmap;
    private View headToToeOverlay;
    private ImageView overlayImage;
    private File overlayImageFile;
    private SurfaceView cameraPreview;
    private View sfmInstructionsContainer;
    private View instructionsHoldStill;

    // Trace mode
    private TraceHelper traceHelper;
    private TextView sfmInstructionsText;
    private View sfmTutorial;
    private Button sfmTutorialDismissButton;
    private TextView sfmWarningText;
    private IconicsImageView sfmRefocusIndicator;
    private ImageView captureProgressIndicatorContainer;
    public CircularProgressDrawable captureProgressIndicator;
    private Media mediaForEdit;

    private CountDownTimer sfmCaptureTimer;
    private CountDownTimer sfmCalculationTimer;
    /**
     * Scale and offsets relating preview frame pixels to screen pixels, computed by
     * setupPreviewScaleAndOffset whenever a camera is set.
     */
    private double previewScale;
    private int previewOffsetX;
    private int previewOffsetY;
    /**
     * Per-image upload progress, each slot 0.0..1.0; the upload counts as done when their sum
     * equals the array length, 5.
     */
    private float[] mUploadProgresses = new float[5];
    /**
     * Length of the current calculation countdown, kept in a field so onTick can turn remaining
     * time into a fraction.
     */
    private long sfmCalculationTimeoutMs = 0;
    /**
     * Moment the upload finished; its presence, together with a running calculation task, moves
     * the progress dialog into the calculation phase.
     */
    private Date sfmUploadCompletionTimestamp;
    /**
     * Toggled by a long press on the hidden debug button.
     */
    public boolean debugVisuals = false;
    private ImageView ivCameraInstructions;

    /**
     * One-shot flags so the blur, surface-area and trace alerts appear once per capture;
     * retakePhoto and the dialog callbacks reset some of them.
     */
    private boolean hasShownBlurAlert = false;
    private boolean hasShownSurfaceAreaAlert = false;
    private boolean hasShownTraceWoundAlert = false;
    private boolean isPrimaryCapture = true;
    /**
     * Measurement results; null until receiveMeasurements runs or restoreSmartPhoto loads them,
     * and hasSmartPhoto treats a null surfaceArea as no smart result.
     */
    private Double longestLength = null;
    private Double longestWidth = null;
    private Double surfaceArea = null;
    /**
     * Calibration sticker result from photo analysis; null means no sticker was found, which
     * blocks tracing through hasCalibrationSticker. Three values are read from it when the form
     * response is saved.
     */
    private double[] calibrationStickerCoordinates = null;
    /**
     * Chessboard corner points from photo analysis; drawCalibrationStickerOverlay reads indexes 0,
     * 3, 12 and 15 and colours each point from a 16-entry table.
     */
    private Point[] chessboardCorners = null;
    /**
     * Marker placed in calibrationStickerCoordinates when measurements are restored;
     * saveMeasurementsPreFormResponse compares by reference, so only this exact array skips
     * writing the sticker string.
     */
    private double[] calibrationStickerCoordinatesRestoredDummyValue = new double[]{-1, -1, -1};
    /**
     * Trace points that have been submitted for measurement and saved to the checkin;
     * computeMeasurements fills it and retrace and clearTrace empty it.
     */
    private List<TimedPoint> surfaceAreaTracePoints = new ArrayList<>();
    /**
     * Screen metrics taken once in onCreate; only the width is used, to size the capture progress
     * ring.
     */
    private DisplayMetrics screenResolution;
    private ProgressDialog autoTraceProgressDialog;
    ProgressDialog measurementLoadingModal;
    public String primaryPhotoDescription;
    /**
     * Form field that receives the surface area; sfmFailed sets it to null when the user continues
     * without measurements.
     */
    private volatile FormField surfaceAreaField = null;
    private QuestionSet questionSet;
    private View.OnLayoutChangeListener measurementsViewLayoutListener;
    private Case aCase;
    /**
     * Listener fired by the image view when a stroke is finished: in manual mode or once
     * measurements exist it shows retrace and submit, otherwise it advances the smart trace steps,
     * 1 to 2 to 3.
     */
    private SurfaceAreaImageView.OnSurfaceDrawnListener onSurfaceDrawnListener = new SurfaceAreaImageView.OnSurfaceDrawnListener() {

        public void onSurfaceDrawn() {
            if (traceHelper.isManualTrace() || calculationComplete) {
                showRetraceSubmitButtons();
            } else {
                goToNextSmartTraceStep();
            }
        }

        public void onClear() {
        }

        // Instructions are hidden during a zoom gesture and restored when it ends, so they do not
        // cover the image being traced.
        public void onZoomBegin() {
            llTraceInstructions.setAlpha(0);
        }

        public void onZoomEnd() {
            llTraceInstructions.setAlpha(1);
        }
    };
    /**
     * Decides what the submit button does: false starts computeMeasurements, true moves on to the
     * next screen.
     */
    private boolean calculationComplete = false;

    /**
     * Launch intent for a supporting or primary photo without measurement; the smart flag is
     * always false here.
     */
    public static Intent getLaunchIntentAddSupportingMedia(Context context, boolean isPrimaryCapture) {
        Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra(BUNDLE_IS_PRIMARY_CAPTURE, isPrimaryCapture);
        intent.putExtra(BUNDLE_IS_SMART_PHOTO, false);
        return intent;
    }

    /**
     * Same launch as a supporting photo, plus the media to replace; its file path is updated and
     * returned in returnEditedSupportingMediaResult.
     */
    public static Intent getLaunchIntentRetakeSupportingMedia(Context context, Media media) {
        Intent intent = getLaunchIntentAddSupportingMedia(context, false);
        intent.putExtra(BUNDLE_MEDIA_FOR_EDIT, media);
        return intent;
    }

    /**
     * Builds on the supporting-media intent and then overwrites both flags, so the result is
     * always a primary capture.
     */
    public static Intent getLaunchIntentPrimaryPhoto(Context context, boolean isSmartPhoto) {
        Intent intent = getLaunchIntentAddSupportingMedia(context, false);
        intent.putExtra(BUNDLE_IS_PRIMARY_CAPTURE, true);
        intent.putExtra(BUNDLE_IS_SMART_PHOTO, isSmartPhoto);
        return intent;
    }

    // Keep the latest intent so that later reads of getIntent() see its extras
    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);
        setIntent(data);
        // Re-registers this instance in the static handles, as another screen may have cleared
        // them while this activity was in the background.
        cameraActivity = this;
        Utils.setCurrentActivity(this);
    }

    /**
     * Reads the intent extras, loads the case and question set, chooses the camera facing, opens
     * the camera and wraps it in a preview surface. All other views are built later by
     * initFormElements, called from onResume.
     */
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // When the base class is leaving to restore saved state nothing else is initialised, and
        // initComplete stays false, so the other lifecycle methods leave the camera alone.
        if (isExitingToRestore()) return;
        db = HealoSQLiteHelper.getHelper(this);
        traceHelper = new TraceHelper();
        cameraActivity = this;
        Utils.setCurrentActivity(this);
        // The case is needed before the default image filename can be derived; it is read again
        // below before the facing is decided.
        aCase = db.getCase(Utils.caseId);
        localImageFilename = Utils.getCheckinImageFilename(aCase);
        isPrimaryCapture = getIntent().getBooleanExtra(BUNDLE_IS_PRIMARY_CAPTURE, true);
        isSmartPhoto = getIntent().getBooleanExtra(BUNDLE_IS_SMART_PHOTO, false);
        mediaForEdit = getIntent().getParcelableExtra(BUNDLE_MEDIA_FOR_EDIT);
        // Display metrics are captured here because initFormElements sizes the capture progress
        // ring from the screen width.
        screenResolution = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(screenResolution);

        // A window feature has to be requested before setContentView, which is why this precedes
        // the layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // When native chessboard detection is unavailable the user is warned that measurements may
        // not work, but capture still proceeds.
        if (!new Chessboard().useNativeDetection()) {
            DialogUtils.showMeasurementsUnavailableAlertMessage(this);
        }

        setContentView(R.layout.activity_camera);

        caseIdOnCameraActivity = Utils.caseId;

        // When restoring, the question set comes from the cache and surfaceAreaField from its form.
        // Otherwise both are read from the live photo activity, which must still exist at this
        // point.
        if (StateManager.getInstance().isStateRestore(getIntent())) {
            // restoring state - load the question set from the cache
            questionSet = Utils.getQuestionSetFromCache(Utils.questionSetId);
            surfaceAreaField = questionSet.getForm().getSurfaceAreaField();
        } else {
            // Not restoring: the question set and surface area field come from the live
            // PhotoActivity instance through its static handle.
            questionSet = PhotoActivity.photoActivity.questionSet;
            surfaceAreaField = PhotoActivity.photoActivity.surfaceAreaField;
            // new photo, not restoring - log action
            if (isSmartPhoto) {
                ActionLog.logAction(db, "smart_photo", "checkin", getCheckinSyncToken());
            } else {
                ActionLog.logAction(db, "normal_photo", "checkin", getCheckinSyncToken());
            }
        }

        if (isSmartPhoto) {
            // The chessboard flag matters only in the smart flow, where it selects the calibration
            // detection and the cancel-analysis call in retakePhoto.
            isCalibrationChessboard = surfaceAreaField.isCalibrationChessboard();
        }

        aCase = db.getCase(Utils.caseId);
        // Back camera by default; the front camera is chosen when either the current checkin or
        // the case's first picture was mirrored, and the choice is written back so isPhotoMirrored
        // agrees with the camera in use.
        currentCameraID = Camera.CameraInfo.CAMERA_FACING_BACK;
        if (isPhotoMirrored()) currentCameraID = Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (aCase.isInitialPictureMirrored())
            currentCameraID = Camera.CameraInfo.CAMERA_FACING_FRONT;
        db.updateCurrentCheckinPhotoMirrored(currentCameraID == Camera.CameraInfo.CAMERA_FACING_FRONT);

        // getCameraInstance returns null and finishes the activity when the camera cannot be
        // opened; setCamera then only stops recording, since the camera field already holds null.
        Camera myCamera = getCameraInstance(currentCameraID);
        cameraPreview = new CameraPreview(this, myCamera);
        cameraPreview.setKeepScreenOn(true);
        // Only the finger-down event triggers touch focus; returning true consumes the rest of the
        // gesture.
        cameraPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    focusOnTouch(e);
                }
                return true;
            }
        });
        // setCamera sizes the preview and applies parameters now; the preview display is bound
        // again in surfaceChanged once the holder exists.
        setCamera(myCamera);
    }

    /**
     * Background sync is paused with the value 300 while the camera is active; leaving the screen
     * uses 10.
     */
    protected void onStart() {
        Utils.logBreadcrumb("Activity Start: CameraActivity");
        super.onStart();
        SyncManager.getInstance().pauseAllForUI(300);
    }

    protected void onResume() {
        Utils.logBreadcrumb("Activity Resume: CameraActivity");
        super.onResume();
        // When a stored scheduled action is processed (true), the view setup is skipped;
        // initPhotoAndCamera then returns at once because initComplete is still false.
        if (!StateManager.processStoredScheduledAction(CameraActivity.this, Utils.currentUser.getID(), db)) {
            initFormElements();
        }
        initPhotoAndCamera();
    }

    /**
     * The camera is released only if views were built, since releaseCameraAndStopPreview also
     * removes the preview from its frame.
     */
    public void onPause() {
        super.onPause();
        if (initComplete) {
            releaseCameraAndStopPreview();
        }
        SyncManager.getInstance().pauseAllForUI(10);
    }

    public void onStop() {
        super.onStop();
        if (initComplete) {
            releaseCameraAndStopPreview();
            // Cancelling the calculation timer here keeps its onFinish from opening a timeout
            // dialog on a stopped activity.
            cancelCalculationTimer();
        }
        SyncManager.getInstance().pauseAllForUI(10);
    }

    public void onDestroy() {
        // Clears the static handle first, then releases camera, shutter sound, image drawables and
        // child views.
        super.onDestroy();
        cameraActivity = null;
        if (initComplete) {
            releaseCameraAndStopPreview();
        }
        if (shutterMediaPlayer != null) {
            shutterMediaPlayer.release();
            shutterMediaPlayer = null;
        }
        cleanUp();
        removeAllViews();
        SyncManager.getInstance().pauseAllForUI(10);
    }

    /**
     * A primary capture goes through the same path as the cancel button, deleting the photo media
     * and returning to PhotoActivity; a supporting capture only clears the scheduled actions and
     * goes back normally.
     */
    @Override
    public void onBackPressed() {
        if (isPrimaryCapture) {
            ActionLog.logAction(db, "photo_cancel_back_pressed", "checkin", getCheckinSyncToken());
            cancelButtonPressed();
        } else {
            // Clear possible stored scheduled actions
            RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "checkin_camera_smart_photo");
            RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "checkin_camera_normal_photo");
            super.onBackPressed();
        }
    }

    /**
     * Receives the JPEG bytes. For a smart photo it decodes them, records the reference sharpness
     * and starts the upload; for any photo it then starts a PhotoProcessor thread to write and
     * analyse the file and, for smart photos, restarts the preview for the SfM capture.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        SyncManager.getInstance().pauseAllForUI(300);

        if (isSmartPhoto) {
            // The JPEG bytes are wrapped in a 1-by-N single-channel Mat because imdecode reads its
            // input from a Mat.
            Mat buffer = new Mat(1, data.length, CvType.CV_8UC1);
            buffer.put(0, 0, data);

            Mat decoded = Imgcodecs.imdecode(buffer, Imgcodecs.IMREAD_COLOR);
            Mat image = new Mat();
            Imgproc.cvtColor(decoded, image, Imgproc.COLOR_BGR2GRAY);

            // synthesise a preview image from the picture to calculate sharpness
            Mat resizedPreview = new Mat(
                    camera.getParameters().getPreviewSize().height,
                    camera.getParameters().getPreviewSize().width,
                    CvType.CV_8UC1
            );
            // The grey picture is shrunk to preview height by width so its sharpness is measured
            // at the same scale as the preview frames it will be compared with.
            Imgproc.resize(image, resizedPreview, resizedPreview.size());
            initialSharpness = Utils.getSharpness(resizedPreview);

            // upload the image asap
            ImageMetadata data1 = null;
            // If the EXIF metadata cannot be read it stays null and the upload continues without
            // it.
            try {
                data1 = Imaging.getMetadata(data);
            } catch (ImageReadException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // OpenCV decodes to BGR, so a separate RGB copy is made for the upload; that copy goes
            // to the task and is not released below.
            Mat rgb = new Mat();
            Imgproc.cvtColor(decoded, rgb, Imgproc.COLOR_BGR2RGB);
            // The full picture is uploaded as image 0 on the thread-pool executor, so it runs
            // alongside other AsyncTasks instead of waiting in the serial queue.
            UploadSFMImageAsyncTask task = new UploadSFMImageAsyncTask(
                    0,
                    getCheckinSyncToken(),
                    caseIdOnCameraActivity,
                    true,
                    surfaceAreaField.getCalibrationType(),
                    data1,
                    isPhotoMirrored(),
                    this
            );
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, rgb);

            // The native buffers used for decoding and sharpness are released explicitly, as the
            // garbage collector does not free OpenCV matrix memory promptly.
            buffer.release();
            decoded.release();
            image.release();
            resizedPreview.release();
        } else {
            initialSharpness = 0;
        }

        //Write picture data to disk; a supporting photo gets its own name so the primary photo stays
        localImageFilename = isPrimaryCapture ? Utils.getCheckinImageFilename(aCase) : "media_" + System.currentTimeMillis() + ".jpg";
        imageFile = getOutputMediaFile(localImageFilename);
        // Utils.imagePath becomes the folder of the new file: for a path ending in "/12/photo.jpg"
        // it ends at "/12".
        Utils.imagePath = imageFile.getAbsolutePath().substring(0, imageFile.getAbsolutePath().lastIndexOf("/"));

        if (imageFile == null) {
            Log.d("CameraActivity", "Error creating media file, check storage permissions");
            Utils.showToast(
                    CameraActivity.this,
                    "Error: Image not saved.",
                    getLayoutInflater().inflate(
                            R.layout.toast_layout,
                            (ViewGroup) findViewById(R.id.toast_layout_root)
                    )
            );
            return;
        }

        // Screen height and width are handed to the processor together with the camera's mounting
        // orientation.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraID, cameraInfo);
        // Adding 360 before the modulo keeps the value in 0..359; a mounting of 90 stays 90.
        int orientation = (cameraInfo.orientation + 360) % 360;

        // All three gate flags are reset so tryStartTrace waits for results of this picture, not a
        // previous one.
        hasProcessedImage = false;
        calibrationFound = false;
        hasProcessedPreview = false;
        photoProcessor = new PhotoProcessor(
            data,
            orientation,
            imageFile,
            isSmartPhoto,
            isCalibrationChessboard,
            metrics.heightPixels,
            metrics.widthPixels,
            this,
            CameraActivity.this,
            CameraActivity.this
        );
        // The processor runs on its own thread, given maximum priority so analysis is not starved
        // by the preview work.
        photoProcessingThread = new Thread(photoProcessor);
        photoProcessingThread.start();
        photoProcessingThread.setPriority(Thread.MAX_PRIORITY);

        // For smart photos the preview restarts at once: startPreview creates the
        // PreviewProcessor, and showSfmCapture then starts recording and its timeout.
        if (isSmartPhoto) {
            startPreview();
            showSfmCapture();
        }

        instructionsHoldStill.setVisibility(View.GONE);
    }

    /**
     * Variant of the processor response carrying the sticker result: it stores the result, drops
     * the camera, shows the saved file and tears down the processing thread.
     */
    @Override
    public void processImageAsyncResponse(
        File imageFile,
        double[] calibrationStickerCoordinates,
        boolean isImageBlurred
    ) {
        this.imageFile = imageFile;
        this.calibrationStickerCoordinates = calibrationStickerCoordinates;
        this.isImageBlurred = isImageBlurred;

        releaseCameraAndStopPreview();
        showPicture(this.imageFile, false);

        // The processor is shut down and its thread interrupted before the static fields are
        // nulled, so finishProcessingAndUnmarkNotified later finds nothing to wait for.
        photoProcessor.shutdown();
        photoProcessingThread.interrupt();
        photoProcessor = null;
        photoProcessingThread = null;
    }

    /**
     * Encryption runs as an AsyncTask; only exceptions raised while creating or starting it land
     * here, which reports them, shows a toast and returns to the camera.
     */
    private void encryptSupportingMedia() {
        try {
            EncrypFileAsyncTask encryptTask = new EncrypFileAsyncTask(this.imageFile);
            encryptTask.execute();

        } catch (Exception e) {
            e.printStackTrace();
            Bugsnag.notify(e);
            Toast.makeText(this, "Error Saving Photo", Toast.LENGTH_LONG).show();
            retakePhoto();
        }
    }

    //MEDIA HELPERS
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
        // Without a surface there is nothing to draw the preview on, so the change is ignored.
        if (surfaceHolder.getSurface() == null) {
            // preview surface does not exist
            Log.d("CameraActivity", "SurfaceHolder is null");
            return;
        }

        // stop preview before making changes
        try {
            // The preview is restarted only while the camera view is shown; in picture view the
            // camera has been released.
            if (!isPictureView) {
                stopPreview();
            }
        } catch (Exception e) {
            Log.d("CameraActivity", "Error stopping camera preview: " + e.getMessage());
        }

        // start preview with new settings
        try {
            if (!isPictureView) {
                camera.setPreviewDisplay(surfaceHolder);
                startPreview();
            }
        } catch (Exception e) {
            Log.d("CameraActivity", "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // stopPreview here also shuts down the preview processor before the camera is released.
        if (camera != null) {
            stopPreview();
            camera.release();
        }
    }

    @Override
    public void onShutter() {
        // The click is played only when the notification stream is not muted; MediaPlayer.create
        // returns null when the file cannot be opened, hence the second check.
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
            if (shutterMediaPlayer == null) {
                //sets sound media from given path
                shutterMediaPlayer = MediaPlayer.create(CameraActivity.this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            }
            if (shutterMediaPlayer != null) {
                shutterMediaPlayer.start();
            }
        }
    }

    /**
     * Rebuilds a smart photo from a saved checkin: loads its trace points, chooses manual or smart
     * trace mode, and once the image view has a size hands the points to the view and, if
     * measurements exist, restores and shows them.
     */
    private void restoreSmartPhoto() {
        if (restoreComplete) return;
        List<TimedPoint> tracePoints = db.getCurrentCheckinTracePoints();
        // A checkin without saved trace points has nothing to restore; restoreComplete stays false
        // so a later call can try again.
        if (tracePoints.isEmpty()) return;
        Checkin checkin = db.getCurrentCheckin();

        setupCameraImageView();
        // Already measured: manual mode keeps the restored trace editable without rerunning the
        // smart steps; otherwise smart step 1 is used when the preference allows it.
        if (checkin.hasSmartMeasurements()) {
            traceHelper.setManualTrace(true);
        } else if (Utils.preferences.isSmartTraceEnabled()) {
            traceHelper.setSmartTraceStep(SmartTraceStep.STEP_1);
            traceHelper.setManualTrace(false);
        } else {
            traceHelper.setManualTrace(true);
        }
        cameraImageView.setViewAccordingToStep();

        // check when view ready as it is sometimes 0x0 during request layout, which in turn
        // causes SurfaceAreaImageView to be initialised with a zero size boundedBox
        if (cameraImageView.getWidth() == 0) {
            if (cameraImageViewLayoutListener == null) {
                // One listener is kept in a field so repeated calls do not stack listeners; it
                // removes itself at the first non-zero width and calls restoreSmartPhoto again.
                cameraImageViewLayoutListener = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Layout callbacks can still be delivered after removal, so a cleared
                        // field means this listener has already done its work.
                        if (cameraImageViewLayoutListener == null) return;
                        if (v.getWidth() > 0) {
                            cameraImageView.removeOnLayoutChangeListener(cameraImageViewLayoutListener);
                            cameraImageViewLayoutListener = null;
                            if (isSmartPhoto) {
                                restoreSmartPhoto();
                            }
                        }
                    }
                };
            }
            cameraImageView.requestLayout();
            cameraImageView.addOnLayoutChangeListener(cameraImageViewLayoutListener);
            return;
        }

        // Marked before the points are set, so the restore does not run twice if the view lays out
        // again.
        restoreComplete = true;

        if (checkin.hasSmartMeasurements()) {
            longestLength = checkin.getLength();
            longestWidth = checkin.getWidth();
            surfaceArea = checkin.getSurfaceArea();
            calculationComplete = true;
            // The marker array makes hasCalibrationSticker true and tells
            // saveMeasurementsPreFormResponse there is no fresh sticker position to write.
            calibrationStickerCoordinates = calibrationStickerCoordinatesRestoredDummyValue;
        }
        cameraImageView.setTracePoints(tracePoints);
        if (checkin.hasSmartMeasurements()) {
            showMeasurementResults();
        }
    }

    /**
     * Chooses between the saved picture and the live camera. A primary capture that already has
     * photo media shows that picture, decrypting it if needed, and redraws measurements; every
     * other case shows the camera. A second pass makes the open camera match the chosen mode.
     */
    private void initPhotoAndCamera() {
        if (!initComplete) return;

        PhotoMedia currentPhotoMedia = db.getCurrentCheckinPhotoMedia();

        if (isPrimaryCapture && currentPhotoMedia != null) {
            isCameraView = false;
            isPictureView = true;
            // imageFile is set only on the first load, so later resumes keep the file already
            // shown rather than reloading from the database.
            if (imageFile == null) {
                boolean isMediaEncrypted = currentPhotoMedia.isEncrypted();
                imageFile = currentPhotoMedia.getPhotoFile();
                showPicture(imageFile, isMediaEncrypted);
                releaseCameraAndStopPreview();
                if (hasSmartPhoto()) {
                    showMeasurementResults();
                    drawCalibrationStickerOverlay();
                }
            }

        } else {
            isCameraView = true;
            isPictureView = false;
            showCamera(camera);
        }

        if (isCameraView && !isPictureView) {
            if (camera == null) {
                resetCamera();
            }
        } else if (!isCameraView && isPictureView) {
            if (camera != null) {
                releaseCameraAndStopPreview();
                showPicture(imageFile, false);
            }
        }

        // Restoring runs on every call; restoreComplete inside makes repeats harmless.
        if (isSmartPhoto) {
            restoreSmartPhoto();
        }
    }

    private boolean isHeadToeOverlayEnabled() {
        // The head-to-toe overlay is never shown to patients, whatever the question set says.
        return questionSet.showHeadToToeOverlay() && !Utils.currentUser.isPatient();
    }

    /**
     * Builds all camera and picture controls once; most buttons are created in code and added to
     * the two frame layouts later by showCamera, displayPhoto and the button helpers. It ends with
     * initPhotoAndCamera, which needs every view created here.
     */
    private void initFormElements() {
        if (initComplete) return;
        initComplete = true;
        // Get FrameLayout to hold Camera Preview
        frameLayoutPicturePreview = (FrameLayout) findViewById(R.id.picture_preview);
        frameLayoutCameraPreview = (FrameLayout) findViewById(R.id.camera_preview);
        cameraFocusView = (CameraFocusView) findViewById(R.id.camera_focus_view);

        headToToeOverlay = findViewById(R.id.headToToeOverlay);
        if (!isHeadToeOverlayEnabled()) {
            headToToeOverlay.setVisibility(View.GONE);
        }
        // SmartPhoto SFM
        sfmInstructionsContainer = findViewById(R.id.sfmInstructions);
        instructionsHoldStill = findViewById(R.id.instructionsHoldStill);
        sfmInstructionsText = (TextView) findViewById(R.id.sfmInstructionsText);
        sfmTipReset();

        sfmTutorial = findViewById(R.id.sfm_tutorial);
        sfmTutorial.setOnClickListener(this);
        sfmTutorialDismissButton = (Button) findViewById(R.id.sfm_tutorial_dismiss_button);
        sfmTutorialDismissButton.setOnClickListener(this);
        sfmWarningText = (TextView) findViewById(R.id.sfm_warning_text);
        sfmRefocusIndicator = (IconicsImageView) findViewById(R.id.sfm_refocus_indicator);

        buttonOverlayEnable = (LinearLayout) findViewById(R.id.buttonEnableOverlay);
        buttonOverlayEnable.setOnClickListener(this);
        buttonOverlayDisable = (LinearLayout) findViewById(R.id.buttonDisableOverlay);
        buttonOverlayDisable.setOnClickListener(this);

        debugSecretButton = (Button) findViewById(R.id.debugSecretButton);
        debugSecretButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                debugVisuals = !debugVisuals;
                return true;
            }
        });

        drawPaint = new Paint();
        drawPaint.setColor(Color.parseColor("#666666"));
        drawPaint.setAntiAlias(true);

        painIsCentral = new Paint();
        painIsCentral.setColor(Color.parseColor("#00ff00"));
        painIsCentral.setAntiAlias(true);

        painWasCentral = new Paint();
        painWasCentral.setColor(Color.parseColor("#0000ff"));
        painWasCentral.setAntiAlias(true);

        // These parameter objects take the frame's current size, but every field that matters is
        // overwritten below with gravity, wrap-content and margins.
        FrameLayout.LayoutParams cameraAreaParams = new FrameLayout.LayoutParams(frameLayoutCameraPreview.getWidth(), frameLayoutCameraPreview.getHeight());
        FrameLayout.LayoutParams imageFrameLayoutParams = new FrameLayout.LayoutParams(frameLayoutCameraPreview.getWidth(), frameLayoutCameraPreview.getHeight());
        FrameLayout.LayoutParams buttonCameraCancelLayoutParams = new FrameLayout.LayoutParams(frameLayoutCameraPreview.getWidth(), frameLayoutCameraPreview.getHeight());
        FrameLayout.LayoutParams buttonCameraRotateLayoutParams = new FrameLayout.LayoutParams(frameLayoutCameraPreview.getWidth(), frameLayoutCameraPreview.getHeight());
        FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(frameLayoutCameraPreview.getWidth(), frameLayoutCameraPreview.getHeight());

        // The activity receives the holder's surface callbacks, which drive starting and stopping
        // the preview.
        surfaceHolder = cameraPreview.getHolder();
        surfaceHolder.addCallback(this);

        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Take Photo button layout
        cameraAreaParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        cameraAreaParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        cameraAreaParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        cameraAreaParams.setMargins(30, 30, 30, 50);

        // Create a ImageButton and add it to FrameLayout
        buttonCameraTakePhoto = new ImageButton(this);
        buttonCameraTakePhoto.setBackgroundResource(R.drawable.camera_button);
        buttonCameraTakePhoto.setLayoutParams(cameraAreaParams);
        // The button, and rotate if present, is disabled so a second tap cannot call takePicture
        // during capture; resetCamera enables both again.
        buttonCameraTakePhoto.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logBreadcrumb("Camera: take photo button pressed");
                SyncManager.getInstance().pauseAllForUI(300);
                instructionsHoldStill.setVisibility(View.VISIBLE);
                overlayImage.setVisibility(View.GONE);
                headToToeOverlay.setVisibility(View.GONE);
                v.setEnabled(false);
                if (buttonCameraRotate != null) {
                    buttonCameraRotate.setEnabled(false);
                }
                // The raw-image callback is null; only the shutter sound and the JPEG callback are
                // used.
                camera.takePicture(CameraActivity.this /* shutter callback */, null, CameraActivity.this /* picture callback */);
            }
        });

        // Cancel button
        buttonCameraCancelLayoutParams.gravity = Gravity.BOTTOM | Gravity.START;
        buttonCameraCancelLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        buttonCameraCancelLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        buttonCameraCancelLayoutParams.setMargins(30, 30, 30, 50);
        buttonCameraCancel = new ImageButton(this);
        buttonCameraCancel.setImageResource(R.drawable.camera_cancel_button);
        buttonCameraCancel.setBackground(null);
        buttonCameraCancel.setLayoutParams(buttonCameraCancelLayoutParams);
        buttonCameraCancel.setPadding(20, 20, 20, 20);
        buttonCameraCancel.setScaleType(ImageView.ScaleType.CENTER);

        buttonCameraCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logBreadcrumb("Camera: cancel button pressed");
                ActionLog.logAction(db, "photo_cancel_cancel_pressed", "checkin", getCheckinSyncToken());
                CameraActivity.this.cancelButtonPressed();
            }
        });

        // Rotate button
        buttonCameraRotateLayoutParams.gravity = Gravity.TOP | Gravity.END;
        buttonCameraRotateLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        buttonCameraRotateLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        buttonCameraRotateLayoutParams.setMargins(30, 30, 30, 30);

        // The rotate button exists only on devices with more than one camera, which is why every
        // use of it is null-checked.
        if (Camera.getNumberOfCameras() > 1) {
            // Device has more than one camera (i.e. front/rear facing cameras)
            buttonCameraRotate = new ImageButton(this);
            buttonCameraRotate.setImageResource(R.drawable.camera_rotate_button);
            buttonCameraRotate.setBackground(null);
            buttonCameraRotate.setLayoutParams(buttonCameraRotateLayoutParams);
            buttonCameraRotate.setPadding(20, 20, 20, 20);

            // Switches facing, stores the mirrored flag on the checkin, flips the overlay photo to
            // match, then reopens the camera and stops any SfM recording.
            buttonCameraRotate.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.logBreadcrumb("Camera: rotate button pressed");
                    SyncManager.getInstance().pauseAllForUI(300);
                    if (currentCameraID == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        currentCameraID = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    } else {
                        currentCameraID = Camera.CameraInfo.CAMERA_FACING_BACK;
                    }

                    db.updateCurrentCheckinPhotoMirrored(currentCameraID == Camera.CameraInfo.CAMERA_FACING_FRONT);
                    if (isPhotoMirrored()) {
                        overlayImage.setScaleX(-1.0f);
                    } else {
                        overlayImage.setScaleX(1.0f);
                    }
                    releaseCameraAndStopPreview();
                    resetCamera();
                    initializeSfm();
                }
            });
        }

        // Progress Bar
        progressBarLayoutParams.gravity = Gravity.CENTER;
        progressBarLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        progressBarLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;

        progressBar = new ProgressBar(this);
        progressBar.setLayoutParams(progressBarLayoutParams);
        progressBar.setScaleX(2);
        progressBar.setScaleY(2);
        progressBar.setVisibility(View.GONE);

        overlayImage = new ImageView(this);
        try {
            // The previous-photo overlay is offered only for a primary capture; for supporting
            // media overlayImageFile stays null and both toggle buttons are hidden.
            if (isPrimaryCapture) {
                overlayImageFile = Utils.getOverlayImageFile(Utils.currentUser.getID(), Utils.caseId, db);
            }
            if (overlayImageFile != null) {
                overlayImage.setVisibility(View.VISIBLE);
                buttonOverlayDisable.setVisibility(View.VISIBLE);
                buttonOverlayEnable.setVisibility(View.GONE);
                setOverlayImageBitmap();

            } else {
                overlayImage.setVisibility(View.GONE);
                buttonOverlayDisable.setVisibility(View.GONE);
                buttonOverlayEnable.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        FrameLayout.LayoutParams imagePreviewLayoutParams = new FrameLayout.LayoutParams(frameLayoutPicturePreview.getWidth(), frameLayoutPicturePreview.getHeight());
        FrameLayout.LayoutParams buttonCameraRetakeLayoutParams = new FrameLayout.LayoutParams(frameLayoutPicturePreview.getWidth(), frameLayoutPicturePreview.getHeight());
        FrameLayout.LayoutParams buttonCameraUsePhotoLayoutParams = new FrameLayout.LayoutParams(frameLayoutPicturePreview.getWidth(), frameLayoutPicturePreview.getHeight());

        // Retake button
        buttonCameraRetakeLayoutParams.gravity = Gravity.BOTTOM | Gravity.START;
        buttonCameraRetakeLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        buttonCameraRetakeLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        buttonCameraRetakeLayoutParams.setMargins(30, 30, 30, 50);
        buttonCameraRetake = new ImageButton(this);
        buttonCameraRetake.setImageResource(R.drawable.camera_retake_button);
        buttonCameraRetake.setBackground(null);
        buttonCameraRetake.setLayoutParams(buttonCameraRetakeLayoutParams);
        buttonCameraRetake.setPadding(20, 20, 20, 20);
        buttonCameraRetake.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logBreadcrumb("Camera: retake button pressed");
                retakePhoto();
            }
        });

        // Use Photo button
        buttonCameraUsePhotoLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;
        buttonCameraUsePhotoLayoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        buttonCameraUsePhotoLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        buttonCameraUsePhotoLayoutParams.setMargins(30, 30, 30, 50);
        buttonCameraUsePhoto = new ImageButton(this);
        buttonCameraUsePhoto.setImageResource(R.drawable.camera_use_photo_button);
        buttonCameraUsePhoto.setBackground(null);
        buttonCameraUsePhoto.setLayoutParams(buttonCameraUsePhotoLayoutParams);
        buttonCameraUsePhoto.setPadding(20, 20, 20, 20);
        // In the smart flow this button does nothing, since the picture must be traced and
        // submitted first.
        buttonCameraUsePhoto.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logBreadcrumb("Camera: use photo button pressed");
                if (!isSmartPhoto) {
                    transitionToNextActivity();
                }
                // NOTE: for smart photo use submit button
            }
        });

        imagePreviewLayoutParams.gravity = Gravity.CENTER | Gravity.FILL;
        imagePreviewLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        imagePreviewLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;

        // Main picture view that also takes the tracing strokes; displayPhoto recreates it if
        // retakePhoto or showSfmCapture have nulled it.
        cameraImageView = new SurfaceAreaImageView(this, null);
        cameraImageView.setTraceHelper(traceHelper);
        cameraImageView.setVisibility(View.VISIBLE);
        cameraImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cameraImageView.setAdjustViewBounds(false);
        cameraImageView.setPadding(0, 0, 0, 0);
        cameraImageView.setLayoutParams(imagePreviewLayoutParams);

        // The three overlays share the picture's layout and crop so their bitmaps line up with it;
        // addImageViews stacks them above the picture.
        calibrationStickerOverlayImageView = new ImageView(this, null);
        calibrationStickerOverlayImageView.setVisibility(View.VISIBLE);
        calibrationStickerOverlayImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        calibrationStickerOverlayImageView.setAdjustViewBounds(false);
        calibrationStickerOverlayImageView.setPadding(0, 0, 0, 0);
        calibrationStickerOverlayImageView.setLayoutParams(imagePreviewLayoutParams);

        annotationsOverlayImageView = new ImageView(this, null);
        annotationsOverlayImageView.setVisibility(View.VISIBLE);
        annotationsOverlayImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        annotationsOverlayImageView.setAdjustViewBounds(false);
        annotationsOverlayImageView.setPadding(0, 0, 0, 0);
        annotationsOverlayImageView.setLayoutParams(imagePreviewLayoutParams);

        boundedBoxOverlayImageView = new ImageView(this, null);
        boundedBoxOverlayImageView.setVisibility(View.VISIBLE);
        boundedBoxOverlayImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        boundedBoxOverlayImageView.setAdjustViewBounds(false);
        boundedBoxOverlayImageView.setPadding(0, 0, 0, 0);
        boundedBoxOverlayImageView.setLayoutParams(imagePreviewLayoutParams);

        // Retrace button
        buttonCameraRetrace = new ImageButton(this);
        buttonCameraRetrace.setImageResource(R.drawable.camera_retrace_button);
        buttonCameraRetrace.setBackground(null);
        // Retrace reuses the retake button's parameters (bottom left) and submit those of use
        // photo (bottom right), since they replace those buttons on screen.
        buttonCameraRetrace.setLayoutParams(buttonCameraRetakeLayoutParams);
        buttonCameraRetrace.setPadding(20, 20, 20, 20);
        buttonCameraRetrace.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logBreadcrumb("Camera: retrace button pressed");
                retrace();
            }
        });

        // Submit button
        buttonCameraSubmit = new ImageButton(this);
        buttonCameraSubmit.setImageResource(R.drawable.camera_submit_button);
        buttonCameraSubmit.setBackground(null);
        buttonCameraSubmit.setLayoutParams(buttonCameraUsePhotoLayoutParams);
        buttonCameraSubmit.setPadding(20, 20, 20, 20);
        buttonCameraSubmit.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logBreadcrumb("Camera: submit button pressed");
                // The first press in the smart flow starts the calculation; after
                // receiveMeasurements sets calculationComplete, the next press moves on.
                if (!isSmartPhoto || calculationComplete) {
                    transitionToNextActivity();
                } else {
                    computeMeasurements();
                }
            }
        });

        // Capture progress indicator
        cameraAreaParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        cameraAreaParams.height = 150;
        cameraAreaParams.width = 150;
        cameraAreaParams.setMargins(30, 30, 30, 50);

        imageFrameLayoutParams.gravity = Gravity.CENTER;
        // The progress ring is a square of 40% of screen width: 432 px on a 1080 px wide screen.
        imageFrameLayoutParams.height = (int) (0.4 * screenResolution.widthPixels);
        imageFrameLayoutParams.width = imageFrameLayoutParams.height;
        captureProgressIndicatorContainer = new ImageView(this);
        captureProgressIndicatorContainer.setLayoutParams(imageFrameLayoutParams);

        tvWoundArea = (TextView) findViewById(R.id.tv_wound_area);
        tvWoundArea.setTypeface(Utils.getFont(this));

        ivCameraInstructions = (ImageView) findViewById(R.id.iv_camera_instructions);
        ivCameraInstructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCameraInstructions(v);
            }
        });

        createAnnotateButton();
        createClearAnnotationsButton();
        initSmartInstructionViews();
        // must init picture and camera at the end.
        frameLayoutPicturePreview.setVisibility(View.GONE);
        frameLayoutCameraPreview.setVisibility(View.VISIBLE);
        initPhotoAndCamera();
    }

    /**
     * Returns from a finished or partial trace to a fresh trace: clears stored points,
     * measurements, annotations, bounding box and labels, and swaps retrace and submit back for
     * retake.
     */
    private void retrace() {
        surfaceAreaTracePoints.clear();
        calculationComplete = false;
        if (cameraImageView != null) {
            // The view's own completion flag is cleared too; otherwise it would keep refusing new
            // strokes.
            cameraImageView.tracingComplete = false;
        }
        clearMeasurements();
        clearAnnotations();
        clearTrace();
        clearBoundedBox();
        llTraceInstructions.setVisibility(View.VISIBLE);
        showSmartPhotoModeSwitchButton();
        removeAnnotationButtons();
        removeRetraceSubmitAddRetakeButtons();
    }

    private void clearTrace() {
        surfaceAreaTracePoints.clear();
        db.clearCurrentCheckinTracePoints();
        if (cameraImageView != null) {
            // Manual mode, or smart trace turned off in preferences, starts at the manual step;
            // otherwise at smart step 1.
            if (traceHelper.isManualTrace() || !Utils.preferences.isSmartTraceEnabled()) {
                goToManualTraceStep();
            } else {
                goToSmartTraceStep1();
            }
        }
    }

    private void clearMeasurements() {
        tvWoundArea.setVisibility(View.GONE);
    }

    private void createAnnotateButton() {
        buttonAnnotate = createButtonWithIcon(Gravity.END, getString(R.string.annotate), R.drawable.ic_mode_edit_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The annotation result is handled in onActivityResult, which appends it and
                // redraws the overlay.
                startActivityForResult(new Intent(CameraActivity.this, AnnotationActivity.class), REQUEST_CODE_ANNOTATION);
                overridePendingTransition(R.anim.fade_in, R.anim.none);
            }
        });
    }

    private void createClearAnnotationsButton() {
        buttonClearAnnotations = createButtonWithIcon(Gravity.START, getString(R.string.clear_annotations), R.drawable.ic_remove_circle_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAnnotations();
            }
        });
    }

    /**
     * Builds a top-aligned icon button with the given horizontal gravity; addAnnotationButtons
     * later moves it under the measurement text through its top margin.
     */
    private ShadowButton createButtonWithIcon(int gravity, String text, int iconRes, View.OnClickListener onClickListener) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(frameLayoutPicturePreview.getWidth(), frameLayoutPicturePreview.getHeight());
        layoutParams.gravity = gravity | Gravity.TOP;
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        ShadowButton button = new ShadowButton(this);
        button.setLayoutParams(layoutParams);
        button.setButtonText(text);
        button.setIconRes(iconRes);
        button.setOnClickListener(onClickListener);
        return button;
    }

    private void initSmartInstructionViews() {
        llTraceInstructions = (LinearLayout) findViewById(R.id.ll_trace_instructions);
        llHelp = (LinearLayout) findViewById(R.id.ll_help);
        tvTraceInstructions = (TextView) findViewById(R.id.tv_trace_instructions);
        btnSmartTrace = (ShadowButton) findViewById(R.id.btn_smart_trace);
        btnManualTrace = (ShadowButton) findViewById(R.id.btn_manual_trace);

        llHelp.setOnClickListener(this);
        btnSmartTrace.setOnClickListener(this);
        btnManualTrace.setOnClickListener(this);

        // mode switch buttons start hidden when smart trace is enabled
        if (Utils.preferences.isSmartTraceEnabled()) hideSmartPhotoModeSwitchButton();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new annotation is added to the list already stored for the photo, not replacing it,
        // and then all of them are redrawn.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_ANNOTATION) {
            final Annotation annotation = data.getParcelableExtra("annotation");
            List<Annotation> annotations = db.getCurrentCheckinPhotoMediaAnnotations();
            annotations.add(annotation);
            db.updateCurrentCheckinPhotoMedaAnnotations(annotations);
            drawAnnotations();
        }
        // 1003 is the request code used when the media edit screen is started from
        // transitionToNextActivity; it either asks for a retake or returns the description.
        if (resultCode == RESULT_OK && requestCode == 1003) {
            if (data.getBooleanExtra("retake_photo_pressed", false)) {
                retakePhoto();
            } else {
                String description = data.getStringExtra("primary_photo_description");
                db.updatePhotoMediaDescription(description);
                toQuestionActivity();
            }
        }
    }

    private void goToNextSmartTraceStep() {
        SyncManager.getInstance().pauseAllForUI(300);
        // STEP_1 leads to STEP_2 and STEP_2 to STEP_3; any other step, including manual trace, is
        // left unchanged.
        switch (traceHelper.getSmartTraceStep()) {
            case STEP_1:
                goToSmartTraceStep2();
                break;
            case STEP_2:
                goToSmartTraceStep3();
        }
    }

    /**
     * The manual step clears the canvas; goToSmartTraceStep2 keeps the existing strokes because
     * the background strokes are added to the foreground ones.
     */
    private void goToManualTraceStep() {
        traceHelper.setSmartTraceStep(SmartTraceStep.MANUAL_TRACE);
        showSmartPhotoInstruction();
        cameraImageView.tracingComplete = false;
        cameraImageView.setViewAccordingToStep();
        cameraImageView.clear();
    }

    private void goToSmartTraceStep1() {
        SyncManager.getInstance().pauseAllForUI(300);
        traceHelper.setSmartTraceStep(SmartTraceStep.STEP_1);
        showSmartPhotoInstruction();
        cameraImageView.tracingComplete = false;
        cameraImageView.setViewAccordingToStep();
        cameraImageView.clear();
    }

    private void goToSmartTraceStep2() {
        traceHelper.setSmartTraceStep(SmartTraceStep.STEP_2);
        showSmartPhotoInstruction();
        cameraImageView.tracingComplete = false;
        cameraImageView.setViewAccordingToStep();
    }

    /**
     * The last smart step hides the mode switch and starts segmentation of the image from the two
     * sets of strokes.
     */
    private void goToSmartTraceStep3() {
        hideSmartPhotoModeSwitchButton();
        traceHelper.setSmartTraceStep(SmartTraceStep.STEP_3);
        showSmartPhotoInstruction();
        cameraImageView.setViewAccordingToStep();
        segment();
    }

    /**
     * Prepares and starts GrabCut segmentation. The mask starts at 127 everywhere, foreground
     * strokes are drawn as 255 and background strokes as 0, then image and mask are shrunk to 640
     * px height and passed to an AutoTraceAsyncTask, whose outline comes back through
     * autoTraceDone or autoTraceFailed.
     */
    private void segment() {
        Bitmap bm = HomeActivity.bitMapPhoto;
        Mat image = new Mat();
        Bitmap tmp = bm.copy(Bitmap.Config.ARGB_8888, true);
        Utils.bitmapToMat(tmp, image);
        tmp.recycle();
        Imgproc.cvtColor(image, image, Imgproc.COLOR_RGBA2RGB);

        Mat mask = new Mat(image.rows(), image.cols(), CvType.CV_8UC1);
        mask.setTo(new Scalar(127.0));


        // Stroke thickness scales with image height in integer arithmetic: a 4036 px tall image
        // gives 16, a 3024 px one gives 48384 / 4036 = 11.
        int line_size = 16 * bm.getHeight() / 4036;
        // A (-1, -1) sentinel makes the first point only start the polyline; each later point
        // draws a segment from the one before it.
        TimedPoint tp1 = new TimedPoint(-1, -1);
        TimedPoint tp2;
        for (TimedPoint tp: cameraImageView.getImagePointsForeground()) {
            tp2 = tp;
            if (tp1.x != -1) {
                Imgproc.line(mask, new org.opencv.core.Point(tp1.x, tp1.y), new org.opencv.core.Point(tp2.x, tp2.y), new Scalar(255.0), line_size, 8, 0);
            }
            tp1 = tp2;
        }

        tp1 = new TimedPoint(-1, -1);
        for (TimedPoint tp: cameraImageView.getImagePointsBackground()) {
            tp2 = tp;
            if (tp1.x != -1) {
                Imgproc.line(mask, new org.opencv.core.Point(tp1.x, tp1.y), new org.opencv.core.Point(tp2.x, tp2.y), new Scalar(0.0), line_size, 8, 0);
            }
            tp1 = tp2;
        }

        Bitmap saved_mask = Bitmap.createBitmap(mask.cols(), mask.rows(), Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(mask, saved_mask);
        saved_mask.recycle();

        // Scale that brings the height to 640 px; for 3024x4032 it is about 0.159, giving about
        // 480x640. It is stored on the view so results can be mapped back to image pixels.
        float scale = 640f / bm.getHeight();
        cameraImageView.imageToSegmentationScale = scale;

        Imgproc.resize(image, image, new Size(image.cols() * scale, image.rows() * scale));
        Imgproc.resize(mask, mask, new Size(mask.cols() * scale, mask.rows() * scale));

        Mat output = new Mat(image.rows(), image.cols(), CvType.CV_8UC1);
        Bitmap debug = Bitmap.createBitmap(output.cols(), output.rows(), Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(output, debug);
        debug.recycle();

        Mat dummyMask1 = new Mat(image.rows(), image.cols(), CvType.CV_8UC3);
        Bitmap dummyMaskBitmap = Bitmap.createBitmap(dummyMask1.cols(), dummyMask1.rows(), Bitmap.Config.ARGB_8888);
        org.opencv.android.Utils.matToBitmap(dummyMask1, dummyMaskBitmap);
        dummyMaskBitmap.recycle();

        showAutoTraceProgressDialog();
        AutoTraceAsyncTask asyncTask = new AutoTraceAsyncTask(
            "grabcut",
            image, mask, output, dummyMask1, output, cameraImageView.getImagePointsForeground(), this, scale, traceHelper
        );
        asyncTask.execute();
    }


    /**
     * Shows the previous photo at 35% opacity over the preview, mirrored to match the current
     * camera; the file is decrypted and loaded through Glide, and any failure is logged with the
     * overlay left empty.
     */
    private void setOverlayImageBitmap() {
        FrameLayout.LayoutParams overlayImageParams = new FrameLayout.LayoutParams(frameLayoutCameraPreview.getWidth(), frameLayoutCameraPreview.getHeight());
        overlayImageParams.gravity = Gravity.CENTER | Gravity.FILL;
        overlayImageParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
        overlayImageParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        overlayImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        overlayImage.setAlpha(0.35f);
        overlayImage.setPadding(0, 0, 0, 0);
        overlayImage.setAdjustViewBounds(false);
        overlayImage.setLayoutParams(overlayImageParams);

        if (isPhotoMirrored()) {
            overlayImage.setScaleX(-1.0f);
        } else {
            overlayImage.setScaleX(1.0f);
        }
        try {
            byte[] overlayImageBytes = Utils.decryptFile(overlayImageFile);
            Glide.with(this)
                    .asBitmap()
                    .load(overlayImageBytes)
                    .into(overlayImage);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CameraActivity", "setOverlayImageBitmap error: ", e);
        }
    }

    /**
     * Replaces the checkin's pre-form response for the surface area field with the area and the
     * sticker position. Three coordinates {12.3456, 7.8, 3.0} become "[[12.35,7.80],3.00]"; with
     * the restored marker array the position string stays null.
     */
    private void saveMeasurementsPreFormResponse(double surfaceArea) {
        String calibrationStickerPositionsStr = null;
        DecimalFormat df = new DecimalFormat("#0.00");
        if (calibrationStickerCoordinates != calibrationStickerCoordinatesRestoredDummyValue) {
            calibrationStickerPositionsStr = "[[" +
                    df.format(calibrationStickerCoordinates[0]) + "," +
                    df.format(calibrationStickerCoordinates[1]) + "]," +
                    df.format(calibrationStickerCoordinates[2]) + "]";
        }
        // Clearing first ensures only one pre-form response exists for the checkin.
        db.clearCurrentCheckinPreFormResponse();
        FormFieldResponse fieldResponse = new FormFieldResponse(surfaceAreaField, String.valueOf(surfaceArea), calibrationStickerPositionsStr);
        db.insertCurrentCheckinPreFormFieldResponse(fieldResponse);
    }

    /**
     * Each add and remove checks membership first, so the method can run whatever buttons are
     * currently shown.
     */
    private void removeRetraceSubmitAddRetakeButtons() {
        if (frameLayoutPicturePreview.indexOfChild(buttonCameraRetrace) != -1)
            frameLayoutPicturePreview.removeView(buttonCameraRetrace);
        if (frameLayoutPicturePreview.indexOfChild(buttonCameraSubmit) != -1)
            frameLayoutPicturePreview.removeView(buttonCameraSubmit);
        if (frameLayoutPicturePreview.indexOfChild(buttonCameraRetake) == -1)
            frameLayoutPicturePreview.addView(buttonCameraRetake);
    }

    private void showRetraceSubmitButtons() {
        // Submit may have been hidden by showSfmCapture; making it visible matters when it is
        // already attached.
        buttonCameraSubmit.setVisibility(View.VISIBLE);
        if (frameLayoutPicturePreview.indexOfChild(buttonCameraRetake) != -1)
            frameLayoutPicturePreview.removeView(buttonCameraRetake);
        if (frameLayoutPicturePreview.indexOfChild(buttonCameraRetrace) == -1) {
            frameLayoutPicturePreview.addView(buttonCameraRetrace);
            buttonCameraRetrace.requestLayout();
        }
        if (frameLayoutPicturePreview.indexOfChild(buttonCameraSubmit) == -1) {
            frameLayoutPicturePreview.addView(buttonCameraSubmit);
            buttonCameraSubmit.requestLayout();
        }
    }

    /**
     * Resets everything for a new picture: clears the trace, returns the UI to the camera, cancels
     * server analysis for chessboard smart photos, reopens the camera, deletes the primary photo
     * media and the file, drops the picture view and lets the photo processor wind down.
     */
    private void retakePhoto() {
        SyncManager.getInstance().pauseAllForUI(300);
        retrace();
        calculationComplete = false;
        progressBar.setVisibility(View.GONE);
        frameLayoutCameraPreview.setVisibility(View.VISIBLE);
        frameLayoutPicturePreview.setVisibility(View.GONE);
        hideSmartPhotoModeSwitchButton();
        llTraceInstructions.setVisibility(View.GONE);
        ivCameraInstructions.setVisibility(View.VISIBLE);
        buttonCameraTakePhoto.setVisibility(View.VISIBLE);
        if (buttonCameraRotate != null) {
            buttonCameraRotate.setVisibility(View.VISIBLE);
        }
        buttonCameraCancel.setVisibility(View.VISIBLE);
        overlayImage.setVisibility(View.VISIBLE);
        if (overlayImageFile != null) {
            buttonOverlayDisable.setVisibility(View.VISIBLE);
            buttonOverlayEnable.setVisibility(View.GONE);
        }
        if (isHeadToeOverlayEnabled()) {
            headToToeOverlay.setVisibility(View.VISIBLE);
        }
        captureProgressIndicatorContainer.setVisibility(View.GONE);
        hideSfmWarning();
        cameraCanvas.setVisibility(View.GONE);

        if (isSmartPhoto && isCalibrationChessboard) {
            cancelPhotoAnalysis();
        }
        if (isCalibrationChessboard) {
            // For chessboard captures a new sync token is generated so the next upload and its
            // analysis are kept apart from the abandoned one.
            db.updateCurrentCheckinSyncToken();
            ActionLog.logAction(db, "smart_photo_reset", "checkin", getCheckinSyncToken());
        } else {
            ActionLog.logAction(db, "normal_photo_reset", "checkin", getCheckinSyncToken());
        }
        // The shared bitmap is cleared so later steps do not trace or annotate the discarded
        // picture.
        HomeActivity.bitMapPhoto = null;

        resetCamera();
        initializeSfm();
        if (isPrimaryCapture) {
            if (questionSet.isPrimaryPhotoLabelEnabled()) {
                // The typed description is kept and later passed to
                // createOrUpdateCurrentCheckinPhotoMedia so the new photo media gets it back.
                primaryPhotoDescription = db.getCurrentCheckinPhotoMedia().getDescriptionText();
            }
            db.deleteCurrentCheckinPhotoMedia();
        }
        if (imageFile != null && imageFile.exists()) {
            // imageFile is cleared only when deletion succeeds.
            if (imageFile.delete()) imageFile = null;
        }

        if (isSmartPhoto && cameraImageView != null ) cameraImageView.clear();

        frameLayoutPicturePreview.removeView(cameraImageView);
        cameraImageView = null;
        hasShownBlurAlert = false;
        hasShownTraceWoundAlert = false;
        finishProcessingAndUnmarkNotified();

        localImageFilename = null;
    }

    /**
     * Stops the photo processor and, on a separate thread, polls it every 250 ms until it reports
     * finished or 30 s pass (at most about 120 polls), then clears the abort flag so a later
     * capture can show its own dialog. An interrupt ends the wait early and still clears the flag.
     */
    private void finishProcessingAndUnmarkNotified() {
        if (null != photoProcessor) {
            // complete photo processing, quit the thread, unmark notifiers
            photoProcessor.shutdown();
            if (photoProcessingThread != null) {
                photoProcessingThread.interrupt();
            }
            // The processor is captured in a final local because the static field can be replaced
            // by a new capture while the waiter runs.
            final PhotoProcessor processor = photoProcessor;
            StoppableRunnable waiter = new StoppableRunnable(){
                @Override
                public void run() {
                    long startMs = System.currentTimeMillis();
                    long nowMs = startMs;
                    while (!processor.isFinished() && (nowMs - startMs) < 30000) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                        nowMs = System.currentTimeMillis();
                    }
                    mSfmAbortNotified.set(false);
                }
            };
            new Thread(waiter).start();
        }
    }

    /**
     * Tells the server to stop analysing photos for the current sync token with a form POST
     * carrying the auth token; an encoding failure only logs.
     */
    private void cancelPhotoAnalysis() {
        String url = "https://backend.example/api/v3/photo_analysis/" + getCheckinSyncToken() + "/cancel";
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("auth_token", Utils.authToken));
        try {
            UrlEncodedFormEntity postData = new UrlEncodedFormEntity(params);
            HealoAsyncTask asyncTask = new HealoAsyncTask(postData, 1);
            asyncTask.execute(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both stored scheduled camera actions are cleared so a later resume does not replay them. A
     * primary capture deletes its photo media and goes back to PhotoActivity; a supporting capture
     * just goes back.
     */
    private void cancelButtonPressed() {
        // Clear possible stored scheduled actions
        RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "checkin_camera_smart_photo");
        RealmUtils.clearScheduledToProcess(Utils.currentUser.getID(), "checkin_camera_normal_photo");
        if (isPrimaryCapture) {
            ActionLog.logAction(db, "photo_cancel_pressed", "checkin", getCheckinSyncToken());
            SyncManager.getInstance().pauseAllForUI(10);
            db.deleteCurrentCheckinPhotoMedia();
            toPhotoActivity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The camera is released before starting the next screen so it is free when that screen needs
     * it.
     */
    private void toPhotoActivity() {
        releaseCameraAndStopPreview();
        cameraActivity = null;
        startActivity(PhotoActivity.getLaunchIntent(this));
        overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
        finish();
    }

    /**
     * Errors from stopping the preview are ignored so release still happens. The preview view is
     * removed so showCamera later re-adds it at index 0, beneath the overlays and buttons.
     */
    private void releaseCameraAndStopPreview() {
        if (camera != null) {
            try {
                stopPreview();
            } catch (Exception e) {
            }
            camera.setPreviewCallback(null);
            camera.release();
            setCamera(null);
            frameLayoutCameraPreview.removeView(cameraPreview);
        }
    }

    /**
     * On failure it reports a warning, shows a toast, finishes the activity and returns null, so
     * callers must expect null.
     */
    private Camera getCameraInstance(int cameraFacing) {
        Camera myCamera = null;
        try {
            myCamera = Camera.open(cameraFacing);    // attempt to get a Camera instance
        } catch (Exception e) {
            Bugsnag.notify(e, Severity.WARNING);
            Log.e("CameraActivity", "Error getting camera: " + e.getMessage());
            Utils.showToast(
                    CameraActivity.this,
                    "Unable to start camera.",
                    getLayoutInflater().inflate(
                            R.layout.toast_layout,
                            (ViewGroup) findViewById(R.id.toast_layout_root)
                    )
            );
            finish();
            overridePendingTransition(R.anim.slider_in_left, R.anim.slider_out_right);
        }
        return myCamera;
    }

    /**
     * Switches the camera screen into SfM capture: hides capture controls and overlays, builds the
     * circular progress drawable shown while scanning, clears the abort flag and starts recording.
     * Parameters are reapplied after recording starts because setCameraParameters checks
     * isRecording, and exposure and white balance are locked so frames stay comparable.
     */
    private void showSfmCapture() {
        sfmInstructionsContainer.setVisibility(View.VISIBLE);
        ivCameraInstructions.setVisibility(View.GONE);
        sfmTipReset();
        progressBar.setVisibility(View.GONE);
        frameLayoutCameraPreview.setVisibility(View.VISIBLE);
        frameLayoutPicturePreview.setVisibility(View.GONE);
        buttonCameraSubmit.setVisibility(View.GONE);
        buttonCameraTakePhoto.setVisibility(View.GONE);
        if (buttonCameraRotate != null) {
            buttonCameraRotate.setVisibility(View.GONE);
        }
        buttonCameraCancel.setVisibility(View.GONE);
        overlayImage.setVisibility(View.GONE);
        buttonOverlayDisable.setVisibility(View.GONE);
        buttonOverlayEnable.setVisibility(View.GONE);
        headToToeOverlay.setVisibility(View.GONE);
        frameLayoutPicturePreview.removeView(cameraImageView);
        cameraImageView = null;
        captureProgressIndicator = new CircularProgressDrawable.Builder()
                .setRingWidth(30)
                .setOutlineColor(getResources().getColor(android.R.color.darker_gray))
                .setRingColor(getResources().getColor(R.color.healotheme_color))
                .setCenterColor(getResources().getColor(R.color.healotheme_blue))
                .setInnerCircleScale(0.0f)
                .create();
        captureProgressIndicatorContainer.setImageDrawable(captureProgressIndicator);
        captureProgressIndicatorContainer.setVisibility(View.VISIBLE);
        mSfmAbortNotified.set(false);
        startRecording();
        setCameraParameters(camera);
        Camera.Parameters params = camera.getParameters();
        params.setAutoWhiteBalanceLock(true);
        params.setAutoExposureLock(true);
        camera.setParameters(params);
    }

    // for logging
    public void logAction(String action, String category, String label) {
        ActionLog.logAction(db, action, category, label);
    }

    @Override
    public void onClick(View v) {
        // The inflated views share this listener: tutorial taps dismiss it, the overlay buttons
        // toggle the previous photo, the trace buttons switch mode and restart at the first step
        // of that mode, and help opens the step's video.
        switch (v.getId()) {
            case R.id.sfm_tutorial:
            case R.id.sfm_tutorial_dismiss_button:
                hideSfmTutorial();
                break;
            case R.id.buttonDisableOverlay:
                overlayImage.setVisibility(View.GONE);
                buttonOverlayDisable.setVisibility(View.GONE);
                buttonOverlayEnable.setVisibility(View.VISIBLE);
                break;
            case R.id.buttonEnableOverlay:
                overlayImage.setVisibility(View.VISIBLE);
                buttonOverlayEnable.setVisibility(View.GONE);
                buttonOverlayDisable.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_smart_trace:
                traceHelper.setManualTrace(false);
                showSmartPhotoModeSwitchButton();
                goToSmartTraceStep1();
                break;
            case R.id.btn_manual_trace:
                traceHelper.setManualTrace(true);
                showSmartPhotoModeSwitchButton();
                goToManualTraceStep();
                break;
            case R.id.ll_help:
                showVideoInstructions();
                break;
        }
    }

    private void showVideoInstructions() {
        // The dialog takes the current step so it can show the matching instructions.
        DialogTraceVideoInstructions dialog = DialogTraceVideoInstructions.getInstance(traceHelper.getSmartTraceStep());
        dialog.show(getFragmentManager(), DialogTraceVideoInstructions.TAG);
    }

    public void showCameraInstructions(View v) {
        CameraInstructionsDialogFragment dialog = CameraInstructionsDialogFragment.getInstance();
        dialog.show(getFragmentManager(), CameraInstructionsDialogFragment.TAG);
    }

    /**
     * Sends the trace for measurement: releases the camera, opens the progress dialog, saves the
     * segmented points to the checkin, converts them into an n-by-2 array of x and y and runs
     * SfmCalculationAsyncTask on the thread pool. The final updateUploadProgress moves straight to
     * the calculation phase if the upload already finished.
     */
    private void computeMeasurements() {
        calculationComplete = false;
        releaseCameraAndStopPreview();

        startUploadProgress();

        surfaceAreaTracePoints.addAll(cameraImageView.getImagePointsSegmented());
        db.updateCurrentCheckinTracePoints(surfaceAreaTracePoints);

        List<TimedPoint> segmentedPoints = cameraImageView.getImagePointsSegmented();
        double[][] allTracePoints = new double[segmentedPoints.size()][2];
        for (int i = 0; i < segmentedPoints.size(); i++) {
            allTracePoints[i][0] = (double) segmentedPoints.get(i).x *
                    1.0 - 0.0;
            allTracePoints[i][1] = (double) segmentedPoints.get(i).y *
                    1.0 - 0.0;

        }
        sfmCalculationTask = new SfmCalculationAsyncTask(
                Utils.caseId,
                getCheckinSyncToken(),
                allTracePoints,
                this,
                this
        );
        sfmCalculationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        updateUploadProgress();
    }

    /**
     * Called with the calculated results: stores them on the checkin, keeps them in fields, marks
     * the calculation complete and writes the surface area form response.
     */
    public void receiveMeasurements(double length, double width, double area) {
        db.updateCurrentCheckinMeasurements(
                length,
                width,
                null,
                area
        );
        longestLength = length;
        longestWidth = width;
        surfaceArea = area;
        calculationComplete = true;
        saveMeasurementsPreFormResponse(area);
    }

    /**
     * Dismisses the progress dialog, stops the timeout and shows the results. When the measurement
     * text was hidden, annotation buttons are positioned only after it has laid out with a real
     * height, since addAnnotationButtons places them under it.
     */
    public void showMeasurementResults() {
        if (measurementLoadingModal != null) {
            try {
                measurementLoadingModal.dismiss();
            } catch (Exception e) {
                Bugsnag.notify(e, Severity.WARNING);
            }
        }
        cancelCalculationTimer();
        if (tvWoundArea.getVisibility() == View.GONE) {
            measurementsViewLayoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (tvWoundArea.getHeight() > 0) {
                        tvWoundArea.removeOnLayoutChangeListener(measurementsViewLayoutListener);
                        addAnnotationButtons();
                    }
                }
            };
            tvWoundArea.addOnLayoutChangeListener(measurementsViewLayoutListener);
            tvWoundArea.setVisibility(View.VISIBLE);
        } else {
            addAnnotationButtons();
        }
        showMeasurementText();
        drawBoundedBox();
        buttonCameraSubmit.setVisibility(View.VISIBLE);
        llTraceInstructions.setVisibility(View.GONE);
        hideSmartPhotoModeSwitchButton();
        cameraImageView.disableTracing();
    }

    private void showMeasurementText() {
        DecimalFormat df = new DecimalFormat("#0.0");
        // With area 12.345, length 5.0 and width 3.26 the text reads "Surface Area: 12.3cm² (5.0cm
        // x 3.3cm)", the superscript coming from the HTML sup tag.
        String measurementDetails = "Surface Area: " + df.format(surfaceArea) + "cm<sup>2</sup> (" +
                df.format(longestLength) + "cm x " + df.format(longestWidth) + "cm)";
        tvWoundArea.setVisibility(View.VISIBLE);
        tvWoundArea.setText(Html.fromHtml(measurementDetails));
    }

    /**
     * Offers to abort, which goes through cancelButtonPressed, or to continue as an ordinary
     * photo, which drops the surface area field and the smart flag before moving on.
     */
    public void sfmFailed() {
        measurementLoadingModal.dismiss();
        cancelCalculationTimer();
        DialogUtils.showMeasurementsUnavailableDialog(this,
                new DialogNotify.NotifyCallBack() {
                    @Override
                    public void btnLeftCallBack() {
                        ActionLog.logAction(db, "photo_cancel_sfm_failed_abort", "checkin", getCheckinSyncToken());
                        cancelButtonPressed();
                    }

                    @Override
                    public void btnRightCallBack() {
                        surfaceAreaField = null;
                        isSmartPhoto = false;
                        transitionToNextActivity();
                    }
                }
        );
    }

    public void hideSfmTooltip() {
        sfmInstructionsContainer.setVisibility(View.GONE);
    }

    private void toQuestionActivity() {
        // The image is encrypted in the background before the checkin form opens.
        Utils.encryptImageInBackground(this, db, isSmartPhoto);
        Utils.startCheckinForm(this, questionSet.getForm(), AdditionalCommentsActivity.class, true);
    }

    /**
     * Chooses the next screen. A primary non-smart photo first gets an empty surface area response
     * so the form has an entry. With supporting media enabled a primary photo opens the supporting
     * media screen and a supporting photo returns its result; otherwise the photo label setting
     * decides between the media edit screen and the form.
     */
    private void transitionToNextActivity() {
        if (!isSmartPhoto && isPrimaryCapture) {
            db.clearCurrentCheckinPreFormResponse();
            FormField surfaceAreaField = questionSet.getForm().getSurfaceAreaField();
            if (surfaceAreaField != null) {
                FormFieldResponse encodedResponse = surfaceAreaField.createEmptyResponse();
                db.insertCurrentCheckinPreFormFieldResponse(encodedResponse);
            }
        }

        if (Utils.preferences.isSupportingMediaEnabled()) {
            if (isPrimaryCapture) {
                Utils.encryptImageInBackground(this, db, isSmartPhoto);
                if (questionSet.isPrimaryPhotoLabelEnabled()) {
                    startActivity(SupportingMediaActivity.getLaunchIntent(this, true));
                } else {
                    startActivity(SupportingMediaActivity.getLaunchIntent(this));
                }
            } else {
                encryptSupportingMedia();
                if (mediaForEdit != null) {
                    returnEditedSupportingMediaResult();
                } else {
                    returnSupportingMediaResult();
                }
            }
        } else {
            if (questionSet.isPrimaryPhotoLabelEnabled()) {
                Utils.encryptImageInBackground(this, db, isSmartPhoto);
                Intent intent = SupportingMediaEditActivity.getLaunchIntent(this, db.getCurrentCheckinPhotoMedia().convertPhotoMediaToMedia(), true);
                startActivityForResult(intent, 1003);
            } else {
                toQuestionActivity();
            }
        }
    }

    /**
     * Points the edited media at the new file and returns it, so the caller can replace its entry.
     */
    private void returnEditedSupportingMediaResult() {
        this.mediaForEdit.setFilePath(imageFile.getAbsolutePath());
        Intent returnIntent = new Intent();
        returnIntent.putExtra(BUNDLE_MEDIA_FOR_EDIT, mediaForEdit);
        setResult(RESULT_OK, returnIntent);
        finish();
        overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
    }

    private void returnSupportingMediaResult() {
        db.insertMedia(createSupportingMedia(imageFile.getAbsolutePath()));
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.slider_in_right, R.anim.slider_out_left);
    }


    /**
     * A new supporting media record keyed by the current time in milliseconds; it is marked
     * neither synced nor ready to sync.
     */
    private Media createSupportingMedia(String path) {
        Media media = new Media();
        media.setId(System.currentTimeMillis());
        media.setFilePath(path);
        media.setUserId(Utils.currentUser.getID());
        media.setCheckinSyncToken(getCheckinSyncToken());
        media.setCaseId(Utils.caseId);
        media.setType(Media.MediaType.PHOTO);
        media.setDescriptionText("");
        media.generateSyncToken();
        media.setIsSynced(false);
        media.setIsReadyToSync(false);
        media.setIsPrimary(isPrimaryCapture);
        media.setDate(System.currentTimeMillis());
        return media;
    }

    private File getOutputMediaFile(String imageFilename) {
        // Pictures are stored in a per-case folder for the current user.
        File mediaStorageDir = FileUtils.createCaseImageFolder(Utils.caseId, Utils.currentUser.getID());
        File mediaFile = new File(mediaStorageDir, imageFilename);
        return mediaFile;
    }

    private void initializeSfm() {
        stopRecording();
    }

    /**
     * Stops frame collection and cancels the capture timeout; nulling the timer makes a pending
     * onFinish do nothing.
     */
    private void stopRecording() {
        if (previewProcessor != null) {
            previewProcessor.stopRecording();
        }
        if (sfmCaptureTimer != null) sfmCaptureTimer.cancel();
        sfmCaptureTimer = null;
    }

    /**
     * Called when the 20 s capture window runs out: stops capture and, if no other abort dialog
     * was shown, offers to continue as an ordinary photo or to retake.
     */
    private void timeoutRecording() {
        stopRecording();
        hideSfmWarning();
        if (measurementLoadingModal != null) measurementLoadingModal.dismiss();
        if (mSfmAbortNotified.getAndSet(true)) return;

        DialogUtils.showGeometricCalibrationDialog(this,
                new DialogNotify.NotifyCallBack() {
                    @Override
                    public void btnLeftCallBack() {
                        cancelPhotoAnalysis();
                        isSmartPhoto = false;
                        transitionToNextActivity();
                    }

                    @Override
                    public void btnRightCallBack() {
                        hasShownSurfaceAreaAlert = false;
                        retakePhoto();
                    }
                }
        );
    }

    /**
     * Called when the calculation countdown ends: cancels the calculation task and, if no abort
     * dialog was shown yet, offers to continue without measurements or to retake.
     */
    private void timeoutCalculation() {
        if (sfmCalculationTask != null) {
            sfmCalculationTask.cancel(true);
        }
        if (measurementLoadingModal != null) {
            measurementLoadingModal.dismiss();
        }
        if (mSfmAbortNotified.getAndSet(true)) return;
        try {
            // if activity is destroyed at this point it will break
            DialogUtils.showSurfaceAreaCalculationDialog(this, new DialogNotify.NotifyCallBack() {
                @Override
                public void btnLeftCallBack() {
                    cancelPhotoAnalysis();
                    isSmartPhoto = false;
                    transitionToNextActivity();
                }

                @Override
                public void btnRightCallBack() {
                    retakePhoto();
                }
            });
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    // SFM
    private void startRecording() {
        // previewProcessor must already exist here; it is created by startPreview, which
        // onPictureTaken calls before showSfmCapture.
        previewProcessor.startRecording();
        // Upload progress and completion time are reset so the next upload starts its progress
        // from zero.
        for (int i = 0; i < mUploadProgresses.length; i++) {
            mUploadProgresses[i] = 0;
        }
        sfmUploadCompletionTimestamp = null;
        sfmCaptureTimer = new CountDownTimer(SFM_CAPTURE_TIMEOUT_MS, 1000) {
            @Override
            public void onTick(long ms) {
                // scan in progress
            }

            @Override
            public void onFinish() {
                // onFinish checks the field because stopRecording nulls it, so a timer that was
                // cancelled late does not raise a timeout.
                if (sfmCaptureTimer != null) {
                    timeoutRecording();
                }
                sfmCaptureTimer = null;
            }
        };
        sfmCaptureTimer.start();
    }

    private boolean isRecording() {
        return previewProcessor != null && previewProcessor.isRecording();
    }

    /**
     * Reopens the camera with the current facing and enables the capture buttons that the
     * take-photo tap disabled.
     */
    private void resetCamera() {
        releaseCameraAndStopPreview();
        showCamera(getCameraInstance(currentCameraID));
        buttonCameraTakePhoto.setEnabled(true);
        if (buttonCameraRotate != null) {
            buttonCameraRotate.setEnabled(true);
        }
    }

    /**
     * Shows the live camera. The overlay image is rebuilt if cleanUp dropped it, controls are
     * added in a fixed order when the frame is empty, and otherwise the preview is re-inserted at
     * index 0 after a release removed it. In the smart flow the surface area alert or tutorial is
     * shown once.
     */
    private void showCamera(Camera camera) {
        isCameraView = true;
        isPictureView = false;
        //Initialise the UI
        if (overlayImage == null) {
            overlayImage = new ImageView(this);
            if (isPrimaryCapture) {
                try {
                    overlayImageFile = Utils.getOverlayImageFile(Utils.currentUser.getID(), Utils.caseId, db);
                    if (overlayImageFile != null) {
                        setOverlayImageBitmap();
                    }
                } catch (Exception e) {
                    Log.e("Exception", e.getMessage());
                }

            }
            if (frameLayoutCameraPreview.indexOfChild(overlayImage) == -1) {
                frameLayoutCameraPreview.addView(overlayImage, 1);
            }
        }
        setCamera(camera);
        // The empty-frame order defines stacking: preview at the bottom, then overlay, spinner,
        // take-photo, progress ring, cancel and rotate.
        if (frameLayoutCameraPreview.getChildCount() == 0) {
            frameLayoutCameraPreview.addView(cameraPreview);
            frameLayoutCameraPreview.addView(overlayImage);
            frameLayoutCameraPreview.addView(progressBar);
            frameLayoutCameraPreview.addView(buttonCameraTakePhoto);
            frameLayoutCameraPreview.addView(captureProgressIndicatorContainer);
            frameLayoutCameraPreview.addView(buttonCameraCancel);
            if (Camera.getNumberOfCameras() > 1) {
                frameLayoutCameraPreview.addView(buttonCameraRotate);
            }
        } else {
            if (frameLayoutCameraPreview.getChildAt(0) != cameraPreview) {
                frameLayoutCameraPreview.addView(cameraPreview, 0);
            }
        }

        // show error telling the user what to do
        if (isSmartPhoto && !hasShownSurfaceAreaAlert) {
            showSurfaceAreaAlert();
        }
    }

    /**
     * Opens the horizontal progress dialog for the upload phase; its maximum of 500 matches five
     * upload slots of 0..1 each times 100.
     */
    public void startUploadProgress() {
        if (measurementLoadingModal != null) {
            measurementLoadingModal.dismiss();
        }
        measurementLoadingModal = new ProgressDialog(this);
        measurementLoadingModal.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        measurementLoadingModal.setTitle("Please wait");
        Spanned message = Html.fromHtml(
                "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Uploading calibration data...\n" +
                        "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#aaaaaa\">Calculate measurements</font>"
        );
        measurementLoadingModal.setMessage(message);
        measurementLoadingModal.setMax(500);
        updateUploadProgress();

        measurementLoadingModal.setCancelable(false);
        measurementLoadingModal.setCanceledOnTouchOutside(false);
        measurementLoadingModal.show();

    }

    /**
     * called once the upload has completed to switch the progress to the calculation phase
     */
    public void startCalculationProgress() {
        // With a calculation timer running this call has nothing to do, which makes repeated
        // progress updates harmless.
        if (sfmCalculationTimer != null) {
            // calculation in progress
            return;
        } else if (measurementLoadingModal == null) {
            measurementLoadingModal = new ProgressDialog(this);
            measurementLoadingModal.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            measurementLoadingModal.setCancelable(false);
            measurementLoadingModal.setCanceledOnTouchOutside(false);
            measurementLoadingModal.show();
        }
        measurementLoadingModal.setTitle("Please wait");
        Spanned message = Html.fromHtml(
                "<b>\u2714&nbsp;&nbsp;&nbsp;Uploaded calibration data</b>\n" +
                        "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Calculating measurements...");
        measurementLoadingModal.setMessage(message);
        measurementLoadingModal.setProgress(0);

        Date nowTimestamp = new Date();
        // sfmUploadCompletionTimestamp must be set before this point; updateUploadProgress sets it
        // before calling here.
        long elapsedMs = nowTimestamp.getTime() - sfmUploadCompletionTimestamp.getTime();

        // MIN and MAX ensure the timer is ok
        sfmCalculationTimeoutMs = SFM_CALCULATION_TIMEOUT_MS_MAX - elapsedMs;
        // The countdown runs what remains of the 45 s window but never less than 10 s: 5 s elapsed
        // gives 40 s, 40 s elapsed gives 5 s and so 10 s, 50 s elapsed gives 10 s.
        if (elapsedMs > SFM_CALCULATION_TIMEOUT_MS_MAX ||
                sfmCalculationTimeoutMs < SFM_CALCULATION_TIMEOUT_MS_MIN) {
            sfmCalculationTimeoutMs = SFM_CALCULATION_TIMEOUT_MS_MIN;
        }
        measurementLoadingModal.setMax(100);

        sfmCalculationTimer = new CountDownTimer(sfmCalculationTimeoutMs, 200) {
            @Override
            public void onTick(long msRemaining) {
                // Progress is the share of the countdown used so far: 30 s left of 40 s shows 25.
                float progress = 1.0f - (float) msRemaining / (float) sfmCalculationTimeoutMs;
                if (measurementLoadingModal != null) {
                    measurementLoadingModal.setProgress((int) (progress * 100.f));
                }
            }

            @Override
            public void onFinish() {
                // The timer field is checked because cancelCalculationTimer nulls it, so only a
                // timer still in use raises a timeout.
                if (sfmCalculationTimer != null) {
                    timeoutCalculation();
                    sfmCalculationTimer = null;
                }
            }
        };
        sfmCalculationTimer.start();
    }

    /**
     * Shows the summed upload progress. With slots [1, 1, 0.5, 0, 0] the total is 2.5 and the bar
     * shows 250 of 500. When every slot reaches 1.0 and a calculation task exists, the completion
     * time is stored once and the dialog switches to the calculation phase.
     */
    private void updateUploadProgress() {
        // if image upload done and if we are not yet in calculation phase,
        // show calculation indicator
        if (sfmUploadCompletionTimestamp != null && sfmCalculationTask != null) {
            startCalculationProgress();
            return;
        }

        float totalProgress = 0.0f;
        for (float uploadProgress : mUploadProgresses) totalProgress += uploadProgress;
        if (measurementLoadingModal != null)
            measurementLoadingModal.setProgress((int) (totalProgress * 100.f));
        Log.d("upload_progress", "updateUploadProgress totalProgress = " + totalProgress);

        if (totalProgress == mUploadProgresses.length &&
                sfmCalculationTimer == null &&
                measurementLoadingModal != null &&
                sfmCalculationTask != null) {
            if (sfmUploadCompletionTimestamp == null) {
                sfmUploadCompletionTimestamp = new Date();
            }
            startCalculationProgress();
        }
    }

    /**
     * imageIndex must be 0..4, the size of the progress array.
     */
    public void setUploadProgress(int imageIndex, float imageProgress) {
        mUploadProgresses[imageIndex] = imageProgress;
        Log.d("upload_progress", "setUploadProgress - " + imageIndex + ": " + imageProgress);
        updateUploadProgress();
    }

    /**
     * Decodes the file into HomeActivity.bitMapPhoto, decrypting it first when it is stored
     * encrypted, and displays it; any failure leaves a toast, and a null file gives the not-saved
     * toast.
     */
    private void showPicture(File imageFile, boolean encrypted) {
        isCameraView = false;
        isPictureView = true;

        // create bitmap from byte array
        if (imageFile != null) {
            try {
                if (encrypted) {
                    byte[] pictureBytes = Utils.decryptFile(imageFile);
                    HomeActivity.bitMapPhoto = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);
                } else {
                    HomeActivity.bitMapPhoto = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                }
                // Surface-area tracing is enabled only when this is a smart photo.
                displayPhoto(isSmartPhoto);
            } catch (Exception e) {
                Log.e("CameraActivity", "Exception: " + e.getMessage());
                Utils.showToast(CameraActivity.this, "Error decoding image", getLayoutInflater().inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root)));
            }
        } else {
            Log.e("imageFile", "imageFile is null");
            Utils.showToast(CameraActivity.this, "Error: Image not saved.", getLayoutInflater().inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root)));
        }
    }

    /**
     * Sets focus, scene, flash and sizes. While recording, focus is fixed and exposure and white
     * balance locked so frames stay consistent; otherwise continuous picture focus is preferred,
     * or auto focus with a centre focus two seconds later. The largest picture size is chosen and
     * a preview size close to its aspect ratio.
     */
    private void setCameraParameters(Camera camera) {
        Camera.Parameters params = camera.getParameters();

        List<String> focusModes = params.getSupportedFocusModes();

        if (focusModes != null) {
            if (isRecording()) {
                // not auto focus if recording motion detection
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
                }
                params.setAutoExposureLock(true);
                params.setAutoWhiteBalanceLock(true);

            } else {
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    // pre-picture take, continuous photo
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    // use auto focus, then focus on the preview centre after two seconds
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (cameraPreview != null && cameraFocusView != null) {
                                    focusInitialBestGuess();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Bugsnag.notify(e, Severity.WARNING);
                            }
                        }
                    };
                    handler.postDelayed(runnable, 2000);
                }
                params.setAutoExposureLock(false);
                params.setAutoWhiteBalanceLock(false);
            }
        }

        List<String> sceneModes = params.getSupportedSceneModes();
        if (sceneModes != null) {
            // Auto scene is used only when continuous video focus is supported as well; otherwise
            // the party scene is used where available.
            if (focusModes != null &&
                    focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) &&
                    sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
                params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
            } else if (sceneModes.contains(Camera.Parameters.SCENE_MODE_PARTY)) {
                params.setSceneMode(Camera.Parameters.SCENE_MODE_PARTY);
            }
        }

        List<String> flashModes = params.getSupportedFlashModes();
        if (flashModes != null) {
            // Flash is forced off where the camera can turn it off.
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
        }

        List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();
        Camera.Size pictureSize = getMaxPossiblePictureSize(camera.getParameters().getSupportedPictureSizes());

        int picWidth = pictureSize.width;
        int picHeight = pictureSize.height;

        params.setPictureSize(picWidth, picHeight);

        // Width and height are passed swapped, so the target ratio is picture width over picture
        // height: for a 4032x3024 picture it is 1.333 and the target height 4032, which among
        // 1920x1440 and 1440x1080 picks 1920x1440.
        Camera.Size previewSize = getOptimalPreviewSize(previewSizes, picHeight, picWidth);
        params.setPreviewSize(previewSize.width, previewSize.height);

        camera.setParameters(params);
    }

    /**
     * Starts from the first entry and replaces it only when a size is strictly larger in both
     * dimensions: from [640x480, 4032x3024, 4000x3000] it returns 4032x3024. An empty list gives
     * null.
     */
    private Camera.Size getMaxPossiblePictureSize(List<Camera.Size> pictureSizes) {
        Camera.Size maxSize = null;
        for (Camera.Size size : pictureSizes) {
            if (maxSize == null || (size.height > maxSize.height && size.width > maxSize.width)) {
                maxSize = size;
            }
        }
        return maxSize;
    }

    private void setCamera(Camera camera) {
        // Recording stops on every call, even when the same camera is passed again.
        stopRecording();
        if (camera == this.camera) {
            return;
        }
        this.camera = camera;
        if (camera != null) {
            Utils.setCameraDisplayOrientation(this, currentCameraID, camera);
            setCameraParameters(camera);
            // Sizes are copied into new Size objects after the parameters are applied, so they
            // reflect what setCameraParameters chose.
            cameraSize = camera.new Size(camera.getParameters().getPictureSize().width,
                    camera.getParameters().getPictureSize().height);
            previewSize = camera.new Size(camera.getParameters().getPreviewSize().width,
                    camera.getParameters().getPreviewSize().height);
            // always ARGB 32 bit
            opticalFlowBitmap = Bitmap.createBitmap(
                    previewSize.height,
                    previewSize.width,
                    Bitmap.Config.ARGB_8888
            );

            // size the preview to cover the screen while keeping the preview aspect ratio
            Camera.Parameters parameters = camera.getParameters();
            // Stretches the preview view to cover the screen while keeping its aspect ratio, the
            // first screen value taken as width. A 1920x1080 preview on 1080x2160: 1.778 is not
            // above 2.0, so width becomes 2160 / 1920 * 1080 = 1215 and the centred view overflows
            // sideways.
            int x = parameters.getPreviewSize().width;
            int y = parameters.getPreviewSize().height;
            int[] screen_dims = Utils.getScreenDimensions(this);
            int dims_x = screen_dims[0];
            int dims_y = screen_dims[1];
            if ((float) x / y > (float) dims_y / dims_x)
                dims_y = (int) ((float) dims_x / y * x);
            else
                dims_x = (int) ((float) dims_y / x * y);

            setupPreviewScaleAndOffset();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dims_x, dims_y);
            layoutParams.gravity = Gravity.CENTER;
            cameraPreview.setLayoutParams(layoutParams);
            // The optical-flow canvas gets the same layout so its dots sit over the matching
            // preview pixels.
            cameraCanvas = (ImageView) findViewById(R.id.camera_canvas);
            cameraCanvas.setLayoutParams(layoutParams);

            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException e) {
                Log.e("IOException", e.getMessage());
            }
        }
    }

    /**
     * Relates preview pixels to screen pixels. For a 1920x1080 preview on 1080x2160: ratio1 =
     * 0.5625, ratio2 = 2.0, so scale = 2160 / 1920 = 1.125, offsetY = 0 and offsetX = |(1080 *
     * 0.5625 - 1080) / 2| = 236.
     */
    private void setupPreviewScaleAndOffset() {
        int[] screen_dims = Utils.getScreenDimensions(this);
        int dims_x = screen_dims[0];
        int dims_y = screen_dims[1];
        int previewHeight = previewSize.height;
        int previewWidth = previewSize.width;
        float ratio1 = (float) previewHeight / (float) previewWidth;
        float ratio2 = (float) dims_y / (float) dims_x;
        if (ratio1 > ratio2) {
            previewScale = (double) dims_x / (double) previewSize.height;
            previewOffsetY = Math.abs((int) (((float) previewWidth * ratio1 - dims_y) / 2.0f));
            previewOffsetX = 0;
        } else {
            previewScale = (double) dims_y / (double) previewSize.width;
            previewOffsetY = 0;
            previewOffsetX = Math.abs((int) (((float) previewHeight * ratio1 - dims_x) / 2.0f));
        }
    }

    private void startPreviewProcessingThread() {
        // Only one preview processor runs at a time; it is built with the sizes, sharpness and
        // field needed to judge and collect SfM frames.
        if (previewProcessor != null) return;
        previewProcessor = new PreviewProcessor(
            this,
            previewSize,
            cameraSize,
            DESIRED_SFM_PHOTO_COUNT,
            initialSharpness,
            isSmartPhoto,
            surfaceAreaField
        );
        previewProcessingThread = new Thread(previewProcessor);
        previewProcessingThread.start();
    }


    // Related to preview processor
    private void stopPreview() {
        // The processor is shut down and nulled after the camera stops, so the next startPreview
        // starts a fresh one.
        camera.stopPreview();
        if (previewProcessor != null) {
            previewProcessor.shutdown();
            previewProcessor = null;
        }
        if (previewProcessingThread != null) {
            previewProcessingThread.interrupt();
        }
        hideSfmTooltip();
    }

    private void startPreview() {
        // The frame callback, which also creates the preview processor, is installed before the
        // preview starts so no early frame is missed.
        setupPreviewCallback();
        camera.startPreview();
    }

    private void setupPreviewCallback() {
        int w = camera.getParameters().getPreviewSize().width;
        int h = camera.getParameters().getPreviewSize().height;

        MotionDetector detector = new MotionDetector();
        detector.setSize(w, h);
        startPreviewProcessingThread();

        camera.setPreviewCallback(
                new Camera.PreviewCallback() {
                    public void onPreviewFrame(byte[] bytes, Camera camera) {
                        // Frames are dropped once stopPreview has nulled the processor, since
                        // callbacks may still arrive.
                        if (previewProcessor != null) previewProcessor.addFrame(bytes);
                    }
                });
    }

    public void stopSfm() {
        hideSfmTooltip();
        captureProgressIndicatorContainer.setVisibility(View.GONE);
    }

    /**
     * Puts back the default HTML instructions after tips from the preview processor replaced them.
     */
    public void sfmTipReset() {
        sfmInstructionsText.setText(
                Html.fromHtml(getResources().getString(R.string.sfm_instructions_html))
        );
    }

    public void sfmTip(String tip) {
        sfmInstructionsText.setText(tip);
    }

    // Helper methods
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) h / w;
        if (sizes == null) {
            return null;
        }

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = h;

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    /**
     * Only views that still hold a drawable are cleared and dropped, releasing their bitmaps when
     * the activity is destroyed.
     */
    private void cleanUp() {
        if (cameraImageView != null && cameraImageView.getDrawable() != null) {
            cameraImageView.setImageDrawable(null);
            cameraImageView = null;
        }
        if (calibrationStickerOverlayImageView != null && calibrationStickerOverlayImageView.getDrawable() != null) {
            calibrationStickerOverlayImageView.setImageDrawable(null);
            calibrationStickerOverlayImageView = null;
        }
        if (annotationsOverlayImageView != null && annotationsOverlayImageView.getDrawable() != null) {
            annotationsOverlayImageView.setImageDrawable(null);
            annotationsOverlayImageView = null;
        }
        if (boundedBoxOverlayImageView != null && boundedBoxOverlayImageView.getDrawable() != null) {
            boundedBoxOverlayImageView.setImageDrawable(null);
            boundedBoxOverlayImageView = null;
        }
        if (overlayImage != null && overlayImage.getDrawable() != null) {
            overlayImage.setImageDrawable(null);
            overlayImage = null;
        }
    }

    private void removeAllViews() {
        if (frameLayoutCameraPreview != null) frameLayoutCameraPreview.removeAllViews();
        if (frameLayoutPicturePreview != null) frameLayoutPicturePreview.removeAllViews();
    }

    // Blur alert
    private void showBlurredImageAlert() {
        // Marked before showing so the alert appears once per capture; retakePhoto resets the flag
        // and continuing keeps the blurred picture.
        hasShownBlurAlert = true;
        DialogUtils.showBlurredImageAlertMessage(this,
                new DialogNotify.NotifyCallBack() {
                    @Override
                    public void btnLeftCallBack() {
                        retakePhoto();
                    }

                    @Override
                    public void btnRightCallBack() {
                        // Continue
                    }
                }
        );
    }

    // Sticker not found alert
    private void showNoStickerAlert() {
        // No sticker was found in a smart photo: capture stops and, if no other abort dialog was
        // shown, the user may continue as an ordinary photo or retake.
        stopRecording();
        hideSfmWarning();
        if (mSfmAbortNotified.getAndSet(true)) return;

        DialogUtils.showNoStickerDialog(
                this,
                new DialogNotify.NotifyCallBack() {
                    @Override
                    public void btnLeftCallBack() {
                        cancelPhotoAnalysis();
                        isSmartPhoto = false;
                        transitionToNextActivity();
                    }

                    @Override
                    public void btnRightCallBack() {
                        hasShownSurfaceAreaAlert = false;
                        retakePhoto();
                    }
                }
        );
    }

    // preview processor
    public void drawPoints(VideoProcessor videoProcessor) {
        // Draws optical-flow points on the portrait overlay, turning landscape coordinates with x'
        // = width - y and y' = x: on a 1080 px wide bitmap the point (100, 200) lands at (880,
        // 100).
        org.opencv.core.Point[] points = videoProcessor.getOpticalFlowPoints();

        opticalFlowBitmap.eraseColor(0);

        Canvas canvas = new Canvas(opticalFlowBitmap);
        for (org.opencv.core.Point point : points) {
            canvas.drawCircle((float) canvas.getWidth() - (float) point.y, (float) point.x, 4.0f, drawPaint);
        }
        cameraCanvas.setImageDrawable(new BitmapDrawable(getResources(), opticalFlowBitmap));
        cameraCanvas.setVisibility(View.VISIBLE);
    }

    /**
     * Tracking was lost during capture: recording stops, the event is logged, and the first abort
     * dialog lets the user retake or keep going.
     */
    public void sfmTrackingLost() {
        hideSfmWarning();
        stopRecording();
        if (mSfmAbortNotified.getAndSet(true)) return;
        ActionLog.logAction(db, "smart_photo_tracking_lost", "checkin", getCheckinSyncToken());
        DialogUtils.showTrackingLostAlertMessage(this,
                new DialogNotify.NotifyCallBack() {
                    @Override
                    public void btnLeftCallBack() {
                        retakePhoto();
                    }

                    @Override
                    public void btnRightCallBack() {
                        // Continue
                    }
                }
        );
    }

    public void showSfmRecoverTracking() {
        showSfmWarning("Please re-focus on target");
    }

    /**
     * Places the arrow at the given position and points it with atan2 plus 90 degrees: a position
     * of (100, 0) gives 90 degrees, (0, 100) gives 180.
     */
    public void showSfmRefocusIndicator(org.opencv.core.Point position) {
        showSfmWarning("Please keep target in view");
        sfmRefocusIndicator.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sfmRefocusIndicator.getLayoutParams();
        params.setMargins((int) position.x, (int) position.y, 0, 0);
        double angle = Math.atan2(position.y, position.x) + Math.PI / 2.0;
        sfmRefocusIndicator.setRotation((float) Math.toDegrees(angle));
    }

    public void showSfmWarning(String warning) {
        sfmWarningText.setText(warning);
        sfmWarningText.setVisibility(View.VISIBLE);
        sfmRefocusIndicator.setVisibility(View.GONE);
    }

    public void hideSfmWarning() {
        sfmWarningText.setVisibility(View.GONE);
        sfmRefocusIndicator.setVisibility(View.GONE);
    }

    /**
     * Marks the alert as shown; the tutorial is shown directly until it has been completed once,
     * after which a dialog offers to reopen it.
     */
    private void showSurfaceAreaAlert() {
        hasShownSurfaceAreaAlert = true;
        if (isSmartPhoto && !Utils.isTutorialCompleted("sfm")) {
            showSfmTutorial();
        } else {
            DialogUtils.showSurfaceAreaErrorDialog(this,
                    new DialogNotify.NotifyCallBack() {
                        @Override
                        public void btnLeftCallBack() {
                            showSfmTutorial();
                        }

                        @Override
                        public void btnRightCallBack() {
                            // Continue
                        }
                    }
            );
        }
    }

    private void showSfmTutorial() {
        sfmTutorial.setVisibility(View.VISIBLE);
        sfmTutorial.setEnabled(true);
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(750);
        sfmTutorial.startAnimation(anim);
    }

    private void hideSfmTutorial() {
        sfmTutorial.setEnabled(false);
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(750);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                sfmTutorial.setVisibility(View.GONE);
            }
        });
        sfmTutorial.startAnimation(anim);

        // Dismissing the tutorial records it as completed, so showSurfaceAreaAlert afterwards
        // offers the dialog instead.
        if (!Utils.isTutorialCompleted("sfm")) Utils.setTutorialCompleted("sfm");
    }

    private Bitmap getReferenceBitmap() {
        return HomeActivity.bitMapPhoto;
    }

    private Bitmap generateTransparentBitmap() {
        return generateTransparentBitmap(Utils.getImageToScreenScale(this).get("scale"));
    }

    /**
     * Creates an empty ARGB bitmap of the photo's size times scale: a 3024x4032 photo at 0.5 gives
     * 1512x2016.
     */
    private Bitmap generateTransparentBitmap(double scale) {
        Bitmap bitmap = getReferenceBitmap();
        return Bitmap.createBitmap(
                (int) (bitmap.getWidth() * scale),
                (int) (bitmap.getHeight() * scale),
                Bitmap.Config.ARGB_8888
        );
    }

    /**
     * Stacks the picture and its overlays in the order picture, sticker, bounding box,
     * annotations; each view is inserted right after the one below it, so the order holds even
     * when some are already attached.
     */
    private void addImageViews() {
        if (frameLayoutPicturePreview.indexOfChild(cameraImageView) == -1)
            frameLayoutPicturePreview.addView(cameraImageView);
        if (frameLayoutPicturePreview.indexOfChild(calibrationStickerOverlayImageView) == -1)
            frameLayoutPicturePreview.addView(
                    calibrationStickerOverlayImageView,
                    frameLayoutPicturePreview.indexOfChild(cameraImageView) + 1
            );
        if (frameLayoutPicturePreview.indexOfChild(boundedBoxOverlayImageView) == -1)
            frameLayoutPicturePreview.addView(
                    boundedBoxOverlayImageView,
                    frameLayoutPicturePreview.indexOfChild(calibrationStickerOverlayImageView) + 1
            );
        if (frameLayoutPicturePreview.indexOfChild(annotationsOverlayImageView) == -1)
            frameLayoutPicturePreview.addView(
                    annotationsOverlayImageView,
                    frameLayoutPicturePreview.indexOfChild(boundedBoxOverlayImageView) + 1
            );
    }

    /**
     * Draws every stored annotation onto a transparent bitmap the size of the photo and loads it
     * into the top overlay; with none stored the overlay and its clear button are hidden.
     */
    private void drawAnnotations() {
        List<Annotation> annotations = db.getCurrentCheckinPhotoMediaAnnotations();
        if (annotations.isEmpty()) {
            clearAnnotations();
            buttonClearAnnotations.setVisibility(View.GONE);
        } else {
            buttonClearAnnotations.setVisibility(View.VISIBLE);
            addImageViews();
            Bitmap transparentBitmap = Bitmap.createBitmap(getReferenceBitmap().getWidth(),
                    getReferenceBitmap().getHeight(), Bitmap.Config.ARGB_8888);
            Bitmap annotationsBitmap = AnnotationHelper.addAnnotationsToBitmap(this, transparentBitmap,
                    HomeActivity.bitMapPhoto.getWidth(), HomeActivity.bitMapPhoto.getHeight(), annotations);
            Glide.with(this)
                    .asBitmap()
                    .load(annotationsBitmap)
                    .into(annotationsOverlayImageView);
        }
    }

    /**
     * Deleting the stored annotations and blanking the overlay keeps the database and the screen
     * in step.
     */
    private void clearAnnotations() {
        db.clearCurrentCheckinPhotoMediaAnnotations();
        buttonClearAnnotations.setVisibility(View.GONE);
        annotationsOverlayImageView.setImageBitmap(null);
    }

    /**
     * Draws the axis-aligned box around the segmented outline and its length and width labels. The
     * box is drawn into the overlay bitmap using the photo-to-overlay scale; the labels are placed
     * in screen coordinates using the image-to-screen scale. Any exception, including an empty
     * point list, which makes Collections.min throw, is logged and the box is not drawn.
     */
    public void drawBoundedBox() {
        try {
            addImageViews();
            // Old labels are removed first so redrawing does not stack duplicate labels.
            clearBoundedBox();
            Bitmap transparentBitmap = generateTransparentBitmap();
            Canvas canvas = new Canvas(transparentBitmap);

            Paint mPaint = new Paint();
            mPaint.setColor(Color.rgb(255, 128, 255));
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setStrokeWidth(5);

            DashPathEffect effect = new DashPathEffect(new float[]{10, 10}, 0);
            mPaint.setPathEffect(effect);
            List<TimedPoint> points = cameraImageView.getImagePointsSegmented();
            Comparator<TimedPoint> byX = new Comparator<TimedPoint>() {
                @Override
                public int compare(TimedPoint p1, TimedPoint p2) {
                    return Float.compare(p1.x, p2.x);
                }
            };
            Comparator<TimedPoint> byY = new Comparator<TimedPoint>() {
                @Override
                public int compare(TimedPoint p1, TimedPoint p2) {
                    return Float.compare(p1.y, p2.y);
                }
            };

            HashMap<String, Double> imageToOriginalImageScale = Utils.getImageScale(
                HomeActivity.bitMapPhoto.getWidth(),
                HomeActivity.bitMapPhoto.getHeight(),
                transparentBitmap.getWidth(),
                transparentBitmap.getHeight()
            );
            double scale = imageToOriginalImageScale.get("scale");
            double offsetX = imageToOriginalImageScale.get("offsetX");
            double offsetY = imageToOriginalImageScale.get("offsetY");
            float minX = (int) ((double) Collections.min(points, byX).x * scale + offsetX);
            float maxX = (int) ((double) Collections.max(points, byX).x * scale + offsetX);
            float minY = (int) ((double) Collections.min(points, byY).y * scale + offsetY);
            float maxY = (int) ((double) Collections.max(points, byY).y * scale + offsetY);
            // drawLines takes coordinate pairs two points at a time, giving four segments: top,
            // left, bottom and right edges.
            canvas.drawLines(new float[]{
                minX, minY,
                maxX, minY,
                minX, minY,
                minX, maxY,
                minX, maxY,
                maxX, maxY,
                maxX, minY,
                maxX, maxY
            }, mPaint);
            boundedBoxOverlayImageView.setImageBitmap(transparentBitmap);

            HashMap<String, Double> imageToScreenScale = Utils.getImageToScreenScale(this);
            scale = imageToScreenScale.get("scale");
            offsetX = imageToScreenScale.get("offsetX");
            offsetY = imageToScreenScale.get("offsetY");

            Log.d("MEASUREMENT_BOX", "x_offset:" + offsetX + " y_offset:" + offsetY + " scale:" + scale);

            minX = (int) ((double) Collections.min(points, byX).x * scale + offsetX);
            maxX = (int) ((double) Collections.max(points, byX).x * scale + offsetX);
            minY = (int) ((double) Collections.min(points, byY).y * scale + offsetY);
            maxY = (int) ((double) Collections.max(points, byY).y * scale + offsetY);

            Log.d("MEASUREMENT_BOX", "minX:" + minX + " maxX:" + maxX + " minY:" + minY + " maxY:" + maxY);
            DecimalFormat df = new DecimalFormat("#0.0");
            lengthLabel = getLabelTextView(String.format("%s cm", df.format(longestLength)));
            widthLabel = getLabelTextView(String.format("%s cm", df.format(longestWidth)));

            // Both labels are inserted just above the box overlay, so the annotation layer still
            // covers them.
            frameLayoutPicturePreview.addView(lengthLabel, frameLayoutPicturePreview.indexOfChild(boundedBoxOverlayImageView) + 1);
            lengthLabel.requestLayout();
            frameLayoutPicturePreview.addView(widthLabel, frameLayoutPicturePreview.indexOfChild(boundedBoxOverlayImageView) + 1);
            widthLabel.requestLayout();
            // Length sits at the left edge halfway down; width is centred horizontally and lifted
            // above the bottom by 1.2 times its measured height. With minX 100 and maxX 500 its x
            // is 280.
            lengthLabel.setX(minX);
            lengthLabel.setY((minY + maxY) / 2f);
            widthLabel.setX((minX + maxX) / 2f - 20);
            widthLabel.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            widthLabel.setY(maxY - (int) (widthLabel.getMeasuredHeight() * 1.2));
        } catch (Exception e) {
            Log.e("drawBoundedBox", "Error drawing bounded box", e);
        }
    }

    private void clearBoundedBox() {
        boundedBoxOverlayImageView.setImageBitmap(null);
        if (lengthLabel != null) {
            frameLayoutPicturePreview.removeView(lengthLabel);
            lengthLabel = null;
        }
        if (widthLabel != null) {
            frameLayoutPicturePreview.removeView(widthLabel);
            widthLabel = null;
        }
    }

    /**
     * Marks the found chessboard on a transparent overlay: the outline of its four outer corners
     * enlarged about their centre, and one coloured dot per corner. Without corners the overlay is
     * still attached, but empty.
     */
    private void drawCalibrationStickerOverlay() {
        Canvas canvas;
        Bitmap transparentBitmap = generateTransparentBitmap();
        canvas = new Canvas(transparentBitmap);

        HashMap<String, Double> imageSize = Utils.getImageToImageScale(
                getReferenceBitmap(),
                transparentBitmap
        );
        double scale = imageSize.get("scale");

        if (chessboardCorners != null) {
            // Corners 0, 3, 15 and 12 are taken in that order so consecutive points run around the
            // outside of the grid, and the two diagonals cross at its centre.
            Pointf[] cornerPoints = new Pointf[]{
                    new Pointf(chessboardCorners[0]),
                    new Pointf(chessboardCorners[3]),
                    new Pointf(chessboardCorners[15]),
                    new Pointf(chessboardCorners[12]),
            };
            Linef diag1 = new Linef(cornerPoints[0], cornerPoints[2]);
            Linef diag2 = new Linef(cornerPoints[1], cornerPoints[3]);
            Pointf center = diag1.intersection(diag2);

            float scaling = 1.6667f;
            for (int i = 0; i < cornerPoints.length; ++i) {
                cornerPoints[i] = cornerPoints[i].scalePointFromCenter(center, scaling);
            }

            Paint mPaint = new Paint();
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(4);
            mPaint.setColor(Color.parseColor("#00ff00"));
            canvas.drawLines(new float[]{
                    (float) (cornerPoints[0].getX() * scale), (float) (cornerPoints[0].getY() * scale),
                    (float) (cornerPoints[1].getX() * scale), (float) (cornerPoints[1].getY() * scale),
                    (float) (cornerPoints[1].getX() * scale), (float) (cornerPoints[1].getY() * scale),
                    (float) (cornerPoints[2].getX() * scale), (float) (cornerPoints[2].getY() * scale),
                    (float) (cornerPoints[2].getX() * scale), (float) (cornerPoints[2].getY() * scale),
                    (float) (cornerPoints[3].getX() * scale), (float) (cornerPoints[3].getY() * scale),
                    (float) (cornerPoints[3].getX() * scale), (float) (cornerPoints[3].getY() * scale),
                    (float) (cornerPoints[0].getX() * scale), (float) (cornerPoints[0].getY() * scale),
            }, mPaint);

            // Dot radius follows the board size in overlay pixels: a 340 px diagonal at scale 0.5
            // gives 10.
            float pointSize = (float) (diag1.length() * scale / 17.0);
            mPaint.setStyle(Paint.Style.FILL);
            int[] colors = new int[]{
                    Color.parseColor("#ff0000"),
                    Color.parseColor("#ff5800"),
                    Color.parseColor("#ff8200"),
                    Color.parseColor("#ffa500"),
                    Color.parseColor("#ffa500"),
                    Color.parseColor("#ffc400"),
                    Color.parseColor("#ffe100"),
                    Color.parseColor("#ffff00"),
                    Color.parseColor("#ffff00"),
                    Color.parseColor("#d3ff41"),
                    Color.parseColor("#9aff61"),
                    Color.parseColor("#00ff7f"),
                    Color.parseColor("#00ff7f"),
                    Color.parseColor("#3be9ad"),
                    Color.parseColor("#3cd4d7"),
                    Color.parseColor("#00bfff"),
            };
            int ci = 0;
            // Each corner takes the next colour, so the 16-entry table covers corners 0..15 in
            // detection order.
            for (Point point : chessboardCorners) {
                mPaint.setColor(colors[ci]);
                canvas.drawCircle((float) (point.getX() * scale), (float) (point.getY() * scale), pointSize, mPaint);
                ++ci;
            }
        }
        addImageViews();
        calibrationStickerOverlayImageView.setImageBitmap(transparentBitmap);
    }

    private void clearCalibrationStickerOverlay() {
        calibrationStickerOverlayImageView.setImageBitmap(null);
    }

    public void surfaceAreaImageViewDrawn() {
        if (surfaceAreaTracePoints.isEmpty() && hasTracePoints() && hasSmartPhoto()) {
            cameraImageView.setTracePoints(surfaceAreaTracePoints);
            drawCalibrationStickerOverlay();
            drawBoundedBox();
            return;
        }
    }

    /**
     * Builds a small semi-transparent rounded label in the app font for the measurement box.
     */
    private TextView getLabelTextView(String text) {
        TextView labelTextView = new TextView(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(frameLayoutPicturePreview.getWidth(), frameLayoutPicturePreview.getHeight());
        layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        layoutParams.setMargins(2, 2, 2, 2);
        labelTextView.setBackgroundResource(R.drawable.rounded_corners_dark_small);
        labelTextView.setTextColor(getResources().getColor(R.color.white));
        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        labelTextView.setLayoutParams(layoutParams);
        labelTextView.setTypeface(Utils.getFont(this));
        labelTextView.setText(text);
        labelTextView.setAlpha(0.75f);
        return labelTextView;
    }

    /**
     * Receives the analysis result from the photo processor. For a smart photo, only a preliminary
     * result is accepted and marks calibration found; a later, non-preliminary one is refused with
     * false and does not overwrite the stored values. Non-smart photos always accept. In every
     * case the photo half of the trace gate is marked done.
     */
    @Override
    public boolean processImageAnalysisResults(
        double[] cc,
        Point[] cb,
        boolean preliminaryResult
    ) {
        calibrationFound = (
            isSmartPhoto && preliminaryResult
        );
        hasProcessedImage = true;

        if (!(isSmartPhoto && !preliminaryResult)) {
            calibrationStickerCoordinates = cc;
            chessboardCorners = cb;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The task reference is dropped together with the timer so updateUploadProgress cannot switch
     * back into the calculation phase.
     */
    private void cancelCalculationTimer() {
        if (sfmCalculationTimer != null) {
            sfmCalculationTimer.cancel();
            sfmCalculationTimer = null;
            sfmCalculationTask = null;
        }
    }

    /**
     * Final response from the photo processor with the saved file and its bitmap. A primary photo
     * is recorded with its pixel size as reference for annotations. A smart photo without
     * calibration stops capture and shows the no-sticker dialog; otherwise the blur alert or
     * tryStartTrace follows, and non-smart photos are displayed directly.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void processImageAsyncResponse(File imageFile, Bitmap bitmap, boolean isImageBlurred) {
        if (isPrimaryCapture) {
            AnnotationReferenceDimension referenceDimension = new AnnotationReferenceDimension();
            referenceDimension.setHeight(bitmap.getHeight());
            referenceDimension.setWidth(bitmap.getWidth());
            db.createOrUpdateCurrentCheckinPhotoMedia(imageFile, referenceDimension, primaryPhotoDescription);
        }

        if (isSmartPhoto && !calibrationFound) {
            if (measurementLoadingModal != null) {
                measurementLoadingModal.dismiss();
            }
            cancelCalculationTimer();
            stopSfm();
            try {
                showNoStickerAlert();
            } catch (WindowManager.BadTokenException e) {
                // if activity is destroyed at this point it will break
                return;
            }
            return;
        }

        this.isImageBlurred = isImageBlurred;
        this.imageFile = imageFile;

        if (isPrimaryCapture) {
            HomeActivity.bitMapPhoto = bitmap;
        }
        if (isImageBlurred && !hasShownBlurAlert) showBlurredImageAlert();
        else if (isSmartPhoto && !isImageBlurred) tryStartTrace();
        if (!isSmartPhoto) displayPhoto(false);
    }

    /**
     * Called when the preview processor has its SfM photos: marks the preview half of the gate and
     * cancels the capture timeout.
     */
    public void finishSfmCapture() {
        hasProcessedPreview = true;
        if (sfmCaptureTimer != null) sfmCaptureTimer.cancel();
        tryStartTrace();
    }

    /**
     * Starts tracing only when both the photo and preview results are in, then resets the gate for
     * a later capture. If only the preview is done, the preview is frozen and a processing dialog
     * waits for the photo. Once the trace alert has been shown, later calls do nothing.
     */
    private void tryStartTrace() {
        if (hasShownTraceWoundAlert) return;
        if (hasProcessedImage && hasProcessedPreview) {
            if (measurementLoadingModal != null) {
                measurementLoadingModal.dismiss();
                measurementLoadingModal = null;
            }
            startSurfaceAreaTrace();
            calibrationFound = false;
            hasProcessedImage = false;
            hasProcessedPreview = false;
        } else if (hasProcessedPreview) {
            camera.stopPreview();
            if (measurementLoadingModal != null) {
                measurementLoadingModal.dismiss();
            }
            measurementLoadingModal = new ProgressDialog(this);
            measurementLoadingModal.setTitle("Processing scan");
            measurementLoadingModal.setMessage("Please wait while photos are processed.");
            measurementLoadingModal.show();
        }
    }

    /**
     * Shows the captured picture in the picture frame and hides camera-only controls. A primary
     * photo is loaded from the shared bitmap and its annotations are redrawn; a supporting photo
     * is loaded from its file. The frame is rebuilt with the layered views, tracing is enabled for
     * smart photos, and retrace and submit or retake are added depending on whether trace points
     * exist.
     */
    @SuppressWarnings("deprecation")
    public void displayPhoto(boolean calculateSurfaceArea) {
        if (isFinishing()) return;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        headToToeOverlay.setVisibility(View.GONE);
        buttonOverlayDisable.setVisibility(View.GONE);
        buttonOverlayEnable.setVisibility(View.GONE);
        ivCameraInstructions.setVisibility(View.GONE);
        if (cameraImageView == null) {
            cameraImageView = new SurfaceAreaImageView(this, null);
            cameraImageView.setTraceHelper(traceHelper);
            cameraImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cameraImageView.setPadding(0, 0, 0, 0);
            cameraImageView.setAdjustViewBounds(false);
        }
        cameraImageView.setLayoutParams(layoutParams);
        if (isPrimaryCapture) {
            try {
                Glide.with(this)
                        .load(getReferenceBitmap())
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(cameraImageView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            clearCalibrationStickerOverlay();
            drawAnnotations();
        } else {
            Picasso.with(this).load(imageFile).centerCrop().fit().into(cameraImageView);
        }

        // An empty frame enables tracing only when calculateSurfaceArea is true; a frame that
        // already has children is cleared and rebuilt, enabling tracing for any smart photo.
        if (frameLayoutPicturePreview.getChildCount() == 0) {
            addImageViews();
            if (isSmartPhoto && calculateSurfaceArea) {
                cameraImageView.setIsSurfaceAreaEnabled(isSmartPhoto);
                cameraImageView.setOnSurfaceDrawnListener(onSurfaceDrawnListener);
            } else
                frameLayoutPicturePreview.addView(buttonCameraUsePhoto);
        } else if (frameLayoutPicturePreview.getChildCount() >= 1) {
            frameLayoutPicturePreview.removeAllViews();
            addImageViews();
            if (isSmartPhoto) {
                cameraImageView.setIsSurfaceAreaEnabled(isSmartPhoto);
                cameraImageView.setOnSurfaceDrawnListener(onSurfaceDrawnListener);
            } else
                frameLayoutPicturePreview.addView(buttonCameraUsePhoto);
        }
        if (hasTracePoints()) {
            frameLayoutPicturePreview.addView(buttonCameraRetrace);
            frameLayoutPicturePreview.addView(buttonCameraSubmit);
            buttonCameraSubmit.requestLayout();
            tvWoundArea.setVisibility(View.VISIBLE);
        } else {
            // Retake is removed before being added so it is never attached twice.
            if (frameLayoutPicturePreview.indexOfChild(buttonCameraRetake) != -1)
                frameLayoutPicturePreview.removeView(buttonCameraRetake);
            frameLayoutPicturePreview.addView(buttonCameraRetake);
            if (!calculateSurfaceArea) {
                addAnnotationButtons();
            }
        }
        frameLayoutCameraPreview.setVisibility(View.GONE);
        frameLayoutPicturePreview.setVisibility(View.VISIBLE);

        // Tracing needs a sharp picture with a found sticker; only then are the view's
        // screen-to-image mappings set up.
        boolean canTrace = (
            !isImageBlurred && hasCalibrationSticker()
        );
        if (isSmartPhoto && canTrace) setupCameraImageView();
    }

    /**
     * Sets how the view maps screen touches to original-image pixels; the values that remain are
     * the offset and scale from Utils.getScreenToImageScale, assigned last.
     */
    private void setupCameraImageView() {
        if (HomeActivity.bitMapPhoto != null) {
            double originalImageWidth = Utils.getOriginalImageWidth(
                HomeActivity.bitMapPhoto
            );
            double scaledImageWidth = Utils.getScaledImageSize(
                this,
                cameraImageView
            ).x;
            cameraImageView.screenToOriginalImageOffset = Utils.getImageHorizontalVerticalOffset(
                this,
                cameraImageView
            );
            cameraImageView.screenToOriginalImageScale = (float) (
                originalImageWidth / scaledImageWidth
            );

            HashMap<String, Double> screenToImageScale = Utils.getScreenToImageScale(
                this
            );
            cameraImageView.screenToOriginalImageOffset = new org.opencv.core.Point(
                screenToImageScale.get("offsetX"),
                screenToImageScale.get("offsetY")
            );
            cameraImageView.screenToOriginalImageScale = screenToImageScale.get("scale").floatValue();
        }
    }


    /**
     * Places the annotate and clear buttons 10 px below the measurement text: text at y 200 with
     * height 60 gives a top margin of 270. Only primary captures with annotations enabled get
     * them.
     */
    private void addAnnotationButtons() {
        if (!isPrimaryCapture || !Utils.preferences.isAnnotationsEnabled()) return;

        // add buttons under measurement text if possible
        FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) buttonClearAnnotations.getLayoutParams();
        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) buttonAnnotate.getLayoutParams();
        float woundAreaY = tvWoundArea.getY();
        float height = tvWoundArea.getHeight(); // measurement Y refers to top of textview instead of bottom of text
        lp1.topMargin = (int) (woundAreaY + height + 10);
        lp2.topMargin = lp1.topMargin;
        buttonClearAnnotations.setLayoutParams(lp1);
        buttonAnnotate.setLayoutParams(lp2);
        if (frameLayoutPicturePreview.indexOfChild(buttonClearAnnotations) == -1) {
            frameLayoutPicturePreview.addView(buttonClearAnnotations);
            buttonClearAnnotations.requestLayout();
        }
        if (frameLayoutPicturePreview.indexOfChild(buttonAnnotate) == -1) {
            frameLayoutPicturePreview.addView(buttonAnnotate);
            buttonAnnotate.requestLayout();
        }
    }

    private void removeAnnotationButtons() {
        if (!isPrimaryCapture) return;

        if (frameLayoutPicturePreview.indexOfChild(buttonAnnotate) != -1)
            frameLayoutPicturePreview.removeView(buttonAnnotate);
        if (frameLayoutPicturePreview.indexOfChild(buttonClearAnnotations) != -1)
            frameLayoutPicturePreview.removeView(buttonClearAnnotations);
    }

    /**
     * Opens the picture for tracing if a photo and sticker exist: shows the measurement alert once
     * with the preview frozen, displays the picture with the sticker overlay and starts in smart
     * or manual mode according to preferences.
     */
    public void startSurfaceAreaTrace() {
        if (HomeActivity.bitMapPhoto == null ||
                !hasCalibrationSticker()) return;

        if (!hasShownTraceWoundAlert && !isImageBlurred && hasCalibrationSticker()) {
            camera.stopPreview();
            DialogUtils.showSurfaceAreaMeasurementAlertMessage(
                    CameraActivity.this,
                    new DialogNotify.NotifyCallBack() {
                        @Override
                        public void btnLeftCallBack() {
                            stopSfm();
                        }

                        @Override
                        public void btnRightCallBack() {
                            // Continue
                        }
                    }
            );
            hasShownTraceWoundAlert = true;
        }
        displayPhoto(true);
        drawCalibrationStickerOverlay();
        if (Utils.preferences.isSmartTraceEnabled()) {
            traceHelper.setManualTrace(false);
            showSmartPhotoModeSwitchButton();
        } else {
            traceHelper.setManualTrace(true);
            hideSmartPhotoModeSwitchButton();
        }
        cameraImageView.setViewAccordingToStep();
        showSmartPhotoInstruction();
    }

    /**
     * Manual mode hides the help link since the videos follow the smart steps; each smart step has
     * its own instruction text.
     */
    private void showSmartPhotoInstruction() {
        ivCameraInstructions.setVisibility(View.GONE);
        llTraceInstructions.setVisibility(View.VISIBLE);
        if (traceHelper.isManualTrace()) {
            llHelp.setVisibility(View.GONE);
            tvTraceInstructions.setText(R.string.smart_photo_manual_trace);
        } else {
            llHelp.setVisibility(View.VISIBLE);
            switch (traceHelper.getSmartTraceStep()) {
                case STEP_1:
                    tvTraceInstructions.setText(R.string.smart_photo_instruction_step_1);
                    break;
                case STEP_2:
                    tvTraceInstructions.setText(R.string.smart_photo_instruction_step_2);
                    break;
                case STEP_3:
                    tvTraceInstructions.setText(R.string.smart_photo_instruction_step_3);
                    break;
            }
        }
    }

    /**
     * The button offered is always the mode not in use, and only when smart trace is enabled.
     */
    private void showSmartPhotoModeSwitchButton() {
        if (Utils.preferences.isSmartTraceEnabled()) {
            btnManualTrace.setVisibility(traceHelper.isManualTrace() ? View.GONE : View.VISIBLE);
            btnSmartTrace.setVisibility(traceHelper.isManualTrace() ? View.VISIBLE : View.GONE);
        }
    }

    private void hideSmartPhotoModeSwitchButton() {
        btnManualTrace.setVisibility(View.GONE);
        btnSmartTrace.setVisibility(View.GONE);
    }

    /**
     * One dialog is created lazily and reused for every segmentation run; it cannot be cancelled,
     * so the user waits for the result.
     */
    private void showAutoTraceProgressDialog() {
        if (autoTraceProgressDialog == null) {
            autoTraceProgressDialog = new ProgressDialog(this);
            autoTraceProgressDialog.setMessage(getString(R.string.identifying_wound));
            autoTraceProgressDialog.setCancelable(false);
        }
        autoTraceProgressDialog.show();
    }

    @Override
    public void autoTraceDone(org.opencv.core.Point[] points) {
        cameraImageView.drawAutoSegmentedPoints(points);
        autoTraceProgressDialog.dismiss();
        showRetraceSubmitButtons();
    }

    @Override
    public void autoTraceFailed(Exception e) {
        // On failure the dialog is closed and the error only printed; the strokes stay on screen.
        autoTraceProgressDialog.dismiss();
        e.printStackTrace();
    }

    private void focusInitialBestGuess() {
        // Centre focus, posted two seconds after auto focus is selected in setCameraParameters.
        focusOnTarget(cameraPreview.getWidth() / 2, cameraPreview.getHeight() / 2);
    }

    /**
     * Taps in the top and bottom 15% bands, where controls sit, are ignored: on a 2000 px tall
     * preview only y between 300 and 1700 focuses.
     */
    private void focusOnTouch(MotionEvent event) {
        float margin = cameraPreview.getHeight() * 0.15f;
        if (event.getY() > margin && event.getY() < cameraPreview.getHeight() - margin) {
            focusOnTarget(event.getX(), event.getY());
        }
    }

    /**
     * Cancels any focus in progress and, where auto focus and metering areas are supported, aims
     * focus and metering at the point. If the parameters are refused it returns without focusing;
     * otherwise it draws the rectangle and starts auto focus 100 ms later.
     */
    private void focusOnTarget(float x, float y) {
        if (camera != null) {
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_AUTO)) {
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                    Rect focusRect = calculateFocusArea(x, y, FOCUS_AREA_SIZE);
                    List<Camera.Area> focusList = new ArrayList<>();
                    focusList.add(new Camera.Area(focusRect, 1000));
                    parameters.setFocusAreas(focusList);

                    Rect meteringRect = calculateFocusArea(x, y, (int) (FOCUS_AREA_SIZE * 1.5));
                    List<Camera.Area> meteringList = new ArrayList<>();
                    meteringList.add(new Camera.Area(meteringRect, 1000));
                    parameters.setMeteringAreas(meteringList);
                    try {
                        camera.setParameters(parameters);
                    } catch (Exception e) {
                        return;
                    }
                }
                showFocusRectangle(x, y);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        camera.autoFocus(mAutoFocusTakePictureCallback);
                    }
                }, 100);
            }
        }
    }

    private void resetFocus() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        parameters.setFocusAreas(null);
        parameters.setMeteringAreas(null);
        camera.setParameters(parameters);
    }

    private void cancelAutoFocus() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFocusAreas(null);
        parameters.setMeteringAreas(null);
        camera.setParameters(parameters);
        camera.cancelAutoFocus();
    }

    /**
     * The rectangle is offset by the preview's own position because the preview view may be
     * centred and wider than the screen.
     */
    private void showFocusRectangle(float x, float y) {
        if (cameraFocusView == null || cameraPreview == null) {
            return;
        }

        final int size = (int) (getResources().getDisplayMetrics().density * FOCUS_RECTANGLE_SIZE);
        float x1 = x + cameraPreview.getX();
        float y1 = y + cameraPreview.getY();
        Rect boundRect = new Rect((int) (x1 - size), (int) (y1 - size), (int) (x1 + size), (int) (y1 + size));
        cameraFocusView.setFocusing(true, boundRect);
    }

    /**
     * Maps a view point to the driver's -1000..1000 space and builds a square from it. For size
     * 300 on a 1080 px wide view: x 540 gives 0, so -150..150; x 1080 gives 1000, clamped to
     * 700..1000; x 0 gives -1000..-700.
     */
    private Rect calculateFocusArea(float x, float y, int sizeAreaIt) {
        int left = clamp(Float.valueOf((x / cameraPreview.getWidth()) * 2000 - 1000).intValue(), sizeAreaIt);
        int top = clamp(Float.valueOf((y / cameraPreview.getHeight()) * 2000 - 1000).intValue(), sizeAreaIt);
        return new Rect(left, top, left + sizeAreaIt, top + sizeAreaIt);
    }

    /**
     * Returns the square's left or top edge: centred on the coordinate when it fits, otherwise
     * pushed flush against the nearer bound of -1000 or 1000.
     */
    private int clamp(int touchCoordinateInCameraFrame, int sizeAreaIt) {
        int result;
        if (Math.abs(touchCoordinateInCameraFrame) + sizeAreaIt / 2 > 1000) {
            if (touchCoordinateInCameraFrame > 0) {
                result = 1000 - sizeAreaIt;
            } else {
                result = -1000;
            }
        } else {
            result = touchCoordinateInCameraFrame - sizeAreaIt / 2;
        }
        return result;
    }

    private String getCheckinSyncToken() {
        return db.getCurrentCheckinSyncToken();
    }

    private boolean isPhotoMirrored() {
        return db.isCurrentCheckinPhotoMirrored();
    }

    public boolean hasCalibrationSticker() {
        // Also true for the restored marker array, so restored measurements count as having a
        // sticker.
        return null != calibrationStickerCoordinates;
    }

    public boolean hasTracePoints() {
        return !surfaceAreaTracePoints.isEmpty();
    }

    // Helper method to tell if current check in is considered smart photo
    public boolean hasSmartPhoto() {
        // True only once measurements were received or restored and trace points are present.
        return surfaceAreaField != null && surfaceArea != null && hasTracePoints();
    }

    protected boolean needToUseDialogReceiver() {
        return true;
    }

    public void progressUpdate(int progress) {
    }

    @SuppressWarnings("deprecation")
    private Camera.AutoFocusCallback mAutoFocusTakePictureCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            cameraFocusView.setComplete(success);
        }
    };
}
