package com.prirenia.doctorassistant.utils;

import com.github.gcacace.signaturepad.utils.TimedPoint;

import org.opencv.core.Point;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Thins a traced wound outline with the Ramer-Douglas-Peucker rule: a point is dropped when it lies
 * within TOLERANCE pixels of the straight line between the points kept around it. A contour from
 * findContours has a point on every pixel, so this keeps its corners and drops the pixel steps along
 * straight and gently curved edges. The first and last points are always kept, and the kept points
 * are the input's own objects, in input order.
 */
public class TracePointsSimplifyUtils {

    /**
     * In pixels of the space the points are in (the segmentation image for contours, the photo for
     * timed points). One pixel removes the staircase of a pixel contour without moving its shape.
     */
    private static final double TOLERANCE = 1.0;

    public static Point[] simplify(Point[] points) {
        if (points == null) {
            return null;
        }
        return simplify(Arrays.asList(points)).toArray(new Point[0]);
    }

    public static List<Point> simplify(List<Point> points) {
        if (points == null) {
            return null;
        }
        double[] xs = new double[points.size()];
        double[] ys = new double[points.size()];
        for (int i = 0; i < points.size(); i++) {
            xs[i] = points.get(i).x;
            ys[i] = points.get(i).y;
        }
        return keep(points, douglasPeucker(xs, ys));
    }

    public static List<TimedPoint> simplifyTimedPoints(List<TimedPoint> points) {
        if (points == null) {
            return null;
        }
        double[] xs = new double[points.size()];
        double[] ys = new double[points.size()];
        for (int i = 0; i < points.size(); i++) {
            xs[i] = points.get(i).x;
            ys[i] = points.get(i).y;
        }
        return keep(points, douglasPeucker(xs, ys));
    }

    private static <T> List<T> keep(List<T> points, boolean[] keep) {
        List<T> result = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            if (keep[i]) {
                result.add(points.get(i));
            }
        }
        return result;
    }

    /**
     * Marks the points to keep. Works through spans with a stack instead of recursion, so a contour
     * of many thousand points cannot overflow the thread's stack.
     */
    private static boolean[] douglasPeucker(double[] xs, double[] ys) {
        int n = xs.length;
        boolean[] keep = new boolean[n];
        if (n == 0) {
            return keep;
        }
        keep[0] = true;
        keep[n - 1] = true;

        Deque<int[]> spans = new ArrayDeque<>();
        spans.push(new int[]{0, n - 1});
        while (!spans.isEmpty()) {
            int[] span = spans.pop();
            int first = span[0];
            int last = span[1];
            double maxDistance = -1;
            int farthest = -1;
            for (int i = first + 1; i < last; i++) {
                double distance = distanceToSegment(xs[i], ys[i], xs[first], ys[first], xs[last], ys[last]);
                if (distance > maxDistance) {
                    maxDistance = distance;
                    farthest = i;
                }
            }
            if (farthest != -1 && maxDistance > TOLERANCE) {
                keep[farthest] = true;
                spans.push(new int[]{first, farthest});
                spans.push(new int[]{farthest, last});
            }
        }
        return keep;
    }

    /**
     * Distance from (px, py) to the segment (ax, ay)-(bx, by). When the two ends coincide, as for a
     * closed contour that repeats its first point at the end, it is the distance to that point.
     */
    private static double distanceToSegment(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double lengthSquared = dx * dx + dy * dy;
        if (lengthSquared == 0) {
            return Math.hypot(px - ax, py - ay);
        }
        double t = ((px - ax) * dx + (py - ay) * dy) / lengthSquared;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(px - (ax + t * dx), py - (ay + t * dy));
    }
}
