/*
 * Draws two concentric circles centred in its bounds: a disc as wide as the shorter side, then a
 * second disc in another colour whose size is a fraction of that width. The colours and the
 * fraction come from a style resource and can be changed later through setters that trigger a
 * redraw.
 */
package com.misario.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.misario.R;

public class MatchDotDrawable extends Drawable {

    public static final String TAG = "MatchDotDrawable";

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCircleColor;
    private int mFillColor;
    private float mRadiusOffset = 0.8f;

    public MatchDotDrawable(Context ctx, int defStyle) {
        TypedArray typedArray = ctx.obtainStyledAttributes(defStyle, R.styleable.MatchDotDrawable);
        // Missing colours default to 0 and the radius factor to 0.7, replacing the field's 0.8.
        mFillColor = typedArray.getColor(R.styleable.MatchDotDrawable_fillColor, 0);
        mCircleColor = typedArray.getColor(R.styleable.MatchDotDrawable_circleColor, 0);
        mRadiusOffset = typedArray.getFloat(R.styleable.MatchDotDrawable_radiusOffset, 0.7f);
        typedArray.recycle();
    }

    public void setFillColor(int fillColor) {
        mFillColor = fillColor;
        invalidateSelf();
    }

    public void setCircleColor(int circleColor) {
        mCircleColor = circleColor;
        invalidateSelf();
    }

    public void setRadiusOffset(float radiusOffset) {
        mRadiusOffset = radiusOffset;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        canvas.save();
        int boundsWidth = bounds.width();
        int boundsHeight = bounds.height();
        int maxSize = Math.min(boundsWidth, boundsHeight);
        int centerX = bounds.left + boundsWidth / 2;
        int centerY = bounds.top + boundsHeight / 2;
        mPaint.setColor(mFillColor);
        // For 40 by 30 bounds the outer radius is 30 / 2 = 15 px, and with a factor of 0.7 the
        // inner radius is 10.5 px. The inner disc is painted over the outer one, so a factor above
        // 1 would cover it completely.
        canvas.drawCircle(centerX, centerY, maxSize / 2, mPaint);
        mPaint.setColor(mCircleColor);
        canvas.drawCircle(centerX, centerY, maxSize * mRadiusOffset / 2, mPaint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // One paint serves both circles, so the colour filter applies to both.
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
