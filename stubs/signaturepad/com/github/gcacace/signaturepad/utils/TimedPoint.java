// Stand-in for com.github.gcacace.signaturepad.utils.TimedPoint (android-signaturepad), which no
// registry serves in the form the code uses: a touch point and when it was made.
package com.github.gcacace.signaturepad.utils;

public class TimedPoint {
    public final float x;
    public final float y;
    public final long timestamp;

    public TimedPoint(float x, float y) {
        this.x = x;
        this.y = y;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * "[x, y]", so a List of points prints as a JSON array of pairs, e.g. [[1.0, 2.0], [3.5, 4.0]].
     * The app stores trace points in that form and reads them back with Gson.
     */
    @Override
    public String toString() {
        return "[" + x + ", " + y + "]";
    }
}
