// Stand-in for com.github.gcacace.signaturepad.utils.ControlTimedPoints (android-signaturepad),
// which no registry serves in the form the code uses: the two control points found for a point of
// a smoothed stroke.
package com.github.gcacace.signaturepad.utils;

public class ControlTimedPoints {
    public final TimedPoint c1;
    public final TimedPoint c2;

    public ControlTimedPoints(TimedPoint c1, TimedPoint c2) {
        this.c1 = c1;
        this.c2 = c2;
    }
}
