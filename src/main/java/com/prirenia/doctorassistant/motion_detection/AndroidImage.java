/*
 * Image operations for motion detection: grayscale, morphing against another image, erosion,
 * threshold comparison and raw bytes.
 */
package com.prirenia.doctorassistant.motion_detection;

public interface AndroidImage {
    AndroidImage toGrayscale();
    AndroidImage morph(AndroidImage androidImage, int matrixSize);
    AndroidImage erode(int matrixSize);
    boolean isDifferent(AndroidImage androidImage, int pixelThreshold, int threshold);
    byte[] get();
}
