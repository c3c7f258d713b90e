/*
 * Describes a line segment between two float points, built from points, a four-value array or a
 * JSON pair of point arrays. It offers segment intersection and length.
 */
package com.prirenia.doctorassistant.computer_vision.geometry;

import org.json.JSONArray;
import org.json.JSONException;

public class Linef {
    public Pointf p1, p2;

    public Linef() {
        p1 = new Pointf();
        p2 = new Pointf();
    }

    public Linef(Pointf p1, Pointf p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public Linef(Linef another) {
        // Shares the other line's point objects rather than copying them.
        this.p1 = another.p1;
        this.p2 = another.p2;
    }

    public Linef(double[] values) {
        this.p1 = new Pointf((float) values[0], (float) values[1]);
        this.p2 = new Pointf((float) values[2], (float) values[3]);
    }

    public Linef(JSONArray values) throws JSONException {
        this.p1 = new Pointf(values.getJSONArray(0));
        this.p2 = new Pointf(values.getJSONArray(1));
    }

    public Pointf intersection(Linef other) {
        float x1 = p1.x, x2 = p2.x, y1 = p1.y, y2 = p2.y;
        float x3 = other.p1.x, x4 = other.p2.x, y3 = other.p1.y, y4 = other.p2.y;

        // The denominator is the cross product of the two direction vectors. It is zero for
        // parallel or collinear segments, and both cases return null.
        float d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        // If d is zero, the lines are parallel and there is no intersection
        if (d == 0) return null;

        // Parameters of the intersection along each segment
        float ua = ((x3 - x1) * (y4 - y3) - (y3 - y1) * (x4 - x3)) / d;
        float ub = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1)) / d;

        // Both parameters must lie in [0,1] for the crossing to fall on each segment. For
        // (0,0)-(2,2) and (0,2)-(2,0), d is -8, ua and ub are both 0.5, and the result is (1,1).
        if (ua < 0 || ua > 1)
            return null;
        if (ub < 0 || ub > 1)
            return null;

        return new Pointf(x1 + ua * (x2 - x1), y1 + ua * (y2 - y1));
    }

    public double length() {
        return Math.sqrt(Math.pow(p2.x - p1.x, 2) +
                Math.pow(p2.y - p1.y, 2));
    }
}
