/*
 * Runs PhotoProcessor on a synthetic JPEG holding a chessboard and a dark patch, and checks what
 * it reports through ImageAsyncResponse. Results records the analysis callback's coordinates,
 * corners and found flag, plus the bitmap from the image callback. The action lambda appends every
 * action name it receives. The test waits until the bitmap arrives and then checks the recorded
 * values.
 */
package com.prirenia.doctorassistant.asynctasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.prirenia.doctorassistant.computer_vision.geometry.Point;
import com.prirenia.doctorassistant.interfaces.ImageAsyncResponse;
import com.prirenia.doctorassistant.testing.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.CvType;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The smart photo's chessboard calibration (question sets whose surface area asks for one). */
@RunWith(RobolectricTestRunner.class)
public class PhotoProcessorTest {
    static {
        // OpenCV's Java bindings need their native library loaded before any Mat is created, so it
        // is loaded once when the class loads.
        System.loadLibrary("opencv_java3");
    }

    @Test
    public void aChessboardBesideTheWoundIsFoundWhereItWasDrawn() throws Exception {
        Activity screen = AppFlow.logInAsClinician();
        // 1280x960: a board of 5x5 squares of 50 px from (800, 300), its inner corners 850..1000;
        // a dark wound on the left
        Mat photo = new Mat(960, 1280, CvType.CV_8UC3, new Scalar(160, 180, 205));
        // A light margin around the board sets its outer squares apart from the skin-coloured
        // background.
        Imgproc.rectangle(photo, new org.opencv.core.Point(780, 280), new org.opencv.core.Point(1069, 569), new Scalar(250, 250, 250), -1);
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                // Dark squares go where row plus column is even, starting with the top-left square
                // at (800, 300).
                if ((row + col) % 2 == 0) {
                    Imgproc.rectangle(photo, new org.opencv.core.Point(800 + col * 50, 300 + row * 50),
                            new org.opencv.core.Point(849 + col * 50, 349 + row * 50), new Scalar(20, 20, 20), -1);
                }
            }
        }
        Imgproc.rectangle(photo, new org.opencv.core.Point(200, 300), new org.opencv.core.Point(500, 600), new Scalar(40, 30, 120), -1);
        MatOfByte jpeg = new MatOfByte();
        Imgcodecs.imencode(".jpg", photo, jpeg);
        Results results = new Results();

        new PhotoProcessor(jpeg.toArray(), 0, File.createTempFile("smart", ".jpg"), true, true, 0, 0,
                results, (action, view, reference) -> results.actions += action + " ", screen).run();
        AppFlow.waitUntil("the photo's results", () -> results.photo != null);

        assertTrue(results.found);
        // No action was requested, since the lambda appended nothing.
        assertEquals("", results.actions);
        // A board of 5x5 squares has 4x4 = 16 inner corners.
        assertEquals(16, results.corners.length);
        // the centre, and half the first-to-last corner distance (150 px across, 150 px down)
        assertEquals(925, results.coordinates[0], 2);
        assertEquals(425, results.coordinates[1], 2);
        // The corners run from 850 to 1000 across and from 350 to 500 down. That puts the centre
        // at (925, 425) and makes half the diagonal 150 × √2 / 2 ≈ 106 px.
        assertEquals(150 * Math.sqrt(2) / 2, results.coordinates[2], 2);
        // The bitmap keeps the JPEG's full width of 1280 px.
        assertEquals(1280, results.photo.getWidth());
    }

    /**
     * Keeps each callback's values for the assertions; the two callbacks the test does not need
     * ignore their input.
     */
    private static class Results implements ImageAsyncResponse {
        double[] coordinates;
        Point[] corners;
        boolean found;
        Bitmap photo;
        String actions = "";

        @Override
        public boolean processImageAnalysisResults(double[] coordinates, Point[] corners, boolean found) {
            this.coordinates = coordinates;
            this.corners = corners;
            this.found = found;
            return true;
        }

        @Override
        public void processImageAsyncResponse(File imageFile, Bitmap bitmap, boolean blurred) {
            photo = bitmap;
        }

        @Override
        public void processImageAsyncResponse(File outputFile, double[] coordinates, boolean blurred) {
        }

        @Override
        public void progressUpdate(int progress) {
        }
    }
}
