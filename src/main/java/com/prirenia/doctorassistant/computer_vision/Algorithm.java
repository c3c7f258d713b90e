/*
 * Holds a set of trace points and an algorithm type, hands them to the native library when
 * constructed, and carries width and length endpoint values, chords and statistics for callers to
 * read.
 */
package com.prirenia.doctorassistant.computer_vision;

import com.prirenia.doctorassistant.computer_vision.geometry.Line;

import java.util.HashMap;

public class Algorithm {
    public long nativeHandle;
    public double[][] tracePoints;
    public double widthX1, widthX2, widthY1, widthY2, widthStat;
    public double lengthX1, lengthX2, lengthY1, lengthY2, lengthStat;
    public String algorithmType;

    public HashMap<String, Line> chords;
    public HashMap<String, Double> statistics;

    static {
        System.loadLibrary("c_v");
    }

    public native void initialise(double[][] tracePoints, String algorithmType);
    public native void dispose();

    public Algorithm(double[][] tracePoints, String algorithmType)
    {
        this.tracePoints = tracePoints;
        this.algorithmType = algorithmType;

        // Runs only after both fields are assigned, so the native side receives the same array and
        // type string that this object holds.
        initialise(this.tracePoints, this.algorithmType);

    }

    /**
     * Skips the native initialise call, so every field keeps its default until set.
     */
    public Algorithm() {
    }


    public void setChords(HashMap<String, Line> chords) {
        this.chords = chords;
    }

    public void setStatistics(HashMap<String, Double> statistics) {
        this.statistics = statistics;
    }

}
