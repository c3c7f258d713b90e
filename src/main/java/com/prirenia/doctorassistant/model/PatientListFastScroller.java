/*
 * Adapts the library FastScroller to the patient list: it places the bubble and handle from the
 * RecyclerView scroll offset and sizes the bubble text by its length. init runs once behind the
 * isInitialized guard and installs the scroll listener.
 */
package com.prirenia.doctorassistant.model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import eu.davidea.fastscroller.FastScroller;

public class PatientListFastScroller extends FastScroller {

    public PatientListFastScroller(Context context) {
        super(context);
    }

    public PatientListFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PatientListFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        if (isInitialized) return;
        isInitialized = true;

        setClipChildren(false);
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The offset is divided by the scroll range minus the view height, e.g. offset
                // 500, range 1500, height 500 gives 0.5 and a position of 250.
                float proportion = (float) recyclerView.computeVerticalScrollOffset()
                        / (recyclerView.computeVerticalScrollRange() - height);
                setBubbleAndHandlePosition(height * proportion);

                // The scrollbar is shown when no threshold is set, the scroll has no vertical
                // movement, it exceeds the threshold, or an animation is running; smaller scrolls
                // leave it as is.
                if (minimumScrollThreshold == 0
                        || dy == 0
                        || Math.abs(dy) > minimumScrollThreshold
                        || scrollbarAnimator.isAnimating()) {
                    showScrollbar();
                    autoHideScrollbar();
                }
            }
        };
    }

    @Override
    public void hideScrollbar() {
        if (scrollbarAnimator != null)
            scrollbarAnimator.hideScrollbar();
    }

    private void autoHideScrollbar() {
        if (autoHideEnabled)
            hideScrollbar();
    }

    @Override
    protected void updateBubbleText(int position) {
        super.updateBubbleText(position);

        // An empty text from the bubble creator is replaced by "..." and the bubble is made
        // visible.
        if (TextUtils.isEmpty(bubbleTextCreator.onCreateBubbleText(position))) {
            bubble.setVisibility(VISIBLE);
            bubble.setText("...");
            bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        }

        // Texts under 5 characters, such as "A" or "...", use 32sp; "ABCDE" and longer use 18sp.
        if (bubble.getText().length() < 5) {
            bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        } else {
            bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }
    }
}
