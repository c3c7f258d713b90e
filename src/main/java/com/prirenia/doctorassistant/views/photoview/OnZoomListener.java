package com.prirenia.doctorassistant.views.photoview;

/**
 * Told by PhotoView after every change of zoom.
 */
public interface OnZoomListener {

    /**
     * scale is the zoom relative to the whole photo fitting the view (1 = fitted); atMinScale is
     * true when the photo is back at that smallest zoom.
     */
    void onZoom(float scale, boolean atMinScale);
}
