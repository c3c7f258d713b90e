/*
 * Holds detected chessboard corners and their center. One constructor builds them from an OpenCV
 * corner matrix by scaling each corner and centering on the scaled bounding box, while the native
 * methods run detection on an image address.
 */
package com.prirenia.doctorassistant.computer_vision.geometry;

import org.opencv.core.MatOfPoint2f;

public class Chessboard {
    static {
        System.loadLibrary("opencv_java3");
        System.loadLibrary("c_v");
    }

    public Point[] corners;
    public Point center;
    public boolean found = false;

    public Chessboard(Point[] corners, Point center){
        this.corners = corners;
        this.center = center;
    }

    public Chessboard(){
        found = false;
    }

    public Chessboard(MatOfPoint2f cornerMat, boolean found, double widthScale){
        // The array is sized from the matrix list, so each corner gets one slot in matrix order.
        corners = new Point[cornerMat.toList().size()];
        int i = 0;
        double minX = 99999.0;
        double maxX = 0;
        double minY = 99999.0;
        double maxY = 0;

        int scaledX;
        int scaledY;
        for (org.opencv.core.Point pt : cornerMat.toList()) {
            // Scaling and then casting to int truncates toward zero, so 10.7 at scale 2 becomes
            // 21.
            scaledX = (int) (pt.x * widthScale);
            scaledY = (int) (pt.y * widthScale);
            corners[i] = new Point(scaledX, scaledY);
            i++;

            // Bounding box of the scaled corners
            if(scaledX < minX)
                minX = scaledX;
            if(scaledX > maxX)
                maxX = scaledX;
            if(scaledY < minY)
                minY = scaledY;
            if(scaledY > maxY)
                maxY = scaledY;
        }
        // The center is the bounding-box midpoint, truncated. Corners (10,20) and (30,60) at scale
        // 2 become (20,40) and (60,120), which gives a center of (40,80).
        center = new Point((int)((maxX + minX) / 2), (int)((maxY + minY) / 2));
        this.found = found;
    }

    public native boolean useNativeDetection();
    public native void detectStandard(long image, int width, int height);
    public native void detectFast(long image, int width, int height);
    public native void detectProgressive(long image, int width, int height);
    public native void detect(long image, int width, int height);
    public native void isPresent(long image, int width, int height);

    public String[] logMessages;
}
