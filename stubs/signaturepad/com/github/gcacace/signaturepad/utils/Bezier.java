// Stand-in for com.github.gcacace.signaturepad.utils.Bezier (android-signaturepad), which no
// registry serves in the form the code uses: a cubic Bezier curve between two stroke points.
package com.github.gcacace.signaturepad.utils;

public class Bezier {
    /** Samples used to measure the curve's length. */
    private static final int LENGTH_STEPS = 10;

    public final TimedPoint startPoint;
    public final TimedPoint control1;
    public final TimedPoint control2;
    public final TimedPoint endPoint;

    public Bezier(TimedPoint startPoint, TimedPoint control1, TimedPoint control2, TimedPoint endPoint) {
        this.startPoint = startPoint;
        this.control1 = control1;
        this.control2 = control2;
        this.endPoint = endPoint;
    }

    /**
     * The curve's length, approximated by a polyline through LENGTH_STEPS + 1 points on it; for a
     * straight curve it is the distance between the end points.
     */
    public float length() {
        float length = 0;
        float px = startPoint.x;
        float py = startPoint.y;
        for (int i = 1; i <= LENGTH_STEPS; i++) {
            float t = (float) i / LENGTH_STEPS;
            float x = point(t, startPoint.x, control1.x, control2.x, endPoint.x);
            float y = point(t, startPoint.y, control1.y, control2.y, endPoint.y);
            length += (float) Math.hypot(x - px, y - py);
            px = x;
            py = y;
        }
        return length;
    }

    private static float point(float t, float start, float c1, float c2, float end) {
        float u = 1 - t;
        return u * u * u * start + 3 * u * u * t * c1 + 3 * u * t * t * c2 + t * t * t * end;
    }
}
