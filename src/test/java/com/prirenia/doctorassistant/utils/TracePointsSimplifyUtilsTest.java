/*
 * Checks TracePointsSimplifyUtils.simplify on two pixel-by-pixel outlines, with no Robolectric
 * runner since only OpenCV points are needed. Points along straight runs and one-pixel steps
 * should go, while corners and larger bends stay.
 */
package com.prirenia.doctorassistant.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.opencv.core.Point;

import java.util.ArrayList;
import java.util.List;

public class TracePointsSimplifyUtilsTest {
    @Test
    public void keepsCornersAndDropsPointsAlongStraightEdges() {
        // A 10 x 10 square outlined pixel by pixel, as findContours gives it.
        List<Point> contour = new ArrayList<>();
        // The four loops walk the square clockwise without repeating a corner, so the contour ends
        // at (0, 1) rather than back at (0, 0).
        for (int x = 0; x < 10; x++) contour.add(new Point(x, 0));
        for (int y = 0; y < 10; y++) contour.add(new Point(10, y));
        for (int x = 10; x > 0; x--) contour.add(new Point(x, 10));
        for (int y = 10; y > 0; y--) contour.add(new Point(0, y));

        Point[] simplified = TracePointsSimplifyUtils.simplify(contour.toArray(new Point[0]));

        // Besides the four corners, the expected array keeps the contour's last point (0, 1), so
        // the end of an open run is not dropped.
        assertArrayEquals(new Point[]{new Point(0, 0), new Point(10, 0), new Point(10, 10),
                new Point(0, 10), new Point(0, 1)}, simplified);
    }

    @Test
    public void dropsOnePixelStepsButKeepsLargerBends() {
        // Three one-pixel steps form a diagonal from (0, 0) to (3, 3), followed by a seven-pixel
        // straight run to (10, 3).
        Point[] staircase = {new Point(0, 0), new Point(1, 0), new Point(1, 1), new Point(2, 1),
                new Point(2, 2), new Point(3, 2), new Point(3, 3), new Point(10, 3)};

        Point[] simplified = TracePointsSimplifyUtils.simplify(staircase);

        // The steps collapse into a single segment, but the turn at (3, 3) from diagonal to
        // horizontal is kept.
        assertArrayEquals(new Point[]{new Point(0, 0), new Point(3, 3), new Point(10, 3)}, simplified);
    }
}
