package com.prirenia.doctorassistant.motion_detection;

import android.graphics.ImageFormat;
import android.util.Log;

public class MotionDetector {
    private static final String TAG = "MotionDetection";
    private AndroidImage mBaseImage;
    private AndroidImage mAndroidImage;
    /**
     * Per detector, so setSize changes the frame size for this detector only, and a baseline built
     * earlier keeps its old size.
     */
    private Size<Integer, Integer> mSize = new Size<>(640, 480);
    public int mPixelThreshold = 25;
    // 30% of the pixels of a 640x480 frame
    public int mThreshold = (int) Math.round(640 * 480 * 0.3);
    private Integer mPixelFormat = ImageFormat.NV21;

    /**
     * The first frame only becomes the baseline and reports no change. Later frames are compared
     * to that baseline, which detect never replaces.
     */
    public boolean detect(byte[] data) {
        if (mBaseImage == null) {
            setBaseImage(data);
            return false;
        }
        mAndroidImage = AndroidImageFactory.createImage(data, mSize, mPixelFormat);
        boolean changes = mAndroidImage.isDifferent(mBaseImage, mPixelThreshold, mThreshold);
        Log.i(TAG, "Image is different ? " + changes);
        return changes;
    }

    public void setSize(int width, int height) {
        mSize = new Size<>(width, height);
    }

    public void setBaseImage(byte[] data) {
        mBaseImage = AndroidImageFactory.createImage(data, mSize, mPixelFormat);
        Log.i(TAG, "Creating baseline image");
    }
}
