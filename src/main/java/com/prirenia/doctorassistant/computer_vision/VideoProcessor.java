/*
 * Wraps a native video-processing instance: the constructor creates it, frames are passed in by
 * image address, and the native methods report tracking, focus, central-point and displacement
 * results.
 */
package com.prirenia.doctorassistant.computer_vision;

import org.opencv.core.Point;

public class VideoProcessor {

    static {
        System.loadLibrary("opencv_java3");
        System.loadLibrary("c_v");
    }

    public VideoProcessor() {
        internalPointer = createNativeInstance();
    }

    @Override
    public void finalize() {
        // Releases the native instance when the garbage collector finalises this object.
        destroyNativeInstance();
    }

    private native long createNativeInstance();
    public native void processFrame(long matAddr);
    public native boolean wasCentralPoint(int pointNumber);
    public native boolean isCentralPoint(int pointNumber);
    public native double calculateDisplacementStdev();
    public native void resetDisplacements();
    public native Point calculateWasCentralSize();
    public native float getWasCentralPercent();

    public native void clearPoints();
    public native boolean isTracking();
    private native void destroyNativeInstance();

    public native boolean processFrameGray(long matAddr);

    public native void initPoints();
    public native boolean isInFocus();
    public native Point getScreenCenter();
    public native Point[] getOpticalFlowPoints();
    public native Point getRefocusVector(int pointNumber);



    private long internalPointer = 0;
}
