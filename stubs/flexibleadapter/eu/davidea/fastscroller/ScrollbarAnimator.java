// Stand-in for eu.davidea.fastscroller.ScrollbarAnimator (FlexibleAdapter's FastScroller), which
// no registry serves for the android.support RecyclerView: fades the scroll handle in, and out
// again after a pause.
package eu.davidea.fastscroller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class ScrollbarAnimator {
    private static final long FADE_MS = 150;

    private final View handle;
    private final long autoHideDelayMs;
    private boolean animating;

    public ScrollbarAnimator(View handle, long autoHideDelayMs) {
        this.handle = handle;
        this.autoHideDelayMs = autoHideDelayMs;
    }

    /** Whether a fade is running or waiting to start. */
    public boolean isAnimating() {
        return animating;
    }

    public void showScrollbar() {
        handle.animate().cancel();
        handle.setVisibility(View.VISIBLE);
        fade(1f, 0, false);
    }

    /** Fades the handle out once autoHideDelayMs has passed without a new showScrollbar(). */
    public void hideScrollbar() {
        fade(0f, autoHideDelayMs, true);
    }

    private void fade(float alpha, long delay, final boolean hideAtEnd) {
        animating = true;
        handle.animate().alpha(alpha).setStartDelay(delay).setDuration(FADE_MS)
                .setListener(new AnimatorListenerAdapter() {
                    private boolean cancelled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                        if (hideAtEnd && !cancelled) {
                            handle.setVisibility(View.INVISIBLE);
                        }
                    }
                });
    }
}
