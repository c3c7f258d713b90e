// Stand-in for OpenCV's Android-only org.opencv.android.Utils (bitmapToMat, matToBitmap), whose
// natives exist only in OpenCV's Android build. Copies pixels through Bitmap.getPixels/setPixels.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /**
     * Fills mat with the bitmap as 8-bit RGBA (CV_8UC4), one row per bitmap row.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * Writes an 8-bit grey, RGB or RGBA mat of the bitmap's size into the bitmap.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (mat.cols() != width || mat.rows() != height || mat.depth() != CvType.CV_8U) {
            throw new IllegalArgumentException("Mat " + mat + " does not fit a " + width + "x" + height + " bitmap");
        }
        Mat rgbaMat = new Mat();
        switch (mat.channels()) {
            case 1: Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_GRAY2RGBA); break;
            case 3: Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_RGB2RGBA); break;
            case 4: rgbaMat = mat.isContinuous() ? mat : mat.clone(); break;
            default: throw new IllegalArgumentException("Mat " + mat + " has " + mat.channels() + " channels");
        }
        byte[] rgba = new byte[width * height * 4];
        rgbaMat.get(0, 0, rgba);
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16
                    | (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
        }
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
    }
}
