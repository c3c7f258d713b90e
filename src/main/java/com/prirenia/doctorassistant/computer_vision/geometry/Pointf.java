/*
 * Holds a float point, with a helper that scales its distance from a given center and a
 * constructor that reads a JSON array.
 */
package com.prirenia.doctorassistant.computer_vision.geometry;

import org.json.JSONArray;
import org.json.JSONException;

public class Pointf {
    float x, y;

    public Pointf() {
        // An unset point reads as (-1,-1), the same default as the integer Point.
        x = -1;
        y = -1;
    }

    public Pointf(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Pointf(Pointf another) {
        this.x = another.x;
        this.y = another.y;
    }

    public Pointf(Point original) {
        this.x = (float) original.getX();
        this.y = (float) original.getY();
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public Pointf scalePointFromCenter(Pointf center, float scaleFactor) {
        // Each offset from the center is multiplied by the factor, so (4,6) about (2,2) with
        // factor 0.5 gives (3,4).
        float newX = (this.x - center.x) * scaleFactor + center.x;
        float newY = (this.y - center.y) * scaleFactor + center.y;

        return new Pointf(newX, newY);
    }

    public Pointf(JSONArray values) throws JSONException {
        // Values are rounded to whole numbers before they are stored, so [3.6, 2.4] gives (4.0,
        // 2.0).
        this.x = (float) Math.round(values.getDouble(0));
        this.y = (float) Math.round(values.getDouble(1));
    }
}
