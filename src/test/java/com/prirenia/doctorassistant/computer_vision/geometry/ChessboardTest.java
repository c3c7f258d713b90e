/*
 * Checks Chessboard detection on synthetic RGBA photos passed by native address with a 960x540
 * screen size. Progressive detection must find the 16 inner corners of a drawn board of 5x5
 * squares, in photo pixels. Plain detection on a blank photo must report nothing. at() rounds
 * positions so that the checks do not depend on sub-pixel refinement.
 */
package com.prirenia.doctorassistant.computer_vision.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChessboardTest {

    /** A 2400x1800 RGBA photo holding a 5x5-square board of 120 px squares from (600, 400). */
    private static Mat boardPhoto() {
        Mat photo = new Mat(1800, 2400, CvType.CV_8UC4, new Scalar(230, 230, 230, 255));
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                // Dark squares go where row plus column is even. Inner corners fall at 600 + 120k
                // across and 400 + 120k down for k = 1..4, that is x from 720 to 1080 and y from
                // 520 to 880.
                if ((row + col) % 2 == 0) {
                    Imgproc.rectangle(photo, new Point(600 + col * 120, 400 + row * 120),
                            new Point(600 + col * 120 + 119, 400 + row * 120 + 119), new Scalar(20, 20, 20, 255), -1);
                }
            }
        }
        return photo;
    }

    private static String at(com.prirenia.doctorassistant.computer_vision.geometry.Point p) {
        // to the nearest 5 px, so sub-pixel refinement does not matter
        return Math.round(p.getX() / 5.0) * 5 + "," + Math.round(p.getY() / 5.0) * 5;
    }

    @Test
    public void progressiveDetectionFindsTheBoardsCornersInPhotoPixels() {
        Chessboard chessboard = new Chessboard();
        assertTrue(chessboard.useNativeDetection());
        chessboard.detectProgressive(boardPhoto().getNativeObjAddr(), 960, 540);

        assertTrue(chessboard.found);
        assertEquals(16, chessboard.corners.length);
        // 0, 3, 15 and 12 are the outer four of the 4x4 inner corners
        Set<String> outer = new HashSet<>(Arrays.asList(at(chessboard.corners[0]), at(chessboard.corners[3]),
                at(chessboard.corners[15]), at(chessboard.corners[12])));
        assertEquals(new HashSet<>(Arrays.asList("720,520", "1080,520", "720,880", "1080,880")), outer);
        // The centre is (720 + 1080) / 2 = 900 across and (520 + 880) / 2 = 700 down.
        assertEquals("900,700", at(chessboard.center));
        assertTrue(chessboard.logMessages.length > 0);
    }

    @Test
    public void aPhotoWithoutABoardIsNotFound() {
        Chessboard chessboard = new Chessboard();
        chessboard.detect(new Mat(900, 1200, CvType.CV_8UC4, new Scalar(230, 230, 230, 255)).getNativeObjAddr(), 960, 540);
        assertFalse(chessboard.found);
        // With no board, the corners stay null rather than becoming an empty array.
        assertNull(chessboard.corners);
    }
}
