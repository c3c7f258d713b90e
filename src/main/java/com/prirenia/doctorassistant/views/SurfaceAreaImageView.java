package com.prirenia.doctorassistant.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.gcacace.signaturepad.R;
import com.github.gcacace.signaturepad.utils.Bezier;
import com.github.gcacace.signaturepad.utils.ControlTimedPoints;
import com.github.gcacace.signaturepad.utils.TimedPoint;
import com.prirenia.doctorassistant.activities.CameraActivity;
import com.prirenia.doctorassistant.activities.HomeActivity;
import com.prirenia.doctorassistant.smarttrace.SmartTraceStep;
import com.prirenia.doctorassistant.smarttrace.TraceHelper;
import com.prirenia.doctorassistant.utils.TracePointsSimplifyUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * View class that listens for touch events from the view area and paints a trail on it.
 * The painting helps calculating the surface area.
 */
public class SurfaceAreaImageView extends AppCompatImageView {
    private static final float UPSCALING_FACTOR = 1.5f;

    //<editor-fold defaultstate="collapsed" desc="Privates">
    /**
     * Painting the painting trace
     */
    private Paint mPaint = new Paint();

    /**
     * Painting the current the cursor position
     */
    private Paint mTraceEditCursorPaint = new Paint();

    /**
     * Painting the bitmap in the zoom view
     */
    private Paint mZoomBitmapPaint = new Paint();

    /**
     * Painting the border around the zoom view
     */
    private Paint mZoomBorderPaint = new Paint();

    /**
     * The path drawn by fingers
     */
    private Path mPath = new Path();

    /**
     * Surface bitmap
     */
    private Bitmap mSurfaceBitmap = null;

    /**
     * Zoom bitmap
     */
    private Bitmap mZoomBitmap = null;

    /**
     * Canvas to make surface bitmap
     */
    private Canvas mSurfaceBitmapCanvas = null;

    /**
     * Canvas to make zoom bitmap
     */
    private Canvas mZoomBitmapCanvas = null;

    /**
     * In case, surface area measurement is enabled
     */
    private boolean isSurfaceAreaEnabled = false;

    /**
     * True - if the user finished painting
     */
    public boolean tracingComplete = false;

    /**
     * True if zooming is activated by touch event
     */
    private boolean isZooming = false;

    /**
     * Width of the stroke of the painting trace
     */
    private float strokeWidth = 0.0f;

    /**
     * The zoom view is on the right side of the View
     */
    private boolean hasMovedRight = false;

    /**
     * The zoom view is on the left side of the View
     */
    private boolean hasMovedLeft = false;

    /**
     * Dimensions of the magnifier view width.
     * If finger is on the right, the magnifying rect moves to the left etc..
     */
    private int MAGNIFIER_VIEW_WIDTH = 200;

    /**
     * Dimensions of the magnifier view height.
     * If finger is on the right, the magnifying rect moves to the left etc..
     */
    private int MAGNIFIER_VIEW_HEIGHT = 200;

    /**
     * Offset between the screen and the original image coordinates
     */
    public Point screenToOriginalImageOffset = null;

    /**
     * Scale between the screen and the original image coordinates
     */
    public float screenToOriginalImageScale = 0;

    /**
     * The pixel size during segmentation is not the same as pixel size when the picture was taken
     */
    public float imageToSegmentationScale = -1;

    /**
     * The pixel size of the surface bitmap and original bitmap differ. This is important for mapping touch events points to image coordinates before segmentation
     */
    public float surfaceToImageScale = 1;

    /**
     * X offset between the surface bitmap and the original bitmap
     */
    public float surfaceToImageOffsetX = 0;

    /**
     * Y offset between the surface bitmap and the original bitmap
     */
    public float surfaceToImageOffsetY = 0;


    /**
     * Points of screen to draw in background
     */
    private List<TimedPoint> mScreenPointsBackground;

    /**
     * Points of image to draw in background
     */
    private List<TimedPoint> mImagePointsBackground;

    /**
     * Points of screen to draw auto-segmented
     */
    private List<TimedPoint> mScreenPointsSegmented;

    /**
     * Points of image to draw auto-segmented
     */
    private List<TimedPoint> mImagePointsSegmented;


    /**
     * Points of screen to draw in foreground
     */
    private List<TimedPoint> mScreenPointsForeground;

    /**
     * Points of image to draw in foreground
     */
    private List<TimedPoint> mImagePointsForeground;


    /**
     * Contours found after the last edit action
     */
    private List<MatOfPoint> editedContours = new ArrayList<>();

    /**
     * Mask in segmentation coordinates, filled with the current contour.
     * After every edit action, this contour will be replaced by the edited contour
     */
    private Mat contourMat;

    /**
     * Current edited contour - the largest closed contour found after editing
     */
    private MatOfPoint currentContour;

    /**
     * Current contour saved - this contour will be taken as the segmentation result
     */
    private List<Point> traceContour;

    /**
     * Current point-arraylist used to create path to show contour to user
     */
    private Path segmentPath;

    /**
     * Previous edit point in segmentation coordinates
     */
    private Point previousEditPoint;

    /**
     * True if the edit started inside the contour, so the edit adds to the foreground
     */
    private boolean editIsForeground;

    /**
     * Set to true while editing, that no further edit actions can be performed
     */
    private boolean isEditingNow;

    /**
     * The radius of the trace editing cursor in segmentation pixels.
     */
    private static final int EDIT_SEGMENTATION_CURSOR_RADIUS = 8;

    /**
     * Whether editing will be possible
     */
    private boolean isEditMode;


    /**
     * Public callbacks
     */
    private OnSurfaceDrawnListener mOnSurfaceDrawnListener;

    /**
     * True while user drawn nothing
     */
    private boolean isEmpty;

    /**
     * X-Position of Event
     */
    private float eventX;

    /**
     * Y-Position of Event
     */
    private float eventY;
    //</editor-fold>


    /**
     * A listener for interaction with touch events of the surface view
     */
    public interface OnSurfaceDrawnListener {

        void onClear();

        void onSurfaceDrawn();

        void onZoomBegin();

        void onZoomEnd();
    }

    /**
     * Trace helper handles steps 1, 2 and 3
     */
    private TraceHelper traceHelper;

    //<editor-fold defaultstate="collapsed" desc="Initializing">
    public SurfaceAreaImageView(Context context) {
        // Only the two-argument constructor creates the paints' settings, the rectangles,
        // mDirtyRect and zoomMatrix. Touch and drawing need those.
        super(context);
    }

    /**
     * Constructor to initialize the view
     *
     * @param context The context
     * @param attrs   The reference to attributes of the view
     */
    public SurfaceAreaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Obtain the XML attributes to determine the maximum width and the default stroke color
        TypedArray attributes = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SignaturePad,
                0, 0);
        try {
            mMaxWidth = attributes.getFloat(0, 7f);
            mPaint.setColor(attributes.getColor(2, Color.BLACK));
        } finally {
            attributes.recycle();
        }

        //Initialize the dimensions of the magnifying view
        CameraActivity activity = (CameraActivity) context;
        // Example: a 1080-pixel-wide screen gives a 360 x 360 magnifier.
        MAGNIFIER_VIEW_WIDTH = Utils.getScreenDimensions(activity)[0] / 3;
        MAGNIFIER_VIEW_HEIGHT = MAGNIFIER_VIEW_WIDTH;

        //Set the width size of the stroke
        strokeWidth = Utils.getScreenDimensions(activity)[0] / 100;


        // Set surface area tracing paint
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStrokeJoin(Paint.Join.MITER);
        mPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.trace_step_1_color));
        mPaint.setStrokeWidth(strokeWidth);


        // Set trace editing cursor paint
        mTraceEditCursorPaint.setAntiAlias(true);
        mTraceEditCursorPaint.setStyle(Paint.Style.FILL);
        mTraceEditCursorPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.md_white_1000));
        mTraceEditCursorPaint.setStrokeWidth(0);


        // Set the magnifying bitmap paint
        mZoomBitmapPaint.setAntiAlias(true);
        mZoomBitmapPaint.setStyle(Paint.Style.FILL);
        mZoomBitmapPaint.setARGB(255, 0, 0, 0);

        // Set the magnifying border paint
        mZoomBorderPaint.setAntiAlias(true);
        mZoomBorderPaint.setStyle(Paint.Style.FILL);
        mZoomBorderPaint.setARGB(255, 190, 190, 190);


        mDirtyRect = new RectF();

        // The following rectangles are initialized to determine the size of the
        //  magnifying drawable. mZoomRectF is the size of the actual bitmap,
        // mZoomBorderRectF is the canvas that contains the zoom bitmap and is also used for the border of
        // the magnifying view, whilst the mZoomSize is again the same size as mZoomBorderRectF for the purpose of
        // moving the view around
        mZoomRectF = new RectF(6, 6, MAGNIFIER_VIEW_WIDTH + 6, MAGNIFIER_VIEW_HEIGHT + 6);
        mZoomBorderRectF = new RectF(0, 0, MAGNIFIER_VIEW_WIDTH + 12, MAGNIFIER_VIEW_HEIGHT + 12);
        mZoomSize = new RectF(0, 0, MAGNIFIER_VIEW_WIDTH + 12, MAGNIFIER_VIEW_HEIGHT + 12);
        zoomMatrix = new Matrix();

        // isEmpty starts false, so setEmpty(true) changes state without querying the step. This is
        // why it works before setTraceHelper, and no listener is set yet.
        clear();
    }


    /**
     * Set the trace journey
     *
     * @param traceHelper The helper of the trace journey
     */
    public void setTraceHelper(TraceHelper traceHelper) {
        this.traceHelper = traceHelper;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Drawing">

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (isSurfaceAreaEnabled) {
            if (mSurfaceBitmap != null) {
                canvas.drawBitmap(mSurfaceBitmap, 0, 0, mPaint);
            }

            if (isZooming) {
                canvas.drawRect(mZoomBorderRectF, mZoomBorderPaint);
                canvas.drawBitmap(mZoomBitmap, null, mZoomRectF, null);
            }
        }

        if (CameraActivity.cameraActivity != null) {
            CameraActivity.cameraActivity.surfaceAreaImageViewDrawn();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if (isSurfaceAreaEnabled && !tracingComplete) {
            eventX = event.getX();
            eventY = event.getY();

            // getAction includes pointer index bits, so events from a second finger fall to
            // default and skip drawTrace.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!isZooming) {
                        // The listener must be set before the first touch; it is not null-checked
                        // here.
                        mOnSurfaceDrawnListener.onZoomBegin();
                    }
                    isZooming = true;

                    if (isEditMode) {
                        beginEditTraceAtPoint(screenToSegmentationX(eventX), screenToSegmentationY(eventY));
                        invalidate();
                    } else {
                        // In step 1 every new stroke replaces the previous trace, while the other
                        // steps accumulate points.
                        if (getCurrentSmartTraceStep() == SmartTraceStep.STEP_1) {
                            clear();
                        }

                        //Keep the parent from intercepting the touch events
                        getParent().requestDisallowInterceptTouchEvent(true);

                        //Draw point
                        mPath.moveTo(eventX, eventY);
                        // The last touch is only set on down, so it holds the stroke start. The
                        // dirty rect and the closing line both depend on that.
                        mLastTouchX = eventX;
                        mLastTouchY = eventY;
                        // Because of the fall-through, this position is added again in the move
                        // branch, so each stroke begins with a repeated point.
                        addTracePoint(new TimedPoint(eventX, eventY), true);
                    }
                    // Falls through: the down position is handled as a move as well
                case MotionEvent.ACTION_MOVE:
                    if (isEditMode) {
                        if (!isEditingNow) {
                            editTraceAtPoint(new Point(screenToSegmentationX(eventX), screenToSegmentationY(eventY)));
                        }
                    } else {
                        resetDirtyRect(eventX, eventY);
                        addTracePoint(new TimedPoint(eventX, eventY), true);
                    }

                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    if (isZooming) {
                        mOnSurfaceDrawnListener.onZoomEnd();
                    }
                    isZooming = false;
                    if (isEditMode) {
                        completeEditTraceAtPoint(screenToSegmentationX(eventX), screenToSegmentationY(eventY));

                    } else {
                        performClick();
                        resetDirtyRect(eventX, eventY);
                        addTracePoint(new TimedPoint(eventX, eventY), true);

                        if (isManualTrace()) {
                            //Draw line between start and end points
                            connectStartAndEndPoints(eventX, eventY);
                        }

                        // Further touches are ignored until tracingComplete is reset. In edit mode
                        // it stays false, so repeated edits remain possible.
                        tracingComplete = true;
                        setEmpty(false);

                        //Keep the parent from intercepting the touch events
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }

                    invalidate();
                    break;
                default:
                    // Returning false for other actions, such as cancel, skips drawTrace and the
                    // partial invalidation.
                    return false;
            }
            drawTrace();

            invalidate((int)(mDirtyRect.left - mMaxWidth),
                    (int)(mDirtyRect.top - mMaxWidth),
                    (int)(mDirtyRect.right + mMaxWidth),
                    (int)(mDirtyRect.bottom + mMaxWidth));
        }
        // Always returns true so the view keeps receiving the rest of the gesture.
        return true;
    }


    /**
     * Draw the current painting trace and the Zoom View when enabled.
     * When drawing, check if the painted trace already intersects with the zoom view. If yes, move the view to the
     * opposite side of the screen.
     */
    public void drawTrace() {
        if (segmentPath != null && !segmentPath.isEmpty()) {
            // A new segment path wipes the whole surface bitmap, including earlier strokes and
            // cursor circles, before redrawing. Resetting the path afterwards prevents repeated
            // redraws until new segment points arrive.
            mSurfaceBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mSurfaceBitmapCanvas.drawPath(segmentPath, mPaint);
            segmentPath.reset();
        }

        if (isEditMode && isZooming) {
            // The cursor is drawn into the surface bitmap and stays there until the next segment
            // redraw wipes it.
            mSurfaceBitmapCanvas.drawCircle(eventX, eventY, getEditTraceCursorRadius(), mTraceEditCursorPaint);
        }

        if (isZooming) {
            ensureSurfaceBitmap();

            // The photo square has a half side of MAGNIFIER_VIEW_HEIGHT * surfaceToImageScale / 2
            // and is shifted by 30 surface pixels. With height 360 and scale 2 it is 720 photo
            // pixels wide, shifted 60.
            int photoLeft = (int) (screenToImageX(eventX) - MAGNIFIER_VIEW_HEIGHT * surfaceToImageScale / 2 + surfaceToImageScale * 30);
            int photoTop = (int) (screenToImageY(eventY) - MAGNIFIER_VIEW_HEIGHT * surfaceToImageScale / 2 + surfaceToImageScale * 30);
            int photoRight = (int) (eventX * surfaceToImageScale + surfaceToImageOffsetX + MAGNIFIER_VIEW_HEIGHT * surfaceToImageScale / 2 + surfaceToImageScale * 30);
            int photoBottom = (int) (eventY * surfaceToImageScale + surfaceToImageOffsetY + MAGNIFIER_VIEW_HEIGHT * surfaceToImageScale / 2 + surfaceToImageScale * 30);

            // Example: touch (500, 800) with width 360 gives left 350, right 710, top 650 and
            // bottom 1010. The halving is integer division.
            int surfaceLeft = (int) (eventX - MAGNIFIER_VIEW_WIDTH / 2) + 30;
            int surfaceTop = (int) (eventY - MAGNIFIER_VIEW_HEIGHT / 2) + 30;
            int surfaceRight = (int) (eventX + MAGNIFIER_VIEW_WIDTH / 2) + 30;
            int surfaceBottom = (int) (eventY + MAGNIFIER_VIEW_HEIGHT / 2) + 30;

            boolean intersects = mZoomRectF.contains(eventX, eventY) || mZoomBorderRectF.contains(eventX, eventY);
            //If the user drags the finger past the boundary of the magnifying view, move it on
            // to the equivalent position on the other side of the canvas.
            if (intersects) {
                //If the view has not been moved to the right side yet, move it there
                if (!hasMovedRight) {
                    // Both flags start false, so the first overlap always moves the magnifier
                    // right. Later overlaps alternate sides.
                    moveZoomRect("right");
                } else if (!hasMovedLeft) {
                    //If it is on the right, move it back to the left hand side
                    moveZoomRect("left");
                }
            }
            // The photo is drawn first and the trace on top. HomeActivity.bitMapPhoto must be set
            // before zooming.
            mZoomBitmapCanvas.drawBitmap(HomeActivity.bitMapPhoto, new Rect(photoLeft, photoTop, photoRight, photoBottom), mZoomSize, null);
            mZoomBitmapCanvas.drawBitmap(mSurfaceBitmap, new Rect(surfaceLeft, surfaceTop, surfaceRight, surfaceBottom), mZoomSize, null);
        }
    }

    @Override
    public boolean performClick() {
        // Called on ACTION_UP so click listeners and accessibility services see the gesture.
        super.performClick();
        return true;
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Rect Management">

    /**
     * Connects the start and the end point. ACTION_MOVE listener does not create a closed rect. This method closes it
     *
     * @param x The x position of the end point of the line
     * @param y The y position of the end point of the line
     */
    private void connectStartAndEndPoints(float x, float y) {
        //Connect the start of the trace and end point
        mSurfaceBitmapCanvas.drawLine(mLastTouchX, mLastTouchY, x, y, mPaint);
    }

    /**
     * Set the user surface again
     */
    public void clear() {
        mScreenPointsForeground = new ArrayList<>();
        mImagePointsForeground = new ArrayList<>();
        mScreenPointsBackground = new ArrayList<>();
        mImagePointsBackground = new ArrayList<>();
        mScreenPointsSegmented = new ArrayList<>();
        mImagePointsSegmented = new ArrayList<>();
        traceContour = new ArrayList<>();
        mPath.reset();
        mSurfaceBitmap = null;
        mZoomBitmap = null;
        setEmpty(true);
        invalidate();
    }

    /**
     * Checks if user drawn anything
     *
     * @return True if user has drawn nothing
     */
    public boolean isEmpty() {
        return isEmpty;
    }

    /**
     * Sets whether user has drawn anything
     *
     * @param val The new state of the the painted rect
     */
    private void setEmpty(boolean val) {
        //Notify the listener when the state changes, and on every drawing in step 2
        if (this.isEmpty != val || (getCurrentSmartTraceStep() == SmartTraceStep.STEP_2 && !val)) {
            isEmpty = val;

            if (mOnSurfaceDrawnListener != null) {
                if (isEmpty) {
                    mOnSurfaceDrawnListener.onClear();
                } else {
                    mOnSurfaceDrawnListener.onSurfaceDrawn();
                }
            }
        }
    }
    //</editor-fold>


    /**
     * Last touch position, the bounding rectangle of the area changed by the latest stroke,
     * and the margin added around it when invalidating.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    private RectF mDirtyRect;
    private float mMaxWidth;

    /**
     * Rectangles of the magnifying view
     */
    private RectF mZoomRectF;
    private RectF mZoomBorderRectF;
    private RectF mZoomSize;

    /**
     * Reset dirty rectangle to given position. To update last dirty point, please resetDirtyRect before
     * adding points to the view
     */
    private void resetDirtyRect(float eventX, float eventY) {

        // The rect spans from the stroke start to the current point, and the curve samples then
        // grow it.
        mDirtyRect.left = Math.min(mLastTouchX, eventX);
        mDirtyRect.right = Math.max(mLastTouchX, eventX);
        mDirtyRect.top = Math.min(mLastTouchY, eventY);
        mDirtyRect.bottom = Math.max(mLastTouchY, eventY);
    }

    /**
     * Expands the dirty rect to include the given point
     *
     * @param x The x position where the size will be enlarged
     * @param y The y position where the size will be enlarged
     */
    private void expandDirtyRect(float x, float y) {
        if (x < mDirtyRect.left) {
            mDirtyRect.left = x;
        } else if (x > mDirtyRect.right) {
            mDirtyRect.right = x;
        }
        if (y < mDirtyRect.top) {
            mDirtyRect.top = y;
        } else if (y > mDirtyRect.bottom) {
            mDirtyRect.bottom = y;
        }
    }


    //<editor-fold defaultstate="collapsed" desc="Coordinate Mapping">

    private float screenToImageX(float x) {
        // screenToOriginalImageOffset must be set before any mapping. Example: screen x 200, scale
        // 2, offset 100 gives 500.
        return (float) (x * screenToOriginalImageScale + screenToOriginalImageOffset.x);
    }

    private float screenToImageY(float y) {
        return (float) (y * screenToOriginalImageScale + screenToOriginalImageOffset.y);
    }

    private float imageToScreenX(float x) {
        // Photo x values left of the offset are pinned to strokeWidth screen pixels instead of
        // going negative; y has no such clamp.
        if (x < screenToOriginalImageOffset.x) {
            return strokeWidth;
        } else {
            // Example: offset x 100, scale 2, photo x 500 gives screen x 200.
            return (float) ((x - screenToOriginalImageOffset.x) / screenToOriginalImageScale);
        }
    }

    private float imageToScreenY(float y) {
        return (float) ((y - screenToOriginalImageOffset.y) / screenToOriginalImageScale);
    }

    private float screenToSegmentationX(float x) {
        return imageToSegmentationX(screenToImageX(x));
    }

    private float screenToSegmentationY(float y) {
        return imageToSegmentationY(screenToImageY(y));
    }

    private float segmentationToScreenX(float x) {
        return imageToScreenX(segmentationToImageX(x));
    }

    private float segmentationToScreenY(float y) {
        return imageToScreenY(segmentationToImageY(y));
    }

    private int imageToSegmentationX(float x) {
        // Truncates toward zero. The default scale of -1 must be replaced before use. Example:
        // scale 0.25 and x 1001 give 250; mapping back gives 1000.
        return (int) (x * imageToSegmentationScale());
    }

    private int imageToSegmentationY(float y) {
        return (int) (y * imageToSegmentationScale());
    }

    private int segmentationToImageX(float x) {
        return (int) (x / imageToSegmentationScale());
    }

    private int segmentationToImageY(float y) {
        return (int) (y / imageToSegmentationScale());
    }

    private float imageToSegmentationScale() {
        return imageToSegmentationScale;
    }

    /**
     * @return the radius of editing cursor in view
     */
    private float getEditTraceCursorRadius() {
        // Maps radius 8 and 0 to the screen and subtracts, so the offsets cancel. Example:
        // segmentation scale 0.25 gives 32 photo pixels, and screen scale 2 gives 16 screen
        // pixels.
        return (float) ((segmentationToImageX(EDIT_SEGMENTATION_CURSOR_RADIUS) - screenToOriginalImageOffset.x) / screenToOriginalImageScale)
                - (float) ((segmentationToImageX(0) - screenToOriginalImageOffset.x) / screenToOriginalImageScale);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Trace Journeys">

    /**
     * Add a point to the current segment for the current trace step. You can automatically interpolate points using the addTracePoint(imagePoint, boolean)
     * method
     *
     * @param imagePoint Point in image coordinate system
     * @param screenPoint Point in view coordinate system
     * @param tracePointsScreenCoords list of the points in view coordinates
     * @param tracePointsImageCoords list of the points in image coordinates
     */
    private void addTracePoint(TimedPoint imagePoint, TimedPoint screenPoint, List<TimedPoint> tracePointsScreenCoords, List<TimedPoint> tracePointsImageCoords) {
        // The screen list acts as a sliding window: once it reaches four points a curve is drawn
        // and the oldest is removed, so it never keeps more than three between calls, while the
        // image list keeps every point. In edit mode a single point is drawn instead, and the
        // screen list is not trimmed.
        tracePointsScreenCoords.add(screenPoint);
        tracePointsImageCoords.add(imagePoint);

        if (isEditMode) {
            mSurfaceBitmapCanvas.drawPoint(screenPoint.x, screenPoint.y, mPaint);
        } else if (tracePointsScreenCoords.size() > 2) {
            if (tracePointsScreenCoords.size() == 3) {
                // When the third point arrives the first is duplicated, so the first curve starts
                // exactly at the first point. With points a, b, c the list becomes a, a, b, c.
                tracePointsScreenCoords.add(0, tracePointsScreenCoords.get(0));
            }

            // The curve runs from point 1 to point 2. Its first control point is c2 of the triple
            // (0, 1, 2) and its second is c1 of the triple (1, 2, 3), so neighbouring curves share
            // a tangent at each joint. The newest point only shapes the curve, so drawing stays
            // one point behind the finger.
            ControlTimedPoints tmp = calculateCurveControlPoints(tracePointsScreenCoords.get(0), tracePointsScreenCoords.get(1), tracePointsScreenCoords.get(2));
            TimedPoint c2 = tmp.c2;
            tmp = calculateCurveControlPoints(tracePointsScreenCoords.get(1), tracePointsScreenCoords.get(2), tracePointsScreenCoords.get(3));
            TimedPoint c1 = tmp.c1;
            Bezier bezier = new Bezier(tracePointsScreenCoords.get(1), c2, c1, tracePointsScreenCoords.get(2));

            addBezier(bezier);

            tracePointsScreenCoords.remove(0);
        }
    }

    /**
     * Add a point to the current segment for the current trace step. You can automatically interpolate points .
     * If it is a screen point, this point will be mapped to image coordinate system.
     *
     * @param point Point in view coordinates if isIntermediateScreenPoint is true, otherwise in image coordinates
     * @param isIntermediateScreenPoint True, if this point is in overlay-coordinate system
     */
    public void addTracePoint(TimedPoint point, boolean isIntermediateScreenPoint) {
        TimedPoint intermediateScreenPoint;
        TimedPoint imagePoint;

        if (isIntermediateScreenPoint) {
            float x = screenToImageX(point.x);
            float y = screenToImageY(point.y);
            imagePoint = new TimedPoint(x, y);
            intermediateScreenPoint = point;
        } else {
            imagePoint = point;
            // The same inverse mapping as imageToScreenX, but without the clamp at the left edge.
            intermediateScreenPoint = new TimedPoint((float) ((point.x - screenToOriginalImageOffset.x) / screenToOriginalImageScale), (float) ((point.y - screenToOriginalImageOffset.y) / screenToOriginalImageScale));
        }

        switch (getCurrentSmartTraceStep()) {
            case STEP_1:
                addTracePoint(imagePoint, intermediateScreenPoint, mScreenPointsForeground, mImagePointsForeground);
                break;
            case STEP_2:
                addTracePoint(imagePoint, intermediateScreenPoint, mScreenPointsBackground, mImagePointsBackground);
                break;
            case STEP_3:
            // Manual tracing and step 3 share the segmented lists. Other steps add nothing.
            case MANUAL_TRACE:
                addTracePoint(imagePoint, intermediateScreenPoint, mScreenPointsSegmented, mImagePointsSegmented);
                break;
        }
    }

    public void setTracePoints(List<TimedPoint> points) {
        // The surface canvas must exist and the paint colour and edit mode must match the step
        // before points are drawn.
        ensureSurfaceBitmap();
        setViewAccordingToStep();
        for (TimedPoint imagePoint : points) {
            addTracePoint(imagePoint, false);
        }
        tracingComplete = true;
        setEmpty(false);
    }

    private Matrix zoomMatrix;

    /**
     * Paint the bezier curve point by point, which is responsible for smoothing the
     * curve between coordinates.
     *
     * @param curve - the curve to be drawn
     */
    private void addBezier(Bezier curve) {
        float deltaX;
        float deltaY;

        float fraction;
        float oneMinus;
        float pointX;
        float pointY;

        // About one sample per pixel of curve length. A curve shorter than 1 draws nothing.
        // Fraction 1 is never reached, so the end point is drawn as the start of the next curve.
        float length = (float) Math.floor(curve.length());
        for (int i = 0; i < length; i++) {

            fraction = (float) i / length;
            oneMinus = 1.0f - fraction;

            // Cubic Bernstein form. At fraction 0.5 the weights are 1/8, 3/8, 3/8 and 1/8.
            deltaX = oneMinus * oneMinus * oneMinus * curve.startPoint.x
                    + oneMinus * oneMinus * 3.0f * fraction * curve.control1.x
                    + oneMinus * 3.0f * (fraction * fraction) * curve.control2.x
                    + fraction * fraction * fraction * curve.endPoint.x;

            deltaY = oneMinus * oneMinus * oneMinus * curve.startPoint.y
                    + oneMinus * oneMinus * 3.0f * fraction * curve.control1.y
                    + oneMinus * 3.0f * (fraction * fraction) * curve.control2.y
                    + fraction * fraction * fraction * curve.endPoint.y;

            pointX = deltaX;
            pointY = deltaY;
            mSurfaceBitmapCanvas.drawPoint(pointX, pointY, mPaint);
            expandDirtyRect(pointX, pointY);
        }
    }

    /**
     * Gets the bitmap the user is painting
     *
     * @return the bitmap
     */
    public Bitmap getImageBitmap() {
        Drawable drawable = getDrawable();
        // The instanceof test already excludes null.
        if (drawable != null && drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            return null;
        }
    }

    public List<TimedPoint> getImagePointsForeground() {
        return mImagePointsForeground;
    }

    public List<TimedPoint> getImagePointsBackground() {
        return mImagePointsBackground;
    }

    public List<TimedPoint> getImagePointsSegmented() {
        // Returns a simplified list built on each call. The other two getters return the live
        // lists.
        return TracePointsSimplifyUtils.simplifyTimedPoints(mImagePointsSegmented);
    }

    public void setOnSurfaceDrawnListener(OnSurfaceDrawnListener mOnSurfaceDrawnListener) {
        this.mOnSurfaceDrawnListener = mOnSurfaceDrawnListener;
    }

    public void setIsSurfaceAreaEnabled(boolean isSurfaceAreaEnabled) {
        this.isSurfaceAreaEnabled = isSurfaceAreaEnabled;
    }


    /**
     * Check whether the current trace journey is manual or smart trace
     *
     * @return True if this trace is a manual one
     */
    private boolean isManualTrace() {
        // setTraceHelper must be called before any touch or step query.
        return traceHelper.isManualTrace();
    }

    /**
     * Get the current smart trace step
     *
     * @return The current smart trace step
     */
    private SmartTraceStep getCurrentSmartTraceStep() {
        return traceHelper.getSmartTraceStep();
    }

    /**
     * Set the paint object values every time the current smart trace step is changed
     */
    public void setViewAccordingToStep() {
        switch (getCurrentSmartTraceStep()) {
            case STEP_1:
                isEditMode = false;
                mPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.trace_step_1_color));
                mZoomBitmapPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.trace_step_1_color));
                mZoomBorderPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.trace_step_1_color));
                break;
            case STEP_2:
                isEditMode = false;
                mPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.trace_step_2_color));
                mZoomBitmapPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.trace_step_2_color));
                mZoomBorderPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.trace_step_2_color));
                break;
            case MANUAL_TRACE:
                isEditMode = false;
                mPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.trace_step_3_color));
                mZoomBitmapPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.trace_step_3_color));
                mZoomBorderPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.trace_step_3_color));
                break;
            case STEP_3:
                // Only step 3 enables editing. Manual trace uses the step 3 colour without
                // editing.
                isEditMode = true;
                mPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.trace_step_3_color));
                mZoomBitmapPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.trace_step_3_color));
                mZoomBorderPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.trace_step_3_color));
                break;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Edit Segmentation">

    /**
     * @param segmented contour detected by segmentation
     */
    public void drawAutoSegmentedPoints(Point[] segmented) {
        // The contour is in segmentation coordinates. It is a fixed-size list over the caller's
        // array until fillSegmentedPath reassigns it.
        traceContour = Arrays.asList(segmented);
        initContourMat(new MatOfPoint(segmented));
        fillSegmentedPath();
        // Cleared so touches are accepted for editing.
        tracingComplete = false;
        setEmpty(false);
        // The surface canvas must already exist, because drawTrace and the edit-mode addTracePoint
        // draw into it.
        drawTrace();
        invalidate();
    }

    private void beginEditTraceAtPoint(float x, float y) {
        previousEditPoint = new Point(x, y);

        MatOfPoint2f matOfPoint2f = new MatOfPoint2f();
        Point[] traceArray = new Point[traceContour.size()];
        matOfPoint2f.fromArray(traceContour.toArray(traceArray));
        // With measureDist false, pointPolygonTest returns +1 inside, 0 on the edge and -1
        // outside. A touch on the edge therefore counts as adding to the foreground.
        editIsForeground = Imgproc.pointPolygonTest(matOfPoint2f, previousEditPoint, false) >= 0;

        if (editIsForeground) {
            mTraceEditCursorPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.holo_green_dark));
        } else {
            mTraceEditCursorPaint.setColor(ContextCompat.getColor(getContext(), com.prirenia.doctorassistant.R.color.md_white_1000));
        }

        if (!isEditingNow) {
            editTraceAtPoint(previousEditPoint);
        }
    }

    private void completeEditTraceAtPoint(float x, float y) {
        if (!isEditingNow) {
            editTraceAtPoint(new Point(x, y));
        }
        // After the gesture the mask is rebuilt from the single largest contour, filled. Separate
        // pieces are dropped and holes cut during the edit are filled again.
        contourMat.release();
        initContourMat(currentContour);
    }

    private void initContourMat(MatOfPoint contour) {
        // Rows are height and columns are width. Example: a 4000 x 3000 photo at scale 0.25 gives
        // 750 rows by 1000 columns.
        contourMat = new Mat(imageToSegmentationY(HomeActivity.bitMapPhoto.getHeight()), imageToSegmentationX(HomeActivity.bitMapPhoto.getWidth()), CvType
                .CV_8UC1, new Scalar(0));
        List<MatOfPoint> contourList = new ArrayList<>();
        contourList.add(contour);
        // A thickness of -1 fills the interior.
        Imgproc.drawContours(contourMat, contourList, 0, new Scalar(255), -1);  //Fill in the hole
    }

    private void editTraceAtPoint(Point editPoint) {
        isEditingNow = true;
        // The stroke width is converted from screen to segmentation pixels as the difference of
        // two mapped positions, so the offset cancels. Example: stroke 10, screen scale 2,
        // segmentation scale 0.25 gives 5, plus radius 8 plus 2 is 15.
        float x0 = screenToSegmentationX(mPaint.getStrokeWidth()) - screenToSegmentationX(0);
        x0 += EDIT_SEGMENTATION_CURSOR_RADIUS + 2;

        // Painting 255 grows the mask and 0 carves it. Drawing a line from the previous point
        // keeps fast moves from leaving gaps.
        Imgproc.line(contourMat, previousEditPoint, editPoint, new Scalar(editIsForeground ? 255 : 0), (int) x0);
        editedContours.clear();

        // findContours works on a clone so contourMat keeps the accumulated mask. The clone is
        // also passed as the hierarchy output, and it is only released afterwards.
        Mat editedContourMat = contourMat.clone();
        Imgproc.findContours(editedContourMat, editedContours, editedContourMat, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);

        //Save the contour with the most points
        if (editedContours.size() != 0) {
            if (editedContours.size() == 1) {
                currentContour = editedContours.get(0);
                traceContour = editedContours.get(0).toList();
            } else {
                // The largest contour is chosen by point count; with CHAIN_APPROX_NONE that tracks
                // perimeter, not area. On a tie the first one wins.
                int maxLength = 0;
                for (MatOfPoint matOfPoint : editedContours) {
                    if (matOfPoint.toList().size() > maxLength) {
                        currentContour = matOfPoint;
                        traceContour = matOfPoint.toList();
                        maxLength = matOfPoint.toList().size();
                    }
                }
            }
        }

        fillSegmentedPath();

        // The next move draws on from here.
        previousEditPoint = editPoint;
        isEditingNow = false;
        editedContourMat.release();
    }

    private void fillSegmentedPath() {
        mScreenPointsSegmented.clear();
        mImagePointsSegmented.clear();
        // Later inside/outside tests on touch-down use this simplified polygon.
        traceContour = TracePointsSimplifyUtils.simplify(traceContour);
        for (Point point : traceContour) {
            float x = segmentationToImageX((float) point.x);
            float y = segmentationToImageY((float) point.y);
            addSegmentPointToPath(x, y);
            addTracePoint(new TimedPoint(x, y), false);
        }
        // On the first call the contour must have at least one point, since segmentPath is created
        // lazily.
        segmentPath.close();
        setEmpty(false);
    }

    private void addSegmentPointToPath(float x, float y) {
        if (segmentPath == null) {
            segmentPath = new Path();
        }

        float shiftedX = imageToScreenX(x);
        float shiftedY = imageToScreenY(y);
        // The path is empty after each reset in drawTrace, so every rebuild starts with moveTo.
        if (segmentPath.isEmpty()) {
            segmentPath.moveTo(shiftedX, shiftedY);
        } else {
            segmentPath.lineTo(shiftedX, shiftedY);
        }
    }

    /**
     * Creates the surface and zoom bitmaps if needed and computes the scale and offset between the surface bitmap and the photo
     */
    private void ensureSurfaceBitmap() {
        //make surface bitmap
        if (mSurfaceBitmap == null) {
            // The view must be laid out; a zero width or height makes createBitmap throw.
            mSurfaceBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            // The zoom bitmap is only created together with the surface bitmap, and clear drops
            // both.
            mZoomBitmap = Bitmap.createBitmap(MAGNIFIER_VIEW_WIDTH, MAGNIFIER_VIEW_HEIGHT, Bitmap.Config.ARGB_8888);
            mSurfaceBitmapCanvas = new Canvas(mSurfaceBitmap);
            mZoomBitmapCanvas = new Canvas(mZoomBitmap);

            zoomMatrix.reset();
            // The zoom canvas draws at 1.5 times scale. A destination of MAGNIFIER_VIEW_WIDTH + 12
            // (372 for 360) becomes 558 pixels, of which the 360-pixel bitmap shows about the
            // first two thirds.
            zoomMatrix.preScale(UPSCALING_FACTOR, UPSCALING_FACTOR);
            mZoomBitmapCanvas.setMatrix(zoomMatrix);

            // This is the surface-to-photo mapping the magnifier uses. It is computed once per
            // surface bitmap.
            HashMap<String, Double> scaleOffset =
                    Utils.getImageScale(mSurfaceBitmap.getWidth(), mSurfaceBitmap.getHeight(), HomeActivity.bitMapPhoto.getWidth(), HomeActivity
                            .bitMapPhoto.getHeight());
            surfaceToImageScale = scaleOffset.get("scale").floatValue();
            surfaceToImageOffsetX = scaleOffset.get("offsetX").floatValue();
            surfaceToImageOffsetY = scaleOffset.get("offsetY").floatValue();
        }
    }

    /**
     * Moves the magnifying view according to where the finger is detected to be
     *
     * @param side the side where the magnifying view is expected to move. E.g. if the finger is on the left,
     *             the view will move to the right and vice versa
     */
    private void moveZoomRect(String side) {
        if (side.equals("right")) {
            // Example: width 1080 and magnifier 360 give a bitmap rect of 714 to 1074 and a border
            // of 708 to 1080. Top and bottom never change.
            mZoomRectF.left = this.getWidth() - MAGNIFIER_VIEW_WIDTH - 6;
            mZoomRectF.right = this.getWidth() - 6;

            mZoomBorderRectF.left = this.getWidth() - MAGNIFIER_VIEW_WIDTH - 12;
            mZoomBorderRectF.right = this.getWidth();

            hasMovedRight = true;
            hasMovedLeft = false;
        } else if (side.equals("left")) {
            mZoomRectF.left = 6;
            mZoomRectF.right = MAGNIFIER_VIEW_WIDTH + 6;

            mZoomBorderRectF.left = 0;
            mZoomBorderRectF.right = MAGNIFIER_VIEW_WIDTH + 12;

            hasMovedLeft = true;
            hasMovedRight = false;
        }
    }

    /**
     * Calculates the two control points of a smooth curve through the given points.
     *
     * @param s1 TimedPoint 1
     * @param s2 TimedPoint2
     * @param s3 TimedPoint 3
     * @return A ControlTimedPoints object which holds the two helper points
     */
    public ControlTimedPoints calculateCurveControlPoints(TimedPoint s1, TimedPoint s2, TimedPoint s3) {
        float dx1 = s1.x - s2.x;
        float dy1 = s1.y - s2.y;
        float dx2 = s2.x - s3.x;
        float dy2 = s2.y - s3.y;

        TimedPoint m1 = new TimedPoint((s1.x + s2.x) / 2.0f, (s1.y + s2.y) / 2.0f);
        TimedPoint m2 = new TimedPoint((s2.x + s3.x) / 2.0f, (s2.y + s3.y) / 2.0f);

        float l1 = (float) Math.sqrt(dx1 * dx1 + dy1 * dy1);
        float l2 = (float) Math.sqrt(dx2 * dx2 + dy2 * dy2);

        float dxm = (m1.x - m2.x);
        float dym = (m1.y - m2.y);
        // k splits the chord between the two midpoints by segment length. Example: s1 (0,0), s2
        // (10,0), s3 (10,30) give l1 10, l2 30, k 0.75, cm (6.25, 3.75) and shift t (3.75, -3.75).
        // That yields control points (8.75, -3.75) and (13.75, 11.25). If all three points
        // coincide, l1 + l2 is 0, k is NaN and both control points are NaN.
        float k = l2 / (l1 + l2);
        TimedPoint cm = new TimedPoint(m2.x + dxm * k, m2.y + dym * k);

        float tx = s2.x - cm.x;
        float ty = s2.y - cm.y;

        return new ControlTimedPoints(new TimedPoint(m1.x + tx, m1.y + ty), new TimedPoint(m2.x + tx, m2.y + ty));
    }
    //</editor-fold>

    public void disableTracing() {
        // Blocks all further touch handling, because onTouchEvent checks tracingComplete.
        tracingComplete = true;
    }
}
