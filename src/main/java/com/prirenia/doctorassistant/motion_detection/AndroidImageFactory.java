package com.prirenia.doctorassistant.motion_detection;

import android.graphics.ImageFormat;

/**
 * Wraps a camera preview frame as an AndroidImage. NV21 and YV12 frames start with the full-size
 * luminance plane, which is all the comparison needs.
 */
public class AndroidImageFactory {

    public static AndroidImage createImage(byte[] data, Size<Integer, Integer> size, int pixelFormat) {
        if (pixelFormat != ImageFormat.NV21 && pixelFormat != ImageFormat.YV12) {
            throw new IllegalArgumentException("Unsupported preview format " + pixelFormat);
        }
        int pixels = size.mWidth * size.mHeight;
        if (data.length < pixels) {
            throw new IllegalArgumentException("Frame of " + data.length + " bytes is smaller than " + size.mWidth + "x" + size.mHeight);
        }
        byte[] luminance = new byte[pixels];
        System.arraycopy(data, 0, luminance, 0, pixels);
        return new LuminanceImage(luminance);
    }

    /**
     * One byte of luminance per pixel.
     */
    private static class LuminanceImage implements AndroidImage {
        private final byte[] luminance;

        LuminanceImage(byte[] luminance) {
            this.luminance = luminance;
        }

        @Override
        public AndroidImage toGrayscale() {
            return this;
        }

        @Override
        public AndroidImage morph(AndroidImage androidImage, int matrixSize) {
            throw new UnsupportedOperationException("morph");
        }

        @Override
        public AndroidImage erode(int matrixSize) {
            throw new UnsupportedOperationException("erode");
        }

        /**
         * Different when more than threshold pixels differ in luminance by more than
         * pixelThreshold. Images of other sizes are always different.
         */
        @Override
        public boolean isDifferent(AndroidImage androidImage, int pixelThreshold, int threshold) {
            byte[] other = androidImage.get();
            if (other.length != luminance.length) {
                return true;
            }
            int changed = 0;
            for (int i = 0; i < luminance.length; i++) {
                if (Math.abs((luminance[i] & 0xff) - (other[i] & 0xff)) > pixelThreshold) {
                    changed++;
                }
            }
            return changed > threshold;
        }

        @Override
        public byte[] get() {
            return luminance;
        }
    }
}
