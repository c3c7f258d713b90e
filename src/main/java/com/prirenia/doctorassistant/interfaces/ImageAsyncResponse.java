/*
 * Callback for image-processing work with four hooks. One delivers an output file with ROI values
 * and a contour flag, and another delivers an image file with a gradient bitmap and a decryption
 * flag. A third delivers analysis areas and center points and returns a boolean, and the last
 * delivers integer progress.
 */
package com.prirenia.doctorassistant.interfaces;

import android.graphics.Bitmap;

import com.prirenia.doctorassistant.computer_vision.geometry.Point;

import java.io.File;

public interface ImageAsyncResponse {
    void processImageAsyncResponse(File outputFile, double[] rois, boolean use4RoiContours);
    void processImageAsyncResponse(File imageFile, Bitmap gradientBitmap, boolean jpegWasDecrypted);
    boolean processImageAnalysisResults(double[] areas, Point[] centerPoints, boolean gradientAnalyzed);
    void progressUpdate(int progress);
}
