/*
 * Mutable width and height pair, where each dimension can have its own Number type.
 */
package com.prirenia.doctorassistant.motion_detection;

public final class Size<T extends Number, V extends Number> {
        public T		mWidth;
        public V		mHeight;

        public Size(T width, V height) {
            mWidth = width;
            mHeight = height;
        }
    }
