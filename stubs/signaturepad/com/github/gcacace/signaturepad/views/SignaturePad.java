// Stand-in for com.github.gcacace.signaturepad.views.SignaturePad (android-signaturepad), which no
// registry serves in the form the code uses: a view that records the strokes drawn on it with a
// finger, draws them (thinner when drawn fast), and hands them back as points and as a bitmap.
package com.github.gcacace.signaturepad.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.gcacace.signaturepad.R;
import com.github.gcacace.signaturepad.utils.TimedPoint;

import java.util.ArrayList;
import java.util.List;

public class SignaturePad extends View {
    /** Speed, in pixels per millisecond, at which a stroke is at its thinnest. */
    private static final float FAST_VELOCITY = 3f;
    /** How much of a new width is taken at each point, so widths change smoothly. */
    private static final float WIDTH_SMOOTHING = 0.3f;

    private final float minWidth;
    private final float maxWidth;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<List<TimedPoint>> strokes = new ArrayList<>();
    private List<TimedPoint> currentStroke;
    private float lastWidth;
    private Bitmap strokesBitmap;
    private Canvas strokesCanvas;
    private OnSignedListener onSignedListener;

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SignaturePad);
        try {
            maxWidth = a.getFloat(0, 7f) * density;
            minWidth = a.getFloat(1, 3f) * density;
            paint.setColor(a.getColor(2, Color.BLACK));
        } finally {
            a.recycle();
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnSignedListener(OnSignedListener listener) {
        this.onSignedListener = listener;
    }

    /**
     * Removes every stroke and tells the listener.
     */
    public void clear() {
        strokes.clear();
        currentStroke = null;
        if (strokesBitmap != null) {
            strokesBitmap.eraseColor(Color.TRANSPARENT);
        }
        invalidate();
        if (onSignedListener != null) {
            onSignedListener.onClear();
        }
    }

    /**
     * One list of points per stroke, in drawing order, in view coordinates. Printed with
     * toString() it reads as a JSON array: [[[x, y], [x, y], ...], ...].
     */
    public List<List<TimedPoint>> getLineSegmentList() {
        List<List<TimedPoint>> copy = new ArrayList<>();
        for (List<TimedPoint> stroke : strokes) {
            copy.add(new ArrayList<>(stroke));
        }
        return copy;
    }

    /**
     * The signature on a white background at the view's size (at least 1 x 1).
     */
    public Bitmap getSignatureBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        if (strokesBitmap != null) {
            canvas.drawBitmap(strokesBitmap, 0, 0, null);
        }
        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                currentStroke = new ArrayList<>();
                strokes.add(currentStroke);
                lastWidth = (minWidth + maxWidth) / 2f;
                addPoint(new TimedPoint(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke == null) {
                    return false;
                }
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addPoint(new TimedPoint(event.getHistoricalX(i), event.getHistoricalY(i)));
                }
                addPoint(new TimedPoint(event.getX(), event.getY()));
                return true;
            case MotionEvent.ACTION_UP:
                if (currentStroke == null) {
                    return false;
                }
                addPoint(new TimedPoint(event.getX(), event.getY()));
                currentStroke = null;
                if (onSignedListener != null) {
                    onSignedListener.onSigned();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                currentStroke = null;
                return true;
            default:
                return false;
        }
    }

    private void addPoint(TimedPoint point) {
        currentStroke.add(point);
        ensureBitmap();
        if (strokesCanvas != null) {
            int n = currentStroke.size();
            lastWidth = drawSegment(strokesCanvas, n > 1 ? currentStroke.get(n - 2) : point, point, lastWidth);
        }
        invalidate();
    }

    /**
     * Draws one piece of a stroke (a dot when both points are the same) and returns the width it
     * used: the faster the finger moved, the closer to minWidth.
     */
    private float drawSegment(Canvas canvas, TimedPoint from, TimedPoint to, float previousWidth) {
        float distance = (float) Math.hypot(to.x - from.x, to.y - from.y);
        long elapsed = Math.max(1, to.timestamp - from.timestamp);
        float speed = Math.min(1f, distance / elapsed / FAST_VELOCITY);
        float target = maxWidth - (maxWidth - minWidth) * speed;
        float width = previousWidth + (target - previousWidth) * WIDTH_SMOOTHING;
        paint.setStrokeWidth(width);
        if (distance == 0) {
            canvas.drawPoint(to.x, to.y, paint);
        } else {
            canvas.drawLine(from.x, from.y, to.x, to.y, paint);
        }
        return width;
    }

    private void ensureBitmap() {
        if (strokesBitmap == null && getWidth() > 0 && getHeight() > 0) {
            strokesBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            strokesCanvas = new Canvas(strokesBitmap);
            redrawStrokes();
        }
    }

    private void redrawStrokes() {
        for (List<TimedPoint> stroke : strokes) {
            float width = (minWidth + maxWidth) / 2f;
            for (int i = 0; i < stroke.size(); i++) {
                width = drawSegment(strokesCanvas, stroke.get(Math.max(0, i - 1)), stroke.get(i), width);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The strokes are drawn again at the new size from the recorded points.
        strokesBitmap = null;
        strokesCanvas = null;
        ensureBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokesBitmap != null) {
            canvas.drawBitmap(strokesBitmap, 0, 0, null);
        }
    }

    public interface OnSignedListener {
        /** A stroke has been finished. */
        void onSigned();

        /** The pad has been cleared. */
        void onClear();
    }
}
