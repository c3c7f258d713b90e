/*
 * Checks VideoProcessor's frame-to-frame tracking on synthetic grey frames passed by native
 * address. A first frame after initPoints sets up the points, and a shifted copy of it is tracked
 * with its movement measured. A blurred copy loses focus, and a new random scene loses the target.
 */
package com.prirenia.doctorassistant.computer_vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoProcessorTest {

    /** A 640x480 grey preview frame of smooth random texture. */
    private static Mat texture() {
        Mat frame = new Mat(480, 640, CvType.CV_8UC1);
        // Uniform noise is blurred with sigma 2 and then stretched back to 0..255. This gives
        // smooth texture at full contrast.
        Core.randu(frame, 0, 256);
        Imgproc.GaussianBlur(frame, frame, new Size(0, 0), 2);
        Core.normalize(frame, frame, 0, 255, Core.NORM_MINMAX);
        return frame;
    }

    private static Mat shifted(Mat frame, double dx, double dy) {
        Mat moved = new Mat();
        Mat m = new Mat(2, 3, CvType.CV_64F);
        // The matrix rows [1 0 dx] and [0 1 dy] make a pure translation. Reflected borders fill
        // the edge uncovered by the shift.
        m.put(0, 0, 1, 0, dx, 0, 1, dy);
        Imgproc.warpAffine(frame, moved, m, frame.size(), Imgproc.INTER_LINEAR, Core.BORDER_REFLECT);
        return moved;
    }

    @Test
    public void tracksTheTargetAcrossFramesAndMeasuresTheMovement() {
        VideoProcessor processor = new VideoProcessor();
        Mat first = texture();
        processor.initPoints();
        assertTrue(processor.processFrameGray(first.getNativeObjAddr()));

        // A shift of (6, 8) is a displacement of √(36 + 64) = 10 px, the value expected from
        // calculateDisplacementStdev below.
        assertTrue(processor.processFrameGray(shifted(first, 6, 8).getNativeObjAddr()));
        assertTrue(processor.isTracking());
        assertTrue(processor.isInFocus());
        assertEquals(100, processor.getWasCentralPercent(), 5);
        assertEquals(10, processor.calculateDisplacementStdev(), 0.5);
        Point[] points = processor.getOpticalFlowPoints();
        assertTrue(points.length > 20);
        Point size = processor.calculateWasCentralSize();
        assertTrue(size.x > 250 && size.x <= 330 && size.y > 180 && size.y <= 250);
        // This is half of the 640x480 frame.
        assertEquals(new Point(320, 240), processor.getScreenCenter());

        processor.resetDisplacements();
        // With no displacements recorded, the measure is 0.
        assertEquals(0, processor.calculateDisplacementStdev(), 1e-9);
    }

    @Test
    public void losesTheTargetOnAnotherSceneAndFocusOnABlurredFrame() {
        VideoProcessor processor = new VideoProcessor();
        Mat first = texture();
        processor.initPoints();
        processor.processFrameGray(first.getNativeObjAddr());

        Mat blurred = new Mat();
        // Sigma 4 is applied on top of the texture's own blur of sigma 2.
        Imgproc.GaussianBlur(first, blurred, new Size(0, 0), 4);
        processor.processFrameGray(blurred.getNativeObjAddr());
        assertFalse(processor.isInFocus());

        // A fresh random texture shares nothing with the first frame, so tracking reports false
        // and fewer than half the points remain central.
        assertFalse(processor.processFrameGray(texture().getNativeObjAddr()));
        assertTrue(processor.getWasCentralPercent() < 50);
    }
}
