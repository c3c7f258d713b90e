// Stand-in for signature-pad's com.github.gcacace.signaturepad.utils.TimedPoint (interim, minimal:
// the x/y the trace code reads and its (x, y) constructor; the full signaturepad stand-in replaces
// this file).
package com.github.gcacace.signaturepad.utils;

public class TimedPoint {
    public float x;
    public float y;
    public long timestamp;

    public TimedPoint(float x, float y) {
        this.x = x;
        this.y = y;
        this.timestamp = System.currentTimeMillis();
    }
}
