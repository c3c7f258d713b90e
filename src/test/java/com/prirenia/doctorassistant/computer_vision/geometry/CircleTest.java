/*
 * Checks Circle's sticker detection and blur check on synthetic 1200x900 photos. Each photo is a
 * noisy skin-toned background with a round spot, converted to an ARGB Bitmap and back. A white
 * spot must be found with its centre, radius and area, a dark spot of the same size must not be,
 * and a heavy blur must be flagged while the sharp photo is not.
 */
package com.prirenia.doctorassistant.computer_vision.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CircleTest {

    /** A 1200x900 photo of textured skin with a white sticker of radius 60 at (700, 400), as PhotoProcessor hands it over. */
    private static Mat stickerPhoto() {
        return photoWithSpot(new Scalar(255, 255, 255, 255));
    }

    /** The same photo with a round spot of this colour where the sticker was. */
    private static Mat photoWithSpot(Scalar colour) {
        Mat photo = new Mat(900, 1200, CvType.CV_8UC4, new Scalar(205, 160, 140, 255));
        Mat noise = new Mat(900, 1200, CvType.CV_8UC4);
        // Gaussian noise with a standard deviation of 12 keeps the background from being flat.
        Core.randn(noise, 0, 12);
        Core.add(photo, noise, photo);
        Imgproc.circle(photo, new Point(700, 400), 60, colour, -1);
        Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(photo, bitmap);
        Mat mat = new Mat(900, 1200, CvType.CV_8UC4);
        Utils.bitmapToMat(bitmap, mat);
        return mat;
    }

    @Test
    public void findsTheStickerWhereItWasDrawn() {
        // The constructor gets 540 then 960, the reverse of the order that detectCircle receives
        // below.
        Circle circle = new Circle(540, 960);
        // PhotoProcessor passes the screen height first
        circle.detectCircle(stickerPhoto().getNativeObjAddr(), 960, 540);
        assertEquals(700, circle.x, 4);
        assertEquals(400, circle.y, 4);
        assertEquals(60, circle.radius, 4);
        // The area is derived from the detected radius as π r², so it is checked to within 1e-6.
        assertEquals(Math.PI * circle.radius * circle.radius, circle.area, 1e-6);
        assertEquals(700, circle.center.getX(), 4);
    }

    @Test
    public void aDarkRoundSpotIsNoSticker() {
        Circle circle = new Circle(540, 960);
        circle.detectCircle(photoWithSpot(new Scalar(30, 40, 120, 255)).getNativeObjAddr(), 960, 540);
        // When no sticker is detected, x and y stay at -1 and the radius at 0.
        assertEquals(-1, circle.x, 0);
        assertEquals(-1, circle.y, 0);
        assertEquals(0, circle.radius, 0);
    }

    @Test
    public void flagsABlurredPhotoAndNotASharpOne() {
        Circle circle = new Circle(540, 960);
        Mat sharp = stickerPhoto();
        Mat blurred = new Mat();
        // A blur of sigma 6 on the same photo must flip the result, while the sharp original stays
        // unflagged.
        Imgproc.GaussianBlur(sharp, blurred, new Size(0, 0), 6);
        assertFalse(circle.detectBlur(sharp.getNativeObjAddr()));
        assertTrue(circle.detectBlur(blurred.getNativeObjAddr()));
    }
}
