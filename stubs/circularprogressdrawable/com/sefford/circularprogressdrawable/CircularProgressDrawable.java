// Stand-in for com.sefford.circularprogressdrawable.CircularProgressDrawable (a ring-shaped
// progress drawable), which no registry serves. It draws an outline ring, the part of the ring
// given by the progress from twelve o'clock clockwise, and an optional filled centre.
package com.sefford.circularprogressdrawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class CircularProgressDrawable extends Drawable {
    private final int ringWidth;
    private final int outlineColor;
    private final int ringColor;
    private final int centerColor;
    private final float innerCircleScale;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float progress;

    private CircularProgressDrawable(Builder builder) {
        this.ringWidth = builder.ringWidth;
        this.outlineColor = builder.outlineColor;
        this.ringColor = builder.ringColor;
        this.centerColor = builder.centerColor;
        this.innerCircleScale = builder.innerCircleScale;
    }

    /**
     * Progress from 0 (empty ring) to 1 (full ring); values outside are clamped.
     */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float half = ringWidth / 2f;
        float radius = Math.min(bounds.width(), bounds.height()) / 2f - half;
        if (radius <= 0) {
            return;
        }
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        // The centre fills innerCircleScale of the space inside the ring; 0 leaves it empty.
        if (innerCircleScale > 0f) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(centerColor);
            canvas.drawCircle(cx, cy, (radius - half) * innerCircleScale, paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ringWidth);
        paint.setColor(outlineColor);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setColor(ringColor);
        canvas.drawArc(arcBounds, -90f, 360f * progress, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int ringWidth;
        private int outlineColor;
        private int ringColor;
        private int centerColor;
        private float innerCircleScale;

        public Builder setRingWidth(int ringWidth) {
            this.ringWidth = ringWidth;
            return this;
        }

        public Builder setOutlineColor(int outlineColor) {
            this.outlineColor = outlineColor;
            return this;
        }

        public Builder setRingColor(int ringColor) {
            this.ringColor = ringColor;
            return this;
        }

        public Builder setCenterColor(int centerColor) {
            this.centerColor = centerColor;
            return this;
        }

        public Builder setInnerCircleScale(float innerCircleScale) {
            this.innerCircleScale = innerCircleScale;
            return this;
        }

        public CircularProgressDrawable create() {
            return new CircularProgressDrawable(this);
        }
    }
}
