/*
 * Carries circle data and screen size for native OpenCV-based circle and blur detection, which
 * receive an image by its native address.
 */
package com.prirenia.doctorassistant.computer_vision.geometry;

public class Circle {

    /**
     * The constructors fill different subsets of fields: an image path with screen size, screen
     * size alone, or a radius with a center. Every other field keeps its default.
     */
    public Circle(String imagePath, int screenHeight, int screenWidth){
        this.imagePath = imagePath;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
    }

    public Circle(int screenWidth, int screenHeight){
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public Circle(double radius, Point center){
        this.radius = radius;
        this.center = center;
    }

    static {
        System.loadLibrary("opencv_java3");
        System.loadLibrary("c_v");
    }

    public double x, y;
    public double radius;
    public double area;
    public Point center;
    public String imagePath;
    public int screenWidth;
    public int screenHeight;

    public native boolean detectBlur(long image);

    public native void testJNI(Class circleClass);
    public native void detectCircle(long image, int width, int height);
}
