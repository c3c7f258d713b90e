// Stand-in for eu.davidea.fastscroller.FastScroller (FlexibleAdapter's fast scroller), which no
// registry serves for the android.support RecyclerView. Laid over a RecyclerView, it shows a
// handle at the right edge that follows the scroll position; dragging it jumps through the list
// and shows a bubble with the text the BubbleTextCreator gives for the row reached.
package eu.davidea.fastscroller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FastScroller extends FrameLayout {
    private static final long AUTO_HIDE_DELAY_MS = 1000;

    public interface BubbleTextCreator {
        String onCreateBubbleText(int position);
    }

    protected TextView bubble;
    protected View handle;
    protected RecyclerView recyclerView;
    /** This view's height, which is the track the handle moves along. */
    protected int height;
    protected boolean isInitialized;
    protected boolean autoHideEnabled = true;
    /** A scroll of at most this many pixels does not show the handle (0: every scroll does). */
    protected int minimumScrollThreshold;
    protected BubbleTextCreator bubbleTextCreator;
    protected RecyclerView.OnScrollListener onScrollListener;
    protected ScrollbarAnimator scrollbarAnimator;

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;

        handle = new View(context);
        GradientDrawable handleShape = new GradientDrawable();
        handleShape.setColor(Color.GRAY);
        handleShape.setCornerRadius(4 * density);
        handle.setBackground(handleShape);
        handle.setVisibility(INVISIBLE);
        addView(handle, new LayoutParams((int) (8 * density), (int) (48 * density), Gravity.END | Gravity.TOP));

        bubble = new TextView(context);
        GradientDrawable bubbleShape = new GradientDrawable();
        bubbleShape.setColor(Color.DKGRAY);
        bubbleShape.setCornerRadius(24 * density);
        bubble.setBackground(bubbleShape);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        bubble.setGravity(Gravity.CENTER);
        int padding = (int) (12 * density);
        bubble.setPadding(padding, padding, padding, padding);
        bubble.setVisibility(GONE);
        LayoutParams bubbleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        bubbleParams.rightMargin = (int) (24 * density);
        addView(bubble, bubbleParams);

        scrollbarAnimator = new ScrollbarAnimator(handle, AUTO_HIDE_DELAY_MS);
        init();
    }

    /**
     * Makes onScrollListener, which moves the handle with the list. Runs once.
     */
    protected void init() {
        if (isInitialized) return;
        isInitialized = true;
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
                if (range <= 0) {
                    return;
                }
                setBubbleAndHandlePosition(height * (float) recyclerView.computeVerticalScrollOffset() / range);
                if (minimumScrollThreshold == 0 || Math.abs(dy) > minimumScrollThreshold) {
                    showScrollbar();
                    if (autoHideEnabled) {
                        hideScrollbar();
                    }
                }
            }
        };
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(onScrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(onScrollListener);
    }

    public void setBubbleTextCreator(BubbleTextCreator bubbleTextCreator) {
        this.bubbleTextCreator = bubbleTextCreator;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
    }

    public void showScrollbar() {
        scrollbarAnimator.showScrollbar();
    }

    public void hideScrollbar() {
        scrollbarAnimator.hideScrollbar();
    }

    /**
     * Centres the handle on y (kept inside the track) and puts the bubble's bottom level with the
     * handle's middle.
     */
    protected void setBubbleAndHandlePosition(float y) {
        int handleHeight = handle.getHeight();
        float handleTop = clamp(y - handleHeight / 2f, 0, height - handleHeight);
        handle.setY(handleTop);
        bubble.setY(clamp(handleTop + handleHeight / 2f - bubble.getHeight(), 0, height - bubble.getHeight()));
    }

    /**
     * Shows the bubble with the creator's text for position; an empty text hides it.
     */
    protected void updateBubbleText(int position) {
        if (bubbleTextCreator == null) {
            return;
        }
        String text = bubbleTextCreator.onCreateBubbleText(position);
        bubble.setText(text);
        bubble.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /**
     * Only touches on the handle's strip at the right edge are taken; the rest reach the list.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (recyclerView == null || event.getX() < handle.getX() - handle.getWidth()) {
                    return false;
                }
                getParent().requestDisallowInterceptTouchEvent(true);
                showScrollbar();
                // fall through
            case MotionEvent.ACTION_MOVE:
                setBubbleAndHandlePosition(event.getY());
                scrollListTo(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                bubble.setVisibility(GONE);
                if (autoHideEnabled) {
                    hideScrollbar();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Scrolls the list so the row at the same fraction of it as y is of the track is at the top. */
    private void scrollListTo(float y) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        if (count == 0 || height == 0) {
            return;
        }
        float proportion = clamp(y / height, 0, 1);
        int position = (int) clamp(proportion * count, 0, count - 1);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        updateBubbleText(position);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, Math.max(min, max)));
    }
}
