/*
 * Tests TraceHelper's segmentation and wound outline on a synthetic photo, passing OpenCV Mats by
 * native address. woundPhoto draws a noisy dark ellipse on skin tone. The first test paints
 * strokes (127 unmarked, 255 wound, 0 background), segments with "grabcut" into a label Mat, and
 * extracts the outline from seed points. It then checks the area, box and labels. The second
 * expects false without a wound stroke or with an unknown strategy.
 */
package com.prirenia.doctorassistant.smarttrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TraceHelperTest {

    /** 640x480 RGB skin with a dark red wound, an ellipse of half-axes 90 x 60 around (320, 240). */
    private static Mat woundPhoto() {
        Mat photo = new Mat(480, 640, CvType.CV_8UC3, new Scalar(210, 160, 135));
        Imgproc.ellipse(photo, new Point(320, 240), new Size(90, 60), 0, 0, 360, new Scalar(130, 35, 30), -1);
        Mat noise = new Mat(480, 640, CvType.CV_8UC3);
        Core.randn(noise, 0, 8);
        Core.add(photo, noise, photo);
        return photo;
    }

    @Test
    public void segmentsTheWoundFromTheStrokesAndOutlinesIt() {
        TraceHelper traceHelper = new TraceHelper();
        Mat photo = woundPhoto();
        // as CameraActivity paints them: 127 unmarked, 255 inside the wound, 0 around it
        Mat strokes = new Mat(480, 640, CvType.CV_8UC1, new Scalar(127));
        // A 6 px line from x 290 to 350 lies inside the ellipse, which spans x 230..410.
        Imgproc.line(strokes, new Point(290, 240), new Point(350, 240), new Scalar(255), 6);
        // This rectangle lies wholly outside the ellipse, which spans y 180..300.
        Imgproc.rectangle(strokes, new Point(180, 140), new Point(460, 340), new Scalar(0), 6);
        Mat labels = new Mat(480, 640, CvType.CV_8UC1);
        Mat segImage = new Mat(480, 640, CvType.CV_8UC3);

        assertTrue(traceHelper.segment("grabcut", photo.getNativeObjAddr(), strokes.getNativeObjAddr(),
                labels.getNativeObjAddr(), segImage.getNativeObjAddr()));
        Point[] outline = traceHelper.extractWoundContour(new double[][] {{290, 240}, {320, 240}, {350, 240}},
                labels.getNativeObjAddr());

        // π·90·60 ≈ 16,965 px², allowed off by 5%, about 848.
        assertEquals(Math.PI * 90 * 60, Imgproc.contourArea(new MatOfPoint2f(outline)), 0.05 * Math.PI * 90 * 60);
        Rect box = Imgproc.boundingRect(new MatOfPoint2f(outline));
        // Left and top edges: 320 − 90 = 230 and 240 − 60 = 180, within 4 px.
        assertEquals(230, box.x, 4);
        assertEquals(180, box.y, 4);
        // Mat.get takes row then column: the centre is wound and the corner, beyond the background
        // rectangle, is not.
        assertEquals(new Scalar(255), new Scalar(labels.get(240, 320)));
        assertEquals(new Scalar(0), new Scalar(labels.get(20, 20)));
    }

    @Test
    public void failsWithoutAWoundStrokeOrWithAnUnknownStrategy() {
        TraceHelper traceHelper = new TraceHelper();
        Mat photo = woundPhoto();
        Mat unmarked = new Mat(480, 640, CvType.CV_8UC1, new Scalar(127));
        Mat marked = unmarked.clone();
        Imgproc.line(marked, new Point(290, 240), new Point(350, 240), new Scalar(255), 6);
        // Left empty; only the return values are checked.
        Mat labels = new Mat();
        Mat segImage = new Mat();

        assertFalse(traceHelper.segment("grabcut", photo.getNativeObjAddr(), unmarked.getNativeObjAddr(),
                labels.getNativeObjAddr(), segImage.getNativeObjAddr()));
        // Same strokes as a valid input, so only the strategy name makes this fail.
        assertFalse(traceHelper.segment("watershed", photo.getNativeObjAddr(), marked.getNativeObjAddr(),
                labels.getNativeObjAddr(), segImage.getNativeObjAddr()));
    }
}
