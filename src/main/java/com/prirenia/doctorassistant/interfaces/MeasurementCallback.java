/*
 * Callback receiving three measured dimensions, length, width and depth, as doubles.
 */
package com.prirenia.doctorassistant.interfaces;

public interface MeasurementCallback {
    void receiveMeasurements(double length, double width, double depth);
}
