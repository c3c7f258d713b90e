/*
 * Analyses camera preview frames on a background loop to decide when to capture the next photo of
 * a structure-from-motion series while recording. The camera side calls addFrame, which accepts a
 * frame only when the previous one is done. run picks that frame up and makes a gray image; while
 * recording, processSFM gates it on timing, tracking, focus and motion before uploading a colour
 * frame and updating progress. Every UI change is posted to the main thread through mainHandler.
 * Captures happen only after startRecording, and recording ends when tracking is lost or the
 * desired count is reached.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.prirenia.doctorassistant.activities.CameraActivity;
import com.prirenia.doctorassistant.computer_vision.VideoProcessor;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.model.form.FormField;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

public class PreviewProcessor extends StoppableRunnable {
    private Mat mYuv;
    private Mat mGray;

    private CameraActivity mCameraActivity;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private android.hardware.Camera.Size mCameraSize;
    private long mPreviewPixels;

    private boolean isSmartPhoto;
    private FormField surfaceAreaField;

    /**
     * Timing gates that processSFM applies against each frame's arrival time; blurWaitTime also
     * sets the loop's sleep between polls.
     */
    private final int minTimeBetweenCaptures = 400; // in milliseconds
    private final int minTimeBeforeDisplacementError = 1650; // in milliseconds
    private final int blurWaitTime = 50; // in milliseconds
    private final int initialDelay = 200; // in milliseconds
    private long mConsecutiveBlurStartTime;
    private long mLastBlurRejectionTime;

    private double mInitialSharpness;
    private volatile boolean mRecording = false;
    /**
     * Single-frame slot that is true from when addFrame claims a frame until run finishes it.
     * Frames arriving in between are dropped rather than queued.
     */
    private AtomicBoolean mProcessing = new AtomicBoolean();
    /**
     * Volatile so the worker thread sees the buffer written by the thread calling addFrame.
     */
    private volatile byte[] currentFrameData;
    private int mRecordedPhotoCount;
    private int mDesiredSfmPhotoCount;
    private double mUnmodifiedInitialSharpness;
    private VideoProcessor mVideoProcessor = new VideoProcessor();
    private Handler mainHandler;

    private long mProcessingStartTime = 0;
    private long mRecordingStartTime = 0;
    private long mLastSfmCaptureTime = 0;
    private long mLastSfmValidDisplacement = 0;
    private long mLastGoodFrame = 0;
    /**
     * Zero means not yet derived; processSFM sets it from the tracked region's size.
     */
    private double mMinDisplacementStdev = 0;

    public PreviewProcessor(CameraActivity activity, Camera.Size size, Camera.Size cameraSize, int desiredSfmPhotoCount, double initialSharpness, boolean isSmartPhoto, FormField surfaceAreaField) {

        mDesiredSfmPhotoCount = desiredSfmPhotoCount;
        mCameraActivity = activity;
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        mCameraSize = cameraSize;
        mPreviewPixels = mPreviewWidth * mPreviewHeight;
        mInitialSharpness = initialSharpness;
        this.isSmartPhoto = isSmartPhoto;
        this.surfaceAreaField = surfaceAreaField;
        mainHandler = new Handler(mCameraActivity.getMainLooper());
        mProcessing.set(false);
    }

    public void startRecording() {
        mRecording = true;
        // Reset to 0 so the next processed frame becomes the recording start for the initial-delay
        // gate.
        mRecordingStartTime = 0;
        mVideoProcessor.initPoints();
    }

    public void stopRecording() {
        mRecording = false;
        mRecordingStartTime = 0;
        hideSfmTooltip();
    }

    public boolean isRecording() {
        return mRecording;
    }

    public void addFrame(byte[] data) {
        // Succeeds only when no frame is in flight. The start time is taken here, so every timing
        // check in processSFM measures from when the frame arrived, not from when it was
        // processed.
        if (mProcessing.compareAndSet(false, true)) {
            mProcessingStartTime = System.currentTimeMillis();
            currentFrameData = data;
        }
    }

    private void finishProcessing() {
        // Clearing the data before releasing the flag matters. Releasing first could let addFrame
        // store a new frame that this line then wipes, leaving the slot claimed with no data, and
        // run would never process or free it.
        currentFrameData = null;
        mProcessing.set(false);
    }


    @Override
    public void run() {
        while (isActive()) {
            // Both conditions are checked because addFrame sets the flag before the data.
            if (mProcessing.get() && currentFrameData != null) {
                try {
                    // A YUV 4:2:0 buffer has width bytes per row over height * 1.5 rows (luma plus
                    // subsampled chroma); for example, 640x480 gives 720 rows by 640 columns. The
                    // gray conversion keeps the luma plane.
                    mYuv = new Mat((int) (mPreviewHeight * 1.5), mPreviewWidth, CvType.CV_8UC1);
                    mYuv.put(0, 0, currentFrameData);
                    mGray = new Mat();

                    Imgproc.cvtColor(mYuv, mGray, Imgproc.COLOR_YUV2GRAY_420);

                    if (isRecording()) {
                        processSFM();
                    }

                } catch (CvException e) {
                    Bugsnag.notify(e, Severity.WARNING);
                }
                if (mYuv != null) mYuv.release();
                if (mGray != null) mGray.release();
                finishProcessing();
            }

            try {
                // Polls every 50 ms whether or not a frame was handled.
                Thread.sleep(blurWaitTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void processSFM() {
        if (mRecordingStartTime == 0) {
            mRecordingStartTime = mProcessingStartTime;
        }
        if (mLastSfmCaptureTime == 0) {
            mLastSfmCaptureTime = mProcessingStartTime;
        }

        // Three time gates apply, all measured from the frame's arrival: 200 ms after recording
        // starts, 400 ms since the last capture, and 50 ms since the last blur rejection.
        if (mProcessingStartTime - mRecordingStartTime < initialDelay) {
            Log.d("CameraPreviewCallback", "Skipping: initial delay");
            return;
        }

        if (mProcessingStartTime - mLastSfmCaptureTime < minTimeBetweenCaptures) {
            Log.d("CameraPreviewCallback", "Skipping: min time between captures (" + (mProcessingStartTime - mLastSfmCaptureTime) + ")");
            return;
        }

        if (mProcessingStartTime - mLastBlurRejectionTime < blurWaitTime) {
            Log.d("CameraPreviewCallback", "Skipping: blur delay");
            return;
        }

        // If the central check fails after at least one good frame, nothing is captured. More than
        // 6000 ms since the last good frame reports tracking lost; otherwise the user is guided to
        // recover. A pass, or a failure before any good frame, records this frame as good.
        boolean wasCentralPassed = mVideoProcessor.processFrameGray(mGray.getNativeObjAddr());
        mVideoProcessor.getWasCentralPercent();
        if (!wasCentralPassed && mLastGoodFrame != 0) {
            if (mProcessingStartTime - mLastGoodFrame > 6000) {
                trackingLost();
                return;
            } else {
                recoverTracking();
                return;
            }
        } else {
            mLastGoodFrame = mProcessingStartTime;
        }

        if (mCameraActivity != null && mCameraActivity.debugVisuals)
            drawPoints();

        // The threshold scales with the tracked region's larger side in bands; for example, a
        // 350-pixel side gives 350 * 0.004 = 1.4. It is computed on the first frame that reaches
        // here and kept while nonzero.
        if (mMinDisplacementStdev == 0) {
            final Point size = mVideoProcessor.calculateWasCentralSize();
            double maxDimension = Math.max(size.x, size.y);
            if (maxDimension < 300) {
                mMinDisplacementStdev = maxDimension * 0.003;
            } else if (maxDimension < 400) {
                mMinDisplacementStdev = maxDimension * 0.004;
            } else if (maxDimension < 500) {
                mMinDisplacementStdev = maxDimension * 0.005;
            } else {
                mMinDisplacementStdev = maxDimension * 0.007;
            }
        }

        // Lost tracking ends the recording. This branch and the out-of-focus branch both reset the
        // motion-warning timer, so the warning below doesn't fire right after.
        if (!mVideoProcessor.isTracking()) {
            trackingLost();
            stopRecording();
            mLastSfmValidDisplacement = mProcessingStartTime;

        } else if (!mVideoProcessor.isInFocus()) {
            refocusTracking();
            mLastSfmValidDisplacement = mProcessingStartTime;

        } else {
            double displacementStdev = mVideoProcessor.calculateDisplacementStdev();
            // Motion must exceed the threshold but stay under 10% of the preview width, e.g. under
            // 128 for a 1280-wide preview. Too little or too much motion captures nothing.
            if (displacementStdev > mMinDisplacementStdev && displacementStdev < mPreviewWidth * 0.10) {
                mVideoProcessor.resetDisplacements();
                mLastSfmValidDisplacement = mProcessingStartTime;
                hideSfmWarning();

                // The next 400 ms gap is measured from the current clock rather than from the
                // frame's arrival time.
                mLastSfmCaptureTime = System.currentTimeMillis();
                mRecordedPhotoCount++;

                // The colour frame is converted from the original YUV Mat and handed to the upload
                // task. The incremented count, which starts at 1, is passed as its index.
                Mat upright = new Mat();
                Imgproc.cvtColor(mYuv, upright, 92);

                new UploadSFMImageAsyncTask(mRecordedPhotoCount, getSyncToken(), Utils.caseId, false, surfaceAreaField.getCalibrationType(), null, isPhotoMirrored(), mCameraActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, upright);
                if (isActive()) {
                    animateSfm();
                }

                // Reaching the desired count stops recording and then finishes the series or shows
                // the photo, depending on isSmartPhoto. The isActive checks skip these UI updates
                // once the runnable is stopped.
                if (isActive() && mRecordedPhotoCount >= mDesiredSfmPhotoCount) {
                    stopRecording();
                    if (isSmartPhoto) {
                        finishSfmCapture();
                    } else {
                        displayPhoto();
                    }
                }
            } else if (mProcessingStartTime - mLastSfmValidDisplacement > minTimeBeforeDisplacementError) {
                notEnoughMotion(displacementStdev);
            }
        }
    }


    /**
     * The UI helpers below post to the main thread because processSFM runs on the worker thread
     * and views must be touched on the main thread.
     */
    private void animateSfm() {
        Runnable animate = new Runnable() {
            @Override
            public void run() {
                // For example, 3 of 12 photos gives a progress of 0.25.
                float progress = (float) mRecordedPhotoCount / (float) mDesiredSfmPhotoCount;
                mCameraActivity.captureProgressIndicator.setProgress(progress);
            }
        };

        mainHandler.post(animate);
    }

    private void drawPoints() {
        Runnable draw = new Runnable() {
            @Override
            public void run() {
                mCameraActivity.drawPoints(mVideoProcessor);
            }
        };

        mainHandler.post(draw);
    }

    private void displayPhoto() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                mCameraActivity.displayPhoto(true);
            }
        };

        mainHandler.post(task);
    }

    private void finishSfmCapture() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                mCameraActivity.finishSfmCapture();
            }
        };

        mainHandler.post(task);
    }

    private void refocusTracking() {
        // Asks the tracker for a vector scaled to 15% of the preview width, then turns it a
        // quarter turn: (x, y) becomes (-y, x), so (10, 0) becomes (0, 10).
        Point refocusVector = mVideoProcessor.getRefocusVector((int) (mPreviewWidth * .15));
        refocusVector = new Point(-refocusVector.y, refocusVector.x);

        // Copied to a final local so the anonymous Runnable can capture it.
        final Point finalVector = refocusVector;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                mCameraActivity.showSfmRefocusIndicator(finalVector);
            }
        };

        mainHandler.post(task);
    }

    private void recoverTracking() {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                mCameraActivity.showSfmRecoverTracking();
            }
        };

        mainHandler.post(task);
    }

    private void notEnoughMotion(final double displacementStdev) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                mCameraActivity.showSfmWarning("Move smoothly in one direction (" + displacementStdev + ")");
                mCameraActivity.showSfmWarning("Move smoothly in one direction");
            }
        };
        mainHandler.post(task);
    }

    private void trackingLost() {
        mVideoProcessor.getWasCentralPercent();

        Runnable task = new Runnable() {
            @Override
            public void run() {
                mCameraActivity.sfmTrackingLost();
            }
        };

        mainHandler.post(task);
    }

    private void hideSfmWarning() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                mCameraActivity.hideSfmWarning();
            }
        };
        mainHandler.post(task);
    }

    private void sfmTip(final String message) {
        Runnable tip = new Runnable() {
            @Override
            public void run() {
                mCameraActivity.sfmTip(message);
            }
        };

        mainHandler.post(tip);
    }

    private void sfmTipReset() {
        Runnable tip = new Runnable() {
            @Override
            public void run() {
                mCameraActivity.sfmTipReset();
            }
        };

        mainHandler.post(tip);
    }

    private void hideSfmTooltip() {
        Runnable tip = new Runnable() {
            @Override
            public void run() {
                mCameraActivity.hideSfmTooltip();
            }
        };
        mainHandler.post(tip);
    }

    /**
     * Looked up on each call, so each upload uses the check-in that is current at capture time.
     */
    private String getSyncToken() {
        return HealoSQLiteHelper.getHelper(mCameraActivity).getCurrentCheckinSyncToken();
    }

    private boolean isPhotoMirrored() {
        return HealoSQLiteHelper.getHelper(mCameraActivity).isCurrentCheckinPhotoMirrored();
    }
}
