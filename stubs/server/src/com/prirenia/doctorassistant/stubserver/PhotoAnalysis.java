// Stand-in for the app's server (stubs/server): the photo-analysis work behind POST /form types
// PhotoAnalysisPhoto, PhotoAnalysis, PhotoAnalysisTracePoints and PhotoAnalysisCalibrationSticker.
// Measurements come from the traced outline: length = longest distance between two of its points,
// width = its extent across that line, surface area = the polygon's area. A calibration (the
// sticker's diagonal in pixels, found in an uploaded photo or sent by the app) turns pixels into
// centimetres; without one the figures stay in pixels.
package com.prirenia.doctorassistant.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

class PhotoAnalysis {

    /** What is known about one check-in's smart photo, keyed by its check-in sync token. */
    static class Session {
        int frames;
        /** Diagonal of the calibration sticker in image pixels, or null before calibration. */
        Double calibrationPixels;
        ObjectNode statistics;
    }

    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
    /** Largest side the sticker search works on; bigger photos are sampled down to it. */
    private static final int SEARCH_SIZE = 400;

    /** [[x, y], ...] from the app's trace_points. */
    static double[][] points(JsonNode array) {
        double[][] points = new double[array.size()][];
        for (int i = 0; i < array.size(); i++) {
            points[i] = new double[]{array.get(i).path(0).asDouble(), array.get(i).path(1).asDouble()};
        }
        return points;
    }

    /** {length, width, surface_area, unit} of a traced outline. */
    static ObjectNode statistics(double[][] p, Double calibrationPixels, double calibrationCm) {
        double length = 0;
        int a = 0, b = 0;
        for (int i = 0; i < p.length; i++) {
            for (int j = i + 1; j < p.length; j++) {
                double d = Math.hypot(p[j][0] - p[i][0], p[j][1] - p[i][1]);
                if (d > length) {
                    length = d;
                    a = i;
                    b = j;
                }
            }
        }
        double width = 0;
        if (length > 0) {
            // signed distance of each point from the length line; width = highest minus lowest
            double ux = (p[b][0] - p[a][0]) / length, uy = (p[b][1] - p[a][1]) / length;
            double min = 0, max = 0;
            for (double[] q : p) {
                double across = (q[0] - p[a][0]) * -uy + (q[1] - p[a][1]) * ux;
                min = Math.min(min, across);
                max = Math.max(max, across);
            }
            width = max - min;
        }
        double twiceArea = 0;
        for (int i = 0; i < p.length; i++) {
            double[] q = p[i], r = p[(i + 1) % p.length];
            twiceArea += q[0] * r[1] - r[0] * q[1];
        }
        double area = Math.abs(twiceArea) / 2;
        double scale = calibrationPixels != null && calibrationPixels > 0 ? calibrationCm / calibrationPixels : 1;
        return JSON.objectNode()
                .put("length", round(length * scale))
                .put("width", round(width * scale))
                .put("surface_area", round(area * scale * scale))
                .put("unit", calibrationPixels != null ? "cm" : "px");
    }

    /** Longest distance between two of the sticker corners the app found, in pixels. */
    static double diagonal(JsonNode corners) {
        double[][] p = points(corners);
        double longest = 0;
        for (double[] q : p) {
            for (double[] r : p) {
                longest = Math.max(longest, Math.hypot(r[0] - q[0], r[1] - q[1]));
            }
        }
        return longest;
    }

    static BufferedImage decode(byte[] jpeg) {
        try {
            return ImageIO.read(new ByteArrayInputStream(jpeg));
        } catch (IOException e) {
            return null;
        }
    }

    /** {width, height} of an image without decoding its pixels, or null. */
    static int[] size(byte[] image) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(image))) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            return new int[]{reader.getWidth(0), reader.getHeight(0)};
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Looks for the white calibration circle: the largest patch of bright, grey (unsaturated)
     * pixels that does not touch the border, is about as tall as wide and fills about pi/4 of its
     * box. Answers the app's sticker object: found, center, image_height (the longest side, which
     * the app scales against), diagonal_length of the patch's box and its corners as a 4x4 grid over
     * that box, row by row (the camera screen draws the sticker outline through grid points 0, 3,
     * 15 and 12 and a dot on each of the 16).
     */
    static ObjectNode findSticker(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        int step = Math.max(1, Math.max(w, h) / SEARCH_SIZE);
        int sw = w / step, sh = h / step;
        boolean[] white = new boolean[sw * sh];
        for (int y = 0; y < sh; y++) {
            for (int x = 0; x < sw; x++) {
                int rgb = image.getRGB(x * step, y * step);
                int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, bl = rgb & 255;
                int hi = Math.max(r, Math.max(g, bl)), lo = Math.min(r, Math.min(g, bl));
                white[y * sw + x] = lo > 200 && hi - lo < 40;
            }
        }
        boolean[] seen = new boolean[white.length];
        int[] best = null;
        int bestArea = 0;
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int start = 0; start < white.length; start++) {
            if (!white[start] || seen[start]) {
                continue;
            }
            int area = 0, x0 = sw, y0 = sh, x1 = -1, y1 = -1;
            boolean border = false;
            seen[start] = true;
            queue.add(start);
            while (!queue.isEmpty()) {
                int i = queue.poll(), x = i % sw, y = i / sw;
                area++;
                x0 = Math.min(x0, x);
                x1 = Math.max(x1, x);
                y0 = Math.min(y0, y);
                y1 = Math.max(y1, y);
                border |= x == 0 || y == 0 || x == sw - 1 || y == sh - 1;
                int[] next = {x > 0 ? i - 1 : -1, x < sw - 1 ? i + 1 : -1, y > 0 ? i - sw : -1, y < sh - 1 ? i + sw : -1};
                for (int n : next) {
                    if (n >= 0 && white[n] && !seen[n]) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            double bw = x1 - x0 + 1, bh = y1 - y0 + 1, fill = area / (bw * bh), aspect = bw / bh;
            if (!border && area >= 20 && area > bestArea && fill > 0.65 && fill < 0.9 && aspect > 0.75 && aspect < 1.33) {
                bestArea = area;
                best = new int[]{x0 * step, y0 * step, (x1 + 1) * step, (y1 + 1) * step};
            }
        }
        ObjectNode sticker = JSON.objectNode();
        if (best == null) {
            return sticker.put("found", false);
        }
        sticker.put("found", true);
        sticker.putArray("center").add((best[0] + best[2]) / 2.0).add((best[1] + best[3]) / 2.0);
        sticker.put("image_height", Math.max(w, h));
        sticker.put("diagonal_length", Math.hypot(best[2] - best[0], best[3] - best[1]));
        ArrayNode grid = sticker.putArray("corners");
        for (int row = 0; row < 4; row++) {
            ArrayNode points = grid.addArray();
            for (int column = 0; column < 4; column++) {
                points.addArray()
                        .add(best[0] + (best[2] - best[0]) * column / 3.0)
                        .add(best[1] + (best[3] - best[1]) * row / 3.0);
            }
        }
        return sticker;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
