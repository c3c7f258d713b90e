/*
 * Holds the current tracing step and a manual-trace flag, and converts signature-pad points into
 * OpenCV points. It also exposes two native routines from libraries loaded when the class
 * initializes. Images and results reach native code as raw long addresses, not Java objects.
 */
package com.prirenia.doctorassistant.smarttrace;

import com.github.gcacace.signaturepad.utils.TimedPoint;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class TraceHelper {

    /**
     * Starts at STEP_1 and changes only through the two setters below.
     */
    private SmartTraceStep smartTraceStep = SmartTraceStep.STEP_1;
    private boolean manualTrace = false;

    public TraceHelper() {

    }

    public SmartTraceStep getSmartTraceStep() {
        return smartTraceStep;
    }

    public void setSmartTraceStep(SmartTraceStep smartTraceStep) {
        this.smartTraceStep = smartTraceStep;
    }

    public boolean isManualTrace() {
        return manualTrace;
    }

    /**
     * Turning manual tracing on forces the step to MANUAL_TRACE. Turning it off leaves the step as
     * it was, so callers must set the step again themselves.
     */
    public void setManualTrace(boolean manualTrace) {
        this.manualTrace = manualTrace;
        if(this.manualTrace) {
            smartTraceStep = SmartTraceStep.MANUAL_TRACE;
        }
    }

    /**
     * Copies each point's x and y in list order and drops the timing data; an empty list yields an
     * empty contour.
     */
    public static List<org.opencv.core.Point> convertTimedPointsToOpenCVPoints(List<TimedPoint> timedPointList) {
        List<org.opencv.core.Point> contour = new ArrayList<>();
        for (TimedPoint point : timedPointList) {
            contour.add(new org.opencv.core.Point(point.x, point.y));
        }
        return contour;
    }

    static {
        // Runs once, at class initialization; a library that cannot be found raises
        // UnsatisfiedLinkError there, before any native method can be called.
        System.loadLibrary("opencv_java3");
        System.loadLibrary("c_v");
    }

    public native boolean segment(String directory, long roiNativePtr, long matBoxNativePtr, long matSourceNativePtr,
                                  long imageResultNativePtr);

    public native Point[] extractWoundContour(double[][] contour, long imageResultNativePtr);

}
