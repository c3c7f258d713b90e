package com.prirenia.doctorassistant.annotation.model;

/**
 * A float point of an annotation stroke, in the coordinates of the surface it was drawn on. Plain
 * Gson writes it as {"x": .., "y": ..}; the server format writes it as an [x, y] pair through
 * DrawingSerializer instead.
 */
public class Point {

    private float x;
    private float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * Scales this point in place and then shifts it: x becomes x * factor + offsetX, and the same
     * for y. For example, (10, 20) scaled by 2 with offsets (5, 0) becomes (25, 40).
     */
    public void scale(float factor, int offsetX, int offsetY) {
        x = x * factor + offsetX;
        y = y * factor + offsetY;
    }
}
