/*
 * Runs a native image segmentation and wound-contour extraction off the UI thread and hands the
 * resulting contour points to a callback. doInBackground calls TraceHelper.segment with the native
 * addresses of four OpenCV Mats. Only if that call succeeds are the traced points scaled into
 * segmentation coordinates, passed with a fifth Mat to extractWoundContour, and simplified.
 * onPostExecute, on the UI thread, releases all five Mats and then reports either autoTraceDone or
 * autoTraceFailed. The task owns the Mats, so callers must not use them after it finishes.
 */
package com.prirenia.doctorassistant.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.github.gcacace.signaturepad.utils.TimedPoint;
import com.prirenia.doctorassistant.smarttrace.TraceHelper;
import com.prirenia.doctorassistant.utils.TracePointsSimplifyUtils;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

public class AutoTraceAsyncTask extends AsyncTask<Void, Void, Void>
{
    private TraceCallback traceCallback;
    private TraceHelper traceHelper;

    private List<TimedPoint> pointsArrayWound;
    /**
     * Stays null when segmentation fails, since extraction is then skipped.
     */
    private Point[] resultPoints;
    private float imageToSegmentationScale;
    /**
     * Written in the background step and read in onPostExecute to choose which callback fires.
     */
    private boolean segmentResult;
    private String segStrategy;

    private Mat imageMat;
    private Mat initLabelsMat;
    private Mat labelsMat;
    private Mat segImageMat;
    private Mat outputLabelsMat;

    public AutoTraceAsyncTask(String segStrategy, Mat imageMat, Mat initLabelsMat, Mat labelsMat, Mat segImageMat, Mat outputLabelsMat,
                              List<TimedPoint> pointsArrayWound,
                              TraceCallback traceCallback,
                              float imageToSegmentationScale, TraceHelper traceHelper)
    {
        this.segStrategy = segStrategy;
        this.imageMat = imageMat;
        this.initLabelsMat = initLabelsMat;
        this.labelsMat = labelsMat;
        this.segImageMat = segImageMat;
        this.outputLabelsMat = outputLabelsMat;
        this.pointsArrayWound = pointsArrayWound;
        this.traceCallback = traceCallback;
        this.imageToSegmentationScale = imageToSegmentationScale;
        this.traceHelper = traceHelper;
    }

    protected Void doInBackground(Void... params)
    {
        segment();

        return null;
    }

    private void segment()
    {
        // Only native addresses cross into TraceHelper, so the Mats must stay unreleased until
        // onPostExecute.
        segmentResult = traceHelper.segment(segStrategy, imageMat.getNativeObjAddr(), initLabelsMat.getNativeObjAddr(),
                                            labelsMat.getNativeObjAddr(), segImageMat.getNativeObjAddr());

        Log.d("segment", "segment:" + segmentResult);
        if (segmentResult) {
            extractWoundContour();
        }
    }

    private void extractWoundContour()
    {
        // Each traced point is multiplied by the scale; for example, (200, 100) with a scale of
        // 0.25 becomes (50, 25).
        double[][] pointsArray = new double[pointsArrayWound.size()][2];

        for (int i = 0; i < pointsArrayWound.size(); i++) {
            pointsArray[i][0] = pointsArrayWound.get(i).x * imageToSegmentationScale;
            pointsArray[i][1] = pointsArrayWound.get(i).y * imageToSegmentationScale;
        }

        resultPoints = traceHelper.extractWoundContour(pointsArray, outputLabelsMat.getNativeObjAddr());

        // Simplification runs on the native contour before it reaches the callback.
        resultPoints = TracePointsSimplifyUtils.simplify(resultPoints);
    }

    protected void onPostExecute(Void nothing)
    {
        super.onPostExecute(nothing);
        // Release happens on both outcomes and even with no callback, before any callback runs.
        releaseMatObjects();

        if (segmentResult) {
            if( traceCallback != null) {
                traceCallback.autoTraceDone(resultPoints);
            }
        } else {
            if( traceCallback != null) {
                // The failure path carries no native detail, only this fixed message.
                traceCallback.autoTraceFailed(new Exception("Native segment() method failed"));
            }
        }
    }

    private void releaseMatObjects()
    {
        imageMat.release();
        initLabelsMat.release();
        labelsMat.release();
        segImageMat.release();
        outputLabelsMat.release();
    }

    public interface TraceCallback
    {
        void autoTraceDone(Point[] points);
        void autoTraceFailed(Exception exception);
    }
}
