package com.prirenia.doctorassistant.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.prirenia.doctorassistant.R;
import com.prirenia.doctorassistant.annotation.AnnotationHelper;
import com.prirenia.doctorassistant.annotation.model.Annotation;
import com.prirenia.doctorassistant.annotation.model.ColorScheme;
import com.prirenia.doctorassistant.annotation.model.Drawing;
import com.prirenia.doctorassistant.annotation.model.Point;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Canvas over the check-in photo on which one annotation is drawn with the finger, one stroke per
 * touch. Strokes are kept in view coordinates; getAnnotation maps them onto the photo with
 * viewToImageScale and the offsets (image = view * scale + offset), which the caller sets from the
 * way the photo fills the view. The annotation takes the colour scheme that follows the photo's
 * saved annotations, so each one drawn on a photo gets the next colour.
 */
public class AnnotationView extends View {

    public float viewToImageScale = 1;
    public float viewToImageXOffset = 0;
    public float viewToImageYOffset = 0;

    private final List<List<Point>> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private ColorScheme colorScheme;
    private OnDrawingListener onDrawingListener;

    public AnnotationView(Context context) {
        this(context, null);
    }

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int savedAnnotations = isInEditMode() ? 0
                : HealoSQLiteHelper.getHelper(context).getCurrentCheckinPhotoMediaAnnotations().size();
        colorScheme = AnnotationHelper.getColorSchemeForIndex(savedAnnotations);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.annotation_drawing_width));
        paint.setColor(colorScheme.getDrawingColor());
    }

    public void setOnDrawingListener(OnDrawingListener onDrawingListener) {
        this.onDrawingListener = onDrawingListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                strokes.add(new ArrayList<Point>());
                addPoint(event);
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    currentStroke().add(new Point(event.getHistoricalX(i), event.getHistoricalY(i)));
                }
                addPoint(event);
                break;
            case MotionEvent.ACTION_UP:
                addPoint(event);
                notifyDrawing();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private List<Point> currentStroke() {
        return strokes.get(strokes.size() - 1);
    }

    private void addPoint(MotionEvent event) {
        if (!strokes.isEmpty()) {
            currentStroke().add(new Point(event.getX(), event.getY()));
        }
    }

    /**
     * Removes the last stroke, if any.
     */
    public void undo() {
        if (!strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            invalidate();
        }
        notifyDrawing();
    }

    private void notifyDrawing() {
        if (onDrawingListener != null) {
            onDrawingListener.onDraw(strokes.size());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (List<Point> stroke : strokes) {
            path.reset();
            for (int i = 0; i < stroke.size(); i++) {
                if (i == 0) {
                    path.moveTo(stroke.get(i).getX(), stroke.get(i).getY());
                } else {
                    path.lineTo(stroke.get(i).getX(), stroke.get(i).getY());
                }
            }
            canvas.drawPath(path, paint);
        }
    }

    /**
     * The strokes drawn so far in photo pixels, with no label yet. The view's own strokes are left
     * as they are.
     */
    public Annotation getAnnotation() {
        List<Drawing> drawings = new ArrayList<>();
        for (List<Point> stroke : strokes) {
            List<Point> points = new ArrayList<>();
            for (Point viewPoint : stroke) {
                Point point = new Point(viewPoint.getX(), viewPoint.getY());
                point.scale(viewToImageScale, (int) viewToImageXOffset, (int) viewToImageYOffset);
                points.add(point);
            }
            drawings.add(new Drawing(points));
        }
        Annotation annotation = new Annotation();
        annotation.setDrawings(drawings);
        annotation.setColorScheme(colorScheme);
        return annotation;
    }

    public interface OnDrawingListener {
        /**
         * Called when a stroke is finished or undone, with the number of strokes left.
         */
        void onDraw(int annotationCount);
    }
}
