package com.prirenia.doctorassistant.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the tap-to-focus square over the camera preview: white while the camera focuses, then green
 * when focus succeeded or red when it failed, and gone shortly after.
 */
public class CameraFocusView extends View {

    private static final int COLOR_FOCUSING = Color.WHITE;
    private static final int COLOR_SUCCESS = Color.GREEN;
    private static final int COLOR_FAILURE = Color.RED;
    private static final long HIDE_DELAY_MS = 1000;
    private static final float STROKE_WIDTH_DP = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect focusArea;

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            focusArea = null;
            invalidate();
        }
    };

    public CameraFocusView(Context context) {
        this(context, null);
    }

    public CameraFocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH_DP * getResources().getDisplayMetrics().density);
        paint.setColor(COLOR_FOCUSING);
    }

    /**
     * Shows the square over area (in this view's pixels) while focusing is true, and removes it
     * when false.
     */
    public void setFocusing(boolean focusing, Rect area) {
        removeCallbacks(hide);
        if (focusing && area != null) {
            focusArea = new Rect(area);
            paint.setColor(COLOR_FOCUSING);
            postInvalidate();
        } else {
            post(hide);
        }
    }

    /**
     * Colours the square by the focus result and hides it HIDE_DELAY_MS later. The camera may call
     * back on another thread, so drawing is only posted.
     */
    public void setComplete(boolean success) {
        paint.setColor(success ? COLOR_SUCCESS : COLOR_FAILURE);
        postInvalidate();
        removeCallbacks(hide);
        postDelayed(hide, HIDE_DELAY_MS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (focusArea != null) {
            canvas.drawRect(focusArea, paint);
        }
    }
}
