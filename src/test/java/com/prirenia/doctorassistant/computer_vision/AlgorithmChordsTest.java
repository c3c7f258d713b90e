/*
 * Checks the measurements Algorithm makes of a traced outline: area, perimeter, and head-to-toe
 * length and width, given both as numbers and as chord end points. It also checks that dispose
 * clears the native handle and which inputs the constructor refuses.
 */
package com.prirenia.doctorassistant.computer_vision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.prirenia.doctorassistant.computer_vision.geometry.Line;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AlgorithmChordsTest {

    @Test
    public void aTracedRectangleGivesItsAreaAndSides() {
        // 100 wide, 50 high (head to toe), traced with an extra point on the bottom side
        Algorithm algorithm = new Algorithm(new double[][] {{10, 20}, {110, 20}, {110, 70}, {60, 70}, {10, 70}},
                "surface_area_head_to_toe");

        assertEquals(5000, algorithm.statistics.get("area"), 1e-9);
        assertEquals(300, algorithm.statistics.get("perimeter"), 1e-9);
        assertEquals(50, algorithm.statistics.get("length"), 1e-9);
        assertEquals(100, algorithm.statistics.get("width"), 1e-9);
        // The length chord is vertical and the width chord horizontal, following the head-to-toe
        // direction.
        Line length = algorithm.chords.get("length");
        assertEquals(length.p1.getX(), length.p2.getX());
        assertEquals(50, Math.abs(length.p2.getY() - length.p1.getY()));
        Line width = algorithm.chords.get("width");
        assertEquals(width.p1.getY(), width.p2.getY());
        assertEquals(100, Math.abs(width.p2.getX() - width.p1.getX()));
        assertEquals(50, algorithm.lengthStat, 1e-9);
        assertEquals(100, algorithm.widthStat, 1e-9);

        algorithm.dispose();
        assertEquals(0, algorithm.nativeHandle);
    }

    @Test
    public void aDiamondsChordsRunThroughItsTips() {
        // The diagonals are 80 long (vertical, at x = 50) and 60 long (horizontal, at y = 40).
        // They give an area of 80 × 60 / 2 = 2400, and the chords lie along them.
        Algorithm algorithm = new Algorithm(new double[][] {{50, 0}, {80, 40}, {50, 80}, {20, 40}}, "surface_area_head_to_toe");
        assertEquals(2400, algorithm.statistics.get("area"), 1e-9);
        assertEquals(80, algorithm.lengthStat, 1e-9);
        assertEquals(50, algorithm.lengthX1, 1e-9);
        assertEquals(60, algorithm.widthStat, 1e-9);
        assertEquals(40, algorithm.widthY1, 1e-9);
    }

    @Test
    public void refusesAnUnknownTypeAndTooShortAnOutline() {
        // Both inputs are refused: three points with an unknown type, and two points with a known
        // type.
        assertThrows(IllegalArgumentException.class, () -> new Algorithm(new double[][] {{0, 0}, {1, 0}, {1, 1}}, "other"));
        assertThrows(IllegalArgumentException.class, () -> new Algorithm(new double[][] {{0, 0}, {1, 0}}, "surface_area_head_to_toe"));
    }
}
