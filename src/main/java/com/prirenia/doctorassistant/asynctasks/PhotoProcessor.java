/*
 * Runs off the main thread to turn one captured camera frame into a saved, rotated JPEG and, for
 * smart photos, to look for a calibration target in it. run decodes and rotates the frame and
 * writes it to the given file. It then hands the bitmap to chessboard or circle detection, which
 * leave their results in the shared fields circleCoordinates, chessboard and calibrationFound.
 * finish posts those results and the image to the delegate on the main thread and marks the
 * runnable finished. The hasCalibrationResults flag is read by detection on the worker thread and
 * set on the main thread, so analysis results are not delivered again while it stays set.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Severity;
import com.prirenia.doctorassistant.computer_vision.geometry.Chessboard;
import com.prirenia.doctorassistant.computer_vision.geometry.Circle;
import com.prirenia.doctorassistant.computer_vision.geometry.Point;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.interfaces.ActionLogDelegate;
import com.prirenia.doctorassistant.interfaces.ImageAsyncResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

import static com.prirenia.doctorassistant.utils.Utils.logBreadcrumb;

public class PhotoProcessor extends StoppableRunnable {
    private ImageAsyncResponse delegate;
    private ActionLogDelegate actionLogDelegate;
    private Bitmap mBitmap;
    private Mat mMat;
    private boolean finished = false;
    private Activity mActivity;
    private int mRotationDegree;
    /**
     * Filled only by detection. The chessboard path gives five entries (center x, center y, half
     * the corner-to-corner distance, -1, and a fifth left at 0); the circle path gives four.
     */
    private double[] circleCoordinates = null;
    private Chessboard chessboard = null;
    private boolean calibrationFound = false;
    private boolean isSmartPhoto;
    private boolean isCalibrationChessboard;
    /**
     * Volatile because finish sets it on the main thread while processChessboard reads it on the
     * worker thread; once it is true, chessboard detection is skipped or its results are dropped.
     */
    public volatile boolean hasCalibrationResults = false;
    private byte[] mData;
    private File imageFile;
    private int screenHeight;
    private int screenWidth;
    private boolean isImageBlurred = false;
    private HealoSQLiteHelper db;
    private Handler mainHandler;

    public PhotoProcessor(byte[] data, int rotationDegree, File pictureFile, boolean isSmartPhoto, boolean isCalibrationChessboard, int height, int width, ImageAsyncResponse delegate, ActionLogDelegate actionLogDelegate, Activity activity) {
        mData = data;
        mRotationDegree = rotationDegree;
        imageFile = pictureFile;
        this.isSmartPhoto = isSmartPhoto;
        this.isCalibrationChessboard = isCalibrationChessboard;
        screenHeight = height;
        screenWidth = width;
        this.delegate = delegate;
        this.actionLogDelegate = actionLogDelegate;
        mActivity = activity;
        db = HealoSQLiteHelper.getHelper(activity);
        mainHandler = new Handler(mActivity.getMainLooper());
    }

    @Override
    public void run() {
        // Decodes the compressed frame bytes, then builds a copy rotated by mRotationDegree. That
        // copy is what gets saved, analysed and handed to the delegate.
        mBitmap = BitmapFactory.decodeByteArray(mData, 0, mData.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(mRotationDegree);

        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Encodes at JPEG quality 85 into memory first, so the file is opened only once the whole
        // encoded buffer exists.
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bytes);

        try {
            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(imageFile);
            // The inner finally closes the stream even when writeTo or flush throws. The outer
            // catches only report the failure, so a save error does not stop detection or the
            // delegate callback.
            try {
                bytes.writeTo(fos);
                fos.flush();
            } finally {
                fos.close();
            }

        } catch (FileNotFoundException e) {
            Bugsnag.notify(e, Severity.ERROR);
            Log.e("PhotoProcessor","File not found: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Bugsnag.notify(e, Severity.ERROR);
            Log.e("PhotoProcessor","Error accessing file: " + e.getMessage());
            e.printStackTrace();
        }

        if (isSmartPhoto) {
            processSurfaceArea();
            // A failed detection still calls finish, so the delegate receives
            // calibrationFound=false and the image. This happens even if the runnable was shut
            // down meanwhile.
            if (!calibrationFound) {// Detection failed
                finish();
                return;
            }
        }

        // When detection didn't fail, a shutdown requested during processing skips finish
        // entirely, and the delegate gets no callback.
        if (isShutdown()) {
            return;
        }
        finish();
    }

    private void finish() {
        // Delegate calls run on the main thread through mainHandler. Analysis results go out only
        // while hasCalibrationResults is still false, but the image response is sent on every
        // post.
        Runnable r = new Runnable() {
            public void run() {
                if (!hasCalibrationResults) {
                    hasCalibrationResults = true;
                    Point[] tempPoints = null;
                    if (chessboard != null) {
                        tempPoints = chessboard.corners;
                    }
                    delegate.processImageAnalysisResults(PhotoProcessor.this.circleCoordinates, tempPoints, PhotoProcessor.this.calibrationFound);
                }
                delegate.processImageAsyncResponse(imageFile, mBitmap, isImageBlurred);
            }
        };
        mainHandler.post(r);
        // shutdown and finished are set right after posting, which can be before the main thread
        // has run the callback.
        shutdown();
        finished = true;
    }

    private void processSurfaceArea() {
        // Copies the rotated bitmap into a four-channel 8-bit Mat of the same size; the detectors
        // receive it through its native address.
        mMat = new Mat(mBitmap.getHeight(), mBitmap.getWidth(), CvType.CV_8UC4);
        Utils.bitmapToMat(mBitmap, mMat);

        if (isCalibrationChessboard) {
            processChessboard();
        } else {
            processCircle();
        }
    }

    private void processChessboard() {
        Date tempDate = new Date();
        chessboard = new Chessboard();
        // If results were already delivered, this returns before spending up to 20 s on detection,
        // leaving chessboard as a fresh, empty instance.
        if (hasCalibrationResults) return;
        try {
            // Detection is capped at 20000 ms. An exception inside the block is swallowed and
            // leaves calibrationFound unchanged, while a timeout forces it to false and logs a
            // reset action with the current check-in token.
            TimeLimitedCodeBlock.runWithTimeout(new Runnable() {
                @Override
                public void run() {
                    try {
                        logBreadcrumb("Chessboard Detection: started");
                        chessboard.detectProgressive(PhotoProcessor.this.mMat.getNativeObjAddr(), screenHeight, screenWidth);
                        calibrationFound = chessboard.found;
                        for (String logMessage : chessboard.logMessages) {
                            logBreadcrumb("Chessboard Detection: " + logMessage);
                        }
                    } catch (Exception e) {
                        System.out.println("live chessboard detection interrupted");
                    }
                }
            }, 20000, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            logBreadcrumb("Chessboard Detection: timed out - marking chessboard as missing");
            calibrationFound = false;
            actionLogDelegate.logAction("smart_photo_reset_timeout", "checkin", getSyncToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Date endDate = new Date();
        final long calibrationTime = endDate.getTime() - tempDate.getTime();
        logBreadcrumb("PhotoProcessor: Detect chessboard complete - time = " + calibrationTime + "ms");

        // Results delivered while detection ran are not replaced; a reset action is logged instead
        // and circleCoordinates keeps its previous value.
        if (hasCalibrationResults) {
            actionLogDelegate.logAction("smart_photo_reset_no_results", "checkin", getSyncToken());
            return;
        }
        if (!calibrationFound) {
            actionLogDelegate.logAction("smart_photo_reset_calibration_not_found", "checkin", getSyncToken());
            return;
        }

        // Only a found chessboard is uploaded, and on the shared thread pool so this worker isn't
        // blocked.
        new SfmCalibrationStickerUploadTask(getSyncToken(), chessboard).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        circleCoordinates = new double[5];
        circleCoordinates[0] = chessboard.center.getX() / 1d;
        circleCoordinates[1] = chessboard.center.getY() / 1d;
        circleCoordinates[2] = (chessboard.corners[0].getX() - chessboard.center.getX()) / 1d;
        circleCoordinates[3] = -1;
        // Entry 2 ends up as half the distance between the first and last corners. For example,
        // corners (100, 100) and (400, 500) give depth 500 and a value of 250.
        double depth = Math.sqrt(Math.pow(chessboard.corners[0].getX() - chessboard.corners[chessboard.corners.length - 1].getX(), 2) + Math.pow(chessboard.corners[0].getY() - chessboard.corners[chessboard.corners.length - 1].getY(), 2));
        circleCoordinates[2] = (depth / 1d) / 2d;

    }

    /**
     * Reports calibration as found only when detectCircle found the sticker. The array holds x, y,
     * radius and area, so it has 4 entries instead of 5.
     */
    private void processCircle() {
        Circle circle = new Circle(screenWidth, screenHeight);
        circle.detectCircle(mMat.getNativeObjAddr(), screenHeight, screenWidth);
        // A zero or negative radius counts as no detection, but the coordinates are filled either
        // way, so the delegate receives them even on failure.
        calibrationFound = circle.radius > 0;

        circleCoordinates = new double[4];
        circleCoordinates[0] = circle.x / 1d;
        circleCoordinates[1] = circle.y / 1d;
        circleCoordinates[2] = circle.radius / 1d;
        circleCoordinates[3] = circle.area / Math.pow(1d, 2);
    }


    /**
     * Becomes true in finish once results are posted, not once the delegate has handled them.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Read from the database on each call, so logged actions and uploads carry the current
     * check-in's token.
     */
    private String getSyncToken() {
        return db.getCurrentCheckinSyncToken();
    }
}
