package com.prirenia.doctorassistant.computer_vision.geometry;

/**
 * Segment between two integer points, the Point counterpart of Linef. The native Algorithm builds
 * one per chord of a traced outline.
 */
public class Line {
    public Point p1, p2;

    public Line(Point p1, Point p2) {
        this.p1 = p1;
        this.p2 = p2;
    }
}
