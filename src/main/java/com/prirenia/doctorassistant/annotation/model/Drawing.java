package com.prirenia.doctorassistant.annotation.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One stroke of an annotation: its points in drawing order. The server format writes it as an
 * array of [x, y] pairs (DrawingSerializer and DrawingDeserializer).
 */
public class Drawing {

    private List<Point> points;

    public Drawing() {
        points = new ArrayList<>();
    }

    /**
     * Keeps the given list itself, without copying.
     */
    public Drawing(List<Point> points) {
        this.points = points;
    }

    public List<Point> getPoints() {
        return points;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }
}
