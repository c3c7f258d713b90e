// Stand-in for tourguide.tourguide.TourGuide (the TourGuide library), which no registry serves.
// playOn(view) puts a dimmed overlay over the activity with a clear rectangle around the view, a
// pointer dot on it and a tooltip below (or above) it; cleanUp() takes them all away again.
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TourGuide {
    public enum Technique {
        /** The user is meant to tap the highlighted view; taps inside the hole reach it. */
        Click
    }

    private final Activity activity;
    private Technique technique = Technique.Click;
    private Pointer pointer;
    private ToolTip toolTip;
    private Overlay overlay;
    private View target;
    private FrameLayout layer;
    /** Where the hole and the layer's height were when the views were last placed. */
    private Rect placedHole;
    private int placedLayerHeight;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide with(Technique technique) {
        this.technique = technique;
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        this.pointer = pointer;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    /**
     * Shows the tour over the target, placed once the target has been laid out and moved with it
     * when the layout changes.
     */
    public TourGuide playOn(View targetView) {
        cleanUp();
        this.target = targetView;
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        layer = new FrameLayout(activity);
        decor.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                place();
            }
        };
        decor.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        place();
        return this;
    }

    /**
     * Removes the overlay, pointer and tooltip. Safe to call more than once.
     */
    public void cleanUp() {
        if (layer == null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        decor.removeView(layer);
        layer = null;
        placedHole = null;
        layoutListener = null;
        target = null;
    }

    /** The target's rectangle in the layer's coordinates. */
    private Rect targetRect() {
        int[] targetOnScreen = new int[2];
        int[] layerOnScreen = new int[2];
        target.getLocationOnScreen(targetOnScreen);
        layer.getLocationOnScreen(layerOnScreen);
        int left = targetOnScreen[0] - layerOnScreen[0];
        int top = targetOnScreen[1] - layerOnScreen[1];
        return new Rect(left, top, left + target.getWidth(), top + target.getHeight());
    }

    /**
     * Places the views again only when the target or the layer has moved, since placing them
     * causes another layout pass.
     */
    private void place() {
        if (layer == null) {
            return;
        }
        Rect hole = targetRect();
        if (hole.equals(placedHole) && layer.getHeight() == placedLayerHeight) {
            return;
        }
        placedHole = hole;
        placedLayerHeight = layer.getHeight();
        layer.removeAllViews();
        if (overlay != null) {
            layer.addView(new OverlayView(activity, overlay, hole, technique),
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        float density = activity.getResources().getDisplayMetrics().density;
        if (pointer != null) {
            int size = (int) (pointer.sizeDp * density);
            View dot = new View(activity);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(pointer.color);
            dot.setBackground(circle);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            lp.leftMargin = hole.centerX() - size / 2;
            lp.topMargin = hole.centerY() - size / 2;
            layer.addView(dot, lp);
        }
        if (toolTip != null) {
            layer.addView(toolTipView(density), toolTipParams(hole, density));
        }
    }

    private View toolTipView(float density) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (12 * density);
        box.setPadding(padding, padding, padding, padding);
        box.setBackgroundColor(Color.WHITE);
        if (toolTip.title != null) {
            TextView title = new TextView(activity);
            title.setText(toolTip.title);
            title.setTextSize(18);
            title.setTextColor(Color.BLACK);
            box.addView(title);
        }
        if (toolTip.description != null) {
            TextView description = new TextView(activity);
            description.setText(toolTip.description);
            description.setTextColor(Color.DKGRAY);
            box.addView(description);
        }
        return box;
    }

    /**
     * Below the target when it sits in the upper half of the screen, above it otherwise.
     */
    private FrameLayout.LayoutParams toolTipParams(Rect hole, float density) {
        int margin = (int) (16 * density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        int layerHeight = layer.getHeight();
        if (layerHeight == 0 || hole.centerY() < layerHeight / 2) {
            lp.gravity = Gravity.TOP;
            lp.topMargin = hole.bottom + margin;
        } else {
            lp.gravity = Gravity.BOTTOM;
            lp.bottomMargin = layerHeight - hole.top + margin;
        }
        return lp;
    }

    /** Dims everything but the hole and takes the taps outside it. */
    private static class OverlayView extends View {
        private final Overlay overlay;
        private final Rect hole;
        private final Technique technique;
        private final Paint clearPaint = new Paint();

        OverlayView(Context context, Overlay overlay, Rect hole, Technique technique) {
            super(context);
            this.overlay = overlay;
            this.hole = hole;
            this.technique = technique;
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(overlay.backgroundColor);
            canvas.drawRect(hole, clearPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean inHole = hole.contains((int) event.getX(), (int) event.getY());
            if (inHole && technique == Technique.Click) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP && overlay.onClickListener != null) {
                overlay.onClickListener.onClick(this);
            }
            return true;
        }
    }
}
